/*
 * Keeps the client-side body of a living entity: a ragdoll of rigid bodies, an optional bone rig,
 * and flags and timers for dead, knocked-down, crippled, flung, frozen, iced, jelly or rubber
 * states. Per-step callers drive it through updateTone for per-bone drive strength, updateCrawl,
 * squirm, throes and checkSlams. checkSlams reacts to each body's recorded maxImpact and then
 * zeroes it. Hit rules pick a shatter or a head kill from the hit's kind, weapon and damage,
 * measured against max health scaled by the configured destruction and the material's toughness.
 * All timers compare against one shared clock value, and -1 or NaN marks a timer that is unset.
 */
package dev.tomer.visceral.client;
import dev.tomer.visceral.client.gore.DecalManager;
import dev.tomer.visceral.client.gore.Gibs;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.gore.VoxelCarver;
import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.client.skeleton.Rig;
import dev.tomer.visceral.combat.BodyPlan;
import dev.tomer.visceral.combat.BodyPlans;
import dev.tomer.visceral.combat.material.CreatureMaterial;
import dev.tomer.visceral.combat.material.DamageKind;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.FallCrash;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.hit.WeaponType;
import dev.tomer.visceral.physics.Ragdoll;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.sleep.Drowsy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;
import org.joml.Vector3d;

public final class Corpse {

    /**
     * One random source shared by every corpse; it sets squirm and twitch timing, spin axes and
     * which bones get picked.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    /** The living entity this corpse stands in for. */
    public final LivingEntity entity;
    /** Material of the creature. */
    public final CreatureMaterial mat;
    /** Bone graph of the body; null when there is none. */
    @Nullable
    public final Rig rig;

    /**
     * Caps the downward speed landFromFall gives the bodies, however tall the fall the hit
     * implies.
     */
    private static final double MAX_FALL_SPEED = 40.0;

    public final Ragdoll ragdoll;
    public GoreMaterial gore;
    /**
     * Creation time; the age checks (throes window, the 0.25 grace before slams count, the first
     * second without squirms) measure from here.
     */
    public double born;
    public boolean knockdown, jelly, crippled;
    private double crawlPhase, crawlSpeed;
    /**
     * NaN means the next crawling tick only records the position and does not ease crawlSpeed.
     */
    private double lastX = Double.NaN;
    private double lastZ;
    private final CrawlHeading playerHeading = new CrawlHeading();
    public boolean frozen;
    public boolean rattle;
    private boolean rattled;
    private final BoneRattle rattleFall = new BoneRattle();
    public double knockdownEnd;
    public boolean tethered;
    /**
     * -1 means no get-up wait is running; startCrippled puts it back to -1.
     */
    double getUpWaitStart = -1;
    boolean riseBegun;
    public boolean settled, flung;
    private double flungSince;
    /** Facing direction handed to the crawl motion. */
    @Nullable
    Vector3d faceFwd;

    /** 0 right after being flung, ramps back to 1 while crawling. */
    private double crawlGrip = 1.0;
    /** Torso axes handed to the crawl motion. */
    @Nullable
    Vector3d torsoLead, torsoDorsal;
    /** Whether the torso is upright; enables arm swing poses while crawling. */
    boolean torsoUpright;
    /**
     * Set once goLimp has run for the current downed stretch, so the limp is applied once and not
     * on every tick.
     */
    private boolean crawlLimp;
    /** Head up direction handed to the crawl motion. */
    @Nullable
    private Vector3d faceUp;
    @Nullable
    private CrawlMotion crawl;
    /** Reused crawl input, filled each tick. */
    private final CrawlMotion.Input crawlInput = new CrawlMotion.Input();
    /**
     * checkSlams does no dead-body crushes within 0.3 of this time.
     */
    private double lastHitTime = -1;
    /** Time until which the body is in a fall, -1 when none. */
    private double fallUntil = -1;
    /**
     * Set by landFromFall; checkFallImpacts never crashes with a height below it.
     */
    private double fallHeight;
    public final List<Gibs.Gib> gibs = new ArrayList<>();
    private double nextTwitch;
    /**
     * Set the first time stiffness turns positive, so holdCurrentPose captures the pose only once.
     */
    private boolean stiffened;
    private double nextSquirm;
    public boolean iced;
    public boolean rubber;
    /**
     * These windows override drive strength in updateTone, with topple taking priority over
     * crumple and crumple over stumble.
     */
    private double stumbleUntil = -1;
    private double toppleUntil = -1;

    /**
     * Bruises are spaced at least 0.4 apart.
     */
    private double lastBruise = -1;
    private double crumpleUntil = -1;
    /**
     * Identity-based set, so bones are matched by reference; updateTone gives bones in it zero
     * drive.
     */
    private final Set<Bone> broken = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Downs the body as crippled; a body still in the air counts as flung. */
    void startCrippled(double now, double until) {
        // Read before knockdown is forced on: a body already down but not yet settled is in the
        // air, so it becomes flung.
        boolean flying = this.knockdown && !this.settled;
        this.knockdown = true;
        this.crippled = true;
        this.riseBegun = false;
        this.getUpWaitStart = -1;
        this.tethered = true;
        // Takes the max, so a shorter crippling never cuts an existing knockdown short.
        this.knockdownEnd = Math.max(this.knockdownEnd, until);
        if (flying && !this.flung) {
            this.flung = true;
            this.flungSince = now;
            // Zero grip makes updateCrawl ramp it back to 1 over 0.8 of clock time.
            this.crawlGrip = 0.0;
        }
    }

    void endCrippled(double now) {
        // Drives are released while the crippled state is still set; endKnockdown then ends the
        // knockdown.
        releaseCrawlDrives();
        this.crippled = false;
        this.flung = false;
        endKnockdown(now);
    }

    /** Crawl motion, created on first use; null without a rig. */
    @Nullable
    private CrawlMotion crawl() {
        // Created lazily. The torso and face axes and the upright flag are passed in at creation,
        // so reassigning those fields later does not reach an existing CrawlMotion.
        if (this.crawl == null && this.rig != null) {
            this.crawl = new CrawlMotion(this.rig, this.torsoLead, this.torsoDorsal, this.faceFwd, this.faceUp,
                    this.torsoUpright);
        }
        return this.crawl;
    }

    private void releaseCrawlDrives() {
        // Goes through crawl(), which can create a motion just to release it.
        this.playerHeading.reset();
        CrawlMotion m = crawl();
        if (m != null) m.release();
    }

    private void goLimp() {
        CrawlMotion m = crawl();
        if (m != null) m.limp();
    }

    /** Drives the crawl of a crippled body from the entity's movement and look. */
    void updateCrawl(double dt) {
        // Because rig is non-null past this guard, crawl() below never returns null.
        if (!this.crippled || !this.knockdown || this.rig == null || dt <= 0.0 || this.iced) return;
        CrawlMotion m = crawl();
        // A flung body does not crawl. Clearing lastX and rightingStill makes the first crawling
        // tick after the landing start fresh.
        if (this.flung) {
            this.lastX = Double.NaN;
            m.rightingStill = 0.0;
            return;
        }
        if (Knockdowns.isDowned(this.entity)) {
            if (!this.crawlLimp) {
                goLimp();
                this.crawlLimp = true;
            }
            this.lastX = Double.NaN;
            m.rightingStill = 0.0;
            return;
        }
        this.crawlLimp = false;
        double ex = this.entity.getX();
        double ez = this.entity.getZ();
        // Per-tick displacement from the entity's previous position; scaling it by 20 below turns
        // it into blocks per second at 20 ticks a second.
        double tickX = ex - this.entity.xo;
        double tickZ = ez - this.entity.zo;
        // The first sample after a reset only records the position.
        if (!Double.isNaN(this.lastX)) {
            this.crawlSpeed = CrawlPace.ease(this.crawlSpeed, CrawlPace.paceOfTick(tickX, tickZ), dt);
        }
        this.lastX = ex;
        this.lastZ = ez;
        boolean moving = this.crawlSpeed > 0.1;
        boolean backing = false;
        float yawDeg;
        if (this.entity instanceof Player pl) {
            float look = Mth.rotLerp(RenderState.partialTick, pl.yHeadRotO, pl.yHeadRot);
            // The heading blends the look, the movement direction and the body yaw. Backing counts
            // only while the body is moving faster than 0.1.
            yawDeg = (float) this.playerHeading.step(look, tickX * 20.0, tickZ * 20.0, pl.yBodyRot, dt);
            backing = this.playerHeading.backing() && moving;
        } else {
            yawDeg = this.entity.getYRot();
        }
        double cycles = this.entity instanceof Player ? CrawlPace.cyclesPerSecond(this.crawlSpeed)
                : CrawlPace.mobCyclesPerSecond(this.crawlSpeed);
        // The phase runs backwards while backing, which reverses the limb cycle. With 1.5 cycles
        // and dt 0.05 it advances about 0.471 radians.
        this.crawlPhase += dt * Math.PI * 2.0 * cycles * (backing ? -1 : 1);
        // The input gets the grip from before this tick's raise. Starting from 0 with dt 0.05,
        // grip reaches 1 after 16 ticks.
        double grip = this.crawlGrip;
        this.crawlGrip = Math.min(1.0, this.crawlGrip + dt / 0.8);
        // Degrees to radians.
        float yaw = yawDeg * 0.017453292F;
        CrawlMotion.Input in = this.crawlInput;
        // Yaw 0 gives heading (0,0,1), and yaw 90 degrees gives (-1,0,0).
        in.heading.set(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
        in.view.set(CrawlHead.lookOf(this.entity, RenderState.partialTick));
        in.moving = moving;
        in.phase = this.crawlPhase;
        in.grip = grip;
        // Counts as held when dragged, when tethered to a living holder, or when the chest is more
        // than 0.3 submerged.
        in.held = CorpseDrag.holds(this) || ClientTethers.holdsLiving(this.entity)
                || this.rig.root.body.submerged > 0.3;
        in.sprawls = BodyPlans.forEntity(this.entity) == BodyPlan.QUADRUPED;
        in.swinging = this.entity.swinging;
        in.lunges = !(this.entity instanceof Player);
        // The arm pose is supplied only for an upright torso and is null otherwise.
        in.armPose = this.torsoUpright ? CrawlSwings.poseOf(this.entity, RenderState.partialTick) : null;
        m.step(in, dt);
    }

    /** Now and then nudges the head or spins a random bone of a settled, downed body. */
    void squirm(double now) {
        // Only a settled body that is downed but not crippled squirms, inside its knockdown
        // window, and not while iced or sleeping.
        if (this.rig == null || !this.knockdown || this.crippled || !this.settled || this.iced
                || now < this.nextSquirm || now > this.knockdownEnd || Drowsy.sleepingBody(this.entity)) {
            return;
        }
        // The next try is set 1.4 to 3.0 ahead even when this call does nothing, so a rejected try
        // does not repeat every tick.
        this.nextSquirm = now + 1.4 + RANDOM.nextDouble() * 1.6;
        if (now - this.born < 1.0) return;
        // 60% of the time the head is chosen; otherwise any bone, and the root is rejected below.
        Bone bone = RANDOM.nextFloat() < 0.6F ? this.rig.firstWithRole(Bone.Role.HEAD)
                : this.rig.bones.get(RANDOM.nextInt(this.rig.bones.size()));
        if (bone == null || bone == this.rig.root || bone.shattered || bone.isDetached()) return;
        RigidBody b = bone.body;
        if (bone.role == Bone.Role.HEAD) {
            // The upward impulse scales with the head's mass.
            b.applyImpulse(b.pos, new Vector3d(0.0, 0.9 * b.mass, 0.0));
        } else {
            // The vertical part is damped to 0.3, so spins are mostly about near-horizontal axes.
            // The added angular speed ranges from 0.8 to 1.5.
            Vector3d axis = new Vector3d(RANDOM.nextGaussian(), RANDOM.nextGaussian() * 0.3,
                    RANDOM.nextGaussian()).normalize();
            b.angVel.fma(0.8 + RANDOM.nextDouble() * 0.7, axis);
        }
        // Wakes the ragdoll so the change is simulated.
        this.ragdoll.wake();
    }

    /** Lifts the chest and spins a random bone of a downed body. */
    void struggleJolt() {
        // Unlike squirm, this does not check settled, crippled or the clock.
        if (this.rig == null || !this.knockdown) return;
        RigidBody chest = this.rig.root.body;
        if (!chest.disabled) {
            chest.applyImpulse(chest.pos, new Vector3d(0.0, 0.7 * chest.mass, 0.0));
        }
        // If the root is picked, only the chest lift happens.
        Bone bone = this.rig.bones.get(RANDOM.nextInt(this.rig.bones.size()));
        if (bone != this.rig.root && !bone.shattered && !bone.isDetached()) {
            Vector3d axis = new Vector3d(RANDOM.nextGaussian(), RANDOM.nextGaussian() * 0.3, RANDOM.nextGaussian())
                    .normalize();
            bone.body.angVel.fma(1.5 + RANDOM.nextDouble(), axis);
        }
        this.ragdoll.wake();
    }

    /** Death twitches that fade out over the first seconds after death. */
    void throes(double now) {
        // Only dead bodies twitch, and only when the config enables death throes.
        if (this.rig == null || this.knockdown || this.iced || !VisceralConfig.CLIENT.deathThroes.get()) return;
        double age = now - this.born;
        double duration = 1.8;
        // Twitches run from age 0.15 to 1.8.
        if (age < 0.15 || age > duration || now < this.nextTwitch) return;
        // At age 0.9, strength is 0.5 times the Twitches scale.
        double strength = (1.0 - age / duration) * Twitches.scale(this);
        // Gaps grow as strength fades. At strength 1 they are 0.06 to 0.126; at strength 0 they
        // are 0.06 to 0.346.
        this.nextTwitch = now + 0.06 + RANDOM.nextDouble() * 0.22 * Math.max(0.3, 1.3 - strength);
        // A second twitch happens with probability equal to strength.
        int twitches = 1 + (RANDOM.nextFloat() < strength ? 1 : 0);
        for (int i = 0; i < twitches; i++) {
            Bone bone = Twitches.pick(this.rig, RANDOM);
            if (bone == null) continue;
            Vector3d axis = new Vector3d(RANDOM.nextGaussian(), RANDOM.nextGaussian(),
                    RANDOM.nextGaussian()).normalize();
            double spin = (3.5 + RANDOM.nextDouble() * 4.5) * strength;
            bone.body.angVel.fma(spin, axis);
            // Counter-spin on the root, scaled by mass.
            RigidBody root = this.rig.root.body;
            if (!root.disabled) {
                // Spin 4, bone mass 2, root mass 8 gives -0.25 on the root. The 0.001 floor
                // prevents dividing by zero.
                root.angVel.fma(-spin * 0.25 * bone.body.mass / Math.max(root.mass, 0.001), axis);
            }
        }
        this.ragdoll.wake();
    }

    float maxHealth() {
        // Thresholds never fall below those of a creature with 4 health.
        return Math.max(4.0F, this.entity.getMaxHealth());
    }

    private boolean shouldShatter(Bone bone, HitInfo hit, boolean killing, double total) {
        // Piercing hits and materials with no shatter ease never shatter. A higher ease lowers
        // every threshold below it.
        if (pierces(hit) || this.mat.shatterEase <= 0.0f) {
            return false;
        }
        float maxHealth = toughHealth(hit) / this.mat.shatterEase;
        boolean blunt = hit.kind() == HitKind.MELEE && hit.weapon() == WeaponType.BLUNT;
        // Example: scaled health 20 with ease 2 gives 10, so a killing blunt hit on a CRACK
        // material shatters at damage 6 or more.
        if (blunt && killing && this.mat.woundStyle == CreatureMaterial.WoundStyle.CRACK
                && hit.damage() >= Math.max(6.0f, maxHealth * 0.4f)) {
            return true;
        }
        // A hit that does not kill shatters only from blunt total damage. With scaled health 10,
        // the total must reach 24.
        if (blunt && !killing && total >= Math.max(24.0f, maxHealth * 1.5f)) {
            return true;
        }
        if (!killing) {
            return false;
        }
        if (blunt && bone.role == dev.tomer.visceral.client.skeleton.Bone.Role.HEAD && hit.damage() >= Math.max(8.0f,
                maxHealth * 0.6f)) {
            return true;
        }
        // Any killing hit of at least max(30, 2.5 times health) shatters.
        if (hit.damage() >= Math.max(30.0f, maxHealth * 2.5f)) {
            return true;
        }
        return bone.role == dev.tomer.visceral.client.skeleton.Bone.Role.HEAD && hit.damage() >= Math.max(12.0f,
                maxHealth);
    }

    /**
     * Health scaled by the configured destruction and the material's
     * toughness against the hit's damage kind.
     */
    private float toughHealth(HitInfo hit) {
        // Max health 20, destruction 2 and toughness 1.5 give 15.
        return maxHealth() / (float) VisceralConfig.CLIENT.destruction.get().doubleValue()
                * this.mat.toughness(DamageKind.of(hit));
    }

    /** Slow projectiles and piercing melee weapons pierce rather than shatter. */
    private static boolean pierces(HitInfo hit) {
        // && binds tighter than ||, so this is two alternatives: a slow projectile, or a piercing
        // melee weapon.
        return hit.kind() == HitKind.PROJECTILE && hit.projectileSpeed() < 90.0f
                || hit.kind() == HitKind.MELEE && hit.weapon() == WeaponType.PIERCE;
    }

    /** Whether gibs are enabled, gore is at full level and streamer-safe mode is off. */
    public boolean gibsAllowed() {
        VisceralConfig.Client cfg = VisceralConfig.CLIENT;
        // All three conditions must hold.
        return cfg.gibs.get()
                && VisceralConfig.look(cfg.goreLevel) == VisceralConfig.GoreLevel.FULL
                && !(Boolean) VisceralConfig.look((ForgeConfigSpec.ConfigValue) cfg.streamerSafe);
    }

    /**
     * Uses the head thresholds from shouldShatter without shatter ease. It is false for hits big
     * enough for the all-bone shatter, so it covers only the band below that. With health 20, a
     * killing non-blunt hit of 25 returns true.
     */
    private boolean headKill(HitInfo hit, boolean killing) {
        if (pierces(hit)) return false;
        float maxHealth = toughHealth(hit);
        if (!killing || hit.damage() >= Math.max(30.0f, maxHealth * 2.5f)) return false;
        boolean blunt = hit.kind() == HitKind.MELEE && hit.weapon() == WeaponType.BLUNT;
        return blunt && hit.damage() >= Math.max(8.0f, maxHealth * 0.6f) || hit.damage() >= Math.max(12.0f, maxHealth);
    }

    /**
     * Shatters the root, the legs and a random share of the other
     * bones, and leaves a blood pool under the body.
     */
    void splat(double now) {
        if (this.rig == null) return;
        // Iterates a snapshot, so the loop sees the bones as they were before any shattering.
        for (Bone b : new ArrayList<>(this.rig.bones)) {
            // The root and legs always break; other bones break 40% of the time.
            boolean crush = b == this.rig.root || b.role == Bone.Role.LEG || RANDOM.nextFloat() < 0.4F;
            if (crush) shatter(b, new Vector3d(0.0, 1.5, 0.0), 6.0, now);
        }
        Vector3d c = mainBody().pos;
        // The pool is placed 0.4 below the main body.
        DecalManager.addPool(new Vec3(c.x, c.y - 0.4, c.z), 2.0F, this.gore.color(), now);
    }

    /** Lifts the body and sends it down at the speed of the fall behind the hit. */
    private void landFromFall(HitInfo hit, double now) {
        this.fallHeight = fallHeight(hit);
        // Speed is sqrt(2gh), capped. With g 20 and h 10, speed is 20 and the lift is min(0.6,
        // 0.52) = 0.52.
        double speed = Math.min(Math.sqrt(2.0 * gravity() * this.fallHeight), MAX_FALL_SPEED);
        double lift = Math.min(0.6, 0.12 + speed * 0.02);
        for (RigidBody b : this.ragdoll.bodies) {
            b.pos.y += lift;
            // The previous render position moves too, so interpolation does not draw a jump.
            b.renderPrevPos.y += lift;
            // Keeps 30% of horizontal speed and 30% of spin.
            b.vel.set(b.vel.x * 0.3, -speed, b.vel.z * 0.3);
            b.angVel.mul(0.3);
        }
        // For 1.2 after this, checkSlams hands impacts to checkFallImpacts.
        this.fallUntil = now + 1.2;
        this.ragdoll.wake();
    }

    /** Assumed height of the fall behind this strike, in blocks. */
    private static double fallHeight(HitInfo hit) {
        // Without projectile speed, damage 7 gives a height of 10.
        return hit.projectileSpeed() > 0.0F
                ? FallCrash.gameHeight(hit.projectileSpeed()) : hit.damage() + 3.0;
    }

    /** Gravity from the config. */
    private static double gravity() {
        return BodyStream.gravity(VisceralConfig.CLIENT.gravity.get());
    }


    /**
     * Drives every attached bone toward its current rotation
     * relative to its parent.
     */
    void startTone() {
        if (this.rig == null) return;
        for (Bone b : this.rig.bones) {
            if (b.parent == null || b.isDetached()) continue;
            b.body.driveParent = b.parent.body;
            // Stores the child's rotation in its parent's frame (inverse parent rotation times
            // child rotation), so the drive holds the current pose.
            b.body.driveRel.set(b.parent.body.rot).conjugate().mul(b.body.rot);
        }
        // Sets strengths at once, as of creation time.
        updateTone(this.born);
    }

    /** Sets every bone's drive strength from the corpse's current state. */
    void updateTone(double now) {
        if (this.rig == null) return;
        double strength;
        // The checks run in priority order: iced goes fully slack, frozen is fully rigid.
        if (this.iced) {
            strength = 0.0;
        } else if (this.frozen) {
            strength = 1.0;
        } else if (now < this.toppleUntil) {
            strength = 0.02;
        } else if (now < this.crumpleUntil) {
            strength = 0.0;
        } else if (now < this.stumbleUntil) {
            strength = 0.6;
        } else if (this.knockdown && (!this.settled && !this.crippled || this.flung)) {
            strength = 0.02;
        } else if (this.knockdown) {
            // Once settled, gather ramps from 0 to 1 over the last 0.5 before knockdownEnd. At
            // 0.25 before the end, gather is 0.5 and strength is 0.1 + 0.1125 = 0.2125.
            double gather = this.settled
                    ? Math.max(0.0, Math.min(1.0, (now - (this.knockdownEnd - 0.5)) / 0.5)) : 0.0;
            strength = (Drowsy.sleepingBody(this.entity) ? 0.03 : 0.1) + 0.45 * gather * gather;
        } else {
            // A dead body's tone fades from 0.32 over 0.8 after creation or after the stumble. At
            // 0.4 in, t is 0.5 and strength is 0.08.
            double t = Math.max(0.0, 1.0 - (now - Math.max(this.born, this.stumbleUntil)) / 0.8);
            strength = 0.32 * t * t;
            // Stiffening holds the pose the body has when it starts.
            double stiff = stiffness(now);
            if (stiff > 0.0) {
                if (!this.stiffened) {
                    this.stiffened = true;
                    holdCurrentPose();
                }
                strength = Math.max(strength, 0.5 * stiff);
            }
        }
        // Undriven, detached, shattered or broken bones get zero drive.
        for (Bone b : this.rig.bones) {
            if (b.body.driveParent != null && !b.isDetached()
                    && !b.shattered && !this.broken.contains(b)) {
                b.body.driveStrength = strength;
            } else {
                b.body.driveStrength = 0.0;
            }
        }
    }

    /** Blood splats where gibs hit. */
    void debrisImpacts(double now) {
        Gibs.splatImpacts(this.gibs, Gibs.bloodOf(this.gore), now);
    }

    /**
     * Reacts to every body's last-step impact with landings, crashes,
     * crushes and bruises, then clears the impacts.
     */
    void checkSlams(double now, double threshold) {
        // The special materials take early exits; only the jelly branch clears impacts here.
        if (this.jelly) {
            Jelly.landed(this, now);
            for (RigidBody body : this.ragdoll.bodies) body.maxImpact = 0.0;
            return;
        }
        if (this.rubber) {
            bounced(now);
            return;
        }
        if (this.iced) {
            iceLanded(now);
            return;
        }
        impactSounds(now);
        Safe.run("heavy dust", () -> HeavyDust.landed(this, now));
        Safe.run("hard cracks", () -> HardCracks.landed(this, now));
        // touched is true if any body recorded an impact this step. Bones cannot rattle apart
        // within the first 0.15.
        if (this.rattle && !this.rattled && this.rig != null) {
            boolean touched = false;
            for (RigidBody body : this.ragdoll.bodies) touched |= body.maxImpact > 0.0;
            double stopped = this.rattleFall.landing(meanVelocity().y, touched, now);
            if (now - this.born > 0.15
                    && BoneRattle.breaks(stopped, VisceralConfig.CLIENT.destruction.get())) {
                rattleApart(now);
            }
        }
        // A frozen body shatters bones hit at 7 or more, using half the impact, and then skips
        // every crash and crush path.
        if (this.frozen && this.rig != null && now - this.born > 0.25) {
            // Frozen bodies shatter where they hit hard.
            for (Bone b : new ArrayList<>(this.rig.bones)) {
                if (!b.shattered && b.body.maxImpact >= 7.0) {
                    shatterIce(b, new Vector3d(0.0, 1.0, 0.0), b.body.maxImpact * 0.5, now);
                }
            }
            for (RigidBody body : this.ragdoll.bodies) body.maxImpact = 0.0;
            return;
        }
        if (now < this.crumpleUntil) {
            // Damp upward bounce while crumpling.
            for (RigidBody body : this.ragdoll.bodies) {
                // Halves upward speeds above 0.5.
                if (!body.disabled && body.vel.y > 0.5) body.vel.y *= 0.5;
            }
        }
        boolean falling = now < this.fallUntil;
        // During the fall window, only checkFallImpacts reacts to impacts.
        if (falling) {
            checkFallImpacts(now);
            trackDrop();
            return;
        }
        // The hardest ground strike becomes a crash, scaled by the drop.
        double drop = dropped();
        trackDrop();
        Bone landed = this.rig != null && now - this.born > 0.25 ? groundStrike() : null;
        if (landed != null) {
            crash(landed, Math.max(FallCrash.height(landed.body.maxImpact, gravity()), drop), now);
        }
        // For a living downed body, bones at or above the threshold are crushed, except armoured
        // ones and grounded ones after a crash. The hardest impact between 6 and the threshold is
        // kept for a bruise.
        if (this.knockdown && this.rig != null && now - this.born > 0.25 && this.entity.isAlive()) {
            if (ClientHooks.serverHasMod()) {
                reportSlams(now);
            }
            Bone hurt = null;
            for (Bone b : new ArrayList<>(this.rig.bones)) {
                double impact = b.body.maxImpact;
                // The negated comparison also treats a NaN impact as below the threshold.
                if (b.shattered || !(impact >= threshold) || armouredAt(b) || landed != null && onGround(b)) {
                    if (!b.shattered && impact > 6.0 && impact < threshold
                            && (hurt == null || impact > hurt.body.maxImpact)) {
                        hurt = b;
                    }
                    continue;
                }
                crush(b, new Vector3d(b.body.impactPoint), new Vector3d(b.body.impactNormal),
                        slideDir(b.body), impact, VoxelCarver.Tool.BLUNT, now);
            }
            // A bruise happens only when there was no crash, at least 0.4 after the last bruise,
            // and never on an armoured spot.
            if (hurt != null && landed == null && now - this.lastBruise >= 0.4 && !armouredAt(hurt)) {
                // Bruise the hardest contact below the slam threshold.
                this.lastBruise = now;
                bruise(hurt, new Vector3d(hurt.body.impactPoint),
                        new Vector3d(hurt.body.impactNormal), hurt.body.maxImpact);
            }
        }
        // Dead-body crushes are skipped for downed bodies, during the first 0.25, and within 0.3
        // of the last hit.
        if (this.rig == null || this.knockdown || now - this.born < 0.25
                || now - this.lastHitTime < 0.3) {
            for (RigidBody body : this.ragdoll.bodies) body.maxImpact = 0.0;
            return;
        }
        for (Bone b : new ArrayList<>(this.rig.bones)) {
            double impact = b.body.maxImpact;
            if (b.shattered || !(impact >= threshold) || landed != null && onGround(b)) continue;
            crush(b, new Vector3d(b.body.impactPoint), new Vector3d(b.body.impactNormal),
                    slideDir(b.body), impact, VoxelCarver.Tool.BLUNT, now);
        }
        // Clear the impacts.
        for (RigidBody body : this.ragdoll.bodies) body.maxImpact = 0.0;
    }

    /**
     * During a fall, the hardest bone strike ends it in a crash,
     * using the largest of the fall height, the drop and the
     * height the impact implies.
     */
    private void checkFallImpacts(double now) {
        // The hardest live bone ends the fall if it struck at 3 or more. Impacts are cleared
        // either way.
        if (this.rig == null) return;
        Bone hardest = null;
        for (Bone b : this.rig.bones) {
            if (!b.shattered && !b.body.disabled
                    && (hardest == null || b.body.maxImpact > hardest.body.maxImpact)) {
                hardest = b;
            }
        }
        if (hardest != null && hardest.body.maxImpact >= 3.0) {
            // A fall height of 6, a drop of 2 and an impact-implied 4 crash at 6.
            crash(hardest, Math.max(Math.max(this.fallHeight, dropped()),
                    FallCrash.height(hardest.body.maxImpact, gravity())), now);
        }
        for (RigidBody body : this.ragdoll.bodies) body.maxImpact = 0.0;
    }

    /** Root height the current drop started from; NaN when none. */
    private double dropFrom = Double.NaN;

    private double dropped() {
        // Distance the root now sits below the drop start, clamped at 0. It is 0 without a rig or
        // a drop.
        return this.rig != null && !Double.isNaN(this.dropFrom)
                ? Math.max(0.0, this.dropFrom - this.rig.root.body.pos.y) : 0.0;
    }

}
