/*
 * Turns hits, wounds and falling blood into client particles, each entry point first checking the
 * Gore level, the material and whether Blood shows it. Counts come from config blood amount,
 * material amount, gun multipliers and lod(), and every drop then passes through emit(), which
 * sends it to the sink, to CandyBurst, into water or to a particle chosen by material kind. Static
 * state is shared by all callers: the RANDOM source, the sink, the following flag, the LATER queue
 * of delayed drops, the SPURTS list of spurts, drips and streams, and the FALLING colour cache.
 * tick() must run each client tick to release delayed drops and advance spurts and streams;
 * clear() empties all of it.
 */
package dev.tomer.visceral.client.gore;

import dev.tomer.visceral.blood.SprayPlan;
import dev.tomer.visceral.client.ArmourSparks;
import dev.tomer.visceral.client.RenderState;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.config.VisceralConfig.GoreLevel;
import dev.tomer.visceral.hit.GunWoundSize;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.WeaponType;
import dev.tomer.visceral.platform.Particles;
import dev.tomer.visceral.size.BlastMath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Client-side gore particles: sprays, bursts, drips and bleeding streams,
 * all gated by the player's Gore level setting.
 */
public final class GoreEffects {

    /**
     * Static-only holder; never instantiated.
     */
    private GoreEffects() {
    }

    /**
     * Reads the client config on every call, so a changed setting takes effect on the next
     * emission without any reload here.
     */
    public static GoreLevel level() {
        return VisceralConfig.look(VisceralConfig.CLIENT.goreLevel);
    }

    /**
     * One shared random source for every spray, burst, spurt and accent in this class.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    /** The camera level of detail: 0 to 1, by distance and particle load; 1 while a sink is set. */
    static double lod(Vec3 p) {
        // With a sink installed every drop is wanted at full density, so distance and particle
        // load are ignored.
        if (sink != null) return 1.0;
        // Distance from the camera.
        Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();
        // The distance bands meet without jumps: under 16 gives 1; at 28 it gives 1 - 12/24*0.55 =
        // 0.725; at 40 both the second and third bands give 0.45; at 60 it is 0.45 - 20/40*0.3 =
        // 0.3; from 80 on it stays at 0.15.
        double d = cam.getPosition().distanceTo(p);
        double byDist = d < 16 ? 1.0
                : d < 40 ? 1.0 - (d - 16) / 24.0 * 0.55
                : d < 80 ? 0.45 - (d - 40) / 40.0 * 0.3
                : 0.15;
        // Global load: the particle count is the frame cost.
        int n = BloodParticle.alive();
        // Under 900 live blood particles there is no cut; above it the factor is 900/n, floored at
        // 0.15, so 1800 live drops halve the density.
        double byLoad = n < 900 ? 1.0 : Math.max(0.15, 900.0 / n);
        return byDist * byLoad * BloodQuality.drops();
    }

    /**
     * Drops every pending delayed drop and every spurt, drip and stream, and resets the particle
     * count and the water, tint, candy and screen effects.
     */
    public static void clear() {
        SPURTS.clear();
        LATER.clear();
        CandyBurst.clear();
        BloodParticle.resetCount();
        WaterBlood.clear();
        WaterTint.clear();
        ScreenBlood.clear();
    }

    /** Steam on a scorched wound, with a larger puff and a hiss at most every 0.2 time units. */
    private static double lastHiss = -1;

    /**
     * The small smoke puff is added on every call; only the larger puff and the sound are
     * throttled.
     */
    static void hiss(ClientLevel level, double x, double y, double z) {
        level.addParticle(ParticleTypes.SMOKE, x, y, z,
                RANDOM.nextGaussian() * 0.01, 0.04, RANDOM.nextGaussian() * 0.01);
        // A clock that went backwards also allows a new hiss.
        double now = RenderState.now();
        // The second test lets the hiss fire again when the clock reads earlier than the last
        // hiss, instead of staying silent until the clock catches up.
        if (now - lastHiss > 0.2 || now < lastHiss) {
            lastHiss = now;
            level.addParticle(ParticleTypes.LARGE_SMOKE, x, y, z, 0.0, 0.03, 0.0);
            level.playLocalSound(x, y, z, SoundEvents.FIRE_EXTINGUISH, SoundSource.NEUTRAL,
                    0.2f, 1.7f + RANDOM.nextFloat() * 0.3f, false);
        }
    }

    /** Hard ceiling on live drops; past it only one in four gets through. */
    private static final int HARD_CAP = 1800;

    /** While set, emitted blood particles are made to follow. */
    private static boolean following;

    /**
     * Only position, velocity and material reach a sink; stain size and drop scale are not passed
     * on.
     */
    public interface DropSink {
        void drop(Vec3 p, Vec3 v, GoreMaterial mat);
    }

    /** When set, emitted drops go here instead of spawning particles. */
    @Nullable
    public static DropSink sink;

    /** Emits planned drops under the given colour. */
    public static void flung(List<SprayPlan.Drop> drops, int colour) {
        // Colour drops are plain blood, so they are gated on Blood.shown() rather than on a
        // material check.
        if (!gore() || !Blood.shown()) return;
        // Clearing before the lookup keeps the cache at about 64 entries at most; the material
        // needed now is then rebuilt at once.
        if (FALLING.size() > 64) FALLING.clear();
        // The top byte is masked off, so colours that differ only there share one cached material.
        GoreMaterial mat = FALLING.computeIfAbsent(colour & 0xffffff,
                c -> new GoreMaterial("falling", GoreMaterial.Kind.BLOOD, c, true, false, 0.5f));
        emitAll(drops, mat);
    }

    /** A single falling drop, emitted under its own colour. */
    public static void fall(Vec3 p, int colour, float stainSize) {
        // Same gate as flung: any level but OFF, and blood shown.
        if (!gore() || !Blood.shown()) return;
        GoreMaterial mat = FALLING.computeIfAbsent(colour & 0xffffff,
                c -> new GoreMaterial("falling", GoreMaterial.Kind.BLOOD, c, true, false, 0.5f));
        // Clearing after the lookup only empties the cache; the material already fetched is still
        // used for this drop.
        if (FALLING.size() > 64) FALLING.clear();
        // Set around the emit so the drop is made to follow; the finally resets it even if
        // emitting throws.
        following = true;
        try {
            // A touch of downward drift.
            emit(p, new Vec3(0, -0.02, 0), mat, stainSize);
        } finally {
            following = false;
        }
    }

    /**
     * Materials for raw colours, keyed by 24-bit colour; flung, fall and fly share it.
     */
    private static final Map<Integer, GoreMaterial> FALLING = new HashMap<>();

    /** Emits planned drops; drops with a later tick wait in LATER (at most 4000). */
    public static void emitAll(List<SprayPlan.Drop> drops, GoreMaterial mat) {
        // Every drop emitted in this loop, now or later from the queue, is made to follow.
        following = true;
        try {
            for (var d : drops) {
                // With a sink set, delayed drops are emitted at once so the sink receives the
                // whole plan in one call.
                if (d.tick > 0 && sink == null) {
                    // Delayed drops wait for their tick.
                    if (LATER.size() < 4000) LATER.add(new Later(d, mat, d.tick));
                    // A drop that does not fit in the queue is skipped and never emitted.
                    continue;
                }
                // The drop's own stain and size are passed through unchanged.
                emit(new Vec3(d.x, d.y, d.z), new Vec3(d.vx, d.vy, d.vz), mat, d.stain, d.size);
            }
        } finally {
            following = false;
        }
    }

    /** Drops waiting for their tick to be emitted. */
    private static final class Later {
        final SprayPlan.Drop drop;
        final GoreMaterial mat;
        /**
         * Counted down by tick(); a drop with tick 3 is emitted on the third tick() after it was
         * queued.
         */
        int ticks;

        Later(SprayPlan.Drop drop, GoreMaterial mat, int ticks) {
            this.drop = drop;
            this.mat = mat;
            this.ticks = ticks;
        }
    }

    /**
     * Delayed drops in arrival order; tick() walks and trims it.
     */
    private static final List<Later> LATER = new ArrayList<>();

    /**
     * True at any level above OFF; several paths instead require FULL.
     */
    private static boolean gore() {
        return level() != VisceralConfig.GoreLevel.OFF;
    }

    /** Multipliers for gun sprays: sideways spread and drop amount. */
    public static double gunSpread = 1.0;
    /**
     * Public and mutable; gunAmount scales counts in spray() and counts(), gunSpread scales
     * sideways spread there and in forceSpray.
     */
    public static double gunAmount = 1.0;

    /** The shaped spray from SprayShape: back-spatter, a fast mist and the main stream. */
    private static void forceSpray(Vec3 point, Vec3 dir, GoreMaterial mat, double strength, int count) {
        // All shape parameters come from the strength; count only says how many drops to split
        // among the three kinds.
        SprayShape.Params sp = SprayShape.of(strength);
        double s = gunSpread;
        // A near-zero direction falls back to straight up so normalize() is never given a zero
        // vector.
        Vec3 d = dir.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : dir.normalize();
        for (int i = 0; i < count; i++) {
            double r = RANDOM.nextDouble();
            // One random number picks the kind: with back() at 0.1 and mist() at 0.2, values under
            // 0.1 back-spatter, 0.1 to 0.3 mist, the rest the main stream.
            if (r < sp.back()) {
                // Back-spatter against the impact.
                Vec3 v = d.scale(-(0.04 + RANDOM.nextDouble() * 0.07))
                        .add(RANDOM.nextGaussian() * 0.03, 0.02 + RANDOM.nextDouble() * 0.04,
                                RANDOM.nextGaussian() * 0.03);
                emit(point, v, mat, 0.12f, 0.5f);
            } else if (r < sp.back() + sp.mist()) {
                // Mist: fast, tight and small.
                double speed = sp.speed() * (0.9 + RANDOM.nextDouble() * 0.5);
                // The cone grows with speed, so faster mist drops fan out further, and is narrowed
                // to 60% of the stream's.
                double cone = sp.cone() * 0.6 * speed * s;
                Vec3 v = d.scale(speed)
                        .add(RANDOM.nextGaussian() * cone, RANDOM.nextGaussian() * cone * 0.6 + sp.lift() * 0.4,
                                RANDOM.nextGaussian() * cone);
                emit(point, v, mat, 0.1f, 0.45f);
            } else {
                // The main stream.
                double speed = sp.speed() * (0.35 + RANDOM.nextDouble() * 0.8);
                // The floor of 0.08 keeps slow drops from leaving in a perfectly straight line.
                double cone = sp.cone() * Math.max(speed, 0.08) * s;
                Vec3 v = d.scale(speed)
                        .add(RANDOM.nextGaussian() * cone, sp.lift() * (0.5 + RANDOM.nextDouble())
                                        + RANDOM.nextGaussian() * cone * 0.5,
                                RANDOM.nextGaussian() * cone);
                // Only main-stream drops take the shape's stain and drop size; the other two kinds
                // use fixed small values.
                emit(point, v, mat, sp.stainSize(), sp.dropSize());
            }
        }
    }

    public static void hitSpray(Vec3 point, Vec3 dir, GoreMaterial mat, HitInfo hit, double dv, boolean gun, double depth, int seed) {
        // A gain of 1 leaves the strength unscaled.
        hitSpray(point, dir, mat, hit, dv, gun, depth, seed, 1.0);
    }

    /**
     * A hit's spray, scaled by damage, speed and calibre. With a seed and forced
     * sprays the drops come from a shared SprayPlan; a gun hit with depth sprays
     * out of the exit; anything else gets the weapon's spray.
     */
    public static void hitSpray(Vec3 point, Vec3 dir, GoreMaterial mat, HitInfo hit, double dv, boolean gun, double depth, int seed, double gain) {
        // For example, a base strength of 8 with gain 1.5 and a calibre factor of 0.5 gives 6.
        double strength = SprayShape.strengthFor(gun, hit.damage(), hit.projectileSpeed(), dv)
                * gain
                * (hit.calibre().spray());
        // A zero seed skips this path, so the overloads without a seed never use a shared plan.
        if (seed != 0 && Boolean.TRUE.equals(VisceralConfig.look(VisceralConfig.CLIENT.forceSpray))) {
            long s = SprayPlan.sprayed(seed);
            var w = weaponOf(hit.weapon());
            // The plan is given the counts that planned() works out for this point, so it sizes
            // itself to the current gore level, amount and detail.
            planned(point, dir, mat, strength, c -> SprayPlan.hit(
                    s, point.x, point.y, point.z, dir.x, dir.y, dir.z,
                    strength, w, gun, depth, c));
            return;
        }
        if (gun && depth > 0 && Boolean.TRUE.equals(VisceralConfig.look(VisceralConfig.CLIENT.forceSpray)))
        {
            // Spray out of the exit wound and mist back from the entry.
            Vec3 dh = dir.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : dir.normalize();
            // The exit spray starts depth units along the normalized direction and is 10% stronger
            // than the entry.
            spray(point.add(dh.scale(depth)), dh, mat, strength * 1.1);
            // The mist count grows one drop per 6 of strength over 3: strength 12 gives 5 drops
            // before lod.
            backMist(point, dh, mat, (int) (3 + strength / 6));
            return;
        }
        // Reached when no seed plan applies and the hit is not a deep gun hit with forced sprays.
        weaponSpray(point, dir, mat, strength, hit.weapon());
    }

    public static void hitSpray(Vec3 point, Vec3 dir, GoreMaterial mat, HitInfo hit, double dv, boolean gun, double depth) {
        // Seed 0 turns off the shared-plan path.
        hitSpray(point, dir, mat, hit, dv, gun, depth, 0);
    }

    /**
     * Null and any weapon type without a plan equivalent map to OTHER.
     */
    public static SprayPlan.Weapon weaponOf(@Nullable WeaponType w) {
        if (w == null) return SprayPlan.Weapon.OTHER;
        return switch (w) {
            case BLADE -> SprayPlan.Weapon.BLADE;
            case PIERCE -> SprayPlan.Weapon.PIERCE;
            case CHOP -> SprayPlan.Weapon.CHOP;
            case BLUNT -> SprayPlan.Weapon.BLUNT;
            default -> SprayPlan.Weapon.OTHER;
        };
    }

    /**
     * The first field is true below FULL, telling the plan to use its reduced form; amount
     * multiplies config, material and gun amounts.
     */
    public static SprayPlan.Counts counts(Vec3 point, GoreMaterial mat) {
        double amount = ((Double) VisceralConfig.look(VisceralConfig.CLIENT.bloodAmount))
                * mat.amount() * gunAmount;
        return new SprayPlan.Counts(
                level() != VisceralConfig.GoreLevel.FULL, amount, lod(point), gunSpread);
    }

    /** Emits the drops a plan yields for this point's counts. */
    public static void planned(Vec3 point, Vec3 dir, GoreMaterial mat, double strength,
                               Function<SprayPlan.Counts, List<SprayPlan.Drop>> plan) {
        GoreLevel lvl = level();
        // Checks level, material kind and visibility before anything is drawn.
        if (lvl == GoreLevel.OFF || mat.kind() == GoreMaterial.Kind.NONE || !Blood.shows(mat)) return;
        // Candy materials spray through CandyBurst except while a sink is set, in which case they
        // flow to the sink like any drop.
        if (sink == null && CandyBurst.isCandy(mat)) { CandyBurst.spray(point, dir, mat, strength); return; }
        // Screen splatter when close to the camera.
        if (sink == null) ScreenBlood.near(point, mat, strength);
        // emitAll holds back drops with a later tick, so a plan can spread its drops over several
        // ticks.
        emitAll(plan.apply(counts(point, mat)), mat);
    }

    /** A directional spray along dir; with forced sprays on it takes the shaped pattern. */
    public static void spray(Vec3 point, Vec3 dir, GoreMaterial mat, double strength) {
        GoreLevel lvl = level();
        if (lvl == GoreLevel.OFF) return;
        if (mat.kind() == GoreMaterial.Kind.NONE || !Blood.shows(mat)) return;
        // Candy materials have their own spray.
        if (sink == null && CandyBurst.isCandy(mat)) { CandyBurst.spray(point, dir, mat, strength); return; }
        // Screen splatter when close to the camera.
        if (sink == null) ScreenBlood.near(point, mat, strength);
        double amount = ((Double) VisceralConfig.look(VisceralConfig.CLIENT.bloodAmount))
                        * mat.amount() * gunAmount;
        // Below FULL the count is 4 + 1.5 per strength: strength 10 with amount 1 gives 19; any
        // result is capped at 140.
        int count = (int) Math.min(
                (lvl == GoreLevel.FULL ? SprayShape.drops(strength) : 4 + strength * 1.5) * amount,
                140);
        // Detail is applied after the cap, with a floor of 2: 19 drops at lod 0.5 become 9.
        count = Math.max(2, (int) (count * lod(point)));
        // The forced shape takes the already reduced count, so it obeys the same limits.
        if (Boolean.TRUE.equals(VisceralConfig.look(VisceralConfig.CLIENT.forceSpray))) {
            forceSpray(point, dir, mat, strength, count);
            return;
        }
        // Speed stops growing at strength 12, where it reaches 0.12 + 0.42 = 0.54.
        double speed = 0.12 + Math.min(strength, 12) * 0.035;
        for (int i = 0; i < count; i++) {
            // dir is not normalized on this path, so its length also scales the forward speed.
            Vec3 v = dir.scale(speed * (0.3 + RANDOM.nextDouble() * 0.9))
                    .add(RANDOM.nextGaussian() * 0.08 * gunSpread,
                            0.06 + RANDOM.nextDouble() * 0.12,
                            RANDOM.nextGaussian() * 0.08 * gunSpread);
            emit(point, v, mat, 0.35f);
        }
    }

    /** A few fine drops flicked back against the shot. */
    private static void backMist(Vec3 point, Vec3 d, GoreMaterial mat, int count) {
        GoreLevel lvl = level();
        if (lvl == GoreLevel.OFF || mat.kind() == GoreMaterial.Kind.NONE) return;
        // Candy materials get no back mist unless a sink is set.
        if (sink == null && CandyBurst.isCandy(mat)) { return; }
        if (!Blood.shows(mat)) return;
        // At least one drop survives the detail cut.
        count = Math.max(1, (int) (count * lod(point)));
        for (int i = 0; i < count; i++) {
            // Velocity points against d with a slight lift, so d is expected to be normalized, as
            // hitSpray passes it.
            Vec3 v = d.scale(-(0.04 + RANDOM.nextDouble() * 0.08))
                    .add(RANDOM.nextGaussian() * 0.03, 0.02 + RANDOM.nextDouble() * 0.04,
                            RANDOM.nextGaussian() * 0.03);
            emit(point, v, mat, 0.12f, 0.5f);
        }
    }

    /**
     * Weapon-specific variations on the spray: a blade throws sideways, a chop
     * upward, a blunt hit adds a burst.
     */
    public static void weaponSpray(Vec3 point, Vec3 dir, GoreMaterial mat, double strength, WeaponType weapon) {
        switch (weapon) {
            case BLADE -> {
                // A sideways spray off the edge plus a weaker one along the hit.
                Vec3 side = dir.cross(new Vec3(0, 1, 0));
                side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
                // A coin flip chooses which side of the edge throws.
                if (RANDOM.nextBoolean()) side = side.scale(-1);
                // Adding 40% of the hit direction tilts the side spray forward before it is
                // renormalized.
                spray(point, side.add(dir.scale(0.4)).normalize(), mat, strength * 1.1);
                spray(point, dir, mat, strength * 0.5);
            }
            // Lifting the direction by 0.35 and renormalizing angles a chop's spray upward at 1.5
            // times strength.
            case CHOP -> spray(point, dir.add(0, 0.35, 0).normalize(), mat, strength * 1.5);
            case BLUNT -> {
                // A weaker spray and a crown of drops over the site.
                spray(point, dir, mat, strength * 0.6);
                // The burst count is 4 + 1.5 per strength: strength 8 gives 16 drops at speed 0.2.
                burst(point, mat, (int) (4 + strength * 1.5), 0.2);
            }
            default -> spray(point, dir, mat, strength);
        }
    }

    /**
     * A burst scaled by size class; when the class's gore scale is at most 1
     * it is the plain burst.
     */
    public static void burst(Vec3 point, GoreMaterial mat, int count, double speed, double scaleClass) {
        // Every size-dependent term below scales by k: spawn jitter, speed, stain size and drop
        // scale.
        double k = BlastMath.goreScale(scaleClass);
        // k of 1 or less means normal size, handled by the plain overload.
        if (k <= 1.0) { burst(point, mat, count, speed); return; }
        GoreLevel lvl = level();
        if (lvl == GoreLevel.OFF || mat.kind() == GoreMaterial.Kind.NONE || !Blood.shows(mat)) return;
        if (sink == null && CandyBurst.isCandy(mat)) { CandyBurst.burst(point, mat, (int) (count * k), speed * k); return; }
        if (sink == null) ScreenBlood.near(point, mat, count * k / 4.0);
        // For example, count 10 at k 2 gives 20 drops; at LOW gore that is cut to 6 before amount
        // and detail.
        int n = (int) Math.round(count * k);
        if (lvl == GoreLevel.LOW) n = Math.max(2, n / 3);
        // Unlike spray(), bursts are not scaled by gunAmount; at least one drop always remains.
        n = (int) Math.max(1.0, n * ((Double) VisceralConfig.look(VisceralConfig.CLIENT.bloodAmount)) * mat.amount()
                * lod(point));
        for (int i = 0; i < n; i++) {
            // Drops start scattered around the point, with a spread that widens with k, so large
            // bursts do not all leave one spot.
            Vec3 at = point.add(RANDOM.nextGaussian() * 0.15 * k,
                    RANDOM.nextGaussian() * 0.15 * k, RANDOM.nextGaussian() * 0.15 * k);
            Vec3 v = new Vec3(RANDOM.nextGaussian(), Math.abs(RANDOM.nextGaussian()) + 0.3, RANDOM.nextGaussian())
                    .normalize().scale(speed * k * (0.4 + RANDOM.nextDouble()));
            emit(at, v, mat, (float) (0.45 * k), (float) k);
        }
    }

    /** Bone chips thrown along dir, only at FULL gore. */
    public static void boneChips(Vec3 point, Vec3 dir, int count) {
        // Nothing is thrown below FULL or for a count of zero or less.
        if (level() != GoreLevel.FULL || count <= 0) return;
        // Rounds rather than truncates, and keeps at least one chip.
        int n = Math.max(1, (int) Math.round(count * lod(point)));
        for (int i = 0; i < n; i++) {
            Vec3 v = dir.scale(0.18 + RANDOM.nextDouble() * 0.25)
                    .add(RANDOM.nextGaussian() * 0.07, 0.04 + RANDOM.nextDouble() * 0.1,
                            RANDOM.nextGaussian() * 0.07);
            // The bone material goes to emit's BONE case, which throws block chips at three times
            // this velocity.
            emit(point, v, GoreMaterial.BONE, 0.2f);
        }
    }

    /** A radial burst. */
    public static void burst(Vec3 point, GoreMaterial mat, int count, double speed) {
        GoreLevel lvl = level();
        if (lvl == GoreLevel.OFF || mat.kind() == GoreMaterial.Kind.NONE) return;
        if (!Blood.shows(mat)) return;
        if (sink == null && CandyBurst.isCandy(mat)) { CandyBurst.burst(point, mat, count, speed); return; }
        if (sink == null) ScreenBlood.near(point, mat, count / 4.0);
        // LOW gore keeps a third, and never fewer than two.
        if (lvl == GoreLevel.LOW) count = Math.max(2, count / 3);
        count = (int) Math.max(1,
                count * ((Double) VisceralConfig.look(VisceralConfig.CLIENT.bloodAmount)) * mat.amount() * lod(point));
        for (int i = 0; i < count; i++) {
            // The absolute value plus 0.3 keeps every drop moving upward; normalizing makes only
            // the direction random, with speed 0.4 to 1.4 times the given one.
            Vec3 v = new Vec3(RANDOM.nextGaussian(), Math.abs(RANDOM.nextGaussian()) + 0.3, RANDOM.nextGaussian())
                    .normalize().scale(speed * (0.4 + RANDOM.nextDouble()));
            emit(point, v, mat, 0.45f);
        }
    }

    // -- artery arcs ----------------------------------------------------------

    /** Active spurts, drips and bleeding streams. */
    private static final List<Spurt> SPURTS = new ArrayList<>();

    public static void spurt(Supplier<Vector3d[]> source, GoreMaterial mat, int ticks) {
        // FULL only, and never while a sink is set, since spurts live in SPURTS and run from
        // tick().
        if (level() != GoreLevel.FULL || !mat.bleeds() || sink != null || !Blood.shows(mat)) return;
        SPURTS.add(new Spurt(source, mat, ticks));
    }

    /**
     * A bleeding stream owned by a body. Returns false when GunWoundSize does
     * not admit another stream.
     */
    public static boolean stream(Object owner, Supplier<Vector3d[]> source, GoreMaterial mat, int ticks, double strength, boolean pellet) {
        // Returns false without adding anything when any gate fails, including a life of zero
        // ticks.
        if (level() != GoreLevel.FULL || !mat.bleeds() || sink != null || CandyBurst.isCandy(mat)
                || !Blood.shows(mat) || ticks <= 0) return false;
        // Only entries with an owner count as streams; plain spurts and drips do not.
        int onBody = 0;
        int total = 0;
        for (Spurt s : SPURTS) {
            if (s.owner != null) {
                total++;
                if (s.owner == owner) onBody++;
            }
        }
        // GunWoundSize decides from this body's stream count, the total across all bodies and
        // whether the hit is a pellet.
        if (!GunWoundSize.admits(onBody, total, pellet)) return false;
        Spurt s = new Spurt(source, mat, ticks);
        s.owner = owner;
        s.strength = strength;
        SPURTS.add(s);
        return true;
    }

    /** Counts the live bleeding streams: all of them when no owner is given, else one body's. */
    public static int streams(@Nullable Object owner) {
        int n = 0;
        for (Spurt s : SPURTS)
            if (s.owner != null && (owner == null || s.owner == owner)) n++;
        return n;
    }

    /** Occasional slow drops falling from the source for the given ticks. */
    public static void drip(Supplier<Vector3d[]> source, GoreMaterial mat, int ticks) {
        // Unlike spurts and streams, drips run at any level above OFF.
        if (!gore() || !mat.bleeds() || sink != null || CandyBurst.isCandy(mat) || !Blood.shown()) return;
        Spurt s = new Spurt(source, mat, ticks);
        s.drip = true;
        SPURTS.add(s);
    }

    /**
     * The source supplier returns the position in element 0 and the flow direction in element 1; a
     * null return ends the entry.
     */
    private static final class Spurt {
        final Supplier<Vector3d[]> source;
        final GoreMaterial material;
        /**
         * tick() decrements before testing, so an entry made with t ticks emits on exactly t
         * ticks, the last one with life 0.
         */
        int ticksLeft;
        /** Total ticks the spurt runs, so the flow can decay along its length. */
        final int total;
        /** A drip: occasional falling drops instead of a spurt. */
        boolean drip;

        /** The body a bleeding stream belongs to; null for plain spurts and drips. */
        @Nullable
        Object owner;
        /**
         * Used only by streams, as the drop-rate multiplier in streamTick.
         */
        double strength;

        Spurt(Supplier<Vector3d[]> source, GoreMaterial material, int ticks) {
            this.source = source;
            this.material = material;
            this.ticksLeft = ticks;
            this.total = ticks;
        }
    }

    /** A single drop in flight. */
    public static void fly(Vec3 p, Vec3 v, GoreMaterial mat, float stainSize) {
        // The material's own visibility is checked here, where the colour overload checks
        // Blood.shown().
        if (!gore() || mat.kind() == GoreMaterial.Kind.NONE || !Blood.shows(mat)) return;
        emit(p, v, mat, stainSize);
    }

    /** Same, under a given colour. */
    public static void fly(Vec3 p, Vec3 v, int colour, float stainSize) {
        if (!gore() || !Blood.shown()) return;
        GoreMaterial mat = FALLING.computeIfAbsent(colour & 0xffffff,
                c -> new GoreMaterial("falling", GoreMaterial.Kind.BLOOD, c, true, false, 0.5f));
        // As in fall, the cache is cleared after the lookup.
        if (FALLING.size() > 64) FALLING.clear();
        emit(p, v, mat, stainSize);
    }

    public static void drop(Vec3 p, GoreMaterial mat) {
        // Only bleeding materials drop; candy ones are skipped here as well.
        if (!gore() || !mat.bleeds() || CandyBurst.isCandy(mat) || !Blood.shown()) return;
        // A slight sideways drift as it falls.
        emit(p, new Vec3(RANDOM.nextGaussian() * 0.01, -0.03,
                RANDOM.nextGaussian() * 0.01), mat, 0.26f);
    }

    public static void tick() {
        if (!LATER.isEmpty()) {
            Iterator<Later> it = LATER.iterator();
            while (it.hasNext()) {
                Later l = it.next();
                // Decrement first: a drop queued with tick 1 is emitted on the next tick() call.
                if (--l.ticks > 0) continue;
                it.remove();
                var d = l.drop;
                following = true;
                try {
                    // Delayed drops follow like drops emitted straight from emitAll.
                    emit(new Vec3(d.x, d.y, d.z), new Vec3(d.vx, d.vy, d.vz), l.mat, d.stain, d.size);
                } finally { following = false; }
            }
        }
        CandyBurst.tick();
        WaterBlood.tick();
        WaterTint.tick();
        Iterator<Spurt> it = SPURTS.iterator();
        while (it.hasNext()) {
            Spurt s = it.next();
            // Below zero the entry has used all its ticks and is removed.
            if (--s.ticksLeft < 0) { it.remove(); continue; }
            Vector3d[] pd = s.source.get();
            // A null from the supplier means the source is gone; the entry is removed before any
            // index is read.
            if (pd == null) { it.remove(); continue; }
            // Owned entries are streams and take their own per-tick logic.
            if (s.owner != null) { streamTick(s, pd); continue; }
            if (s.drip) {
                // One slow falling drop in six ticks on average.
                if (RANDOM.nextInt(6) == 0) {
                    emit(new Vec3(pd[0].x, pd[0].y, pd[0].z),
                            new Vec3(RANDOM.nextGaussian() * 0.005, -0.02,
                                    RANDOM.nextGaussian() * 0.005), s.material, 0.18f);
                }
                continue;
            }
            // A pulsing spurt along the flow direction (pd[1]), fading with its life.
            double life = (double) s.ticksLeft / s.total;
            // The pulse swings between 0.1 and 1.0 as ticksLeft counts down, giving the beating
            // surge.
            double pulse = 0.55 + 0.45 * Math.sin(s.ticksLeft * 0.9);
            // A fresh spurt at full pulse gives 1 + 2 = 3 drops; late in life or at the bottom of
            // the pulse it gives 1.
            int n = 1 + (int) (2.5 * life * pulse);
            // With probability 1 - lod the tick is thinned to zero or one drop, so distant or
            // crowded spurts still flicker.
            if (RANDOM.nextDouble() > lod(new Vec3(pd[0].x, pd[0].y, pd[0].z))) {
                n = Math.min(n, RANDOM.nextInt(2));
            }
            for (int i = 0; i < n; i++) {
                Vec3 dir = new Vec3(pd[1].x, pd[1].y, pd[1].z);
                // Speed falls from 0.3 to 0.12 times the pulse over the spurt's life, plus a small
                // upward bias.
                Vec3 v = dir.scale((0.12 + 0.18 * life) * pulse)
                        .add(RANDOM.nextGaussian() * 0.03,
                                RANDOM.nextGaussian() * 0.03 + 0.03,
                                RANDOM.nextGaussian() * 0.03);
                emit(new Vec3(pd[0].x, pd[0].y, pd[0].z), v, s.material, 0.3f);
            }
        }
    }

    /**
     * One tick of a bleeding stream: the drop rate, speed and size follow its
     * strength (capped at 2 for speed and size), remaining life and a pulse.
     */
    private static void streamTick(Spurt s, Vector3d[] pd) {
        double life = (double) s.ticksLeft / s.total;
        // This pulse stays between 0.2 and 1.0 and beats slower than a spurt's.
        double pulse = 0.6 + 0.4 * Math.sin(s.ticksLeft * 0.55);
        // Rate falls from 1.5 to 0.3 times strength times pulse over the stream's life.
        double rate = s.strength * (0.3 + 1.2 * life) * pulse;
        Vec3 at = new Vec3(pd[0].x, pd[0].y, pd[0].z);
        // The fractional part becomes a chance of one more drop: a rate of 2.3 gives 2 drops, or 3
        // with 30% chance, so the average matches the rate.
        int n = (int) rate + (RANDOM.nextDouble() < rate - (int) rate ? 1 : 0);
        // The same detail thinning as spurts, applied only when there are drops to thin.
        if (n > 0 && RANDOM.nextDouble() > lod(at)) n = Math.min(n, RANDOM.nextInt(2));
        Vec3 dir = new Vec3(pd[1].x, pd[1].y, pd[1].z);
        // At strength 2 or more, life 1 and pulse 1 the speed is 0.17; at life 0 it is 35% of
        // that.
        double speed = (0.05 + 0.06 * Math.min(s.strength, 2)) * (0.35 + 0.65 * life) * pulse;
        // Strength 2 or more gives stain 0.28 and size 1.1; strength 0 gives 0.16 and 0.7.
        float stain = (float) (0.16 + 0.06 * Math.min(s.strength, 2));
        float size = (float) (0.7 + 0.2 * Math.min(s.strength, 2));
        for (int i = 0; i < n; i++) {
            Vec3 v = dir.scale(speed * (0.8 + RANDOM.nextDouble() * 0.4))
                    .add(RANDOM.nextGaussian() * 0.012, RANDOM.nextGaussian() * 0.012 + 0.01,
                            RANDOM.nextGaussian() * 0.012);
            emit(at, v, s.material, stain, size);
        }
    }

    static boolean inWater(ClientLevel level, Vec3 p) {
        // Tests the fluid in the block containing the point, so any water there counts, source or
        // flowing.
        return level.getFluidState(BlockPos.containing(p)).is(FluidTags.WATER);
    }

    /** Blood seeping into water: a cloud, and a water tint at FULL gore. */
    public static void seep(Vec3 p, GoreMaterial mat) {
        ClientLevel level = Minecraft.getInstance().level;
        TextureAtlas atlas = BloodParticle.particleAtlas();
        // Needs both a level and the blood particle atlas; without the atlas nothing seeps.
        if (level == null || atlas == null || !gore() || !mat.bleeds()
                || CandyBurst.isCandy(mat) || !Blood.shown() || !inWater(level, p)) return;
        WaterBlood.cloud(p.x, p.y, p.z,
                RANDOM.nextGaussian() * 0.02, 0.01, RANDOM.nextGaussian() * 0.02, mat.color());
        // The tint needs both a decal-making material and FULL gore, the same rule emit uses for
        // stains.
        if (mat.decals() && level() == GoreLevel.FULL) WaterTint.add(BlockPos.containing(p), mat.color(), 0.01f);
    }

    /** Emit a drop at normal size. */
    private static void emit(Vec3 p, Vec3 v, GoreMaterial mat, float stainSize) {
        // Size 1 leaves the particle unscaled.
        emit(p, v, mat, stainSize, 1f);
    }

    private static void emit(Vec3 p, Vec3 v, GoreMaterial mat, float stainSize, float size) {
        // Checked here as well, so entry points that skip this check still hide unshown materials.
        if (!Blood.shows(mat)) return;
        // Reading the field once means one drop goes wholly to one sink even if the field changes
        // meanwhile.
        DropSink to = sink;
        // The sink takes the drop in place of every spawning path below, candy included.
        if (to != null) { to.drop(p, v, mat); return; }
        if (CandyBurst.isCandy(mat)) { CandyBurst.drop(p, v, mat); return; }
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // At or over the cap three drops in four are discarded.
        if (BloodParticle.alive() >= HARD_CAP && RANDOM.nextInt(4) != 0) return;
        // Stains are allowed only at FULL gore for materials that make decals.
        boolean stains = mat.decals() && level() == GoreLevel.FULL;
        switch (mat.kind()) {
            case BLOOD, GOO, ENDER -> {
                TextureAtlas atlas = BloodParticle.particleAtlas();
                int color = mat.color();
                // Inside water the drop becomes part of the water effect instead of a flying
                // particle.
                if (atlas != null && inWater(level, p)) {
                    WaterBlood.enter(level, p.x, p.y, p.z, v.x, v.y, v.z, color, stains);
                } else if (atlas != null) {
                    var drop = new BloodParticle(atlas, level,
                            p.x, p.y, p.z, v.x, v.y, v.z, color, stains, stainSize);
                    // Scale is applied only when it differs from 1.
                    if (size != 1f) drop.scale(size);
                    // Reads the flag the batch emitters set, so single drops from spray or burst
                    // do not follow.
                    if (following) drop.follow();
                    Minecraft.getInstance().particleEngine.add(drop);
                } else {
                    // Without the blood atlas, liquid kinds fall back to a vanilla dust particle
                    // in the material's colour.
                    level.addParticle(Particles.dust(
                            new Vector3f(mat.r(), mat.g(), mat.b()), 1.0f),
                            p.x, p.y, p.z, v.x, v.y, v.z);
                }
                // Ender blood adds a portal particle one time in four, at four times the drop's
                // velocity.
                if (mat.kind() == GoreMaterial.Kind.ENDER && RANDOM.nextInt(4) == 0) {
                    level.addParticle(ParticleTypes.PORTAL, p.x, p.y, p.z,
                            v.x * 4, v.y * 4, v.z * 4);
                }
                // Runs for every liquid drop, whether it went into water, became a blood particle
                // or fell back to dust.
                accent(level, p, v, mat);
            }
            case BONE -> {
                // The diamond form throws diamond block chips and sometimes sparks, then skips the
                // bone handling below.
                if (mat.id().equals(GoreMaterial.DIAMOND_FORM.id())) {
                    level.addParticle(new BlockParticleOption(
                            ParticleTypes.BLOCK, Blocks.DIAMOND_BLOCK.defaultBlockState()),
                            p.x, p.y, p.z, v.x * 3, v.y * 3, v.z * 3);
                    if (RANDOM.nextInt(3) == 0) {
                        level.addParticle(ParticleTypes.ELECTRIC_SPARK, p.x, p.y, p.z,
                                v.x * 2, v.y * 2, v.z * 2);
                    }
                    break;
                }
                boolean ice = mat.id().equals(GoreMaterial.ICE.id());
                // Ice throws packed ice chips, snow throws snow block chips, every other bone-kind
                // material throws bone block chips.
                var chip = new BlockParticleOption(
                        ParticleTypes.BLOCK, (ice ? Blocks.PACKED_ICE
                        : mat.id().equals(GoreMaterial.SNOW.id()) ? Blocks.SNOW_BLOCK
                        : Blocks.BONE_BLOCK).defaultBlockState());
                // Recoloured bone chips are tinted relative to the bone block's
                // own colours; undyed bone keeps the block's colours.
                if (mat.id().equals(GoreMaterial.BONE.id())
                        && mat.color() != GoreMaterial.BONE.color()) {
                    // The particle is made directly so its colour can be set; made can be null and
                    // is then left alone.
                    Particle made = Minecraft.getInstance().particleEngine
                            .createParticle(chip, p.x, p.y, p.z, v.x * 3, v.y * 3, v.z * 3);
                    if (made != null) made.setColor(boneChipTint(mat.color(), 0),
                            boneChipTint(mat.color(), 1), boneChipTint(mat.color(), 2));
                } else {
                    level.addParticle(chip, p.x, p.y, p.z, v.x * 3, v.y * 3, v.z * 3);
                }
                // Ice adds a snowflake one time in three.
                if (ice && RANDOM.nextInt(3) == 0) {
                    level.addParticle(ParticleTypes.SNOWFLAKE, p.x, p.y, p.z, v.x, v.y, v.z);
                }
            }
            case METAL -> {
                // The iron form throws sparks at four times the velocity and sometimes iron block
                // chips, then skips the rest.
                if (mat.id().equals(GoreMaterial.IRON_FORM.id())) {
                    ArmourSparks.spark(level, p, v.scale(4));
                    if (RANDOM.nextInt(3) == 0) {
                        level.addParticle(new BlockParticleOption(
                                ParticleTypes.BLOCK, Blocks.IRON_BLOCK.defaultBlockState()),
                                p.x, p.y, p.z, v.x * 3, v.y * 3, v.z * 3);
                    }
                    break;
                }
                boolean golem = mat.id().equals(GoreMaterial.GOLEM.id());
                // For the golem, picks 0 to 2 give iron, 3 and 4 cobblestone and 5 vine: half, a
                // third and a sixth; other metals always give iron.
                int pick = RANDOM.nextInt(6);
                level.addParticle(new BlockParticleOption(
                                ParticleTypes.BLOCK,
                                (golem && pick >= 3 ? pick < 5 ? Blocks.COBBLESTONE : Blocks.VINE
                                        : Blocks.IRON_BLOCK).defaultBlockState()),
                        p.x, p.y, p.z, v.x * 3, v.y * 3, v.z * 3);
                // A crit flash joins one metal chip in three, whatever the form.
                if (RANDOM.nextInt(3) == 0) {
                    level.addParticle(ParticleTypes.CRIT, p.x, p.y, p.z,
                            v.x * 4, v.y * 4, v.z * 4);
                }
            }
            case ASH -> {
                // Stone and sand forms throw block chips and falling dust.
                boolean stone = mat.id().equals(GoreMaterial.STONE_FORM.id());
                if (stone || mat.id().equals(GoreMaterial.SAND_FORM.id())) {
                    BlockState block = (stone ? Blocks.STONE : Blocks.SAND).defaultBlockState();
                    level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, block),
                            p.x, p.y, p.z, v.x * 3, v.y * 3, v.z * 3);
                    // nextInt(1) is always 0, so sand adds falling dust with every chip while
                    // stone adds it half the time.
                    if (RANDOM.nextInt(stone ? 2 : 1) == 0) {
                        level.addParticle(new BlockParticleOption(ParticleTypes.FALLING_DUST, block),
                                p.x, p.y, p.z, 0, 0, 0);
                    }
                } else if (mat == GoreMaterial.DUST) {
                    level.addParticle(Particles.dust(new Vector3f(0.6f, 0.6f, 0.6f), 1.0f),
                            p.x, p.y, p.z, v.x, v.y, v.z);
                } else {
                    // Other ash materials give large smoke or ash at even odds, at half the drop's
                    // velocity.
                    level.addParticle(RANDOM.nextBoolean() ? ParticleTypes.LARGE_SMOKE : ParticleTypes.ASH,
                            p.x, p.y, p.z, v.x * 0.5, v.y * 0.5, v.z * 0.5);
                }
            }
            // Any other kind, NONE included, spawns nothing.
            default -> {
            }
        }
    }

    /** The bone block's per-channel mean colour, the tint's reference. */
    private static final int[] BONE_BLOCK_MEAN = {0xE5, 0xE1, 0xCF};

    /**
     * Colour multiplier for one channel (0 red, 1 green, 2 blue), relative to
     * the bone block's mean so a chip comes out near the given colour; capped at 1.
     */
    static float boneChipTint(int rgb, int channel) {
        // The shift picks the channel: 16 for red, 8 for green, 0 for blue.
        int c = (rgb >> (16 - 8 * channel)) & 0xff;
        // For a colour with red 0x7F, channel 0 gives 127 / 229, about 0.55; channels brighter
        // than the bone block's mean are capped at 1.
        return Math.min(1f, (float) c / BONE_BLOCK_MEAN[channel]);
    }

    private static void accent(ClientLevel level, Vec3 p, Vec3 v, GoreMaterial mat) {
        // Picks by material id string; unknown ids add nothing.
        switch (mat.id()) {
            case "ink" -> { if (RANDOM.nextInt(4) == 0) level.addParticle(ParticleTypes.SQUID_INK, p.x, p.y, p.z, v.x * 0.5, v.y * 0.5, v.z * 0.5); }
            case "glow_ink" -> {
                // Glow ink tries the ink particle first at 1 in 4, else the glow particle at 1 in
                // 4, so glow shows on about 3 drops in 16.
                if (RANDOM.nextInt(4) == 0) level.addParticle(ParticleTypes.GLOW_SQUID_INK, p.x, p.y, p.z, v.x * 0.5, v.y * 0.5, v.z * 0.5);
                else if (RANDOM.nextInt(4) == 0) level.addParticle(ParticleTypes.GLOW, p.x, p.y, p.z, v.x, v.y, v.z);
            }
            // Lava adds a motionless lava particle on one drop in ten.
            case "lava" -> { if (RANDOM.nextInt(10) == 0) level.addParticle(ParticleTypes.LAVA, p.x, p.y, p.z, 0, 0, 0); }
            // Sculk adds a soul particle one time in eight, slower sideways and with a fixed rise.
            case "sculk" -> { if (RANDOM.nextInt(8) == 0) level.addParticle(ParticleTypes.SCULK_SOUL, p.x, p.y, p.z, v.x * 0.3, 0.03, v.z * 0.3); }
            // Fruit throws sweet berry item particles one time in four at the drop's own velocity.
            case "fruit" -> { if (RANDOM.nextInt(4) == 0) level.addParticle(new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.SWEET_BERRIES)), p.x, p.y, p.z, v.x, v.y, v.z); }
            default -> { }
        }
    }
}
