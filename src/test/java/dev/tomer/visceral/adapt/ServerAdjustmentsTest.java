/*
 * Exercises the server side of adjustments. A datapack sync event reads adjustments.json from
 * AdjustmentStore's folder and sends the player an AdjustmentSyncPacket holding only the gameplay
 * part. The server then applies the file's settings itself, both to mobs and to the /visceral
 * weapon report. VisceralNetwork.sentForTests captures outgoing packets, and
 * AdjustmentStore.folderOverride sets where the file is read. Both are static, so the @AfterEach
 * method resets them and reloads the store after every test.
 */
package dev.tomer.visceral.adapt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.ConfigFolder;
import dev.tomer.visceral.Joined;
import dev.tomer.visceral.net.AdjustmentSyncPacket;
import dev.tomer.visceral.net.VisceralNetwork;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.OnDatapackSyncEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ServerAdjustmentsTest {
    @AfterEach
    void noAdjustments() {
        // Drops the capture hook, points the store back at the game folder and reloads it, so no
        // later test runs with this test's hook or folder still set.
        VisceralNetwork.sentForTests = null;
        AdjustmentStore.folderOverride = ConfigFolder.game();
        AdjustmentStore.reload();
    }

    @Test
    void aReloadReadsTheServersAdjustmentsSendsTheirGameplayPartToEveryoneAndTheyDecide() throws Exception {
        ServerPlayer p = Joined.player("Armsmaster");
        Path game = ConfigFolder.game();
        Files.createDirectories(game.resolve("visceral"));
        // The weapon id is written in mixed case and the zombie gets a blood colour. The checks
        // below show the id matched as "minecraft:iron_sword" and blood left out of the sent part.
        Files.writeString(game.resolve("visceral/adjustments.json"), "{\"version\": 1,"
                + " \"mobs\": {\"minecraft:zombie\": {\"limb_loss\": false, \"blood\": \"#00FF00\"}},"
                + " \"weapons\": {\"Minecraft:Iron_Sword\": {\"cut\": \"chop\", \"reviewed\": true}}}");
        AdjustmentStore.folderOverride = game;
        List<String> sent = new ArrayList<>();
        // Only AdjustmentSyncPackets addressed to this player are kept, so packets for other
        // players cannot change the expected count of one.
        VisceralNetwork.sentForTests = (to, packet) -> {
            if (to == p && packet instanceof AdjustmentSyncPacket a) sent.add(a.json());
        };

        // Passing null for the player, as Forge does for a reload synced to the whole player list,
        // triggers the read and the send.
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(p.getServer().getPlayerList(), null));
        assertEquals(1, sent.size());
        Adjustments part = Adjustments.fromJson(sent.get(0));
        assertEquals(Boolean.FALSE, part.mob("minecraft:zombie").limbLoss);
        assertEquals(WeaponKind.Cut.CHOP, part.weapon("minecraft:iron_sword").cut);
        assertNull(part.mob("minecraft:zombie").blood);

        // The server-side store applies limb_loss false to a freshly made zombie, whatever the
        // client does with the packet.
        assertFalse(AdjustmentStore.limbLoss(new Zombie(EntityType.ZOMBIE, p.level())));
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        Joined.lines(p);
        // Run at permission level 2 with the iron sword held, the command reports the chop cut
        // that the file set for that sword.
        p.getServer().getCommands().performPrefixedCommand(p.createCommandSourceStack().withPermission(2), "/visceral weapon");
        assertTrue(Joined.lines(p).contains("Set in the Mobs and weapons screen: a chopping edge"));
    }
}
