/*
 * Records which stand blow is being replayed on which target, and turns it into hit data for
 * HitResolver. during() puts a Pending entry in the shared PENDING map for the length of a replay,
 * and resolve() reads it back only while that scope is open. A held strike is aimed from the
 * striker's side and may get a cut for edged weapons, while a blow with a projectile is traced
 * along its flight in flying(). tally() is separate, pure bookkeeping on a caller-owned Tally that
 * groups rapid blows into counted ones.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.EntityKeys;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Blows dealt by stand abilities rather than by a swinging player.
 *
 * <p>While an ability's hit is replayed inside {@link #during}, this class
 * answers {@link HitResolver}'s seam with the blow the stand was using: which
 * part is struck (aimed from the striker's side), a real cut for edged melee,
 * and a knockback direction leaving from where the striker stood. Outside that
 * scope the resolver gets null.
 */
public final class StandBlows {
    private StandBlows() {}

    /**
     * The blow a stand ability is making.
     *
     * @param striker    the entity dealing the blow; aims the part, the cut,
     *                   and the knockback
     * @param weapon     the weapon type of the blow
     * @param projectile the flying thing, or {@code null} for a held strike
     * @param push       knockback push carried by the hit
     */
    public record Blow(LivingEntity striker, WeaponType weapon, @Nullable Entity projectile, float push) {}

    private record Pending(Blow blow, DamageSource source) {}

    /** Target to pending blow. Weakly keyed so an entry can't keep a target alive. */
    private static final Map<LivingEntity, Pending> PENDING = Collections.synchronizedMap(EntityKeys.weakMap());

    /**
     * Runs {@code replay} inside a scope naming {@code blow} as the hit being
     * made on {@code target} with {@code source}. Re-entrant: a previous entry
     * for the same target is restored afterwards.
     */
    public static void during(LivingEntity target, DamageSource source, Blow blow, Runnable replay) {
        // put returns any entry already open for this target, so a nested during() on the same
        // target can hand it back when it ends.
        Pending was = PENDING.put(target, new Pending(blow, source));
        try {
            replay.run();
        } finally {
            // Runs even if replay throws, so a failed replay never leaves a stale blow that later
            // damage could pick up.
            if (was == null) PENDING.remove(target);
            else PENDING.put(target, was);
        }
    }

    /**
     * The resolver's seam: the blow being made on exactly this target, dealt by
     * exactly this source, or null. Any other damage dealt inside the same
     * scope is left to the regular resolution.
     */
    @Nullable
    static HitInfo resolve(LivingEntity target, DamageSource source, float damage) {
        // Skips the synchronized lookup when no scope is open, which is the usual case.
        Pending p = PENDING.isEmpty() ? null : PENDING.get(target);
        // The source is compared by identity, so only the exact DamageSource object given to
        // during() matches; any other damage to the target inside the scope returns null.
        if (p == null || p.source() != source) return null;
        Blow b = p.blow();
        if (b.projectile() != null)
            return flying(target, b, damage);

        LivingEntity striker = b.striker();
        AABB box = target.getBoundingBox();
        Vec3 center = box.getCenter();
        Vec3 eye = striker.getEyePosition();
        Vec3 strike = HitResolver.mobStrikePoint(striker, target);

        // Aim level, from the striker's side of the target.
        Vec3 flat = new Vec3(strike.x() - eye.x(), 0, strike.z() - eye.z());
        Vec3 aim, from;
        if (flat.lengthSqr() > 1.0E-6) {
            aim = flat.normalize();
            // Backs the start point off along the aim by the box's wider horizontal size plus 1,
            // so the trace starts outside the target; for a box 0.6 wide that is 1.6 blocks behind
            // the strike point.
            from = strike.subtract(aim.scale(Math.max(box.getXsize(), box.getZsize()) + 1.0));
        } else {
            // Strike point straight above or below the eye: aim directly at it.
            Vec3 to = strike.subtract(eye);
            // If the strike point sits on the eye itself, the striker's view direction is used
            // instead.
            aim = to.lengthSqr() > 1.0E-6 ? to.normalize() : striker.getViewVector(1f);
            from = eye;
        }

        // At least 1 block, and the trace gets 4 more beyond it so it can pass through the whole
        // body.
        double along = Math.max(1.0, from.distanceTo(center));
        HitShapes.Hit part = HitShapes.trace(target, from, aim, along + 4.0, false);
        // If no part is hit, falls back to the box grown by 0.3, ending the segment at the
        // distance used for the trace.
        Vec3 point = part != null
                ? part.point()
                : HitResolver.clipOrClosest(box.inflate(0.3), from, aim, from.add(aim.scale(along)));

        // Pushed away from the striker with a slight upward lift.
        Vec3 away = new Vec3(center.x() - striker.getX(), 0, center.z() - striker.getZ());
        // With the target straight east of the striker, (0.85, 0.15, 0) normalizes to about
        // (0.985, 0.174, 0), a lift of roughly 10 degrees; a striker standing on the target's
        // center uses the aim's horizontal part instead.
        Vec3 dir = away.lengthSqr() > 1.0E-6
                ? away.normalize().scale(0.85).add(0, 0.15, 0).normalize()
                : new Vec3(aim.x(), 0.15, aim.z()).normalize();

        // A held strike carries a speed of 0.
        HitInfo hit = new HitInfo(point, dir, from, HitKind.MELEE, PartHint.NONE, damage, b.push(), 0f, b.weapon());
        // Only edged weapon types ask for a cut; a null cut leaves the hit as a plain blow.
        if (b.weapon() == WeaponType.BLADE || b.weapon() == WeaponType.CHOP || b.weapon() == WeaponType.PIERCE) {
            BladeCut cut = VanillaArc.cut(source, striker, target, point, b.weapon(), damage);
            if (cut != null) hit = hit.withCut(cut);
        }
        return hit;
    }

    /** Resolves the part along the projectile's flight; its speed per second is carried with the hit. */
    private static HitInfo flying(LivingEntity target, Blow b, float damage) {
        Entity proj = b.projectile();
        AABB box = target.getBoundingBox();
        Vec3 center = box.getCenter();
        Vec3 vel = proj.getDeltaMovement();
        // A projectile that isn't moving is treated as heading from its position toward the
        // target's center.
        Vec3 dir = vel.lengthSqr() > 1.0E-6 ? vel.normalize() : center.subtract(proj.position()).normalize();
        // The trace starts 2 blocks behind the projectile and reaches 8, so a projectile already
        // inside the box still finds the part it entered.
        Vec3 origin = proj.position().subtract(dir.scale(2.0));
        HitShapes.Hit part = HitShapes.trace(target, origin, dir, 8.0, false);
        Vec3 point = part != null
                ? part.point()
                : HitResolver.clipOrClosest(box.inflate(0.1), origin, dir, proj.position());
        // Velocity is per tick; times 20 gives per second, so 1.5 per tick becomes 30.
        return new HitInfo(point, dir, origin, HitKind.PROJECTILE, PartHint.NONE, damage, b.push(),
                (float) (vel.length() * 20.0), b.weapon());
    }

    /**
     * Blow cadence state: blows arriving inside the gap are banked, and the
     * banked force is released with the next blow that counts.
     */
    public static final class Tally {
        /**
         * Half of Long.MIN_VALUE keeps now minus lastCounted from overflowing while still
         * exceeding any gap, so the first blow always counts.
         */
        long lastCounted = Long.MIN_VALUE / 2;
        float banked;
        int bankedBlows;
    }

    /** One tallied blow: whether it counts, its aggregate force and how many blows it carries. */
    public record Count(boolean counts, float force, int blows) {}

    /**
     * Folds a candidate blow into the tally. A killing blow, a blow after the
     * gap, or one whose banked force reaches {@code heavy} counts and resets
     * the bank; anything else is banked.
     */
    public static Count tally(Tally t, long now, float amount, boolean kills, int gap, float heavy) {
        // NaN, infinite, zero or negative amounts add nothing to the bank.
        float a = Float.isFinite(amount) && amount > 0f ? amount : 0f;
        // A gap below 1 is raised to 1.
        if (kills || now - t.lastCounted >= Math.max(1, gap) || t.banked + a >= heavy) {
            // A counted blow releases the bank with it: 3 banked over 2 blows plus a new 2 gives
            // force 5 over 3 blows.
            Count c = new Count(true, t.banked + a, t.bankedBlows + 1);
            t.lastCounted = now;
            t.banked = 0f;
            t.bankedBlows = 0;
            return c;
        }
        t.banked += a;
        t.bankedBlows++;
        // A banked blow reports no force and no blows; its share comes out with the next counted
        // blow.
        return new Count(false, 0f, 0);
    }
}
