/*
 * Permanence serum must be refused on a zombie that has no size effect. After a shrink dose, whose
 * effect has a finite duration, it must make that shrink endless and add the permanent effect.
 */
package dev.tomer.visceral.size;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Started;
import dev.tomer.visceral.chem.Chemistry;
import dev.tomer.visceral.chem.Liquid;
import dev.tomer.visceral.platform.Effects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class PermanenceSerumTest {
    @Test
    void permanenceMakesATimedSizeEndlessAndIsRefusedWithNothingToKeep() {
        ServerLevel level = Started.level();
        Zombie zombie = EntityType.ZOMBIE.create(level);
        level.addFreshEntity(zombie);
        // There is no size effect yet, so the injection returns false and nothing is applied.
        assertFalse(Chemistry.inject(zombie, Liquid.PERMANENCE, null));

        assertTrue(Chemistry.inject(zombie, Liquid.SHRINK, null));
        // The shrink is timed at first, so the later check shows that permanence changed it.
        assertFalse(zombie.getEffect(Effects.ref(SizeEffects.SHRINK.get())).isInfiniteDuration());
        assertTrue(Chemistry.inject(zombie, Liquid.PERMANENCE, null));
        assertTrue(zombie.getEffect(Effects.ref(SizeEffects.SHRINK.get())).isInfiniteDuration());
        // Besides making the shrink endless, the dose must leave its own permanent effect on the
        // zombie.
        assertTrue(zombie.hasEffect(Effects.ref(SizeEffects.PERMANENT.get())));
    }
}
