/*
 * Turns arrows and tridents aside when they strike a living body whose material Ricochet rates
 * hard. The low-priority impact handler skips the normal entity hit and finds the struck surface,
 * from armour hit boxes or else the bounding box. It then deals a chip scaled by squareness,
 * passes the strike to HardForm and reflects the arrow off the surface normal, with particles and
 * a sound. GLANCED records the last body each arrow glanced off, so a second meeting with it only
 * slides the arrow past. glanced lets other code ask whether an arrow has glanced, and GLANCED is
 * cleared when the server stops.
 */
package dev.tomer.visceral.combat;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.adapt.MobBlacklist;
import dev.tomer.visceral.chem.HardForm;
import dev.tomer.visceral.combat.armour.ArmourHits;
import dev.tomer.visceral.combat.material.CreatureMaterial;
import dev.tomer.visceral.combat.material.Materials;
import dev.tomer.visceral.hit.HitShapes;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.ProjectileImpactEvent;
import dev.tomer.visceral.platform.event.server.ServerStoppingEvent;
import dev.tomer.visceral.sound.ServerSounds;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Arrows and tridents glancing off hard-bodied mobs: instead of sticking, the
 * shot deals a chip that grows with how square the blow was, bounces off the
 * surface it struck and throws sparks and a sound.
 */
public final class HardRicochet {

    private HardRicochet() {}

    /** Glances fired so far. */
    public static int DEFLECTED;

    /** Each arrow mapped to the body it last glanced off, so a shaft meeting
     *  the same body again slides past instead of glancing twice. Weakly
     *  keyed and synchronized. */
    private static final Map<Entity, Entity> GLANCED =
            Collections.synchronizedMap(EntityKeys.weakMap());

    /** True when the body's material turns arrows. */
    public static boolean hard(LivingEntity target) {
        CreatureMaterial m = Materials.of(target);
        // Either the material's gore entry or its id rating hard is enough.
        return m != null && (Ricochet.hard(m.gore) || Ricochet.hard(m.id));
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onImpact(ProjectileImpactEvent event) {
        LogOnce.guard("an arrow glancing off a hard body", () -> impact(event));
    }

    private static void impact(ProjectileImpactEvent event) {
        if (!(event.getProjectile() instanceof AbstractArrow arrow)) return;
        if (!(event.getRayTraceResult() instanceof EntityHitResult ehr)) return;
        if (!(ehr.getEntity() instanceof LivingEntity target)) return;
        if (!(target.level() instanceof ServerLevel level)) return;
        // Only impacts whose result is still DEFAULT are taken. Running at LOW priority, this
        // handler leaves alone any impact an earlier handler has already redirected.
        if (event.getImpactResult() != ProjectileImpactEvent.ImpactResult.DEFAULT || !target.isAlive()) return;
        if (MobBlacklist.listed(target) || !hard(target)) return;
        Vec3 v = arrow.getDeltaMovement();
        // A near-zero velocity is rejected before it is normalized for the surface direction.
        if (v.lengthSqr() < 1.0e-8) return;

        // the arrow does not hit the entity the normal way; the glance is handled here
        event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);

        if (GLANCED.get(arrow) == target) {
            // already glanced off this body: nudge it away sideways and let it fall past
            Vec3 away = arrow.position().subtract(target.position().add(0, target.getBbHeight() * 0.5, 0));
            // The arrow keeps its vertical speed and gets a 0.05 horizontal push away from the
            // body's mid-height.
            arrow.setDeltaMovement(new Vec3(away.x, 0, away.z).normalize().scale(0.05).add(0, v.y, 0));
            arrow.hasImpulse = true;
            return;
        }

        Surface s = surface(target, arrow.position(), v);
        double[] vin = {v.x, v.y, v.z};
        double[] n = {s.normal.x, s.normal.y, s.normal.z};
        // The incoming velocity and the surface normal go in as plain arrays; the squareness
        // drives both the damage and the particle counts.
        double square = Ricochet.squareness(vin, n);

        // the chip scales with how square the hit was; HardForm gets the strike
        float damage = damageOf(arrow, v);
        DamageSource source = target.damageSources().arrow(arrow, arrow.getOwner());
        float health = Ricochet.health(damage, square);
        // Chips of 0.01 or less are skipped, and so are bodies immune to this arrow damage source.
        // HardForm is told of the strike either way.
        if (health > 0.01f && !target.isInvulnerableTo(source)) target.hurt(source, health);
        HardForm.glanced(target, source, Ricochet.strike(damage, square));

        boolean drops = Ricochet.drops(vin, n);
        double[] out = Ricochet.deflect(vin, n);
        // The arrow is placed 0.1 out along the normal, so it starts its rebound outside the
        // surface.
        arrow.setPos(s.point.add(s.normal.scale(0.1)));
        arrow.setDeltaMovement(new Vec3(out[0], out[1], out[2]));
        arrow.hasImpulse = true;
        arrow.setCritArrow(false);
        // Recording the body here makes the next impact against it take the slide-past branch
        // above.
        GLANCED.put(arrow, target);
        DEFLECTED++;

        show(level, s.point, s.normal, square, drops);
    }

    /** The damage the arrow carries at its speed, capped at 60; a trident
     *  counts a fixed 8. */
    static float damageOf(AbstractArrow arrow, Vec3 v) {
        if (arrow instanceof ThrownTrident) return 8.0f;
        // For example, a speed of 3 with base damage 2 gives ceil(6) = 6. A negative product is
        // floored at 0 before the cap of 60.
        return (float) Math.min(60, Math.ceil(Math.max(0, v.length() * arrow.getBaseDamage())));
    }

    private record Surface(Vec3 point, Vec3 normal) {}

    /** Where the flight meets the body and the surface normal there: the
     *  armour hit boxes when one lies along the path, the bounding box
     *  otherwise. */
    private static Surface surface(LivingEntity target, Vec3 at, Vec3 v) {
        Vec3 dir = v.normalize();
        // back the impact point off so the segment starts on the approach side
        Vec3 from = at.subtract(dir.scale(2.0));
        Vec3 line = dir.scale(2.0 + v.length());
        try {
            HitShapes.Hit on = HitShapes.trace(ArmourHits.boxesOf(target), from, line, line.length() + 2.0, false);
            if (on != null) {
                ArmourHits.Located spot = ArmourHits.locate(target, on.point(), from, line, false);
                if (spot != null) {
                    Vec3 n = spot.normal();
                    // A located normal is used only when it is non-zero and finite; otherwise the
                    // bounding box decides.
                    if (n.lengthSqr() > 1.0e-6 && Double.isFinite(n.x + n.y + n.z)) {
                        return new Surface(on.point(), n.normalize());
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // fall back to the bounding box
        }
        AABB box = target.getBoundingBox();
        Optional<Vec3> hit = box.clip(from, from.add(line));
        // When the segment misses the box, its centre is used. The centre is usually more than 0.2
        // from every face, so the arrow is sent straight back.
        Vec3 p = hit.orElse(box.getCenter());
        return new Surface(p, boxNormal(box, p, dir));
    }

    /** The outward axis normal of the box face nearest a point; a point more
     *  than 0.2 from every face bounces straight back along the flight. */
    static Vec3 boxNormal(AABB box, Vec3 p, Vec3 dir) {
        // Distances to the six faces, in the order min x, max x, min y, max y, min z, max z; the
        // index of the smallest picks the normal below.
        double[] d = {p.x - box.minX, box.maxX - p.x, p.y - box.minY, box.maxY - p.y,
                p.z - box.minZ, box.maxZ - p.z};
        int best = 0;
        for (int i = 1; i < 6; i++) if (d[i] < d[best]) best = i;
        // For example, the centre of a box 0.6 wide is 0.3 from its side faces, which is over 0.2,
        // so the reversed flight direction is returned.
        if (d[best] > 0.2) return dir.scale(-1.0);
        return switch (best) {
            case 0 -> new Vec3(-1, 0, 0);
            case 1 -> new Vec3(1, 0, 0);
            case 2 -> new Vec3(0, -1, 0);
            case 3 -> new Vec3(0, 1, 0);
            case 4 -> new Vec3(0, 0, -1);
            default -> new Vec3(0, 0, 1);
        };
    }

    private static void show(ServerLevel level, Vec3 p, Vec3 n, double square, boolean drops) {
        // Squareness 0 gives 5 crit and 3 spark particles, and squareness 1 gives 10 and 7. The
        // sparks sit 0.05 out along the normal.
        level.sendParticles(ParticleTypes.CRIT, p.x, p.y, p.z,
                5 + (int) (square * 5), 0.05, 0.05, 0.05, 0.35);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.x + n.x * 0.05, p.y + n.y * 0.05, p.z + n.z * 0.05,
                3 + (int) (square * 4), 0.04, 0.04, 0.04, 0.25);
        // The pitch runs from 0.9 to 1.15, and the clang plays 0.3 higher.
        float pitch = 0.9f + level.random.nextFloat() * 0.25f;
        // a dropping arrow clangs, a glancing one rings off
        if (drops) {
            ServerSounds.play(level, p.x, p.y, p.z, "body.clang", SoundEvents.ANVIL_PLACE, SoundSource.HOSTILE, 0.6f, pitch + 0.3f);
        } else {
            ServerSounds.play(level, p.x, p.y, p.z, "armour.ricochet", SoundEvents.CHAIN_HIT, SoundSource.HOSTILE, 0.8f, pitch);
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Clearing on stop drops every record of arrow and body pairs.
        GLANCED.clear();
    }

    /**
     * True when the arrow has a glance on record against any body; a null arrow is false.
     */
    public static boolean glanced(@Nullable Entity arrow) {
        return arrow != null && GLANCED.containsKey(arrow);
    }
}
