/*
 * Runs the client-side life of one ragdolled mob on a shared clock of `now` seconds. As a
 * knockdown it settles and is dragged along with its mob, then begins to rise and blends its pose
 * back to the mob's animation. As a corpse it ages from `born`, stiffening, greying and drawing
 * flies until `lifeJustEnded` leads to `onEndOfLife`, which picks dust, bones or sinking.
 * `expired` reads the ending markers (`evictedAt`, `dust`, `sinkFor`, `boneStart`, `sinkStart`) in
 * a fixed priority order. Many methods share these markers, so the order in which they are set
 * decides both `stage` and when the body is removed.
 */
package dev.tomer.visceral.client;
import dev.tomer.visceral.chem.MaterialForm;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.client.skeleton.Rig;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.FallCrash;
import dev.tomer.visceral.hit.KnockdownLog;
import dev.tomer.visceral.net.RiseStartPacket;
import dev.tomer.visceral.physics.MobTrail;
import dev.tomer.visceral.physics.Pin;
import dev.tomer.visceral.physics.Ragdoll;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.remains.BodyEnd;
import dev.tomer.visceral.remains.RotSchedule;
import java.util.List;

import javax.annotation.Nullable;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * A ragdolled mob: either a knockdown that may get up again, or a corpse that
 * ages and comes to an end.
 */
public final class Corpse {
    public final LivingEntity entity;
    /** Null when the mob has no rig. */
    @Nullable
    public final Rig rig;
    public final Ragdoll ragdoll;
    @Nullable
    public final RigidBody tumbleBody;
    /**
     * Only a BLOOD kind lets `decays` allow rot.
     */
    public GoreMaterial gore;
    /**
     * Start of the age clock. `holdAge` moves it forward while the body is held, and
     * `becomeCorpse` resets it.
     */
    public double born;
    /**
     * While set, `ages` is false and `expired` goes by the get-up time, not by the lifetime.
     */
    public boolean knockdown;
    @Nullable
    private MaterialForm form;
    /** Never ages or rots. */
    public boolean jelly;
    /** Crawls while knocked down; a flung crawler goes loose until it settles. */
    public boolean crippled;
    public boolean frozen;
    /**
     * End of the daze; `endKnockdown` only ever pulls it earlier, and `getUpAt` and `beginRise`
     * measure from it.
     */
    public double knockdownEnd;
    public boolean tethered;
    /** When waiting on the mob to rise began; negative when not waiting. */
    double getUpWaitStart = -1.0;
    /** Set once the knockdown has been ordered to end. */
    boolean upOrdered;
    /** Set once the rise has begun. */
    boolean riseBegun;
    /** Moment the rise began. */
    double riseAt;
    /** Twist of the tumble body about the up axis, captured when the rise begins. */
    final Quaterniond rightingTwist = new Quaterniond();
    /**
     * Last weight returned by `poseWeight`, and when; a negative `shownAt` turns off the rise rate
     * limit for the first call.
     */
    private float shownWeight = 1f;
    private double shownAt = -1;
    public boolean settled;
    public boolean flung;
    private double flungSince;
    /** The mob's gear; fetched on becoming a corpse if not set by then. */
    @Nullable
    ItemStack[] gear;
    /**
     * Zeroed whenever a crawler is flung.
     */
    private double crawlGrip = 1.0;
    /**
     * When the body first went calm; negative while it is moving or not yet measured.
     */
    private double calmSince = -1;
    /**
     * Start of the current flailing spell; `updateSettle` forces a settle six seconds after it.
     */
    private double settleStart;
    @Nullable
    private Pin tether;
    public boolean invalid;
    boolean preview;
    public boolean skeletal;
    public boolean mended;
    public float charred;

    double touchedAt = -1.0;

    /**
     * Starts well outside the two-second window that `becomeCorpse` checks, so no fall crash
     * counts until one is recorded.
     */
    private double lastCrash = -10.0;
    @Nullable
    private List<Bone> crashOrder;
    private double crashHeight;

    /**
     * Example: with born 100 and touched 130, the lifetime is counted from 130.
     */
    double timeFrom() {
        // touch() defers the end of life without moving `born`.
        return Math.max(born, touchedAt);
    }

    /**
     * `touchedAt` never moves backwards, so an older touch can't shorten the deferral.
     */
    void touch(double now) {
        touchedAt = Math.max(touchedAt, now);
        // An end of life that hasn't started any ending yet is undone.
        if (lifeOver && boneStart < 0 && sinkFor <= 0 && dust == null) {
            lifeOver = false;
            sinkStart = -1;
        }
    }

    /** Whether this body is done and can be removed. */
    public boolean expired(double now) {
        // For a corpse, eviction outranks every other ending: it is gone 1.5 seconds later.
        if (!knockdown && evictedAt >= 0) {
            return now - evictedAt > 1.5;
        }
        if (dust != null) {
            return dust.over(now);
        }
        if (sinkFor > 0) {
            return now - sinkStart > sinkFor;
        }
        // A body turning to bones is never removed by this check.
        if (boneStart >= 0) {
            return false;
        }
        if (ages()) {
            // An aged body only expires once sinking has started; until then `sinkStart` stays
            // negative and this is false.
            return sinkStart >= 0 && now - sinkStart > agedSinkSeconds();
        }
        // This corpse branch is reached only by jellies, which expire two seconds after the
        // lifetime.
        return knockdown ? now > getUpAt() + blendSeconds()
            : now - timeFrom() > lifetime() + 2.0;
    }

    /** Rot stage of a corpse, in order. */
    public enum Stage { FRESH, STIFF, GREY, FLIES, SINKING, BONES }
    /** When the body was evicted; negative if it wasn't. */
    double evictedAt = -1;
    /**
     * Negative until sinking begins; any non-negative value also makes `stage` report SINKING.
     */
    private double sinkStart = -1;
    /** The dust fade, once it has started. */
    @Nullable
    DustFade.Run dust;
    /** Its life is over; an ending may be under way. */
    private boolean lifeOver;
    private boolean stiffened;
    boolean unlaid;
    boolean localOnly;
    boolean held;
    /** Last moment the hold was charged to the age; negative when not held. */
    private double heldSince = -1;

    /** A held body doesn't age: the time held pushes {@code born} forward. */
    void holdAge(double now) {
        // The first call only records `heldSince`. Example: with `heldSince` at 10 and now at 12,
        // `born` moves forward by 2. A body whose life is over stops being pushed.
        if (heldSince >= 0 && !lifeOver && now > heldSince) {
            born += now - heldSince;
        }
        heldSince = now;
    }

    void releaseAge() {
        heldSince = -1;
    }

    boolean ages() {
        return !knockdown && !jelly;
    }

    /** Share of the lifetime passed, clamped to 0..1. */
    double lifeFraction(double now) {
        // The lifetime floor of one second keeps a zero or tiny lifetime from dividing by zero.
        // Example: born 0, lifetime 300, now 60 gives 0.2, the STIFF threshold.
        return Math.max(0, Math.min(1, (now - born) / Math.max(1, lifetime())));
    }

    /** Where along the rot this body is. */
    public Stage stage(double now) {
        // Ending markers win over any rot stage.
        if (evictedAt >= 0 || sinkStart >= 0 || dust != null) {
            return Stage.SINKING;
        }
        if (boneStart >= 0) {
            return Stage.BONES;
        }
        if (!ages()) {
            return Stage.FRESH;
        }
        // A value of -1 stands for no decay. Any positive decay below the flies point reads as
        // GREY.
        double d = decays() ? decay(now) : -1;
        return RotSchedule.flies(d) ? Stage.FLIES
            : d > 0 ? Stage.GREY
            : lifeFraction(now) >= 0.2 ? Stage.STIFF : Stage.FRESH;
    }

    void sandDust(int sandman, double now) {
        if (dust != null || knockdown) {
            return;
        }
        // Refusal leaves `lifeOver` untouched, so the body can still end normally later.
        if (!DustFade.mayDust(this)) {
            return;
        }
        lifeOver = true;
        dust = DustFade.startSand(this, now, sandman);
    }

    /** Crumbles to ash; where dust isn't allowed it puffs and is dropped. */
    void ashDust(double now) {
        if (dust != null || knockdown) {
            return;
        }
        // The life is marked over before the check, so even a body that only puffs is ended.
        lifeOver = true;
        if (!DustFade.mayDust(this)) {
            DustFade.ashPuff(entity);
            invalid = true;
            return;
        }
        dust = DustFade.startAsh(this, now);
    }

    public boolean reachedEndOfLife() {
        return lifeOver;
    }

    void onEndOfLife(double now) {
        lifeOver = true;
        boolean bone = ClientRemains.turnsToBone(this);
        // The default case leaves only `lifeOver` set, with no ending marker.
        switch (BodyEnd.decide(DustFade.mayDust(this), DustFade.style(), bone)) {
            case DUST -> dust = DustFade.start(this, now);
            case BONES -> {
                boneStart = now;
                skeletal = true;
            }
            case SINK -> sinkStart = now;
            default -> {}
        }
    }

    /**
     * Whether the lifetime has run out for a body that should now start its
     * ending. Knockdowns, jellies, evicted bodies and ones already ending are
     * left out.
     */
    boolean lifeJustEnded(double now) {
        // Bodies already ending, knockdowns, jellies and evicted bodies are left out, so
        // `onEndOfLife` is not triggered twice.
        if (lifeOver || knockdown || jelly || evictedAt >= 0) {
            return false;
        }
        return now - timeFrom() >= lifetime()
            && (ages() || ClientRemains.turnsToBone(this));
    }

    /**
     * Negative until bones begin. Once set, it stops `serverKeeps`, keeps `expired` false and lets
     * a skeletal body still decay.
     */
    double boneStart = -1;
    /** At or above this charring a corpse no longer rots. */
    static final float CHARRED_NO_ROT = 0.5f;
    int boneStepShown = -1;
    boolean boned;
    double bonedAt;
    int remainsId = -1;
    boolean poseReported;
    private double sinkFor;
    static final double REBLEND_SECONDS = 0.15;

    boolean serverKeeps() {
        return serverKeeps(preview, entity.getId(), boneStart);
    }

    /**
     * The server keeps the body only if it is not a preview, has a non-negative id and has not
     * started bones.
     */
    static boolean serverKeeps(boolean preview, int id, double boneStart) {
        return !preview && id >= 0 && boneStart < 0;
    }

    /** The first call wins. */
    void sinkAway(double now, double seconds) {
        // A call with zero or negative seconds leaves the slot open for a later call.
        if (sinkFor <= 0) {
            sinkStart = now;
            sinkFor = seconds;
        }
    }

    /**
     * Goes straight to bones, skipping the lifetime and `onEndOfLife`.
     */
    void startAsBones(double now) {
        lifeOver = true;
        boneStart = now;
        skeletal = true;
    }

    /** The first call wins. */
    void evict(double now) {
        if (evictedAt < 0) {
            evictedAt = now;
        }
    }

    private double agedSinkSeconds() {
        // The sink time is 15% of the lifetime, clamped to 4..20 s. For example, a lifetime of 60
        // gives 9, a lifetime of 10 gives 4, and 200 gives 20.
        return Math.max(4, Math.min(20, lifetime() * 0.15));
    }

    /** The corpse's stiffening by its own clock; zero for knockdowns and frozen bodies. */
    double stiffness(double now) {
        if (rig == null || frozen || !ages()) {
            return 0;
        }
        // This clears `unlaid` only once, so the stiffening curve changes a single time.
        if (unlaid && ragdoll.isSleeping()) {
            // Once it sleeps it stiffens like any other body.
            unlaid = false;
        }
        return Rigor.of(now - born, lifetime(), unlaid);
    }

    /** Only unmended, uncharred blood corpses rot, and only with the rot option on. */
    boolean decays() {
        // A skeletal body rots only if it got there through bones (`boneStart` set).
        return !mended && !jelly && !frozen && charred < CHARRED_NO_ROT
            && (!skeletal || boneStart >= 0)
            && gore.kind() == GoreMaterial.Kind.BLOOD
            && VisceralConfig.CLIENT.corpseRot.get();
    }

    /** Greying amount right now. */
    public float greyLevel(double now) {
        if (ages() && decays()) {
            return RotSchedule.grey(decay(now));
        }
        return 0;
    }

    boolean drawsFlies(double now) {
        // Flies stop as soon as any ending (sinking, eviction, dust) has begun.
        return ages() && decays() && sinkStart < 0 && evictedAt < 0 && dust == null
            && RotSchedule.flies(decay(now));
    }

    /** The moment the rise begins. */
    private double getUpAt() {
        return GetUpPlace.getUpAt(riseBegun, riseAt, waitingForMob(), settled, knockdownEnd, 4.0);
    }

    /** Waiting on the mob, with the rise not begun yet. */
    private boolean waitingForMob() {
        // A negative `getUpWaitStart` means the body is not waiting.
        return getUpWaitStart >= 0 && !riseBegun;
    }

    /** Pose blend: 1 while it lies there, then eased out across the get-up.
     *  It may drop at once, but rises no faster than 1 per 0.15 seconds. */
    public float poseWeight(double now) {
        // A drop is applied at once. A rise is capped by time since the last call: with 0.2 shown
        // at 10.00 and a target of 1 at 10.06, the cap is 0.2 + 0.06/0.15 = 0.6.
        float target = targetPoseWeight(now);
        if (shownAt >= 0 && target > shownWeight) {
            // Past what was on screen: the rate limits it.
            target = (float) Math.min(target, shownWeight + Math.max(0, now - shownAt) / 0.15);
        }
        shownWeight = target;
        shownAt = now;
        return target;
    }

    /** True while the body is still shown fully posed. */
    public boolean heldWhole(double now) {
        // Reads the cached weight without updating it, unlike `poseWeight`.
        return targetPoseWeight(now) >= 1f && (shownAt < 0 || shownWeight >= 1f);
    }

    private float targetPoseWeight(double now) {
        double getUp = getUpAt();
        // Corpses and knockdowns still waiting to rise stay fully posed.
        if (!knockdown || now < getUp) {
            return 1f;
        }
        return (float) blendStages().lyingWeight(now - getUp);
    }

    private double blendSeconds() {
        return blendStages().total();
    }

    private GetUpStages blendStages() {
        // A new staging is built on each call, in its Player variant for players.
        return new GetUpStages(entity instanceof Player, false);
    }

    public boolean gettingUp(double now) {
        return knockdown && now >= getUpAt();
    }

    void startKnockdown(double now) {
        startKnockdown(now, 1.4);
    }

    /**
     * The rise flags are cleared so a second knockdown waits again instead of rising at once.
     */
    void startKnockdown(double now, double dazeSeconds) {
        knockdown = true;
        knockdownEnd = now + dazeSeconds; // daze before any rise attempt counts
        getUpWaitStart = -1;
        upOrdered = false;
        riseBegun = false;
        unsettle(now);
    }

    /** Standing yaw from the root towards the head. NaN when there's no rig or
     *  no usable head. */
    float riseYaw() {
        if (rig == null) {
            return Float.NaN;
        }
        Bone head = rig.firstWithRole(Bone.Role.HEAD);
        // A head that is the root itself gives a zero-length heading.
        if (head == null || head == rig.root || head.shattered || head.isDetached() || head.body.disabled) {
            return Float.NaN; // nothing forward to read a heading from
        }
        Vector3d d = new Vector3d(head.body.pos).sub(rig.root.body.pos);
        return RiseFacing.yaw(d.x, d.z, d.length());
    }

    void beginRise(double now) {
        // An unsettled body adds the same 4 s that `getUpAt` is given. For example, with
        // knockdownEnd 10, unsettled and now 15, riseAt is 14. While waiting on the mob, riseAt is
        // now.
        double shownFrom = settled ? knockdownEnd : knockdownEnd + 4;
        riseAt = getUpWaitStart >= 0 ? now : Math.min(now, shownFrom);
        riseBegun = true;
        float yaw = Float.NaN;
        if (tumbleBody != null) {
            // Capture the twist before the yaw is rewritten.
            Quaterniond q = tumbleBody.rot;
            // The twist is read before any yaw is written, and the body yaw has it taken off in
            // degrees.
            double twist = RiseFacing.twistAboutUp(q.y, q.w);
            rightingTwist.rotationY(twist);
            yaw = (float) (entity.yBodyRot - Math.toDegrees(twist));
        } else {
            yaw = riseYaw();
        }
        // Players keep their own heading.
        boolean player = entity instanceof Player;
        if (!Float.isNaN(yaw) && !player) {
            float y = Mth.wrapDegrees(yaw);
            entity.setYRot(y);
            entity.yRotO = y;
            entity.yBodyRot = y;
            entity.yBodyRotO = y;
            entity.setYHeadRot(y);
            entity.yHeadRotO = y;
        }
        // A NaN yaw falls back to the entity's current yaw for the packet.
        if (!player && ClientNet.serverHasMod()) {
            // Tell the server which way the mob rises.
            ClientNet.send(new RiseStartPacket(entity.getId(),
                Float.isNaN(yaw) ? entity.getYRot() : yaw));
        }
        if (KnockdownLog.on()) {
            KnockdownLog.log(entity, "rise begins, facing %s",
                Float.isNaN(yaw) ? "as it was" : String.format("%.0f", yaw));
        }
    }

    /**
     * Clearing `calmSince` makes the calm timer start over.
     */
    void unsettle(double now) {
        settled = false;
        calmSince = -1;
        settleStart = now; // this spell of flailing starts now, not at last settle-down
    }

    void startFlight(double now) {
        unsettle(now);
        // Crawl drives are released only on the first flight, not when an already flung crawler is
        // hit again.
        if (crippled) {
            if (!flung) {
                releaseCrawlDrives();
            }
            flung = true;
            flungSince = now;
            crawlGrip = 0;
        }
        ragdoll.wake();
    }

    /** Last moment the body was held in hand; negative if never. */
    private double inHandAt = -1;

    void inHand(double now) {
        unsettle(now);
        inHandAt = now;
        // Each tick in hand refreshes `flungSince`, so the flight timer restarts until the body is
        // let go.
        if (crippled && knockdown) {
            if (!flung) {
                startFlight(now);
            }
            flungSince = now;
        }
    }

    private boolean inHandNow(double now) {
        // A body counts as held for 0.25 s after the last `inHand` call.
        return inHandAt >= 0 && now - inHandAt <= 0.25;
    }

    void flightTimeout(double now) {
        // It passes no calm time (-1) and no sleep, so only the hand state and the time since the
        // fling decide.
        if (flung && GetUpPlace.crawlFlightOver(inHandNow(now), -1, false, now - flungSince)) {
            flung = false;
            settled = true;
        }
    }

    void endKnockdown(double now) {
        thaw(now);
        // `Math.min` keeps an earlier end from being pushed back.
        knockdownEnd = Math.min(knockdownEnd, now);
        upOrdered = true;
        // Crawlers keep their limp, and their `settled` comes from `flung` in `updateSettle`.
        if (!settled && !crippled) {
            // Hold the pose the body has now.
            holdCurrentPose();
            settled = true;
        }
    }

    void updateSettle(double now) {
        if (!knockdown) {
            return;
        }
        // The settle decision rests on the fastest speed among the ragdoll bodies.
        double fastest = GetUpPlace.settleSpeed(ragdoll.bodies);
        if (crippled) {
            if (flung) {
                boolean asleep = ragdoll.isSleeping();
                // A flung crawler counts as calm below 0.7 or when asleep, the same threshold the
                // normal path uses.
                if (fastest < 0.7 || asleep) {
                    if (calmSince < 0) {
                        calmSince = now;
                    }
                } else {
                    calmSince = -1;
                }
                if (GetUpPlace.crawlFlightOver(inHandNow(now), calmSince < 0 ? -1 : now - calmSince, asleep, now - flungSince)) {
                    flung = false;
                }
            }
            settled = !flung;
            return;
        }
        // Settling uses hysteresis: above 2.5 it is unsettled, below 0.7 it counts as calm, and
        // speeds in between keep the current state.
        if (fastest > 2.5) {
            if (settled) {
                settleStart = now; // flailed from rest: measure from now
            }
            settled = false; // flailing: back to ragdolling
            calmSince = -1;
        } else if (fastest < 0.7 || ragdoll.isSleeping()) {
            if (calmSince < 0) {
                calmSince = now;
            }
            // Calm must last 0.35 s unless the ragdoll already sleeps. The pose is captured only
            // on the transition to settled.
            if (now - calmSince > 0.35 || ragdoll.isSleeping()) {
                if (!settled) {
                    holdCurrentPose();
                }
                settled = true;
            }
        }
        // else: mid-speed: hold the current state.
        // A body still moving after six seconds settles where it is.
        if (!settled && now - settleStart > 6.0) {
            holdCurrentPose();
            settled = true;
        }
    }

    /**
     * Copy the current world pose into the drives' targets, so a settled
     * ragdoll holds its shape instead of snapping back to the rest pose.
     * Crawlers keep their limp.
     */
    void holdCurrentPose() {
        if (rig == null || crippled) {
            return;
        }
        for (Bone b : rig.bones) {
            RigidBody dp = b.body.driveParent;
            // Only bodies still driven against their own parent.
            if (dp != null && (b.parent == null || dp == b.parent.body)) {
                // This is the parent's inverse rotation times the child's, which is the child's
                // rotation relative to the parent.
                b.body.driveRel.set(dp.rot).conjugate().mul(b.body.rot);
            }
        }
    }

    /**
     * Keep a knocked-down mob's body with the mob. Updates the tether pin's
     * target as the mob walks, so it drags the body along, or carries a body
     * that was left behind to the mob.
     */
    void updateTether(double dt) {
        if (!knockdown || !tethered) {
            return;
        }
        // `&&` binds first. Flailing non-crippled bodies, flung crawlers, and bodies tied or held
        // elsewhere all drop the pin and the trail.
        if (!settled && !crippled || flung || ClientTethers.tied(this)
            || BodyStream.heldElsewhere(this)) {
            if (tether != null) {
                ragdoll.pins.remove(tether);
                tether = null;
            }
            endCarry();
            trail.clear();
            return;
        }
        RigidBody root = mainBody();
        double ex = entity.getX(), ey = entity.getY(), ez = entity.getZ();
        double under = underside(root);
        // A body that is led clears its trail every tick, so the trail only holds history for
        // unled crawlers.
        boolean led = !crippled
            || CorpseDrag.holds(this)
            || HeroHold.follows(this)
            || BodyStream.followsStream(this);
        if (led) {
            trail.clear();
        }
        trail.record(ex, ey, ez);

        // A body the trail carries is moved straight towards the mob.
        Vector3d move = new Vector3d();
        // The target raises the mob's position by the root's height above its box bottom, plus
        // 0.02. This puts the bottom just above the mob's feet.
        if (!led && trail.carryStep(root.pos, new Vector3d(ex,
            ey + (root.pos.y - under) + 0.02, ez), dt, move)) {
            ragdoll.translate(move);
            // A kinematic move: drop all motion.
            for (RigidBody b : ragdoll.bodies) {
                b.vel.zero();
                b.angVel.zero();
            }
            if (trail.carrying()) {
                // The ghost flag is owned by this carry; `carryGhost` records that so `endCarry`
                // clears only the ghost it set.
                ragdoll.ghost = true;
                ragdoll.ghostWith = null;
                carryGhost = true;
            } else {
                endCarry();
            }
            // Keep the pin where the body now is.
            if (tether != null) {
                tether.world.set(root.pos);
            }
            ragdoll.wake();
            return;
        }
        endCarry();
        // It is judged by the horizontal distance from mob to body and by the mob's height over
        // the body's bottom.
        if (!led && trail.leftBehind(Math.hypot(ex - root.pos.x, ez - root.pos.z),
            ey - under, dt)) {
            if (KnockdownLog.on()) {
                KnockdownLog.log(entity, "body left behind at %s, carried to its mob at %s",
                    KnockdownLog.at(root.pos.x, root.pos.y, root.pos.z),
                    KnockdownLog.at(ex, ey, ez));
            }
            return;
        }
        if (tether == null || tether.broken) {
            if (tether != null) {
                ragdoll.pins.remove(tether);
            }
            // The pin has a zero local offset, so it acts at the root's center.
            tether = ragdoll.addPin(new Pin(root, new Vector3d(),
                new Vector3d(root.pos.x, root.pos.y, root.pos.z)));
            tether.tearDistance = Double.MAX_VALUE; // never tears
            // The mass is floored at 1. Example: a total mass of 10 gives a compliance of 1/1200,
            // and heavier bodies get stiffer pins.
            tether.compliance = 1.0 / (Math.max(1.0, ragdoll.totalMass()) * 120.0);
        }
        Vector3d pull = new Vector3d(tether.world);
        // A led body passes an infinite underside. Crawlers steer with a 4.0·dt step, others with
        // 1.5·dt.
        double lift = trail.steer(pull, root.pos, led ? Double.POSITIVE_INFINITY : under,
            root.vel.y, ex, ey, ez,
            (crippled ? 4.0 : 1.5) * dt);
        double ox = ex - root.pos.x, oz = ez - root.pos.z;
        // Within 0.4 blocks horizontally and with no lift, the pin is parked on the body so it
        // doesn't tug.
        if (!crippled && ox * ox + oz * oz < 0.4 * 0.4 && lift <= 0) {
            tether.world.set(root.pos.x, root.pos.y, root.pos.z);
            return;
        }
        tether.world.set(pull);
        // Wake the ragdoll when the target moved off the body or lifts it.
        double gx = pull.x - root.pos.x, gz = pull.z - root.pos.z;
        // 0.01 is 0.1 blocks squared.
        if (gx * gx + gz * gz > 0.01 || lift > 0) {
            ragdoll.wake();
        }
    }

    /** Recent positions of the mob. */
    private final MobTrail trail = new MobTrail();
    private boolean carryGhost;

    private void endCarry() {
        if (carryGhost) {
            carryGhost = false;
            ragdoll.ghost = false;
        }
    }

    /** Bottom of the body's box in world space. */
    static double underside(RigidBody b) {
        // The vertical half-size of the rotated box is the sum of the y-row entries (absolute
        // values) times the half extents. Example: unrotated, y half 0.5 and y 3 give 2.5.
        Matrix3d m = b.rot.get(new Matrix3d());
        Vector3d h = b.halfExtents;
        return b.pos.y - (Math.abs(m.m01) * h.x + Math.abs(m.m11) * h.y + Math.abs(m.m21) * h.z);
    }

    /** Turn a knockdown into a corpse, aging from now. */
    void becomeCorpse() {
        // Gear is fetched after `form()` only when nothing set it during the knockdown.
        form();
        if (crippled) {
            releaseCrawlDrives();
        }
        knockdown = false;
        crippled = false;
        if (gear == null) {
            gear = ClientLoot.gearOf(entity.getId());
        }
        flung = false;
        tethered = false;
        // The pin is marked broken, not removed from `ragdoll.pins` here.
        if (tether != null) {
            tether.broken = true;
            tether = null;
        }
        // Aging restarts from the render clock, so knockdown time doesn't count against the
        // lifetime.
        born = RenderState.now();
        holdCurrentPose();
        // A fall crash shortly before death breaks bones.
        if (crashOrder != null && born - lastCrash <= 2.0) {
            breakBones(crashOrder, FallCrash.breaks(crashHeight),
                FallCrash.neckBreaks(crashHeight), born);
        }
        // Cleared so the same crash can't break bones again.
        crashOrder = null;
    }
}
