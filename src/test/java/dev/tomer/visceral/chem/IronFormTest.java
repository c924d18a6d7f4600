/*
 * Checks material forms through LivingHurtEvent: a 10-point hurt event is posted and the amount
 * left after the listeners run is read. With the IRON form, a mob attack comes out below the flesh
 * amount while magic stays at 10. Removing the form's effect and ticking five times clears the
 * form and brings back the flesh amount. A second case shows that a STONE dose replaces IRON and
 * removes IRON's effect.
 */
package dev.tomer.visceral.chem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Started;
import dev.tomer.visceral.platform.Effects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import org.junit.jupiter.api.Test;

class IronFormTest {
    private static float hurt(Zombie target, net.minecraft.world.damagesource.DamageSource source) {
        // Only the event is posted, so the zombie's health never changes and repeated calls
        // compare amounts on the same body.
        LivingHurtEvent event = new LivingHurtEvent(target, source, 10);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getAmount();
    }

    @Test
    void anIronBodyTakesLessFromBlowsButNotFromMagicUntilItsEffectIsGone() {
        ServerLevel level = Started.level();
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.setPos(300, 0, 0);
        level.addFreshEntity(zombie);
        Zombie attacker = EntityType.ZOMBIE.create(level);
        level.addFreshEntity(attacker);

        // The amount before any dose is the flesh baseline used by the two later comparisons.
        float flesh = hurt(zombie, level.damageSources().mobAttack(attacker));
        assertTrue(Chemistry.inject(zombie, Liquid.IRON, null));
        assertEquals(MaterialForm.IRON, MaterialForms.of(zombie));
        assertTrue(hurt(zombie, level.damageSources().mobAttack(attacker)) < flesh);
        // Magic passes through the iron form unchanged, at the full 10.
        assertEquals(10, hurt(zombie, level.damageSources().magic()));

        // Taking away the form's mob effect from ChemEffects.FORMS is enough: after a few ticks
        // MaterialForms.of returns null and blows are back to the flesh amount.
        zombie.removeEffect(Effects.ref(ChemEffects.FORMS.get(MaterialForm.IRON).get()));
        for (int i = 0; i < 5; i++) level.getServer().tickServer(() -> true);
        assertNull(MaterialForms.of(zombie));
        assertEquals(flesh, hurt(zombie, level.damageSources().mobAttack(attacker)));
    }

    @Test
    void aSecondMaterialFormReplacesTheFirst() {
        ServerLevel level = Started.level();
        Zombie zombie = EntityType.ZOMBIE.create(level);
        level.addFreshEntity(zombie);
        assertTrue(Chemistry.inject(zombie, Liquid.IRON, null));
        assertTrue(Chemistry.inject(zombie, Liquid.STONE, null));
        assertEquals(MaterialForm.STONE, MaterialForms.of(zombie));
        assertFalse(zombie.hasEffect(Effects.ref(ChemEffects.FORMS.get(MaterialForm.IRON).get())));
    }
}
