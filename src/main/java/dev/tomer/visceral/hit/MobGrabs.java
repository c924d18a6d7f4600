/*
 * Handles server-side grabbing of living targets. Client packets ask to pull, take down, hold a
 * downed body, throw, let go or push. Each request is checked against config, reach, sight and PvP
 * rules. Accepted pulls become Pull records per target, and each living tick steers a pulled mob
 * toward the ratio-weighted average of its grabbers' feet goals. Weight and strength helpers
 * combine body size, knockback resistance, per-type overrides, material form and size scale into a
 * hand-to-weight ratio that gates every action. The shared state sits in weak-keyed maps, and a
 * pull expires PULL_TICKS after its last accepted packet, so clients must keep resending pulls.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.VisceralAdvancements;
import dev.tomer.visceral.adapt.AdjustmentStore;
import dev.tomer.visceral.adapt.Adjustments;
import dev.tomer.visceral.adapt.MobBlacklist;
import dev.tomer.visceral.chem.CarnivoreBite;
import dev.tomer.visceral.chem.Chemistry;
import dev.tomer.visceral.chem.MaterialForm;
import dev.tomer.visceral.chem.MaterialForms;
import dev.tomer.visceral.chem.SerumRules;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hero.HeroBlast;
import dev.tomer.visceral.hero.HeroGrip;
import dev.tomer.visceral.hero.HeroMath;
import dev.tomer.visceral.hero.HeroSerum;
import dev.tomer.visceral.net.CoGripPacket;
import dev.tomer.visceral.net.GrabPosePacket;
import dev.tomer.visceral.net.GrabReplyPacket;
import dev.tomer.visceral.net.GrabTugPacket;
import dev.tomer.visceral.net.ThrowSpeedPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.AttributeMods;
import dev.tomer.visceral.platform.Dims;
import dev.tomer.visceral.platform.Reach;
import dev.tomer.visceral.platform.Tags;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingEvent;
import dev.tomer.visceral.size.BodySize;
import dev.tomer.visceral.size.SizeMath;
import dev.tomer.visceral.sync.DragRule;
import dev.tomer.visceral.sync.SharedBodies;
import dev.tomer.visceral.tie.Ties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class MobGrabs {

    /**
     * Records who last took down or held a body and when. An entry counts only while game time is
     * within HOLD_TICKS of its stamp; stale entries are never removed here and simply stop
     * counting.
     */
    private static final Map<Entity, Hold> HELD = Collections.synchronizedMap(EntityKeys.weakMap());

    /**
     * Per player, [0] is the tick of the last accepted pull and [1] is the tick of the last
     * accepted takedown or throw. Both start at -100, so the first action clears the 2- and
     * 10-tick gaps.
     */
    private static final Map<Player, long[]> LAST = Collections.synchronizedMap(EntityKeys.weakMap());

    private static final int HOLD_TICKS = 30;

    /**
     * A downed player who is not dying may be pinned only this long, counted from heldSince.
     */
    public static final int MAX_PLAYER_HOLD_TICKS = 200;

    private record Hold(Player by, long time) {
    }

    /**
     * Per held player, [0] is the tick the continuous hold began and [1] is the tick of its latest
     * refresh.
     */
    private static final Map<Entity, long[]> PLAYER_HOLDS = Collections.synchronizedMap(EntityKeys.weakMap());

    /**
     * A dying player may be held by anyone allowed to hurt them, or by anyone when the drag rule
     * is ANYONE, with no time limit. Otherwise harm permission is required and the hold must be
     * younger than 200 ticks: heldSince 1000 passes at now 1199 and fails at 1200.
     */
    public static boolean mayHoldPlayerDown(boolean byMayHurt, boolean dying, DragRule rule, long heldSince, long now) {
        if (dying) {
            return byMayHurt || rule == DragRule.ANYONE;
        }
        return byMayHurt && now - heldSince < MAX_PLAYER_HOLD_TICKS;
    }

    private static long heldSince(Entity target, long now) {
        long[] t = PLAYER_HOLDS.get(target);
        // A gap over 70 ticks since the last refresh, or a clock that went backward, starts a new
        // hold at now. For example, a refresh at 500 continues at 570 but restarts at 571.
        if (t == null || now - t[1] > 70L || now < t[1]) {
            t = new long[]{now, now};
            PLAYER_HOLDS.put(target, t);
        }
        t[1] = now;
        return t[0];
    }

    private MobGrabs() {
    }

    /**
     * Level comes from the Strength effect through GrabStrength.levelOf, with -1 as the amplifier
     * when there is no effect. An active hero serum raises it to at least 6.
     */
    public static int strength(LivingEntity e) {
        MobEffectInstance s = e.getEffect(MobEffects.DAMAGE_BOOST);
        int level = GrabStrength.levelOf(s != null, s == null ? -1 : s.getAmplifier());
        return HeroSerum.active(e) ? Math.max(level, 6) : level;
    }

    /**
     * Size-and-resistance weight times the per-type override times a mass factor built from the
     * material form and body size.
     */
    public static double weight(LivingEntity e) {
        return detectedWeight(e) * weightOverride(e.getType(), e.level().isClientSide())
                * SerumRules.bodyMass(formMass(e), BodySize.massFactor(e));
    }

    /**
     * Scales the strength-to-weight ratio by the hand's body-size factor; a larger ratio means the
     * hand overpowers the body more.
     */
    public static double handRatio(double weight, LivingEntity hand) {
        return GrabStrength.ratio(weight, strength(hand)) * BodySize.handFactor(hand);
    }

    public static double throwFactor(LivingEntity hand) {
        return SizeMath.throwFactor(BodySize.scale(hand));
    }

    public static double throwSpeed(double ratio, LivingEntity hand) {
        return SizeMath.throwSpeed(GrabStrength.launchSpeed(ratio), BodySize.scale(hand));
    }

    /**
     * Asks for the throw speed at a ratio of 1e6, standing for an effectively unlimited
     * hand-to-weight ratio at this hand's scale.
     */
    public static double mostFling(LivingEntity hand) {
        return throwSpeed(1.0E6, hand);
    }

    public static double handReach(LivingEntity hand) {
        return SizeMath.handReach(BodySize.scale(hand));
    }

    public static double bodyCarry(LivingEntity hand) {
        int strength = strength(hand);
        double scale = BodySize.scale(hand);
        // The configured carry strength is floored at 0.1, so a zero or negative setting still
        // leaves some carry.
        return Math.max(0.1, VisceralConfig.setting(VisceralConfig.COMMON.carryStrength)) * GrabStrength.carryScale(strength) * BodySize.handFactor(hand)
                * GrabStrength.plainShare(strength, HeroSerum.active(hand), scale, VisceralConfig.setting(VisceralConfig.COMMON.plainHandStrength));
    }

    public static double formMass(LivingEntity e) {
        return MaterialForm.massOf(MaterialForms.of(e));
    }

    /**
     * Knockback resistance without the modifiers that material forms add, since a form's mass
     * already enters weight through formMass. The result is clamped at zero.
     */
    static double ownKnockbackResistance(LivingEntity e) {
        if (!e.getAttributes().hasAttribute(Attributes.KNOCKBACK_RESISTANCE)) {
            return 0.0;
        }
        AttributeInstance inst = e.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        double kbr = inst == null ? 0.0 : inst.getValue();
        if (inst != null) {
            for (MaterialForm f : MaterialForm.values()) {
                AttributeModifier m = AttributeMods.get(inst, MaterialForms.knockbackId(f));
                if (m != null) {
                    kbr -= AttributeMods.amount(m);
                }
            }
        }
        return Math.max(0.0, kbr);
    }

    /**
     * Uses the standing dimensions so crouching, swimming or sleeping poses do not change the
     * weight.
     */
    public static double detectedWeight(LivingEntity e) {
        double kbr = ownKnockbackResistance(e);
        EntityDimensions standing = e.getDimensions(Pose.STANDING);
        return BodyWeight.weight(Dims.width(standing), Dims.height(standing), kbr, 1.0);
    }

    /**
     * Type-only estimate from default attributes. Any runtime failure while reading them leaves
     * resistance at 0, so only the type's size counts.
     */
    public static double detectedWeight(EntityType<?> type) {
        double kbr = 0.0;
        try {
            if (DefaultAttributes.hasSupplier(type)) {
                AttributeSupplier sup = DefaultAttributes.getSupplier(type);
                if (sup.hasAttribute(Attributes.KNOCKBACK_RESISTANCE)) {
                    kbr = sup.getValue(Attributes.KNOCKBACK_RESISTANCE);
                }
            }
        } catch (RuntimeException ignored) {
        }
        EntityDimensions d = type.getDimensions();
        return BodyWeight.weight(Dims.width(d), Dims.height(d), kbr, 1.0);
    }

    public static double sizeFactor(LivingEntity e) {
        return BodyWeight.sizeFactor(weight(e));
    }

    /**
     * Returns 1.0 unless the adjustment store has an explicit weight for this type.
     */
    public static double weightOverride(EntityType<?> type, boolean clientSide) {
        Adjustments.Mob set = AdjustmentStore.mob(type, true, clientSide);
        return set != null && set.weight != null ? set.weight.doubleValue() : 1.0;
    }

    public static double reactionMass(LivingEntity e) {
        double kbr = ownKnockbackResistance(e);
        EntityDimensions standing = e.getDimensions(Pose.STANDING);
        return BodyWeight.reactionMass(Dims.width(standing), Dims.height(standing), kbr,
                weightOverride(e.getType(), e.level().isClientSide()))
                * SerumRules.bodyMass(formMass(e), BodySize.massFactor(e));
    }

    public static double pushFactor(LivingEntity e) {
        return BodyWeight.pushFactor(weight(e));
    }

    /**
     * While a fresh hold exists only its holder's reports count. Without one, or after HOLD_TICKS
     * have passed, the caller's fallback decides.
     */
    public static boolean reportsFor(ServerPlayer sender, Entity e, BooleanSupplier otherwise) {
        Hold h = HELD.get(e);
        if (h == null || e.level().getGameTime() - h.time > HOLD_TICKS) {
            return otherwise.getAsBoolean();
        }
        return h.by == sender;
    }

    public static boolean held(Entity e) {
        Hold h = HELD.get(e);
        return h != null && e.level().getGameTime() - h.time <= HOLD_TICKS;
    }

    public static boolean takenDownBy(Entity e, Player by) {
        // The emptiness check skips the map lookup in the common case where nothing is held.
        Hold h = HELD.isEmpty() ? null : HELD.get(e);
        return h != null && h.by == by && e.level().getGameTime() - h.time <= HOLD_TICKS;
    }

    /**
     * One player's grip on one target. The ratio is fixed when the pull is created, and bodyYaw is
     * frozen from the first pull on the target. hand is the last reported world position of the
     * hand, grip is an offset in the target's body frame, and strain builds toward a takedown.
     */
    private static final class Pull {
        final Player by;
        final double ratio;
        final float bodyYaw;
        Vec3 hand = Vec3.ZERO;
        Vec3 grip = Vec3.ZERO;
        long last;
        double strain;
        int toldOthers;
        /**
         * toldAt starts far in the past and handAt at MIN_VALUE, which marks that no hand sample
         * has been heard yet.
         */
        long toldAt = -1000L;
        long handAt = Long.MIN_VALUE;
        double[] handVel = {0, 0, 0};

        Pull(Player by, double ratio, long last, float bodyYaw) {
            this.by = by;
            this.ratio = ratio;
            this.last = last;
            this.bodyYaw = bodyYaw;
        }

        /**
         * Vector from the grip point, rotated by the mob's current body yaw, to the hand. It is
         * capped at 4 blocks, so a stale or distant hand cannot produce a huge pull.
         */
        Vec3 pull(LivingEntity mob) {
            double[] g = GrabStrength.toWorldFrame(grip.x, grip.y, grip.z, mob.yBodyRot);
            return cap(hand.subtract(mob.position().add(g[0], g[1], g[2])), 4.0);
        }

        void heard(Vec3 v, long now) {
            // Velocity is estimated only once a previous sample exists, from the old and new
            // positions and the ticks between them.
            if (handAt != Long.MIN_VALUE) {
                handVel = GrabFollow.handVel(handVel,
                        new double[]{hand.x, hand.y, hand.z}, new double[]{v.x, v.y, v.z}, now - handAt);
            }
            hand = v;
            handAt = now;
        }

        Vec3 handNow(long now) {
            // Extrapolates the hand along its estimated velocity by a lead that depends on the age
            // of the sample. Before any sample the lead is zero.
            double k = handAt == Long.MIN_VALUE ? 0.0 : GrabFollow.lead(now - handAt);
            return hand.add(handVel[0] * k, handVel[1] * k, handVel[2] * k);
        }

        /**
         * Where the mob's feet should be for the grip to land on the predicted hand. It uses the
         * frozen bodyYaw rather than the live body yaw.
         */
        Vec3 feetGoal(long now) {
            double[] g = GrabStrength.toWorldFrame(grip.x, grip.y, grip.z, bodyYaw);
            return handNow(now).subtract(g[0], g[1], g[2]);
        }
    }

    /**
     * Per-mob follow state. vel is the x/z velocity fed to GrabFollow.step, lastX NaN means no
     * previous tick, stepX/stepZ hold last tick's commanded step, and tick checks for continuity.
     */
    private static final class Follow {
        final double[] vel = {0, 0};
        double lastX = Double.NaN;
        double lastZ, stepX, stepZ;
        long tick = Long.MIN_VALUE;
    }

    private static final Map<Entity, Follow> FOLLOWS = Collections.synchronizedMap(EntityKeys.weakMap());
    private static final Map<Entity, List<Pull>> PULLS = Collections.synchronizedMap(EntityKeys.weakMap());
    /**
     * Minimum ticks between co-grip updates while the number of co-grabbers stays the same.
     */
    private static final int SHARE_EVERY = 10;
    /**
     * A pull stays live this many ticks after its last accepted packet.
     */
    private static final int PULL_TICKS = 8;
    /**
     * Strain at or above this lets a weaker combined grip take the body down.
     */
    private static final double SERVER_TAKEDOWN = 0.6;
    private static final double HAND_REACH = 5.0;
    private static final int PUSHED_DOWN_TICKS = 60;

    /**
     * Blocks per tick of mismatch between the commanded and the observed step before the observed
     * movement replaces the follow velocity.
     */
    static final double FOLLOW_RESET = 0.15;
    /**
     * Speed in blocks per second above which a throw is announced to trackers.
     */
    static final double THROW_TOLD_FROM = 12.0;

    // Actions: 0 pull, 1 take down, 2 hold a downed body, 3 throw, 4 let go, 5 ask for a push
    public static void onPacket(ServerPlayer player, int entityId, byte action, Vec3 v, Vec3 grip) {
        // Push requests skip every check in handle and go straight to GrabPush.
        if (action == 5) {
            GrabPush.onAsk(player, entityId);
            return;
        }
        boolean accepted = handle(player, entityId, action, v, grip);
        // An accepted action gets a positive reply. Holds (2) and let-go (4) never get a refusal
        // reply, whatever the outcome.
        if (action == 2 || action == 4 || accepted) {
            if (accepted) {
                VisceralNetwork.sendTo(player, new GrabReplyPacket(entityId, true, false));
            }
            return;
        }
        // letGo tells the client to release for good. A refused pull replies only in that case, so
        // a routine refusal such as the 2-tick gap stays silent.
        boolean letGo = refusedForGood(player, player.level().getEntity(entityId));
        if (letGo || action != 0) {
            VisceralNetwork.sendTo(player, new GrabReplyPacket(entityId, false, letGo));
        }
    }

    /**
     * Grabbing a standing player needs PvP enabled, harm permission, and a target that is not in
     * creative, not a spectator and not surging.
     */
    public static boolean mayGrabStanding(ServerPlayer by, Player other) {
        return by.getServer() != null && by.getServer().isPvpAllowed() && by.canHarmPlayer(other) && !other.isCreative()
                && !other.isSpectator() && !HeroSerum.surging(other);
    }

    /**
     * Conditions under which the client is told to drop the grip entirely, rather than just having
     * this packet ignored.
     */
    public static boolean refusedForGood(ServerPlayer player, @Nullable Entity found) {
        if (Ties.handsTied(player)) {
            return true;
        }
        if (!VisceralConfig.COMMON.mobGrabbing.get()) {
            return true;
        }
        if (!(found instanceof LivingEntity target) || !target.isAlive() || target.getType().is(Tags.EntityTypes.BOSSES)
                || MobBlacklist.listed(target)) {
            return true;
        }
        // A player may still be grabbed when standing grabs are barred, provided they lie alive
        // and this grabber may drag them.
        if (target instanceof Player other && (!mayGrabStanding(player, other)
                && !(SharedBodies.lyingAlive(other) && SharedBodies.mayDrag(player, other)))) {
            return true;
        }
        return false;
    }

    @Nullable
    public static LivingEntity pulledOf(Player by) {
        if (PULLS.isEmpty()) {
            return null;
        }
        List<Entity> all;
        // Iterating a synchronized map's key set needs the map's lock, so the keys are copied
        // under it and scanned outside.
        synchronized (PULLS) {
            all = new ArrayList<>(PULLS.keySet());
        }
        long now = by.level().getGameTime();
        LivingEntity best = null;
        for (Entity e : all) {
            // Picks the nearest living target in the same level that this player has a live pull
            // on.
            if (e instanceof LivingEntity living && e.isAlive() && e.level() == by.level()
                    && pullOf(e, by, now) != null
                    && (best == null || e.distanceToSqr(by) < best.distanceToSqr(by))) {
                best = living;
            }
        }
        return best;
    }

    @Nullable
    public static Vec3 gripOf(Entity target, Player by) {
        Pull p = pullOf(target, by, target.level().getGameTime());
        if (p == null || !(target instanceof LivingEntity mob)) {
            return null;
        }
        // World position of the grip, found by rotating the stored body-frame offset by the
        // target's current body yaw.
        double[] g = GrabStrength.toWorldFrame(p.grip.x, p.grip.y, p.grip.z, mob.yBodyRot);
        return mob.position().add(g[0], g[1], g[2]);
    }

    public static void keepHeld(Entity target, Player by) {
        // Refreshes the hold stamp, keeping held and takenDownBy true for another HOLD_TICKS.
        HELD.put(target, new Hold(by, target.level().getGameTime()));
    }

    public static void letGoOf(Entity target, Player by) {
        dropPull(target, by);
    }

    public static boolean pulledBy(Entity target, Player by) {
        return pullOf(target, by, target.level().getGameTime()) != null;
    }

    public static boolean pulledByCarnivore(Entity target) {
        if (PULLS.isEmpty()) {
            return false;
        }
        List<Pull> list = PULLS.get(target);
        if (list == null) {
            return false;
        }
        long now = target.level().getGameTime();
        synchronized (list) {
            for (Pull p : list) {
                // True if any pull refreshed within PULL_TICKS belongs to a carnivore.
                if (now - p.last <= PULL_TICKS && CarnivoreBite.carnivore(p.by)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Nullable
    private static Pull pullOf(Entity target, Player by, long now) {
        List<Pull> list = PULLS.get(target);
        if (list == null) {
            return null;
        }
        synchronized (list) {
            for (Pull p : list) {
                if (p.by == by && now - p.last <= PULL_TICKS) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Sums the grabbers' ratios, so 0.3 and 0.5 give 0.8. Callers hold the list's lock or pass a
     * list they own.
     */
    static double ratioOf(List<Pull> pulls) {
        double r = 0;
        for (Pull p : pulls) {
            r += p.ratio;
        }
        return r;
    }

    /**
     * Returns true only for a takedown or throw that actually flung the target. Accepted pulls and
     * holds return false too.
     */
    private static boolean handle(ServerPlayer player, int entityId, byte action, Vec3 v, Vec3 grip) {
        VisceralConfig.Common cfg = VisceralConfig.COMMON;
        if (!cfg.mobGrabbing.get() || !player.isAlive() || player.isSpectator() || Knockdowns.isDowned(player)
                || HeroSerum.surging(player) || Ties.handsTied(player)) {
            return false;
        }
        Entity found = player.level().getEntity(entityId);
        // Let-go runs before the target checks, so a release works even for a dead, boss or
        // blacklisted target.
        if (action == 4) {
            if (found != null) {
                dropPull(found, player);
            }
            return false;
        }
        if (!(found instanceof LivingEntity target) || target == player || !target.isAlive()
                || target.getType().is(Tags.EntityTypes.BOSSES) || MobBlacklist.listed(target)) {
            return false;
        }
        boolean fist = HeroSerum.active(player);
        // A hero reaches by hero math; anyone else gets entity reach plus 2. With a reach of 3
        // that gives 5, compared against the squared distance 25.
        double reach = fist ? HeroMath.heroReach(HeroSerum.reachSpeed(player), handReach(player))
                : Reach.entity(player) + 2.0;
        boolean inFist = fist && action == 2 && HeroGrip.heldBy(player) == target;
        // Distance runs from the eye to the target box grown by 0.5. A body already held in the
        // hero's fist is exempt.
        if (!inFist && target.getBoundingBox().inflate(0.5).distanceToSqr(player.getEyePosition()) > reach * reach) {
            return false;
        }

        // A hero needs sight of the target for everything except holding.
        if (fist && action != 2 && !seen(player, target)) {
            return false;
        }
        // A lying player who may be dragged can be held even where standing grabs are refused.
        boolean dragDowned = action == 2 && target instanceof Player lying
                && SharedBodies.lyingAlive(lying) && SharedBodies.mayDrag(player, lying);
        if (target instanceof Player other && !dragDowned && !mayGrabStanding(player, other)) {
            return false;
        }
        double ratio = handRatio(weight(target), player);
        long now = player.level().getGameTime();
        long[] last = LAST.computeIfAbsent(player, p -> new long[]{-100L, -100L});
        switch (action) {
            case 0 -> {
                // Pulls need an empty main hand, no hero serum and a target still on its feet.
                if (fist || !player.getMainHandItem().isEmpty() || Knockdowns.isDowned(target)) {
                    return false;
                }
                // Within 2 ticks of the last accepted pull, only a newer in-reach hand sample is
                // recorded, with no strain step. For example, last[0]=100 and now=101 updates only
                // the hand.
                if (now - last[0] < 2) {
                    Pull early = pullOf(target, player, now);
                    if (early != null && now > early.handAt
                            && v.distanceToSqr(player.getEyePosition()) <= sq(HAND_REACH * handReach(player))) {
                        early.heard(v, now);
                    }
                    return false;
                }
                // The reported hand must lie within 5 times this player's hand reach of the eye.
                if (v.distanceToSqr(player.getEyePosition()) > sq(HAND_REACH * handReach(player))) {
                    return false;
                }
                last[0] = now;

                // The grip offset is capped to the box's larger side plus 0.5; a 0.6 by 1.8 body
                // allows 2.3.
                Vec3 at = cap(grip, Math.max(target.getBbWidth(), target.getBbHeight()) + 0.5);
                List<Pull> pulls = live(target);
                Pull p = pullOf(target, player, now);
                if (p == null) {
                    if (pulls == null) {
                        pulls = new ArrayList<>();
                        PULLS.put(target, pulls);
                    }
                    synchronized (pulls) {
                        // A new grabber inherits the first pull's bodyYaw, so all grabbers of one
                        // body share a frame.
                        p = new Pull(player, ratio, now, pulls.isEmpty() ? target.yBodyRot : pulls.get(0).bodyYaw);
                        pulls.add(p);
                    }
                }
                // Seconds since the previous refresh, capped at PULL_TICKS. A brand-new pull gives
                // 0, and a 3-tick gap gives 0.15.
                double dt = Math.min(PULL_TICKS, now - p.last) / 20.0;
                p.heard(v, now);
                p.grip = at;
                p.last = now;
                Vec3 hand = p.pull(target);

                // Falls back to a list holding only this pull when no list is stored.
                List<Pull> all = PULLS.getOrDefault(target, List.of(p));
                double together = ratioOf(all);
                // Strain accrues from the combined ratio and from the vertical and total size of
                // this grabber's pull.
                p.strain = GrabStrength.strain(p.strain,
                        GrabStrength.strainRate(together, hand.y, hand.length()), dt);
                shareTold(target, p, all, together, now);
                // A mod client receives a tug packet and moves itself. For other clients the
                // server adds velocity and sets hurtMarked so the motion is sent out.
                if (target instanceof ServerPlayer other) {
                    Vec3 flat = new Vec3(hand.x, 0, hand.z);
                    // Drag speed is in blocks per second, divided by 20 to get a per-tick push.
                    double speed = GrabStrength.dragSpeed(ratio, flat.length()) / 20.0;
                    if (speed > 0.001 && flat.lengthSqr() > 1.0e-6) {
                        Vec3 push = flat.normalize().scale(speed);
                        if (VisceralNetwork.hasMod(other)) {
                            VisceralNetwork.sendTo(other, new GrabTugPacket((float) push.x, (float) push.z));
                        } else {
                            target.setDeltaMovement(target.getDeltaMovement().add(push));
                            target.hurtMarked = true;
                        }
                    }
                }
                // Sends the grip and pull pose to everyone tracking the target's chunk except the
                // grabber.
                GrabPosePacket pose = new GrabPosePacket(target.getId(), (float) at.x, (float) at.y, (float) at.z,
                        (float) hand.x, (float) hand.y, (float) hand.z, (float) GrabStrength.followFactor(ratio));
                for (ServerPlayer watcher : ((ServerLevel) player.level()).getChunkSource().chunkMap
                        .getPlayers(target.chunkPosition(), false)) {
                    if (watcher != player) {
                        VisceralNetwork.sendTo(watcher, pose);
                    }
                }
            }
            case 1, 3 -> {
                // Heroes cannot throw, non-heroes need an empty hand, downed targets are refused,
                // and there is a 10-tick gap between attempts.
                if (fist && action == 3 || !fist && !player.getMainHandItem().isEmpty()
                        || Knockdowns.isDowned(target) || now - last[1] < 10L) {
                    return false;
                }
                Pull p = pullOf(target, player, now);
                boolean pulledDown = p != null && p.strain >= SERVER_TAKEDOWN;
                boolean hero = HeroSerum.active(player);
                List<Pull> pulls = p == null ? null : live(target);
                // Without a live pull only this player's ratio counts; otherwise the larger of it
                // and the combined sum.
                double together = pulls == null ? ratio : Math.max(ratio, ratioOf(pulls));
                // A plain takedown passes at a combined 2.5, or at 0.45 once strain reached
                // SERVER_TAKEDOWN. Throws and hero takedowns use canRagdoll on this player's ratio
                // alone. For example, 0.3+0.3 with strain 0.7 passes, but with strain 0.5 it
                // fails.
                boolean allowed = action != 3 && !hero
                        ? together >= 2.5
                        || together >= 0.45 && pulledDown
                        : GrabStrength.canRagdoll(ratio);
                if (!allowed) {
                    return false;
                }
                // The cooldown is stamped before the fling, so a failed fling still uses it. All
                // pulls on the target end.
                last[1] = now;
                PULLS.remove(target);
                if (hero) {
                    HeroBlast.unseat(player, target);
                }
                // Motion is capped at the throw speed per tick, with the ratio floored at 1.0.
                Vec3 motion = cap(v, throwSpeed(Math.max(ratio, 1.0), player) / 20.0);
                tellThrow(target, motion);
                if (Knockdowns.fling(target, PUSHED_DOWN_TICKS, motion)) {
                    // The hold record lets the thrower's follow-up hold packets pass takenDownBy.
                    HELD.put(target, new Hold(player, now));
                    BodyImpacts.launched(target, player);
                    if (action == 3 && target instanceof Ravager) {
                        VisceralAdvancements.award(player, "heavy_lifter");
                    }
                    if (target instanceof Player other) {
                        FlingRagdolls.thrown(other);
                    }
                    return true;
                }
                return false;
            }
            case 2 -> {
                // Case 2: a hold refresh for a downed body.
                SharedBodies.stillHeld(player, target);
                Player holder = holderOf(target, player);
                // Adds the ratios of the other hands sharing this body.
                ratio = heldRatio(target, player, ratio);
                // A body back on its feet ends the player hold clock. Only crippled mobs keep a
                // hold record and a leash.
                if (!Knockdowns.isDowned(target)) {
                    PLAYER_HOLDS.remove(target);
                    if (target instanceof Mob && Crippled.isCrippled(target)) {
                        HELD.put(target, new Hold(holder, now));
                        Knockdowns.leashFromHere(target);
                    }
                    return false;
                }

                // The hold continues if this grip alone could ragdoll the body, if this player
                // took it down recently, or if they are still pulling it.
                if (GrabStrength.canRagdoll(ratio) || takenDownBy(target, player) || pulledBy(target, player)) {
                    HELD.put(target, new Hold(holder, now));
                    boolean extend = GrabStrength.canRagdoll(ratio);
                    if (target instanceof Player lying) {
                        boolean mayHurt = player.getServer() != null && player.getServer().isPvpAllowed()
                                && player.canHarmPlayer(lying);
                        long since = heldSince(lying, now);
                        if (HeroSerum.active(player)) {
                            // A hero's hold start is moved by the struggle the lying player has
                            // shaved off, through HeroMath.struggled.
                            since = HeroMath.struggled(since, DownClock.shaved((ServerPlayer) lying));
                        }
                        extend = mayHoldPlayerDown(mayHurt, Dying.isDying(lying),
                                VisceralConfig.setting(cfg.dragDownedPlayers), since, now);
                    }
                    // A body in the hero's fist is not pinned with holdDown, though it is still
                    // leashed.
                    if (extend && !inFist) {
                        Knockdowns.holdDown(target, HOLD_TICKS);
                    }
                    Knockdowns.leashFromHere(target);
                }
                return false;
            }
            default -> {
                return false;
            }
        }
        // Only accepted pulls reach this line, so they too answer false and get no positive reply.
        return false;
    }

    /**
     * A push out of an existing pull. It needs a live pull by this player, drops that pull, and
     * then launches the body along the look direction.
     */
    static boolean shove(ServerPlayer player, LivingEntity target) {
        long now = player.level().getGameTime();
        Pull p = pullOf(target, player, now);
        if (p == null || !target.isAlive() || Knockdowns.isDowned(target) || !VisceralConfig.COMMON.mobGrabbing.get()) {
            return false;
        }
        double reach = Reach.entity(player) + 2.0;
        if (target.getBoundingBox().inflate(0.5).distanceToSqr(player.getEyePosition()) > reach * reach) {
            return false;
        }
        if (target instanceof Player other && !mayGrabStanding(player, other)) {
            return false;
        }
        dropPull(target, player);

        Vec3 look = player.getViewVector(1f);
        // Push direction from the look vector through GrabStrength.pushDir; speed comes from the
        // ratio and is converted to a per-tick value.
        double[] way = GrabStrength.pushDir(look.x, look.y, look.z, true);
        double ratio = handRatio(weight(target), player);
        double speed = GrabStrength.pushSpeed(ratio) / 20.0;
        Vec3 motion = new Vec3(way[0] * speed, way[1] * speed, way[2] * speed);
        if (GrabStrength.pushFloors(ratio)) {
            tellThrow(target, motion);
        }

        // A strong enough push floors the body with the same fling path as a throw.
        if (GrabStrength.pushFloors(ratio) && Knockdowns.fling(target, PUSHED_DOWN_TICKS, motion)) {
            BodyImpacts.launched(target, player);
            if (target instanceof Player other) {
                FlingRagdolls.thrown(other);
            }
            return true;
        }

        // Player-sized mobs get a gentler push aimed at where the look ray meets their box, or at
        // the box centre when it misses. They are staggered unless painless.
        if (target instanceof Mob mob && GrabStrength.playerSized(weight(target))) {
            AABB box = target.getBoundingBox();
            Vec3 eye = player.getEyePosition();
            Vec3 at = box.clip(eye, eye.add(look.scale(reach + 2.0))).orElse(box.getCenter());
            // The hit height as a fraction of box height decides a head push; the division is
            // floored to avoid dividing by zero.
            boolean head = GrabStrength.atHead((at.y - box.minY) / Math.max(0.001, box.getYsize()));
            double gentle = GrabStrength.gentleSpeed(speed * 20.0, head);
            motion = new Vec3(way[0], way[1], way[2]).scale(gentle / 20.0);
            if (!Chemistry.painless(mob)) {
                StrongHits.stagger(mob, new HitInfo(at, new Vec3(way[0], 0, way[2]), eye,
                        HitKind.PUSH, PartHint.NONE, 0f, 0f, (float) gentle),
                        GrabStrength.staggerSeconds(head));
            }
        }
        // hasImpulse and hurtMarked make the added velocity take effect and reach clients.
        target.setDeltaMovement(target.getDeltaMovement().add(motion));
        target.hasImpulse = true;
        target.hurtMarked = true;
        return true;
    }

    /**
     * True with direct line of sight, or when a block ray to the box centre is clear.
     */
    public static boolean seen(ServerPlayer player, LivingEntity target) {
        return player.hasLineOfSight(target) || sees(player, target.getBoundingBox().getCenter());
    }

    public static boolean sees(ServerPlayer player, Vec3 at) {
        // Only collider blocks count and fluids are ignored. A MISS means nothing blocked the ray.
        return player.level().clip(new ClipContext(player.getEyePosition(), at,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.MISS;
    }

    /**
     * Runs the full takedown path of handle with a zero grip, so all the same checks and cooldowns
     * apply.
     */
    public static boolean takeDown(ServerPlayer player, LivingEntity target, Vec3 motion) {
        return handle(player, target.getId(), (byte) 1, motion, Vec3.ZERO);
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity e = event.getEntity();
        if (e.level().isClientSide() || PULLS.isEmpty()) {
            return;
        }

        List<Pull> pulls = live(e);
        if (pulls == null || !(e instanceof Mob mob)) {
            return;
        }
        long now = mob.level().getGameTime();
        double together, gx = 0, gz = 0;
        synchronized (pulls) {
            together = ratioOf(pulls);
            double weights = 0;
            for (Pull p : pulls) {
                Vec3 goal = p.feetGoal(now);
                double w = Math.max(1.0e-6, p.ratio);
                gx += goal.x * w;
                gz += goal.z * w;
                weights += w;
            }
            gx /= weights;
            gz /= weights;
        }

        Follow f = FOLLOWS.computeIfAbsent(mob, m -> new Follow());
        // Without an update on the previous tick the follow state restarts, dropping the carried
        // velocity.
        if (f.tick != now - 1) {
            f.lastX = Double.NaN;
            f.vel[0] = f.vel[1] = 0;
        }
        f.tick = now;
        if (!Double.isNaN(f.lastX)) {
            double ax = mob.getX() - f.lastX;
            double az = mob.getZ() - f.lastZ;
            // When the mob moved more than 0.15 away from the step it was given, the observed
            // displacement becomes the velocity. Components of 1 block or more, such as teleports,
            // are zeroed.
            if (Math.hypot(ax - f.stepX, az - f.stepZ) > FOLLOW_RESET) {
                f.vel[0] = Math.abs(ax) < 1.0 ? ax : 0;
                f.vel[1] = Math.abs(az) < 1.0 ? az : 0;
            }
        }
        double[] step = GrabFollow.step(mob.getX(), mob.getZ(), f.vel, gx, gz,
                GrabFollow.omega(together), GrabFollow.mostSpeed(together));
        f.lastX = mob.getX();
        f.lastZ = mob.getZ();
        f.stepX = step[0];
        f.stepZ = step[1];

        Vec3 had = mob.getDeltaMovement();
        // Blends the current horizontal motion toward the step, leaving vertical motion untouched.
        double k = holdShare(GrabStrength.followFactor(together));
        mob.setDeltaMovement(had.x + (step[0] - had.x) * k, had.y, had.z + (step[1] - had.z) * k);

        // A strong enough grip also stops pathfinding so the mob cannot walk off.
        if (GrabStrength.followFactor(together) >= 0.6) {
            mob.getNavigation().stop();
        }
    }

    /**
     * Maps the follow factor 0 to 0.6 onto a blend of 0.6 to 1.0, clamped; a follow of 0.3 gives
     * 0.8.
     */
    static double holdShare(double follow) {
        return 0.6 + 0.4 * Math.max(0.0, Math.min(1.0, follow / 0.6));
    }

    private static double sq(double v) {
        return v * v;
    }

    @Nullable
    private static List<Pull> live(LivingEntity e) {
        List<Pull> list = PULLS.get(e);
        if (list == null) {
            return null;
        }
        long now = e.level().getGameTime();

        boolean down = !e.isAlive() || Knockdowns.isDowned(e);
        boolean empty;
        synchronized (list) {
            // When a living target goes down, the first live puller is recorded as its holder if
            // none is recorded yet.
            if (down && e.isAlive()) {
                for (Pull p : list) {
                    if (now - p.last <= PULL_TICKS && p.by.isAlive() && !HELD.containsKey(e)) {
                        HELD.put(e, new Hold(p.by, now));
                    }
                }
            }
            // A downed or dead target loses all pulls, as do pulls from grabbers who died or were
            // removed.
            list.removeIf(p -> down || now - p.last > PULL_TICKS
                    || !p.by.isAlive() || p.by.isRemoved());
            empty = list.isEmpty();
        }
        if (empty) {
            PULLS.remove(e);
            return null;
        }
        return list;
    }

    private static void dropPull(Entity e, Player by) {
        List<Pull> list = PULLS.get(e);
        if (list == null) {
            return;
        }
        boolean empty;
        synchronized (list) {
            // Removes every pull by this player and deletes the entry once no pulls are left.
            list.removeIf(p -> p.by == by);
            empty = list.isEmpty();
        }
        if (empty) {
            PULLS.remove(e);
        }
    }

    private static void shareTold(Entity target, Pull p, List<Pull> all, double together, long now) {
        int others = all.size() - 1;
        // Sends when the number of co-grabbers changes, or every SHARE_EVERY ticks while others
        // are present. A lone grabber matching toldOthers 0 is never told.
        if (others == p.toldOthers && (others == 0 || now - p.toldAt < SHARE_EVERY)) {
            return;
        }
        if (!(p.by instanceof ServerPlayer sp)) {
            return;
        }
        p.toldOthers = others;
        p.toldAt = now;
        // Tells the grabber how many others hold the body and their combined ratio, not counting
        // this grabber's own.
        SharedBodies.tell(sp, CoGripPacket.pulls(target.getId(), others, (float) (together - p.ratio)));
    }

    private static Player holderOf(LivingEntity target, ServerPlayer player) {
        SharedBodies.Body b = SharedBodies.livingBody(target);
        ServerPlayer owner = b == null ? null : b.owner();
        // The body's owner holds it if their hands are on it; otherwise the requesting player
        // does.
        return owner != null && b.hands().contains(owner) ? owner : player;
    }

    private static double heldRatio(LivingEntity target, ServerPlayer player, double ratio) {
        SharedBodies.Body b = SharedBodies.livingBody(target);
        if (b == null) {
            return ratio;
        }
        double w = weight(target);
        for (ServerPlayer other : b.hands()) {
            if (other != player) {
                ratio += handRatio(w, other);
            }
        }
        return ratio;
    }

    /**
     * A combined ratio of at least 0.45 freezes the mob's movement inputs, navigation and jumping.
     */
    public static void legsHeld(Mob mob) {
        if (PULLS.isEmpty() || mob.level().isClientSide()) {
            return;
        }
        List<Pull> pulls = live(mob);
        if (pulls == null || ratioOf(pulls) < 0.45) {
            return;
        }
        mob.getNavigation().stop();

        mob.setXxa(0);
        mob.setYya(0);
        mob.setZza(0);
        mob.setJumping(false);
    }

    /**
     * Returns true when it took over the mob's AI this tick, which happens only at a follow factor
     * of 0.6 or more.
     */
    static boolean serverAiTick(Mob mob) {
        if (PULLS.isEmpty()) {
            return false;
        }
        List<Pull> pulls = live(mob);
        if (pulls == null || GrabStrength.followFactor(ratioOf(pulls)) < 0.6) {
            return false;
        }
        Pull p = pulls.get(0);
        mob.getNavigation().stop();
        mob.setXxa(0);
        mob.setZza(0);
        mob.setJumping(false);
        // Body and yaw stay fixed at the first pull's frozen yaw.
        mob.setYBodyRot(p.bodyYaw);
        mob.setYRot(p.bodyYaw);
        Vec3 to = p.by.getEyePosition().subtract(mob.getEyePosition());
        if (to.horizontalDistanceSqr() > 1.0e-4) {
            // atan2 of the horizontal offset, turned to degrees, minus 90 gives the game's yaw
            // toward the first grabber's eyes. The head then turns toward it, clamped to 70
            // degrees each side of the body.
            float look = (float) (Mth.atan2(to.z, to.x) * 57.295776F) - 90f;
            mob.setYHeadRot(p.bodyYaw + Mth.clamp(Mth.wrapDegrees(look - p.bodyYaw), -70f, 70f));
        }
        return true;
    }

    public static void tellThrow(LivingEntity target, Vec3 motion) {
        // Converts per-tick motion to blocks per second. Only finite speeds above 12 on non-player
        // targets are announced: 0.7 per tick is 14 and is sent.
        double speed = motion.length() * 20;
        if (speed <= THROW_TOLD_FROM || !Double.isFinite(speed) || target instanceof Player) {
            return;
        }
        Vec3 v = motion.scale(20);
        VisceralNetwork.sendToTrackers(target,
                new ThrowSpeedPacket(target.getId(), (float) v.x, (float) v.y, (float) v.z));
    }

    /**
     * Shrinks a vector to length max, keeping its direction: length 5 with max 4 scales by 0.8.
     * Near-zero vectors are returned unchanged so nothing divides by zero.
     */
    private static Vec3 cap(Vec3 v, double max) {
        double len = v.length();
        return len > max && len > 1.0e-9 ? v.scale(max / len) : v;
    }
}
