/*
 * Lets a shield that is held but not raised still take a blow, on the server only. On each attack
 * the blow's line is traced against an oriented box per held shield, placed by the holder's body
 * yaw and height; inside the box a 16×16 bitmask silhouette decides whether the ray met solid
 * plate. The nearest shield hit gets a scar recorded in its item data and loses durability, a
 * sound plays, and the attack is cancelled unless a bullet was strong enough to pass through.
 * Shapes live in shared concurrent maps, filled by client reports that pass sanity checks and,
 * when needed, agreement between reporters; humanoids without a known shape fall back to a vanilla
 * shape built once per arm.
 */
package dev.tomer.visceral.combat.armour;

import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.GunShots;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.ImpulseCurve;
import dev.tomer.visceral.hit.ServerHitEvents;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.platform.Stacks;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingAttackEvent;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Passive shields: a held shield that is not raised can still stand in the way of a blow.
 *
 * Shapes are kept per item and arm. They are reported by clients and believed once the report is
 * trusted, made alone, or agreed on by two different reporters. Until then, a shield held by a
 * humanoid falls back to the vanilla shield's shape.
 */
public final class Shields {

    /** Resolution of the silhouette, a square grid over the two long axes. */
    public static final int GRID = 16;
    /** 64-bit words in the grid. */
    public static final int LONGS = GRID * GRID / 64;
    /** Damage marks kept per shield; the oldest falls away. */
    static final int MAX_MARKS = 32;
    /** NBT key for a shield's scars. */
    public static final String MARKS = "VisceralShieldMarks";

    /**
     * One shield.
     *
     * <p>{@code center}/{@code half}/{@code rot} place an oriented box around it, at a standing
     * {@code height}. {@code outline} is a {@code GRID × GRID} silhouette over the box's two long
     * axes: {@code thin() = 0} → (y, z), {@code 1} → (x, z), {@code 2} → (x, y).
     */
    public record Shape(Vector3d center, Vector3d half, Quaterniond rot, double height, long[] outline) {

        /** Which axis is thin, by index. */
        public int thin() {
            // Ties go to the lower index: half-sizes (0.05, 0.3, 0.3) give 0, and (0.2, 0.2, 0.5)
            // also give 0 because x is checked first.
            return half.x <= half.y && half.x <= half.z ? 0 : half.y <= half.z ? 1 : 2;
        }

        /** Whether the grid cell under this point, given in box fractions, is filled. */
        public boolean fills(Vector3d local) {
            int t = thin();
            // The thin axis is left out, so depth through the plate never affects the lookup: thin
            // 0 reads (y, z), thin 1 reads (x, z), thin 2 reads (x, y).
            double a = t == 0 ? local.y : local.x;
            double b = t == 2 ? local.y : local.z;
            int i = cell(a);
            int j = cell(b);
            // Row-major with b as the row: i = 3, j = 2 gives bit 35, which is word 0, bit 35; 256
            // bits fill the four longs.
            int bit = j * GRID + i;
            return (outline[bit >> 6] & (1L << (bit & 63))) != 0;
        }

        private static int cell(double share) {
            // Maps a box fraction in [-1, 1] to a column: -1 gives 0, 0 gives 8, 0.99 gives 15,
            // and exactly 1 would give 16, so it is clamped to 15, as are values outside the box.
            return Math.max(0, Math.min(GRID - 1, (int) Math.floor((share + 1) * 0.5 * GRID)));
        }
    }

    /**
     * Believed shapes by item id, then arm; written by offer and setShape, read by shapeOf,
     * emptied by clearShapes. Concurrent maps let computeIfAbsent and put run without an outer
     * lock.
     */
    private static final Map<ResourceLocation, Map<HumanoidArm, Shape>> SHAPES = new ConcurrentHashMap<>();
    /** Shapes waiting for a second voice, by who reported them. */
    private static final Map<String, Map<UUID, Shape>> PENDING = new ConcurrentHashMap<>();

    private Shields() {}

    /** Anything that is a shield, or that the platform says can block. */
    public static boolean is(ItemStack stack) {
        return !stack.isEmpty() && (stack.getItem() instanceof ShieldItem || Platform.services().canShieldBlock(stack));
    }

    /**
     * A player reporting their shield. Believed when the report is trusted or made alone; otherwise
     * it waits until a different reporter offers a shape that agrees with it.
     */
    public static void offer(ResourceLocation item, HumanoidArm arm, Shape shape, UUID from,
                             boolean trusted, boolean alone) {
        // A shape that fails the checks is dropped at once and never joins the pending reports.
        if (!believable(shape)) return;
        // A trusted or lone report replaces whatever shape was already believed for this item and
        // arm.
        if (trusted || alone) {
            SHAPES.computeIfAbsent(item, k -> new ConcurrentHashMap<>()).put(arm, shape);
            return;
        }
        // Pending reports are keyed by item and arm joined with "|"; each reporter keeps one
        // entry, so a later report from the same UUID replaces its earlier one.
        Map<UUID, Shape> waiting = PENDING.computeIfAbsent(item + "|" + arm, k -> new ConcurrentHashMap<>());
        waiting.put(from, shape);
        for (Map.Entry<UUID, Shape> other : waiting.entrySet()) {
            // A reporter's own entry is skipped, so repeated reports from one UUID can never
            // confirm themselves; when a match is found, the newcomer's shape is the one believed.
            if (!other.getKey().equals(from) && agree(other.getValue(), shape)) {
                SHAPES.computeIfAbsent(item, k -> new ConcurrentHashMap<>()).put(arm, shape);
                // Every waiting report for this item and arm is discarded once a shape is
                // accepted, so later reports for it start from an empty list.
                PENDING.remove(item + "|" + arm);
                return;
            }
        }
    }

    /**
     * A shape is believed only if it is self-consistent — one a genuine shield could be. Anything
     * else is dropped.
     */
    static boolean believable(Shape s) {
        // Any NaN or infinite component, the rotation's included, rejects the shape before the
        // range checks below.
        double[] all = {s.center.x, s.center.y, s.center.z, s.half.x, s.half.y, s.half.z,
            s.rot.x, s.rot.y, s.rot.z, s.rot.w, s.height};
        for (double d : all) {
            if (!Double.isFinite(d)) return false;
        }
        // The outline must be exactly LONGS (4) words, which fills() relies on for indices up to
        // 255.
        if (s.outline == null || s.outline.length != LONGS) return false;
        if (s.height < 0.3 || s.height > 8.0) return false;
        int filled = 0;
        for (long l : s.outline) {
            filled += Long.bitCount(l);
        }
        double h = s.height;
        // At least GRID (16) of the 256 cells must be filled. With height 1.8: each half-size must
        // be positive and at most 1.08, |center.x| and |center.z| at most 1.44, and center.y
        // between -0.36 and 2.16.
        return filled >= GRID && s.half.x > 0 && s.half.y > 0 && s.half.z > 0
            && Math.max(s.half.x, Math.max(s.half.y, s.half.z)) <= h * 0.6
            && Math.abs(s.center.x) <= h * 0.8
            && s.center.y >= -0.2 * h && s.center.y <= h * 1.2
            && Math.abs(s.center.z) <= h * 0.8;
    }

    /** Do two shapes describe the same shield, their centres and half-sizes within 0.08 of each other. */
    static boolean agree(Shape a, Shape b) {
        // Only centres and half-sizes are compared, by Euclidean distance; rotation, height and
        // outline may differ between agreeing shapes.
        return a.center.distance(b.center) < 0.08 && a.half.distance(b.half) < 0.08;
    }

    /** Forget every known and pending shape. */
    public static void clearShapes() {
        // The cached vanilla shapes are left as they are.
        SHAPES.clear();
        PENDING.clear();
    }

    /** Set a shape directly. */
    public static void setShape(ResourceLocation item, HumanoidArm arm, Shape shape) {
        // Skips the believable() checks and the pending agreement entirely.
        SHAPES.computeIfAbsent(item, k -> new ConcurrentHashMap<>()).put(arm, shape);
    }

    /** The believed shape for what is held, or the vanilla fallback for humanoids. Null: no shape. */
    @Nullable
    static Shape shapeOf(LivingEntity holder, ItemStack stack, HumanoidArm arm) {
        ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem());
        Map<HumanoidArm, Shape> known = id == null ? null : SHAPES.get(id);
        Shape s = known == null ? null : known.get(arm);
        // A believed shape wins even on a non-humanoid; a non-humanoid without one gets null and
        // so never blocks passively.
        if (s != null) return s;
        // An unknown shield on a humanoid stands in the way as the vanilla shield would.
        return BodyRegion.isHumanoid(holder) ? vanilla(arm) : null;
    }

    // ---- the fallback: the vanilla shield's shape

    private static final Map<HumanoidArm, Shape> VANILLA = new ConcurrentHashMap<>();
    /** The furthest a blow is traced while looking for a shield. */
    static final double REACH = 16.0;

    /** The vanilla shield's shape when held in the given arm, worked out once per arm. */
    public static Shape vanilla(HumanoidArm arm) {
        // Built lazily on first use for each arm and then reused.
        return VANILLA.computeIfAbsent(arm, Shields::drawVanilla);
    }

    private static Shape drawVanilla(HumanoidArm arm) {
        boolean left = arm == HumanoidArm.LEFT;
        Matrix4d m = new Matrix4d();
        // The held shield's model transform, built up step by step.
        m.translate(0, 1.501, 0).scale(1, -1, -1);
        // The left arm mirrors the right through the sign of the X offsets here and below.
        m.translate((left ? 5 : -5) / 16.0, 0.125, 0);
        // -0.3141592653589793 radians is -π/10, a tilt of -18° about X.
        m.rotateX(-0.3141592653589793);
        m.rotateX(Math.toRadians(-90.0));
        m.rotateY(Math.toRadians(180.0));
        m.translate(((left ? -1 : 1)) / 16.0, 0.125, -0.625);
        double tx = 0.625, ty = 0.375, tz = ((left ? 12 : -4)) / 16.0;
        m.translate((left ? -1 : 1) * tx, ty, tz);
        m.rotateXYZ(0, Math.toRadians(left ? -90.0 : 90.0), 0);
        // The shield plate's box in model space.
        Vector3d lo = new Vector3d(-7.0 / 8, -19.0 / 16, -7.0 / 16);
        Vector3d hi = new Vector3d(-1.0 / 8, 3.0 / 16, -6.0 / 16);
        // Only the centre is transformed; the matrix scales by ±1 alone, so the half-sizes carry
        // over unchanged and the orientation goes in the quaternion.
        Vector3d c = m.transformPosition(new Vector3d(lo).add(hi).mul(0.5));
        Vector3d half = new Vector3d(hi).sub(lo).mul(0.5);
        Quaterniond q = m.getNormalizedRotation(new Quaterniond());
        long[] all = new long[LONGS];
        // Every bit set: the whole box counts as plate.
        java.util.Arrays.fill(all, -1L);
        // 1.8 is the standing height the shape is scaled from in place().
        return new Shape(c, half, q, 1.8, all);
    }

    /** Where a shield is right now, in the world: turned with the holder's body and scaled to their height. */
    static HitWorld place(LivingEntity holder, Shape shape) {
        // A holder 0.9 tall against a 1.8 shape gives s = 0.5, halving both the centre offset and
        // the half-sizes.
        double s = holder.getBbHeight() / shape.height;
        float yaw = holder.yBodyRot * Mth.DEG_TO_RAD;
        // The body yaw is negated so the turn about Y follows the holder's facing.
        Quaterniond turn = new Quaterniond().rotationY(-yaw);
        Vector3d c = turn.transform(new Vector3d(shape.center).mul(s)).add(holder.getX(), holder.getY(), holder.getZ());
        // The shape's own rotation applies first, then the body turn; normalising keeps the
        // conjugate used in local() a true inverse.
        return new HitWorld(c, new Vector3d(shape.half).mul(s), new Quaterniond(turn).mul(shape.rot).normalize());
    }

    /**
     * Where a hand's shield is and which way it faces, as {centre, normal}, or null when no shield
     * with a known shape is held there.
     */
    @Nullable
    public static net.minecraft.world.phys.Vec3[] placed(LivingEntity holder, InteractionHand hand) {
        net.minecraft.world.item.ItemStack stack = holder.getItemInHand(hand);
        // The off hand always belongs to the arm opposite the main arm.
        HumanoidArm arm = hand == InteractionHand.MAIN_HAND
            ? holder.getMainArm() : holder.getMainArm().getOpposite();
        Shape shape = is(stack) ? shapeOf(holder, stack, arm) : null;
        if (shape == null) return null;
        HitWorld w = place(holder, shape);
        int t = shape.thin();
        // The normal is the positive thin axis turned into the world, so it may point to either
        // face of the plate.
        Vector3d n = w.rot.transform(new Vector3d(t == 0 ? 1 : 0, t == 1 ? 1 : 0, t == 2 ? 1 : 0));
        return new net.minecraft.world.phys.Vec3[]{
            new net.minecraft.world.phys.Vec3(w.center.x, w.center.y, w.center.z),
            new net.minecraft.world.phys.Vec3(n.x, n.y, n.z)};
    }

    /** A shape placed in the world. */
    record HitWorld(Vector3d center, Vector3d half, Quaterniond rot) {

        /** A world point in the box's own frame. */
        Vector3d local(Vec3 p) {
            return new Quaterniond(rot).conjugate().transform(new Vector3d(p.x, p.y, p.z).sub(center));
        }

        /**
         * Directions are only rotated, never shifted by the centre.
         */
        Vector3d localDir(Vec3 d) {
            return new Quaterniond(rot).conjugate().transform(new Vector3d(d.x, d.y, d.z));
        }
    }

    /**
     * The ray against the shield: clipped to the box within {@code reach}, then sampled in even
     * steps until a filled cell of the silhouette is found. Null when it misses.
     */
    @Nullable
    static Met meet(Shape shape, HitWorld w, Vec3 origin, Vec3 dir, double reach) {
        Vector3d o = w.local(origin);
        Vector3d d = w.localDir(dir);
        Vector3d h = w.half;
        // Slab clipping: starting lo at 0 ignores any part of the box behind the origin, and hi
        // caps the trace at reach.
        double lo = 0, hi = reach;
        double[] os = {o.x, o.y, o.z};
        double[] ds = {d.x, d.y, d.z};
        double[] hs = {h.x, h.y, h.z};
        for (int a = 0; a < 3; a++) {
            // A ray parallel to this axis misses unless its origin already lies between the two
            // faces.
            if (Math.abs(ds[a]) < 1e-12) {
                if (Math.abs(os[a]) > hs[a]) return null;
            } else {
                double t1 = (-hs[a] - os[a]) / ds[a];
                double t2 = (hs[a] - os[a]) / ds[a];
                lo = Math.max(lo, Math.min(t1, t2));
                hi = Math.min(hi, Math.max(t1, t2));
                // The entry point passing the exit means the ray never is inside all three slabs
                // at once.
                if (lo > hi) return null;
            }
        }
        // Thirteen evenly spaced samples from entry to exit, ends included; with lo 2.0 and hi 2.6
        // they fall every 0.05, and the first filled cell returns.
        int steps = 12;
        for (int i = 0; i <= steps; i++) {
            double t = lo + (hi - lo) * i / steps;
            Vector3d p = new Vector3d(o).fma(t, d);
            // Dividing by the half-sizes gives box fractions in [-1, 1], the form fills() and
            // mark() take.
            Vector3d share = new Vector3d(p.x / h.x, p.y / h.y, p.z / h.z);
            if (shape.fills(share)) return new Met(t, share);
        }
        return null;
    }

    /** Where the blow met the shield. */
    record Met(double distance, Vector3d share) {}

    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        dev.tomer.visceral.LogOnce.guard("a shield in the way", () -> meetBlow(event));
    }

    private static void meetBlow(LivingAttackEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        // Blocking is settled on the server only.
        if (target.level().isClientSide() || !(target.level() instanceof net.minecraft.server.level.ServerLevel level)) {
            return;
        }
        // A blow already stopped by a raised shield, or one that bypasses shields, is left to
        // vanilla handling.
        if (!VisceralConfig.COMMON.passiveShields.get()
            || event.getAmount() <= 0
            || source.is(dev.tomer.visceral.combat.Combat.BLEEDING)
            || dev.tomer.visceral.adapt.MobBlacklist.listed(target)
            || source.is(DamageTypeTags.BYPASSES_SHIELD)
            || target.isDamageSourceBlocked(source)) {
            return;
        }
        // Lying or sleeping targets do not block.
        if (dev.tomer.visceral.hit.HitShapes.lying(target) || target.isSleeping()) return;
        // Blows the invulnerability window would swallow anyway are left alone.
        if (target.invulnerableTime > 10 && !source.is(DamageTypeTags.BYPASSES_COOLDOWN)
            && event.getAmount() <= ((dev.tomer.visceral.mixin.LivingEntityAccessor) target).visceral$lastHurt()) {
            return;
        }
        // A cheap check on both hands before the costlier hit resolution.
        if (!(is(target.getMainHandItem()) || is(target.getOffhandItem()))) return;

        HitInfo hit = ServerHitEvents.resolveWithHint(target, source, event.getAmount());
        // Only blows with a line and an impact point can be traced against a shield.
        if (!hit.kind().isRay() || hit.point() == null) return;

        Taken taken = taken(target, hit);
        if (taken == null) return;
        ItemStack shield = target.getItemInHand(taken.hand);

        double deltaV = ImpulseCurve.deltaV(hit, 1.0, 100.0);
        double force = hit.damage() * ArmourCells.forceFactor(deltaV);
        boolean metal = metal(shield);
        boolean through = goesThrough(metal, kindOf(hit, source), force);

        Vec3 at = taken.at;
        // A stopped blow leaves a dent of 0.03 + 0.006 × force, capped at 0.12: force 5 gives
        // 0.06, and from force 15 on the cap holds.
        float r = through
            ? ArmourCells.bite(force, kindOf(hit, source), 1.0)
            : (float) Math.min(0.12, 0.03 + 0.006 * force);
        // A piercing kind leaves a hole mark even when the shield stops it.
        mark(shield, taken.met.share, r, through || kindOf(hit, source).piercing());
        // Wear is scaled by the event's raw amount, not by the computed force.
        wear(target, taken.hand, shield, event.getAmount());

        // With no excluded player the sound reaches everyone nearby; metal plays an anvil clank,
        // quieter and higher pitched.
        level.playSound(null, at.x, at.y, at.z,
            metal ? SoundEvents.ANVIL_LAND : SoundEvents.SHIELD_BLOCK, SoundSource.HOSTILE,
            metal ? 0.35f : 1.0f,
            metal ? 1.6f : 0.9f + level.random.nextFloat() * 0.2f);

        // A blow that goes through is not cancelled and continues with its amount unchanged.
        if (!through) event.setCanceled(true);
    }

    private record Taken(InteractionHand hand, Met met, Vec3 at) {}

    @Nullable
    private static Taken taken(LivingEntity target, HitInfo hit) {
        // A melee blow, or one without a direction, is traced from its origin to where it landed;
        // other blows keep their own line.
        Vec3 dir = hit.direction();
        Vec3 origin = hit.rayOrigin();
        // Melee blows are retraced from origin to impact point, as long as the two are more than
        // 0.001 apart.
        if ((hit.kind() == dev.tomer.visceral.hit.HitKind.MELEE || dir == null)
            && origin != null && hit.point().distanceToSqr(origin) > 1e-6) {
            dir = hit.point().subtract(origin);
        }
        if (dir == null || dir.lengthSqr() < 1e-8) return null;
        dir = dir.normalize();
        // The start is pulled back, 3 blocks before the impact with no origin or 1 block behind a
        // known origin, so a shield right at the start of the line still lies ahead of the ray.
        if (origin == null) origin = hit.point().subtract(dir.scale(3.0));
        else origin = origin.subtract(dir.scale(1.0));
        // Far enough to reach the shield, and no further than the body: a shield is only in the way of
        // a blow the body could have taken.
        double toBody = bodyAlong(target, origin, dir);

        Taken best = null;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = target.getItemInHand(hand);
            // A hand in active use is skipped; a raised shield was already checked with
            // isDamageSourceBlocked.
            if (!is(stack) || target.isUsingItem() && target.getUsedItemHand() == hand) continue;
            HumanoidArm arm = hand == InteractionHand.MAIN_HAND
                ? target.getMainArm() : target.getMainArm().getOpposite();
            Shape shape = shapeOf(target, stack, arm);
            if (shape == null) continue;
            HitWorld w = place(target, shape);
            // The trace stops 0.05 past the body, and never beyond REACH (16).
            Met met = meet(shape, w, origin, dir, Math.min(toBody + 0.05, REACH));
            if (met == null) continue;
            // Nearer shields win; on equal distances the main hand, first in values(), is kept.
            if (best == null || met.distance < best.met.distance) {
                best = new Taken(hand, met, origin.add(dir.scale(met.distance)));
            }
        }
        return best;
    }

    /**
     * Distance along the ray to the holder's body: against its hit shapes when it has them, its
     * bounding box otherwise, and just past reach when neither is met.
     */
    private static double bodyAlong(LivingEntity target, Vec3 origin, Vec3 dir) {
        java.util.List<dev.tomer.visceral.hit.HitShapes.WorldBox> boxes
            = dev.tomer.visceral.hit.HitShapes.boxes(target);
        if (boxes != null && !boxes.isEmpty()) {
            dev.tomer.visceral.hit.HitShapes.Hit h
                = dev.tomer.visceral.hit.HitShapes.trace(boxes, origin, dir, REACH, false);
            if (h != null) return h.distance();
        }
        // With neither hit shapes nor the box met, REACH + 1 (17) is returned, so the caller's cap
        // of REACH applies.
        return target.getBoundingBox().clip(origin, origin.add(dir.scale(REACH)))
            .map(p -> p.distanceTo(origin)).orElse(REACH + 1);
    }

    static ArmourCells.Kind kindOf(HitInfo hit, DamageSource source) {
        // Bullets are checked before projectiles, so a bullet projectile counts as BULLET, not
        // ARROW.
        if (GunShots.isBullet(hit, source)) return ArmourCells.Kind.BULLET;
        if (hit.kind() == dev.tomer.visceral.hit.HitKind.PROJECTILE) return ArmourCells.Kind.ARROW;
        return switch (hit.weapon()) {
            case PIERCE -> ArmourCells.Kind.PIERCE;
            case BLADE, CHOP -> ArmourCells.Kind.CUT;
            default -> ArmourCells.Kind.BLUNT;
        };
    }

    /** Whether a blow goes through the shield: only bullets, past a power that is higher for metal. */
    public static boolean goesThrough(boolean metal, ArmourCells.Kind kind, double power) {
        if (kind != ArmourCells.Kind.BULLET) return false;
        // Force 20 goes through a wooden shield (12) but not a metal one (30); force 30 goes
        // through both.
        return power >= (metal ? 30.0 : 12.0);
    }

    static boolean metal(ItemStack stack) {
        ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Metal is judged by substrings of the item path alone, so any path containing "iron"
        // counts.
        String path = id == null ? "" : id.getPath();
        for (String m : new String[]{"iron", "steel", "gold", "bronze", "copper", "silver", "tin",
                "diamond", "netherite", "metal"}) {
            if (path.contains(m)) return true;
        }
        return false;
    }

    private static void wear(LivingEntity holder, InteractionHand hand, ItemStack shield, float amount) {
        if (!shield.isDamageableItem()) return;
        // Creative players take no wear.
        if (holder instanceof Player p && p.getAbilities().instabuild) return;
        // One point of wear for a light blow, more for a heavy one.
        int points = amount >= 3.0f ? 1 + Mth.floor(amount) : 1;
        // The copy keeps the stack as it was before damage, so the break callback gets the shield
        // rather than an emptied stack.
        ItemStack before = shield.copy();
        shield.hurtAndBreak(points, holder, Stacks.slot(hand));
        if (shield.isEmpty() && holder instanceof Player p) {
            Platform.services().onPlayerDestroyItem(p, before, hand);
        }
    }

    // ---- the record of a shield's blows, kept on the item

    /** One blow against the shield: where it landed, how large, and whether it went through. */
    public record Mark(float x, float y, float z, float r, boolean hole) {}

    /** Add a mark for this blow, {@code share} being where it met the shield in box fractions. */
    static void mark(ItemStack shield, Vector3d share, float r, boolean hole) {
        dev.tomer.visceral.platform.ItemData.update(shield, tag -> {
            // Type 10 asks for a list of compound tags.
            net.minecraft.nbt.ListTag list = tag.getList(MARKS, 10);
            net.minecraft.nbt.CompoundTag m = new net.minecraft.nbt.CompoundTag();
            m.putFloat("x", (float) share.x);
            m.putFloat("y", (float) share.y);
            m.putFloat("z", (float) share.z);
            m.putFloat("r", r);
            m.putBoolean("h", hole);
            list.add(m);
            while (list.size() > MAX_MARKS) list.remove(0);
            tag.put(MARKS, list);
        });
    }

    /** The shield's recorded blows. Empty when it has taken none. */
    public static List<Mark> marks(ItemStack shield) {
        net.minecraft.nbt.CompoundTag tag = dev.tomer.visceral.platform.ItemData.read(shield);
        // Type 9 is the list tag, so a missing or mistyped entry reads as no marks.
        if (tag == null || !tag.contains(MARKS, 9)) return List.of();
        net.minecraft.nbt.ListTag list = tag.getList(MARKS, 10);
        List<Mark> out = new java.util.ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            net.minecraft.nbt.CompoundTag m = list.getCompound(i);
            out.add(new Mark(m.getFloat("x"), m.getFloat("y"), m.getFloat("z"), m.getFloat("r"),
                    m.getBoolean("h")));
        }
        return out;
    }
}
