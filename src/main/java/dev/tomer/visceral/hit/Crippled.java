/*
 * Tracks which mobs are crawling and for how long, on the server, and mirrors that to clients.
 * Hits go through onServerHit and ruined legs through downOnRuinedLegs, both of which end in
 * cripple; serverTick later ends timed spells or lets a mob crippled for good stand once mayGetUp
 * allows, and both paths end in release. Both cripple and release change the speed and step-height
 * modifiers, refresh the hitbox and send a CripplePacket, whose tick count setClient reads on the
 * client: zero means released, anything else crippled. A player who starts tracking a mob later is
 * sent the state by onStartTracking.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.chem.SandPower;
import dev.tomer.visceral.client.EntityMaps;
import dev.tomer.visceral.combat.BodyPlan;
import dev.tomer.visceral.combat.BodyPlans;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.combat.Gait;
import dev.tomer.visceral.combat.LimbCut;
import dev.tomer.visceral.combat.material.CreatureMaterial;
import dev.tomer.visceral.combat.material.Materials;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.net.CripplePacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.AttributeMods;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.platform.Tags;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.EntityMountEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;
import dev.tomer.visceral.tie.Ties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.monster.Slime;

/**
 * Crippled mobs: a mob whose legs can no longer carry it crawls instead of walking, either for a while or for good.
 *
 * State is kept on the server; clients mirror it through a {@link CripplePacket}. Only mobs that pass {@link #eligible}
 * may be crippled.
 */
public final class Crippled {
    private Crippled() {
    }

    /** Server state: entity to the game time the crawl ends, or {@code Long.MAX_VALUE} for "crippled for good". */
    private static final Map<Entity, Long> SERVER = Collections.synchronizedMap(EntityKeys.weakMap());

    /** Client mirror: only presence is read, the stored value is not a real end time. */
    private static final Map<Entity, Long> CLIENT = EntityMaps.weakIdentity();

    /** Ids of the crawl's speed and step-height modifiers. */
    private static final UUID SPEED_ID = UUID.fromString("6f1d8c64-3c1e-4a8e-9b7e-1f5e0d2a9a03");
    /**
     * Fixed ids let pace and release find and replace the same modifier rather than stacking a new
     * one on each call.
     */
    private static final UUID STEP_ID = UUID.fromString("6f1d8c64-3c1e-4a8e-9b7e-1f5e0d2a9a05");

    /** Length of a timed crippling, in ticks. */
    private static final int WHILE_TICKS = 160;

    /** Share of max health above which a crawler may get up again. */
    static final float HEALED_UP = 0.30f;

    /** A snapshot of every mob crippled on the server. */
    static List<Entity> serverCrippled() {
        synchronized (SERVER) {
            // Copies under the map's lock, because iterating a synchronized map's view without it
            // may see concurrent changes.
            return SERVER.isEmpty() ? List.of() : new ArrayList<>(SERVER.keySet());
        }
    }

    /** Crippled by the side's own state: client mirror on the client, server state on the server. */
    public static boolean isCrippled(Entity entity) {
        // The client never holds end times, so this only tells presence; isCrippledForGood reads
        // server state alone and is false on the client.
        return (entity.level().isClientSide() ? CLIENT : SERVER).containsKey(entity);
    }

    /** Whether the mob is crippled without an end time. */
    public static boolean isCrippledForGood(Mob mob) {
        Long end = SERVER.get(mob);
        // Compares the unboxed value so the sentinel Long.MAX_VALUE set by cripple for negative
        // counts is matched.
        return end != null && end == Long.MAX_VALUE;
    }

    /** Whether the mob's legs and health would let it stand again. */
    static boolean mayGetUp(Mob mob) {
        // Tied or holed legs block standing before anything else is checked, whatever the body
        // plan.
        if (Ties.legsTied(mob)) return false;
        if (SandPower.legHoled(mob)) return false;
        BodyPlan plan = BodyPlans.forEntity(mob);
        int footing = Combat.gaitMask(mob);
        int legs = BodyRegion.LEFT_LEG.bit() | BodyRegion.RIGHT_LEG.bit();
        // A quadruped is held down only when its remaining legs cannot carry it; any other plan
        // stays down while either leg has footing damage, is ruined, or its gait still crawls.
        if (plan == BodyPlan.QUADRUPED) {
            if (fourLeggedDown(mob)) return false;
        } else if ((footing & legs) != 0 || Combat.ruinedLegs(mob) != 0 || Gait.of(plan, footing, false).crawls()) {
            return false;
        }
        // A material crippled only through its legs gets up as soon as the legs allow, whatever
        // its health.
        if (Materials.of(mob).crippling == CreatureMaterial.Crippling.LEGS_ONLY) return true;
        // Needs strictly more than 30% of max health, with max floored at 1: a mob with 20 max
        // health must be above 6.
        return mob.getHealth() > Math.max(1f, mob.getMaxHealth()) * HEALED_UP;
    }

    /**
     * Whether a mob can be crippled at all: crippling enabled, an AI-driven grounded mob with a body, not a boss,
     * and tall enough for a crawl to matter.
     */
    static boolean eligible(LivingEntity target) {
        return eligible(target, false);
    }

    /**
     * With ridden true, a mob carrying passengers may still pass, so throwRiders can ask before
     * ejecting them.
     */
    private static boolean eligible(LivingEntity target, boolean ridden) {
        return VisceralConfig.COMMON.crippling.get()
                && target instanceof Mob mob
                && !mob.isNoAi() && !mob.isPassenger() && (ridden || !mob.isVehicle())
                && !mob.getType().is(Tags.EntityTypes.BOSSES)
                // Without gravity there is no floor to crawl on.
                && !mob.isNoGravity()
                && !(mob instanceof FlyingMob)
                && !(mob instanceof Slime)
                // No body to fold.
                && !BodyPlans.noBody(mob)
                && Knockdowns.mayGoDown(mob)
                // A mob that does not walk cannot crawl.
                && !(mob.getNavigation() instanceof FlyingPathNavigation)
                && mob.getBbHeight() >= 0.5f;
    }

    /** Whether a quadruped's remaining and lame legs can no longer hold it up. Always false for other body plans. */
    public static boolean fourLeggedDown(LivingEntity mob) {
        BodyPlan plan = BodyPlans.forEntity(mob);
        if (plan != BodyPlan.QUADRUPED) return false;
        int lost = Combat.lostLimbs(mob);
        int cuts = Combat.cutsPacked(mob);
        // An intact body with no lost limbs and whole cuts skips Gait.footing and counts as full
        // footing (mask 0).
        int footing = lost == 0 && cuts == LimbCut.PACKED_WHOLE ? 0 : Gait.footing(plan, lost, cuts);
        return Gait.fourLeggedDown(footing, Combat.lameLegs(mob));
    }

    /** Throws the riders off a mount that could be crippled when ridden, then tells whether the target is eligible. */
    private static boolean throwRiders(LivingEntity target) {
        // Riders are ejected only when the mount would pass with riders ignored; the following
        // eligible call then sees no passengers.
        if (target instanceof Mob mob && mob.isVehicle() && eligible(mob, true)) mob.ejectPassengers();
        return eligible(target);
    }

    /** A crippled or downed mount cannot be mounted. */
    @SubscribeEvent
    public static void onMount(EntityMountEvent event) {
        // Only cancels on the server and only for a live mount; dismounting is never blocked.
        if (event.isMounting() && !event.getLevel().isClientSide()
                && event.getEntityBeingMounted() instanceof LivingEntity mount && mount.isAlive()
                && (isCrippled(mount) || Knockdowns.isDowned(mount))) {
            event.setCanceled(true);
        }
    }

    /**
     * @return whether the hit crippled {@code target}
     */
    static boolean onServerHit(LivingEntity target, HitInfo hit, float amount, boolean legLost,
                               @Nullable BodyRegion region) {
        // A quadruped whose legs can no longer hold it throws its riders first, so carrying
        // passengers does not keep it standing; otherwise a mob with riders fails eligible and is
        // not crippled.
        boolean down = fourLeggedDown(target);
        if (down ? !throwRiders(target) : !eligible(target)) return false;
        float after = target.getHealth() - amount;
        float max = Math.max(1f, target.getMaxHealth());
        // Uses the health left after this hit, so a killing hit never leaves a crawl behind.
        if (after <= 0f) return false; // the hit kills: no crawl

        CreatureMaterial.Crippling crippling = Materials.of(target).crippling;
        if (crippling == CreatureMaterial.Crippling.NONE) return false;
        boolean ownGait = BodyPlans.forEntity(target).hasGait();
        if (ownGait) {
            // A body with its own gait goes down only when its legs can no longer hold it.
            legLost = down;
            // For a body with its own gait, legLost is overwritten with whether it is down,
            // ignoring what the caller passed.
            if (crippling == CreatureMaterial.Crippling.LEGS_ONLY && !legLost) return false;
        }

        if (crippling == CreatureMaterial.Crippling.LEGS_ONLY) {
            // Only leg damage cripples, and then for good.
            int legs = BodyRegion.LEFT_LEG.bit() | BodyRegion.RIGHT_LEG.bit();
            // A limb lost or footing damage on either leg is required; the crippling then lasts
            // for good.
            if (!legLost && (Combat.gaitMask(target) & legs) == 0) return false;
            cripple((Mob) target, -1);
            return true;
        }

        // The hit's change in velocity, used below as an alternative to raw damage for a heavy
        // blow.
        double dv = ImpulseCurve.deltaV(hit, 1d, 100d);

        int ticks;
        // Goes for good when a leg was lost, or, for a body without its own gait, when health
        // after the hit is below 15% of max and Wounded.legsGone holds. Otherwise only a strong
        // explosion or a strong ray to the torso cripples; for example, with max 20 an explosion
        // of 8 (at least 7) on a mob at 12 health leaves 4, below 6, so it is for good, while at
        // 14 health it leaves 6 and lasts WHILE_TICKS.
        if (!legLost && (ownGait || !(after < max * 0.15f) || !Wounded.legsGone((Mob) target, Combat.gaitMask(target)))) {
            if (hit.kind() == HitKind.EXPLOSION && (amount >= max * 0.35f || dv >= 6d)) ticks = after < max * 0.30f ? -1 : WHILE_TICKS;
            else if (region == BodyRegion.TORSO && hit.kind().isRay() && (dv >= 7d || amount >= max * 0.35f)) ticks = WHILE_TICKS;
            else ticks = 0;
        } else ticks = -1;
        // Zero means none of the cases applied, so the hit does not cripple.
        if (ticks == 0) return false;

        cripple((Mob) target, ticks);
        return true;
    }

    /** Cripples a mob for good when its legs are ruined, if it is not already crippled or downed. */
    public static boolean downOnRuinedLegs(Mob mob) {
        if (isCrippled(mob) || Knockdowns.isDowned(mob) || !mob.isAlive()) return false;
        // A quadruped that is down skips the eligibility and body-plan checks below and only needs
        // its riders thrown and a material that can be crippled.
        if (fourLeggedDown(mob)) {
            if (!throwRiders(mob)) return false;
            if (Materials.of(mob).crippling == CreatureMaterial.Crippling.NONE) return false;
            cripple(mob, -1);
            return true;
        }
        // A body with its own gait is only handled by the quadruped branch above.
        if (!eligible(mob) || BodyPlans.forEntity(mob).hasGait()) return false;
        // Either ruined leg is enough.
        if ((Combat.ruinedLegs(mob) & (BodyRegion.LEFT_LEG.bit() | BodyRegion.RIGHT_LEG.bit())) == 0) return false;
        if (Materials.of(mob).crippling == CreatureMaterial.Crippling.NONE) return false;
        cripple(mob, -1);
        return true;
    }

    /**
     * Cripples a mob for {@code ticks} (for good on a negative count). An existing spell that lasts longer is kept.
     */
    public static void cripple(Mob mob, int ticks) {
        long now = mob.level().getGameTime();
        // A negative count is stored as the Long.MAX_VALUE sentinel; 160 ticks at game time 1000
        // ends at 1160.
        long end = ticks < 0 ? Long.MAX_VALUE : now + ticks;
        Long old = SERVER.get(mob);
        // Keeps the longer spell: at 1000 a crawl ending at 1100 is replaced by one of 160 ticks,
        // but never replaces a crippling for good.
        if (old != null && old >= end) return;
        SERVER.put(mob, end);
        // Live hit shapes are cleared so they are rebuilt for the crawling pose, together with the
        // refreshed dimensions below.
        HitShapes.clearLive(mob);
        EpicFightBlade.stopAttack(mob);

        pace(mob);
        // Extra step height so a crawler can still climb single blocks.
        Platform.services().stepBonus(mob, STEP_ID, "Visceral crawl climb", 0.5);
        mob.refreshDimensions();
        // The packet carries the count, or -1 for good; setClient only tells zero from non-zero.
        VisceralNetwork.sendToTrackers(mob, new CripplePacket(mob.getId(), ticks < 0 ? -1 : ticks));
    }

    /**
     * Keeps the crawl slowdown in step with the config; the modifier is only replaced when its amount changes.
     */
    static void pace(Mob mob) {
        AttributeInstance speed = mob.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        // The modifier stores the kept share minus one, so a kept share of 0.4 gives -0.6 and a
        // kept share of 1 adds no modifier at all.
        double slow = Gait.crawlKeep(VisceralConfig.COMMON.crawlSlowdown.get()) - 1d;
        AttributeModifier old = AttributeMods.get(speed, SPEED_ID);
        // The near-equal check skips the remove and re-add when the config has not changed, since
        // serverTick calls this once a second.
        if (old != null && Math.abs(AttributeMods.amount(old) - slow) < 1e-9) return;
        AttributeMods.remove(speed, SPEED_ID);
        if (slow != 0d) {
            speed.addTransientModifier(AttributeMods.make(SPEED_ID, "Visceral crippled", slow,
                    AttributeMods.MULTIPLY_TOTAL));
        }
    }

    /** Called when a mob's legs are untied: one crippled for good that may stand gets up, groggy. */
    public static void untied(Mob mob) {
        // Only a mob crippled for good is considered; a timed spell keeps running until it
        // expires.
        if (!isCrippledForGood(mob) || !mayGetUp(mob)) return;
        release(mob);
        Knockdowns.startGroggy(mob);
    }

    /** Ends the crawl: removes the modifiers and tells the trackers. */
    public static void release(Mob mob) {
        // A mob not in the map is left alone and no packet is sent, so release is idempotent.
        if (SERVER.remove(mob) == null) return;
        HitShapes.clearLive(mob);
        AttributeInstance speed = mob.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) AttributeMods.remove(speed, SPEED_ID);
        // A bonus of zero removes the crawl's extra step height.
        Platform.services().stepBonus(mob, STEP_ID, "Visceral crawl climb", 0.0);
        mob.refreshDimensions();
        VisceralNetwork.sendToTrackers(mob, new CripplePacket(mob.getId(), 0));
    }

    /** Per-tick server upkeep: expiry, getting up from a crippling for good, and pacing. */
    public static void serverTick(Mob mob) {
        Long end = SERVER.get(mob);
        if (end == null) return;
        // A dead mob is dropped silently, with no modifier removal or packet.
        if (!mob.isAlive()) {
            SERVER.remove(mob);
            return;
        }
        // Timed spells end here; on expiry a quadruped still down is switched to for good, since
        // cripple replaces any end lower than the sentinel.
        if (mob.level().getGameTime() >= end) {
            // A quadruped whose legs still can't hold it stays down for good.
            if (fourLeggedDown(mob)) {
                cripple(mob, -1);
                return;
            }
            release(mob);
            Knockdowns.startGroggy(mob);
        } else if (end == Long.MAX_VALUE && mob.tickCount % 20 == 0 && mayGetUp(mob)) {
            // A crippling for good has no timer: check once a second whether the mob may stand.
            release(mob);
            Knockdowns.startGroggy(mob);
        } else if (mob.tickCount % 20 == 0) {
            pace(mob);
        }
    }

    /**
     * Steers a crawling mob: turns it toward its target if it has one and drives it forward with no strafing.
     */
    public static void steerCrawl(Mob mob) {
        // Swimming, riding or carrying mobs, and downed ones, keep their normal movement.
        if (!mob.isAlive() || mob.isInWater() || mob.isInLava() || mob.isPassenger() || mob.isVehicle()) return;
        if (Knockdowns.isDowned(mob)) return;
        // Also steers mobs whose body plan crawls on its own, even when not crippled.
        if (!isCrippled(mob) && !BodyPlans.gait(mob).crawls()) return;
        LivingEntity target = mob.getTarget();
        // Without a live target in the same level the yaw is NaN, leaving the turn to
        // CrawlSteer.steer.
        float targetYaw = target != null && target.isAlive() && target.level() == mob.level()
                ? CrawlSteer.yawToward(mob.getX(), mob.getZ(), target.getX(), target.getZ()) : Float.NaN;
        CrawlSteer.Steer s = CrawlSteer.steer(mob.yRotO, mob.getYRot(), mob.xxa, mob.zza, targetYaw);
        mob.setYRot(s.yaw());
        // Strafing is zeroed so the crawler only moves forward along its yaw.
        mob.setXxa(0f);
        mob.setZza(s.forward());
    }

    /* =========================== Client mirror =========================== */

    /**
     * Updates the client mirror from a server report: a count of zero means released, anything else crippled.
     * A change refreshes the entity's dimensions so the hitbox follows.
     */
    public static void setClient(Entity entity, int ticks) {
        boolean was = CLIENT.containsKey(entity);
        if (ticks == 0) CLIENT.remove(entity);
        else CLIENT.put(entity, Long.MAX_VALUE);
        // Dimensions are refreshed only on a change, so repeated packets for the same state do
        // nothing.
        if (was != CLIENT.containsKey(entity)) entity.refreshDimensions();
    }

    /** Drops the whole client mirror. */
    public static void clearClient() {
        CLIENT.clear();
    }

    /** A snapshot of every mob crippled in the client mirror. */
    public static List<Entity> clientCrippled() {
        synchronized (CLIENT) {
            // Locks the map while copying, in the same way serverCrippled does.
            return new ArrayList<>(CLIENT.keySet());
        }
    }

    /** A player who starts tracking a crippled mob is told about it. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        Long end = SERVER.get(event.getTarget());
        if (end != null && event.getEntity() instanceof ServerPlayer player) {
            // Ticks left, or -1 for crippled for good.
            long left = end == Long.MAX_VALUE ? -1L : Math.max(1L, end - event.getTarget().level().getGameTime());
            VisceralNetwork.sendTo(player, new CripplePacket(event.getTarget().getId(), (int) Math.min(Integer.MAX_VALUE, left)));
        }
    }
}
