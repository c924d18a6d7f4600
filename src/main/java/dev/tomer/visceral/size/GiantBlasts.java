/*
 * Resolves explosions against large living entities on the server, one body part at a time. On
 * detonation it takes such entities out of the event's affected list and adds nearby ones the list
 * missed. For each one it measures every part's distance, volume, size and line-of-sight exposure,
 * lets BlastMath turn those into per-region blows, and lands them one by one. While the blows
 * land, the target sits in STRIKING and its current ray sits in AIMS, so damage code queried in
 * between can ask striking, aimed and struckPart about this very part. Afterwards the blows, spots
 * and severity are kept per entity, and the giant is either floored or pushed.
 */
package dev.tomer.visceral.size;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.HitShapes;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.hit.PartHint;
import dev.tomer.visceral.mixin.ExplosionAccessor;
import dev.tomer.visceral.platform.Dims;
import dev.tomer.visceral.platform.Explosions;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.level.ExplosionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Explosions against giants, resolved part by part: each body part near
 * the blast takes its own blow, and the blows and the spots they landed
 * on are kept ({@link #last(Entity)}, {@link #lastSpots(Entity)}) for
 * the effects that follow.
 */
public final class GiantBlasts {
    /** From this scale on an explosion is resolved over the giant's parts. */
    public static final double FROM_SCALE = 1.2;

    /** Sight lines cast from the blast to each part. */
    static final int SIGHT_SAMPLES = 3;

    /** Share of the shock a part takes at this scale. */
    public static double partShare(double scale) {
        // NaN fails the comparison and gives 1.0. For example, scale 4 gives 0.5, and scale 1.0
        // gives 1.0 because it is below FROM_SCALE.
        return scale >= FROM_SCALE && Double.isFinite(scale) ? 1.0 / Math.sqrt(scale) : 1.0;
    }

    /** A part's share of the shock, from {@link BlastMath#corpseShare}. */
    public static double partShare(double scale, double reach, double across) {
        return BlastMath.corpseShare(scale, reach, across);
    }

    /** A living entity big enough to be struck part by part. */
    public static boolean giant(Entity e) {
        // A dead entity never counts, so detonate leaves corpses in the event's list and never
        // strikes them part by part.
        return e instanceof LivingEntity l && l.isAlive() && BodySize.scale(l) >= FROM_SCALE;
    }

    /** Whether this giant is taking a blast across its parts right now. */
    public static boolean striking(Entity e) {
        // The isEmpty test is a cheap exit before the lookup. The key is present only between the
        // put and the finally in blast.
        return !STRIKING.isEmpty() && STRIKING.containsKey(e);
    }

    /**
     * damage is the amount computed for the region, recorded even when it fell below the 0.5
     * needed to be dealt; wreck is what was passed to Combat.blastWrecks.
     */
    public record Blow(BodyRegion region, float damage, double wreck) {}

    /**
     * Replaced after each blast that produced blows and removed when a blast produced none. A
     * giant killed mid-blast keeps only the blows landed before its death.
     */
    private static final Map<Entity, List<Blow>> LAST =
            Collections.synchronizedMap(EntityKeys.weakMap());
    /**
     * Only the presence of a key matters; the value is always TRUE.
     */
    private static final Map<Entity, Boolean> STRIKING =
            Collections.synchronizedMap(EntityKeys.weakMap());

    private GiantBlasts() {}

    /** The blows of the last blast on this giant, empty if none. */
    public static List<Blow> last(Entity e) {
        List<Blow> b = LAST.get(e);
        // Returns the stored list itself rather than a copy, and an immutable empty list when
        // nothing is stored.
        return b == null ? List.of() : b;
    }

    /**
     * from is the blast centre, dir the unit direction to the part, tick the game time it was set,
     * at the part's point nearest the blast, and half its non-negative half extents.
     */
    private record Aim(Vec3 from, Vec3 dir, long tick,
                       Vec3 at, Vec3 middle, Vec3 half) {}

    /**
     * Overwritten before each blow, so during a hurt only the part currently being struck is
     * visible; blast always clears it in its finally block.
     */
    private static final Map<Entity, Aim> AIMS = Collections.synchronizedMap(EntityKeys.weakMap());

    /**
     * The blast ray on a giant being struck this tick; otherwise, for a
     * giant, the ray from {@code from} to its nearest body point, and
     * {@code null} for anything else.
     */
    @Nullable
    public static Vec3[] aimed(LivingEntity target, Vec3 from) {
        Aim a = AIMS.isEmpty() ? null : AIMS.get(target);
        // The tick check makes an entry left from an earlier tick count as absent. The result is
        // {origin, unit direction, hit point}.
        if (a != null && a.tick == target.level().getGameTime()) {
            return new Vec3[] { a.from, a.dir, a.at };
        }
        if (!giant(target)) return null;
        Vec3 near = HitShapes.closestOnBody(target, from);
        Vec3 dir = near.subtract(from);
        // Null when from lies within 0.001 blocks of the nearest body point, because the direction
        // could not be normalised.
        return dir.lengthSqr() > 1.0E-6 ? new Vec3[] { from, dir.normalize(), near } : null;
    }

    /** The struck part this tick — index 0 the hit point, 1 the part's half extents; {@code null} outside a blast. */
    @Nullable
    public static Vec3[] struckPart(LivingEntity target) {
        Aim a = AIMS.isEmpty() ? null : AIMS.get(target);
        return a != null && a.tick == target.level().getGameTime()
                ? new Vec3[] { a.at, a.half } : null;
    }

    /**
     * Kept in step with LAST: both lists get one entry in the same loop pass, so index i in each
     * describes the same blow.
     */
    private static final Map<Entity, List<Vec3>> SPOTS =
            Collections.synchronizedMap(EntityKeys.weakMap());

    /** Where the last blast struck this giant, in the order the parts were hit. */
    public static List<Vec3> lastSpots(Entity e) {
        List<Vec3> s = SPOTS.get(e);
        return s == null ? List.of() : s;
    }

    /**
     * Written only when a blast produced blows. An empty blast removes LAST and SPOTS but leaves
     * the previous severity in place.
     */
    private static final Map<Entity, Double> SEVERITY =
            Collections.synchronizedMap(EntityKeys.weakMap());

    /** Ticks a toppled mob stays down; players stay down twice as long. */
    static final int FLOORED_TICKS = 60;

    /** How hard the last blast hit this giant, 0 if none did. */
    public static double lastSeverity(Entity e) {
        Double s = SEVERITY.get(e);
        return s == null ? 0.0 : s;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDetonate(ExplosionEvent.Detonate event) {
        // Does nothing on the client, or when BodySize.anyone(false) reports false.
        if (event.getLevel().isClientSide() || !BodySize.anyone(false)) return;
        LogOnce.guard("a blast on a giant", () -> detonate(event));
    }

    private static void detonate(ExplosionEvent.Detonate event) {
        Explosion ex = event.getExplosion();
        Level level = event.getLevel();
        // Reach is twice the explosion's radius; for example, radius 4 gives reach 8.
        double reach = ((ExplosionAccessor) ex).visceral$radius() * 2.0;
        // Written as a negation so that a NaN reach also returns.
        if (!(reach > 0)) return;
        Vec3 center = Explosions.center(ex);

        // giants are taken out of vanilla's list and struck part by part instead
        List<LivingEntity> giants = new ArrayList<>();
        Iterator<Entity> it = event.getAffectedEntities().iterator();
        while (it.hasNext()) {
            Entity e = it.next();
            if (giant(e)) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the event's own list.
                it.remove();
                giants.add((LivingEntity) e);
            }
        }
        // also giants vanilla did not pick up, whose parts may still be in reach
        AABB around = new AABB(center, center).inflate(reach + 1.0 + HitShapes.searchReach(level));
        Entity exploder = Explosions.exploder(ex);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, around,
                e -> e != exploder && giant(e))) {
            // The contains checks keep any giant from being struck twice by one detonation.
            if (!giants.contains(e) && !event.getAffectedEntities().contains(e)) {
                giants.add(e);
            }
        }
        for (LivingEntity g : giants) {
            // Vanilla's picks are struck first, then the extra giants in the order the level
            // returned them.
            blast(level, ex, center, reach, g);
        }
    }

    /** A part at its actual place: the region, its world box and its point nearest the blast. */
    private record Placed(BodyRegion region, HitShapes.WorldBox box, Vec3 nearest) {}

    /**
     * The giant's parts in world space ({@link HitShapes#boxes}); without
     * hit boxes, its bounding box as a single part named by where the
     * blast meets it.
     */
    private static List<Placed> placed(LivingEntity g, Vec3 center) {
        List<HitShapes.WorldBox> boxes = HitShapes.boxes(g);
        List<Placed> out = new ArrayList<>();
        if (boxes != null && !boxes.isEmpty()) {
            for (HitShapes.WorldBox b : boxes) {
                // Each part's nearest point is measured against its own box alone. The blast
                // centre stands in when closestPoint yields null.
                Vec3 near = HitShapes.closestPoint(List.of(b), center);
                out.add(new Placed(b.region(), b, near != null ? near : center));
            }
            return out;
        }
        AABB box = g.getBoundingBox();
        // Clamps the centre into the box on each axis. For example, centre (10,5,0) against box x
        // 0..2, y 0..4, z -1..1 gives (2,4,0); a centre inside the box is its own nearest point.
        Vec3 near = new Vec3(Math.max(box.minX, Math.min(box.maxX, center.x)),
                Math.max(box.minY, Math.min(box.maxY, center.y)),
                Math.max(box.minZ, Math.min(box.maxZ, center.z)));
        Vec3 dir = near.subtract(center);
        // A ray along the blast's line lets BodyRegion.classify name a region for the single box.
        // When the centre is inside the box the direction falls back to straight up.
        HitInfo ray = new HitInfo(near, dir.lengthSqr() > 1.0E-6
                ? dir.normalize() : new Vec3(0, 1, 0), center,
                HitKind.PROJECTILE, PartHint.NONE, 1f, 0f, 40f);
        BodyRegion region = BodyRegion.classify(g, ray);
        Vec3 c = box.getCenter();
        // The fallback part is axis-aligned (identity rotation), with half extents half the
        // bounding box's size.
        out.add(new Placed(region, new HitShapes.WorldBox(region,
                new Vector3d(c.x, c.y, c.z),
                new Vector3d(box.getXsize() * 0.5, box.getYsize() * 0.5, box.getZsize() * 0.5),
                new Quaterniond()), near));
        return out;
    }

    /**
     * How much of the part the blast can see: the share of unblocked
     * sight lines to its nearest point, the halfway point and its middle.
     */
    static double sight(Level level, Vec3 center, Placed p, Entity g) {
        Vector3d c = p.box.center();
        Vec3 middle = new Vec3(c.x, c.y, c.z);
        // Three targets are used: the nearest point, the point halfway to the box centre, and the
        // box centre.
        Vec3[] to = { p.nearest, p.nearest.add(middle).scale(0.5), middle };
        int seen = 0;
        for (Vec3 t : to) {
            Vec3 d = t.subtract(center);
            double len = d.length();
            // A target closer than 0.3 counts as seen without casting a ray.
            if (len < 0.3) {
                seen++;
                continue;
            }
            // stop just short of the point so a block it touches doesn't count as cover
            Vec3 end = center.add(d.scale((len - 0.2) / len));
            // Casts against block collision shapes, ignoring fluids, with the giant as the context
            // entity; only a MISS counts as unblocked.
            if (level.clip(new ClipContext(center, end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, g))
                    .getType() == HitResult.Type.MISS) {
                seen++;
            }
        }
        // The result is always 0, 1/3, 2/3 or 1.
        return (double) seen / to.length;
    }

    private static void blast(Level level, Explosion ex, Vec3 center, double reach, LivingEntity g) {
        if (Explosions.ignores(g, ex) || !g.isAlive()) return;
        List<Placed> parts = placed(g, center);
        List<BlastMath.PartIn> in = new ArrayList<>(parts.size());
        for (Placed p : parts) {
            double distance = p.nearest.distanceTo(center);
            // sight is only checked for parts within reach
            double exposure = distance < reach ? sight(level, center, p, g) : 0.0;
            Vector3d h = p.box.half();
            // Volume is the full box, 8·hx·hy·hz: half extents (0.5, 1, 0.5) give 2. Size is the
            // largest full extent, 2·max half.
            in.add(new BlastMath.PartIn(p.region, distance,
                    8.0 * h.x * h.y * h.z,
                    2.0 * Math.max(h.x, Math.max(h.y, h.z)), exposure));
        }
        // Blows are first computed against the giant's own max health, then filtered against its
        // current max health. Each RegionBlow's nearest() is an index into parts, whose order
        // matches in.
        List<BlastMath.RegionBlow> struck = BlastMath.struck(
                BlastMath.blows(in, reach, BodySize.ownMaxHealth(g)), g.getMaxHealth());
        if (struck.isEmpty()) {
            LAST.remove(g);
            SPOTS.remove(g);
            return;
        }
        List<Blow> done = new ArrayList<>(struck.size());
        List<Vec3> spots = new ArrayList<>(struck.size());
        long now = level.getGameTime();
        // Marked before any hurt, so handlers reached from hurtAt see striking(g) as true.
        STRIKING.put(g, Boolean.TRUE);
        try {
            for (BlastMath.RegionBlow b : struck) {
                // a giant killed mid-blast takes no further blows
                if (!g.isAlive()) break;
                // each strike comes from the detonation's point towards the part
                Placed part = parts.get(b.nearest());
                Vec3 at = part.nearest;
                Vec3 dir = at.subtract(center);
                Vector3d mid = part.box.center();
                Vector3d half = part.box.half();
                // Set before the wreck and the damage, so aimed and struckPart report this part to
                // code they trigger. A zero-length direction falls back to straight up.
                AIMS.put(g, new Aim(center,
                        dir.lengthSqr() > 1.0E-6 ? dir.normalize() : new Vec3(0, 1, 0), now,
                        at, new Vec3(mid.x, mid.y, mid.z),
                        new Vec3(Math.abs(half.x), Math.abs(half.y), Math.abs(half.z))));
                spots.add(at);
                // Wreck is applied even when the damage is too small to be dealt.
                Combat.blastWrecks(g, b.region(), b.wreck());
                float damage = (float) b.health();
                // Blows under 0.5 damage are not dealt but are still recorded in done.
                if (damage >= 0.5F) {
                    Combat.hurtAt(g, b.region(), Explosions.damageSource(ex), damage);
                }
                done.add(new Blow(b.region(), damage, b.wreck()));
            }
        } finally {
            // Clearing in finally keeps a throwing hurt from leaving the giant marked or its aim
            // stale.
            STRIKING.remove(g);
            AIMS.remove(g);
        }
        LAST.put(g, done);
        SPOTS.put(g, spots);
        // the strongest blow decides the knockback
        double v = 0.0;
        // v counts every struck blow, including blows skipped because the giant died.
        for (BlastMath.RegionBlow b : struck) v = Math.max(v, b.near());
        double severity = BlastMath.severity(v, reach, BodySize.ownMaxHealth(g), standingHeight(g));
        SEVERITY.put(g, severity);
        // The knockback point is the nearest point of the part of the first struck blow.
        Vec3 at = parts.get(struck.get(0).nearest()).nearest;
        // the giant is either floored or pushed, never both
        if (!g.isAlive() || !floor(g, center, at, v, reach, severity)) {
            push(g, center, at, v, reach);
        }
    }

    /**
     * Knocks the giant down when the blast is severe enough and it isn't
     * down already; returns whether it was floored.
     */
    private static boolean floor(LivingEntity g, Vec3 center, Vec3 at,
                                 double v, double reach, double severity) {
        // Returns false when the severity doesn't topple or the giant is already down; the caller
        // then pushes instead.
        if (!BlastMath.topples(severity) || Knockdowns.isDowned(g)) return false;
        Vec3 away = at.subtract(center);
        Vec3 flat = new Vec3(away.x, 0.0, away.z);
        // The shove is horizontal only. When the blast is straight above or below the point, it
        // defaults to +x.
        flat = flat.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : flat.normalize();
        double shove = BlastMath.shove(knock(g, v), reach, standingHeight(g));
        if (g instanceof Mob mob) {
            if (!Knockdowns.canKnockDown(mob)) return false;
            HitInfo hit = new HitInfo(at, flat, center, HitKind.EXPLOSION,
                    PartHint.NONE, 0f, 0f, 0f);
            // A mob stays down for FLOORED_TICKS, with the shove passed on scaled by 20 / 0.9.
            Knockdowns.down(mob, FLOORED_TICKS, hit, shove * 20.0 / 0.9);
            return true;
        }
        // a player is downed and shoved along the ground
        return g instanceof ServerPlayer p
                && Knockdowns.downPlayerFor(p, 2 * FLOORED_TICKS) && pushed(g, flat, shove);
    }

    /** The giant's standing height at its scale. */
    public static double standingHeight(LivingEntity g) {
        // For example, a standing height of 1.8 at scale 3 gives 5.4.
        return Dims.height(g.getDimensions(Pose.STANDING)) * BodySize.scale(g);
    }

    /** The blast's knockback on this giant. */
    private static double knock(LivingEntity g, double v) {
        return Explosions.knockback(g, v);
    }

    private static void push(LivingEntity g, Vec3 center, Vec3 at, double v, double reach) {
        Vec3 away = at.subtract(center);
        // Skips when the struck point coincides with the centre or the knockback strength is not
        // positive.
        if (!(away.lengthSqr() < 1.0E-6) && v > 0) {
            pushed(g, away.normalize(), BlastMath.shove(knock(g, v), reach, standingHeight(g)));
        }
    }

    private static boolean pushed(LivingEntity g, Vec3 way, double speed) {
        // Adds to the current motion rather than replacing it. hurtMarked makes the server send
        // the new velocity to clients.
        g.setDeltaMovement(g.getDeltaMovement().add(way.scale(speed)));
        g.hurtMarked = true;
        // Returns true so it can end the && chain in floor.
        return true;
    }
}
