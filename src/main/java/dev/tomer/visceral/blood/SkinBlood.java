/*
 * Keeps a coat of blood splats on each living body on the server. Blows, bleeding damage, pooled
 * blood and bare-fist contact all place splats through land, which sends each one to a worn piece
 * or to the skin coat. Each server tick washes the coats every WASH_TICKS ticks, closes old wounds
 * on healed bodies and drops empty coats. It then flushes changed coats: they are written to
 * persistent data and sent to trackers no more than once per SEND_TICKS. A coat is loaded from
 * persistent data the first time coat() asks for it. The static maps keyed by entity (COATS,
 * DIRTY, SENT, BLED, TOLD, SAME_BLOW, LOADED) must be kept in step whenever a coat is removed.
 */
package dev.tomer.visceral.blood;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.combat.WeaponBlood;
import dev.tomer.visceral.compat.create.CreateCompat;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.FallImpacts;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.hit.WeaponType;
import dev.tomer.visceral.net.BodyBloodPacket;
import dev.tomer.visceral.net.SkinBloodPacket;
import dev.tomer.visceral.platform.Dims;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDamageEvent;
import dev.tomer.visceral.remains.RemainsPose;
import dev.tomer.visceral.sync.SharedBodies;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3d;

public final class SkinBlood {
    /**
     * The persistent-data key that save writes and load reads. clean, wipe, washAll and save
     * remove it when the coat goes away or packs to nothing.
     */
    public static final String KEY = "VisceralSkinBlood";

    /** How often, in ticks, the coats are washed. */
    static final int WASH_TICKS = 10;

    /** Least ticks between two sends of one coat. */
    static final int SEND_TICKS = 10;

    /** What a wash in water keeps of a stain. */
    static final float WATER_KEEP = 0.4f;

    /** Rain keeps most of it. */
    static final float RAIN_KEEP = 0.93f;

    /** A splashing Create fan keeps about half. */
    static final float FAN_KEEP = 0.55f;

    /** Blood units given to the water per unit washed off. */
    static final float UNITS_PER_SPLAT = 0.03f;

    /** How far back along the ray the hull entry is looked for. */
    static final double REACH = 6.0;

    /**
     * The live coat of each body. A missing entry does not mean there is no saved coat; coat()
     * checks LOADED to decide whether to try persistent data first.
     */
    private static final Map<LivingEntity, SplatMath.Coat> COATS = EntityKeys.weakMap();

    /** Coats changed since they were last sent. */
    private static final Map<LivingEntity, Long> DIRTY = EntityKeys.weakMap();

    /** When each coat last went out. */
    private static final Map<LivingEntity, Long> SENT = EntityKeys.weakMap();

    /** The last tick blood was drawn on each subject. */
    private static final Map<LivingEntity, Long> BLED = EntityKeys.weakMap();

    /** How often bleeding damage may feed the wounds again. */
    static final int BLEED_EVERY = 100;

    /** Subjects already asked for their saved blood this session. */
    private static final Set<LivingEntity> LOADED = Collections.newSetFromMap(EntityKeys.weakMap());

    /**
     * Shared randomness for blast wound scatter, pooling and the seeds of sprayFrom. seedForTests
     * pins it; hit sprays use their own seed instead.
     */
    private static final Random RANDOM = new Random();

    /** Shot id of a blow that no projectile carried. */
    static final int NO_SHOT = Integer.MIN_VALUE;

    /** Severity from which a wound keeps bleeding. */
    static final float BLEEDS_FROM = 2f;

    /** How near two wounds of one tick count as the same spot. */
    static final float SAME_SPOT = 0.15f;

    /**
     * Holds only static state and methods; it is never instantiated.
     */
    private SkinBlood() {}

    public static boolean enabled() {
        return VisceralConfig.setting(VisceralConfig.COMMON.skinBlood);
    }

    /**
     * Every path that adds blood checks this first. The skin-blood setting and
     * WeaponBlood.bloodShown must both be on.
     */
    public static boolean active() {
        return enabled() && WeaponBlood.bloodShown();
    }

    /**
     * Looks in three places in order: the live map, then one load from persistent data per body,
     * then a new empty coat when create is true. With create false, a body that has no blood gives
     * null, so readers such as shown return 0 without allocating a coat.
     */
    @Nullable
    public static SplatMath.Coat coat(LivingEntity entity, boolean create) {
        SplatMath.Coat coat = COATS.get(entity);
        // LOADED.add is true only the first time, so persistent data is read at most once until
        // forgetInMemory removes the body.
        if (coat == null && LOADED.add(entity)) {
            coat = load(entity);
            if (coat != null) {COATS.put(entity, coat);}
        }
        if (coat == null && create) {
            coat = new SplatMath.Coat();
            COATS.put(entity, coat);
        }
        return coat;
    }

    /** What the cell shows now. */
    public static float shown(LivingEntity entity, int cell) {
        // The cell index is split by CoatMath into band, front and right. SplatMath measures the
        // patch at the current game time, so faded splats count less.
        SplatMath.Coat coat = coat(entity, false);
        return coat == null ? 0f
                : SplatMath.inPatch(coat,
                        CoatMath.bandOf(cell), CoatMath.frontOf(cell), CoatMath.rightOf(cell),
                        entity.level().getGameTime());
    }

    /** What the worst cell shows. */
    public static float most(LivingEntity entity) {
        SplatMath.Coat coat = coat(entity, false);
        // Gives 0 when there is no coat, the same as an untouched body.
        return coat == null ? 0f : SplatMath.most(coat, entity.level().getGameTime());
    }

    public static int splats(LivingEntity entity) {
        // Counts only splats still visible now; faded ones that are not yet pruned are skipped.
        SplatMath.Coat coat = coat(entity, false);
        if (coat == null) return 0;
        long now = entity.level().getGameTime();
        int n = 0;
        for (SplatMath.Splat s : coat.splats) {if (SplatMath.visible(s, now) > 0) n++;}
        return n;
    }

    /** The colour a cell bleeds; {@code 0} when it is clean. */
    public static int colourOf(LivingEntity entity, int cell) {
        SplatMath.Coat coat = coat(entity, false);
        // No coat gives -1 here, and the clamp below turns that, like any negative result, into 0
        // for a clean cell.
        int c = coat == null ? -1 : SplatMath.colourInPatch(coat,
                CoatMath.bandOf(cell), CoatMath.frontOf(cell), CoatMath.rightOf(cell),
                entity.level().getGameTime());
        return Math.max(0, c);
    }

    /**
     * Acts only when a live coat existed. It drops the saved copy and the pending send, then sends
     * trackers an empty packet. Unlike wipe, it leaves LOADED, BLED and SAME_BLOW alone.
     */
    public static void clean(LivingEntity entity) {
        if (COATS.remove(entity) != null) {
            entity.getPersistentData().remove(KEY);
            DIRTY.remove(entity);
            send(entity, null);
        }
    }

    /** @return whether there was anything to take off */
    public static boolean wipe(LivingEntity entity) {
        // had is true when either a live coat or a saved one existed. The live coat is removed in
        // either case.
        boolean had = COATS.remove(entity) != null | entity.getPersistentData().contains(KEY);
        // Marked as loaded so that a later coat() call does not try persistent data again and
        // bring back what is being wiped.
        LOADED.add(entity);
        entity.getPersistentData().remove(KEY);
        DIRTY.remove(entity);
        BLED.remove(entity);
        SAME_BLOW.remove(entity);
        // Trackers that were told a coat before still get the empty packet even when nothing was
        // left in memory, so they drop what they show.
        if (had || TOLD.containsKey(entity)) {send(entity, null);}
        return had;
    }

    /** The nearest thing worn over the skin here — across, at the height asked. */
    @Nullable
    static EquipmentSlot wornAt(LivingEntity entity, double h) {
        // WornPick.byHeight picks an index into the feet, legs, chest and head flags, and slotOf
        // turns it into a slot or null.
        return slotOf(WornPick.byHeight(h, worn(entity)));
    }

    /** What stands worn over the skin this point struck — the side it lands on. */
    @Nullable
    static EquipmentSlot wornAt(LivingEntity entity, SplatMath.Splat s) {
        boolean[] worn = worn(entity);
        // Only kind 0 splats (splatter) use their side, depth, direction and the hull size to find
        // the piece they strike; every other kind is placed by height alone.
        if (s.kind != 0) return slotOf(WornPick.byHeight(s.h, worn));
        return slotOf(WornPick.along(s.h, s.side, s.depth, s.dx, s.dy, s.dz,
                entity.getBbWidth(), entity.getBbHeight(), worn));
    }

    /**
     * The order FEET, LEGS, CHEST, HEAD must match the indices slotOf maps back. Changing one
     * without the other sends blood to the wrong piece.
     */
    private static boolean[] worn(LivingEntity entity) {
        return new boolean[] {
                !entity.getItemBySlot(EquipmentSlot.FEET).isEmpty(),
                !entity.getItemBySlot(EquipmentSlot.LEGS).isEmpty(),
                !entity.getItemBySlot(EquipmentSlot.CHEST).isEmpty(),
                !entity.getItemBySlot(EquipmentSlot.HEAD).isEmpty()
        };
    }

    @Nullable
    private static EquipmentSlot slotOf(int pick) {
        // Any pick outside 0 to 3 maps to null, which callers read as bare skin.
        return switch (pick) {
            case 0 -> EquipmentSlot.FEET;
            case 1 -> EquipmentSlot.LEGS;
            case 2 -> EquipmentSlot.CHEST;
            case 3 -> EquipmentSlot.HEAD;
            default -> null;
        };
    }

    /**
     * Where whatever hits the skin settles — the one door every blood
     * channel lands through.
     *
     * <p>Anything worn over the skin takes it first; what reaches through soaks
     * the skin as well when the cloth was holed.
     */
    public static boolean land(LivingEntity entity, SplatMath.Splat splat) {
        // Keeps only whether the blood landed anywhere; landPicked also names the soaked piece.
        return landPicked(entity, splat).landed();
    }

    /** {@link #land} that also says what got soaked. */
    static DropFlight.EquipmentPick landPicked(LivingEntity entity, SplatMath.Splat splat) {
        // The negated comparison also rejects a NaN amount. Client-side calls, dead bodies and
        // fake players never get blood.
        if (!active() || splat == null || !(splat.amount > 0f)
                || entity.level().isClientSide() || !entity.isAlive()
                || Platform.services().isFakePlayer(entity)) {
            return new DropFlight.EquipmentPick(false, null);
        }
        long now = entity.level().getGameTime();
        EquipmentSlot worn = wornAt(entity, splat);
        // A hit through a hole in the worn piece is treated as if nothing were worn there.
        if (worn != null && throughHole(entity, worn, splat)) worn = null;
        // WeaponBlood.onWorn is given a copy of the splat; when it takes the blood, only a wound
        // (kind 1) goes on to the skin.
        if (worn != null && WeaponBlood.onWorn(entity, entity.getItemBySlot(worn), splat.copy(), now)) {
            // A wound still reaches the skin beneath, with a third of its blood.
            if (splat.kind != 1) {return new DropFlight.EquipmentPick(true, worn.getName());}
            splat = splat.copy();
            // For example, a wound of amount 0.8 reaches the skin with 0.28.
            splat.amount *= 0.35f;
        }
        // lastOnSkin keeps the splat the coat now holds, so landWound can read it back. The coat
        // is created here if it did not exist.
        lastOnSkin = SplatMath.land(coat(entity, true), splat, now);
        dirty(entity);
        // EquipmentPick(true, null) means it landed on the skin; a name in the second field means
        // a worn piece was soaked instead.
        return new DropFlight.EquipmentPick(true, null);
    }

    /** Whether what hit struck a hole — a visor, a gap in the ringmail. */
    static boolean throughHole(LivingEntity entity, EquipmentSlot slot, SplatMath.Splat splat) {
        // Any runtime failure is logged once and counts as no hole, so the blood stays on the
        // armour.
        try {
            net.minecraft.world.phys.Vec3[] at = worldSpot(entity, splat);
            return dev.tomer.visceral.combat.Armor.holedAt(entity, slot, at[0], at[1]);
        } catch (RuntimeException e) {
            LogOnce.warn("blood through a hole in armour", e);
            return false;
        }
    }

    /** The body-local coordinates back into the world they stand at. */
    public static net.minecraft.world.phys.Vec3[] worldSpot(LivingEntity entity, SplatMath.Splat s) {
        // Side and depth are scaled by half the width (at least 0.05) and turned by the body yaw;
        // height is s.h times the hull height (at least 0.1). For example, h 0.5 on a 1.8-tall
        // body lies 0.9 above its feet.
        double half = Math.max(0.05, entity.getBbWidth() * 0.5);
        double[] off = DropMath.dirToWorld(s.side * half, 0, s.depth * half, entity.yBodyRot);
        // The splat's direction goes through the same yaw turn. The returned pair is the world
        // position and that direction.
        double[] way = DropMath.dirToWorld(s.dx, s.dy, s.dz, entity.yBodyRot);
        return new net.minecraft.world.phys.Vec3[] {
                new net.minecraft.world.phys.Vec3(entity.getX() + off[0],
                        entity.getY() + s.h * Math.max(0.1, entity.getBbHeight()),
                        entity.getZ() + off[2]),
                new net.minecraft.world.phys.Vec3(way[0], way[1], way[2])
        };
    }

    /**
     * Where a ray along {@code dir} through {@code p} enters the hull;
     * {@code p} itself when it misses.
     */
    static net.minecraft.world.phys.Vec3 entry(LivingEntity target,
                                               net.minecraft.world.phys.Vec3 p, net.minecraft.world.phys.Vec3 dir) {
        net.minecraft.world.phys.AABB box = target.getBoundingBox();
        // A direction of almost zero length gives no ray, so the point is returned unchanged.
        if (dir.lengthSqr() < 1e-8) {return p;}
        net.minecraft.world.phys.Vec3 d = dir.normalize();
        // The segment runs from 6 blocks before the point to 0.5 past it, and clip gives its first
        // hit on the box. For example, a point inside the box with direction +x comes back on the
        // box's -x face.
        return box.clip(p.subtract(d.scale(REACH)), p.add(d.scale(0.5))).orElse(p);
    }

    /** The ray a wound runs down — kinds that carry no seam pass {@code dir}. */
    static net.minecraft.world.phys.Vec3 woundWay(dev.tomer.visceral.hit.HitInfo hit,
            net.minecraft.world.phys.Vec3 p, net.minecraft.world.phys.Vec3 dir) {
        net.minecraft.world.phys.Vec3 o = hit.rayOrigin();
        // Explosions, falls, crushes and hits without a ray origin have no seam to follow, so they
        // keep the given direction.
        if (o == null
                || hit.kind() == dev.tomer.visceral.hit.HitKind.EXPLOSION
                || hit.kind() == dev.tomer.visceral.hit.HitKind.FALL
                || hit.kind() == dev.tomer.visceral.hit.HitKind.CRUSH) {return dir;}
        net.minecraft.world.phys.Vec3 w = p.subtract(o);
        double l = w.length();
        // A unit vector from the origin to the point is used only when that distance is finite and
        // between 0.05 and 64. For example, an origin 3 blocks away gives (p - o) / 3.
        if (!Double.isFinite(l) || l < 0.05 || l > 64) {return dir;}
        return w.scale(1 / l);
    }

    /**
     * Where the wound opens.
     *
     * <p>A point on or in the body stays where it is; one off the body is
     * brought back along the way in onto the hull.
     */
    static net.minecraft.world.phys.Vec3 woundSpot(LivingEntity target,
            net.minecraft.world.phys.Vec3 p, net.minecraft.world.phys.Vec3 in) {
        // A body on the ground is mapped onto its standing pose later, in splatOn.
        if (laidDown(target)) {return p;}
        // b comes back in the body measure that splatOn passes to SplatMath.splat as height, side
        // and depth.
        double[] b = DropMath.toBody(p.x, p.y, p.z, target.getX(), target.getY(), target.getZ(),
                target.getBbWidth(), target.getBbHeight(), target.yBodyRot);
        // Points slightly past the hull height, or more than 2 units out to the side or in depth,
        // count as off the body and are brought back onto the hull along the way in.
        boolean behind = !(b[0] >= -0.02 && b[0] <= 1.02
                && Math.abs(b[1]) <= 2 && Math.abs(b[2]) <= 2);
        return behind ? entry(target, p, in) : p;
    }

    /**
     * The cut a strike opens, on the body's coat.
     *
     * <p>When the point cannot be put on the body, the wound opens in the
     * middle of the region {@link Combat#regionOf} names.
     */
    @Nullable
    static SplatMath.Splat wound(LivingEntity target, net.minecraft.world.phys.Vec3 at,
                                 net.minecraft.world.phys.Vec3 way, float severity, int colour) {
        // Severity sets size, run and amount through DropMath. splatOn gives null when a lying
        // body's point cannot be matched to a standing part.
        SplatMath.Splat s = splatOn(target, 1, at, way,
                DropMath.woundSize(severity), DropMath.woundRun(severity),
                colour, DropMath.woundAmount(severity));
        if (s == null) {
            // The fallback needs a region from Combat; without one there is no wound at all.
            dev.tomer.visceral.combat.BodyRegion r = Combat.regionOf(target);
            if (r == null) {return null;}
            float[] mid = middleOf(r);
            s = SplatMath.splat(1, mid[0], mid[1], -1, 0, 0, 1,
                    DropMath.woundSize(severity), 0, DropMath.woundRun(severity),
                    colour, DropMath.woundAmount(severity), target.level().getGameTime());
        }
        // Wounds run slowly.
        s.speed = 0.1f;
        // The speed splatOn took from the direction's length is replaced, so every wound runs at
        // 0.1.
        return s;
    }

    /**
     * Opens a cut where something struck — a sword, an arrow, whatever makes
     * it.  The shape of the strike is exactly a damage splat's; a heavy enough
     * one keeps bleeding.
     */
    @Nullable
    public static SplatMath.Splat contactWound(LivingEntity target,
            net.minecraft.world.phys.Vec3 at, net.minecraft.world.phys.Vec3 way, float severity) {
        // Returns null on the client, for a dead target, or when severity is zero, negative or
        // NaN.
        if (!active() || !(severity > 0) || target.level().isClientSide() || !target.isAlive()) {return null;}
        int colour = WeaponBlood.bloodOf(target);
        // A negative colour means this body does not bleed.
        if (colour < 0) {return null;}
        BLED.put(target, target.level().getGameTime());
        SplatMath.Splat wound = wound(target, at, way, severity, colour);
        if (wound == null) {return null;}
        // landWound gives what the coat holds, which is null when the blood went onto armour
        // instead of skin.
        SplatMath.Splat held = landWound(target, wound);
        // A running bleed starts only for a wound held on the skin with severity of at least
        // BLEEDS_FROM.
        if (held != null && severity >= BLEEDS_FROM) {
            FallingBlood.bleed(target, held,
                    dev.tomer.visceral.client.gore.BloodFlow.bleedSeconds(severity), colour);
        }
        return held;
    }

    /** A strike already answered by a wound, to see the next one against it. */
    record Blow(long tick, SplatMath.Splat splat, float dealt, float force, float severity, int shot) {}

    /** What each struck body was last hit with, and the wound that answered it. */
    private static final Map<LivingEntity, Blow> SAME_BLOW = EntityKeys.weakMap();

    /**
     * Passes the held splat from land to landWound. landWound clears it before and after, so a
     * value left from another landing is never read.
     */
    @Nullable
    private static SplatMath.Splat lastOnSkin;

    /**
     * A wound already open gets the blow as well when it came where the last
     * one did — the same strike reported twice, or two that fell on one spot:
     * the spot bleeds worse, it does not bleed twice.
     */
    @Nullable
    static SplatMath.Splat sameBlow(LivingEntity target, SplatMath.Splat wound,
                                    float dealt, float force, long now, int shot) {
        Blow b = SAME_BLOW.get(target);
        SplatMath.Coat c = COATS.get(target);
        // A merge happens only within the same game tick, and only while the earlier wound is
        // still in the coat.
        if (b == null || b.tick != now || c == null || !c.splats.contains(b.splat)) {return null;}
        // The same projectile in one tick, or a wound close to the last one,
        // is one blow.
        boolean onePoint = shot != NO_SHOT && b.shot == shot
                || !(SplatMath.distance(b.splat, wound) > SAME_SPOT);
        if (!onePoint) {return null;}
        // The two blows add up, and the held wound grows to match.
        float sum = b.dealt + Math.max(0, dealt);
        float most = b.force + (Float.isFinite(force) ? Math.max(0, force) : 0);
        // For example, a first blow of dealt 4 and force 5 followed by one of dealt 3 and force 2
        // gives sums of 7 and 7, and the severity is computed from those totals.
        float severity = DropMath.severity(sum, most);
        SplatMath.Splat s = b.splat;
        // The wound never shrinks, and its size is capped at 6.
        s.size = Math.max(s.size, Math.min(6, DropMath.woundSize(severity)));
        s.run = Math.max(s.run, DropMath.woundRun(severity));
        // The amount becomes the larger of what still shows and what the new severity gives;
        // resetting the stamp makes fading start again from now.
        s.amount = Math.max(SplatMath.visible(s, now), DropMath.woundAmount(severity));
        s.stamp = now;
        c.version++;
        dirty(target);
        // The stored totals let a third blow in the same tick add onto both sums.
        SAME_BLOW.put(target, new Blow(now, s, sum, most, severity, shot));
        return s;
    }

    @Nullable
    static SplatMath.Splat landWound(LivingEntity target, SplatMath.Splat wound) {
        // Cleared first so that a landing on armour, which does not set lastOnSkin, reads back as
        // null.
        lastOnSkin = null;
        land(target, wound);
        SplatMath.Splat held = lastOnSkin;
        lastOnSkin = null;
        return held;
    }

    /** A splat at a world point and direction, in the body's own measure; a lying body is measured standing. */
    @Nullable
    static SplatMath.Splat splatOn(LivingEntity entity, int kind,
            net.minecraft.world.phys.Vec3 at, net.minecraft.world.phys.Vec3 v,
            float size, float run, int colour, float amount) {
        // Height and width start as the current hull's; a lying body swaps in the standing size
        // below so the body measure matches the standing pose.
        float w = entity.getBbWidth(), hgt = entity.getBbHeight();
        if (laidDown(entity)) {
            net.minecraft.world.phys.Vec3[] up = standingSpot(entity, at, v);
            if (up == null) {return null;}
            at = up[0];
            v = up[1];
            // Size follows what the point is measured against: the coat sits
            // on the standing hull now.
            float[] stand = standingSize(entity);
            w = stand[0];
            hgt = stand[1];
        }
        // The spray speed passed to SplatMath.splat is the length of v, which may be the direction
        // remapped by standingSpot.
        double[] b = DropMath.toBody(at.x, at.y, at.z,
                entity.getX(), entity.getY(), entity.getZ(), w, hgt, entity.yBodyRot);
        double[] d = DropMath.dirToBody(v.x, v.y, v.z, entity.yBodyRot);
        return SplatMath.splat(kind, b[0], b[1], b[2], d[0], d[1], d[2],
                size, (float) v.length(), run, colour, amount, entity.level().getGameTime());
    }

    /** Lying here — a downed player or a crawling mob, not something standing. */
    public static boolean laidDown(LivingEntity entity) {
        // Downed bodies and crippled ones both count as lying.
        return Knockdowns.isDowned(entity)
                || dev.tomer.visceral.hit.Crippled.isCrippled(entity);
    }

    /** The standing hull's width and height — what a posed body is measured against. */
    static float[] standingSize(LivingEntity entity) {
        // The standing pose's size is used only when both sides exceed 0.01. Anything smaller, or
        // an exception, falls back to the current hull.
        try {
            net.minecraft.world.entity.EntityDimensions d =
                    entity.getDimensions(net.minecraft.world.entity.Pose.STANDING);
            if (Dims.width(d) > 0.01f && Dims.height(d) > 0.01f) {
                return new float[] {Dims.width(d), Dims.height(d)};
            }
        } catch (RuntimeException ignored) {
            // Fall back to the current hull.
        }
        return new float[] {entity.getBbWidth(), entity.getBbHeight()};
    }

    /** The standing-pose box and the direction it points at, matched by the part they are. */
    @Nullable
    static net.minecraft.world.phys.Vec3[] standingSpot(LivingEntity entity,
                                                        net.minecraft.world.phys.Vec3 at, net.minecraft.world.phys.Vec3 v) {
        java.util.List<dev.tomer.visceral.hit.HitShapes.WorldBox> lying =
                dev.tomer.visceral.hit.HitShapes.boxes(entity);
        java.util.List<dev.tomer.visceral.hit.HitShapes.WorldBox> stand =
                dev.tomer.visceral.hit.HitShapes.standing(entity, false);
        // Both the current boxes and the standing ones must exist and be non-empty, or nothing can
        // be mapped.
        if (lying == null || stand == null || lying.isEmpty() || stand.isEmpty()) {return null;}
        // The part the point lies inside — or nearest, when it is behind it.
        int best = -1;
        double bestD = Double.MAX_VALUE;
        // The box with the smallest distance outside wins. Inside gives 0, and the strict
        // comparison keeps the first box on a tie.
        for (int i = 0; i < lying.size(); i++) {
            double d = outside(lying.get(i), at);
            if (d < bestD) {bestD = d; best = i;}
        }
        dev.tomer.visceral.hit.HitShapes.WorldBox from = lying.get(best);
        // The same part standing: by index when the two shapes match boxwise,
        // by region otherwise (bones are not always in the same order).
        dev.tomer.visceral.hit.HitShapes.WorldBox to = null;
        // Matching by index is used only when both lists have the same length and that index names
        // the same region.
        if (lying.size() == stand.size() && stand.get(best).region() == from.region()) {
            to = stand.get(best);
        } else {
            for (dev.tomer.visceral.hit.HitShapes.WorldBox s : stand) {
                if (s.region() == from.region()) {to = s; break;}
            }
        }
        // A lying part with no standing part of its region gives null, and splatOn then gives null
        // too.
        if (to == null) {return null;}
        // In the part's own measure first, then back out into the standing one:
        // size follows the part's size, so a longer limb carries its point out
        // along itself rather than collapsing it onto its middle.
        org.joml.Vector3d local = new org.joml.Vector3d(at.x, at.y, at.z).sub(from.center());
        new org.joml.Quaterniond(from.rot()).conjugate().transform(local);
        // For example, a point 0.2 along the local x of a lying box with half-size 0.1 has ratio
        // 2; with a standing half-size of 0.15 it lands 0.3 out. The 1e-4 floor guards a flat box.
        local.set(local.x / Math.max(1.0e-4, from.half().x) * to.half().x,
                local.y / Math.max(1.0e-4, from.half().y) * to.half().y,
                local.z / Math.max(1.0e-4, from.half().z) * to.half().z);
        org.joml.Vector3d p = new org.joml.Quaterniond(to.rot()).transform(local).add(to.center());
        // The direction is turned out of the lying frame and into the standing one, but never
        // scaled.
        org.joml.Vector3d way = new org.joml.Quaterniond(from.rot()).conjugate()
                .transform(new org.joml.Vector3d(v.x, v.y, v.z));
        new org.joml.Quaterniond(to.rot()).transform(way);
        // Rotations of degenerate quaternions can give non-finite results; those are dropped as
        // null.
        if (!p.isFinite() || !way.isFinite()) {return null;}
        return new net.minecraft.world.phys.Vec3[] {
                new net.minecraft.world.phys.Vec3(p.x, p.y, p.z),
                new net.minecraft.world.phys.Vec3(way.x, way.y, way.z)
        };
    }

    /** Distance of a point outside one box — zero inside it. */
    private static double outside(dev.tomer.visceral.hit.HitShapes.WorldBox b,
                                  net.minecraft.world.phys.Vec3 p) {
        // The point is moved into the box's own axes before the overhang is measured per axis. For
        // example, a local x of 0.5 against a half of 0.2 gives 0.3.
        org.joml.Vector3d l = new org.joml.Vector3d(p.x, p.y, p.z).sub(b.center());
        new org.joml.Quaterniond(b.rot()).conjugate().transform(l);
        double dx = Math.max(0, Math.abs(l.x) - b.half().x);
        double dy = Math.max(0, Math.abs(l.y) - b.half().y);
        double dz = Math.max(0, Math.abs(l.z) - b.half().z);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public static String idOf(Entity entity) {
        net.minecraft.resources.ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // An entity type that is not registered reads as "?".
        return id == null ? "?" : id.toString();
    }

    // ---------------------------------------------------------------------------------------
    // The events
    // ---------------------------------------------------------------------------------------

    /**
     * A blow answered with blood.
     *
     * <p>{@code seed} seeds the spray, and {@code spray} says whether one is
     * thrown at all.
     */
    public static void onHit(LivingEntity target, dev.tomer.visceral.hit.HitInfo hit,
                             net.minecraft.world.damagesource.DamageSource source, float amount) {
        // Each call gets a new seed, and spray is always on.
        onHit(target, hit, source, amount,
                dev.tomer.visceral.net.ImpactPacket.newSeed(), true);
    }

    /** @see #onHit(LivingEntity, dev.tomer.visceral.hit.HitInfo, net.minecraft.world.damagesource.DamageSource, float) */
    public static void onHit(LivingEntity target, dev.tomer.visceral.hit.HitInfo hit,
                             net.minecraft.world.damagesource.DamageSource source, float amount,
                             int seed, boolean spray) {
        // Skipped on the client and for amounts that are zero, negative or NaN. A failure inside
        // hit is logged once rather than thrown.
        if (!active() || !(amount > 0) || target.level().isClientSide()) {return;}
        LogOnce.guard("blood on the living", () -> hit(target, hit, source, amount, seed, spray));
    }

    private static void hit(LivingEntity target, dev.tomer.visceral.hit.HitInfo hit,
                            net.minecraft.world.damagesource.DamageSource source, float amount,
                            int seed, boolean spray) {
        int colour = WeaponBlood.bloodOf(target);
        // The spray below needs a ServerLevel, so other levels do nothing.
        if (colour < 0 || !(target.level() instanceof ServerLevel level)) {return;}
        long now = target.level().getGameTime();
        BLED.put(target, now);
        // The blow is the larger of what was dealt and what the hit carried.
        float blow = Math.max(amount, hit.damage());
        float severity = DropMath.severity(amount, hit.damage());
        // A point that is not finite, or lies far off the body, falls back to
        // the body's centre.
        net.minecraft.world.phys.Vec3 p = hit.point();
        // By operator precedence, a point is replaced when it is not finite, or when it is more
        // than 3 blocks from the centre and also outside the box grown by 1. A point 4 blocks out
        // on a large body can still stay.
        if (!Double.isFinite(p.x + p.y + p.z) || p.distanceToSqr(target.getBoundingBox().getCenter()) > 9
                && !target.getBoundingBox().inflate(1.0).contains(p)) {
            p = target.getBoundingBox().getCenter();
        }
        net.minecraft.world.phys.Vec3 dir = hit.direction();
        if (!Double.isFinite(dir.x + dir.y + dir.z) || dir.lengthSqr() < 1e-8) {
            // Without a usable direction, the blow is taken as heading from the point to the
            // centre; when those coincide, a fixed slanted direction is used.
            dir = target.getBoundingBox().getCenter().subtract(p);
            if (dir.lengthSqr() < 1e-8) {dir = new net.minecraft.world.phys.Vec3(0, -0.3, 1);}
        }
        dir = dir.normalize();
        if (hit.kind() == dev.tomer.visceral.hit.HitKind.EXPLOSION) {
            // A charge answers with many wounds scattered across the body,
            // each entering along the blast's direction.
            net.minecraft.world.phys.Vec3 c = target.getBoundingBox().getCenter();
            double across = target.getBbWidth(), tall = target.getBbHeight() * 0.8;
            // On a giant, only the struck part is scattered over.
            net.minecraft.world.phys.Vec3[] part
                    = dev.tomer.visceral.size.GiantBlasts.struckPart(target);
            // part[0] is the struck part's centre and part[1] its size; the scatter never grows
            // past the whole body's.
            if (part != null) {
                c = part[0];
                across = Math.min(across, Math.max(part[1].x, part[1].z));
                tall = Math.min(tall, part[1].y);
            }
            // For example, severity 5 gives wounds of 3 each, and each of those can bleed.
            float each = severity * 0.6f;
            int n = DropMath.blastWounds(severity);
            for (int i = 0; i < n; i++) {
                net.minecraft.world.phys.Vec3 aim = c.add(
                        (RANDOM.nextDouble() - 0.5) * across,
                        (RANDOM.nextDouble() - 0.5) * tall,
                        (RANDOM.nextDouble() - 0.5) * across);
                // Each random aim is pushed back onto the hull along the blast direction, so the
                // wounds sit on the surface the blast came from.
                net.minecraft.world.phys.Vec3 at = entry(target, aim, dir);
                SplatMath.Splat wound = wound(target, at, dir, each, colour);
                SplatMath.Splat held = wound == null ? null : landWound(target, wound);
                if (held != null && each >= BLEEDS_FROM) {
                    FallingBlood.bleed(target, held,
                            dev.tomer.visceral.client.gore.BloodFlow.bleedSeconds(each), colour);
                }
            }
        } else if (hit.kind() != dev.tomer.visceral.hit.HitKind.FALL
                || blow >= 6f && !FallImpacts.on()) {
            // A fall draws no wound unless it lands hard and FallImpacts is off.
            net.minecraft.world.phys.Vec3 in = woundWay(hit, p, dir);
            net.minecraft.world.phys.Vec3 at = woundSpot(target, p, in);
            SplatMath.Splat wound = wound(target, at, in, severity, colour);
            net.minecraft.world.entity.Entity direct = source.getDirectEntity();
            // Only a non-living direct entity, such as a projectile, gives a shot id; melee and
            // sourceless damage use NO_SHOT.
            int shot = direct == null || direct instanceof LivingEntity
                    ? NO_SHOT : direct.getId();
            // sameBlow is tried first. When it merges, the bleed uses the merged severity;
            // otherwise the wound lands fresh and is recorded as the new Blow only when the skin
            // holds it.
            SplatMath.Splat held = wound == null ? null
                    : sameBlow(target, wound, amount, hit.damage(), now, shot);
            float bad = severity;
            if (held != null) {
                bad = SAME_BLOW.get(target).severity();
            } else if (wound != null) {
                held = landWound(target, wound);
                if (held != null) {
                    SAME_BLOW.put(target, new Blow(now, held, Math.max(0, amount),
                            hit.damage(), severity, shot));
                }
            }
            if (hit.kind() != dev.tomer.visceral.hit.HitKind.FALL
                    && !hit.burning() && held != null && bad >= BLEEDS_FROM) {
                // Falls and burns leave no running bleed.
                FallingBlood.bleed(target, held,
                        dev.tomer.visceral.client.gore.BloodFlow.bleedSeconds(bad), colour);
            }
        }
        // A bare fist that struck in melee gets the blood on its knuckles.
        Entity by = source.getEntity();
        // The striker must be the direct entity, so arrows and thrown items do not count. The blow
        // must be melee, from an empty main hand, and from within 4 blocks (16 squared).
        if (by instanceof LivingEntity striker && striker != target
                && source.getDirectEntity() == striker
                && hit.kind() == dev.tomer.visceral.hit.HitKind.MELEE
                && striker.getMainHandItem().isEmpty()
                && striker.distanceToSqr(target) < 16) {
            fistContact(striker, colour, blow);
        }
        // Falls, burns and calls with spray off end here, after the wounds and knuckles.
        if (hit.kind() == dev.tomer.visceral.hit.HitKind.FALL || !spray || hit.burning()) {return;}
        // The cloud out of the wound, thrown along the hit's direction.
        net.minecraft.world.phys.Vec3 point = Double.isFinite(hit.point().x + hit.point().y + hit.point().z)
                ? hit.point() : p;
        net.minecraft.world.phys.Vec3 way = hit.direction().lengthSqr() > 1e-8
                && Double.isFinite(hit.direction().lengthSqr()) ? hit.direction() : dir;
        boolean gun = SprayPlan.gun(hit.kind() == dev.tomer.visceral.hit.HitKind.HITSCAN,
                hit.kind() == dev.tomer.visceral.hit.HitKind.PROJECTILE, hit.projectileSpeed());
        // BluntBlows.sprayScale of the target scales the strength.
        double strength = strength(hit, gun) * dev.tomer.visceral.hit.BluntBlows.sprayScale(target);
        // The drop count follows how much blood the target carries, through WeaponBlood.amountOf.
        java.util.List<SprayPlan.Drop> plan = SprayPlan.hit(SprayPlan.sprayed(seed),
                point.x, point.y, point.z, way.x, way.y, way.z,
                strength, weaponOf(hit.weapon()), gun,
                SprayPlan.depth(target.getBbWidth()), SprayPlan.Counts.server(WeaponBlood.amountOf(target)));
        // Recorded for tests; the drops are then launched from the hit point with the target as
        // source.
        LAST_SPRAY = plan.size();
        fly(level, target, point, drops(plan), colour);
    }

    /** How hard the struck body throws its blood. */
    public static double strength(dev.tomer.visceral.hit.HitInfo hit, boolean gun) {
        // Explosions use explosionPush, gun hits gunPush, and all other hits impulseMultiplier.
        double push = hit.kind() == dev.tomer.visceral.hit.HitKind.EXPLOSION
                ? dev.tomer.visceral.config.VisceralConfig.setting(dev.tomer.visceral.config.VisceralConfig.COMMON.explosionPush)
                : gun ? dev.tomer.visceral.config.VisceralConfig.setting(dev.tomer.visceral.config.VisceralConfig.COMMON.gunPush)
                : dev.tomer.visceral.config.VisceralConfig.setting(dev.tomer.visceral.config.VisceralConfig.COMMON.impulseMultiplier);
        // The cap is maxImpulse times the push, where the push counts as at least 1. For example,
        // maxImpulse 2 with push 3 caps at 6.
        double dv = dev.tomer.visceral.hit.ImpulseCurve.deltaV(hit, push,
                dev.tomer.visceral.config.VisceralConfig.setting(dev.tomer.visceral.config.VisceralConfig.COMMON.maxImpulse) * Math.max(1, push));
        // The calibre's spray factor scales the result last.
        return dev.tomer.visceral.client.gore.SprayShape.strengthFor(gun, hit.damage(), hit.projectileSpeed(), dv)
                * hit.calibre().spray();
    }

    public static SprayPlan.Weapon weaponOf(@Nullable WeaponType w) {
        // Null and any type not listed below map to OTHER.
        if (w == null) return SprayPlan.Weapon.OTHER;
        return switch (w) {
            case BLADE -> SprayPlan.Weapon.BLADE;
            case CHOP -> SprayPlan.Weapon.CHOP;
            case BLUNT -> SprayPlan.Weapon.BLUNT;
            case PIERCE -> SprayPlan.Weapon.PIERCE;
            default -> SprayPlan.Weapon.OTHER;
        };
    }

    /** The plan as flight inputs, with delays and amounts carried over. */
    static java.util.List<dev.tomer.visceral.blood.DropMath.Drop> drops(java.util.List<SprayPlan.Drop> plan) {
        // Each planned drop keeps its amount, and its tick becomes the flight delay.
        java.util.List<dev.tomer.visceral.blood.DropMath.Drop> out = new java.util.ArrayList<>(plan.size());
        for (SprayPlan.Drop d : plan) {
            var f = new dev.tomer.visceral.blood.DropMath.Drop(d.x, d.y, d.z, d.vx, d.vy, d.vz, d.texels());
            f.amount = d.amount();
            f.delay = d.tick;
            out.add(f);
        }
        return out;
    }

    /**
     * A bare-fisted blow leaves a little of the struck body's blood on the
     * knuckles of the main hand.
     */
    public static void fistContact(LivingEntity striker, int colour, float blow) {
        // The main hand's knuckles sit at side -0.72 for a right-handed striker and 0.72 for a
        // left-handed one.
        boolean right = striker.getMainArm() == net.minecraft.world.entity.HumanoidArm.RIGHT;
        float side = right ? -0.72f : 0.72f;
        // For example, a blow of 6 gives 0.75; a blow of 11 or more gives the cap of 1.
        float amount = (float) Math.min(1, 0.45 + 0.05 * blow);
        long now = striker.level().getGameTime();
        // Two kind 2 splats: one at height 0.41 at depth -1, and a weaker one at 60% at height 0
        // and depth -0.4.
        land(striker, SplatMath.splat(2, 0.41, side, -1, 0, 0, 1,
                1.6f, 0, 0, colour, amount, now));
        land(striker, SplatMath.splat(2, 0, side, -0.4, 0, 1, 0.3,
                1.2f, 0, 0, colour, amount * 0.6f, now));
    }

    /**
     * Blood thrown from a point along a direction, as a weapon's spray.
     *
     * <p>Nothing is thrown when skin blood is off, the colour is none, or the
     * point is not finite.
     */
    public static void sprayFrom(ServerLevel level, @Nullable LivingEntity target,
                                 @Nullable LivingEntity by, net.minecraft.world.phys.Vec3 from,
                                 net.minecraft.world.phys.Vec3 dir, @Nullable WeaponType weapon,
                                 int colour, float blow) {
        // A swing rather than a shot, with no projectile speed.
        sprayFrom(level, target, by, from, dir, weapon, colour, blow, false, 0);
    }

    /**
     * @param shot whether the force is a round's rather than a swing's
     */
    static void sprayFrom(ServerLevel level, @Nullable LivingEntity target,
                          @Nullable LivingEntity by, net.minecraft.world.phys.Vec3 from,
                          net.minecraft.world.phys.Vec3 dir, @Nullable WeaponType weapon,
                          int colour, float blow, boolean shot, float projectileSpeed) {
        // Only the start point is checked for finiteness; the direction goes to the planner as
        // given.
        if (!active() || colour < 0
                || !Double.isFinite(from.x + from.y + from.z)) {return;}
        // A change in velocity of 0 is passed, so strength comes only from the blow and the
        // projectile speed.
        double strength = dev.tomer.visceral.client.gore.SprayShape.strengthFor(
                shot, blow, projectileSpeed, 0);
        java.util.List<SprayPlan.Drop> plan = new java.util.ArrayList<>();
        // The seed comes from RANDOM, so the drops repeat only after seedForTests.
        SprayPlan.weapon(RANDOM.nextLong(), from.x, from.y, from.z, dir.x, dir.y, dir.z,
                strength, weaponOf(weapon), SprayPlan.Counts.server(1), plan);
        fly(level, target, from, drops(plan), colour);
    }

    /**
     * Blood thrown out along the line a shot takes, with the scatter the gun
     * measured.
     *
     * @return how many drops were thrown
     */
    public static int gunShot(ServerLevel level,
                              net.minecraft.world.phys.Vec3 at, net.minecraft.world.phys.Vec3 look,
                              int kind, long seed, double force, double spread, double amount, int colour) {
        // Returns 0 when blood is off or the colour is none.
        if (!active() || colour < 0) {return 0;}
        java.util.List<SprayPlan.Drop> plan = SprayPlan.gun(seed, at.x, at.y, at.z, look.x, look.y, look.z,
                kind, force, spread, amount, 1.35);
        LAST_SPRAY = plan.size();
        // Launched with no source body.
        fly(level, null, at, drops(plan), colour & 0xFFFFFF);
        return plan.size();
    }

    /** The last spray's drop count, for tests to read. */
    public static int LAST_SPRAY;

    /** The last flight launched, for tests to read. */
    @Nullable
    static DropFlight.Flight LAST_FLIGHT;

    /** How many body blood packets have gone out, for tests to read. */
    public static int BODY_TOLD;

    /** How old a wound must be before a healed body closes it. */
    static final int HEALED_AFTER = 100;

    /**
     * Every launch passes here, so LAST_FLIGHT always holds the most recent one.
     */
    static DropFlight.Flight fly(ServerLevel level, @Nullable LivingEntity source,
                                 net.minecraft.world.phys.Vec3 from,
                                 java.util.List<dev.tomer.visceral.blood.DropMath.Drop> drops, int colour) {
        DropFlight.Flight f = DropFlight.launch(level, source, from, drops, colour);
        LAST_FLIGHT = f;
        return f;
    }

    /** The last flight launched. */
    @Nullable
    public static DropFlight.Flight lastFlight() {
        return LAST_FLIGHT;
    }

    /** Lands the last flight still in the air — what the step's clock would do later. */
    public static void settleLast(ServerLevel level) {
        // Lands LAST_FLIGHT at once instead of waiting for DropFlight.tick.
        DropFlight.settle(level, LAST_FLIGHT);
    }

    /** Whether a chunk the drop stands in exists at all. */
    static boolean loaded(ServerLevel level, double x, double y, double z) {
        net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.containing(x, y, z);
        // The shift by 4 is a floor division into chunk coordinates, so x = -1 is in chunk -1.
        return level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    static boolean solid(ServerLevel level, double x, double y, double z) {
        net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.containing(x, y, z);
        // Below the world counts as solid; above it, only an unloaded chunk does.
        if (level.isOutsideBuildHeight(pos)) {
            // Below the world always counts as solid; above it counts as solid only where no chunk
            // exists.
            return pos.getY() < level.getMinBuildHeight() || !loaded(level, x, y, z);
        }
        // Unloaded is not empty: a drop that has fallen out of the spawned
        // world must not walk off the horizon in silence.
        if (!level.isLoaded(pos)) {return true;}
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        // Any fluid counts as solid, so a drop stops at a water surface.
        if (!state.getFluidState().isEmpty()) {return true;}
        // The block's real boxes, not the whole cell.
        net.minecraft.world.phys.shapes.VoxelShape shape = state.getCollisionShape(level, pos);
        // A block with no collision shape is never solid, even when it has an outline.
        if (shape.isEmpty()) {return false;}
        // The outline shape, where there is one, stands in for the collision shape.
        shape = state.getShape(level, pos).isEmpty() ? shape : state.getShape(level, pos);
        for (net.minecraft.world.phys.AABB b : shape.toAabbs()) {
            // The 0.01 growth catches points that lie exactly on a face.
            if (b.move(pos).inflate(0.01).contains(x, y, z)) {return true;}
        }
        return false;
    }

    /**
     * Where along the drop's segment it first enters one of the body's parts;
     * negative when it enters none.
     */
    static double enterBody(SharedBodies.Body b, @Nullable java.util.List<RemainsPose.Bone> parts,
                            double ax, double ay, double az, double bx, double by, double bz) {
        // Each part is a cube of half-size 0.22 around its point, skipped when bit 1 of its flags
        // is set. The smallest non-negative entry wins, and -1 means none was entered.
        double best = -1;
        if (parts != null && !parts.isEmpty()) {
            for (RemainsPose.Bone p : parts) {
                if ((p.flags() & 1) != 0) {continue;}
                double r = 0.22;
                double t = DropMath.enter(p.x() - r, p.y() - r, p.z() - r,
                        p.x() + r, p.y() + r, p.z() + r, ax, ay, az, bx, by, bz);
                if (t >= 0 && (best < 0 || t < best)) {best = t;}
            }
            // A non-empty list where every part is skipped still returns -1, without using the
            // fallback box.
            return best;
        }
        // Without parts, a box around the body's position stands in.
        net.minecraft.world.phys.Vec3 c = b.at();
        // The fallback box is 0.9 wide and 0.6 tall around the body's position.
        return DropMath.enter(c.x - 0.45, c.y - 0.3, c.z - 0.45,
                c.x + 0.45, c.y + 0.3, c.z + 0.45, ax, ay, az, bx, by, bz);
    }

    /**
     * Tell nearby players what hit a body: each landed drop as its {x,y,z,
     * vx,vy,vz, texels}.
     */
    static void tellBody(ServerLevel level, int id, java.util.List<double[]> drops,
                         int colour, net.minecraft.world.phys.Vec3 near) {
        // At most 32 drops go out; positions and velocities are packed three to a drop, and every
        // drop takes the one colour.
        int n = Math.min(32, drops.size());
        double[] at = new double[n * 3];
        float[] flying = new float[n * 3];
        float[] sizes = new float[n];
        int[] colours = new int[n];
        for (int i = 0; i < n; i++) {
            double[] d = drops.get(i);
            at[i * 3] = d[0]; at[i * 3 + 1] = d[1]; at[i * 3 + 2] = d[2];
            flying[i * 3] = (float) d[3];
            flying[i * 3 + 1] = (float) d[4];
            flying[i * 3 + 2] = (float) d[5];
            sizes[i] = (float) d[6];
            colours[i] = colour;
        }
        var p = new BodyBloodPacket(id, at, flying, sizes, colours);
        // Counted for every packet built, whether or not a player is near.
        BODY_TOLD++;
        // Only players within 96 blocks hear of it.
        for (net.minecraft.server.level.ServerPlayer player : level.players()) {
            // 96 squared is 9216 blocks squared.
            if (player.distanceToSqr(near) < 96 * 96) {
                dev.tomer.visceral.net.VisceralNetwork.sendTo(player, p);
            }
        }
    }

    /**
     * Runs at LOWEST priority and checks isCanceled, so it sees what the earlier handlers decided.
     */
    @SubscribeEvent(priority = dev.tomer.visceral.platform.event.EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        LivingEntity e = event.getEntity();
        // Only bleeding damage feeds the wounds here.
        if (event.isCanceled() || e.level().isClientSide() || !(event.getAmount() > 0)
                || !event.getSource().is(Combat.BLEEDING) || !active()) {return;}
        long now = e.level().getGameTime();
        Long last = BLED.get(e);
        // For example, with the last mark at 1000, a tick of 1050 is skipped and 1100 feeds. A
        // clock earlier than the mark always feeds.
        if (last != null && now - last < BLEED_EVERY && now >= last) {return;}
        BLED.put(e, now);
        LogOnce.guard("blood running down", () -> {
            int colour = WeaponBlood.bloodOf(e);
            if (colour < 0) {return;}
            // One bit per BodyRegion ordinal. A mask of 0 lets every region's existing wounds
            // feed, but it never opens a new one.
            int mask = Combat.bleedingMask(e);
            SplatMath.Coat c = coat(e, true);
            boolean any = false;
            // Whether any wound still shows; a fresh one opens only where none does.
            boolean wounded = false;
            for (SplatMath.Splat s : c.splats) {wounded |= s.kind == 1 && SplatMath.visible(s, now) > 0;}
            for (dev.tomer.visceral.combat.BodyRegion r : dev.tomer.visceral.combat.BodyRegion.values()) {
                if (mask != 0 && (mask & 1 << r.ordinal()) == 0) {continue;}
                // The wettest visible wound in this region.
                SplatMath.Splat wound = null;
                // wet behaves as a tick stamp, so the highest value is the most recently wetted
                // wound.
                for (SplatMath.Splat s : c.splats) {
                    if (s.kind == 1 && regionOf(s) == r && SplatMath.visible(s, now) > 0
                            && (wound == null || s.wet > wound.wet)) {
                        wound = s;
                    }
                }
                if (wound != null) {
                    // For example, run 10 with 2 damage becomes 12.5; run never goes past 24.
                    wound.run = Math.min(24f, wound.run + 1.5f + 0.5f * event.getAmount());
                    wound.amount = Math.min(1, SplatMath.visible(wound, now) + 0.1f);
                    wound.stamp = now;
                    // Moves the wet stamp halfway to now: wet 1000 at now 1200 becomes 1100, so
                    // the wound looks fresher.
                    wound.wet = now - (now - wound.wet) / 2;
                    c.version++;
                    any = true;
                    FallingBlood.bleed(e, wound, 6.0, colour);
                } else if (mask != 0 && !wounded) {
                    // A region still leaking with no wound anywhere on the
                    // body: open one in its middle. A bare health-threshold
                    // read (mask 0) never opens one.
                    float[] at = middleOf(r);
                    // The decision uses the wounded flag worked out before the loop, so each
                    // leaking region in one pass can open its own wound.
                    var opened
                            = SplatMath.splat(1, at[0], at[1], -1, 0, 0, 1,
                            1.2f, 0, 3, colour, 0.5f, now);
                    land(e, opened);
                    FallingBlood.bleed(e, opened, 6.0, colour);
                    any = true;
                }
            }
            if (any) {dirty(e);}
        });
    }

    /** What region a wound sits in, from where it is on the body. */
    static dev.tomer.visceral.combat.BodyRegion regionOf(SplatMath.Splat s) {
        // For example, h 0.5 with side -0.7 is RIGHT_ARM, h 0.5 with side 0.3 is TORSO, and h 0.2
        // with side 0.1 is LEFT_LEG. A side of 0 counts as right.
        if (s.h >= 0.76) return dev.tomer.visceral.combat.BodyRegion.HEAD;
        if (s.h < 0.375) return s.side <= 0 ? dev.tomer.visceral.combat.BodyRegion.RIGHT_LEG : dev.tomer.visceral.combat.BodyRegion.LEFT_LEG;
        if (Math.abs(s.side) > 0.5)
            return s.side <= 0 ? dev.tomer.visceral.combat.BodyRegion.RIGHT_ARM : dev.tomer.visceral.combat.BodyRegion.LEFT_ARM;
        return dev.tomer.visceral.combat.BodyRegion.TORSO;
    }

    /** The middle of each region, for opening a wound where none is yet. */
    static float[] middleOf(dev.tomer.visceral.combat.BodyRegion r) {
        // Each point maps back to its own region through regionOf; for example, (0.6, -0.75) has a
        // side magnitude over 0.5 and a side at or below 0, so it gives RIGHT_ARM.
        return switch (r) {
            case HEAD -> new float[] {0.88f, 0};
            case TORSO -> new float[] {0.6f, 0};
            case RIGHT_ARM -> new float[] {0.6f, -0.75f};
            case LEFT_ARM -> new float[] {0.6f, 0.75f};
            case RIGHT_LEG -> new float[] {0.22f, -0.25f};
            case LEFT_LEG -> new float[] {0.22f, 0.25f};
        };
    }

    /**
     * Pooled blood settling on the body itself — at the feet when upright,
     * along the front when crawling.
     *
     * @param crawling whether the body is crawling
     */
    public static void pool(LivingEntity entity, int colour, float amount, boolean crawling) {
        // Amounts of 0.003 or less, and NaN, leave nothing.
        if (!(amount > 0.003f)) {return;}
        long now = entity.level().getGameTime();
        // For example, an amount of 0.05 gives 0.3; 0.2 or more reaches the cap of 0.8.
        float a = Math.min(0.8f, amount * 6f);
        if (crawling) {
            // A smear somewhere along the front.
            double h = 0.25 + RANDOM.nextDouble() * 0.4;
            land(entity, SplatMath.splat(3, h, RANDOM.nextDouble() - 0.5,
                    -1, 0, 0.2, 1, 1.4f, 0.1f, 0, colour, a, now));
        } else {
            // The pool sits by one foot or the other at side 0.25, jittered by a Gaussian with
            // spread 0.06.
            double side = (RANDOM.nextBoolean() ? -0.25 : 0.25) + RANDOM.nextGaussian() * 0.06;
            land(entity, SplatMath.splat(3, 0, side, RANDOM.nextGaussian() * 0.15,
                    0, 1, 0, 1.6f, 0.05f, 0, colour, a, now));
            // Now and then a few drops just above the feet.
            if (RANDOM.nextInt(3) == 0) {
                // One time in three, drops at 60% strength land between heights 0.03 and 0.11.
                land(entity, SplatMath.splat(3, 0.03 + RANDOM.nextDouble() * 0.08,
                        side, -1, 0, 0.5, 1, 0.8f, 0.2f, 0, colour, a * 0.6f, now));
            }
        }
    }

    /**
     * Paints blood into one cell by hand; {@code own} marks it as the body's
     * own wound rather than splatter.
     */
    public static boolean put(LivingEntity e, int cell, int colour, String from,
                              float amount, boolean own) {
        // A zero, negative or NaN amount, or a negative colour, places nothing.
        if (!(amount > 0) || colour < 0) {
            return false;
        }
        // The height is the band's centre from CoatMath; side is -0.4 for right cells, and depth
        // is -1 for front cells.
        double h = CoatMath.CENTRES[CoatMath.bandOf(cell)];
        double side = CoatMath.rightOf(cell) ? -0.4 : 0.4;
        double depth = CoatMath.frontOf(cell) ? -1 : 1;
        // The splat grows with the amount.
        float size = (float) Math.min(6, 1 + amount * 4);
        // An own wound is kind 1 with a run equal to its size; splatter is kind 0 with no run. The
        // amount is raised by half and capped at 1.
        return land(e, SplatMath.splat(own ? 1 : 0,
                h, side, depth, 0, 0, -depth, size, 0, own ? size : 0,
                colour, Math.min(1, amount * 1.5f), e.level().getGameTime()));
    }

    // ---------------------------------------------------------------------------------------
    // Upkeep
    // ---------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts, so this work runs once per server tick.
        if (event.phase != TickEvent.Phase.END) {return;}
        int tick = event.getServer().getTickCount();
        // A failing pass is logged rather than thrown into the server tick.
        LogOnce.guard("washing blood off the living", () -> {
            // Washing runs every WASH_TICKS ticks and flushing runs every tick; both sit inside
            // the guard, so a failure in either is logged once.
            if (tick % WASH_TICKS == 0) {washAll();}
            flush(tick);
        });
        // The falling, swing and flight ticks run outside the guard, so they still run after a
        // failed wash.
        FallingBlood.tick(event.getServer());
        SwingBlood.tick(event.getServer());
        DropFlight.tick(event.getServer());
    }

    /**
     * Bodies that were removed or are dead are collected and dropped after the loop, without a
     * send and without touching their saved data. With blood turned off, each coat is cleaned
     * instead.
     */
    static void washAll() {
        if (COATS.isEmpty()) {return;}
        boolean on = active();
        List<LivingEntity> gone = new ArrayList<>();
        // Iterate over a snapshot: the pass changes the map.
        for (Map.Entry<LivingEntity, SplatMath.Coat> en : new ArrayList<>(COATS.entrySet())) {
            LivingEntity e = en.getKey();
            SplatMath.Coat c = en.getValue();
            if (e.isRemoved() || !e.isAlive()) {
                gone.add(e);
                continue;
            }
            long now = e.level().getGameTime();
            if (!on) {
                clean(e);
                continue;
            }
            // The mix is read before washing, to tint the water with it.
            int colour = SplatMath.mixed(c, now);
            float off = wash(e, c, now);
            // Wounds close once the body is whole and no longer bleeding.
            if (closeHealed(c, now,
                    e.getHealth() >= e.getMaxHealth() && Combat.bleedingMask(e) == 0)) {
                dirty(e);
            }
            if (off > 0) {
                dirty(e);
                if (e.isInWater()) {
                    // The water gets blood in proportion to what was washed off, tinted with the
                    // mix taken before the wash.
                    BloodWater.add(e.level(), e.position().add(0, 0.2, 0), off * UNITS_PER_SPLAT, colour);
                }
            }
            // Faded splats are pruned first, so a coat with nothing left is dropped and its
            // trackers are cleared in the same pass.
            SplatMath.prune(c, now);
            if (SplatMath.empty(c, now)) {
                COATS.remove(e);
                e.getPersistentData().remove(KEY);
                DIRTY.remove(e);
                // Trackers are told the coat is gone.
                send(e, null);
            }
        }
        for (LivingEntity e : gone) {
            COATS.remove(e);
            DIRTY.remove(e);
        }
    }

    /**
     * Removes every wound older than {@link #HEALED_AFTER} ticks once the body
     * is healed.
     *
     * @return whether anything closed
     */
    static boolean closeHealed(SplatMath.Coat coat, long now, boolean healed) {
        // For example, a wound stamped at 500 closes at tick 601 but not at 600. Other kinds of
        // splat are kept.
        if (!healed) {return false;}
        boolean any = coat.splats.removeIf(
                s -> s.kind == 1 && now - s.stamp > HEALED_AFTER);
        if (any) {coat.version++;}
        return any;
    }

    /**
     * Washes the coat in water, rain or a splashing fan.
     *
     * @return how much was taken off, in blood terms
     */
    static float wash(LivingEntity entity, SplatMath.Coat coat, long now) {
        float off = 0f;
        // The washed share is the water height over the body height (at least 0.2), capped at 1.
        // Eyes in the water wash the whole body; for example, 0.9 of water on a 1.8-tall body
        // washes below half.
        if (entity.isInWater() || entity.isUnderWater()) {
            // Everything below the surface washes; under it, the whole body does.
            double deep = Platform.services().waterHeight(entity);
            if (entity.isUnderWater() || Platform.services().eyesInWater(entity)) {
                deep = entity.getBbHeight();
            }
            off += SplatMath.washBelow(coat, Math.min(1, deep / Math.max(0.2, entity.getBbHeight())),
                    now, WATER_KEEP);
        } else if (entity.isInWaterRainOrBubble()) {
            off += SplatMath.washBelow(coat, 1, now, RAIN_KEEP);
        }
        // The fan is checked at the box centre and washes only when Create reports "splashing"
        // there.
        if (CreateCompat.on()) {
            String air = CreateCompat.bridge().fanAt(entity.level(),
                    entity.getBoundingBox().getCenter(), new Vector3d());
            if ("splashing".equals(air)) {
                off += SplatMath.washBelow(coat, 1, now, FAN_KEEP);
            }
        }
        return off;
    }

    static void dirty(LivingEntity entity) {
        // putIfAbsent keeps the first mark, so repeated changes before a flush do not push it
        // later.
        DIRTY.putIfAbsent(entity, entity.level().getGameTime());
    }

    static void flush(int tick) {
        if (DIRTY.isEmpty()) {return;}
        Iterator<Map.Entry<LivingEntity, Long>> it = DIRTY.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<LivingEntity, Long> en = it.next();
            LivingEntity e = en.getKey();
            // Too soon to tell again: keep the change and ask next time.
            Long last = SENT.get(e);
            // An entry sent less than SEND_TICKS ago stays in DIRTY for a later tick. A tick count
            // below the stored one lets it through.
            if (last != null && tick - last < SEND_TICKS && tick >= last) {continue;}
            it.remove();
            SplatMath.Coat c = COATS.get(e);
            if (c != null) {
                // The coat is saved even when the send below is skipped as too small.
                save(e, c);
            }
            SkinBloodPacket p = packet(e, c);
            // A change too small to see is not sent.
            if (c != null && !worthTelling(TOLD.get(e), p)) {continue;}
            SENT.put(e, (long) tick);
            tell(e, p);
        }
    }

    /** What the trackers were last told — the baseline a new step is asked against. */
    private static final Map<LivingEntity, int[]> TOLD = EntityKeys.weakMap();

    /** A step under this is not sent: it would leave the drawn coat unchanged. */
    static final int TELL_STEP = 24;

    /**
     * visiblyDifferent compares the last told splats with the new packed ones.
     */
    static boolean worthTelling(@Nullable int[] told, SkinBloodPacket p) {
        return SplatMath.visiblyDifferent(told, p.splats());
    }

    /** Tells every tracker the current coat; an empty packet clears it on their side. */
    static void send(LivingEntity e, @Nullable SplatMath.Coat c) {
        // A null coat gives an empty packet, which clears the coat on the trackers' side.
        tell(e, packet(e, c));
    }

    private static void tell(LivingEntity e, SkinBloodPacket p) {
        // Nothing is sent from the client side.
        if (!(e.level() instanceof ServerLevel)) return;
        // Remember what the trackers were last told.
        if (p.clean()) {TOLD.remove(e);} else {TOLD.put(e, p.splats().clone());}
        dev.tomer.visceral.net.VisceralNetwork.sendToTrackers(e, p);
    }

    public static SkinBloodPacket packet(LivingEntity e, @Nullable SplatMath.Coat c) {
        // An empty int array is the signal for no coat.
        return new SkinBloodPacket(e.getId(), c == null ? new int[0] : SplatMath.pack(c, e.level().getGameTime()));
    }

    /**
     * Drops the live coat and any pending send but leaves persistent data. Leaving LOADED lets the
     * next coat() read the saved coat again.
     */
    public static void forgetInMemory(LivingEntity e) {
        COATS.remove(e);
        LOADED.remove(e);
        DIRTY.remove(e);
    }

    @SubscribeEvent
    public static void onStartTracking(dev.tomer.visceral.platform.event.entity.player.PlayerEvent.StartTracking event) {
        // Only living targets and server-side players take part.
        if (!(event.getTarget() instanceof LivingEntity e) || !(event.getEntity() instanceof ServerPlayer p)) {return;}
        LogOnce.guard("telling a mob's blood", () -> {
            // Sent straight to this one player rather than through tell, so TOLD is not changed.
            // An empty coat is not sent.
            SplatMath.Coat c = coat(e, false);
            if (c != null && !SplatMath.empty(c, e.level().getGameTime())) {
                dev.tomer.visceral.net.VisceralNetwork.sendTo(p, packet(e, c));
            }
        });
    }

    /** A joining player is told its own coat; others hear it when they start tracking. */
    @SubscribeEvent
    public static void onJoin(dev.tomer.visceral.platform.event.entity.EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof ServerPlayer p)) {return;}
        LogOnce.guard("telling a player's own blood", () -> {
            // coat() with create false may still load the player's saved coat the first time it is
            // asked for.
            SplatMath.Coat c = coat(p, false);
            if (c != null && !SplatMath.empty(c, p.level().getGameTime())) {
                dev.tomer.visceral.net.VisceralNetwork.sendTo(p, packet(p, c));
            }
        });
    }

    @SubscribeEvent
    public static void onDeath(dev.tomer.visceral.platform.event.entity.living.LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        FallingBlood.died(event.getEntity());
        // The coat comes off the body now; changes not yet sent go to the
        // trackers first.
        LivingEntity dead = event.getEntity();
        SplatMath.Coat c = COATS.get(dead);
        // Changes not yet sent would be lost once DIRTY loses the body below, so they go to the
        // trackers now.
        if (c != null && DIRTY.containsKey(dead)) {
            LogOnce.guard("telling a dying mob's blood",
                    () -> tell(dead, packet(dead, c)));
        }
        // Only the in-memory coat and the pending send go; the saved copy in persistent data is
        // left.
        COATS.remove(dead);
        DIRTY.remove(dead);
    }

    // ---------------------------------------------------------------------------------------
    // Persistence
    // ---------------------------------------------------------------------------------------

    static void save(LivingEntity entity, SplatMath.Coat coat) {
        long now = entity.level().getGameTime();
        int[] packed = SplatMath.pack(coat, now);
        // A coat that packs to nothing removes the key rather than saving an empty array.
        if (packed.length == 0) {
            entity.getPersistentData().remove(KEY);
            return;
        }
        net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
        // Version 2, the save time in T, and the packed splats in P. read uses T to rebuild the
        // splats' ages.
        t.putInt("V", 2);
        t.putLong("T", now);
        t.putIntArray("P", packed);
        entity.getPersistentData().put(KEY, t);
    }

    @Nullable
    static SplatMath.Coat load(LivingEntity entity) {
        net.minecraft.nbt.CompoundTag data = entity.getPersistentData();
        // A missing key, or one that is not a compound, means no saved coat.
        if (!data.contains(KEY, net.minecraft.nbt.Tag.TAG_COMPOUND)) {return null;}
        // A coat saved before the last blood clear is dropped.
        if (BloodCleared.clearedSince(
                data.getCompound(KEY).getLong("T"), BloodCleared.at(entity.level()))) {
            data.remove(KEY);
            return null;
        }
        return read(data.getCompound(KEY), entity.level().getGameTime());
    }

    @Nullable
    public static SplatMath.Coat read(net.minecraft.nbt.CompoundTag t, long now) {
        // The saved time anchors the unpacked splats, so the time spent unloaded still counts
        // toward fading.
        long saved = t.getLong("T");
        SplatMath.Coat coat;
        if (t.contains("P", net.minecraft.nbt.Tag.TAG_INT_ARRAY)) {
            coat = SplatMath.unpack(t.getIntArray("P"), saved);
        } else {
            // The older cell format, carried over through the old coat.
            byte[] a = t.getByteArray("A");
            int[] col = t.getIntArray("C");
            int[] age = t.getIntArray("W");
            if (a.length != 16 || col.length != 16
                    || age.length != 16) {return null;}
            CoatMath.Coat old = new CoatMath.Coat();
            for (int i = 0; i < 16; i++)
                CoatMath.set(old, i, saved, a[i] & 0xFF, col[i], age[i]);
            coat = SplatMath.fromPatches(old, saved);
            // Every splat is stamped with the save time.
            for (SplatMath.Splat s : coat.splats) {s.stamp = saved;}
        }
        // A coat already faded to nothing comes back as null, so no empty coat is kept.
        return SplatMath.empty(coat, now) ? null : coat;
    }

    // ---------------------------------------------------------------------------------------
    // Testing
    // ---------------------------------------------------------------------------------------

    public static void clearForTests() {
        // Clears every map except BLED, so the bleeding throttle carries over between tests.
        COATS.clear();
        DIRTY.clear();
        SENT.clear();
        LOADED.clear();
        TOLD.clear();
        SAME_BLOW.clear();
    }

    /** Writes the coat to the entity's data now. */
    public static void saveNow(LivingEntity e) {
        SplatMath.Coat c = COATS.get(e);
        // Writes only a coat already in memory; it does not load or create one.
        if (c != null) {save(e, c);}
    }

    /** Runs one wash pass now. */
    public static void washNow() {
        washAll();
    }

    /** Pins the randomness so tests repeat. */
    public static void seedForTests(long seed) {
        // Pins only RANDOM; sprays from hits follow the seed they are given.
        RANDOM.setSeed(seed);
    }

    /** Launches drops and lands them at once. */
    public static void flyForTests(ServerLevel level, @Nullable LivingEntity source,
                                   net.minecraft.world.phys.Vec3 from,
                                   java.util.List<dev.tomer.visceral.blood.DropMath.Drop> drops, int colour) {
        // The flight is settled right after launch, so landings happen inside this call.
        DropFlight.settle(level, fly(level, source, from, drops, colour));
    }

    /** Launches drops and leaves them in the air. */
    public static DropFlight.Flight launchForTests(ServerLevel level, @Nullable LivingEntity source,
                                                   net.minecraft.world.phys.Vec3 from,
                                                   java.util.List<dev.tomer.visceral.blood.DropMath.Drop> drops, int colour) {
        // Nothing is settled here; the flight waits for DropFlight.tick or settleLast.
        return fly(level, source, from, drops, colour);
    }

    public static List<SplatMath.Splat> splatsOf(LivingEntity entity) {
        // May load the saved coat but never creates one.
        SplatMath.Coat c = coat(entity, false);
        List<SplatMath.Splat> out = new ArrayList<>();
        if (c != null) {
            long now = entity.level().getGameTime();
            for (SplatMath.Splat s : c.splats) {
                // Only visible splats are listed, each as a copy.
                if (SplatMath.visible(s, now) > 0) out.add(s.copy());
            }
        }
        return out;
    }
}
