/*
 * Each server tick samples the part boxes of downed entities at scale 1.5 or more and keeps the
 * previous pose per entity in a weak map. When two poses are at most MOST_GAP ticks apart with the
 * same parts, each part's movement becomes a velocity in blocks per second. A part moving at 6 b/s
 * or more sweeps a box between the poses, and each living entity inside is matched to the part
 * closing on it fastest. A heavy part from above is first offered to the crush rules; otherwise
 * the victim is hurt and thrown at a speed set by the two masses. The map is cleared while the
 * feature is off and is pruned after every pass.
 */
package dev.tomer.visceral.size;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.hit.FallWeight;
import dev.tomer.visceral.hit.HitShapes;
import dev.tomer.visceral.hit.KnockdownLog;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TickEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3d;

/** A downed giant's parts keep their own weight: a part sweeping through a body fast enough is a blow delivered at the speed of the swing. */
public final class PartStrikes {
    private PartStrikes() {}

    /** The pose as it was last looked at, and the tick it was looked at. */
    private record Seen(long at, List<HitShapes.WorldBox> boxes) {}

    /** Weakly keyed, so removed entities are not held. */
    private static final Map<Entity, Seen> SEEN = Collections.synchronizedMap(EntityKeys.weakMap());

    /** The most ticks between two poses that still count as one swing. */
    static final int MOST_GAP = 4;

    /** The share of a part's speed that must point down for a blow to count as coming from above. */
    static final double FROM_ABOVE = 0.55;

    /** How far a part's sweep is grown, and the slack for a part's bottom reaching a victim's middle. */
    static final double SLACK = 0.25;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) LogOnce.guard("a giant's parts striking", () -> tick(event.getServer()));
    }

    private static void tick(MinecraftServer server) {
        if (!BodyCrash.on()) {
            SEEN.clear(); // a pose left from a run that is now off is not a blow
            return;
        }
        for (ServerLevel level : server.getAllLevels()) {
            for (LivingEntity e : Knockdowns.downedIn(level)) {
                // An entry left by an entity that shrinks below 1.5 is not pruned here, but once
                // it grows back its age makes the next pair fail the gap test.
                if (BodySize.scale(e) >= 1.5) look(level, e);
            }
        }
        // Forget giants that are gone, dead or no longer downed.
        synchronized (SEEN) {
            // Iterating a synchronized map's key set needs the map's own lock held by hand, hence
            // the block.
            SEEN.keySet().removeIf(entity -> entity.isRemoved() || !entity.isAlive() || !Knockdowns.isDowned(entity));
        }
    }

    /** Record this tick's pose of a giant, and strike anything its parts met since the last pose. */
    static void look(ServerLevel level, LivingEntity e) {
        // No fresh live pose, or riding: the last pose no longer counts.
        long at = HitShapes.liveAt(e);
        // Long.MIN_VALUE is what liveAt gives when there is no live pose.
        if (at == Long.MIN_VALUE || !HitShapes.liveFresh(e) || e.isPassenger()) {
            SEEN.remove(e); // the next pose is a first pose, not the tail of this one
            return;
        }
        Seen last = SEEN.get(e);
        // Stops one pose from being compared with itself when the pose clock did not advance
        // between ticks.
        if (last != null && last.at() == at) return; // this pose was already read
        List<HitShapes.WorldBox> now = HitShapes.boxes(e);
        if (now == null || now.isEmpty()) return;
        // The new pose is stored before the checks below, so even a rejected pair seeds the next
        // comparison.
        SEEN.put(e, new Seen(at, now));
        // A blow needs two poses, a short gap between them, and the same number of parts in both.
        if (last == null || at <= last.at() || at - last.at() > MOST_GAP || last.boxes().size() != now.size()) return;
        strike(level, e, last.boxes(), now, (int) (at - last.at()));
    }

    /** One moving part: its sweep between the two poses, its box now, its bottom before, its velocity and the weight it delivers. */
    record Moving(int index, AABB swept, AABB box, double fromBottom, Vec3 velocity, double kg) {}

    /**
     * Find where any fast part's sweep met a body, and reckon what the meeting does: a heavy part from above goes to the crush rules, anything else throws.
     *
     * <p>Velocities are in blocks per second, from the part centres' movement over {@code ticks}.
     */
    static void strike(ServerLevel level, LivingEntity e, List<HitShapes.WorldBox> before, List<HitShapes.WorldBox> now, int ticks) {
        double mass = SizeTerrain.massKg(e);
        double[] share = shares(now); // each part's share of the body's mass, by box volume
        List<Moving> moving = new ArrayList<>();
        AABB all = null;
        for (int i = 0; i < now.size(); i++) {
            HitShapes.WorldBox a = before.get(i);
            HitShapes.WorldBox b = now.get(i);
            // One mismatched region drops the whole strike, not just that part; the new pose is
            // already stored.
            if (a.region() != b.region()) return; // the parts do not match up between the poses
            // Multiplying by 20/ticks turns displacement over the gap into blocks per second; a
            // centre moving 1.2 blocks over 3 ticks gives 1.2 * 20 / 3 = 8 b/s, past the 6 b/s
            // floor.
            Vec3 v = new Vec3(b.center().x - a.center().x, b.center().y - a.center().y, b.center().z - a.center().z).scale(20.0 / ticks);
            // Summing the components lets one finiteness test catch NaN or infinity in any of
            // them.
            if (!Double.isFinite(v.x + v.y + v.z) || v.length() < 6.0) continue; // too slow to strike
            AABB box = aabb(b);
            AABB was = aabb(a);
            // The union of both poses' boxes, grown by SLACK on every side, stands in for the path
            // between them.
            AABB swept = box.minmax(was).inflate(SLACK);
            // fromBottom is the earlier box's minY, and the part's weight is the body's mass times
            // its volume share.
            moving.add(new Moving(i, swept, box, was.minY, v, mass * share[i]));
            // The union of all sweeps lets one entity query cover every fast part.
            all = all == null ? swept : all.minmax(swept);
        }
        // Still null only when no part reached 6 b/s.
        if (all == null) return;
        long time = level.getGameTime();
        for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class, all, other -> SizeTerrain.mayHit(e, other))) {
            if (!SizeTerrain.kickable(v, time)) continue;
            if (Crush.crushedLately(v, time)) continue;
            // The part closing on the victim fastest is the one that hits it.
            AABB vb = v.getBoundingBox();
            Moving hit = null;
            double fastest = 0.0;
            // Victim velocity is per tick in the game, so it is scaled by 20 to match the part
            // velocities.
            Vec3 victim = v.getDeltaMovement().scale(20.0);
            for (Moving m : moving) {
                if (!m.swept().intersects(vb)) continue;
                double closing = closing(m.velocity(), victim, m.box().getCenter(), vb.getCenter());
                // With fastest starting at 0, a part whose closing speed is zero or negative never
                // wins.
                if (closing > fastest) {
                    fastest = closing;
                    hit = m;
                }
            }
            // A second floor on closing speed: a part at 8 b/s chasing a victim fleeing at 5 b/s
            // the same way closes at most at 3 and is skipped.
            if (hit == null || fastest < 6.0) continue;
            met(level, e, v, hit, fastest, time);
        }
    }

    /** What a meeting does: a heavy part from above goes to the crush rules, anything else throws. */
    private static void met(ServerLevel level, LivingEntity e, LivingEntity v, Moving part, double closing, long time) {
        Vec3 vel = part.velocity();
        // From above: the part moved mostly down and its bottom was at or above the victim's middle.
        boolean above = fromAbove(vel, part.fromBottom(), v.getBoundingBox());
        // The part's horizontal footprint is the contact area, floored at 0.01 so it is never
        // zero; -vel.y is the downward speed in b/s. If landedOn refuses, the meeting falls
        // through to a throw.
        double contact = Math.max(0.01, part.box().getXsize() * part.box().getZsize());
        if (above && Crush.landedOn(level, e, e, part.kg(), -vel.y, null, v, contact)) {
            SizeTerrain.kicked(v, time);
            log(e, v, part, closing, "crushed " + Crush.lastTier(v));
            return;
        }
        // The speed the victim is given, per tick, from the part's weight against its own.
        double kick = SizeMath.kickSpeed(part.kg(), SizeTerrain.massKg(v), closing / 20.0);
        // Below 0.05 per tick (1 b/s) nothing happens and the victim is not marked as kicked.
        if (kick < 0.05) return;
        SizeTerrain.kicked(v, time);
        // Damage for the throw, raised further for heavy parts.
        float damage = FallWeight.crushDamage(kick * 20.0) * (float) (1.0 + Math.max(0.0, Math.cbrt(part.kg() / 170.0) - 1.0));
        if (damage > 0f) v.hurt(SizeTerrain.landedOn(level, e), damage);
        // The unit throw direction is scaled by kick and lifted by 0.35 of it; a kick of 0.4 adds
        // 0.14 upward.
        SizeTerrain.throwBody(v, throwWay(vel, part.box().getCenter(), v.getBoundingBox().getCenter()).scale(kick).add(0.0, kick * 0.35, 0.0));
        log(e, v, part, closing, String.format("struck: thrown at %.1f b/s, %.1f damage", kick * 20.0, damage));
    }

    /** Notes the meeting in the knockdown log, when it is on. */
    private static void log(LivingEntity e, LivingEntity v, Moving part, double closing, String what) {
        if (KnockdownLog.on()) {
            KnockdownLog.log(v, "a %.1fx giant's part %d (%.0f kg, %.1f b/s) met it: %s",
                BodySize.scale(e), part.index(), part.kg(), closing, what);
        }
    }

    /** Each part's share of its owner's mass, by box volume, floored so none is zero. */
    static double[] shares(List<HitShapes.WorldBox> boxes) {
        double[] out = new double[boxes.size()];
        double total = 0.0;
        for (int i = 0; i < out.length; i++) {
            HitShapes.WorldBox b = boxes.get(i);
            // 8 * half x * half y * half z is the full box volume; the 1e-9 floor keeps the total
            // above zero. Volumes 1 and 3 give shares 0.25 and 0.75.
            out[i] = Math.max(1e-9, 8.0 * b.half().x * b.half().y * b.half().z);
            total += out[i];
        }
        for (int i = 0; i < out.length; i++) out[i] /= total;
        return out;
    }

    /** The axis-aligned box around a rotated part box. */
    static AABB aabb(HitShapes.WorldBox b) {
        org.joml.Matrix3d m = b.rot().get(new org.joml.Matrix3d());
        // Each world half-extent is the sum over local axes of the absolute rotation entry times
        // that axis's half size; JOML's mIJ is column I, row J. The identity rotation gives back
        // the half sizes.
        double hx = Math.abs(m.m00) * b.half().x + Math.abs(m.m10) * b.half().y + Math.abs(m.m20) * b.half().z;
        double hy = Math.abs(m.m01) * b.half().x + Math.abs(m.m11) * b.half().y + Math.abs(m.m21) * b.half().z;
        double hz = Math.abs(m.m02) * b.half().x + Math.abs(m.m12) * b.half().y + Math.abs(m.m22) * b.half().z;
        return new AABB(b.center().x - hx, b.center().y - hy, b.center().z - hz, b.center().x + hx, b.center().y + hy, b.center().z + hz);
    }

    /**
     * How fast a part closes with a victim: the relative velocity along the line from {@code from} (the part) to {@code to} (the victim),
     * but never less than half the relative speed.
     */
    static double closing(Vec3 part, Vec3 victim, Vec3 from, Vec3 to) {
        Vec3 rel = part.subtract(victim);
        Vec3 way = to.subtract(from);
        if (way.lengthSqr() < 1e-6) return rel.length(); // no direction to measure along: the whole relative speed counts
        // Relative velocity (0, -8, 0) toward a victim straight below gives 8; toward one straight
        // to the side the dot is 0 and the floor gives 4.
        return Math.max(rel.dot(way.normalize()), rel.length() * 0.5);
    }

    /** Whether a part moved mostly down and its earlier bottom reaches the middle of the victim. */
    static boolean fromAbove(Vec3 velocity, double partBottom, AABB victim) {
        double speed = velocity.length();
        // Velocity (3, -8, 0) has length about 8.54, and 8 >= 0.55 * 8.54, so it counts as down.
        // For a victim from y 64 to 65.8 the middle is 64.9; a part bottom at 64.7 plus SLACK
        // reaches 64.95 and qualifies.
        return speed > 1e-6 && -velocity.y >= FROM_ABOVE * speed && partBottom + SLACK >= victim.minY + victim.getYsize() * 0.5;
    }

    /** Which way a victim is thrown: the part's own horizontal way where it has enough of one, else away from the part. */
    static Vec3 throwWay(Vec3 velocity, Vec3 part, Vec3 victim) {
        Vec3 flat = new Vec3(velocity.x, 0.0, velocity.z);
        // 0.09 is 0.3 squared, so the horizontal speed must be at least 30% of the full speed to
        // steer the throw.
        if (flat.lengthSqr() < 0.09 * velocity.lengthSqr()) flat = new Vec3(victim.x - part.x, 0.0, victim.z - part.z);
        // When part and victim centres meet horizontally the throw falls back to +x.
        if (flat.lengthSqr() < 1e-6) flat = new Vec3(1.0, 0.0, 0.0);
        return flat.normalize();
    }

    /** Forget all poses seen. */
    public static void clear() {
        SEEN.clear();
    }
}
