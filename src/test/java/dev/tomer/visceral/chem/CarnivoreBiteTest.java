/*
 * Runs the carnivore bite on a live server. A player given the CARNIVORE liquid bites a body
 * placed 0.45 blocks in front of it, either by a tap or by holding the bite key, and the server is
 * then ticked for the bite to land. The tests also check three results: a CarnivoreEatEvent
 * reaches other listeners, a body bitten to death gives the Mimic disguise, and a big slime
 * swallowed whole with bursting turned off leaves no small slimes. Each test places its player at
 * its own x coordinate.
 */
package dev.tomer.visceral.chem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Joined;
import dev.tomer.visceral.api.CarnivoreEatEvent;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.SlimeBrood;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import org.junit.jupiter.api.Test;

class CarnivoreBiteTest {
    @Test
    void aCarnivoreTapBitesTheBodyInFrontOfItsMouthAndOtherModsHearHeAte() {
        List<CarnivoreEatEvent> meals = new ArrayList<>();
        // The listener stays on the global bus, so meals can also gather events from players in
        // other tests; those are filtered out before counting.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, CarnivoreEatEvent.class, meals::add);
        ServerPlayer player = Joined.player("jaws");
        player.moveTo(800, 0, 0, 0, 0);
        Zombie zombie = EntityType.ZOMBIE.create(player.level());
        // The player faces yaw 0, toward +z, and yaw 180 turns the zombie to face back at the
        // player's mouth.
        zombie.moveTo(800, 0, 0.45, 180, 0);
        player.level().addFreshEntity(zombie);
        // Without the carnivore liquid, a tap does not bite and returns false.
        assertFalse(CarnivoreBite.tap(player, null));

        assertTrue(Chemistry.inject(player, Liquid.CARNIVORE, player));
        assertTrue(CarnivoreBite.tap(player, null));
        // The damage is checked only after 40 server ticks. The supplier answers that time is
        // left, so each tick does all its work.
        for (int i = 0; i < 40; i++) player.getServer().tickServer(() -> true);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        // Drops events raised for other players, so the count of one is about this player's bite
        // only.
        meals.removeIf(m -> m.getPlayer() != player);
        assertEquals(1, meals.size());
        assertTrue(meals.get(0).getEaten() == zombie && meals.get(0).getVolume() > 0);
    }

    @Test
    void aBiteKeyHeldPastTheLongestHoldShutsTheJawOnTheBodyInFront() {
        ServerPlayer player = Joined.player("gape");
        player.moveTo(850, 0, 0, 0, 0);
        Zombie zombie = EntityType.ZOMBIE.create(player.level());
        zombie.moveTo(850, 0, 0.45, 180, 0);
        player.level().addFreshEntity(zombie);
        assertTrue(Chemistry.inject(player, Liquid.CARNIVORE, player));

        // No release follows the hold start. Ticking past JawMath.MOST_HOLD_TICKS makes the jaw
        // shut on its own, and the 40 extra ticks give the bite time to land.
        assertTrue(CarnivoreBite.holdStart(player, null));
        for (int i = 0; i < JawMath.MOST_HOLD_TICKS + 40; i++) player.getServer().tickServer(() -> true);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
    }

    @Test
    void aBodyBittenToDeathTeachesItsFormWornAsADisguiseHiddenFromStrangers() {
        ServerPlayer player = Joined.player("mimic");
        player.moveTo(2000, 0, 0, 0, 0);
        Zombie prey = EntityType.ZOMBIE.create(player.level());
        prey.moveTo(2000, 0, 0.45, 180, 0);
        player.level().addFreshEntity(prey);
        // At 1 health, the single bite kills the prey.
        prey.setHealth(1);
        Zombie stranger = EntityType.ZOMBIE.create(player.level());
        // This second zombie takes no part in the bite and is used only to check that the disguise
        // is hidden from it.
        stranger.moveTo(2010, 0, 0);
        player.level().addFreshEntity(stranger);
        assertTrue(Chemistry.inject(player, Liquid.CARNIVORE, player));
        // Before any kill there is no learned form, so the toggle fails.
        assertFalse(Mimic.toggle(player));

        assertTrue(CarnivoreBite.tap(player, null));
        for (int i = 0; i < 40; i++) player.getServer().tickServer(() -> true);
        assertFalse(prey.isAlive());
        assertTrue(Mimic.toggle(player));
        assertTrue(Mimic.disguised(player));
        assertTrue(Mimic.hiddenFrom(stranger, player));
    }

    @Test
    void aBigSlimeSwallowedWholeLeavesNoSmallSlimesThoughItDoesNotBurst() {
        ServerPlayer player = Joined.player("gulp");
        player.moveTo(3650, 0, 0, 0, 0);
        // Its removal, where the game's slime splits, runs SlimeBrood's hooks as SlimeMixin does.
        Slime slime = new Slime(EntityType.SLIME, player.level()) {
            @Override public void remove(RemovalReason reason) {
                SlimeBrood.beforeSplit(this);
                super.remove(reason);
                SlimeBrood.afterSplit(this);
            }
        };
        // Size 2 is a slime that the game would split into smaller ones when it is removed.
        slime.setSize(2, true);
        slime.moveTo(3650, 1.35, 0.4, 180, 0); // mid-leap, at the mouth
        player.level().addFreshEntity(slime);
        assertTrue(Chemistry.inject(player, Liquid.CARNIVORE, player));

        // slimeBurst is a shared config value. It is turned off only around the bite, and finally
        // sets it back to true even if the tap or the ticks throw.
        VisceralConfig.COMMON.slimeBurst.set(false);
        try {
            assertTrue(CarnivoreBite.tap(player, null));
            for (int i = 0; i < 40; i++) player.getServer().tickServer(() -> true);
        } finally {
            VisceralConfig.COMMON.slimeBurst.set(true);
        }
        assertTrue(slime.isRemoved());
        // A 10-block box around the spot holds no Slime, so neither the swallowed slime nor any
        // split from it is left.
        assertTrue(player.level().getEntitiesOfClass(Slime.class, new AABB(3645, -5, -5, 3655, 5, 5)).isEmpty());
    }
}
