/*
 * Checks the limb state that Combat keeps in an entity's persistent data. Cuts and lost limbs
 * survive a copy into a new entity and are cleared by regrow. A loaded lost leg slows a mob before
 * its AI runs. The body region is picked by hit height and side when the body has no boxes.
 */
package dev.tomer.visceral.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Started;
import dev.tomer.visceral.hit.MobTicks;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class CombatLimbsTest {
    /**
     * Each call makes a new zombie in its own new overworld Level, so no state is shared between
     * zombies.
     */
    private static Zombie zombie() {
        return new Zombie(EntityType.ZOMBIE, new Level(Level.OVERWORLD, new RegistryAccess.Frozen(), false));
    }

    @Test
    void cutsAndLostLimbsStayInTheSavedDataUntilRegrown() {
        Zombie z = zombie();
        assertTrue(Combat.cutLimb(z, BodyRegion.LEFT_ARM, LimbCut.HAND_AT));
        // A second cut at the same level on the same limb reports no change.
        assertFalse(Combat.cutLimb(z, BodyRegion.LEFT_ARM, LimbCut.HAND_AT));
        assertTrue(Combat.removeLimb(z, BodyRegion.RIGHT_LEG));
        Zombie back = zombie();
        // Copying the persistent data into a new zombie stands for a save and load.
        back.getPersistentData().merge(z.getPersistentData().copy());
        // Only the removed right leg counts as lost; the left arm was cut, not lost.
        assertEquals(BodyRegion.RIGHT_LEG.bit(), Combat.lostLimbs(back));
        assertEquals(LimbCut.HAND_AT, Combat.cutLevel(back, BodyRegion.LEFT_ARM));
        // A lost limb carries no cut level.
        assertEquals(0, Combat.cutLevel(back, BodyRegion.RIGHT_LEG));
        // Removing a limb that is already lost returns false.
        assertFalse(Combat.removeLimb(back, BodyRegion.RIGHT_LEG));
        Combat.regrow(back);
        assertEquals(0, Combat.lostLimbs(back));
        // After regrow, the packed cuts read as all limbs whole.
        assertEquals(LimbCut.PACKED_WHOLE, Combat.cutsPacked(back));
    }

    @Test
    void aMobLoadedWithALegLostKeepsItsLimp() {
        Horse back = new Horse(EntityType.HORSE, Started.level());
        // LOST is written directly, as a loaded mob would carry it, without any combat having run.
        back.getPersistentData().putInt(Combat.LOST, BodyRegion.LEFT_LEG.bit());
        double full = back.getAttributeValue(Attributes.MOVEMENT_SPEED);
        // The movement speed is cut before the AI runs, so the loaded loss limps at once.
        MobTicks.beforeAi(back);
        assertTrue(back.getAttributeValue(Attributes.MOVEMENT_SPEED) < full);
    }

    @Test
    void aBodyWithoutBoxesIsStruckByHeightAndSide() {
        Zombie z = zombie();
        assertEquals(BodyRegion.HEAD, BodyRegion.byHeight(z, new Vec3(0, 1.8, 0), false));
        // With the flag set, a hit at head height is taken as the torso.
        assertEquals(BodyRegion.TORSO, BodyRegion.byHeight(z, new Vec3(0, 1.8, 0), true));
        assertEquals(BodyRegion.TORSO, BodyRegion.byHeight(z, new Vec3(0.2, 1.0, 0), false));
        // At a low hit, positive x is the left leg and negative x the right.
        assertEquals(BodyRegion.LEFT_LEG, BodyRegion.byHeight(z, new Vec3(0.2, 0.3, 0), false));
        assertEquals(BodyRegion.RIGHT_LEG, BodyRegion.byHeight(z, new Vec3(-0.2, 0.3, 0), false));
    }
}
