/*
 * Drives the rubber-bones liquid through Forge's event bus. An untreated zombie's fall event
 * (distance 10, multiplier 1) stays uncanceled. After injection the same fall is canceled with a
 * damage multiplier of 0, and a living tick posted afterwards turns the zombie's motion upward.
 */
package dev.tomer.visceral.chem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Started;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import org.junit.jupiter.api.Test;

class RubberBonesTest {
    @Test
    void rubberBonesTakeAFallWithoutHarmAndBounceOnTheNextTick() {
        ServerLevel level = Started.level();
        Zombie zombie = EntityType.ZOMBIE.create(level);
        level.addFreshEntity(zombie);
        LivingFallEvent plain = new LivingFallEvent(zombie, 10, 1);
        MinecraftForge.EVENT_BUS.post(plain);
        assertFalse(plain.isCanceled());

        assertTrue(Chemistry.inject(zombie, Liquid.RUBBER_BONES, null));
        // Sets a downward speed of 1.2 before the fall, so the bounce on the next tick has motion
        // to reverse; the check only asks that vertical speed end positive.
        zombie.setDeltaMovement(0, -1.2, 0);
        LivingFallEvent fall = new LivingFallEvent(zombie, 10, 1);
        MinecraftForge.EVENT_BUS.post(fall);
        assertTrue(fall.isCanceled());
        assertEquals(0, fall.getDamageMultiplier());
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(zombie));
        assertTrue(zombie.getDeltaMovement().y > 0);
    }
}
