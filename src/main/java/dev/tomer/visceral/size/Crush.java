/*
 * Resolves one living entity being crushed by a heavier one, either from a fall onto it, from feet
 * landing on it, or from being trodden underfoot while the other stands on the ground. The public
 * entry points and the tick-driven underfoot scan all funnel into crush, which checks eligibility
 * and the mass ratio, rate-limits by game time, asks CrushMath for squeeze, stress and tier,
 * records the result, and hands off to deal. deal syncs a CrushPacket, pins the victim downward,
 * applies damage and may knock the victim down. The maps hold per-victim state between crushes,
 * and the pending fields bridge deal and hitFor while the victim's hurt call runs.
 */
package dev.tomer.visceral.size;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.adapt.MobBlacklist;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.hit.BodyImpacts;
import dev.tomer.visceral.hit.FallWeight;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.KnockdownLog;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.hit.PartHint;
import dev.tomer.visceral.hit.WeaponType;
import dev.tomer.visceral.net.CrushPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.Dims;
import dev.tomer.visceral.size.CrushMath.Tier;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Crush {
    /**
     * Game time of each victim's last crush; crushedLately compares it with GAP.
     */
    private static final Map<Entity, Long> CRUSHED = Collections.synchronizedMap(EntityKeys.weakMap());
    /**
     * Length in game ticks of the window after a crush during which further crushes of the same
     * victim are absorbed without effect.
     */
    static final int GAP = 10;
    /**
     * Tier of the most recent crush per victim, read back through lastTier and cleared by clear.
     */
    private static final Map<Entity, Tier> TIERS = Collections.synchronizedMap(EntityKeys.weakMap());
    /**
     * Stress of the most recent crush per victim, read back through lastStress, which reports 0
     * when nothing is stored.
     */
    private static final Map<Entity, Double> STRESS = Collections.synchronizedMap(EntityKeys.weakMap());
    /**
     * Largest body scale for which underfoot scans for something standing on the entity; a scale
     * of 0.6 skips the scan entirely.
     */
    static final double UNDERFOOT_SCALE = 0.5;
    // Victim currently being hurt by a crush, so hitFor can describe the blow as coming straight down.
    @Nullable
    private static LivingEntity pending;
    /**
     * Top-centre point of the pending victim, kept only for hitFor; it is not reset after the blow
     * because hitFor reads it only while pending matches.
     */
    private static Vec3 pendingTop = Vec3.ZERO;

    private Crush() {
    }

    public static boolean landedOn(ServerLevel level, @Nullable LivingEntity faller, @Nullable Entity cause,
                                   double fallerKg, double speed, @Nullable AABB over, LivingEntity victim) {
        // Infinite contact area makes CrushMath.stress fall back to the victim's own top area.
        return landedOn(level, faller, cause, fallerKg, speed, over, victim, Double.POSITIVE_INFINITY);
    }

    public static boolean landedOn(ServerLevel level, @Nullable LivingEntity faller, @Nullable Entity cause,
                                   double fallerKg, double speed, @Nullable AABB over, LivingEntity victim, double contactArea) {
        // With no footprint box the victim is taken to be underneath; with one, its centre must
        // lie within it.
        if (over != null && !under(over, victim)) {
            return false;
        }
        return crush(level, faller, cause, fallerKg, speed, victim, false, contactArea, 1.0);
    }

    public static boolean stompedOn(ServerLevel level, LivingEntity giant, double fallerKg, double speed,
                                    LivingEntity victim) {
        return feetLandedOn(level, giant, fallerKg, speed, null, victim);
    }

    public static boolean feetLandedOn(ServerLevel level, LivingEntity faller, double fallerKg, double speed,
                                       @Nullable AABB over, LivingEntity victim) {
        // A stomp needs a live, unfallen faller of scale 2 or more; STOMP_DRIVE multiplies only
        // stress, so it can lift a squash into a burst without changing squeeze or damage.
        if (over == null || under(over, victim)) {
            boolean stomp = faller.isAlive() && BodySize.scale(faller) >= 2.0
                    && !Knockdowns.isDowned(faller);
            return crush(level, faller, faller, fallerKg, speed, victim, false,
                    Double.POSITIVE_INFINITY, stomp ? CrushMath.STOMP_DRIVE : 1.0);
        }
        return false;
    }

    public static boolean trodOn(ServerLevel level, LivingEntity big, LivingEntity small, @Nullable Vec3 foot) {
        double reach;
        // A big entity that is airborne, sneaking, riding, downed, spectating or flying as a
        // player never treads on anything.
        if (big == small || !big.isAlive() || big.isSpectator() || big.isPassenger() || !big.onGround()
                || big.isShiftKeyDown() || Knockdowns.isDowned(big)
                || big instanceof Player p && p.getAbilities().flying) {
            return false;
        }
        AABB s = small.getBoundingBox();
        double cx = (s.minX + s.maxX) / 2;
        double cz = (s.minZ + s.maxZ) / 2;
        if (foot != null) {
            // The foot reaches at least 0.3 blocks, or 30% of the big entity's width, plus half
            // the small entity's width; a width of 3 against 0.3 gives 0.9 + 0.15 = 1.05 blocks,
            // and the small box must also lie within 0.5 blocks of the foot's height.
            reach = Math.max(0.3, big.getBbWidth() * 0.3) + small.getBbWidth() / 2;
            if (sq(foot.x - cx) + sq(foot.z - cz) > reach * reach
                    || s.minY > foot.y + 0.5 || s.maxY < foot.y - 0.5) {
                return false;
            }
        } else {
            AABB b = big.getBoundingBox();
            // Without a foot point, the small entity's centre must sit under the middle part of
            // the big box, within 30% of its X and Z sizes from the centre, and the big entity's
            // feet must be within 0.3 blocks of the small entity's vertical span.
            double hw = b.getXsize() * 0.3;
            double hd = b.getZsize() * 0.3;
            double bx = (b.minX + b.maxX) / 2;
            double bz = (b.minZ + b.maxZ) / 2;
            if (Math.abs(cx - bx) > hw || Math.abs(cz - bz) > hd) {
                return false;
            }
            if (b.minY > s.maxY + 0.3 || b.minY < s.minY - 0.3) {
                return false;
            }
        }
        // Treading uses zero speed and step mode, so crush demands STEP_RATIO instead of MIN_RATIO
        // and substitutes a fixed lift for the fall.
        return crush(level, big, big, massKg(big), 0.0, small, true, Double.POSITIVE_INFINITY, 1.0);
    }

    static void underfoot(LivingEntity small, double scale) {
        if (scale > UNDERFOOT_SCALE || !(small.level() instanceof ServerLevel level)) {
            return;
        }
        // Scans only on even ticks, halving the entity search cost.
        if ((small.tickCount & 1) != 0 || !small.isAlive() || small.isPassenger()) {
            return;
        }
        AABB box = small.getBoundingBox();
        // The search box is grown 0.1 sideways and 0.3 vertically so a big entity standing just on
        // top is found; the loop stops at the first one that treads.
        for (LivingEntity big : level.getEntitiesOfClass(LivingEntity.class, box.inflate(0.1, 0.3, 0.1),
                e -> e != small)) {
            if (trodOn(level, big, small, null)) {
                return;
            }
        }
    }

    static double massKg(LivingEntity e) {
        return SizeTerrain.massKg(e);
    }

    private static double sq(double v) {
        return v * v;
    }

    static boolean under(AABB over, LivingEntity victim) {
        AABB b = victim.getBoundingBox();
        double cx = (b.minX + b.maxX) / 2;
        double cz = (b.minZ + b.maxZ) / 2;
        // The slack is a quarter of the victim's X size on every side, so a victim 0.6 wide still
        // counts when its centre is up to 0.15 outside the box.
        double slack = b.getXsize() * 0.25;
        return cx >= over.minX - slack && cx <= over.maxX + slack
                && cz >= over.minZ - slack && cz <= over.maxZ + slack;
    }

    static boolean eligible(@Nullable LivingEntity by, LivingEntity v) {
        if (v == by || !v.isAlive() || v.isSpectator() || v instanceof ArmorStand) {
            return false;
        }
        if (v instanceof Player p && p.isCreative()) {
            return false;
        }
        if (MobBlacklist.listed(v)) {
            return false;
        }
        // Riders and their mounts, and entities sharing a vehicle, never crush each other.
        return by == null || (!v.isPassengerOfSameVehicle(by) && v.getVehicle() != by && by.getVehicle() != v);
    }

    public static boolean crushedLately(LivingEntity v, long now) {
        Long at = CRUSHED.get(v);
        // A stored time later than now is ignored, so the victim is treated as not recently
        // crushed.
        return at != null && now >= at && now - at < GAP;
    }

    private static boolean crush(ServerLevel level, @Nullable LivingEntity faller, @Nullable Entity cause,
                                 double fallerKg, double speed, LivingEntity victim, boolean step,
                                 double contactArea, double drive) {
        if (!eligible(faller, victim)) {
            return false;
        }
        double victimKg = massKg(victim);
        double ratio = CrushMath.ratio(fallerKg, victimKg);
        if (ratio < (step ? CrushMath.STEP_RATIO : CrushMath.MIN_RATIO)) {
            return false;
        }
        long now = level.getGameTime();
        // Within GAP ticks the crush counts as handled and returns true, but it deals nothing and
        // records nothing new.
        if (crushedLately(victim, now)) {
            return true;
        }
        CRUSHED.put(victim, now);
        // Height is the standing height times body scale, so a pose change does not alter the
        // squeeze.
        double height = Dims.height(victim.getDimensions(Pose.STANDING)) * BodySize.scale(victim);
        double tough = CrushMath.toughness(victim.getMaxHealth(), victimKg);
        // Treading pretends the big entity dropped half the victim's height; a fall uses speed
        // squared over twice gravity, so speed 16 gives a drop of 4.
        double drop = step
                ? Math.max(CrushMath.MIN_HEIGHT, height) * CrushMath.STEP_LIFT
                : CrushMath.drop(speed);
        double squeeze = step ? CrushMath.stepSqueeze(ratio, height, tough)
                : CrushMath.squeeze(ratio, drop, height, tough);
        if (!step) {
            squeeze = CrushMath.landingSqueeze(squeeze, ratio, drop, BodySize.scale(victim),
                    victim.getMaxHealth());
        }
        AABB vb = victim.getBoundingBox();
        double top = Math.max(0.001, vb.getXsize() * vb.getZsize());
        // top is the victim's horizontal cross-section, floored at 0.001 so stress never divides
        // by zero.
        double stress = CrushMath.stress(fallerKg, drop, height, top, contactArea, tough) * drive;
        Tier tier = CrushMath.tier(squeeze, ratio, stress);
        // Tier and stress are stored before deal, so lastTier and lastStress already reflect this
        // crush while the victim's hurt call runs.
        TIERS.put(victim, tier);
        STRESS.put(victim, stress);
        // The fall part of the damage uses the victim's share of the speed: with a ratio of 3,
        // speed 12 becomes 9.
        float before = step ? 0f : FallWeight.crushDamage(speed * ratio / (ratio + 1));
        // CrushMath.damage never returns less than the fall damage passed as before.
        deal(level, cause, victim, squeeze, tier, CrushMath.damage(squeeze, victim.getMaxHealth(), before));
        if (KnockdownLog.on()) {
            KnockdownLog.log(victim, "crushed %s: %.0f times its weight, squeeze %.2f, stress %.0f (%s)",
                    step ? "underfoot" : "from above", ratio, squeeze, stress, tier);
        }
        return true;
    }

    private static void deal(ServerLevel level, @Nullable Entity cause, LivingEntity victim,
                             double squeeze, Tier tier, float damage) {
        AABB box = victim.getBoundingBox();
        Vec3 top = new Vec3((box.minX + box.maxX) / 2, box.maxY, (box.minZ + box.maxZ) / 2);
        // Receivers get the squeeze as a float and the tier as its ordinal, so Tier's order is
        // part of the packet format.
        CrushPacket packet = new CrushPacket(victim.getId(), (float) squeeze, (byte) tier.ordinal());
        VisceralNetwork.sendToTrackers(victim, packet);
        pin(victim, squeeze);

        if (damage > 0) {
            // While hurt runs, hitFor reports this victim as struck from directly above; finally
            // clears pending even when hurt throws.
            pending = victim;
            pendingTop = top;
            try {
                victim.hurt(BodyImpacts.blowSource(victim, cause, top.add(0, 1, 0), Combat.LANDED_ON),
                        damage);
            } finally {
                pending = null;
            }
        }

        // The victim is pinned again because its motion may have been changed while the damage was
        // handled.
        pin(victim, squeeze);
        // Only FLOOR tier or above knocks a victim down, and dead or dying victims are left alone.
        if (!victim.isAlive() || victim.isDeadOrDying() || tier.ordinal() < Tier.FLOOR.ordinal()) {
            return;
        }
        int ticks = CrushMath.downTicks(squeeze);
        if (victim instanceof ServerPlayer player) {
            // A victim already down has its time extended instead of being downed again.
            if (Knockdowns.isDowned(player)) {
                Knockdowns.holdDown(player, ticks);
            } else {
                Knockdowns.downPlayerFor(player, ticks);
            }
        } else if (victim instanceof Mob mob) {
            if (Knockdowns.isDowned(mob)) {
                Knockdowns.holdDown(mob, ticks);
            } else if (Knockdowns.canKnockDown(mob)) {
                Knockdowns.down(mob, ticks, straightDown(top, damage), 0);
            }
        }
    }

    private static void pin(LivingEntity victim, double squeeze) {
        Vec3 had = victim.getDeltaMovement();
        // Horizontal motion is cancelled, and upward motion is dropped before pushing down;
        // squeeze 1 gives pinSpeed 6, so 6 / 20 * 0.25 = 0.075 blocks per tick is subtracted.
        victim.setDeltaMovement(0, Math.min(had.y, 0) - CrushMath.pinSpeed(squeeze) / 20 * 0.25,
                0);
        // Both flags are set so the new motion is applied and sent to clients.
        victim.hasImpulse = true;
        victim.hurtMarked = true;
    }

    static HitInfo straightDown(Vec3 top, float damage) {
        return new HitInfo(top, new Vec3(0, -1, 0), null, HitKind.CRUSH, PartHint.NONE,
                damage, 0f, 0f, WeaponType.BLUNT);
    }

    @Nullable
    public static HitInfo hitFor(LivingEntity target, float damage) {
        // Returns null for any target other than the one being hurt inside deal.
        return pending != null && pending == target ? straightDown(pendingTop, damage) : null;
    }

    public static void clear() {
        CRUSHED.clear();
        TIERS.clear();
        STRESS.clear();
    }

    public static double lastStress(LivingEntity v) {
        Double d = STRESS.get(v);
        return d == null ? 0 : d;
    }

    public static Tier lastTier(LivingEntity v) {
        Tier t = TIERS.get(v);
        return t == null ? Tier.NONE : t;
    }
}
