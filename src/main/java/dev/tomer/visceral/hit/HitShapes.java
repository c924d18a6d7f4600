/*
 * Keeps oriented box shapes for entity bodies and places them in the world to answer ray traces,
 * nearest-point queries and region queries. Type shapes arrive through setType or offerType. Both
 * filter the list with keepBiggest and sanitize, and put stores it in TYPES together with a
 * matching Turning entry and grows the shared searchReach. Per-entity state lives in weakly keyed
 * maps: LIVE, LIVE_AT and FLIGHTS for lying bodies, and POSED for drawn standing poses. boxes(e)
 * chooses one source in a fixed order: the client provider, then the live shape, then a fresh
 * pose, then the upright type shape via standing and place. refine then re-judges a hit by tracing
 * every living body within the grown search reach.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.combat.BodyPlan;
import dev.tomer.visceral.combat.BodyPlans;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.combat.Stumps;
import dev.tomer.visceral.size.BodySize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Oriented part boxes for entities. TYPES holds one shape per entity type,
 * LIVE the shape a client measured for one lying entity, POSED the drawn pose
 * of one standing entity. Shapes are stored at base size and scaled on placement.
 */
public final class HitShapes {
    /** Most boxes kept per shape. */
    public static final int MAX_BOXES = 64;

    /** One box: position and half-size in blocks, rotation as a quaternion. */
    public record Box(BodyRegion region, float cx, float cy, float cz,
                      float hx, float hy, float hz,
                      float qx, float qy, float qz, float qw) {
        /**
         * Writes the region as one byte holding its ordinal, then the ten floats in component
         * order. read consumes exactly this layout, so adding or reordering a component means
         * changing both.
         */
        public void write(FriendlyByteBuf buf) {
            buf.writeByte(region.ordinal());
            for (float f : new float[]{cx, cy, cz, hx, hy, hz, qx, qy, qz, qw}) buf.writeFloat(f);
        }

        public static Box read(FriendlyByteBuf buf) {
            // The ordinal is clamped to the enum range, so an out-of-range byte maps to the first
            // or last region instead of throwing. readByte is signed, so a byte above 127 comes
            // back negative and lands on ordinal 0.
            var r = BodyRegion.values()[Mth.clamp(buf.readByte(), 0, BodyRegion.values().length - 1)];
            var f = new float[10];
            // The floats come in the order write emits them: centre, half-size, then quaternion x,
            // y, z, w.
            for (int i = 0; i < 10; i++) f[i] = buf.readFloat();
            return new Box(r, f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9]);
        }

        /** Finite, within reach of the origin, and of a positive, bounded size. */
        boolean valid(double maxReach) { return valid(maxReach, 4.0); }

        /**
         * Every component must be finite first, so a NaN quaternion fails even though the
         * quaternion is not otherwise bounded. The centre is limited per axis, which makes a cube
         * of side 2·maxReach rather than a sphere. Half-sizes must be strictly positive, so a
         * zero-thickness box fails.
         */
        boolean valid(double maxReach, double maxHalf) {
            for (float f : new float[]{cx, cy, cz, hx, hy, hz, qx, qy, qz, qw}) {
                if (!Float.isFinite(f)) return false;
            }
            return Math.abs(cx) <= maxReach && Math.abs(cy) <= maxReach && Math.abs(cz) <= maxReach
                    && hx > 0 && hy > 0 && hz > 0
                    && hx <= maxHalf && hy <= maxHalf && hz <= maxHalf;
        }

        /**
         * Full box volume is eight times the product of the half-sizes; half-sizes 0.5, 0.5, 0.5
         * give 1.0.
         */
        public double volume() { return 8.0 * hx * hy * hz; }
    }

    /** Keep at most MAX_BOXES, the biggest by volume, in their original order. */
    public static List<Box> keepBiggest(List<Box> boxes) {
        // A list at or under the cap comes back as the same instance, not a copy.
        if (boxes.size() <= MAX_BOXES) return boxes;
        var order = new Integer[boxes.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        // Sorts indices by descending volume. Arrays.sort on objects is stable, so among equal
        // volumes the earlier boxes are kept at the cutoff.
        Arrays.sort(order, (a, b) -> Double.compare(
                boxes.get(b).volume(), boxes.get(a).volume()));
        var keep = new boolean[boxes.size()];
        // Marks the top MAX_BOXES indices; the next pass then rebuilds the list in original index
        // order. With 66 boxes, the two smallest are dropped and the rest keep their relative
        // positions.
        for (int i = 0; i < MAX_BOXES; i++) keep[order[i]] = true;
        var out = new ArrayList<Box>(MAX_BOXES);
        for (int i = 0; i < boxes.size(); i++) if (keep[i]) out.add(boxes.get(i));
        return out;
    }

    /** A box placed in the world. */
    public record WorldBox(BodyRegion region, Vector3d center, Vector3d half, Quaterniond rot) {}

    /** @param point point on the hit box */
    public record Hit(Vec3 point, BodyRegion region, double distance) {}

    /**
     * Base-size shape per entity type. Read concurrently during placement and written only through
     * put, forgetType and clearTypes.
     */
    private static final Map<EntityType<?>, List<Box>> TYPES = new ConcurrentHashMap<>();
    /** Which boxes turn with the head, per type, kept beside TYPES. */
    private static final Map<EntityType<?>, Turning> TURNING = new ConcurrentHashMap<>();
    static final double MIN_SEARCH_REACH = 1.5;
    /**
     * widenSearch never raises searchReach above this; searchReach starts at the same value as
     * MIN_SEARCH_REACH.
     */
    static final double MAX_SEARCH_REACH = 6.0;
    /** How far past a bounding box the known shapes reach, grown as shapes arrive. */
    private static volatile double searchReach = 1.5;
    /**
     * Weakly keyed through EntityKeys.weakMap and wrapped synchronized. setLive fills it only
     * while the entity is lying; clearLive empties it.
     */
    private static final Map<Entity, List<Box>> LIVE = Collections.synchronizedMap(EntityKeys.weakMap());
    /** Game time each live shape was last set. */
    private static final Map<Entity, Long> LIVE_AT = Collections.synchronizedMap(EntityKeys.weakMap());
    /**
     * The last reported anchor and per-tick motion of a moving lying body; liveOrigin extrapolates
     * from it.
     */
    private static final Map<Entity, Flight> FLIGHTS = Collections.synchronizedMap(EntityKeys.weakMap());
    /**
     * liveFresh counts a live shape as fresh up to and including this many ticks after it was set.
     */
    static final int LIVE_FRESH_TICKS = 20;
    /**
     * Serves two purposes: how long liveOrigin extrapolates a flight, and the longest gap between
     * two reports that still yields a velocity in setFlight.
     */
    static final int FLIGHT_FRESH_TICKS = 6;
    /**
     * setFlight discards a reported anchor farther than this from the entity's own position.
     */
    static final double FLIGHT_LEASH = 8.0;
    static final double SHOT_GRACE = 0.12;
    static final double SHOT_LEAD_TICKS = 1.0;
    /**
     * liveSlack returns min(MAX_SHOT_SLACK, SHOT_GRACE + speed·SHOT_LEAD_TICKS); a body moving 0.3
     * blocks per tick gets 0.12 + 0.3 = 0.42.
     */
    static final double MAX_SHOT_SLACK = 1.0;
    /** Client-side source of the boxes as drawn; null when nothing is set. */
    @Nullable
    public static volatile Function<LivingEntity, List<WorldBox>> clientBoxes;
    /**
     * Upper bound for the size-scaled search reach, for reachPastBox, and for the sized-body
     * search in refine.
     */
    public static final double MAX_SIZED_SEARCH = 48.0;

    /** Last reported origin of a moving lying entity and its motion per tick. */
    private record Flight(Vec3 at, Vec3 perTick, long tick) {}

    /**
     * All state is static; the class is never instantiated.
     */
    private HitShapes() {}

    public static boolean hasType(EntityType<?> type) {
        return TYPES.containsKey(type);
    }

    /** The type's shape, or null. */
    @Nullable
    public static List<Box> typeBoxes(EntityType<?> type) {
        return TYPES.get(type);
    }

    /** Install a type's shape unless one is already there. Oversize lists keep their biggest boxes. */
    public static void setType(EntityType<?> type, List<Box> boxes) {
        // keepBiggest runs before sanitize, so the cap applies to the raw list; sanitize then
        // drops boxes outside the type's reach. Unlike offerType, plausibleType is not checked
        // here.
        var ok = sanitize(keepBiggest(boxes), type.getWidth(), type.getHeight(), false,
                PartHits.partReach(type), PartHits.partReachUp(type));
        // An empty result, for example when every box lies out of reach, leaves the catalog
        // unchanged. An existing shape is never replaced here.
        if (!ok.isEmpty() && !TYPES.containsKey(type)) put(type, ok);
    }

    /** Install a shape and its turning set together. */
    private static void put(EntityType<?> type, List<Box> ok) {
        // TURNING is written before TYPES, so a reader that finds the new shape in TYPES also
        // finds its turning set, whose flags are indexed by the same list.
        TURNING.put(type, Turning.of(ok));
        TYPES.put(type, ok);
        // The search has to reach where this shape does.
        widenSearch(reachPast(ok, type.getWidth(), type.getHeight()));
    }

    /**
     * searchReach only grows. clearTypes, forgetType and clearLive all leave it unchanged.
     */
    private static synchronized void widenSearch(double reach) {
        double r = Math.min(MAX_SEARCH_REACH, reach);
        if (r > searchReach) searchReach = r;
    }

    public static double searchReach() {
        return searchReach;
    }

    /** Search reach, grown by the largest body size on that side, up to MAX_SIZED_SEARCH. */
    public static double searchReach(@Nullable Level level) {
        // BodySize.largest receives null when there is no level, otherwise the level's side as a
        // Boolean.
        double big = BodySize.largest(level == null ? null : Boolean.valueOf(level.isClientSide()));
        // The reach is scaled only when the largest body size exceeds 1. With searchReach 2.0 and
        // a largest size of 3.0 the result is 6.0, never more than 48.
        return big > 1.0 ? Math.min(MAX_SIZED_SEARCH, Math.max(searchReach, searchReach * big)) : searchReach;
    }

    /** How far the entity's placed boxes stick out past its bounding box. */
    public static double reachPastBox(LivingEntity e) {
        // Uses whichever boxes boxes(e) chooses, so the answer follows the drawn, live, posed or
        // standing shape.
        var boxes = boxes(e);
        if (boxes == null || boxes.isEmpty()) return 0;
        var box = e.getBoundingBox();
        double out = 0;
        var m = new Matrix3d();
        for (var b : boxes) {
            m.set(b.rot());
            var ext = new double[3];   // world-space spreads
            // World-aligned half-extent of the rotated box along axis r: each local half-size is
            // weighted by the absolute rotation entry linking it to that axis. A box with
            // half-size 0.5 on x and 0.1 on z, turned 90° about y, spreads 0.1 along x and 0.5
            // along z.
            for (int r = 0; r < 3; r++)
                ext[r] = Math.abs(m.get(0, r)) * b.half().x
                        + Math.abs(m.get(1, r)) * b.half().y
                        + Math.abs(m.get(2, r)) * b.half().z;
            // Each of these six lines measures how far the box pokes past one face of the bounding
            // box. A box inside gives a negative value, which the running maximum starting at 0
            // ignores.
            out = Math.max(out, box.minX - (b.center().x - ext[0]));
            out = Math.max(out, b.center().x + ext[0] - box.maxX);
            out = Math.max(out, box.minY - (b.center().y - ext[1]));
            out = Math.max(out, b.center().y + ext[1] - box.maxY);
            out = Math.max(out, box.minZ - (b.center().z - ext[2]));
            out = Math.max(out, b.center().z + ext[2] - box.maxZ);
        }
        // A non-finite box poisons the maximum with NaN; that case returns 0, and any other result
        // is kept within 0 and MAX_SIZED_SEARCH.
        return Double.isFinite(out) ? Math.min(MAX_SIZED_SEARCH, Math.max(0, out)) : 0;
    }

    /** How far past a (width × height) bbox this shape sticks out. */
    static double reachPast(List<Box> boxes, double width, double height) {
        double reach = 0;
        for (var b : boxes) {
            // Uses the bounding-sphere radius, so rotation is ignored and the estimate errs large.
            // A box at cx 0.6 with half-sizes 0.2, 0.2, 0.1 has r 0.3; on a type 0.6 wide it
            // reaches 0.6 + 0.3 − 0.3 = 0.6 past the side.
            var r = Math.sqrt(b.hx() * b.hx() + b.hy() * b.hy() + b.hz() * b.hz());
            reach = Math.max(reach, Math.max(Math.abs(b.cx()), Math.abs(b.cz())) + r - width * 0.5);
            // Reach above the top of the type's box.
            reach = Math.max(reach, b.cy() + r - height);
            // Reach below the entity's feet, where cy is measured from.
            reach = Math.max(reach, r - b.cy());
        }
        return reach;
    }

    /**
     * The boxes that turn with the head, and the point they turn around: the
     * head's volume-weighted centre, clamped into the biggest torso box.
     */
    record Turning(boolean[] turns, double pivotX, double pivotZ) {
        /**
         * Scans once to find the volume-weighted head centre in x and z and the single biggest
         * torso box, then decides which boxes yaw with the head.
         */
        static Turning of(List<Box> boxes) {
            var turns = new boolean[boxes.size()];
            Box body = null;
            double hx = 0, hz = 0, headVol = 0;
            for (var b : boxes) {
                // Volume here is the bare product of half-sizes, one eighth of Box.volume. Only
                // comparisons and weighted means use it, so the factor cancels.
                var v = b.hx() * b.hy() * b.hz();
                if (b.region() == BodyRegion.HEAD) {
                    hx += v * b.cx(); hz += v * b.cz(); headVol += v;
                } else if (b.region() == BodyRegion.TORSO
                        && (body == null || v > body.hx() * body.hy() * body.hz())) body = b;
            }
            // With no head box, every flag stays false and the pivot is 0, 0, so place turns
            // nothing for this shape.
            if (headVol <= 0) return new Turning(turns, 0, 0); // no head → no turn
            // Only x and z are averaged, because head turning is a yaw about a vertical axis
            // through the pivot.
            hx /= headVol; hz /= headVol;
            double px = hx, pz = hz; // where turning rotates about, clamped to the torso
            if (body != null) {
                var ext = extents(body);
                // Clamps the head centre into the torso's world-aligned footprint. A head at z 0.9
                // over a torso at cz 0 with a z extent of 0.4 gets its pivot at z 0.4.
                px = Mth.clamp(hx, body.cx() - ext[0], body.cx() + ext[0]);
                pz = Mth.clamp(hz, body.cz() - ext[2], body.cz() + ext[2]);
            }
            // Besides the head, other torso boxes lying far enough toward the head
            // from the pivot turn with it.
            double ax = hx - px, az = hz - pz;
            // Distance from the pivot to the head centre. When the head sits over the torso this
            // is under 0.05, and no extra torso box turns.
            double reach = Math.sqrt(ax * ax + az * az);
            for (int i = 0; i < boxes.size(); i++) {
                var b = boxes.get(i);
                if (b.region() == BodyRegion.HEAD) turns[i] = true;
                else if (b.region() == BodyRegion.TORSO && b != body && reach > 0.05)
                    turns[i] = ((b.cx() - px) * ax + (b.cz() - pz) * az) / reach > 0.1;
            }
            return new Turning(turns, px, pz);
        }

        /** Half-extents of a turned box along the local axes. */
        static double[] extents(Box b) {
            // The quaternion is normalized first, so a stored rotation that is not unit length
            // still yields a pure rotation.
            var q = new Quaterniond(b.qx(), b.qy(), b.qz(), b.qw()).normalize();
            var m = new Matrix3d().set(q);
            double[] half = {b.hx(), b.hy(), b.hz()};
            var out = new double[3];
            for (int r = 0; r < 3; r++)
                out[r] = Math.abs(m.get(0, r)) * half[0]
                        + Math.abs(m.get(1, r)) * half[1]
                        + Math.abs(m.get(2, r)) * half[2];
            return out;
        }
    }

    /** Every box individually sane and the whole still plausible for the type. */
    public static boolean believable(EntityType<?> type, List<Box> boxes) {
        // Uses the type's own size and the part reaches PartHits gives for it.
        return believable(boxes, type.getWidth(), type.getHeight(), PartHits.partReach(type),
                PartHits.partReachUp(type));
    }

    static boolean believable(List<Box> boxes, float width, float height) {
        return believable(boxes, width, height, 0.0, 0.0);
    }

    public static boolean believable(List<Box> boxes, float width, float height, double partSide, double partUp) {
        // sanitize runs without keepBiggest. The count check then requires every box to survive,
        // counting at most MAX_BOXES, since sanitize stops adding at the cap.
        var ok = sanitize(boxes, width, height, false, partSide, partUp);
        // A dropped box means part of the list was junk; the whole is thrown out.
        return ok.size() == Math.min(boxes.size(), MAX_BOXES)
                && plausibleType(ok, width, height);
    }

    /** What became of an offered type shape. */
    public enum Offer { TAKEN, PENDING, REJECTED }

    /** Types installed from a trusted offer; untrusted offers no longer change them. */
    private static final Set<EntityType<?>> TRUSTED_TYPES = ConcurrentHashMap.newKeySet();

    /** Untrusted offers for vanilla types, per reporter, waiting for agreement. */
    private static final Map<EntityType<?>, Map<UUID, List<Box>>> PENDING = new HashMap<>();
    /**
     * Largest per-component difference agree accepts for centres and half-sizes.
     */
    static final double AGREE_TOLERANCE = 0.05;
    /**
     * offerType counts the new offer itself as one, so a value of 2 means a single earlier
     * matching report is enough.
     */
    public static final int AGREE = 2;
    static final double SIDE_TOLERANCE = 0.05;
    /**
     * Together with HEAD_PART_SHARE, sets headPartReach, the slack beyond the biggest head box in
     * which other head boxes may sit.
     */
    static final double HEAD_PART_REACH = 0.25;
    static final double MAX_HEAD_SHARE = 0.65;
    static final double HEAD_PART_SHARE = 0.6;
    static final double LIMB_REACH = 0.75;
    /**
     * liveShape raises every half-size to at least this, so thin measured parts can still be hit.
     */
    public static final float MIN_LIVE_HALF = 0.08F;
    /**
     * liveShape discards a shape whose total volume falls below this share of width²·height.
     */
    static final double MIN_LIVE_SHARE = 0.08;
    /**
     * Lowest centre reach sanitize and posedMatch allow.
     */
    static final double SANE_REACH = 6.0;
    static final double NECK_REACH_SHARE = 0.6;
    /**
     * A positive part reach p widens sanitize's limits to 1.5·p + 0.5; p 2.0 gives 3.5.
     */
    static final double PART_REACH_GROWTH = 1.5;
    static final double PART_REACH_SLACK = 0.5;

    /**
     * Take an offered type shape. Trusted offers land at once. Untrusted ones are
     * refused once the type is known or trusted; for vanilla types they land when
     * they fit the estimate or when AGREE reporters agree, other types land at once.
     */
    public static synchronized Offer offerType(EntityType<?> type, List<Box> boxes, UUID from, boolean trusted) {
        // Filtered the same way as setType; unlike setType, an implausible whole is also refused.
        var ok = sanitize(keepBiggest(boxes), type.getWidth(), type.getHeight(), false,
                PartHits.partReach(type), PartHits.partReachUp(type));
        if (ok.isEmpty() || !plausibleType(ok, type.getWidth(), type.getHeight())) return Offer.REJECTED;
        if (trusted) {
            // An offer with the trusted flag replaces any existing shape, marks the type so that
            // later untrusted offers are refused, and drops its pending reports.
            put(type, ok); TRUSTED_TYPES.add(type); PENDING.remove(type);
            return Offer.TAKEN;
        }
        // Untrusted offers never overwrite a shape that is already installed.
        if (TRUSTED_TYPES.contains(type) || TYPES.containsKey(type)) return Offer.REJECTED;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        // A type with no registry key, or one outside the vanilla namespace, takes the first
        // plausible offer.
        if (id == null || !"minecraft".equals(id.getNamespace())) {
            put(type, ok);
            return Offer.TAKEN;
        }
        // A vanilla offer that ShapeEstimates accepts lands without waiting for agreement.
        if (ShapeEstimates.fits(type, ok)) {
            put(type, ok); PENDING.remove(type); return Offer.TAKEN;
        }
        // PENDING is a plain HashMap and is touched only inside offerType and clearReports, which
        // are both synchronized. The inner LinkedHashMap keeps insertion order, so the oldest
        // reporter is found first.
        var sources = PENDING.computeIfAbsent(type, t -> new LinkedHashMap<>());
        sources.remove(from); // only that reporter's latest offer counts
        // At most eight reporters are kept per type. When eight are stored, the oldest is evicted
        // before counting, so a count sees at most seven others.
        if (sources.size() >= 8) sources.remove(sources.keySet().iterator().next());
        // Starts at 1 for this offer; each stored report from another reporter that agrees box for
        // box adds one.
        int agree = 1;
        for (var other : sources.values()) {
            if (agree(other, ok)) agree++;
        }
        // Stored after counting. The reporter's own earlier entry was removed above, so it never
        // agrees with itself.
        sources.put(from, ok);
        if (agree >= AGREE) { put(type, ok); PENDING.remove(type); return Offer.TAKEN; }
        return Offer.PENDING;
    }

    /** Every box the same within a few centimetres, facing the same way. */
    public static boolean agree(List<Box> a, List<Box> b) {
        // Boxes are compared index by index, so the same boxes in a different order disagree.
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            var x = a.get(i); var y = b.get(i);
            // The absolute dot product treats q and −q as the same rotation; 0.99 demands nearly
            // equal orientation. The quaternions are not normalized here, so a scaled quaternion
            // shifts the dot product.
            double dot = Math.abs(x.qx() * y.qx() + x.qy() * y.qy() + x.qz() * y.qz() + x.qw() * y.qw());
            double t = AGREE_TOLERANCE;
            if (x.region() != y.region()
                    || Math.abs(x.cx() - y.cx()) > t || Math.abs(x.cy() - y.cy()) > t || Math.abs(x.cz() - y.cz()) > t
                    || Math.abs(x.hx() - y.hx()) > t || Math.abs(x.hy() - y.hy()) > t || Math.abs(x.hz() - y.hz()) > t
                    || dot < 0.99) return false;
        }
        return true;
    }

    /**
     * A whole that reads as one creature of the type's size: limbs on their own
     * side, a total volume in range, and a head that is not most of the mob, sits
     * high enough, keeps its other head parts close, has no leg above it, and is
     * joined to the torso when it sits past limb reach.
     */
    public static boolean plausibleType(List<Box> boxes, float width, float height) {
        // The negated comparisons also reject a NaN width or height.
        if (boxes.isEmpty() || !(width > 0) || !(height > 0)) return false;
        double vol = 0, headVol = 0;
        double torsoVol = 0, torsoY = 0;
        Box head = null;
        for (var b : boxes) {
            var v = 8.0 * b.hx() * b.hy() * b.hz();
            vol += v;
            switch (b.region()) {
                // Left parts sit on positive x, right parts on negative x.
                case LEFT_ARM, LEFT_LEG -> { if (b.cx() < -0.05) return false; }
                case RIGHT_ARM, RIGHT_LEG -> { if (b.cx() > 0.05) return false; }
                case HEAD -> { headVol += v; if (head == null || v > 8.0 * head.hx() * head.hy() * head.hz()) head = b; }
                case TORSO -> { torsoVol += v; torsoY += v * b.cy(); }
                default -> {}
            }
        }
        // The bounding-box volume. For width 0.6 and height 1.8 it is 0.648, so the shape's volume
        // must lie between 0.02·0.648 ≈ 0.013 and 4·0.648 + 0.05 ≈ 2.64.
        double box = (double) width * width * height;
        if (vol > 4.0 * box + 0.05) return false;
        if (vol < 0.02 * box) return false;
        // Without a head, only the side and volume checks apply.
        if (head == null) return true;

        // The head may hold at most 65% of the total volume.
        if (headVol > MAX_HEAD_SHARE * vol) return false;
        // The head may not sit low on the mob, nor well below the torso's centre.
        if (head.cy() < 0.2 * height) return false;
        // torsoY/torsoVol is the volume-weighted torso height; the head may sit at most 0.3·height
        // below it.
        if (torsoVol > 0 && head.cy() < torsoY / torsoVol - 0.3 * height) return false;

        // Other head parts must lie within reach of the biggest head box, in its own frame.
        var unturn = new Quaterniond(head.qx(), head.qy(), head.qz(), head.qw())
                .normalize().conjugate();
        // The conjugate of the normalized head rotation (unturn) maps world offsets into the
        // head's own frame, so the reach test follows the head's axes.
        double headReach = headPartReach(head);
        for (var b : boxes) {
            if (b.region() == BodyRegion.HEAD && b != head) {
                var off = unturn.transform(new Vector3d(
                        b.cx() - head.cx(), b.cy() - head.cy(), b.cz() - head.cz()));
                // Another head box passes when its centre lies within the head's half-size plus
                // headReach on each local axis. A head with half-size 0.25 has headReach max(0.25,
                // 0.15) = 0.25, so the limit is 0.5 per axis.
                if (Math.abs(off.x) > head.hx() + headReach
                        || Math.abs(off.y) > head.hy() + headReach
                        || Math.abs(off.z) > head.hz() + headReach) return false;
            }
            // Any leg centred above the biggest head box rejects the whole shape.
            if (b.region().isLeg() && b.cy() > head.cy()) return false;
        }
        // A head past limb reach must be joined to the torso through torso pieces.
        if (beyondLimbReach(head, width, height) && !onANeck(boxes, head)) return false;
        return true;
    }

    /**
     * At least HEAD_PART_REACH, growing with the head's largest half-size; a largest half-size of
     * 0.6 gives max(0.25, 0.36) = 0.36.
     */
    static double headPartReach(Box head) {
        return Math.max(HEAD_PART_REACH, HEAD_PART_SHARE * Math.max(head.hx(), Math.max(head.hy(), head.hz())));
    }

    private static boolean beyondLimbReach(Box b, float width, float height) {
        // For width 0.6 the head is past limb reach beyond 1.05 on x or z, or above height + 0.75.
        double side = width * 0.5 + LIMB_REACH;
        return Math.abs(b.cx()) > side || Math.abs(b.cz()) > side
                || b.cy() > height + LIMB_REACH;
    }

    /** Some run of nearby torso pieces reaches from the head to the biggest torso box. */
    static boolean onANeck(List<Box> boxes, Box head) {
        // The target of the search is the biggest torso box.
        Box body = null;
        for (var b : boxes) {
            if (b.region() == BodyRegion.TORSO && (body == null
                    || b.hx() * b.hy() * b.hz() > body.hx() * body.hy() * body.hz())) {
                body = b;
            }
        }
        if (body == null) return false;
        // Breadth-first search in which path serves as both queue and visited list. Starting from
        // the head, each torso box near a reached box is added once, marked in used. The search
        // succeeds as soon as the biggest torso box is near any reached box.
        var path = new ArrayList<Box>();
        path.add(head);
        var used = new boolean[boxes.size()];
        for (int i = 0; i < path.size(); i++) {
            var from = path.get(i);
            for (int j = 0; j < boxes.size(); j++) {
                var b = boxes.get(j);
                if (used[j] || b.region() != BodyRegion.TORSO || !near(from, b)) continue;
                if (b == body) return true;
                used[j] = true;
                path.add(b);
            }
        }
        return false;
    }

    /** Bounding spheres within a quarter block of each other. */
    private static boolean near(Box a, Box b) {
        double dx = a.cx() - b.cx();
        double dy = a.cy() - b.cy();
        double dz = a.cz() - b.cz();
        double ra = Math.sqrt(a.hx() * a.hx() + a.hy() * a.hy() + a.hz() * a.hz());
        double rb = Math.sqrt(b.hx() * b.hx() + b.hy() * b.hy() + b.hz() * b.hz());
        // Bounding spheres plus a 0.25 gap. Two cubes of half-size 0.2 each have r ≈ 0.346, so
        // their centres may be up to about 0.94 apart.
        return Math.sqrt(dx * dx + dy * dy + dz * dz) <= ra + rb + 0.25;
    }

    /**
     * Drops the trust marks and pending reports but keeps installed shapes; clearTypes does the
     * opposite.
     */
    public static synchronized void clearReports() { TRUSTED_TYPES.clear(); PENDING.clear(); }

    /**
     * Clears TYPES and TURNING together so their indices never drift apart. TRUSTED_TYPES stays,
     * so offerType still refuses untrusted offers for those types.
     */
    public static void clearTypes() { TYPES.clear(); TURNING.clear(); }

    /** Drop one type's shape from the catalog. */
    public static void forgetType(EntityType<?> type) {
        // Removes both entries, keeping TYPES and TURNING in step; trust marks and searchReach are
        // left as they are.
        TYPES.remove(type);
        TURNING.remove(type);
    }

    /** Record the measured shape of a lying entity. */
    public static void setLive(Entity entity, List<Box> boxes) {
        // Checked against the type's size times the entity's body scale, and later placed without
        // scaling. A live shape is therefore taken at the entity's actual size, unlike the
        // base-size type shapes.
        float size = (float) BodySize.scale(entity);
        var ok = liveShape(boxes, entity.getType().getWidth() * size, entity.getType().getHeight() * size);
        // Stored only while the entity is lying; a report for a standing entity, or one that
        // sanitizes to nothing, is ignored.
        if (!ok.isEmpty() && lying(entity)) {
            LIVE.put(entity, ok);
            LIVE_AT.put(entity, entity.level().getGameTime());
            // Grows the search using the entity's current bounding-box size.
            widenSearch(reachPast(ok, entity.getBbWidth(), entity.getBbHeight()));
        }
    }

    /** Record where a moving lying entity's shape is anchored; settled or far-off reports clear it. */
    public static void setFlight(Entity entity, Vec3 at, boolean settled) {
        // Accepted only when the body is still moving, the anchor is finite, and it lies within
        // FLIGHT_LEASH of the entity; the negated comparison also lets a NaN distance through.
        if (!settled && Double.isFinite(at.x + at.y + at.z)
                && !(at.distanceToSqr(entity.position()) > FLIGHT_LEASH * FLIGHT_LEASH)) {
            long now = entity.level().getGameTime();
            var last = FLIGHTS.get(entity);
            // A velocity is derived only from an earlier report at most six ticks old. Moving 0.9
            // blocks over three ticks gives 0.3 blocks per tick; any other case stores zero
            // motion.
            boolean follows = last != null && now > last.tick && now - last.tick <= FLIGHT_FRESH_TICKS;
            FLIGHTS.put(entity, new Flight(at,
                    follows ? at.subtract(last.at).scale(1.0 / (now - last.tick)) : Vec3.ZERO, now));
            return;
        }
        // A settled, non-finite or far-off report clears the flight, so liveOrigin falls back to
        // the entity's position.
        FLIGHTS.remove(entity);
    }

    /** The reported origin carried forward by its motion, or the entity's position when stale. */
    private static Vec3 liveOrigin(Entity e) {
        var f = FLIGHTS.get(e);
        // With no flight, the age is Long.MAX_VALUE, which always counts as stale.
        long age = f == null ? Long.MAX_VALUE : e.level().getGameTime() - f.tick;
        // A flight at (10, 64, 10) moving (0.2, 0, 0) per tick, read three ticks later, gives
        // (10.6, 64, 10).
        return age > FLIGHT_FRESH_TICKS ? e.position() : f.at.add(f.perTick.scale(age));
    }

    public static Vec3 partsFrom(Entity e) {
        // Standing entities always use their own position; only lying ones use the reported
        // anchor.
        return lying(e) ? liveOrigin(e) : e.position();
    }

    public static long liveAt(Entity e) {
        Long at = LIVE_AT.get(e);
        // Long.MIN_VALUE stands for never set, so any time comparison treats it as oldest.
        return at == null ? Long.MIN_VALUE : at;
    }

    public static boolean liveFresh(Entity e) {
        Long at = LIVE_AT.get(e);
        // Fresh means set no more than LIVE_FRESH_TICKS ago by game time.
        return at != null && e.level().getGameTime() - at <= LIVE_FRESH_TICKS;
    }

    /** How much to grow live boxes for a shot, more for a faster body. */
    public static double liveSlack(Entity e) {
        var f = FLIGHTS.get(e);
        // Without a flight, only SHOT_GRACE is added; a moving body adds one tick of its travel,
        // capped at MAX_SHOT_SLACK.
        return f == null ? SHOT_GRACE : Math.min(MAX_SHOT_SLACK, SHOT_GRACE + f.perTick.length() * SHOT_LEAD_TICKS);
    }

    public static List<WorldBox> grown(List<WorldBox> boxes, double by) {
        var out = new ArrayList<WorldBox>(boxes.size());
        for (var b : boxes) {
            // Adds the same margin to every half-size. The centre vector and rotation are passed
            // on as the same instances, not copied.
            out.add(new WorldBox(b.region(), b.center(), new Vector3d(b.half()).add(by, by, by), b.rot()));
        }
        return out;
    }

    /** A lying shape with thin boxes thickened; empty when it is far too small for the body. */
    public static List<Box> liveShape(List<Box> boxes, float width, float height) {
        // The lying flag loosens sanitize's limits, because the body may lie along any horizontal
        // axis.
        var ok = sanitize(boxes, width, height, true);
        var out = new ArrayList<Box>(ok.size());
        double vol = 0;
        for (var b : ok) {
            // Each half-size is raised to at least MIN_LIVE_HALF before the volume is summed.
            var c = new Box(b.region(), b.cx(), b.cy(), b.cz(), Math.max(MIN_LIVE_HALF, b.hx()),
                    Math.max(MIN_LIVE_HALF, b.hy()), Math.max(MIN_LIVE_HALF, b.hz()), b.qx(), b.qy(), b.qz(), b.qw());
            vol += 8.0 * c.hx() * c.hy() * c.hz();
            out.add(c);
        }
        // The width²·height of the standing body. For 0.6 by 1.8 that is 0.648, so a thickened
        // total under 0.052 returns an empty list.
        double standing = (double) width * width * height;
        return !out.isEmpty() && !(vol < MIN_LIVE_SHARE * standing) ? out : List.of();
    }

    /** Highest point of the live shape above its origin, or NaN without one. */
    public static double liveTop(Entity entity) {
        var boxes = LIVE.get(entity);
        if (boxes == null || boxes.isEmpty()) return Double.NaN;
        // Adds the largest half-size rather than the rotated vertical extent, so the top can be
        // overstated for a tilted box.
        double top = -Double.MAX_VALUE;
        for (var b : boxes) {
            top = Math.max(top, b.cy() + Math.max(b.hx(), Math.max(b.hy(), b.hz())));
        }
        return top;
    }

    /** Volume-weighted centre of the fresh live head, in the world. */
    @Nullable
    public static Vec3 liveHead(Entity entity) {
        var boxes = LIVE.get(entity);
        // A stored but stale live shape yields null.
        if (boxes == null || !liveFresh(entity)) return null;
        double x = 0, y = 0, z = 0, vol = 0;
        for (var b : boxes) {
            if (b.region() == BodyRegion.HEAD) {
                double v = b.volume();
                x += b.cx() * v;
                y += b.cy() * v;
                z += b.cz() * v;
                vol += v;
            }
        }
        if (vol <= 0) return null;
        // Live offsets are relative to liveOrigin, so the head follows the extrapolated anchor.
        return liveOrigin(entity).add(x / vol, y / vol, z / vol);
    }

    /**
     * Clears all four per-entity maps, including the posed shape.
     */
    public static void clearLive(Entity entity) {
        LIVE.remove(entity);
        LIVE_AT.remove(entity);
        FLIGHTS.remove(entity);
        POSED.remove(entity);
    }

    private static List<Box> sanitize(List<Box> boxes, float width, float height, boolean lyingDown) {
        // No part reach, so only the type's size sets the limits.
        return sanitize(boxes, width, height, lyingDown, 0.0);
    }

    static List<Box> sanitize(List<Box> boxes, float width, float height, boolean lyingDown, double partReach) {
        return sanitize(boxes, width, height, lyingDown, partReach, 0.0);
    }

    /** The boxes that are valid and lie within reach of the body, at most MAX_BOXES. */
    static List<Box> sanitize(List<Box> boxes, float width, float height, boolean lyingDown, double partSide,
            double partUp) {
        // Fixed slack: how far limbs, and any box while lying, may stray beyond the body, and how
        // far below the feet any centre may sit.
        double margin = 0.75;
        // Standing head and torso boxes may reach neckReach beyond the body; a lying shape uses
        // the plain margin for every region.
        double neck = lyingDown ? margin : neckReach(height);
        // The largest half-size allowed; width 0.6 and height 1.8 give 0.9 + 0.5 = 1.4.
        double maxHalf = Math.max(width, height) * 0.5 + 0.5;
        double sideParts = partSide > 0 ? partSide * PART_REACH_GROWTH + PART_REACH_SLACK : 0;
        double upParts = partUp > 0 ? partUp * PART_REACH_GROWTH + PART_REACH_SLACK : 0;
        // The centre limit for valid is never below 6. With height 1.8 it is max(6, 3.8) = 6; a
        // part reach of 4 lifts it to 6.5.
        double sane = Math.max(SANE_REACH, Math.max(Math.max(width, height) + 2.0, Math.max(sideParts, upParts)));
        var ok = new ArrayList<Box>();
        for (var b : boxes) {
            // Limbs and other regions may reach only the margin; head and torso may reach the neck
            // distance.
            double reach = b.region() != BodyRegion.HEAD && b.region() != BodyRegion.TORSO ? margin : neck;
            // A standing shape is bounded sideways by half its width plus the reach. A lying shape
            // may extend its full length plus the margin in x or z. A positive part reach can
            // widen either bound.
            double side = Math.max(sideParts, lyingDown ? Math.max(width, height) + margin : width * 0.5 + reach);
            double top = Math.max(upParts, lyingDown ? Math.max(width, height) + margin : height + reach);
            // Once MAX_BOXES are kept, later boxes are skipped. valid gets a half-size limit of at
            // least 4, and the checks after it tighten that to maxHalf.
            if (ok.size() < MAX_BOXES && b.valid(sane, Math.max(4.0, maxHalf))
                    && Math.abs(b.cx()) <= side && Math.abs(b.cz()) <= side
                    && b.cy() >= -margin && b.cy() <= top
                    && b.hx() <= maxHalf && b.hy() <= maxHalf && b.hz() <= maxHalf) {
                ok.add(b);
            }
        }
        return ok;
    }

    static double neckReach(double height) {
        // Reach of head and torso at least 0.75, growing with height; height 2.0 gives 1.2.
        return Math.max(0.75, height * NECK_REACH_SHARE);
    }

    public static boolean lying(Entity e) {
        // Any one of these down states counts: knocked down, crippled, crawling, or a player whose
        // legs have put the body down.
        return Knockdowns.isDowned(e) || Crippled.isCrippled(e) || Combat.isCrawling(e)
                || e instanceof Player p && LegCrawl.bodyDown(p);
    }

    /** The entity's boxes in the world: drawn, live, posed or standing, whichever applies. */
    @Nullable
    public static List<WorldBox> boxes(LivingEntity e) {
        // On the client, the provider wins whenever it returns a list; a null result falls through
        // to the stored shapes.
        if (e.level().isClientSide()) {
            var provider = clientBoxes;
            var exact = provider == null ? null : provider.apply(e);
            if (exact != null) return exact;
        }
        if (lying(e)) {
            // Live shapes are served on the server only, so a lying entity on the client gets null
            // when the provider yields nothing.
            var live = e.level().isClientSide() ? null : LIVE.get(e);
            if (live == null) return null;
            var out = new ArrayList<WorldBox>(live.size());
            var from = liveOrigin(e);
            for (var b : live) {
                // Live offsets are added to the origin as they are: no scale and no yaw, because
                // they were measured in place.
                out.add(new WorldBox(b.region(), new Vector3d(from.x + b.cx(), from.y + b.cy(), from.z + b.cz()),
                        new Vector3d(b.hx(), b.hy(), b.hz()),
                        new Quaterniond(b.qx(), b.qy(), b.qz(), b.qw()).normalize()));
            }
            return out;
        }
        var posed = e.level().isClientSide() ? null : POSED.get(e);
        // Poses are served on the server only, and only within POSED_FRESH_TICKS of being set.
        if (posed != null && e.level().getGameTime() - posed.tick() <= POSED_FRESH_TICKS) {
            // Placed at scale 1 with only the body yaw and no turning set, because posedMatch
            // compared the pose against the type shape already multiplied by the entity's scale.
            var drawn = place(posed.boxes(), null, e.getX(), e.getY(), e.getZ(), e.yBodyRot * 0.017453292F,
                    0.0, 1.0);
            // Every type box was matched by the pose, so the drawn boxes alone are the body.
            if (posed.missing().length == 0) return drawn;
            // Parts the pose did not show come from the upright shape.
            var upright = standing(e, true);
            // The upright shape fills gaps only when its length equals the recorded typeSize, so
            // the missing indices still point at the right boxes.
            return withMissing(drawn, upright != null && upright.size() == posed.typeSize() ? upright : null,
                    posed.missing(), Combat.lostLimbs(e));
        }
        // Neither drawn, live nor posed applies, so the upright type shape with lean is used.
        return standing(e, true);
    }

    /** The type's shape placed upright at the entity, optionally leaning as it stands. */
    @Nullable
    public static List<WorldBox> standing(LivingEntity e, boolean lean) {
        boolean player = e instanceof Player;
        // Players always use PLAYER_SHAPE, without a turning set, so only the head region yaws.
        var type = player ? PLAYER_SHAPE : TYPES.get(e.getType());
        var turning = player ? null : TURNING.get(e.getType());
        if (type == null && !player) {
            // A type with no catalog shape falls back to the vanilla estimate and its turning set.
            type = ShapeEstimates.vanilla(e.getType());
            turning = ShapeEstimates.turning(e.getType());
        }
        if (type == null) return null;
        var by = lean ? leanOf(e) : null;
        // A player gets boxes here only while leaning, in the standing pose and not riding;
        // otherwise the result is null.
        if (player && (by == null || e.getPose() != Pose.STANDING || e.isPassenger())) return null;
        // Players scale by their own scale times body size; other entities use ShapeScale.
        double s = player ? e.getScale() * BodySize.scale(e) : ShapeScale.of(e);
        // The sink is divided by the scale because leaned works in base units and place multiplies
        // by the scale afterwards. A sink of 0.2 at scale 2 becomes 0.1, then 0.2 once placed.
        if (by != null) type = leaned(type, by[0], by[1], by[2] / s, by[3]);
        // Degrees to radians.
        double yaw = e.yBodyRot * 0.017453292F;
        // Head yaw relative to the body, wrapped into [−180, 180); a head at 10° over a body at
        // 350° gives 20°, then radians.
        double headYaw = Mth.wrapDegrees(e.getYHeadRot() - e.yBodyRot) * 0.017453292F;
        return place(type, turning, e.getX(), e.getY(), e.getZ(), yaw, headYaw, headPitch(e, e.getXRot()), s);
    }

    @Nullable
    public static List<WorldBox> local(EntityType<?> type, double headYaw, double scale) {
        // No head pitch.
        return local(type, headYaw, 0.0, scale);
    }

    /** The type's shape placed at the origin, facing the default way. */
    @Nullable
    public static List<WorldBox> local(EntityType<?> type, double headYaw, double headPitch, double scale) {
        // Uses the catalog only; unlike standing, there is no estimate fallback.
        var boxes = TYPES.get(type);
        return boxes == null ? null : place(boxes, TURNING.get(type), 0.0, 0.0, 0.0, 0.0, headYaw, headPitch, scale);
    }

    /** Head pitch in radians for bipeds; small pitches count as none. */
    public static double headPitch(Entity e, float xRot) {
        // Only bipeds nod. A pitch under half a degree, or one that is not finite, counts as none.
        if (Float.isFinite(xRot) && !(Math.abs(xRot) < 0.5F) && BodyPlans.forEntity(e) == BodyPlan.BIPED) {
            // Clamped to ±90° and converted to radians.
            return Mth.clamp(xRot, -90.0F, 90.0F) * 0.017453292F;
        }
        return 0.0;
    }

    /** The shape with its turning boxes pitched about the neck. */
    public static List<Box> nodded(List<Box> boxes, double pitch) {
        // Zero pitch or an empty list returns the same instance.
        if (pitch == 0.0 || boxes.isEmpty()) return boxes;
        var turning = Turning.of(boxes);
        var neck = neck(boxes, turning);
        // With no turning boxes there is no neck to pitch about.
        if (neck == null) return boxes;
        // The nod is a rotation about the local x axis by the pitch.
        var nod = new Quaterniond().fromAxisAngleRad(1.0, 0.0, 0.0, pitch);
        var out = new ArrayList<Box>(boxes.size());
        for (int i = 0; i < boxes.size(); i++) {
            var b = boxes.get(i);
            if (!turning.turns()[i]) {
                out.add(b);
            } else {
                // The centre is rotated about the neck point, then moved back.
                var c = nod.transform(new Vector3d(b.cx() - neck[0], b.cy() - neck[1], b.cz() - neck[2]))
                        .add(neck[0], neck[1], neck[2]);
                // The nod is applied on top of the box's own normalized rotation.
                var q = new Quaterniond(nod).mul(new Quaterniond(b.qx(), b.qy(), b.qz(), b.qw()).normalize());
                out.add(new Box(b.region(), (float) c.x, (float) c.y, (float) c.z, b.hx(), b.hy(), b.hz(),
                        (float) q.x, (float) q.y, (float) q.z, (float) q.w));
            }
        }
        return out;
    }

    /** Volume-weighted bottom centre of the turning boxes, or null when none turn. */
    @Nullable
    static double[] neck(List<Box> boxes, @Nullable Turning turning) {
        double bottom = 0, hx = 0, hz = 0, vol = 0;
        var down = new Vector3d();
        for (int i = 0; i < boxes.size(); i++) {
            var b = boxes.get(i);
            // Without a turning set, or for an index past its flags, head boxes alone count as
            // turning; place uses the same rule.
            boolean turns = turning != null && i < turning.turns().length ? turning.turns()[i]
                    : b.region() == BodyRegion.HEAD;
            if (turns) {
                // The tiny floor keeps the weights positive, so the mean stays defined.
                double v = Math.max(1e-09, b.volume());
                // Rotating (0, −hy, 0) by the box's rotation finds the centre of its bottom face.
                // An unrotated head at cy 1.64 with half-height 0.23 has its bottom at 1.41.
                new Quaterniond(b.qx(), b.qy(), b.qz(), b.qw()).normalize().transform(down.set(0.0, -b.hy(), 0.0));
                bottom += v * (b.cy() + down.y);
                hx += v * (b.cx() + down.x);
                hz += v * (b.cz() + down.z);
                vol += v;
            }
        }
        // Null when nothing turns, so callers skip the nod.
        if (vol <= 0) return null;
        return new double[]{hx / vol, bottom / vol, hz / vol};
    }

    /**
     * Weakly keyed like LIVE, and served by boxes only while fresh.
     */
    private static final Map<Entity, Posed> POSED = Collections.synchronizedMap(EntityKeys.weakMap());
    static final int POSED_FRESH_TICKS = 10;
    static final double POSED_REACH_SHARE = 0.5;
    /**
     * posedMatch accepts a match within (0.5·height + 0.25), or the part reach if larger, times
     * the scale; height 1.8 at scale 1 gives 1.15.
     */
    static final double POSED_SLACK = 0.25;
    /**
     * Absolute part of the sameSize tolerance; sameSize adds 10% of the measured size.
     */
    static final double POSED_SIZE_TOLERANCE = 0.02;
    private static final float PX = 0.05859375F;

    /** A drawn pose, the game time it was set, and the type boxes it did not show. */
    private record Posed(List<Box> boxes, long tick, int[] missing, int typeSize) {}

    /** Client-side pick against bodies held elsewhere. */
    @FunctionalInterface
    public interface HeldPick {
        /**
         * Returns null when no held body is hit; refine then keeps its own result.
         */
        @Nullable
        EntityHitResult pick(@Nullable Entity shooter, Vec3 from, Vec3 to, double reach);
    }

    /** Record a drawn pose of a standing entity when it matches its type's shape. */
    public static void setPosed(LivingEntity e, List<Box> boxes) {
        // Matches against the catalog shape, or the vanilla estimate when the type has none.
        var type = TYPES.get(e.getType());
        if (type == null) type = ShapeEstimates.vanilla(e.getType());
        // Players, lying entities, empty lists, and types with neither a shape nor an estimate get
        // no pose.
        int[] match = !boxes.isEmpty() && type != null && !lying(e) && !(e instanceof Player)
                ? posedMatch(type, boxes, ShapeScale.of(e), e.getType().getHeight(), PartHits.partReach(e.getType()))
                : null;
        // A failed match also removes any earlier pose, so stale drawn boxes are not served.
        if (match == null) {
            POSED.remove(e);
            return;
        }
        // List.copyOf gives an unmodifiable copy, so later changes to the caller's list do not
        // reach the stored pose.
        var ok = List.copyOf(boxes);
        // The missing indices refer to the list used for matching; typeSize lets boxes check that
        // the upright list still lines up with them.
        POSED.put(e, new Posed(ok, e.level().getGameTime(), unmatched(type.size(), match), type.size()));
        // The pose can stick out farther than the type shape, so the search widens to cover it.
        widenSearch(reachPast(ok, e.getBbWidth(), e.getBbHeight()));
    }

    public static boolean posedFresh(Entity e) {
        var p = POSED.get(e);
        // Fresh means set no more than POSED_FRESH_TICKS ago.
        return p != null && e.level().getGameTime() - p.tick() <= POSED_FRESH_TICKS;
    }

    static List<Box> posedShape(List<Box> type, List<Box> posed, double scale, double height) {
        return posedShape(type, posed, scale, height, 0.0);
    }

    static List<Box> posedShape(List<Box> type, List<Box> posed, double scale, double height, double partReach) {
        // Returns a copy of the pose when it matches, else an empty list.
        return posedMatch(type, posed, scale, height, partReach) == null ? List.of() : new ArrayList<>(posed);
    }

    /**
     * For each posed box, the index of the nearest unused type box of the same
     * region and size; null when any posed box is invalid or has no match in reach.
     */
    @Nullable
    static int[] posedMatch(List<Box> type, List<Box> posed, double scale, double height, double partReach) {
        // A pose with more boxes than the type cannot match one-to-one; a scale that is not
        // positive, or NaN, also fails.
        if (posed.isEmpty() || posed.size() > Math.min(type.size(), MAX_BOXES) || !(scale > 0)) return null;
        // The match distance scales with the entity, as the type shape is multiplied by scale
        // below.
        double reach = Math.max(POSED_REACH_SHARE * height + POSED_SLACK, partReach) * scale;
        var used = new boolean[type.size()];
        var out = new int[posed.size()];
        for (int k = 0; k < posed.size(); k++) {
            var p = posed.get(k);
            // The squared quaternion norm must lie between 0.5 and 1.5, so a badly scaled rotation
            // rejects the pose.
            double qq = p.qx() * p.qx() + p.qy() * p.qy() + p.qz() * p.qz() + p.qw() * p.qw();
            // The limits grow with the scale but never shrink below their scale-1 values.
            if (!p.valid(Math.max(SANE_REACH, height + 2.0 + partReach) * Math.max(1.0, scale),
                    4.0 * Math.max(1.0, scale)) || qq < 0.5 || qq > 1.5) return null;
            int best = -1;
            double bestD = Double.MAX_VALUE;
            // Greedy: each posed box in turn claims the nearest unused type box of the same region
            // and similar size. An earlier box can claim the one a later box needed, which makes
            // the whole match fail.
            for (int i = 0; i < type.size(); i++) {
                var t = type.get(i);
                if (!used[i] && t.region() == p.region() && sameSize(t.hx() * scale, p.hx())
                        && sameSize(t.hy() * scale, p.hy()) && sameSize(t.hz() * scale, p.hz())) {
                    double dx = p.cx() - t.cx() * scale;
                    double dy = p.cy() - t.cy() * scale;
                    double dz = p.cz() - t.cz() * scale;
                    double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    if (d < bestD) {
                        bestD = d;
                        best = i;
                    }
                }
            }
            // No candidate, or a nearest one beyond reach, rejects the whole pose.
            if (best < 0 || bestD > reach) return null;
            used[best] = true;
            out[k] = best;
        }
        return out;
    }

    /** Indices below typeSize that the match does not use. */
    static int[] unmatched(int typeSize, int[] match) {
        // Out-of-range entries are ignored. typeSize 5 with match {0, 2} gives {1, 3, 4}.
        var used = new boolean[typeSize];
        for (int m : match) {
            if (m >= 0 && m < typeSize) used[m] = true;
        }
        int n = 0;
        for (boolean u : used) n += u ? 0 : 1;
        var out = new int[n];
        int k = 0;
        for (int i = 0; i < typeSize; i++) {
            if (!used[i]) out[k++] = i;
        }
        return out;
    }

    /** The drawn boxes plus the missing upright ones, leaving out lost limbs. */
    public static List<WorldBox> withMissing(List<WorldBox> drawn, @Nullable List<WorldBox> upright, int[] missing,
            int lostLimbs) {
        // Nothing missing, or no usable upright list, returns drawn as the same instance.
        if (missing.length == 0 || upright == null) return drawn;
        var out = new ArrayList<WorldBox>(drawn.size() + missing.length);
        out.addAll(drawn);
        for (int i : missing) {
            // A missing index is added only when it lies in range and its region's bit is clear in
            // the lost-limb mask.
            if (i >= 0 && i < upright.size() && (lostLimbs & upright.get(i).region().bit()) == 0) {
                out.add(upright.get(i));
            }
        }
        return out;
    }

    private static boolean sameSize(double measured, double drawn) {
        // For a measured half-size of 0.3, the drawn size may differ by up to 0.02 + 0.03 = 0.05.
        return Math.abs(measured - drawn) <= POSED_SIZE_TOLERANCE + 0.1 * measured;
    }

    /** Pitch, roll, sink and tip of a standing biped's stance, or null when it stands straight. */
    @Nullable
    static double[] leanOf(LivingEntity e) {
        // Only living, awake, standing bipeds lean.
        if (!e.isAlive() || e.isSleeping() || lying(e) || BodyPlans.forEntity(e) != BodyPlan.BIPED) return null;
        var lean = meanLean(Wounded.stanceOf(e));
        Stumps.Stance s = Combat.stance(e);
        double sink = 0, tip = 0;
        if (s.any()) {
            // Dip and roll come from Stumps for the current stance; the roll uses a quarter of the
            // bounding-box width.
            double dip = Stumps.dip(s, 0.0, 0.0);
            sink = s.drop() + dip;
            tip = Stumps.roll(s, dip, e.getBbWidth() * 0.25);
        }
        // Returns null for an effectively straight stance, so standing skips leaned entirely.
        if (Math.abs(lean[0]) + Math.abs(lean[1]) < 0.001 && sink < 0.001 && Math.abs(tip) < 0.0001) return null;
        return new double[]{lean[0], lean[1], sink, tip};
    }

    /** Pitch and roll for a stance bit set; bits 4 and 8 pick the limping side. */
    static double[] meanLean(int stance) {
        // Bit 1 adds 0.5 rad of pitch and bit 2 adds 0.1; both together give 0.6.
        double pitch = 0, roll = 0;
        if ((stance & 1) != 0) pitch += 0.5;
        if ((stance & 2) != 0) pitch += 0.1;
        // Mask 0xc covers bits 4 and 8. With both set, side is 0, so there is no roll, but the
        // limp pitch is still added.
        int limp = stance & 0xc;
        if (limp != 0) {
            double side = limp == 8 ? 1.0 : limp == 4 ? -1.0 : 0.0;
            // The roll has a fixed size; only its sign depends on the limping side.
            roll += 0.10185916357881303 * side;
            pitch += 0.08;
        }
        return new double[]{pitch, roll};
    }

    /** The shape leaned about the hips (legs stay), then tipped and sunk as a whole. */
    static List<Box> leaned(List<Box> boxes, double pitch, double roll, double sink, double tip) {
        // The hips are found from the biggest torso box.
        Box body = null;
        for (var b : boxes) {
            if (b.region() == BodyRegion.TORSO
                    && (body == null || b.hx() * b.hy() * b.hz() > body.hx() * body.hy() * body.hz())) {
                body = b;
            }
        }
        // The hip point is the centre of the biggest torso box lowered by its vertical extent;
        // with no torso it is the origin.
        var hips = body == null ? new Vector3d()
                : new Vector3d(body.cx(), body.cy() - Turning.extents(body)[1], body.cz());
        // Pitch and roll become one rotation about the axis (pitch, 0, roll), normalized, by their
        // combined size. Pitch 0.3 and roll 0.4 give 0.5 rad about (0.6, 0, 0.8).
        double angle = Math.sqrt(pitch * pitch + roll * roll);
        var lean = angle < 1e-09 ? new Quaterniond()
                : new Quaterniond().fromAxisAngleRad(pitch / angle, 0.0, roll / angle, angle);
        // The tip is a roll about the z axis through the origin, applied to every box, legs
        // included.
        var stumps = new Quaterniond().rotationZ(-tip);
        var out = new ArrayList<Box>(boxes.size());
        for (var b : boxes) {
            var c = new Vector3d(b.cx(), b.cy(), b.cz());
            var q = new Quaterniond(b.qx(), b.qy(), b.qz(), b.qw()).normalize();
            // Legs stay planted; every other box swings about the hips.
            if (!b.region().isLeg()) {
                lean.transform(c.sub(hips)).add(hips);
                q = new Quaterniond(lean).mul(q);
            }
            stumps.transform(c);
            q = new Quaterniond(stumps).mul(q);
            // The sink lowers every box by the same amount after tipping.
            out.add(new Box(b.region(), (float) c.x, (float) (c.y - sink), (float) c.z, b.hx(), b.hy(), b.hz(),
                    (float) q.x, (float) q.y, (float) q.z, (float) q.w));
        }
        return out;
    }

    /**
     * A fixed six-box biped shape with all boxes unrotated and left parts on positive x, matching
     * plausibleType's side rule; standing uses it for players and manShape for any entity.
     */
    static final List<Box> PLAYER_SHAPE = List.of(
            new Box(BodyRegion.HEAD, 0.0F, 1.640625F, 0.0F, 0.234375F, 0.234375F, 0.234375F,
                    0.0F, 0.0F, 0.0F, 1.0F),
            new Box(BodyRegion.TORSO, 0.0F, 1.0546875F, 0.0F, 0.234375F, 0.3515625F, 0.1171875F,
                    0.0F, 0.0F, 0.0F, 1.0F),
            new Box(BodyRegion.RIGHT_ARM, -0.3515625F, 1.0546875F, 0.0F, 0.1171875F, 0.3515625F, 0.1171875F,
                    0.0F, 0.0F, 0.0F, 1.0F),
            new Box(BodyRegion.LEFT_ARM, 0.3515625F, 1.0546875F, 0.0F, 0.1171875F, 0.3515625F, 0.1171875F,
                    0.0F, 0.0F, 0.0F, 1.0F),
            new Box(BodyRegion.RIGHT_LEG, -0.1171875F, 0.3515625F, 0.0F, 0.1171875F, 0.3515625F, 0.1171875F,
                    0.0F, 0.0F, 0.0F, 1.0F),
            new Box(BodyRegion.LEFT_LEG, 0.1171875F, 0.3515625F, 0.0F, 0.1171875F, 0.3515625F, 0.1171875F,
                    0.0F, 0.0F, 0.0F, 1.0F));
    /**
     * refine consults this on the client only, and lets it replace the result whenever it reports
     * a hit.
     */
    public static volatile HeldPick heldBodies;

    /** The player shape placed at the entity, sized to it. */
    public static List<WorldBox> manShape(LivingEntity e) {
        // Players use their own scale times body size; other entities use ShapeScale with a fixed
        // divisor.
        double s = e instanceof Player ? e.getScale() * BodySize.scale(e) : ShapeScale.of(e) / 0.9375;
        // No head yaw and no turning set, so only the body yaw turns the boxes.
        return place(PLAYER_SHAPE, null, e.getX(), e.getY(), e.getZ(), e.yBodyRot * 0.017453292F, 0.0, s);
    }

    static List<WorldBox> place(List<Box> type, @Nullable Turning turning, double x, double y, double z, double yaw,
            double headYaw, double scale) {
        // No head pitch.
        return place(type, turning, x, y, z, yaw, headYaw, 0.0, scale);
    }

    /** Place a shape in the world: nod and turn the head boxes, scale, turn by the body yaw, move to (x, y, z). */
    static List<WorldBox> place(List<Box> type, @Nullable Turning turning, double x, double y, double z, double yaw,
            double headYaw, double headPitch, double scale) {
        // A rotation about the vertical axis by the negated body yaw.
        var turn = new Quaterniond().rotationY(-yaw);
        var headTurn = new Quaterniond().rotationY(-headYaw);
        // The neck is worked out only when there is a pitch; without one, nod stays null and no
        // box is pitched.
        var neck = headPitch != 0.0 ? neck(type, turning) : null;
        var nod = neck != null ? new Quaterniond().fromAxisAngleRad(1.0, 0.0, 0.0, headPitch) : null;
        var out = new ArrayList<WorldBox>(type.size());
        for (int i = 0; i < type.size(); i++) {
            var b = type.get(i);
            boolean turns = turning != null && i < turning.turns().length ? turning.turns()[i]
                    : b.region() == BodyRegion.HEAD;
            var local = new Vector3d(b.cx(), b.cy(), b.cz());
            // The order matters: nod about the neck, then yaw about the pivot, then scale, body
            // yaw and move. Both the neck and the pivot are in base units, so they must be applied
            // before scaling.
            if (turns && nod != null) {
                local.sub(neck[0], neck[1], neck[2]);
                nod.transform(local);
                local.add(neck[0], neck[1], neck[2]);
            }
            if (turns && turning != null && headYaw != 0.0) {
                // The head yaw pivots in the horizontal plane about the Turning pivot; y is left
                // unchanged.
                local.sub(turning.pivotX(), 0.0, turning.pivotZ());
                headTurn.transform(local);
                local.add(turning.pivotX(), 0.0, turning.pivotZ());
            }
            // Scaling in the local frame before the body yaw makes the shape grow about the
            // entity's feet.
            var c = turn.transform(local.mul(scale)).add(x, y, z);
            var q = new Quaterniond(b.qx(), b.qy(), b.qz(), b.qw()).normalize();
            if (turns && nod != null) q = new Quaterniond(nod).mul(q);
            // A turning box's rotation is body yaw, then head yaw, then nod, then its own; other
            // boxes get body yaw times their own.
            q = turns ? new Quaterniond(turn).mul(headTurn).mul(q) : new Quaterniond(turn).mul(q);
            // Half-sizes are scaled like the centres.
            out.add(new WorldBox(b.region(), c, new Vector3d(b.hx(), b.hy(), b.hz()).mul(scale), q));
        }
        return out;
    }

    /** The point on any box closest to p, or null for no boxes. */
    @Nullable
    public static Vec3 closestPoint(List<WorldBox> boxes, Vec3 p) {
        // Each box brings the point into its own frame, clamps it to the half-sizes, and measures
        // the distance there. Rotation keeps distances, so the nearest local point is also the
        // nearest in the world.
        var inv = new Quaterniond();
        var l = new Vector3d();
        Vec3 best = null;
        double bestD = Double.MAX_VALUE;
        for (var b : boxes) {
            b.rot().conjugate(inv);
            inv.transform(l.set(p.x, p.y, p.z).sub(b.center()));
            var c = new Vector3d(Math.max(-b.half().x, Math.min(b.half().x, l.x)),
                    Math.max(-b.half().y, Math.min(b.half().y, l.y)), Math.max(-b.half().z, Math.min(b.half().z, l.z)));
            double d = c.distanceSquared(l);
            if (d < bestD) {
                bestD = d;
                // The clamped point is turned back into the world only for a new best.
                b.rot().transform(c).add(b.center());
                best = new Vec3(c.x, c.y, c.z);
            }
        }
        // A point inside a box returns itself, at distance zero.
        return best;
    }

    /** Closest point on the entity's boxes, else on its bounding box. */
    public static Vec3 closestOnBody(LivingEntity e, Vec3 p) {
        // An empty or missing shape falls back to the bounding box.
        var boxes = boxes(e);
        var onParts = boxes != null && !boxes.isEmpty() ? closestPoint(boxes, p) : null;
        if (onParts != null) return onParts;
        // The bounding-box fallback clamps each coordinate to its faces.
        var box = e.getBoundingBox();
        return new Vec3(Math.max(box.minX, Math.min(box.maxX, p.x)), Math.max(box.minY, Math.min(box.maxY, p.y)),
                Math.max(box.minZ, Math.min(box.maxZ, p.z)));
    }

    public static boolean contains(List<WorldBox> boxes, Vec3 p) {
        var inv = new Quaterniond();
        var l = new Vector3d();
        for (var b : boxes) {
            b.rot().conjugate(inv);
            // The point is brought into each box's frame; being on a face counts as inside.
            inv.transform(l.set(p.x, p.y, p.z).sub(b.center()));
            if (Math.abs(l.x) <= b.half().x && Math.abs(l.y) <= b.half().y && Math.abs(l.z) <= b.half().z) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    public static Hit trace(LivingEntity e, Vec3 origin, Vec3 dir, double maxDistance, boolean noHead) {
        // Null when the entity has no boxes of any kind; an empty list traces to no hit.
        var boxes = boxes(e);
        return boxes == null ? null : trace(boxes, origin, dir, maxDistance, noHead);
    }

    /** Trace the entity's boxes, or only a guessed head when it has none. */
    @Nullable
    public static Hit traceOrGuess(LivingEntity e, Vec3 origin, Vec3 dir, double maxDistance, boolean noHead) {
        // A null shape, not an empty one, falls back to the guessed head.
        var boxes = boxes(e);
        if (boxes != null) return trace(boxes, origin, dir, maxDistance, noHead);
        // With noHead set, there is nothing left to guess.
        var head = noHead ? null : ShapeEstimates.guessedHead(e);
        return head == null ? null : trace(List.of(head), origin, dir, maxDistance, false);
    }

    /** Nearest box the ray enters within maxDistance. */
    @Nullable
    public static Hit trace(List<WorldBox> boxes, Vec3 origin, Vec3 dir, double maxDistance, boolean noHead) {
        // The direction is normalized, so distances and maxDistance are in blocks whatever the
        // length of dir.
        double len = dir.length();
        if (len < 1e-09) return null;
        var o = new Vector3d(origin.x, origin.y, origin.z);
        var d = new Vector3d(dir.x / len, dir.y / len, dir.z / len);
        // A hit must be strictly nearer than maxDistance, and then nearer than every box before
        // it.
        double best = maxDistance;
        WorldBox hit = null;
        var inv = new Quaterniond();
        for (var b : boxes) {
            if (noHead && b.region() == BodyRegion.HEAD) continue;
            b.rot().conjugate(inv);
            // Ray origin and direction are moved into the box's frame, so slab can treat the box
            // as axis-aligned.
            var lo = inv.transform(new Vector3d(o).sub(b.center()));
            var ld = inv.transform(new Vector3d(d));
            double t = slab(lo, ld, b.half());
            if (t >= 0.0 && t < best) {
                best = t;
                hit = b;
            }
        }
        if (hit == null) return null;
        // The hit point lies along the normalized direction at the best distance.
        return new Hit(new Vec3(o.x + d.x * best, o.y + d.y * best, o.z + d.z * best), hit.region(), best);
    }

    /** Region of the box nearest the point. */
    @Nullable
    public static BodyRegion regionAt(LivingEntity e, Vec3 point, boolean noHead) {
        // Null with no shape; with every box skipped by noHead, also null.
        var boxes = boxes(e);
        if (boxes == null) return null;
        BodyRegion best = null;
        double bestD = Double.MAX_VALUE;
        var inv = new Quaterniond();
        for (var b : boxes) {
            if (noHead && b.region() == BodyRegion.HEAD) continue;
            b.rot().conjugate(inv);
            var l = inv.transform(new Vector3d(point.x, point.y, point.z).sub(b.center()));
            // Per-axis distance outside the box, 0 inside, so any point within a box scores zero.
            double dx = Math.max(0.0, Math.abs(l.x) - b.half().x);
            double dy = Math.max(0.0, Math.abs(l.y) - b.half().y);
            double dz = Math.max(0.0, Math.abs(l.z) - b.half().z);
            double dist = dx * dx + dy * dy + dz * dz;
            // Squared distances are compared; on a tie, such as a point inside two boxes, the
            // earlier box wins.
            if (dist < bestD) {
                bestD = dist;
                best = b.region();
            }
        }
        return best;
    }

    /** Distance from the point to the nearest box of that region; infinite when there is none. */
    public static double distanceTo(List<WorldBox> boxes, Vec3 point, BodyRegion region) {
        // Stays infinite when no box of that region exists.
        double best = Double.POSITIVE_INFINITY;
        var inv = new Quaterniond();
        for (var b : boxes) {
            if (b.region() != region) continue;
            b.rot().conjugate(inv);
            var l = inv.transform(new Vector3d(point.x, point.y, point.z).sub(b.center()));
            double dx = Math.max(0.0, Math.abs(l.x) - b.half().x);
            double dy = Math.max(0.0, Math.abs(l.y) - b.half().y);
            double dz = Math.max(0.0, Math.abs(l.z) - b.half().z);
            best = Math.min(best, Math.sqrt(dx * dx + dy * dy + dz * dz));
        }
        return best;
    }

    /** Entry distance of a ray into an axis-aligned box of half-size h, 0 from inside, -1 on a miss. */
    private static double slab(Vector3d o, Vector3d d, Vector3d h) {
        // Slab method: narrow [tMin, tMax] axis by axis to the part of the ray inside all three
        // slabs.
        double tMin = -Double.MAX_VALUE;
        double tMax = Double.MAX_VALUE;
        for (int a = 0; a < 3; a++) {
            double oa = o.get(a);
            double da = d.get(a);
            double lo = -h.get(a);
            double hi = h.get(a);
            // A ray parallel to this axis misses unless its origin already lies between the two
            // faces.
            if (Math.abs(da) < 1e-12) {
                if (oa < lo || oa > hi) return -1.0;
            } else {
                double t1 = (lo - oa) / da;
                double t2 = (hi - oa) / da;
                // Entry is the latest near face, exit the earliest far face; once they cross, the
                // ray misses.
                tMin = Math.max(tMin, Math.min(t1, t2));
                tMax = Math.min(tMax, Math.max(t1, t2));
                if (tMin > tMax) return -1.0;
            }
        }
        // A box wholly behind the origin misses; from inside, the entry clamps to 0. Origin x −2
        // with direction +x into half-size 0.5 gives t1 1.5, t2 2.5, so 1.5.
        return tMax < 0.0 ? -1.0 : Math.max(tMin, 0.0);
    }

    /** Boxes of a lying player, when known. */
    @Nullable
    public static List<WorldBox> lyingPlayerParts(LivingEntity e) {
        // On the client, lying players qualify at once; on the server, only with a fresh live
        // shape.
        if (!(e instanceof Player) || !lying(e) || !(e.level().isClientSide() || liveFresh(e))) return null;
        var parts = boxes(e);
        // An empty shape counts as unknown.
        return parts != null && !parts.isEmpty() ? parts : null;
    }

    /** The bounding box cut down to lying height. */
    public static AABB lyingBox(Entity e) {
        var b = e.getBoundingBox();
        // Knockdowns supplies the lying height; the box keeps its footprint and is cut only from
        // the top.
        double h = Knockdowns.lyingHeight(e.getBbWidth(), e.getBbHeight());
        return new AABB(b.minX, b.minY, b.minZ, b.maxX, Math.min(b.maxY, b.minY + h), b.maxZ);
    }

    /** Trace a lying player's parts, then (server-side) the grown parts, then its lying box. */
    @Nullable
    public static Hit lyingPlayerHit(List<WorldBox> parts, LivingEntity e, Vec3 from, Vec3 seg, double len) {
        // Exact parts come first.
        var h = trace(parts, from, seg, len, false);
        if (h != null) return h;
        if (!e.level().isClientSide()) {
            // The server also tries parts grown by liveSlack to cover motion. The point is moved
            // back onto the nearest real part, while the grown trace's distance is kept.
            h = trace(grown(parts, liveSlack(e)), from, seg, len, false);
            if (h != null) {
                var on = closestPoint(parts, h.point());
                return new Hit(on != null ? on : h.point(), h.region(), h.distance());
            }
        }
        // A zero-length segment cannot be clipped.
        double l = seg.length();
        if (l < 1e-09) return null;
        var low = lyingBox(e);
        // The segment is rescaled to len, so tracing stops at the given length.
        var to = from.add(seg.scale(len / l));
        // Starting inside the lying box counts as a torso hit at distance 0.
        if (low.contains(from)) return new Hit(from, BodyRegion.TORSO, 0.0);
        return low.clip(from, to).map(p -> new Hit(p, BodyRegion.TORSO, from.distanceTo(p))).orElse(null);
    }

    /** Re-judge an entity hit along the segment against the living bodies' boxes near it. */
    @Nullable
    public static EntityHitResult refine(Level level, @Nullable Entity shooter, Vec3 from, Vec3 to, AABB area,
            Predicate<Entity> filter, @Nullable EntityHitResult current, double inflate) {
        // best is the distance other bodies must beat, and judged is the current target once it
        // has been re-traced as a lying player.
        var seg = to.subtract(from);
        double len = seg.length();
        // A degenerate segment keeps the current result.
        if (len < 1e-06) return current;
        double best = Double.MAX_VALUE;
        Entity judged = null;
        // A lying current target is re-traced and may become a miss. Any other target's inflated
        // bounding box sets the bar; if that box is not entered, the bar is the full length.
        if (current != null) {
            var ce = current.getEntity();
            var parts = ce instanceof LivingEntity cl ? lyingPlayerParts(cl) : null;
            if (parts != null) {
                judged = ce;
                var h = lyingPlayerHit(parts, (LivingEntity) ce, from, seg, len);
                current = h == null ? null : new EntityHitResult(ce, h.point());
                best = h == null ? Double.MAX_VALUE : h.distance();
            } else {
                var box = ce.getBoundingBox().inflate(inflate + ce.getPickRadius());
                Optional<Vec3> clip = box.clip(from, to);
                best = box.contains(from) ? 0.0 : clip.map(from::distanceTo).orElse(len);
            }
        }
        var result = current;
        // The area is inflated by searchReach so that shapes sticking out past their bounding
        // boxes are still found.
        var near = new ArrayList<Entity>(level.getEntities(shooter, area.inflate(searchReach), filter));
        if (BodySize.anyone(level.isClientSide())) {
            for (LivingEntity g : BodySize.sizedNear(level, area, searchReach, MAX_SIZED_SEARCH)) {
                // Sized bodies farther out are added unless already listed, or the shooter itself,
                // or filtered out.
                if (g != shooter && !near.contains(g) && filter.test(g)) near.add(g);
            }
        }
        for (var e : near) {
            // The judged target and the current entity are skipped; an entity sharing the
            // shooter's root vehicle is skipped unless canRiderInteract allows it.
            if (e instanceof LivingEntity living && e != judged && (current == null || e != current.getEntity())
                    && (shooter == null || e.getRootVehicle() != shooter.getRootVehicle() || e.canRiderInteract())) {
                var lying = lyingPlayerParts(living);
                // Each trace is capped at the best distance so far, so only strictly nearer hits
                // replace the result.
                var h = lying != null ? lyingPlayerHit(lying, living, from, seg, Math.min(len, best))
                        : traceOrGuess(living, from, seg, Math.min(len, best), false);
                // Once the original target was judged a miss, others fall back to their bounding box.
                if (h == null && lying == null && judged != null && current == null) {
                    // Inflated like the current target's box, so the fallback uses the same bar as
                    // the original pick.
                    var box = e.getBoundingBox().inflate(inflate + e.getPickRadius());
                    Optional<Vec3> clip = box.contains(from) ? Optional.of(from) : box.clip(from, to);
                    if (clip.isPresent()) {
                        h = new Hit(clip.get(), BodyRegion.TORSO, from.distanceTo(clip.get()));
                    }
                }
                // Ties keep the earlier result.
                if (h != null && h.distance() < best) {
                    best = h.distance();
                    result = new EntityHitResult(e, h.point());
                }
            }
        }
        // On the client, a held body hit within the best distance overrides every hit found above.
        var held = heldBodies;
        if (held != null && level.isClientSide()) {
            var body = held.pick(shooter, from, to, Math.min(len, best));
            if (body != null) result = body;
        }
        // Without a nearer hit, this is the re-judged current result, which may be null.
        return result;
    }
}
