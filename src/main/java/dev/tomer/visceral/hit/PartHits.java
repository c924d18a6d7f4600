/*
 * Finds the separate part entities that belong to a multipart mob and uses them for melee hit
 * detection and body-region reading. partsOf searches the world on the server and records which
 * types have parts and how far their parts reach. trace casts a swing against those parts and
 * keeps a hit only if it lands before the body's own box or shape; note stores it so
 * livingPartStruck, struck and struckAt can read it back within the same game tick. regionOf
 * frames each part against the body's yaw to call it head, arm or torso, and short-lived caches
 * spare repeated searches.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.adapt.Parts;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.platform.Platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The separate part entities of multipart mobs: finding them, measuring how far they reach, tracing
 * swings against them, and reading which body region a part stands for.
 */
public final class PartHits {
    private PartHits() {}

    /** What a melee trace met: the part, where its box was hit, and how far the arm reached. */
    public record Struck(Entity part, AABB box, Vec3 point, double distance) {}

    /** A struck part, with the game time it was struck at. */
    private record Noted(Struck struck, long gameTime) {}

    /**
     * At most one note per whole; each call to note drops entries from any other tick, so the map
     * holds only the current tick's swings.
     */
    private static final Map<LivingEntity, Noted> LAST = java.util.Collections.synchronizedMap(EntityKeys.weakMap());

    /** How many of a mob's own sizes a part may be searched for around it. */
    static final double REACH_SIZES = 3.0;

    /** Fixed slack added to that search reach. */
    static final double REACH_SLACK = 8.0;

    /** And a hard ceiling on the search reach. */
    static final double MAX_REACH = 64.0;

    /** Grow a part's box a touch: parts are small, and a graze should still count. */
    static final double GROW = 0.1;

    /** Mob types that have been found with parts. */
    private static final Set<EntityType<?>> WITH_PARTS = ConcurrentHashMap.newKeySet();

    /**
     * The parts of a whole, read fresh each call on the server; empty on the client.
     */
    public static List<Entity> partsOf(LivingEntity whole) {
        // No search on the client, so client callers always see no parts here and hasParts falls
        // back to the platform flag and the learned type set.
        if (whole.level().isClientSide()) return List.of();
        SEARCHES.incrementAndGet();
        // Search around the body, scaled by its size and never past MAX_REACH.
        double size = Math.max(whole.getBbWidth(), whole.getBbHeight());
        // Example: a mob 2 wide and 3 tall searches 3 × 3 + 8 = 17 blocks around its box; sizes
        // above about 18.7 reach the 64 cap.
        double reach = Math.min(MAX_REACH, size * REACH_SIZES + REACH_SLACK);
        AABB around = whole.getBoundingBox().inflate(reach);
        // Parts.rootOf decides ownership, so parts of a neighbouring multipart mob inside the box
        // are left out.
        List<Entity> parts = whole.level().getEntities(whole, around,
                e -> e != whole && !e.isRemoved() && Parts.rootOf(e) == whole);
        // Add the parts the platform reports for the whole that the world search missed.
        for (Entity p : Platform.services().parts(whole)) {
            // Platform parts count only while inside the same search box, so one that has drifted
            // farther away is ignored.
            if (!p.isRemoved() && !parts.contains(p) && p.getBoundingBox().intersects(around)) {
                // Only an ArrayList is grown in place; any other list type is copied into one
                // before the first add.
                if (!(parts instanceof ArrayList)) parts = new ArrayList<>(parts);
                parts.add(p);
            }
        }
        if (!parts.isEmpty()) {
            // WITH_PARTS only grows, so once a type is seen with parts, hasParts answers true for
            // it without searching again.
            WITH_PARTS.add(whole.getType());
            noteReach(whole, parts);
        }
        return parts;
    }

    /**
     * How far each type's parts reach from its position, in {@link ShapeScale} units: sideways and upward,
     * the widest seen for each.
     */
    private static final Map<EntityType<?>, double[]> REACH = new ConcurrentHashMap<>();

    /** Cap on either reach, in {@link ShapeScale} units. */
    static final double MAX_UNIT_REACH = 6.0;

    /** How far around to look for a mob of a type to learn its reach from. */
    static final double LEARN_RANGE = 64.0;

    /** The farthest sideways reach seen for this type's parts, or 0 when none has been measured. */
    public static double partReach(EntityType<?> type) {
        double[] r = REACH.get(type);
        return r == null ? 0 : r[0];
    }

    /** The farthest reach above its feet seen for this type's parts, or 0 when none has been measured. */
    public static double partReachUp(EntityType<?> type) {
        double[] r = REACH.get(type);
        return r == null ? 0 : r[1];
    }

    /**
     * Measures one mob's parts and keeps the widest reach any mob of its type has shown.
     */
    static void noteReach(LivingEntity whole, List<Entity> parts) {
        // ShapeScale.of supplies the unit the reach is stored in, so reaches measured on small and
        // large mobs of a type are compared alike.
        double s = ShapeScale.of(whole);
        // Written as a negated comparison so a NaN scale is rejected too.
        if (!(s > 0.001) || parts.isEmpty()) return; // no usable size to compare against
        double[] r = reachOf(whole.getX(), whole.getY(), whole.getZ(), parts, s);
        // Keep the widest sideways reach and the widest upward reach separately.
        REACH.merge(whole.getType(), r, (a, b) -> new double[]{Math.max(a[0], b[0]), Math.max(a[1], b[1])});
    }

    /**
     * How far the given parts reach from a point, divided by the scale {@code s}: the farthest horizontal
     * distance of any box corner, and the highest box top above the point, each capped at
     * {@link #MAX_UNIT_REACH}.
     */
    public static double[] reachOf(double x, double y, double z, List<Entity> parts, double s) {
        double side = 0, up = 0;
        for (Entity p : parts) {
            AABB b = p.getBoundingBox();
            // The farther of each box's two x edges and two z edges gives its farthest corner
            // sideways. Example: a box spanning x 1..3 and z −1..2 around the origin gives dx 3,
            // dz 2, side √13 ≈ 3.61.
            double dx = Math.max(Math.abs(b.minX - x), Math.abs(b.maxX - x));
            double dz = Math.max(Math.abs(b.minZ - z), Math.abs(b.maxZ - z));
            side = Math.max(side, Math.sqrt(dx * dx + dz * dz));
            // up starts at 0, so parts lying wholly below the point never drive it negative.
            up = Math.max(up, b.maxY - y);
        }
        // With scale 2 and side 3.61 this stores about 1.8; anything past 6 units is clamped.
        return new double[]{Math.min(MAX_UNIT_REACH, side / s), Math.min(MAX_UNIT_REACH, Math.max(0, up) / s)};
    }

    /**
     * Learns a type's part reach from a living mob of that type near the given entity, if not yet known.
     */
    public static void learnReach(EntityType<?> type, Entity near) {
        // A known type returns at once; a type whose nearby mobs show no parts is searched again
        // on every call.
        if (REACH.containsKey(type)) return;
        for (LivingEntity mob : near.level().getEntitiesOfClass(LivingEntity.class,
                near.getBoundingBox().inflate(LEARN_RANGE), m -> m.getType() == type && m.isAlive())) {
            learnReachOf(mob);
            // Stops at the first mob that yields a measurement; noteReach stores nothing for a mob
            // with no parts or no usable scale, so the loop moves on.
            if (REACH.containsKey(type)) return;
        }
    }

    /**
     * Measures one mob's parts into its type's reach. On the server its parts are searched directly; on
     * the client only non-living part entities nearer to it than to any other living entity count.
     */
    public static void learnReachOf(LivingEntity mob) {
        // On the server partsOf measures by itself through noteReach.
        if (!mob.level().isClientSide()) { partsOf(mob); return; }
        double size = Math.max(mob.getBbWidth(), mob.getBbHeight());
        double reach = Math.min(MAX_REACH, size * REACH_SIZES + REACH_SLACK);
        net.minecraft.world.phys.AABB around = mob.getBoundingBox().inflate(reach);
        // Other living entities nearby that could own a part instead.
        List<LivingEntity> others = mob.level().getEntitiesOfClass(LivingEntity.class, around.inflate(reach),
                m -> m != mob && !(m instanceof Player));
        // Only non-living entities that Parts.isPart accepts and that sit nearer this mob than any
        // rival owner count; rivals are gathered from a box twice the search reach, so an owner
        // just outside the search still competes.
        List<Entity> parts = mob.level().getEntities(mob, around,
                e -> e != mob && !e.isRemoved() && !(e instanceof LivingEntity) && Parts.isPart(e)
                && nearest(e, mob, others));
        // Nothing is stored when no part passes, so learnReach may try the next mob.
        if (!parts.isEmpty()) noteReach(mob, parts);
    }

    /** Whether no other living entity that is not itself a part has its box closer to the part's centre
     *  than the mob's box. */
    private static boolean nearest(Entity part, LivingEntity mob, List<LivingEntity> others) {
        Vec3 c = part.getBoundingBox().getCenter();
        // Squared distance from the part's centre to the nearest point of each box; a tie keeps
        // the part for this mob, since only a strictly closer rival rejects it.
        double mine = mob.getBoundingBox().distanceToSqr(c);
        for (LivingEntity o : others)
            if (!o.isRemoved() && !Parts.isPart(o) && o.getBoundingBox().distanceToSqr(c) < mine) return false;
        return true;
    }

    /** Whether this creature has parts: a platform multipart, a type seen with parts before, or, on the
     *  server, one whose search finds any. */
    public static boolean hasParts(LivingEntity mob) {
        // These two cheap answers come first; platform multiparts count even on the client.
        if (Platform.services().isMultipart(mob) || WITH_PARTS.contains(mob.getType())) return true;
        if (mob.level().isClientSide()) return false;
        // A mob found without parts is not searched again for NONE_FOR ticks.
        long now = mob.level().getGameTime();
        synchronized (NONE_UNTIL) {
            Long until = NONE_UNTIL.get(mob);
            // Example: a miss at tick 1000 stores 1040, so ticks 1000 to 1039 return false without
            // searching; the lower bound also drops the entry if the game time has moved back
            // before 1000.
            if (until != null && now < until && now >= until - NONE_FOR) return false;
        }
        // A positive search also adds the type to WITH_PARTS inside partsOf, so later calls for
        // any mob of that type return early.
        boolean has = !partsOf(mob).isEmpty();
        if (!has) synchronized (NONE_UNTIL) { NONE_UNTIL.put(mob, now + NONE_FOR); }
        return has;
    }

    /** How many part searches have run. */
    private static final AtomicLong SEARCHES = new AtomicLong();

    /**
     * Counts every server call to partsOf, including those made by trace, regionOf and hasParts;
     * client calls return before counting.
     */
    public static long searches() {
        return SEARCHES.get();
    }

    /** Ticks before a creature found without parts, or a cached closeness answer, is checked again. */
    static final long NONE_FOR = 40;

    /** Mobs found without parts, and the game time until which that answer stands. */
    private static final Map<LivingEntity, Long> NONE_UNTIL = EntityKeys.weakMap();

    /**
     * Ray trace against a whole's parts. Null when nothing is hit (or the mob has no parts).
     */
    @Nullable
    public static Struck trace(LivingEntity whole, Vec3 origin, Vec3 dir, double maxDistance) {
        List<Entity> parts = partsOf(whole);
        // A near-zero direction cannot be normalised, so it counts as no hit.
        if (parts.isEmpty() || dir.lengthSqr() < 1.0E-12) return null;
        Vec3 d = dir.normalize();
        Vec3 to = origin.add(d.scale(maxDistance));
        // A part only counts when it is hit before the body's own box or shape.
        AABB ownBox = whole.getBoundingBox().inflate(0.3);
        HitShapes.Hit shape = HitShapes.trace(whole, origin, d, maxDistance, false);
        double own;
        // From inside the widened box, box entry would be 0 and block every part, so only the hit
        // shape decides; with no shape hit, any part in reach may win.
        if (ownBox.contains(origin)) own = shape != null ? shape.distance() : Double.MAX_VALUE;
        else own = Math.min(distance(ownBox, origin, to), shape != null ? shape.distance() : Double.MAX_VALUE);
        Struck best = null;
        for (Entity p : parts) {
            // Each part box is widened by GROW plus its own pick radius; with a pick radius of 0,
            // a 1-wide part is tested as 1.2 wide.
            AABB box = p.getBoundingBox().inflate(GROW + p.getPickRadius());
            double t = distance(box, origin, to);
            // A missed box returns MAX_VALUE and is always skipped, since MAX_VALUE minus 1e-6 is
            // still MAX_VALUE; a part must be entered strictly before the body's own hit distance.
            if (t < 0 || t >= own - 1.0E-6) continue;
            // The nearest qualifying part wins; its point is where the swing enters the widened
            // box, or the origin itself when already inside.
            if (best == null || t < best.distance()) best = new Struck(p, box, origin.add(d.scale(t)), t);
        }
        return best;
    }

    /**
     * Entry distance into a box, or zero when the origin is already inside (clip() finds nothing
     * there, which must never read as "no hit").
     */
    static double distance(AABB box, Vec3 from, Vec3 to) {
        if (box.contains(from)) return 0;
        // An empty clip result means a miss and becomes MAX_VALUE, so callers treat it as
        // infinitely far.
        return box.clip(from, to).map(from::distanceTo).orElse(Double.MAX_VALUE);
    }

    /** Forgets a whole's last struck part: a swing that hit nothing must not inherit an old one. */
    static void clear(LivingEntity whole) {
        // Nothing to forget while nothing was ever noted.
        if (!LAST.isEmpty()) LAST.remove(whole);
    }

    static void note(LivingEntity whole, Struck struck) {
        // Drop records from other ticks before writing this one.
        synchronized (LAST) {
            // Each entry is checked against its own whole's level time, so wholes in levels at
            // different times are each judged by their own clock.
            LAST.entrySet().removeIf(e -> e.getValue().gameTime() != e.getKey().level().getGameTime());
        }
        LAST.put(whole, new Noted(struck, whole.level().getGameTime()));
    }

    /** The living part a whole's swing hit, only while that report is the current tick's news. */
    @Nullable public static LivingEntity livingPartStruck(LivingEntity whole) {
        Noted n = LAST.get(whole);
        // A note from any earlier tick reads as nothing, even if clear was never called for this
        // whole.
        if (n == null || n.gameTime() != whole.level().getGameTime()) return null;
        // A part that is not living, or that has been removed since it was struck, reads as null.
        return n.struck().part() instanceof LivingEntity living && !living.isRemoved() ? living : null;
    }

    /** The part its whole's swing hit, only while that report is the current tick's news. */
    @Nullable
    public static Entity struck(LivingEntity whole) {
        Noted n = LAST.get(whole);
        return n != null && n.gameTime() == whole.level().getGameTime() ? n.struck().part() : null;
    }

    /** The whole {@link Struck} for a whole's last swing: the part and the box it was caught in.
     *  Only while that report is the current tick's news. */
    @Nullable
    public static Struck struckAt(LivingEntity whole) {
        Noted n = LAST.get(whole);
        return n != null && n.gameTime() == whole.level().getGameTime() ? n.struck() : null;
    }

    /**
     * Which body region a part stands for, judged from where it sits against its mob rather than from
     * its name. A head must hang on the whole and be its frontmost part; an arm must hang on the whole,
     * which must have side parts on both sides. Anything else reads as torso.
     */
    public static BodyRegion regionOf(LivingEntity whole, Entity part) {
        // On the client this list is empty, so front stays at negative infinity and no side is
        // marked, which makes every arm fall back to torso there.
        List<Entity> parts = partsOf(whole);
        double[] at = frameOf(whole, part.getBoundingBox().getCenter());
        boolean onIt = Parts.hangsOn(part) == whole;
        double half = whole.getBbWidth() * 0.5;
        // Only the whole's own parts decide the frontmost place and which sides carry parts.
        double front = Double.NEGATIVE_INFINITY;
        boolean leftSide = false;
        boolean rightSide = false;
        for (Entity p : parts) {
            if (Parts.hangsOn(p) != whole) continue;
            double[] o = frameOf(whole, p.getBoundingBox().getCenter());
            // A part counts toward front only inside the forward wedge, where it is at least as
            // far ahead as it is to the side.
            if (o[0] > 0 && Math.abs(o[1]) <= o[0]) front = Math.max(front, o[0]);
            // Marks a side only for parts more to the side than ahead and beyond half the body's
            // width, the same test regionAt uses for arms.
            if (Math.abs(o[1]) > Math.abs(o[0]) && Math.abs(o[1]) > half) {
                leftSide |= o[1] < 0;
                rightSide |= o[1] > 0;
            }
        }
        // Positive when the part's top rises above the body's top.
        double top = part.getBoundingBox().maxY - whole.getBoundingBox().maxY;
        // The tolerance lets the frontmost part match its own recorded front despite rounding.
        BodyRegion r = regionAt(at[0], at[1], top, half, onIt && at[0] >= front - 1.0E-6);
        // regionAt knows nothing of ownership, so a head on a part that does not hang on this
        // whole is demoted to torso here.
        if (r == BodyRegion.HEAD && !onIt) return BodyRegion.TORSO;
        if (r.isArm() && (!onIt || !leftSide || !rightSide)) return BodyRegion.TORSO;
        return r;
    }

    /**
     * A point framed against a body: metres ahead of its middle, metres to its right (left negative),
     * metres above its feet.
     */
    static double[] frameOf(LivingEntity whole, Vec3 point) {
        // Framed by the body's rotation, not the head's.
        double yaw = whole.yBodyRot * (float) (Math.PI / 180);
        double dx = point.x - whole.getX();
        double dz = point.z - whole.getZ();
        // Forward is the unit vector (−sin yaw, cos yaw) and right is (−cos yaw, −sin yaw).
        // Example: yaw 0 faces +z, so a point 2 along +z and 1 along −x gives forward 2, right 1.
        double forward = dx * -Math.sin(yaw) + dz * Math.cos(yaw);
        double right = dx * -Math.cos(yaw) + dz * -Math.sin(yaw);
        return new double[]{forward, right, point.y - whole.getY()};
    }

    /**
     * The region for a place in a body's frame: out to a side past half the width reads as an arm; ahead
     * of the body and frontmost, or above its top, reads as the head; anything else as the torso.
     */
    public static BodyRegion regionAt(double forward, double right, double overTop, double halfWidth, boolean frontmost) {
        // The arm test comes first, so a side part that also rises over the top still reads as an
        // arm. Example: half width 0.5, forward 0.2, right −0.9 gives LEFT_ARM.
        if (Math.abs(right) > Math.abs(forward) && Math.abs(right) > halfWidth) {
            return right >= 0 ? BodyRegion.RIGHT_ARM : BodyRegion.LEFT_ARM;
        }
        boolean ahead = forward > 0 && Math.abs(right) <= forward;
        boolean onTop = overTop > 0 && Math.abs(forward) <= halfWidth + 0.5 && Math.abs(right) <= halfWidth + 0.5;
        // Example with half width 0.5: forward 1.2, right 0.3 and frontmost gives HEAD; at forward
        // 0.4 it is torso unless it rises above the top within 1.0 of the middle each way.
        return (ahead && frontmost && forward > halfWidth) || onTop ? BodyRegion.HEAD : BodyRegion.TORSO;
    }

    /**
     * Whether one of a creature's parts reads as its head and sits ahead of half its width.
     */
    public static boolean headIsAPart(LivingEntity whole) {
        if (whole.level().isClientSide() || !hasParts(whole)) return false;
        // Each regionOf call searches the parts again, so this costs one search plus one more per
        // part.
        for (Entity p : partsOf(whole))
            if (regionOf(whole, p) == BodyRegion.HEAD && frameOf(whole, p.getBoundingBox().getCenter())[0] > whole.getBbWidth() * 0.5) return true;
        return false;
    }

    /**
     * Whether every one of a mob's parts is still within holding distance of its whole. Always true for
     * a downed or crippled mob; on the client, or for a platform multipart, true unless it is a multipart.
     * The answer is cached for {@link #NONE_FOR} ticks.
     */
    public static boolean partsHeldClose(LivingEntity whole) {
        // Answers without caching: false for a platform multipart, true for anything else on the
        // client.
        if (whole.level().isClientSide() || Platform.services().isMultipart(whole)) return !Platform.services().isMultipart(whole);
        // Downed and crippled mobs are answered before the cache is read, so their answer is never
        // stored.
        if (Knockdowns.isDowned(whole) || Crippled.isCrippled(whole)) return true;
        long now = whole.level().getGameTime();
        Boolean known;
        synchronized (CLOSE) {
            long[] c = CLOSE.get(whole);
            // Same window test as hasParts: the stored expiry must be ahead of now, but no more
            // than NONE_FOR ahead.
            known = c != null && now < c[1] && now >= c[1] - NONE_FOR ? c[0] != 0 : null;
        }
        if (known != null) return known;
        boolean close = true;
        AABB box = whole.getBoundingBox();
        // A part is close when its centre sits within the body's box, widened a little at the sides and
        // raised a block on top, and it is not much wider than the body.
        AABB near = new AABB(box.minX - CLOSE_SIDE, box.minY, box.minZ - CLOSE_SIDE, box.maxX + CLOSE_SIDE, box.maxY + CLOSE_SLACK, box.maxZ + CLOSE_SIDE);
        // Example: a 1-wide body spanning x 0..1 accepts part centres from x −0.25 to 1.25 and up
        // to one block over its top, and parts up to 1.5 wide along x.
        for (Entity p : partsOf(whole))
            if (!near.contains(p.getBoundingBox().getCenter()) || p.getBoundingBox().getXsize() > whole.getBbWidth() + 0.5) { close = false; break; }
        // Stored as 1 or 0 with its expiry, so the next NONE_FOR ticks return it without
        // searching; a mob with no parts counts as close.
        synchronized (CLOSE) { CLOSE.put(whole, new long[]{close ? 1 : 0, now + NONE_FOR}); }
        return close;
    }

    /** Cached closeness answers: 1 or 0, and the game time until which the answer stands. */
    private static final Map<LivingEntity, long[]> CLOSE = EntityKeys.weakMap();

    /** How far above the body's top a close part's centre may sit. */
    static final double CLOSE_SLACK = 1.0;

    /** How far past the body's sides a close part's centre may sit. */
    static final double CLOSE_SIDE = 0.25;

    /**
     * Moves every part of a downed whole onto its live head, or onto its middle when it has none.
     */
    public static void followDowned(LivingEntity whole) {
        // Nothing happens on the client or for mobs found without parts.
        if (whole.level().isClientSide() || !hasParts(whole)) return;
        Vec3 head = HitShapes.liveHead(whole), middle = whole.getBoundingBox().getCenter();
        for (Entity p : partsOf(whole)) {
            // Without a live head, every part is stacked on the centre of the body's box.
            Vec3 to = head != null ? head : middle;
            // Lowering by half the part's height centres the part on the target point, since
            // setPos places the entity's feet.
            p.setPos(to.x, to.y - p.getBbHeight() * 0.5, to.z);
        }
    }
}
