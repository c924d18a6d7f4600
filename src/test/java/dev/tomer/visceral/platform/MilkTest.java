/*
 * Clears effects the way milk does, through MilkProof.clearAllBut. An ordinary effect must go,
 * while the weakness and slowness that HeroEnding.crash gives a player must stay.
 */
package dev.tomer.visceral.platform;

import static dev.tomer.visceral.ServerTicks.player;
import static dev.tomer.visceral.ServerTicks.tick;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.hero.HeroEnding;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

import org.junit.jupiter.api.Test;

class MilkTest {
    @Test
    void milkClearsAPlainEffectAndLeavesTheCrashs() {
        ServerPlayer p = player(-3200, 0);
        p.addEffect(new MobEffectInstance(MobEffects.POISON, 200));
        HeroEnding.crash(p, 200);
        // Ticked once after both effects are given, before the clearing.
        tick(1, p);
        // LivingEntity.removeAllEffects as MilkClearMixin redirects it from MilkBucketItem.finishUsingItem.
        assertTrue(MilkProof.clearAllBut(p));
        assertFalse(p.hasEffect(MobEffects.POISON));
        // Weakness and slowness are kept because they came from the crash, even though poison was
        // cleared.
        assertTrue(p.hasEffect(MobEffects.WEAKNESS));
        assertTrue(p.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
    }
}
