/*
 * Checks what /visceral weapon tells its player about the held item. Bare hands are called blunt,
 * and an iron sword gets a report that names its id and includes an every-layer line. An entry in
 * weaponOverrides shows up as the cut it sets. A source with no player behind it is refused.
 */
package dev.tomer.visceral.hit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Joined;
import dev.tomer.visceral.Started;
import dev.tomer.visceral.config.VisceralConfig;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class WeaponCommandTest {
    @Test
    void aPlayerIsToldHowTheWeaponInHisHandIsRead() {
        ServerLevel level = Started.level();
        ServerPlayer p = Joined.player("Fencer");
        Commands commands = level.getServer().getCommands();
        CommandSourceStack op = p.createCommandSourceStack().withPermission(2);
        // Calling Joined.lines first discards anything already sent, so the next read holds only
        // this command's reply.
        Joined.lines(p);

        assertEquals(1, commands.performPrefixedCommand(op, "/visceral weapon"));
        assertEquals(List.of("Bare hands: blunt (a fist's bruise)."), Joined.lines(p));
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        assertEquals(1, commands.performPrefixedCommand(op, "/visceral weapon"));
        List<String> lines = Joined.lines(p);
        assertTrue(lines.get(0).contains("minecraft:iron_sword"), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.contains("every layer:")), lines.toString());
        // A source with no entity has no hand to read, so the command returns 0 even at permission
        // 4.
        assertEquals(0, commands.performPrefixedCommand(new CommandSourceStack(level.getServer(), level, null, Vec3.ZERO, 4, false),
                "/visceral weapon"));

        // One entry has nothing before the equals sign and the other is written in mixed case with
        // spaces, yet the sword is still reported as stab, so the item and cut are matched
        // regardless of case and spacing.
        VisceralConfig.COMMON.weaponOverrides.set(List.of("=chop", "Iron_Sword = Stab"));
        try {
            commands.performPrefixedCommand(op, "/visceral weapon");
            List<String> told = Joined.lines(p);
            assertTrue(told.contains("weaponOverrides sets its cut: stab"), told.toString());
        } finally {
            // Restoring the default in finally keeps the override from leaking into other tests.
            VisceralConfig.COMMON.weaponOverrides.set(VisceralConfig.COMMON.weaponOverrides.getDefault());
        }
    }
}
