/*
 * Checks that a zombie marked as being executed survives a 100-point generic blow, even with
 * sustain set to 2.0. CeExecutions' test hooks inject the set of executing bodies and a map
 * holding this blow. In finally, sustain goes back to 1.0 and both hooks are set back to null, so
 * later tests see no injected state.
 */
package dev.tomer.visceral.compat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Started;
import dev.tomer.visceral.config.VisceralConfig;

import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

class CeExecutionsTest {
    /** An execution's blow never kills the body being executed, even where sustain recosts the blow. */
    @Test
    void anExecutedZombieWithSustainOutlivesAnExecutionBlowPastItsHealth() {
        ServerLevel level = Started.level();
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.setPos(-3400, 0, 0);
        level.addFreshEntity(zombie);
        // This exact DamageSource instance is the key registered below, so the same instance is
        // passed to hurt.
        DamageSource blow = level.damageSources().generic();
        CeExecutions.executingForTests(Set.of(zombie));
        CeExecutions.blowsForTests(Map.of(blow, false));
        VisceralConfig.COMMON.sustain.set(2.0);
        try {
            // One hundred points is far more than a default zombie's 20 health, so only the
            // execution rule can keep it alive.
            zombie.hurt(blow, 100);
            assertTrue(zombie.isAlive(), "health " + zombie.getHealth());
        } finally {
            VisceralConfig.COMMON.sustain.set(1.0);
            CeExecutions.blowsForTests(null);
            CeExecutions.executingForTests(null);
        }
    }
}
