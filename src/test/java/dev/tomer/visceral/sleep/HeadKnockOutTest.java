/*
 * Checks when a club blow knocks a mob out. KnockOuts.onHit gets the damage source, the hit
 * details, the body region struck and the damage dealt. Of the three cases, only the head hit
 * whose damage leaves the zombie alive knocks out. Each case uses a fresh zombie, so one knock-out
 * cannot carry over into the next.
 */
package dev.tomer.visceral.sleep;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Started;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.PartHint;
import dev.tomer.visceral.hit.WeaponType;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class HeadKnockOutTest {
    /**
     * A melee blunt hit with a head hint, reused unchanged in every case, so only the region and
     * the damage passed to onHit differ between the cases.
     */
    private static final HitInfo CLUB = new HitInfo(Vec3.ZERO, new Vec3(0, 0, 1), null, HitKind.MELEE, PartHint.HEAD,
            30, 0, 0, WeaponType.BLUNT, false, null);

    private static Zombie zombie(ServerLevel level) {
        Zombie z = EntityType.ZOMBIE.create(level);
        level.addFreshEntity(z);
        return z;
    }

    @Test
    void aHardBluntBlowToTheHeadKnocksOutButNotOneThatKillsOrLandsElsewhere() {
        ServerLevel level = Started.level();
        Zombie attacker = zombie(level);
        DamageSource blow = level.damageSources().mobAttack(attacker);

        Zombie head = zombie(level);
        // Damage of 10 to the head is enough to knock out, and the zombie is then marked as
        // knocked out.
        assertTrue(KnockOuts.onHit(head, blow, CLUB, BodyRegion.HEAD, 10, null));
        assertTrue(Drowsy.knockedOut(head));

        Zombie torso = zombie(level);
        assertFalse(KnockOuts.onHit(torso, blow, CLUB, BodyRegion.TORSO, 10, null));
        Zombie killed = zombie(level);
        // Passing the zombie's whole current health as damage makes this a killing blow, and onHit
        // returns false for it even though it lands on the head.
        assertFalse(KnockOuts.onHit(killed, blow, CLUB, BodyRegion.HEAD, killed.getHealth(), null));
        // Neither refused case may leave its zombie asleep as a side effect.
        assertFalse(Drowsy.asleep(torso) || Drowsy.asleep(killed));
    }
}
