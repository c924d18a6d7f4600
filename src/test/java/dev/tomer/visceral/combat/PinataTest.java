/*
 * Checks the pinata mode of the Halloween settings. A zombie killed by a 30-point player attack
 * leaves no item entities near its body while the mode is off. While it is on, it leaves two to
 * four drops, each one of the three sweets. The helper spawns its own player and zombie 1.5 blocks
 * apart along z, at the x it is given, so the two runs use separate spots and one run's drops
 * aren't counted in the other.
 */
package dev.tomer.visceral.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.tomer.visceral.Halloween;
import dev.tomer.visceral.Started;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.item.VisceralItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import org.junit.jupiter.api.Test;

class PinataTest {
    /** The drops of a zombie a player's punch to the head blew apart, as the host hands them out. */
    private static List<ItemEntity> dropsOfAZombieBlownApart(ServerLevel level, double x) {
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "reveller"));
        player.setPos(x, 0, 240);
        level.addFreshEntity(player);
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.setPos(x, 0, 241.5);
        level.addFreshEntity(zombie);
        // Thirty points is more than a default zombie's 20 health; the assertion confirms the kill
        // before the drops are read.
        zombie.hurt(level.damageSources().playerAttack(player), 30);
        assertFalse(zombie.isAlive());
        // Inflating the corpse's box by one block collects the items that fell around it.
        return level.getEntitiesOfClass(ItemEntity.class, zombie.getBoundingBox().inflate(1));
    }

    @Test
    void withPinataOnAMobBlownApartDropsCandyAndOtherwiseNone() {
        ServerLevel level = Started.level();
        // Runs before the mode is set, so this is the mode-off case.
        assertTrue(dropsOfAZombieBlownApart(level, 0).isEmpty());
        VisceralConfig.COMMON.pinata.set(Halloween.Mode.ON);
        try {
            List<ItemEntity> drops = dropsOfAZombieBlownApart(level, 10);
            // The list's text goes in the failure message to show what actually fell.
            assertTrue(drops.size() >= 2 && drops.size() <= 4, drops.toString());
            List<Item> sweets = List.of(VisceralItems.CANDY_CORN.get(), VisceralItems.WRAPPED_SWEET.get(), VisceralItems.LOLLIPOP.get());
            assertEquals(drops.size(), drops.stream().filter(d -> sweets.contains(d.getItem().getItem())).count());
        } finally {
            // Setting OFF in finally keeps the mode off for other tests even when an assertion
            // fails.
            VisceralConfig.COMMON.pinata.set(Halloween.Mode.OFF);
        }
    }
}
