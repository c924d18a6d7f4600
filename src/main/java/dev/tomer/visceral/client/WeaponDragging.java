/*
 * Keeps at most one drag per corpse in a weak map. start arms it from a melee hit; step then
 * pushes the chosen rigid body toward a target that moves along a line or an arc, until time runs
 * out, the corpse or body becomes invalid, or clear runs. The path is fixed at start: a start
 * point, a straight velocity, and optionally a pivot, axis and angular rate. Forces come from
 * WeaponDragMath.pull and are applied as velocity changes, which needs a positive dt.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.BladeCut;
import dev.tomer.visceral.hit.BluntCarry;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.WeaponDragMath;
import dev.tomer.visceral.hit.WeaponType;
import dev.tomer.visceral.physics.RigidBody;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * The melee drag: after a melee kill, the body part nearest the hit is pulled along the weapon's
 * path for a short time — on an arc about a pivot when one is known, in a straight line otherwise.
 * The math runs on the pure {@link WeaponDragMath}.
 */
final class WeaponDragging {
    /** One active drag: a spring pulling a body along the weapon's path. */
    private record Drag(RigidBody body, Vector3d start, @Nullable Vector3d pivot, Vector3d axis,
                        double rate, Vector3d velocity, double born, double seconds, double strength) {
        /** Where the bound point should be {@code t} into the drag, on the swing's arc. */
        Vector3d at(double t) {
            // Straight path: start + velocity · t.
            if (pivot == null) return new Vector3d(velocity).mul(t).add(start);
            // Arc path: the start's offset from the pivot, rotated by rate · t about the axis,
            // then put back around the pivot.
            Quaterniond rot = new Quaterniond().rotationAxis(rate * t, axis.x, axis.y, axis.z);
            return rot.transform(new Vector3d(start).sub(pivot)).add(pivot);
        }

        /** The tangential velocity at {@code t}, which is the spring's speed target. */
        Vector3d velocity(double t) {
            if (pivot == null) return new Vector3d(velocity);
            Vector3d r = at(t).sub(pivot);
            // Tangential velocity ω × r with ω = axis · rate; its magnitude is rate · radius,
            // which equals the blade speed set in start.
            return new Vector3d(axis).mul(rate).cross(r);
        }
    }

    /**
     * Weak keys let a corpse that is no longer referenced lose its drag; a new start on the same
     * corpse replaces the old one.
     */
    private static final Map<Corpse, Drag> DRAGS = new WeakHashMap<>();

    private WeaponDragging() {}

    /**
     * Arms a drag for a fresh melee death with the hit's speed change {@code dv}. Returns whether
     * one was armed.
     */
    static boolean start(Corpse corpse, HitInfo hit, double dv, double now) {
        var cfg = VisceralConfig.CLIENT;
        // Only melee hits on a valid, rigged corpse qualify, and only when the drag option is on
        // or the hit is a heavy blunt one.
        if (hit.kind() != HitKind.MELEE || corpse.rig == null || corpse.invalid
                || !(cfg.weaponDrag.get() || heavyBlunt(corpse, hit))) return false;
        // The corpse's push factor scales the speed change before speed and duration are derived
        // from it.
        dv *= corpse.push;
        Vector3d point = new Vector3d(hit.point().x, hit.point().y, hit.point().z);
        if (!point.isFinite()) return false;
        // The drag binds to whichever enabled rigid body lies closest to the hit point.
        var body = corpse.ragdoll.closestBody(point, b -> !b.disabled);
        if (body == null) return false;
        // The blade's travel when the cut has one, the hit direction otherwise.
        BladeCut cut = hit.cut();
        Vec3 travel = cut != null ? cut.travel() : null;
        Vector3d dir = travel != null ? new Vector3d(travel.x, travel.y, travel.z)
                : new Vector3d(hit.direction().x, hit.direction().y, hit.direction().z);
        // A zero or non-finite direction cannot be normalized, so such hits arm nothing.
        if (!dir.isFinite() || dir.lengthSquared() < 1.0e-8) return false;
        dir.normalize();
        double speed = WeaponDragMath.bladeSpeed(dv);

        // A ray hit swings about the ray's origin; a followed cut pivots on its last base.
        Vector3d pivot = null;
        if (hit.rayOrigin() != null) {
            pivot = new Vector3d(hit.rayOrigin().x, hit.rayOrigin().y, hit.rayOrigin().z);
        } else if (cut != null && cut.followed()) {
            // Assumes a followed cut has at least one base and takes the last one as the pivot.
            Vec3 base = cut.bases().get(cut.bases().size() - 1);
            pivot = new Vector3d(base.x, base.y, base.z);
        }

        // Turn the pivot into an arc; too short a radius or too little sideways motion falls
        // back to a straight pull.
        Vector3d axis = new Vector3d(1, 0, 0);
        double rate = 0.0;
        if (pivot != null) {
            Vector3d r = new Vector3d(point).sub(pivot);
            double radius = r.length();
            // across is dir with its component along r removed, the part perpendicular to the
            // radius; because dir is unit length, its length is at most 1. The 1e-9 floor avoids
            // dividing by zero.
            Vector3d across = new Vector3d(dir).fma(-dir.dot(r) / Math.max(1.0e-9, radius * radius), r);
            // Example: radius 1.0 with dir at right angles to r gives an across length of 1, so it
            // becomes an arc. A radius of 0.3 or less, or dir nearly along r, falls back to a
            // straight pull.
            if (radius > 0.3 && across.length() > 0.3) {
                // The axis is perpendicular to both r and across, so a positive rate turns r
                // toward the blade's travel.
                axis.set(r).cross(across).normalize();
                // ω = v / r keeps the arc's tangential speed equal to the straight-pull speed; for
                // example, speed 6 at radius 1.5 gives a rate of 4.
                rate = speed / radius;
            } else {
                pivot = null;
            }
        }

        boolean heavy = cut != null && cut.heavy();
        // The duration depends on the weapon type, whether the cut is heavy, and the scaled speed
        // change.
        double seconds = WeaponDragMath.dragSeconds(hit.weapon(), heavy, dv);
        DRAGS.put(corpse, new Drag(body, point, pivot, axis, rate,
                new Vector3d(dir).mul(speed), now, seconds, cfg.weaponDragStrength.get()));
        return true;
    }

    /**
     * Whether a blunt hit earns the drag even with the weapon drag option off: a followed, animated
     * blunt cut with blunt carry on and a {@link ClientBlunt} weight of at least 1.5.
     */
    static boolean heavyBlunt(Corpse corpse, HitInfo hit) {
        if (hit.weapon() != WeaponType.BLUNT || hit.cut() == null
                || !hit.cut().followed() || !hit.cut().animated() || !BluntCarry.on()) return false;
        ClientBlunt.Info info = ClientBlunt.of(corpse.entity, hit);
        return info != null && info.weight() >= 1.5;
    }

    /**
     * Applies a corpse's drag pull over {@code dt} and wakes the ragdoll. When the drag ends on time,
     * the body's velocity is blended toward the drag's final velocity before the drag is dropped.
     */
    static void step(Corpse corpse, double dt, double now) {
        // A cheap exit for the usual case where no drag is active.
        if (DRAGS.isEmpty()) return;
        Drag d = DRAGS.get(corpse);
        if (d == null) return;
        RigidBody b = d.body;
        double t = now - d.born();
        if (corpse.invalid || b.disabled || t >= d.seconds() || dt <= 0) {
            // Only an on-time end blends the velocity; an invalid corpse, a disabled body, or dt ≤
            // 0 before expiry just drops the drag.
            if (!b.disabled && t >= d.seconds()) {
                Vector3d out = d.velocity(d.seconds());
                // Moves the body's velocity 60% of the way toward the path velocity at the end, so
                // it leaves roughly on course without snapping.
                b.vel.lerp(out, 0.6);
            }
            DRAGS.remove(corpse);
            return;
        }
        // Both the position error and the velocity error against the moving target feed into pull.
        Vector3d to = d.at(t).sub(b.pos);
        Vector3d rel = d.velocity(t).sub(b.vel);
        double[] f = WeaponDragMath.pull(new double[]{to.x, to.y, to.z}, new double[]{rel.x, rel.y, rel.z},
                d.strength());
        // f is added as an acceleration times dt; no division by mass happens here.
        b.vel.add(f[0] * dt, f[1] * dt, f[2] * dt);
        // Waking the ragdoll keeps it from ignoring the changed velocity.
        corpse.ragdoll.wake();
    }

    /** Clears all drags on a cleanup pass. */
    static void clear() {
        DRAGS.clear();
    }
}
