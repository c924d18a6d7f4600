/*
 * Runs a mob's per-tick side effects in two halves around its AI step. beforeAi ticks wounds for
 * every mob, then runs crippling, restless undead, wounds and healing for a living one, and
 * answers whether the AI step should be skipped; that answer is evaluated with short-circuit OR,
 * so once one check says skip, the checks after it are not called this tick. afterAi then steers
 * crawling, applies held legs and cancels jumps.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.chem.Chemistry;
import dev.tomer.visceral.chem.MouthHold;
import dev.tomer.visceral.combat.BodyPlans;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.combat.Gait;
import dev.tomer.visceral.combat.MobHealing;
import dev.tomer.visceral.combat.RestlessUndead;
import dev.tomer.visceral.sleep.Drowsy;

import net.minecraft.world.entity.Mob;

/**
 * Per-tick mob bookkeeping run around a mob's AI step.
 */
public final class MobTicks {
    private MobTicks() {}

    /** Everything that runs before {@code aiStep}; returns whether the AI should be skipped. */
    public static boolean beforeAi(Mob mob) {
        // Wounds tick whether or not the mob is still alive.
        try { Combat.serverTick(mob); } catch (RuntimeException e) { LogOnce.warn("a mob's wounds ticking", e); }
        // Nothing past this point runs on a dead mob.
        if (!mob.isAlive()) return true;
        // Each step sits in its own try, so a runtime failure in one is logged through LogOnce and
        // the remaining steps still run this tick.
        try { Crippled.serverTick(mob); } catch (RuntimeException e) { LogOnce.warn("a crippled mob ticking", e); }
        try { RestlessUndead.aiTick(mob); } catch (RuntimeException e) { LogOnce.warn("a restless undead ticking", e); }
        try { Wounded.serverTick(mob); } catch (RuntimeException e) { LogOnce.warn("a wounded mob ticking", e); }
        try { MobHealing.serverTick(mob); } catch (RuntimeException e) { LogOnce.warn("a mob healing", e); }
        // Knocked down, stiff, asleep or held still → don't run AI.
        return Knockdowns.serverAiTick(mob) || Chemistry.stiffAiTick(mob) || Drowsy.sleepAiTick(mob) || MouthHold.stillAiTick(mob);
    }

    /** Everything that runs after {@code aiStep}. */
    public static void afterAi(Mob mob) {
        Crippled.steerCrawl(mob);
        MobGrabs.legsHeld(mob);
        // No jumping while crippled or moving on the belly.
        if (Crippled.isCrippled(mob) || BodyPlans.gait(mob) == Gait.BELLY) {
            // Runs after the AI step, so it overrides whatever jump flag the AI left set this
            // tick.
            mob.setJumping(false);
        }
    }
}
