package dev.tomer.visceral.chem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
}
