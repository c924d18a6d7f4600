/*
 * What a strong hit does to a standing mob short of knocking it down. A blow whose push reaches the
 * flinch share of the mob's knockdown threshold (or a heavy cut) makes it flinch: it is held still
 * for 0.35-0.6 s, its trackers are told so they can throw its upper body limp, and with half
 * ragdolls on it is pushed along the blow unless Epic Fight moves it. A weaker blow that still
 * reaches the stagger strength makes it stumble, when staggering is on: its movement is slowed for a
 * moment, shorter for a blow to the head, and its trackers are told as for a flinch. Callers may
 * also flinch or stagger a mob directly. FLINCHING holds each mob's
 * end tick and whether it is held; the entry is dropped, and the slowdown lifted, once its time is up
 * or a knockdown takes over.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.chem.Chemistry;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.combat.material.Materials;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.net.FlinchPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.AttributeMods;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/** Flinches and staggers from strong hits on standing mobs. */
public final class StrongHits {
    private StrongHits() {}

    /** A running flinch: the tick it ends and whether the mob is held still (a stagger only slows it). */
    private record Flinch(long until, boolean held) {}

    private static final Map<LivingEntity, Flinch> FLINCHING = Collections.synchronizedMap(EntityKeys.weakMap());

    private static final UUID STAGGER_ID = UUID.fromString("0b6f2d1e-4c8a-4f3b-9e57-6a1d2c3b4e5f");

    /** After a blow has landed: a flinch or a stagger, when the mob stands and the blow left it alive. */
    public static void onServerHit(LivingEntity target, HitInfo hit, @Nullable BodyRegion region, float lived) {
        if (!(target instanceof Mob mob) || target.level().isClientSide() || !mob.isAlive()
                || mob.getHealth() - lived <= 0 || Knockdowns.isDowned(mob) || Crippled.isCrippled(mob)
                || Combat.isCrawling(mob) || Chemistry.painless(mob) || isFlinching(mob)) return;
        double dv = ImpulseCurve.deltaV(hit, 1, 100) * MobGrabs.pushFactor(mob);
        double knockAt = VisceralConfig.setting(VisceralConfig.COMMON.knockdownThreshold) * Materials.of(mob).knockdownResistance;
        double seconds = StrongHitMath.flinchSeconds(dv, knockAt, StrongHitMath.heavyCut(hit.cut()));
        if (seconds > 0) {
            flinch(mob, hit, dv, seconds);
        } else if (dv >= VisceralConfig.setting(VisceralConfig.COMMON.staggerThreshold)) {
            stagger(mob, hit, GrabStrength.staggerSeconds(region == BodyRegion.HEAD));
        }
    }

    /**
     * Holds the mob still for {@code seconds}, tells its trackers, and pushes it along the blow as
     * hard as {@code dv} gives when half ragdolls are on and Epic Fight does not move it.
     */
    public static void flinch(Mob mob, HitInfo hit, double dv, double seconds) {
        int ticks = start(mob, seconds, true);
        double push = StrongHitMath.flinchPush(dv, VisceralConfig.setting(VisceralConfig.COMMON.halfRagdollOnHit), EfStuns.patched(mob));
        Vec3 flat = new Vec3(hit.direction().x, 0, hit.direction().z);
        if (push > 0 && flat.lengthSqr() > 1.0E-8) {
            mob.setDeltaMovement(mob.getDeltaMovement().add(flat.normalize().scale(push)));
            mob.hurtMarked = true;
        }
        VisceralNetwork.sendToTrackers(mob, new FlinchPacket(mob.getId(), ticks));
    }

    /** Slows the mob for {@code seconds} as it stumbles from the blow, when staggering is on. */
    public static void stagger(Mob mob, HitInfo hit, double seconds) {
        if (!VisceralConfig.setting(VisceralConfig.COMMON.stagger)) return;
        int ticks = start(mob, seconds, false);
        AttributeInstance speed = mob.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            AttributeMods.remove(speed, STAGGER_ID);
            speed.addTransientModifier(AttributeMods.make(STAGGER_ID, "Visceral stagger",
                    -VisceralConfig.setting(VisceralConfig.COMMON.staggerSlowdown), AttributeMods.MULTIPLY_TOTAL));
        }
        VisceralNetwork.sendToTrackers(mob, new FlinchPacket(mob.getId(), ticks));
    }

    /** Records a flinch, keeping a held one that runs longer; returns its length in ticks. */
    private static int start(Mob mob, double seconds, boolean held) {
        int ticks = Math.max(1, (int) Math.round(seconds * 20.0));
        long until = mob.level().getGameTime() + ticks;
        synchronized (FLINCHING) {
            Flinch was = FLINCHING.get(mob);
            // A stagger over a running hold keeps the hold, lengthened if the stagger lasts longer.
            FLINCHING.put(mob, new Flinch(was != null ? Math.max(was.until(), until) : until, held || was != null && was.held()));
        }
        if (held) mob.getNavigation().stop();
        return ticks;
    }

    /** Whether the entity is flinching or staggering now. */
    public static boolean isFlinching(LivingEntity e) {
        Flinch f = FLINCHING.get(e);
        return f != null && e.level().getGameTime() < f.until();
    }

    /** Ends any flinch or stagger, lifting its slowdown. */
    public static void endFlinch(Mob mob) {
        if (FLINCHING.remove(mob) == null) return;
        AttributeInstance speed = mob.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) AttributeMods.remove(speed, STAGGER_ID);
    }

    /** Holds a flinching mob still this tick; true while it does. A finished flinch is ended here. */
    public static boolean serverAiTick(Mob mob) {
        Flinch f = FLINCHING.get(mob);
        if (f == null) return false;
        if (mob.level().getGameTime() >= f.until() || !mob.isAlive()) {
            endFlinch(mob);
            return false;
        }
        if (!f.held()) return false;
        mob.getNavigation().stop();
        mob.setXxa(0);
        mob.setZza(0);
        mob.setJumping(false);
        return true;
    }
}
