/*
 * Supplies hit shapes and head checks for bodies. Horses and llamas get rest-pose box lists built
 * once through box(). Donkeys, mules and the undead horses reuse the horse list at fixed scale
 * factors. vanilla() hands these lists out, and turning() caches one HitShapes.Turning per type. A
 * living non-biped with no shapes gets a head box from guessedHead, sized from its bounding box
 * and turned by its head yaw. reference() and fits() judge a reported shape list. They compare its
 * head's volume-weighted centre and total volume with the type's modelled head, or with a head
 * guessed from its size.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.combat.BodyPlan;
import dev.tomer.visceral.combat.BodyPlans;
import dev.tomer.visceral.combat.BodyRegion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Hand-made hit shapes for some vanilla mounts, head guesses for bodies that have no shapes, and the
 * check of a reported shape set against where its head is expected.
 */
public final class ShapeEstimates {

    /**
     * No instances are made; every member is static.
     */
    private ShapeEstimates() {}

    /** A box tipped by {@code tipDegrees} about the x axis. */
    private static HitShapes.Box box(BodyRegion r, double cx, double cy, double cz,
                                     double hx, double hy, double hz, double tipDegrees) {
        // A quaternion turning by angle t about x is (sin(t/2), 0, 0, cos(t/2)) in x, y, z, w
        // order, so the angle is halved first. For 30 degrees a is 15 degrees, giving about
        // (0.259, 0, 0, 0.966), and 0 degrees gives the identity (0, 0, 0, 1).
        double a = Math.toRadians(tipDegrees) * 0.5;
        return new HitShapes.Box(r, (float) cx, (float) cy, (float) cz,
            (float) hx, (float) hy, (float) hz, (float) Math.sin(a), 0, 0, (float) Math.cos(a));
    }

    /** A horse at its rest pose. */
    static final List<HitShapes.Box> HORSE = List.of(
        box(BodyRegion.TORSO, 0.0, 1.101, 0.069, 0.344, 0.344, 0.756, 0),
        box(BodyRegion.TORSO, -0.003, 1.428, 0.736, 0.1375, 0.4125, 0.2406, 30),
        box(BodyRegion.HEAD, 0.0, 1.934, 1.028, 0.206, 0.172, 0.241, 30),
        box(BodyRegion.HEAD, 0.0, 1.727, 1.385, 0.1375, 0.172, 0.172, 30),
        box(BodyRegion.TORSO, 0.0, 1.761, 0.570, 0.069, 0.550, 0.069, 30),
        box(BodyRegion.HEAD, 0.107, 2.215, 0.952, 0.069, 0.103, 0.034, 30),
        box(BodyRegion.HEAD, -0.107, 2.215, 0.952, 0.069, 0.103, 0.034, 30),
        box(BodyRegion.TORSO, 0.0, 0.891, -0.841, 0.103, 0.481, 0.1375, 30),
        box(BodyRegion.LEFT_LEG, 0.206, 0.38, -0.550, 0.1375, 0.378, 0.1375, 0),
        box(BodyRegion.RIGHT_LEG, -0.206, 0.38, -0.550, 0.1375, 0.378, 0.1375, 0),
        box(BodyRegion.LEFT_ARM, 0.206, 0.38, 0.818, 0.1375, 0.378, 0.1375, 0),
        box(BodyRegion.RIGHT_ARM, -0.206, 0.38, 0.818, 0.1375, 0.378, 0.1375, 0)
    );

    static final double HORSE_DRAWN = 1.1;

    /** A llama at its rest pose. */
    static final List<HitShapes.Box> LLAMA = List.of(
        box(BodyRegion.HEAD, 0.0, 1.595, 0.6875, 0.25, 0.656, 0.3125, 0),
        box(BodyRegion.TORSO, 0.0, 1.0635, -0.0625, 0.375, 0.5625, 0.3125, 90),
        box(BodyRegion.LEFT_LEG, 0.219, 0.4385, -0.375, 0.125, 0.4375, 0.125, 0),
        box(BodyRegion.RIGHT_LEG, -0.219, 0.4385, -0.375, 0.125, 0.4375, 0.125, 0),
        box(BodyRegion.LEFT_ARM, 0.219, 0.4385, 0.3125, 0.125, 0.4375, 0.125, 0),
        box(BodyRegion.RIGHT_ARM, -0.219, 0.4385, 0.3125, 0.125, 0.4375, 0.125, 0)
    );

    /**
     * Hand-made shapes by vanilla type. Donkeys, mules and the undead horses reuse the horse's,
     * scaled; the trader llama reuses the llama's.
     */
    private static final class Vanilla {
        /**
         * Being a nested holder, Vanilla and its scaled lists are built only when first touched.
         * Map.of is immutable and has no entry for unlisted types, so get returns null for them.
         * Skeleton and zombie horses are the horse at 10/11, so the horse's head centre at y 1.934
         * moves to about 1.758.
         */
        static final Map<EntityType<?>, List<HitShapes.Box>> BY_TYPE = Map.of(
            EntityType.HORSE, HORSE,
            EntityType.DONKEY, scaled(HORSE, 0.7909090909090909),
            EntityType.MULE, scaled(HORSE, 0.8363636363636363),
            EntityType.SKELETON_HORSE, scaled(HORSE, 10.0 / 11.0),
            EntityType.ZOMBIE_HORSE, scaled(HORSE, 10.0 / 11.0),
            EntityType.LLAMA, LLAMA,
            EntityType.TRADER_LLAMA, LLAMA
        );
    }

    /**
     * One Turning per type, shared across threads. computeIfAbsent builds it on the first request
     * and returns the same object afterwards.
     */
    private static final Map<EntityType<?>, HitShapes.Turning> TURNING =
        new ConcurrentHashMap<>();

    /**
     * HEAD_SHARE times the smaller dimension, held between MIN_HEAD and MAX_HEAD, gives a beast's
     * head half-size. HEAD_OUT is how far past the front face its centre sits, in head half-sizes.
     * A height of at least UPRIGHT times the width marks a tall body. EYES is the share of height
     * at which a guessed beast's head sits.
     */
    static final double HEAD_SHARE = 0.28, MIN_HEAD = 0.1, MAX_HEAD = 0.5,
        HEAD_OUT = 0.6, UPRIGHT = 2.2, EYES = 0.85;

    /** How many times the reference head's volume a reported head may have, plus a little slack. */
    static final double HEAD_VOLUME_FACTOR = 4.0, HEAD_VOLUME_SLACK = 0.02;

    /** How far a reported head may sit from a guessed one: a share of the body's larger dimension, with a floor. */
    static final double GUESS_TOLERANCE_SHARE = 0.5, MIN_TOLERANCE = 0.5;

    /** How far a reported head may sit from a modelled one: a share of the body's larger dimension, with a floor. */
    static final double MODEL_TOLERANCE_SHARE = 0.20, MIN_MODEL_TOLERANCE = 0.3;

    /** {@code parts} scaled by {@code s} about the origin, keeping their rotations. */
    static List<HitShapes.Box> scaled(List<HitShapes.Box> parts, double s) {
        // Uniform scaling about the origin moves centres and half-sizes by the same factor and
        // leaves orientation alone, so the quaternion parts are copied unchanged.
        List<HitShapes.Box> out = new ArrayList<>(parts.size());
        for (HitShapes.Box b : parts) {
            out.add(new HitShapes.Box(b.region(), (float) (b.cx() * s), (float) (b.cy() * s),
                (float) (b.cz() * s), (float) (b.hx() * s), (float) (b.hy() * s),
                (float) (b.hz() * s), b.qx(), b.qy(), b.qz(), b.qw()));
        }
        return out;
    }

    @Nullable
    public static List<HitShapes.Box> vanilla(EntityType<?> type) {
        // Returns the shared list itself, or null for any type without hand-made shapes.
        return Vanilla.BY_TYPE.get(type);
    }

    /** The cached turning for a {@linkplain #vanilla} type, or {@code null} if it has no shapes. */
    @Nullable
    static HitShapes.Turning turning(EntityType<?> type) {
        List<HitShapes.Box> boxes = Vanilla.BY_TYPE.get(type);
        // Only types with hand-made shapes are cached. Other types return null without touching
        // the cache.
        return boxes == null ? null : TURNING.computeIfAbsent(type, t -> HitShapes.Turning.of(boxes));
    }

    /** A beast's guessed head half-size: a share of its smaller dimension, clamped. */
    static double beastHead(double width, double height) {
        // For a body 0.9 wide and 1.4 tall this gives 0.28 * 0.9 = 0.252. A 0.2-wide body's 0.056
        // is raised to 0.1, and a 3.0-wide body's 0.84 is cut to 0.5.
        return Mth.clamp(HEAD_SHARE * Math.min(width, height), MIN_HEAD, MAX_HEAD);
    }

    /** A tall body's guessed head half-size: a share of its height, never wider than the body. */
    static double uprightHead(double width, double height) {
        // For 0.6 by 1.95 this gives min(0.3, max(0.1, 0.2535)) = 0.2535. The width cap wins over
        // the MIN_HEAD floor, so a body 0.1 wide and 2 tall gets 0.05.
        return Math.min(width * 0.5, Math.max(MIN_HEAD, 0.13 * height));
    }

    /** The centre of a beast's guessed head: at {@code eyes} height, pushed forward past the body's front face. */
    static Vec3 beastHeadAt(double width, double height, double eyes) {
        double a = beastHead(width, height);
        // The centre sits 0.6 half-sizes past the front face, so the head box overlaps the body by
        // 0.4a. For 0.9 by 1.4, a = 0.252 and z = 0.45 + 0.1512 = 0.6012. Forward is +z, as in the
        // hand-made head boxes.
        return new Vec3(0, eyes, width * 0.5 + HEAD_OUT * a);
    }

    /**
     * A guessed head box for a living non-biped without shapes of its own, turned with its head yaw,
     * or {@code null} where no guess applies.
     */
    @Nullable
    public static HitShapes.WorldBox guessedHead(LivingEntity e) {
        // Players, the dead, lying or bodiless entities, bipeds and types with their own shapes get no guess.
        if (e instanceof Player || !e.isAlive()
            || HitShapes.lying(e) || BodyPlans.noBody(e)
            || BodyPlans.forEntity(e) == BodyPlan.BIPED
            || HitShapes.typeBoxes(e.getType()) != null || Vanilla.BY_TYPE.containsKey(e.getType())) {
            return null;
        }
        double w = e.getBbWidth(), h = e.getBbHeight();
        // Written as a negation so that NaN sizes are rejected too, as are bodies too thin to
        // guess from.
        if (!(w > 0.05 && h > 0.05)) return null;
        double a = beastHead(w, h);
        // The lower bound keeps the head box from dipping below the feet, since its bottom is at
        // eyes - a. The upper bound lets it rise at most half a head above the bounding box.
        double eyes = Mth.clamp(e.getEyeHeight(), a, h + 0.5 * a);
        Vec3 m = beastHeadAt(w, h, eyes);
        // Degrees to radians.
        double yaw = e.getYHeadRot() * 0.017453292F;
        // With angle -yaw, the forward offset (0, 0, z) turns to (-z sin yaw, 0, z cos yaw). That
        // is the direction an entity faces at that yaw.
        Quaterniond turn = new Quaterniond().rotationY(-yaw);
        // Turns the model-space offset first, then moves it to the entity's feet.
        Vector3d c = turn.transform(new Vector3d(m.x, m.y, m.z))
            .add(e.getX(), e.getY(), e.getZ());
        // A cube of half-size a on every axis, carrying the same turn as its centre.
        return new HitShapes.WorldBox(BodyRegion.HEAD, c, new Vector3d(a, a, a), turn);
    }

    /** Where a type's head is expected, its volume, and how far a reported head may stray from it. */
    record Reference(Vec3 head, double volume, double tolerance) {}

    /** The reference for {@code type}: from its hand-made shapes where it has them, else guessed from its size. */
    static Reference reference(EntityType<?> type) {
        List<HitShapes.Box> model = Vanilla.BY_TYPE.get(type);
        double w = type.getWidth(), h = type.getHeight();
        // A model without head boxes gives a null head, so it falls through to the size-based
        // guess below.
        if (model != null) {
            Vec3 head = headOf(model);
            double vol = headVolume(model);
            // The tolerance is max(0.3, 0.2 * larger dimension): 0.32 for a body 1.4 by 1.6, and
            // the 0.3 floor for anything under 1.5.
            if (head != null) return new Reference(head, vol,
                Math.max(MIN_MODEL_TOLERANCE, MODEL_TOLERANCE_SHARE * Math.max(w, h)));
        }
        return guessed(w, h);
    }

    /** A reference guessed from a body's dimensions alone: a head on top for a tall body, at the front for a beast. */
    static Reference guessed(double width, double height) {
        // For 0.9 by 1.4 this is max(0.5, 0.7) = 0.7. Guesses get a wider allowance than models.
        double tol = Math.max(MIN_TOLERANCE, GUESS_TOLERANCE_SHARE * Math.max(width, height));
        // A body 0.6 by 1.95 counts as tall, because 1.95 >= 2.2 * 0.6 = 1.32.
        if (height >= UPRIGHT * width) {
            double a = uprightHead(width, height);
            // The centre sits a below the top, so the head touches the top of the box. 8a^3 is the
            // volume of a cube of half-size a.
            return new Reference(new Vec3(0, height - a, 0), 8 * a * a * a, tol);
        }
        double a = beastHead(width, height);
        return new Reference(beastHeadAt(width, height, EYES * height), 8 * a * a * a, tol);
    }

    /** The summed volume of a body's head boxes. */
    static double headVolume(List<HitShapes.Box> body) {
        double vol = 0;
        // Only HEAD boxes count, and an empty or headless list sums to 0.
        for (HitShapes.Box b : body) if (b.region() == BodyRegion.HEAD) vol += b.volume();
        return vol;
    }

    /**
     * Whether a report's head lies within the reference's tolerance and its head volume stays under
     * {@link #HEAD_VOLUME_FACTOR} times the reference's, plus slack.
     */
    static boolean fits(List<HitShapes.Box> report, Reference ref) {
        Vec3 head = headOf(report);
        // A report with no head boxes never fits.
        if (head == null) return false;
        // Both tests must pass. For a reference volume of 0.1, the report's head may total up to 4
        // * 0.1 + 0.02 = 0.42.
        return head.distanceTo(ref.head()) <= ref.tolerance()
            && headVolume(report) <= HEAD_VOLUME_FACTOR * ref.volume() + HEAD_VOLUME_SLACK;
    }

    /** The head's centre -- the volume-weighted mean of its boxes -- or null if there are no head boxes. */
    @Nullable
    static Vec3 headOf(List<HitShapes.Box> boxes) {
        double x = 0, y = 0, z = 0, vol = 0;
        for (HitShapes.Box b : boxes) {
            if (b.region() != BodyRegion.HEAD) continue;
            // The 1e-9 floor still weights zero-volume head boxes. A report made only of flat head
            // boxes therefore gets their plain mean rather than null, and null comes only from
            // having no head box at all.
            double v = Math.max(1e-9, b.volume());
            x += v * b.cx(); y += v * b.cy(); z += v * b.cz(); vol += v;
        }
        return vol <= 0 ? null : new Vec3(x / vol, y / vol, z / vol);
    }

    /** Whether {@code report} fits the reference for {@code type}. */
    public static boolean fits(EntityType<?> type, List<HitShapes.Box> report) {
        // Builds the reference on every call; nothing here is cached.
        return fits(report, reference(type));
    }
}
