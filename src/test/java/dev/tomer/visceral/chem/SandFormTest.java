/*
 * Two tests of the sand form on a player. The first shows that toggling fails before the sand
 * liquid is injected. After injection, the first toggle disperses the body so a mob's blow of 5
 * leaves health at maximum, and after 40 server ticks a second toggle gathers it so the same blow
 * hurts. The second shows that glass gathered while in sand form is gone once the form ends and is
 * taken again.
 */
package dev.tomer.visceral.chem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Joined;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class SandFormTest {
    @Test
    void aSandBodyLetLooseTakesNoHarmFromABlowWhileAHeldOneDoes() {
        ServerPlayer player = Joined.player("dune");
        player.moveTo(600, 0, 0);
        Zombie attacker = EntityType.ZOMBIE.create(player.level());
        player.level().addFreshEntity(attacker);
        assertFalse(SandForm.toggle(player));

        assertTrue(Chemistry.inject(player, Liquid.SAND, player));
        assertTrue(SandForm.toggle(player));
        assertTrue(SandForm.dispersed(player));
        player.hurt(player.damageSources().mobAttack(attacker), 5);
        assertEquals(player.getMaxHealth(), player.getHealth());

        for (int i = 0; i < 40; i++) player.getServer().tickServer(() -> true);
        assertTrue(SandForm.toggle(player));
        assertFalse(SandForm.dispersed(player));
        player.hurt(player.damageSources().mobAttack(attacker), 5);
        assertTrue(player.getHealth() < player.getMaxHealth());
    }

    @Test
    void aSandBodyTakenAgainAfterItsFormEndedHasNoGlassFromBefore() {
        ServerPlayer player = Joined.player("sandglass");
        player.moveTo(620, 0, 0);
        Zombie burning = EntityType.ZOMBIE.create(player.level());
        // The attacker is set on fire before it strikes; that hit is what must leave the sand
        // body's glass total above zero.
        burning.igniteForSeconds(10);
        player.level().addFreshEntity(burning);
        assertTrue(Chemistry.inject(player, Liquid.SAND, player));
        player.hurt(player.damageSources().mobAttack(burning), 5);
        assertTrue(SandForm.body(player).totalGlass() > 0);

        // Removing the form's effect ends the form, and the five server ticks after it give the
        // server time to drop the body, which body() then reports as null.
        player.removeEffect(ChemEffects.ref(ChemEffects.FORMS.get(MaterialForm.SAND)));
        for (int i = 0; i < 5; i++) player.getServer().tickServer(() -> true);
        assertNull(SandForm.body(player));
        assertTrue(Chemistry.inject(player, Liquid.SAND, player));
        assertEquals(0, SandForm.body(player).totalGlass());
    }
}
