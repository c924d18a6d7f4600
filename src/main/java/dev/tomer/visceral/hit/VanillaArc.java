/*
 * Models melee blows as sampled blade paths and turns them into BladeCut values. slash sweeps an
 * arc around the shoulder through the hit point, thrust slides the point along a line through it,
 * and kindOf classifies a path by its travel and blade axis. The vanilla entry points take a combo
 * step from LAST per attacker. The Better Combat ones take the swing plane from the attack and
 * share one shoulder and look Frame per tick. cut and betterCombatCut cache the last source and
 * target in weak references, so repeated queries for one hit reuse one result.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.adapt.AdjustmentStore;
import dev.tomer.visceral.adapt.Adjustments;
import dev.tomer.visceral.adapt.AutoDetect;
import dev.tomer.visceral.compat.BetterCombatAttacks;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A vanilla melee swing is not a stab: the arm rotates, so the blade sweeps an ARC.
 * This class builds the sampled path of such a swing, or of a thrust, and the cut it makes.
 */
public final class VanillaArc {
    private VanillaArc() {
    }

    /**
     * A blade's motion sampled at {@link #SAMPLES} moments: {@code bases[i]} is the hand
     * end of the blade and {@code tips[i]} its point at the same moment.
     */
    public record Path(List<Vec3> bases, List<Vec3> tips) {
    }

    /** Samples along a path. */
    static final int SAMPLES = 5;
    /** Half the width of a slash's arc, in degrees. */
    static final double HALF_ANGLE = 50.0;

    /**
     * A vanilla SLASH: the blade sweeps an arc around the shoulder through the hit point,
     * in the plane set by the swing's (lateral, vertical) direction.
     */
    public static Path slash(Vec3 shoulder, Vec3 hit, Vec3 up, double lateral, double vertical, double length) {
        return slash(shoulder, hit, up, lateral, vertical, length, HALF_ANGLE);
    }

    /** {@link #slash}, with the arc's half-width given in degrees. */
    public static Path slash(Vec3 shoulder, Vec3 hit, Vec3 up, double lateral, double vertical, double length, double halfAngle) {
        Vec3 toHit = hit.subtract(shoulder);
        double d = toHit.length();
        // A hit at the shoulder would divide by zero, so the forward axis then defaults to +Z.
        Vec3 f = d < 1.0e-6 ? new Vec3(0.0, 0.0, 1.0) : toHit.scale(1.0 / d); // forward - the line to the hit
        Vec3 right = f.cross(up);
        // When forward is parallel to up the cross product vanishes; +X is used instead so the
        // frame stays defined.
        right = right.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : right.normalize();
        Vec3 trueUp = right.cross(f).normalize(); // up, perpendicular to forward
        // the swing's travel direction
        Vec3 sweep = right.scale(lateral).add(trueUp.scale(vertical));
        // A zero (lateral, vertical) pair falls back to sweeping along -right.
        sweep = sweep.lengthSqr() < 1.0e-6 ? right.scale(-1.0) : sweep.normalize();
        // the hand stays short of the hit so the blade reaches through it
        double baseR = Math.max(0.2, d - length * 0.6);
        List<Vec3> bases = new ArrayList<>(SAMPLES);
        List<Vec3> tips = new ArrayList<>(SAMPLES);
        for (int i = 0; i < SAMPLES; i++) {
            // Angles are spaced evenly from -halfAngle to +halfAngle; with 5 samples and 50
            // degrees they are -50, -25, 0, 25, 50, so the middle sample points straight at the
            // hit.
            double a = Math.toRadians(-halfAngle + 2.0 * halfAngle * i / (SAMPLES - 1));
            // sweep is built from right and trueUp, both perpendicular to f, so dir rotates within
            // the plane of f and sweep; normalize only trims rounding.
            Vec3 dir = f.scale(Math.cos(a)).add(sweep.scale(Math.sin(a))).normalize();
            bases.add(shoulder.add(dir.scale(baseR)));
            tips.add(shoulder.add(dir.scale(baseR + length)));
        }
        // copyOf makes the Path lists unmodifiable, so callers cannot alter a shared path.
        return new Path(List.copyOf(bases), List.copyOf(tips));
    }

    /** A THRUST: the point slides along {@code way} through the hit point. */
    public static Path thrust(Vec3 hit, Vec3 way, double length) {
        // A zero direction falls back to +Z rather than normalizing to NaN.
        Vec3 f = way.lengthSqr() < 1.0e-8 ? new Vec3(0.0, 0.0, 1.0) : way.normalize();
        List<Vec3> bases = new ArrayList<>(SAMPLES);
        List<Vec3> tips = new ArrayList<>(SAMPLES);
        for (int i = 0; i < SAMPLES; i++) {
            // Tip offsets run from -0.3 to +0.2 along f in steps of 0.125, so the point starts
            // short of the hit and ends past it.
            Vec3 tip = hit.add(f.scale(-0.3 + 0.5 * i / (SAMPLES - 1)));
            tips.add(tip);
            bases.add(tip.subtract(f.scale(length))); // the hand, the blade's length back
        }
        return new Path(List.copyOf(bases), List.copyOf(tips));
    }

    /**
     * The swing direction (lateral, vertical) of the {@code index}-th strike of a combo:
     * even strikes cut diagonally downward, odd ones nearly level from the other side.
     * The lateral sign is mirrored for a left-handed attacker.
     */
    static double[] swing(int index, boolean leftHanded) {
        double side = leftHanded ? -1.0 : 1.0;
        // For a right hand, index 0 gives (-0.8, -0.6) and index 1 gives (1.0, -0.1); a left hand
        // negates only the first value.
        return index % 2 == 0 ? new double[]{-0.8 * side, -0.6} : new double[]{side, -0.1};
    }

    /**
     * The point where a swing's plane through the shoulder meets the struck box.
     */
    public static Vec3 crossing(Vec3 shoulder, Vec3 look, SwingDirection.Swing swing, AABB box) {
        // Builds the same right and true-up frame as slash, around the look direction and world
        // up.
        Vec3 f = look.lengthSqr() < 1.0e-8 ? new Vec3(0.0, 0.0, 1.0) : look.normalize();
        Vec3 right = f.cross(UP);
        right = right.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : right.normalize();
        Vec3 trueUp = right.cross(f).normalize();
        Vec3 sweep = right.scale(swing.lateral()).add(trueUp.scale(swing.vertical()));
        // project the box centre onto the swing plane; with no sweep, straight ahead
        Vec3 v = box.getCenter().subtract(shoulder);
        Vec3 inPlane;
        if (sweep.lengthSqr() < 1.0e-6) {
            // With no sweep, the point lies straight ahead at the box centre's depth along the
            // look, but at least 0.3.
            inPlane = f.scale(Math.max(0.3, v.dot(f)));
        } else {
            // n is the swing plane's normal; removing the centre's component along n projects it
            // into the plane spanned by look and sweep.
            Vec3 n = f.cross(sweep.normalize()).normalize();
            inPlane = v.subtract(n.scale(v.dot(n)));
        }
        // a degenerate projection falls back to the look direction
        Vec3 dir = inPlane.lengthSqr() < 1.0e-8 ? f : inPlane.normalize();
        // The ray from the shoulder along dir and the projected point go to
        // HitResolver.clipOrClosest, whose result is the point the path is built through.
        return HitResolver.clipOrClosest(box, shoulder, dir, shoulder.add(inPlane));
    }

    /**
     * World up; slash and crossing each derive their own up perpendicular to forward from it.
     */
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /**
     * A Better Combat attack's path across the struck box: a thrust along the look, or a
     * slash in the attack's own swing plane and arc width.
     */
    public static Path betterCombat(BcAttack attack, Vec3 shoulder, Vec3 look, AABB box, double length) {
        SwingDirection.Swing s = attack.swing();
        Vec3 struck = crossing(shoulder, look, s, box);
        // Both branches pass through the same crossing point; a thrust follows the raw look, while
        // a slash uses the attack's own half-angle instead of HALF_ANGLE.
        if (attack.thrust()) return thrust(struck, look, length);
        return slash(shoulder, struck, UP, s.lateral(), s.vertical(), length, attack.halfAngle());
    }

    /** The path of ONE move: a thrust for a stab or a swing without direction, otherwise a slash. */
    public static Path ofMove(Vec3 shoulder, Vec3 struck, @Nullable SwingDirection.Swing swing, BladeCut.Kind kind, double length, boolean leftHanded) {
        // A swing with both components under 0.001 has no plane to sweep in, so it becomes a
        // thrust from the shoulder toward struck.
        if (kind == BladeCut.Kind.STAB || (swing != null && Math.abs(swing.lateral()) < 0.001 && Math.abs(swing.vertical()) < 0.001)) {
            return thrust(struck, struck.subtract(shoulder), length);
        }
        // A null swing still slashes, using combo step 0 for the attacker's handedness.
        double[] s = swing != null ? new double[]{swing.lateral(), swing.vertical()} : swing(0, leftHanded);
        return slash(shoulder, struck, UP, s[0], s[1], length);
    }

    /** The reach of a Better Combat weapon category; 0 when unknown. */
    static double reachOf(@Nullable String category) {
        // Both null and unlisted categories give 0.0.
        if (category == null) return 0.0;
        return switch (category) {
            case "spear", "trident" -> 2.0;
            case "greatsword" -> 1.7;
            case "longsword", "tachi", "uchigatana" -> 1.3;
            case "sword" -> 1.0;
            case "axe" -> 0.8;
            case "dagger" -> 0.5;
            default -> 0.0;
        };
    }

    /**
     * A configured reach wins, clamped to 0.2 to 4.0 (a reach of 6 gives 4.0); then a positive
     * length from the auto-detected kind; otherwise 0.8 for CHOP and 1.0 for anything else.
     */
    static double bladeLength(ItemStack stack, LivingEntity attacker, WeaponType weapon) {
        Adjustments.Weapon set = AdjustmentStore.weapon(stack.getItem(), attacker.level().isClientSide());
        if (set != null && set.reach != null) return Math.max(0.2, Math.min(4.0, set.reach.doubleValue()));
        // otherwise the detected weapon kind's length
        double byKind = AutoDetect.weaponKind(stack.getItem(), attacker.level().isClientSide()).bladeLength();
        if (byKind > 0) return byKind;
        return weapon == WeaponType.CHOP ? 0.8 : 1.0;
    }

    /**
     * The arc's anchor: the shoulder of the swinging arm, offset sideways from the
     * attacker's centre-line.
     */
    public static Vec3 shoulder(LivingEntity attacker, boolean offHand) {
        // Uses body yaw, not head yaw; yaw 0 gives forward (0, 0, 1) and right (-1, 0, 0).
        double yaw = Math.toRadians(attacker.yBodyRot);
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        // The main arm, flipped for the off hand: a right-handed attacker's off hand gives left =
        // true.
        boolean left = (attacker.getMainArm() == HumanoidArm.LEFT) != offHand;
        // The shoulder sits at 78% of the box height and 0.55 box widths to the side; a width of
        // 0.6 puts it 0.33 sideways.
        return attacker.position().add(0.0, attacker.getBbHeight() * 0.78, 0.0)
                .add(right.scale((left ? -1 : 1) * attacker.getBbWidth() * 0.55));
    }

    @Nullable
    static BladeCut cut(DamageSource source, LivingEntity attacker, LivingEntity target,
                                Vec3 hit, WeaponType weapon, float damage) {
        // This lock pairs with synchronized remember, so both references and lastCut are read as
        // one set; a collected reference reads as null.
        synchronized (VanillaArc.class) {
            if (lastSource.get() == source && lastTarget.get() == target) return lastCut;
        }
        // make runs outside the lock, so two threads can both compute a cut; whichever calls
        // remember last is the one cached.
        BladeCut cut = make(attacker, target, hit, weapon, damage);
        remember(source, target, cut);
        return cut;
    }

    private static synchronized void remember(DamageSource source, LivingEntity target, @Nullable BladeCut cut) {
        lastSource = new WeakReference<>(source);
        lastTarget = new WeakReference<>(target);
        lastCut = cut;
    }

    /** The last cut, so the same source and target are resolved only once. */
    private static WeakReference<DamageSource> lastSource = new WeakReference<>(null);
    private static WeakReference<LivingEntity> lastTarget = new WeakReference<>(null);
    /**
     * A null cut is cached as well, so a non-cutting hit is not evaluated again for the same
     * source and target.
     */
    @Nullable private static BladeCut lastCut;

    @Nullable
    private static BladeCut make(LivingEntity attacker, LivingEntity target, Vec3 hit, WeaponType weapon, float damage) {
        ItemStack stack = attacker.getMainHandItem();
        // Only BLADE, CHOP and PIERCE weapons cut; an empty main hand or any other type yields
        // null.
        if (stack.isEmpty()
                || (weapon != WeaponType.BLADE && weapon != WeaponType.CHOP && weapon != WeaponType.PIERCE)) {
            return null;
        }
        boolean left = attacker.getMainArm() == HumanoidArm.LEFT;
        Vec3 shoulder = shoulder(attacker, false);

        Path path;
        if (weapon == WeaponType.PIERCE) {
            // a thrust along the look
            path = thrust(hit, attacker.getViewVector(1.0f), 1.4);
        } else {
            // this strike's place in the combo; a long enough pause restarts it
            long now = attacker.level().getGameTime();
            // Combo step: a first hit or a gap over COMBO_TICKS restarts at 0, a second call in
            // the same tick keeps the index, and otherwise the index advances; hits at ticks 100,
            // 110 and 150 give 0, 1, 0.
            Last last = LAST.get(attacker);
            int index = last == null || now - last.time > COMBO_TICKS ? 0
                    : (last.time == now ? last.index : last.index + 1);
            // Stored before the path is built, so the next hit measures its gap from this one.
            LAST.put(attacker, new Last(index, now));
            double[] s = swing(index, left);
            path = slash(shoulder, hit, UP, s[0], s[1], bladeLength(stack, attacker, weapon));
        }

        BladeCut.Kind kind = kindOf(path, weapon);
        // The geometric kind can be replaced per attacker by WeaponOverrides; no category is known
        // on this path.
        kind = WeaponOverrides.kind(attacker, null, kind);
        // The heavy flag is set by damage of 12 or more; the last argument is false on vanilla
        // paths and true on Better Combat ones.
        return new BladeCut(
                kind, damage >= 12.0f, attacker.getId(), target.position(),
                path.bases(), path.tips(), EdgeQuality.of(attacker, null), EdgeQuality.powerOf(attacker), false);
    }

    private static BladeCut.Kind kindOf(Path path, WeaponType weapon) {
        // travel from the endpoints' midpoints; the blade axis from the middle sample
        int n = path.bases().size() - 1;
        // Travel is the shift of the blade's midpoint from the first sample to the last: endpoints
        // (0,0,0)-(0,0,1) moving to (2,0,0)-(2,0,1) give travel (2,0,0).
        Vec3 travel = path.bases().get(n).add(path.tips().get(n))
                .subtract(path.bases().get(0)).subtract(path.tips().get(0))
                .scale(0.5);
        Vec3 axis = path.tips().get(n / 2).subtract(path.bases().get(n / 2));
        // A zero-length axis is passed to classify as null rather than normalized to NaN.
        return BladeCut.classify(travel, axis.lengthSqr() < 1.0e-8 ? null : axis.normalize(), null, null, weapon);
    }

    /** A pause longer than this many ticks restarts the combo. */
    private static final long COMBO_TICKS = 30;
    private record Last(int index, long time) {
    }
    /**
     * Per-attacker combo state, read and replaced in make.
     */
    private static final Map<LivingEntity, Last> LAST = EntityKeys.weakMap();

    /**
     * The shoulder and look of one Better Combat swing, kept per tick, combo step and hand
     * so every target of the same swing uses the same frame.
     */
    private record Frame(long time, int combo, boolean offHand, Vec3 shoulder, Vec3 look) {
    }
    /**
     * Locked on itself while a frame is looked up or replaced.
     */
    private static final Map<LivingEntity, Frame> FRAMES = EntityKeys.weakMap();

    @Nullable
    static BladeCut betterCombatCut(DamageSource source, LivingEntity player, LivingEntity target,
                                            BetterCombatAttacks.Current bc, float damage) {
        synchronized (VanillaArc.class) {
            // Shares the cache with cut, so a vanilla query and a Better Combat query for the same
            // source and target return the same cached cut.
            if (lastSource.get() == source && lastTarget.get() == target) return lastCut;
        }
        BladeCut cut = makeBetterCombat(player, target, bc, damage);
        remember(source, target, cut);
        return cut;
    }

    /** Better Combat: one swing's path across one struck box. */
    @Nullable
    public static BladeCut betterCombatOn(Player player, BcAttack attack,
                                           ItemStack stack, AABB box, Vec3 anchor, float damage) {
        WeaponType weapon = WeaponType.of(stack);
        if (stack.isEmpty()
                || (weapon != WeaponType.BLADE && weapon != WeaponType.CHOP && weapon != WeaponType.PIERCE)) {
            return null;
        }
        // Unlike makeBetterCombat, the shoulder is read fresh rather than from FRAMES, the anchor
        // comes from the caller, and neither WeaponOverrides nor category heaviness is applied.
        Path path = betterCombat(attack, shoulder(player, attack.offHand()), player.getViewVector(1.0f), box,
                bladeLength(stack, player, weapon));
        // a thrust is a stab, except with a chopping weapon
        BladeCut.Kind kind = attack.thrust() && weapon != WeaponType.CHOP ? BladeCut.Kind.STAB : kindOf(path, weapon);
        return new BladeCut(kind, damage >= 12.0f,
                player.getId(), anchor, path.bases(), path.tips(), EdgeQuality.of(player, null), EdgeQuality.powerOf(player), true);
    }

    @Nullable
    private static BladeCut makeBetterCombat(LivingEntity player, LivingEntity target, BetterCombatAttacks.Current bc, float damage) {
        // The attack's own item is preferred, and an empty one falls back to the main hand.
        ItemStack stack = bc.item().isEmpty() ? player.getMainHandItem() : bc.item();
        WeaponType weapon = WeaponType.of(stack);
        if (stack.isEmpty()
                || (weapon != WeaponType.BLADE && weapon != WeaponType.CHOP && weapon != WeaponType.PIERCE)) {
            return null;
        }
        BcAttack attack = bc.attack();
        long now = player.level().getGameTime();
        Frame frame;
        synchronized (FRAMES) {
            frame = FRAMES.get(player);
            // A frame is reused only for the same tick, combo step and hand, so every target of
            // one swing shares a shoulder and look; a new tick or swing replaces it.
            if (frame == null || frame.time != now || frame.combo != attack.combo() || frame.offHand != attack.offHand()) {
                frame = new Frame(now, attack.combo(), attack.offHand(),
                        shoulder(player, attack.offHand()), player.getViewVector(1.0f));
                FRAMES.put(player, frame);
            }
        }
        Path path = betterCombat(attack, frame.shoulder, frame.look, target.getBoundingBox(),
                bladeLength(stack, player, weapon));
        BladeCut.Kind kind = attack.thrust() && weapon != WeaponType.CHOP ? BladeCut.Kind.STAB : kindOf(path, weapon);
        String category = BetterCombatAttacks.category(stack);
        // heavy by damage, or by the category's own rule (see BladeCut#heavy)
        kind = WeaponOverrides.kind(player, category, kind);
        return new BladeCut(kind,
                damage >= 12.0f || BladeCut.heavy(category, attack.animation(), damage),
                player.getId(), target.position(), path.bases(), path.tips(), EdgeQuality.of(player, null), EdgeQuality.powerOf(player), true);
    }

    /** A vanilla swing on ONE struck box; {@code index} picks the swing within the combo. */
    @Nullable
    public static BladeCut vanillaOn(Player player, ItemStack stack, Vec3 struck, Vec3 anchor,
                                      float damage, int index) {
        WeaponType weapon = WeaponType.of(stack);
        if (stack.isEmpty()
                || (weapon != WeaponType.BLADE && weapon != WeaponType.CHOP && weapon != WeaponType.PIERCE)) {
            return null;
        }
        Path path;
        if (weapon == WeaponType.PIERCE) {
            // Unlike make, the combo index comes from the caller and LAST is left untouched; the
            // shoulder is always the main-hand one.
            path = thrust(struck, player.getViewVector(1.0f), 1.4);
        } else {
            double[] s = swing(index, player.getMainArm() == HumanoidArm.LEFT);
            path = slash(shoulder(player, false), struck, UP, s[0], s[1], bladeLength(stack, player, weapon));
        }
        return new BladeCut(kindOf(path, weapon), damage >= 12.0f,
                player.getId(), anchor, path.bases(), path.tips(), EdgeQuality.of(player, null), EdgeQuality.powerOf(player), false);
    }
}
