/*
 * Checks that a zombie villager given iron and then the cure is kept until
 * Transformations.MOB_TICKS have passed, and is then replaced by a villager. The villager keeps
 * the iron form and holds the curer's UUID under visceral_curer in its persistent data.
 * SerumUpkeep.turning is called by hand just before the final tick, at the point named in the
 * line's comment.
 */
package dev.tomer.visceral.chem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Joined;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class ZombieCureTest {
    @Test
    void aCuredZombieVillagerBecomesAVillagerWhenTheCureRunsOutKeepingItsFormAndCurer() {
        ServerPlayer doctor = Joined.player("doctor");
        ServerLevel level = doctor.serverLevel();
        Zombie patient = EntityType.ZOMBIE_VILLAGER.create(level);
        patient.setPos(2500, 0, 0);
        level.addFreshEntity(patient);

        assertTrue(Chemistry.inject(patient, Liquid.IRON, doctor));
        assertTrue(Chemistry.inject(patient, Liquid.CURE, doctor));
        // MOB_TICKS minus one leaves the patient one tick short of converting, so it must still be
        // present.
        for (int i = 0; i < Transformations.MOB_TICKS - 1; i++) level.getServer().tickServer(() -> true);
        assertFalse(patient.isRemoved());
        SerumUpkeep.turning(patient); // as MobConvertMixin does before the cure's conversion
        level.getServer().tickServer(() -> true);
        assertTrue(patient.isRemoved());
        // A 10 by 10 by 10 box centred near x 2500 must hold exactly one villager, the one that
        // replaced the patient.
        List<AbstractVillager> cured = level.getEntitiesOfClass(AbstractVillager.class, new AABB(2495, -5, -5, 2505, 5, 5));
        assertEquals(1, cured.size());
        assertEquals(doctor.getUUID(), cured.get(0).getPersistentData().getUUID("visceral_curer"));
        assertEquals(MaterialForm.IRON, MaterialForms.of(cured.get(0)));
    }
}
