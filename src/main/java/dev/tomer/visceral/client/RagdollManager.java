/*
 * Keeps every client-side ragdoll: whole bodies (Corpse), each mapped to its mob, and loose gib
 * piles (Loose), each with its own debris ragdoll. Network and hook events come in through the on*
 * methods: deaths, hits, knockdowns, crippling, revives, explosions and slime bursts. These either
 * build a body with create and register it through add, which also enforces the corpse cap, or
 * break the mob into gibs through burst. frame() runs every render frame and feeds a fixed-step
 * accumulator into stepAll, which steps bodies nearest the camera first under a time budget with
 * distance LOD. tick() runs every game tick: it drains queued bodies, ages, burns and removes
 * bodies, and spawns flies. One shared instance holds per-call hit state (currentGore, decided,
 * own), which is always reset in finally blocks.
 */
package dev.tomer.visceral.client;

import static dev.tomer.visceral.config.VisceralConfig.CLIENT;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.adapt.AdjustmentStore;
import dev.tomer.visceral.adapt.Adjustments;
import dev.tomer.visceral.adapt.MobBlacklist;
import dev.tomer.visceral.blood.SprayPlan;
import dev.tomer.visceral.chem.Liquid;
import dev.tomer.visceral.chem.MaterialForm;
import dev.tomer.visceral.chem.MaterialForms;
import dev.tomer.visceral.client.data.RagdollProfile;
import dev.tomer.visceral.client.data.RagdollProfiles;
import dev.tomer.visceral.client.gore.BoneShapes;
import dev.tomer.visceral.client.gore.DecalManager;
import dev.tomer.visceral.client.gore.Gibs;
import dev.tomer.visceral.client.gore.GoreEffects;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.gore.GoreMaterials;
import dev.tomer.visceral.client.gore.SlashFx;
import dev.tomer.visceral.client.gore.VoxelCarver;
import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.client.skeleton.PoseSnapshot;
import dev.tomer.visceral.client.skeleton.Rig;
import dev.tomer.visceral.client.skeleton.SkeletonBuilder;
import dev.tomer.visceral.combat.Armor;
import dev.tomer.visceral.combat.BodyPlans;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.compat.create.CreateClientBridge;
import dev.tomer.visceral.compat.create.CreateCompat;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.BluntMath;
import dev.tomer.visceral.hit.Crippled;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.ImpulseCurve;
import dev.tomer.visceral.hit.KnockdownLog;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.hit.LegCrawl;
import dev.tomer.visceral.hit.MobGrabs;
import dev.tomer.visceral.hit.OwnCorpses;
import dev.tomer.visceral.hit.PartHint;
import dev.tomer.visceral.hit.SlimeSplit;
import dev.tomer.visceral.hit.Stoning;
import dev.tomer.visceral.net.BodyHandledPacket;
import dev.tomer.visceral.physics.GiantRagdoll;
import dev.tomer.visceral.physics.Ragdoll;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.physics.SolverSettings;
import dev.tomer.visceral.physics.StartClear;
import dev.tomer.visceral.physics.XpbdSolver;
import dev.tomer.visceral.platform.Dims;
import dev.tomer.visceral.platform.Entities;
import dev.tomer.visceral.platform.Particles;
import dev.tomer.visceral.platform.Rays;
import dev.tomer.visceral.size.BodySize;
import dev.tomer.visceral.sync.FollowMath;
import dev.tomer.visceral.sync.Rules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3d;
import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;

/** Client-side owner of every ragdoll body, gib pile and physics step. */
public final class RagdollManager {

    /**
     * The one shared manager; every hook and network handler reaches it through get(), so all
     * bodies, queues and solver settings live in this single object.
     */
    private static final RagdollManager INSTANCE = new RagdollManager();

    /** Hard cap on catch-up steps per frame, so a stall cannot spiral into more stalls. */
    private static final int MAX_STEPS_PER_FRAME = 4;

    /** Entity types whose rig failed to build; each is logged once. */
    private static final Set<EntityType<?>> BUILD_FAILED = Collections.synchronizedSet(new HashSet<>());

    /**
     * Every whole body, sorted by camera distance in frame() whenever a step will run, so list
     * order is near-to-far during stepAll. Entries leave through it.remove or corpses.remove
     * followed by remove(), which also unmaps them.
     */
    final List<Corpse> corpses = new ArrayList<>();

    private static final double LOOSE_SECONDS = 12.0;

    /**
     * A pile of gibs with no mob behind it, simulated in its own debris ragdoll. It is dropped by
     * tick() once fade(now) reaches 1, or by addLoose when the pile count passes 56.
     */
    static final class Loose {
        /**
         * Rigid bodies of the pieces. When a corpse hands over its pieces, this is the corpse's
         * own debris ragdoll, so the gibs keep flying with the same bodies and velocities.
         */
        final Ragdoll debris;
        final List<Gibs.Gib> gibs = new ArrayList<>();
        /**
         * Creation time on the RenderState clock; fade measures age from it.
         */
        final double born;
        /** Char shown on the pieces, set for burst creepers. */
        float charLevel;
        /** Blood used when the pieces splat. */
        int blood = -1;
        /** When this pile was pushed to fade out, or {@code -1} while it lives its full time. */
        double fadeFrom = -1;
        /**
         * Optional after-step hook run by stepAll after each solver step of this pile; null means
         * nothing extra runs.
         */
        @Nullable SlimeSlump slump;
        /**
         * Optional splat hook run after each step with the pile's blood value; null skips it.
         */
        @Nullable SlimeSplats splats;
        /**
         * A positive value overrides the pile's lifetime; at -1 the lifetime comes from the config
         * with a 12-second floor.
         */
        double life = -1;
        int tint = 0xFFFFFF;
        /** Sand death mark near the pile, or {@code -1}. */
        int sandman = -1;

        /**
         * The pile's fade progress, worked out by BodyFeel from its age, its lifetime and how long
         * ago it was pushed out. Example: life -1 and a configured corpse lifetime of 8 s give
         * max(12, 8) = 12 s. A pile never pushed out passes -1 as its pushed age.
         */
        double fade(double now) {
            return BodyFeel.looseFade(now - born,
                    life > 0 ? life : Math.max(LOOSE_SECONDS, CLIENT.corpseLifetimeSeconds.get()),
                    fadeFrom < 0 ? -1 : now - fadeFrom);
        }
        /** Step time owed to this pile while it was skipped for distance. */
        double lodOwed;
        /**
         * Starts a pile with a fresh, empty ragdoll for the gibs to live in.
         */
        Loose(double born) { this(born, new Ragdoll()); }
        /**
         * Starts a pile on an existing ragdoll, used when a corpse's debris outlives the corpse.
         */
        Loose(double born, Ragdoll debris) { this.born = born; this.debris = debris; }
    }

    /** Loose gib piles; whole bodies are {@link Corpse}s. */
    final List<Loose> loose = new ArrayList<>();

    /** Bodies by entity, held weakly. */
    private final Map<LivingEntity, Corpse> byEntity = EntityMaps.weakIdentity();

    /**
     * Looks up the body for the mob and returns it only if that body still names this exact
     * entity; any other mapped body yields null.
     */
    @Nullable
    private Corpse bodyOf(LivingEntity entity) {
        Corpse c = byEntity.get(entity);
        return c != null && c.entity == entity ? c : null;
    }

    /** The body this mod holds for that mob, if any. */
    @Nullable
    public Corpse corpseOf(Entity entity) {
        // Non-living entities never have a body, so they get null without a map lookup.
        return entity instanceof LivingEntity e ? bodyOf(e) : null;
    }

    static final int MAX_WAITING_BODIES = 128;
    /**
     * Queued body requests older than this many seconds are dropped by drainNewBodies instead of
     * being built late.
     */
    static final double MOST_WAIT_SECONDS = 3.0;

    /**
     * A body waiting for a tick's budget. {@code death} tells whether the body goes down dead
     * or only falls for {@code seconds}.
     */
    private record Pending(LivingEntity entity, boolean death, double seconds, double asked) {}

    /**
     * Spreads new death and knockdown bodies over ticks: when admit declines a request it waits
     * here, and drainNewBodies builds up to the per-tick limit on later ticks. Requests for
     * players never go through it.
     */
    private final SpreadQueue<Pending> newBodies = new SpreadQueue<>(MAX_WAITING_BODIES);

    /** A recent kill shot, what part and when, for the next corpse from that entity. */
    private record Shot(PartHint part, double time) {}

    /**
     * Kill-shot hints by entity id. deathBody consumes one when it is under a second old; tick()
     * drops any older than two seconds.
     */
    private final Map<Integer, Shot> headshots = new HashMap<>();

    /**
     * One solver steps every corpse, debris pile, hit-reaction rig and gel in turn, each time with
     * whichever settings object fits that body.
     */
    private final XpbdSolver solver = new XpbdSolver();
    /**
     * Base settings, refreshed from the config at the start of every stepping frame; the other
     * settings objects copy gravity, substeps and friction from it.
     */
    private final SolverSettings settings = new SolverSettings();
    /**
     * Used for gib and debris ragdolls. Friction is copied each frame, gravity and substeps are
     * set just before each debris step, and self-collision stays off.
     */
    private final SolverSettings debrisSettings = new SolverSettings();

    /** Settings for the live hit-reaction rigs. */
    private final SolverSettings activeSettings = new SolverSettings();

    /** Hard cap on gib bodies on screen at once. */
    public static final int MAX_GIBS = 700;

    /** Base slam speed for block damage, divided by the destruction setting. */
    private static final double SLAM_SPEED = 13.0;

    /**
     * Block collision source shared by every step. It is pointed at the current level each frame
     * and in startClear, and setBodies chooses which ragdolls also count as obstacles.
     */
    private final BlockCollisionWorld world = new BlockCollisionWorld();

    /**
     * Simulated time not yet stepped, in seconds. It grows by the scaled frame time and shrinks by
     * one step each loop; clear() and an empty scene reset it.
     */
    private double accumulator;
    /**
     * -1 marks that no frame has run yet, so the first frame adds no time.
     */
    private double lastFrameTime = -1;

    /** Interpolation factor for rendering, in [0, 1]. */
    public double alpha;

    /**
     * Global simulation speed; frame() multiplies it with the kill-moment and hit-hold scales.
     */
    public double timeScale = 1.0;

    /** Counters for the debug screen. */
    public double lastSolveMs;
    /**
     * Awake bodies that were stepped in the last stepAll, for the debug screen.
     */
    public int lastActive;
    /**
     * Rigid bodies across all valid corpses in the last stepAll.
     */
    public int lastBodies;
    /**
     * Corpses found dormant in the last stepAll.
     */
    public int lastDormant;
    /**
     * Counts stepAll calls; dormant bodies use it to spread their occasional look-around over
     * steps.
     */
    private long stepCount;
    /**
     * Counts ticks; the new-body queue uses it to meter admissions, and the bump check uses it to
     * spread bodies over ticks.
     */
    private long tickCount;

    /**
     * Private so the single INSTANCE is the only manager.
     */
    private RagdollManager() {
    }

    public static RagdollManager get() {
        return INSTANCE;
    }

    /**
     * Registers a gib pile and ages out older ones. Empty piles are discarded at once, and the
     * sand-mark lookup reads the first gib, so at least one is required.
     */
    void addLoose(Loose l) {
        if (l.gibs.isEmpty()) return;
        // A sand death close to the first piece marks the pile.
        l.sandman = SandKitClient.sandMarkNear(l.gibs.get(0).body.pos.x,
                l.gibs.get(0).body.pos.y, l.gibs.get(0).body.pos.z, RenderState.now());
        // The new pile joins at the end, so the list runs oldest to newest.
        loose.add(l);
        // Only the forty newest piles live out their time; older ones start fading.
        double now = RenderState.now();
        // Counts piles still living their full time; piles already fading are not counted.
        int live = 0;
        // Walks newest to oldest so the newest forty keep their time. Example: with 45 unfaded
        // piles, the five oldest get fadeFrom set to now and begin to fade.
        for (int i = loose.size() - 1; i >= 0; i--) {
            Loose o = loose.get(i);
            if (o.fadeFrom < 0 && ++live > 40) o.fadeFrom = now;
        }
        // Hard cap: past it the oldest piles go at once.
        while (loose.size() > 56) loose.remove(0);
    }

    /** Gib bodies on screen, for the debug line and HUD. */
    public int gibCount() {
        // Counts gibs in loose piles and on corpses together; burst and shredCreepers compare this
        // with MAX_GIBS before making more.
        int n = 0;
        for (Loose l : loose) n += l.gibs.size();
        for (Corpse c : corpses) n += c.gibs.size();
        return n;
    }

    /** Corpses the render loop should draw. */
    public List<Corpse> corpses() { return corpses; }

    /** A bleeding corpse whose mob now has another blood colour takes it. */
    void recolourBodies() {
        // Only bleeding bodies with a live entity are checked. The colour is swapped only when the
        // new material also bleeds and is of the same kind, so a body never turns into another
        // kind of gore.
        for (Corpse c : corpses) {
            if (c.entity == null || c.gore == null || !c.gore.bleeds()) continue;
            GoreMaterial now = GoreMaterials.forEntity(c.entity, RagdollProfiles.forType(c.entity.getType()));
            if (now.bleeds() && now.kind() == c.gore.kind() && now.color() != c.gore.color())
                c.gore = c.gore.withColor(now.color());
        }
    }

    /** Mobs that just burst, and when. */
    private final Map<LivingEntity, Double> burst = EntityMaps.weakIdentity();

    private static final double HANDLED_KEPT = 60.0;

    /** Whether the vanilla render of this entity is hidden behind a body or a burst. */
    public boolean hides(Entity entity) {
        // The burst map is only consulted for living entities, and an empty map skips the lookup
        // altogether.
        Double burstAt = burst.isEmpty() || !(entity instanceof LivingEntity l) ? null : burst.get(l);
        if (burstAt != null) {
            // While the burst still hides the mob the vanilla render stays off; once it no longer
            // does, the stale entry is dropped so later calls skip it.
            if (HideKey.burstHides(entity.isAlive(), entity.isRemoved(),
                    RenderState.now() - burstAt)) return true;
            burst.remove((LivingEntity) entity);
        }
        Corpse c = corpseOf(entity);
        // A downed mob is drawn as its body.
        if (c != null && c.knockdown && !c.invalid) return true;
        // A dead-body corpse hides the mob only while it is held, or once the mob is dead or
        // removed; an invalid body never hides anything.
        return c != null && !c.knockdown && !c.invalid
                && (c.held || !c.entity.isAlive() || c.entity.isRemoved());
    }

    /** What a death looks like, unless the mob settles its own. */
    void onDeath(LivingEntity entity) {
        // Decides what a death looks like. Blacklisted, self-handled or stoned mobs are left
        // alone, and nothing happens with ragdolls off, or for players when player ragdolls are
        // off.
        if (leftAlone(entity)) return;
        HitFeel.onDeath(entity);
        VisceralConfig.Client cfg = CLIENT;
        if (!cfg.ragdollsEnabled.get() || (entity instanceof Player && !cfg.playerRagdolls.get())) return;
        // Any live hit-reaction rig for the mob is dropped first, so it never shows alongside the
        // body made below.
        ActiveRagdolls.remove(entity);
        // A slime that already burst leaves no second body.
        if (entity instanceof Slime && burst.containsKey(entity)) {
            Corpse down = bodyOf(entity);
            if (down != null) { corpses.remove(down); remove(down); }
            LivingGels.forget(entity);
            return;
        }
        // A splitting jelly mob goes to pieces instead of leaving a body.
        if (SlimeSplit.splits(entity)
                && RagdollProfiles.forType(entity.getType()).mode == RagdollProfile.Mode.JELLY) {
            Corpse down = bodyOf(entity);
            Vector3d at = null;
            // The body is removed before the pieces are made, so only the pieces remain for this
            // mob.
            if (down != null) { at = new Vector3d(down.mainBody().pos); corpses.remove(down); remove(down); }
            double deadAt = RenderState.now();
            // SlimeSacs gets the old body's offset from the mob's box centre. Example: a body
            // centred at y 64.3 on a mob at y 64.0 with height 0.5 gives a y offset of 0.05. When
            // the sacs take over, the mob is only marked burst.
            if (SlimeSacs.begin(entity, at == null ? null : new Vector3d(at).sub(
                    entity.getX(), entity.getY() + entity.getBbHeight() * 0.5, entity.getZ()), deadAt)) {
                burst.put(entity, deadAt);
                return;
            }
            // Without sacs, the mob falls back to a plain gib burst at the old body's spot.
            burst(entity, RagdollProfiles.forType(entity.getType()), deadAt, at);
            return;
        }
        // A mob that already has a body does not get a second one.
        Corpse existing = bodyOf(entity);
        if (existing != null) {
            // The knockdown body becomes the corpse in place, and then gets the same setup a fresh
            // corpse would: gel, rattle, char, lost limbs, stuck projectiles, wounds and
            // chemistry.
            if (existing.knockdown) {
                // It died while down: the lying body becomes the corpse.
                double now = RenderState.now();
                existing.becomeCorpse();
                if (existing.jelly) Safe.run("slime gel", () -> Jelly.makeGel(existing, now));
                existing.rattle = rattles(entity, existing);
                existing.charred = Math.max(existing.charred, Burns.level(entity));
                LostLimbs.applyToCorpse(entity, existing);
                StuckProjectiles.onCorpseCreated(entity, existing, now);
                LivingWounds.transferToCorpse(entity, existing);
                ClientChem.onCorpseCreated(existing);
                // A blow still in the cache killed it: show the wound it was dealt.
                ImpactCache.Impact impact = ImpactCache.latest(entity.getId(), now, 1.0);
                if (impact != null) {
                    replay(impact, () -> existing.applyHit(impact.hit(),
                            deltaV(impact.hit()), true, now));
                    KillMoment.onKill(impact.hit(), impact.local(), now);
                }
            }
            // An existing non-knockdown body is already a corpse, so nothing more is done.
            return;
        }
        RagdollProfile profile = RagdollProfiles.forType(entity.getType());
        // Mobs drawn by the vanilla renderer, or whose adjustments say they die their own way, get
        // no body.
        if (profile.mode == RagdollProfile.Mode.VANILLA || ownDeath(entity.getType())) return;
        // Mobs past this tick's budget wait in the queue; players never do.
        if (!(entity instanceof Player) && !newBodies.admit(
                new Pending(entity, true, 0, RenderState.now()),
                tickCount, CLIENT.maxNewBodiesPerTick.get())) return;
        // Past every check and admission, the body is built now.
        deathBody(entity, profile);
    }

    /** The death itself, past admission and the spread queue. */
    private void deathBody(LivingEntity entity, RagdollProfile profile) {
        // Builds the death body. It is called directly from onDeath or later from drainNewBodies,
        // which repeats the checks first.
        double now = RenderState.now();
        // Burst-mode mobs go straight to gibs and leave no corpse.
        if (profile.mode == RagdollProfile.Mode.BURST) {
            burst(entity, profile, now);
            return;
        }
        // create returns null only for a rigless body with a near-zero box, in which case no
        // corpse appears.
        Corpse corpse = create(entity, profile, now);
        if (corpse == null) return;
        if (corpse.jelly) Safe.run("slime gel", () -> Jelly.makeGel(corpse, now));
        corpse.rattle = rattles(entity, corpse);
        // Endermen dissolve instead of rotting.
        if (entity instanceof EnderMan) corpse.dissolve = true;
        // A fully frozen mob's body starts frozen, and every later motion start below requires it
        // not to be.
        if (entity.isFullyFrozen()) corpse.freeze();
        LostLimbs.applyToCorpse(entity, corpse);
        StuckProjectiles.onCorpseCreated(entity, corpse, now);
        // It had these wounds before it died; the corpse shows the same ones.
        LivingWounds.transferToCorpse(entity, corpse);
        // Carry the killing blow's own force.
        ImpactCache.Impact impact = ImpactCache.latest(entity.getId(), now, 1.0);
        // Only a rigged, unfrozen body on the ground may topple. The push direction is the killing
        // hit's horizontal direction, or a zero vector when no hit is cached.
        boolean toppled = corpse.rig != null && !entity.isFullyFrozen() && entity.onGround()
                && corpse.startTopple(impact == null ? new Vector3d()
                                : new Vector3d(impact.hit().direction().x, 0, impact.hit().direction().z),
                        now);
        if (impact != null) {
            HitInfo hit = impact.hit();
            // A kill shot the server marked decides which part the killing wound goes to.
            Shot shot = headshots.remove(entity.getId());
            if (shot != null && now - shot.time() < 1.0) hit = hit.withHint(shot.part());
            // An effectively final copy of the hit, needed by the replay lambda.
            HitInfo killing = hit;
            replay(impact, () -> corpse.applyHit(killing, deltaV(killing), true, now));
            // If the weapon drags the body, that takes the place of a stumble.
            boolean dragged = WeaponDragging.start(corpse, hit, deltaV(hit), now);
            // A stumble needs a ray hit, a rigged, unfrozen body on the ground with at least two
            // whole, attached legs, and a 60% roll. A toppled or dragged body never stumbles.
            if (!dragged && !toppled && CLIENT.dyingStumble.get() && hit.kind().isRay()
                    && corpse.rig != null && !entity.isFullyFrozen() && entity.onGround()
                    && countLegs(corpse) >= 2 && level().random.nextFloat() < 0.6f) {
                corpse.startStumble(new Vector3d(
                        hit.direction().x, hit.direction().y, hit.direction().z), now);
            }
            KillMoment.onKill(hit, impact.local(), now);
        }
        // Crumpling uses the same leg and ground rules but also works without a cached hit;
        // BodyFeel decides from the hit, or from null.
        if (!toppled && CLIENT.dyingStumble.get() && BodyFeel.crumples(impact == null ? null : impact.hit())
                && corpse.rig != null && !entity.isFullyFrozen() && entity.onGround()
                && countLegs(corpse) >= 2) {
            BodyFeel.crumple(corpse, entity);
        }
        Twitches.setCause(corpse, impact == null ? null : impact.hit(), entity);
        // Registered only after its setup; add then sets buoyancy and applies the corpse cap.
        add(corpse);
        // Fire gives at least 0.3 char, and the burns tracker can raise it further.
        if (entity.isOnFire()) corpse.charred = 0.3f;
        corpse.charred = Math.max(corpse.charred, Burns.level(entity));
    }

    /** A slime burst apart: its old body goes and the pieces take its place. */
    void slimeBurst(Slime entity, long seed, int alive, Vector3d force) {
        RagdollProfile profile = RagdollProfiles.forType(entity.getType());
        if (!CLIENT.ragdollsEnabled.get() || profile.mode == RagdollProfile.Mode.VANILLA
                || ownDeath(entity.getType()) || leftAlone(entity)) return;
        double now = RenderState.now();
        ActiveRagdolls.remove(entity);
        Corpse down = bodyOf(entity);
        // The old body's position is kept only to place the pieces.
        Vector3d at = null;
        if (down != null) {
            at = new Vector3d(down.mainBody().pos);
            corpses.remove(down);
            remove(down);
        }
        // The mob is marked burst before the pieces exist, so hides() stops the vanilla render
        // even if SlimeBursts does nothing.
        burst.put(entity, now);
        // When SlimeBursts declines, the mob breaks into plain gibs instead.
        if (!SlimeBursts.burst(entity, seed, alive, force, at, now))
            burst(entity, profile, now, at);
    }

    /** Hides the mob as if it had burst, without any pieces. */
    void hideBurst(LivingEntity entity, double now) {
        // Only the burst mark is set; hides() then keeps the mob hidden for as long as HideKey
        // allows.
        burst.put(entity, now);
    }

    /** The whole body breaks apart into gibs; jelly bodies just go. */
    void breakWhole(Corpse c, double now) {
        // The body is marked invalid so tick() removes it; non-jelly bodies leave gibs at the
        // body's centre.
        c.invalid = true;
        if (!c.jelly) burst(c.entity, c.profile, now, new Vector3d(c.mainBody().pos));
    }

    /**
     * Bursts at the mob's own box centre.
     */
    private void burst(LivingEntity entity, RagdollProfile profile, double now) {
        burst(entity, profile, now, null);
    }

    /**
     * Sprays gore, leaves a ground pool and shatters the mob's posed model into a flying gib pile.
     * Everything after the pool needs a pose, gibs enabled and room under MAX_GIBS.
     */
    private void burst(LivingEntity entity, RagdollProfile profile, double now, @Nullable Vector3d at) {
        GoreMaterial gore = GoreMaterials.forEntity(entity, profile);
        Vector3d origin = new Vector3d(entity.getX(), entity.getY(), entity.getZ());
        PoseSnapshot cur = null;
        // A recent watched pose is preferred; only without one is a fresh pose captured at partial
        // tick 1.
        PoseSnapshot[] recent = PoseWatch.recent(entity, origin, now);
        if (recent != null) cur = recent[0];
        if (cur == null) cur = PoseCapture.capture(entity, 1.0f, origin, now);
        // The mob is hidden from now on, even if no gibs can be made.
        burst.put(entity, now);
        // The box width sets effect sizes, with a 0.3 floor for tiny mobs.
        double size = Math.max(0.3, entity.getBbWidth());
        Vec3 standing = entity.getBoundingBox().getCenter();
        // Burst from where the old body lay, if there was one.
        Vec3 centre = at != null ? new Vec3(at.x, at.y, at.z) : standing;
        // Particle count and spread grow with width. Example: width 0.6 gives 14 + 13.2 = 27
        // particles and a spread of 0.25 + 0.072 = 0.322.
        GoreEffects.burst(centre, gore, (int) (14 + size * 22), 0.25 + size * 0.12);
        // A pool on the ground under the burst.
        Minecraft mc = Minecraft.getInstance();
        // The pool ray runs 3 blocks down from 0.2 above the centre, ignores fluids and only
        // counts a top face. The pool grows with width, up to 3; a 0.6-wide mob gets 0.96.
        if (mc.level != null && gore.decals()) {
            Vec3 from = centre.add(0, 0.2, 0);
            BlockHitResult hit = mc.level.clip(Rays.noEntity(from, from.add(0, -3, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE));
            if (hit.getType() == HitResult.Type.BLOCK && hit.getDirection() == Direction.UP)
                DecalManager.addPool(hit.getLocation(), (float) Math.min(3.0, size * 1.6), gore.color(), now);
        }
        // Past this point only gibs remain, so the cheap effects above always play.
        if (cur == null || !CLIENT.gibs.get() || gibCount() > MAX_GIBS) return;
        ResourceLocation texture = MobTextures.drawnWith(entity);
        Loose loose = new Loose(now);
        loose.blood = Gibs.bloodOf(gore);
        // Pieces per part grow with width between 3 and 10. Examples: width 0.6 gives 3 (the
        // floor), width 1.5 gives 7, width 3 reaches the cap of 10.
        int budget = (int) Math.max(3, Math.min(10, size * 5));
        // A blob has no parts to shatter: the sacs take it apart instead.
        if (cur.info.blob) {
            SlimeSacs.comeApart(entity, at == null ? null : new Vector3d(
                    centre.x - standing.x, centre.y - standing.y, centre.z - standing.z), now);
            return;
        }
        // Skips parts with no matrix, no bounds, hidden parts and parts that follow another part,
        // so each visible shape shatters once.
        for (Object part : cur.info.all) {
            Matrix4f w = cur.parts.get(part);
            if (w == null || cur.info.bounds(part) == null || !cur.info.isShown(part)
                    || cur.info.followerOf.containsKey(part)) continue;
            loose.gibs.addAll(Gibs.shatter(loose.debris, cur.info, part, w, origin, texture,
                    gore.bleeds(), budget));
        }
        Random random = new Random();
        // Delta movement is per tick, so multiplying by 20 gives blocks per second for the gibs.
        Vec3 motion = entity.getDeltaMovement().scale(20.0);
        for (Gibs.Gib g : loose.gibs) {
            // Each gib flies away from a point below the centre by 0.3 of the width, so the spray
            // leans upward.
            Vector3d out = new Vector3d(g.body.pos).sub(centre.x, centre.y - size * 0.3, centre.z);
            // A gib sitting right on that point gets a random, upward-leaning direction instead of
            // a zero vector.
            if (out.lengthSquared() < 1e-6) out.set(random.nextGaussian(), 1, random.nextGaussian());
            out.normalize();
            // Example: width 0.6 gives 2.5 + 1.5 = 4.0 blocks per second plus up to 2 more at
            // random, then the mob's motion and 1.5 upward are added.
            double speed = 2.5 + size * 2.5 + random.nextDouble() * 2.0;
            g.body.vel.set(out).mul(speed).add(motion.x, motion.y + 1.5, motion.z);
            g.body.angVel.set(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()).mul(8.0);
            if (g.goo == null) Gibs.material(g, gore);   // the shatter's own verdicts stand
        }
        // The pile is woken so its first step moves it even if the debris started asleep.
        loose.debris.wake();
        addLoose(loose);
    }

    /** The creeper that set off this explosion blows apart into charred gibs. */
    private void shredCreepers(Vec3 center, float power, double now) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !CLIENT.gibs.get() || gibCount() > MAX_GIBS) return;
        // Only the swollen creeper nearest the blast centre is the one that went off.
        double nearest = 1;
        Creeper wentOff = null;
        // Creepers are searched in a box reaching 1.5 blocks from the blast centre.
        List<Creeper> near = mc.level.getEntitiesOfClass(Creeper.class, new AABB(center, center).inflate(1.5));
        for (Creeper creeper : near) {
            double d = creeper.position().add(0, creeper.getBbHeight() * 0.0625, 0)
                    .distanceToSqr(center);
            // Creepers already burst, or not swollen to at least 0.8, are not the one that went
            // off; the nearest remaining one wins.
            if (burst.containsKey(creeper) || creeper.getSwelling(1f) < 0.8f || d > nearest) continue;
            nearest = d;
            wentOff = creeper;
        }
        // If none qualified, wentOff stays null and this loop does nothing.
        for (Creeper creeper : near) {
            if (creeper != wentOff) continue;
            Vector3d origin = new Vector3d(creeper.getX(), creeper.getY(), creeper.getZ());
            PoseSnapshot cur = PoseWatch.latest(creeper, origin, now);
            if (cur == null) cur = PoseCapture.capture(creeper, 1f, origin, now);
            // The creeper is marked burst even without a pose, so it is hidden either way.
            burst.put(creeper, now);
            if (cur == null) continue;
            ResourceLocation texture = MobTextures.drawnWith(creeper);
            Loose loose = new Loose(now);
            // Pieces are drawn charred, and every part shatters with blood and at most 4 pieces.
            loose.charLevel = 0.65f;
            for (Object part : cur.info.all) {
                Matrix4f w = cur.parts.get(part);
                if (w == null || cur.info.bounds(part) == null || !cur.info.isShown(part)
                        || cur.info.followerOf.containsKey(part)) continue;
                loose.gibs.addAll(Gibs.shatter(loose.debris, cur.info, part, w, origin, texture, true, 4));
            }
            Random random = new Random();
            for (Gibs.Gib g : loose.gibs) {
                Vector3d out = new Vector3d(g.body.pos).sub(center.x, center.y - 0.5, center.z);
                if (out.lengthSquared() < 1e-6) out.set(random.nextGaussian(), 1, random.nextGaussian());
                // Gibs fly out from half a block below the blast. Example: power 3 gives 6 + 9 =
                // 15 blocks per second plus up to 4 more at random.
                out.normalize().mul(6.0f + power * 3.0f + random.nextDouble() * 4.0);
                g.body.vel.set(out);
                // Creeper gibs spin faster than burst gibs, scaled by 15 rather than 8.
                g.body.angVel.set(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()).mul(15.0);
            }
            loose.debris.wake();
            addLoose(loose);
        }
    }

    /** Entities moving through a lying body push its parts. */
    private void entitiesHitCorpses(double now) {
        ClientLevel level = level();
        if (level == null || corpses.isEmpty() || Minecraft.getInstance().isPaused()) return;
        for (Corpse c : corpses) {
            // Skips invalid and knockdown bodies, bodies BodyCost does not bump this tick, and
            // bodies more than 48 blocks from the camera.
            if (c.invalid || c.knockdown || !BodyCost.bumpsNow(c.dormant, tickCount, c.entity.getId())
                    || c.mainBody().pos.distanceSquared(RenderState.cam) > 48 * 48) continue;
            double[] b = c.ragdoll.bounds();
            // The bounds array is read as min x, y, z then max x, y, z, and grown by 0.2 so near
            // misses are checked too.
            AABB area = new AABB(b[0], b[1], b[2], b[3], b[4], b[5]).inflate(0.2);
            for (Entity e : level.getEntities(c.entity, area, x -> BodyBumps.bumps(x, c.entity))) {
                // Position change since the last tick, times 20, gives the entity's speed in
                // blocks per second.
                Vec3 v = new Vec3(e.getX() - e.xo, e.getY() - e.yo, e.getZ() - e.zo).scale(20.0);
                double speed = v.length();
                if (!BodyBumps.moving(speed)) continue;
                AABB eb = e.getBoundingBox();
                boolean falling = e instanceof FallingBlockEntity;
                // Falling blocks are heavy; a creature's mass goes by its box.
                double eMass = falling ? 1000 : Math.max(20, eb.getXsize() * eb.getYsize()
                        * eb.getZsize() * 600);
                for (RigidBody body : c.ragdoll.bodies) {
                    if (body.disabled) continue;
                    // The point of the entity's box closest to the part's centre; a part within
                    // 0.05 of it is in contact.
                    Vector3d near = new Vector3d(Math.max(eb.minX, Math.min(eb.maxX, body.pos.x)),
                            Math.max(eb.minY, Math.min(eb.maxY, body.pos.y)),
                            Math.max(eb.minZ, Math.min(eb.maxZ, body.pos.z)));
                    if (body.distanceTo(near) > 0.05) continue;
                    Vector3d rel = new Vector3d(v.x, v.y, v.z).sub(body.vel);
                    // Closing speeds under 0.5 are ignored, so resting contact adds no impulse.
                    if (rel.length() < 0.5) continue;
                    // Split by mass.
                    double share = eMass / (eMass + body.mass);
                    body.applyImpulse(near, rel.mul(share * 0.8 * body.mass));
                    c.ragdoll.wake();
                    // A falling block crushes the limb it lands on.
                    if (falling && -v.y > 4.0 && c.rig != null) {
                        Bone bone = c.rig.boneOf(body);
                        if (bone != null) c.crush(bone, near, new Vector3d(0, -1, 0),
                                new Vector3d(0, 0.3, 0), -v.y * 1.6, VoxelCarver.Tool.BLUNT, now);
                    }
                }
            }
        }
    }

    /**
     * Counts leg bones that are neither shattered nor detached. It reads c.rig directly, so every
     * caller first checks the rig is not null.
     */
    private static int countLegs(Corpse c) {
        int n = 0;
        for (Bone b : c.rig.bones)
            if (b.role == Bone.Role.LEG && !b.shattered && !b.isDetached()) n++;
        return n;
    }

    private static ClientLevel level() {
        return Minecraft.getInstance().level;
    }

    /** A body rattles as bones: the mob is a skeleton, or its gore is bone. */
    static boolean rattles(LivingEntity entity, Corpse corpse) {
        return corpse.rig != null
                && (entity instanceof AbstractSkeleton || BoneShapes.isSkeleton(corpse.gore));
    }

    /** The server told us a hit was lethal and where it was: keep that. */
    public void markKillShot(int entityId, boolean headshot) {
        headshots.put(entityId, new Shot(headshot ? PartHint.HEAD : PartHint.BODY, RenderState.now()));
    }

    /** A body built on the spot for a preview. */
    @Nullable
    Corpse createPreview(LivingEntity entity, double now) {
        Corpse corpse = create(entity, RagdollProfiles.forType(entity.getType()), now);
        if (corpse != null) {
            corpse.preview = true;
            corpse.startTone();
        }
        return corpse;
    }

    /**
     * Builds a local body from the mob and hits it, for debugging. {@code push} sets the
     * shot's direction and strength.
     */
    public boolean spawnDebug(LivingEntity entity, Vec3 push) {
        double now = RenderState.now();
        Corpse corpse = create(entity, RagdollProfiles.forType(entity.getType()), now);
        if (corpse == null) return false;
        corpse.localOnly = true;
        // A near-zero push falls back to a shot along +z.
        Vec3 dir = push.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : push.normalize();
        // Aims 0.3 of the mob's height above its box centre, then backs off 0.3 along the shot so
        // the hit lands on the near side.
        Vec3 point = entity.getBoundingBox().getCenter().add(0, entity.getBbHeight() * 0.3, 0)
                .subtract(dir.scale(0.3));
        // A melee hit from 3 blocks back along the shot, with no part hint and damage 6.
        HitInfo hit = new HitInfo(point, dir, point.subtract(dir.scale(3)),
                HitKind.MELEE, PartHint.NONE, 6f, 0, 0);
        // The push length is used directly as the velocity change, bypassing deltaV and the
        // config.
        corpse.applyHit(hit, push.length(), false, now);
        add(corpse);
        return true;
    }

    /** Adds a body built from the mob; {@code null} where none could be built. */
    @Nullable
    Corpse addRemainsBody(LivingEntity entity, double now) {
        Corpse corpse = create(entity, RagdollProfiles.forType(entity.getType()), now);
        if (corpse != null) add(corpse);
        return corpse;
    }

    /** Takes a body away but keeps its gibs flying as a loose pile. */
    void removeKeepingPieces(Corpse c, double now) {
        if (!c.gibs.isEmpty()) {
            Loose left = new Loose(now, c.debris);
            left.blood = Gibs.bloodOf(c.gore);
            left.gibs.addAll(c.gibs);
            addLoose(left);
        }
        corpses.remove(c);
        remove(c);
    }

    /**
     * Builds an unregistered body for the mob. Ragdoll-mode mobs get a rig from their pose when
     * possible; everything else, or a failed rig, gets box bodies. Either way the bodies start
     * with the mob's motion and are lifted clear of blocks.
     */
    @Nullable
    private Corpse create(LivingEntity entity, RagdollProfile profile, double now) {
        Vector3d origin = new Vector3d(entity.getX(), entity.getY(), entity.getZ());

        Rig rig = null;
        PoseSnapshot prev = null;
        // Only ragdoll mode tries for a rig; other modes go straight to a box.
        if (profile.mode == RagdollProfile.Mode.RAGDOLL) {
            PoseSnapshot cur = null;
            // The watcher supplies the current and previous poses; without it both are captured,
            // the previous at partial tick 0, dated 0.05 s earlier, one tick back.
            PoseSnapshot[] recent = PoseWatch.recent(entity, origin, now);
            if (recent != null) {
                cur = recent[0];
                prev = recent[1];
            }
            if (cur == null) {
                cur = PoseCapture.capture(entity, 1.0f, origin, now);
                prev = PoseCapture.capture(entity, 0.0f, origin, now - 0.05);
            }
            if (cur != null) {
                try {
                    // Any runtime failure while building or loosening leaves rig null, which falls
                    // through to the fallback body.
                    rig = SkeletonBuilder.build(cur, prev, profile);
                    // A dead or removed mob's rig goes limp.
                    if (rig != null && (entity.isDeadOrDying() || entity.isRemoved()))
                        SkeletonBuilder.loosen(rig, profile);
                } catch (RuntimeException e) {
                    ModelSupport.report(entity.getType(), ModelSupport.Reason.BUILD_FAILED);
                    // Logged once per type.
                    if (BUILD_FAILED.add(entity.getType()))
                        Visceral.LOGGER.warn("Visceral: could not build a ragdoll for {} ({}); using a simple tumble",
                                EntityType.getKey(entity.getType()), e.toString());
                }
            }
            // Support is recorded per type. Without a pose the model counts as a custom renderer;
            // with a pose but no rig it counts as having no bones.
            if (rig != null) {
                ModelSupport.built(entity.getType());
            } else {
                ModelSupport.reportIfNew(entity.getType(), cur == null
                        ? ModelSupport.Reason.CUSTOM_RENDERER : ModelSupport.Reason.NO_BONES);
            }
        }

        // The start motion comes from delta movement and the last tick's move, with player and
        // size flags.
        Vec3 own = ClientLimp.startMotion(entity.getDeltaMovement(),
                new Vec3(entity.getX() - entity.xo, entity.getY() - entity.yo, entity.getZ() - entity.zo),
                entity instanceof Player, BodySize.scale(entity));
        // A thrown mob keeps the throw's motion.
        Vector3d started = GrabThrows.start(new Vector3d(own.x, own.y, own.z),
                GrabThrows.take(entity.getId(), now));
        Vec3 motion = new Vec3(started.x, started.y, started.z);
        // Rigged path: the rig's bodies already carry pose-derived velocity when a previous pose
        // exists, so only the rest of the motion is added.
        if (rig != null) {
            // Without a previous pose the bodies take the mob's motion; with one, only what
            // the pose difference did not already give.
            if (prev == null) {
                for (RigidBody b : rig.ragdoll.bodies) b.vel.set(motion.x, motion.y, motion.z);
            } else {
                rig.ragdoll.addMissingMotion(new Vector3d(motion.x, motion.y, motion.z));
            }
            startClear(rig.ragdoll);
            Corpse built = new Corpse(entity, rig, null, rig.ragdoll, profile,
                    GoreMaterials.forEntity(entity, profile), now);
            // A fast enough start gives a window of thrown-body settings; settingsAtMansSize reads
            // it.
            built.fastFlightUntil = GrabThrows.fastUntil(started.length(), now);
            return built;
        }

        AABB box = entity.getBoundingBox();
        // A box with near-zero size yields no body at all, and callers treat null as no body.
        if (box.getSize() < 0.001) return null;
        Ragdoll ragdoll = new Ragdoll();
        Vector3d half = new Vector3d(box.getXsize() / 2, box.getYsize() / 2, box.getZsize() / 2);
        // Mass from the box volume, with a floor.
        double mass = Math.max(5.0, 8.0 * half.x * half.y * half.z * 450.0);
        Vec3 c = box.getCenter();
        RigidBody body;
        // Non-ragdoll modes use one box of the mob's size at the box centre.
        if (profile.mode != RagdollProfile.Mode.RAGDOLL) {
            body = ragdoll.addBody(half, mass);
            body.pos.set(c.x, c.y, c.z);
        } else {
            // A ragdoll mob with no rig falls back to a split box body.
            body = FallbackBody.build(ragdoll, new Vector3d(c.x, c.y, c.z),
                    FallbackBody.split(box.getXsize(), box.getYsize(), box.getZsize(), entity.yBodyRot), mass);
        }
        // Every box body starts with the same motion and a render snapshot, so interpolation
        // starts at the spawn point.
        for (RigidBody b : ragdoll.bodies) {
            b.vel.set(motion.x, motion.y, motion.z);
            b.snapshotForRender();
        }
        Corpse corpse = new Corpse(entity, null, body, ragdoll, profile,
                GoreMaterials.forEntity(entity, profile), now);
        corpse.fastFlightUntil = GrabThrows.fastUntil(started.length(), now);
        // How far the mob's position sits from the box's centre.
        corpse.tumbleOffset.set(entity.getX() - body.pos.x, entity.getY() - body.pos.y, entity.getZ() - body.pos.z);
        startClear(ragdoll);
        // Jelly bodies are marked and tuned here; onDeath and deathBody add the gel afterwards.
        if (profile.mode == RagdollProfile.Mode.JELLY) {
            corpse.jelly = true;
            Jelly.tune(body);
        }
        return corpse;
    }

    /** Lift a fresh body out of whatever blocks it starts inside. Once, at creation only. */
    private void startClear(Ragdoll ragdoll) {
        ClientLevel level = level();
        if (level == null) return;
        world.setLevel(level);
        double up = StartClear.lift(ragdoll, world);
        if (up > 0) ragdoll.snapshotForRender();
        ragdoll.calmOverlapSteps = 30;
        StartClear.markThinStarts(ragdoll, world);
    }

    /** Mobs that are blacklisted, keep their own corpses or are stoned get no body. */
    static boolean leftAlone(LivingEntity entity) {
        return MobBlacklist.listed(entity) || OwnCorpses.leftAlone(entity) || Stoning.stoned(entity);
    }

    /** Something is holding this mob's body. */
    void holdBody(LivingEntity entity) {
        Corpse c = bodyOf(entity);
        if (c == null || c.knockdown || c.invalid) return;
        if (!c.held) {
            c.held = true;
            // Picked up again before it went: it stops counting down.
            if (c.reachedEndOfLife() || c.evictedAt >= 0) {
                c.evictedAt = -1;
                c.touch(RenderState.now());
            }
        }
        // Called on every hold, so the held body's age is refreshed each time.
        c.holdAge(RenderState.now());
    }

    /** It left the hands: removed, or alive again. */
    private static void tickHeld(Corpse c, double now) {
        if (!c.held || !c.entity.isRemoved() && c.entity.isDeadOrDying()) return;
        c.held = false;
        c.releaseAge();
        // A removed mob's body starts sinking away as soon as it is let go.
        if (c.entity.isRemoved()) c.evict(now);
    }

    /** The server took it back and returns it standing: nothing of it stays. */
    void handBack(LivingEntity entity) {
        ActiveRagdolls.remove(entity);
        burst.remove(entity);
        Corpse c = bodyOf(entity);
        if (c != null) {
            corpses.remove(c);
            remove(c);
        }
    }

    static boolean onlyDeadBody(LivingEntity entity) {
        return BodyPlans.noBody(entity);
    }

    /** The mob's adjustments say it dies its own way. */
    static boolean ownDeath(EntityType<?> type) {
        Adjustments.Mob set = AdjustmentStore.mob(type, false, true);
        return set != null && Boolean.TRUE.equals(set.ownDeath);
    }

    // ---- Corpses ----

    private void add(Corpse corpse) {
        corpse.startTone();
        ClientChem.onCorpseCreated(corpse);
        // Metal armour and dense material make a body float less.
        int metal = 0;
        // Example: two metal armour pieces and density 1 give (1 − 0.26) / 1 = 0.74; no metal and
        // density 2 give 0.5. Bodies with neither keep their default.
        for (ItemStack worn : corpse.entity.getArmorSlots()) if (Armor.isMetal(worn)) metal++;
        double dense = MaterialForm.massOf(corpse.form());
        if (metal > 0 || dense > 1) for (RigidBody b : corpse.ragdoll.bodies)
            b.buoyancyScale = (1.0 - 0.13 * metal) / dense;
        byEntity.put(corpse.entity, corpse);
        corpses.add(corpse);
        // Past the cap the oldest free bodies start sinking away; sinking ones past a
        // margin go at once. Bodies touched in the last minute are spared.
        int max = CLIENT.maxCorpses.get();
        double now = RenderState.now();
        int count = 0;
        int sinking = 0;
        for (Corpse c : corpses) {
            if (!c.knockdown && c.evictedAt < 0) count++;
            else if (!c.knockdown) sinking++;
        }
        // Nothing to do while free bodies are within the cap and sinking ones within 16 over it.
        if (count <= max && sinking <= max + 16) return;
        // Walks bodies oldest first, so the longest-lived go first.
        Iterator<Corpse> it = SpreadQueue.oldestFirst(corpses, Corpse::timeFrom).iterator();
        while ((count > max || sinking > max + 16) && it.hasNext()) {
            Corpse c = it.next();
            // Held, tethered, turning to dust, mid-boning and knockdown bodies are spared, as are
            // free bodies touched within the last 60 seconds; sinking bodies are never spared for
            // being touched.
            if (c.knockdown || c.held || c.boneStart >= 0 && !c.boned || c.dust != null
                    || ClientTethers.tied(c)
                    || c.evictedAt < 0 && now - c.touchedAt < 60) continue;
            // A sinking body is removed outright only while sinking bodies exceed the cap plus 16.
            // Example: cap 20 and 37 sinking removes the oldest eligible one, bringing it to 36.
            if (c.evictedAt >= 0) {
                if (sinking > max + 16) {
                    it.remove();
                    corpses.remove(c);
                    remove(c);
                    sinking--;
                }
                continue;
            }
            // Free bodies past the cap are evicted, which starts them sinking rather than removing
            // them at once.
            if (count <= max) continue;
            if (c.boned) ClientRemains.letGo(c);
            c.evict(now);
            sinking++;
            count--;
        }
    }

    /**
     * Tears a body down: the server is told, the body is marked invalid and its dust forgotten. It
     * does not take the body out of corpses; every caller does that itself.
     */
    private void remove(Corpse corpse) {
        doneWith(corpse, true);
        corpse.invalid = true;
        if (corpse.dust != null) DustFade.forget(corpse.dust);
        // Unmap only this exact body: a stale corpse must not unlink its successor.
        if (bodyOf(corpse.entity) == corpse) byEntity.remove(corpse.entity);
    }

    /**
     * Tells the server this body is gone, when the server keeps one for it. With
     * {@code alone}, nothing is sent while another live body still answers for the mob.
     */
    private void doneWith(Corpse c, boolean alone) {
        // Knockdown and local-only bodies never have a server record to clear.
        if (c.knockdown || c.localOnly) return;
        if (!c.serverKeeps() || !ClientNet.serverHasMod()) return;
        int id = c.entity.getId();
        // A mob can briefly have two body objects; while another valid one still shares the id,
        // the packet is held back.
        if (alone) {
            for (Corpse o : corpses)
                if (o != c && !o.invalid && o.entity.getId() == id) return;
        }
        ClientNet.send(BodyHandledPacket.gone(id));
    }

    /** The player cleared the bodies: the server is told of each, then all go. */
    public void clearByPlayer() {
        for (Corpse c : corpses) {
            if (!c.invalid) doneWith(c, false);
        }
        clear();
    }

    /**
     * Bodies are marked invalid before the list is emptied, so any code still holding a reference
     * sees them as gone.
     */
    public void clear() {
        for (Corpse c : corpses) c.invalid = true;
        corpses.clear();
        loose.clear();
        OrganDangles.clear();
        DustFade.clear();
        ClientButchery.clear();
        byEntity.clear();
        newBodies.clear();
        regrowFrom.clear();
        headshots.clear();
        blasts.clear();
        JawSolids.clear();
        GiantSolids.clear();
        accumulator = 0;
    }

    /**
     * Hitscan always counts as a gun hit; projectiles count only above speed 80.
     */
    static boolean isGunHit(HitInfo hit) {
        return hit.kind() == HitKind.HITSCAN || hit.kind() == HitKind.PROJECTILE && hit.projectileSpeed() > 80f;
    }

    /** The velocity change a hit gives, from the push settings for its kind. */
    static double deltaV(HitInfo hit) {
        VisceralConfig.Client cfg = CLIENT;
        double push = hit.kind() == HitKind.EXPLOSION ? cfg.explosionPush.get()
                : isGunHit(hit) ? cfg.gunPush.get() : cfg.impulseMultiplier.get();
        return ImpulseCurve.deltaV(hit, push, cfg.maxImpulse.get() * Math.max(1.0, push));
    }

    // ---- Hits ----

    void onImpact(@Nullable LivingEntity target, int entityId, HitInfo hit, boolean fromServer,
            @Nullable Entity projectile) {
        onImpact(target, entityId, hit, fromServer, projectile, (byte) 2);
    }

    /** Gore setting of the hit being handled; 2 allows gore. */
    private byte currentGore = 2;
    /**
     * Depth of hit handling in progress, counted rather than flagged so nested replays still read
     * true until the outermost call ends.
     */
    private int decided;

    boolean goreAllowed() {
        return currentGore == 2;
    }

    boolean goreDecided() {
        return decided > 0;
    }

    /**
     * Sets the gore value for the span of one impact and always puts back 2 afterwards, even when
     * impact throws.
     */
    void onImpact(@Nullable LivingEntity target, int entityId, HitInfo hit, boolean fromServer,
            @Nullable Entity projectile, byte gore) {
        currentGore = gore;
        decided++;
        try {
            impact(target, entityId, hit, fromServer, projectile);
        } finally {
            decided--;
            currentGore = 2;
        }
    }

    /** Where the hit being handled came from when it is the player's own. */
    private enum Own {
        NONE,
        SHOWN,
        TRACED,
        HEARD
    }

    private Own own = Own.NONE;
    /**
     * Whether the local showing of a hit already drew gore, so the echo does not draw it again.
     */
    private boolean ownGore;

    /** The local player's own hit, shown before the server answers. */
    void onOwnHit(LivingEntity target, HitInfo hit, boolean gore, boolean carve) {
        own = carve ? Own.SHOWN : Own.TRACED;
        currentGore = gore ? (byte) 2 : (byte) 0;
        decided++;
        try {
            impact(target, target.getId(), hit, false, null);
        } finally {
            decided--;
            own = Own.NONE;
            currentGore = 2;
        }
    }

    /** The server's echo of a hit the local player already showed. */
    void onHeardOwnHit(@Nullable LivingEntity target, int entityId, HitInfo hit, @Nullable Entity projectile, byte gore,
            boolean goreShown) {
        own = Own.HEARD;
        ownGore = goreShown;
        try {
            onImpact(target, entityId, hit, true, projectile, gore);
        } finally {
            own = Own.NONE;
        }
    }

    /** Applies a cached hit again with its own gore setting and seed. */
    void replay(ImpactCache.Impact impact, Runnable apply) {
        currentGore = impact.gore();
        decided++;
        try {
            CorpseHits.withSeed(impact.seed(), apply);
        } finally {
            decided--;
            currentGore = 2;
        }
    }

    /**
     * The main hit pipeline for server, local and replayed hits. It caches the hit, routes it to
     * an existing body, otherwise plays effects and reactions on the living mob, and can knock the
     * mob down locally.
     */
    private void impact(@Nullable LivingEntity target, int entityId, HitInfo hit, boolean fromServer,
            @Nullable Entity projectile) {
        if (target != null && MobBlacklist.listed(target)) return;
        double now = RenderState.now();
        // Client-side swing data may replace the hit before anything reads it.
        if (target != null) hit = ClientSwings.apply(target, hit);
        // Local means the projectile's owner is this client's player.
        boolean local = projectile instanceof Projectile p && p.getOwner() == Minecraft.getInstance().player;
        boolean shown = own == Own.SHOWN || own == Own.TRACED;
        boolean felt = own == Own.HEARD;
        boolean bled = felt && ownGore;
        // Cached so a body made right after can replay it; own hits already shown stay out.
        if (!shown) {
            ImpactCache.add(entityId,
                    new ImpactCache.Impact(hit, now, fromServer, local, CorpseHits.seed(), currentGore));
        }
        if (target != null) {
            // The echo skips hit feel, which already played for the local showing.
            if (!felt) HitFeel.onHit(target, hit, local);
            if (fromServer) VoxelDamage.verdict(target, hit, goreAllowed());
        }
        // Caching, feel and the voxel verdict above run even with ragdolls off; everything below
        // needs them on.
        if (target == null || !CLIENT.ragdollsEnabled.get()) return;
        if (hit.burning() && hit.kind() == HitKind.CRUSH) Burns.scorch(target, 0.05);
        double dv = deltaV(hit);
        ClientBlunt.Info blunt = ClientBlunt.of(target, hit);
        // The push scaled for grabs feeds jelly wobble and the knockdown threshold; the raw dv
        // drives everything else.
        double push = dv * MobGrabs.pushFactor(target);
        if (projectile != null) StuckProjectiles.onHit(target, projectile, hit, now, goreAllowed());
        // A living sand mob tracked as voxels takes nothing more here.
        if (target.isAlive() && SandVoxels.tracks(target) && MaterialForms.of(target) == MaterialForm.SAND) return;
        // A body already down takes the hit itself.
        Corpse corpse = bodyOf(target);
        if (corpse != null) {
            corpse.applyHit(hit, dv, false, now);
            if (goreAllowed() && corpse.gore != null && corpse.gore.bleeds() && corpse.gore.decals())
                LivingWounds.spatterAround(target, hit, corpse.gore.color(), now);
            return;
        }
        // Push hits only move existing bodies.
        if (hit.kind() == HitKind.PUSH) return;
        RagdollProfile profile = RagdollProfiles.forType(target.getType());
        if (profile.mode == RagdollProfile.Mode.VANILLA) return;
        // Gore is blocked when the hit's setting forbids it, or when this echo's local showing
        // already bled.
        boolean blocked = !goreAllowed() || bled;
        // Wound sounds play only for ray and crush hits.
        if (!blocked && (hit.kind().isRay() || hit.kind() == HitKind.CRUSH)) {
            WoundSounds.play(new Vector3d(hit.point().x, hit.point().y, hit.point().z), hit, dv,
                    GoreMaterials.forHit(target, profile, hit));
        }
        // Burning hits of kind OTHER char a spot, other burning hits sizzle, and only non-burning
        // hits spray gore.
        if (!blocked && hit.burning() && hit.kind() == HitKind.OTHER) {
            LivingWounds.charSpot(target, hit, RenderState.now());
        } else if (!blocked && hit.burning()) {
            Cauterize.sizzle(hit.point());
        } else if (!blocked) {
            GoreMaterial spilled = GoreMaterials.forHit(target, profile, hit);
            // The spray seed is shared only for server hits; local hits use 0. A blunt hit scales
            // bleeding by its head value.
            GoreEffects.hitSpray(hit.point(), hit.direction(), spilled, hit, dv, isGunHit(hit),
                    SprayPlan.depth(target.getBbWidth()), fromServer ? CorpseHits.seed() : 0,
                    blunt == null ? 1.0 : BluntMath.bleed(blunt.head()));
            double scale = BodySize.scale(target);
            // Large mobs in explosions also burst. Example: damage 40 gives 14 + 20 = 34
            // particles; the 60 cap is reached at damage 92.
            if (hit.kind() == HitKind.EXPLOSION && scale >= 1.2) {
                GoreEffects.burst(hit.point(), spilled, (int) Math.min(60.0, 14.0 + hit.damage() * 0.5), 0.35,
                        scale);
            }
            // Spatter, runs and bleeding need a material that both bleeds and leaves decals.
            if (spilled.bleeds() && spilled.decals()) {
                LivingWounds.spatterAround(target, hit, spilled.color(), RenderState.now());
                LivingWounds.runFrom(target, hit, spilled.color(), RenderState.now());
                LivingWounds.bleedFrom(target, hit, RenderState.now());
            }
            // Slash effects are skipped while that attacker's corpse swing is being traced, and
            // run inside Safe.run so a failure there does not end the hit.
            if (hit.cut() != null && !EfCorpseSwings.tracing(hit.cut().attacker(), RenderState.now())) {
                GoreMaterial slashMat = GoreMaterials.forHit(target, profile, hit);
                double slashDv = dv;
                HitInfo slashHit = hit;
                Safe.run("slash fx", () -> SlashFx.onCut(target, slashHit, slashMat, slashDv));
            }
        }
        VisceralConfig.Client cfg = CLIENT;
        // Explosions scorch by dv times 0.015, at most 0.12. Example: dv 4 gives 0.06, and dv 8 or
        // more gives the cap.
        if (hit.kind() == HitKind.EXPLOSION) Burns.scorch(target, Math.min(0.12, dv * 0.015));
        boolean statue = StatueTextures.formOf(target) != null;
        // Echoes skip reactions. Statues get a stiff reaction, jelly mobs wobble and gel, and
        // others try the active rig first, falling back to a keyframed hit reaction.
        if (!felt) {
            if (statue) {
                if (cfg.hitReactions.get()) HitReactions.addStiff(target, hit, dv, now);
            } else if (profile.mode == RagdollProfile.Mode.JELLY) {
                Jelly.wobble(target, push);
                HitInfo gelHit = hit;
                double gelDv = dv;
                Safe.run("living slime gel blow", () -> LivingGels.hit(target, gelHit, gelDv));
            } else if (cfg.hitReactions.get()
                    && (!ActiveRagdolls.showsHit(target) || !ActiveRagdolls.hit(target, profile, hit, dv, now))) {
                HitReactions.add(target, hit, dv, now, blunt == null ? 0.0 : blunt.weight());
            }
        }
        // Voxel damage is queued for every hit except OTHER and FALL, blocked hits and traced
        // local hits.
        if (hit.kind() != HitKind.OTHER && hit.kind() != HitKind.FALL && !blocked && own != Own.TRACED) {
            VoxelDamage.queue(target, hit, false);
        }
        // Without the mod on the server, hard enough hits knock mobs down locally.
        double knockAt = VisceralConfig.COMMON.knockdownThreshold.get();
        if (VisceralConfig.COMMON.knockdowns.get() && !ClientHooks.serverHasMod() && push >= knockAt
                && target.isAlive() && target != Minecraft.getInstance().player
                && profile.mode != RagdollProfile.Mode.BURST && !onlyDeadBody(target)) {
            // The knockdown body takes the hit at once and may be dragged by the weapon; it is
            // built immediately, skipping the queue.
            Corpse knock = create(target, profile, now);
            if (knock != null) {
                ActiveRagdolls.remove(target);
                knock.startKnockdown(now);
                knock.applyHit(hit, dv, false, now);
                WeaponDragging.start(knock, hit, dv, now);
                add(knock);
            }
        }
    }

    /**
     * The mob is crippled for {@code ticks} ticks; {@code 0} ends it and a negative count
     * lasts until ended.
     */
    void onCrippled(LivingEntity entity, int ticks) {
        double now = RenderState.now();
        Corpse c = bodyOf(entity);
        if (ticks == 0) {
            if (c != null && c.crippled) c.endCrippled(now);
            return;
        }
        // End time: ticks converted to seconds plus five. Example: 100 ticks gives now + 10. A
        // negative count gives 1e12, effectively no end.
        double end = ticks < 0 ? 1e12 : now + ticks / 20.0 + 5.0;
        // An existing knockdown body is crippled in place; a dead-body corpse is left as is.
        if (c != null) {
            if (c.knockdown) c.startCrippled(now, end);
            return;
        }
        // Players qualify only with player ragdolls on and their body down by leg crawl.
        if (!(CLIENT.ragdollsEnabled.get() && entity.isAlive() && !leftAlone(entity)
                && (!(entity instanceof Player player)
                || CLIENT.playerRagdolls.get() && LegCrawl.bodyDown(player)))) return;
        RagdollProfile profile = RagdollProfiles.forType(entity.getType());
        if (profile.mode != RagdollProfile.Mode.RAGDOLL || onlyDeadBody(entity)) return;
        ActiveRagdolls.remove(entity);
        Corpse body = create(entity, profile, now);
        if (body == null) return;
        // The body is built calm, down for 1 second, tethered to the mob and crippled until the
        // end time.
        body.calmStart();
        body.startKnockdown(now, 1.0);
        body.tethered = true;
        body.startCrippled(now, end);
        LostLimbs.applyToCorpse(entity, body);
        // Only a hit from the last half second is replayed on the new body.
        ImpactCache.Impact impact = ImpactCache.latest(entity.getId(), now, 0.5);
        if (impact != null) {
            replay(impact, () -> body.applyHit(impact.hit(), deltaV(impact.hit()), false, now));
        }
        add(body);
    }

    /** When each mob was last laid down again, so it is not relaid every tick. */
    private final Map<LivingEntity, Double> relaid = EntityMaps.weakIdentity();

    /** The old body a queued regrow is laid like once drainNewBodies builds it. */
    private final Map<LivingEntity, Corpse> regrowFrom = EntityMaps.weakIdentity();

    /** Keeps a body under every mob the server reports as downed, crippled or crawling. */
    private void holdDowned(double now) {
        if (!ClientHooks.serverHasMod() || !CLIENT.ragdollsEnabled.get()) return;
        for (Entity e : Knockdowns.clientDowned()) holdDown(e, false, now);
        for (Entity e : Crippled.clientCrippled()) holdDown(e, true, now);
        for (Player p : LegCrawl.clientBodiesDown()) holdDown(p, true, now);
        // A crawling player no longer down gets up.
        for (Corpse c : corpses) {
            if (c.crippled && !c.invalid && c.entity instanceof Player p && !LegCrawl.bodyDown(p))
                c.endCrippled(now);
        }
    }

    /**
     * Keeps one mob down. Dead, removed, non-living or other-level entities are skipped.
     */
    private void holdDown(Entity e, boolean crawling, double now) {
        if (!(e instanceof LivingEntity living) || !living.isAlive() || living.isRemoved()
                || living.level() != level()) return;
        Corpse c = bodyOf(living);
        // A plain knockdown still reported down is kept down at least another quarter second,
        // renewed each call; crawling and crippled bodies keep their own end times.
        if (c != null && !c.invalid) {
            // Still down: keep the knockdown from ending yet.
            if (c.knockdown && !crawling && !c.crippled)
                c.knockdownEnd = Math.max(c.knockdownEnd, now + 0.25);
            return;
        }
        if (e instanceof Player && !CLIENT.playerRagdolls.get()) return;
        Double last = relaid.get(living);
        // Laid at most once per second per mob, so a body that keeps failing to build is not
        // retried every tick.
        if (last != null && now - last < 1.0) return;
        relaid.put(living, now);
        // Any body here is an invalid leftover, since a valid one returned above; it is cleared
        // before the new body.
        if (c != null) { corpses.remove(c); remove(c); }
        // A crawling mob is crippled with no set end; others are downed for one second, and later
        // holdDown calls keep extending that.
        if (crawling) onCrippled(living, -1);
        else {
            onDowned(living, 1.0);
            // The new body lies where the old one did.
            Corpse fresh = bodyOf(living);
            if (c != null && fresh != null && fresh != c) {
                layLike(fresh, c);
                fresh.settled = c.settled;
                fresh.reweld();
            }
        }
    }

    /**
     * The server put a mob down for {@code seconds} more, or pulled it up ({@code seconds <= 0}).
     */
    void onDowned(LivingEntity entity, double seconds) {
        double now = RenderState.now();
        Corpse c = bodyOf(entity);
        // Logged only when knockdown logging is on.
        if (KnockdownLog.on()) KnockdownLog.log(entity,
                seconds <= 0 ? "server: get up (body %s)"
                        : "server: down for %.2f s (body %s)",
                seconds <= 0 ? (c == null ? "none" : c.settled ? "at rest" : "moving") : seconds,
                c == null ? "new" : c.knockdown ? "lying" : "a corpse");
        if (seconds <= 0) {
            // Only queued knockdowns for this mob are cancelled; a queued death stays.
            newBodies.removeIf(p -> p.entity() == entity && !p.death());
            regrowFrom.remove(entity);
            if (c != null && c.knockdown && !c.crippled) c.endKnockdown(now);
            return;
        }
        if (c != null) {
            // The body we already have stays down longer.
            if (c.knockdown && !c.crippled) { c.startKnockdown(now, seconds + 0.5); c.tethered = true; }
            return;
        }
        if (!CLIENT.ragdollsEnabled.get() || !entity.isAlive() || leftAlone(entity)) return;
        RagdollProfile profile = RagdollProfiles.forType(entity.getType());
        if (profile.mode == RagdollProfile.Mode.VANILLA || profile.mode == RagdollProfile.Mode.BURST
                || onlyDeadBody(entity)) return;
        // Non-players go through the new-body queue; drainNewBodies later passes on the time still
        // left.
        if (!(entity instanceof Player) && !newBodies.admit(new Pending(entity, false, seconds, now),
                tickCount, CLIENT.maxNewBodiesPerTick.get())) return;
        knockBody(entity, profile, seconds, now);
    }

    /** The knocking down itself, past admission and the spread queue. */
    private void knockBody(LivingEntity entity, RagdollProfile profile, double seconds, double now) {
        ActiveRagdolls.remove(entity);
        Corpse knock = create(entity, profile, now);
        if (knock == null) return;
        LostLimbs.applyToCorpse(entity, knock);
        knock.calmStart();
        knock.startKnockdown(now, seconds + 0.5);
        knock.tethered = true;
        ImpactCache.Impact impact = ImpactCache.latest(entity.getId(), now, 0.5);
        if (impact != null) {
            replay(impact, () -> knock.applyHit(impact.hit(),
                    deltaV(impact.hit()), false, now));
            WeaponDragging.start(knock, impact.hit(), deltaV(impact.hit()), now);
        }
        add(knock);
    }

    /** The mob comes back to life: its old body goes, and a fresh one gets up from where it lay. */
    void revive(@Nullable Corpse old, @Nullable LivingEntity entity) {
        revive(old, entity, false);
    }

    /** The dead mob is alive again: its corpse goes quietly. */
    void cameBackAlive(LivingEntity entity) {
        Corpse c = corpseOf(entity);
        if (c == null || c.knockdown || c.invalid) return;
        revive(c, entity, true);
    }

    /**
     * Removes the old body, with hearts and sparkles unless quiet, and for ragdoll-mode mobs lays
     * a fresh knockdown body where it lay so the mob can get up from there.
     */
    private void revive(@Nullable Corpse old, @Nullable LivingEntity entity, boolean quiet) {
        double now = RenderState.now();
        ClientLevel level = level();
        if (old != null) {
            if (level != null && !quiet) {
                for (RigidBody b : old.ragdoll.bodies) {
                    if (b.disabled) continue;
                    level.addParticle(ParticleTypes.HEART,
                            b.pos.x, b.pos.y + 0.3, b.pos.z, 0, 0.1, 0);
                }
                for (RigidBody b : old.debris.bodies) {
                    if (b.disabled) continue;
                    level.addParticle(ParticleTypes.INSTANT_EFFECT,
                            b.pos.x, b.pos.y, b.pos.z, 0, 0.05, 0);
                }
                // Twenty-four sparkles cycle through the old bodies by index, jittered up to 0.4
                // sideways and 0.6 up.
                for (int i = 0; i < 24; i++) {
                    RigidBody b = old.ragdoll.bodies.get(i % old.ragdoll.bodies.size());
                    level.addParticle(ParticleTypes.INSTANT_EFFECT,
                            b.pos.x + (level.random.nextDouble() - 0.5) * 0.8,
                            b.pos.y + level.random.nextDouble() * 0.6,
                            b.pos.z + (level.random.nextDouble() - 0.5) * 0.8, 0, 0.1, 0);
                }
            }
            if (!quiet) Sounds.play(old.mainBody().pos, "body.revive", 0.55f, 1.0f);
            corpses.remove(old);
            remove(old);
        }
        // Without a mob there is nothing to get up, and the old body is already gone.
        if (entity == null) return;
        // A reanimated mob keeps the wounds of the body it was.
        if (old != null && !quiet && ClientTransforms.reanimated(entity))
            VoxelDamage.carry(old.entity, entity);
        RagdollProfile profile = RagdollProfiles.forType(entity.getType());
        // A fresh body needs an old one to copy from, and only ragdoll-style modes get one.
        if (!CLIENT.ragdollsEnabled.get() || old == null
                || profile.mode == RagdollProfile.Mode.VANILLA || profile.mode == RagdollProfile.Mode.BURST
                || profile.mode == RagdollProfile.Mode.JELLY || onlyDeadBody(entity)) return;
        // Only one body may answer for the mob.
        ActiveRagdolls.remove(entity);
        // The mob may already have another body; it is removed so only one answers for the mob.
        Corpse already = bodyOf(entity);
        if (already != null) {
            corpses.remove(already);
            remove(already);
        }
        Corpse fresh = create(entity, profile, now);
        if (fresh == null) return;
        // Laid where the old body was, then held down briefly before getting up.
        layLike(fresh, old);
        fresh.startKnockdown(now, 2.0);
        fresh.tethered = true;
        add(fresh);
    }

    /** A downed body is rebuilt in place, keeping its pose and remaining time down. */
    void regrowInPlace(LivingEntity entity) {
        Corpse old = bodyOf(entity);
        if (old == null || old.invalid || !old.knockdown || old.crippled || !entity.isAlive()) return;
        double now = RenderState.now();
        double left = Math.max(0.5, old.knockdownEnd - now);
        corpses.remove(old);
        remove(old);
        // Marked as relaid so holdDown does not relay it again within a second.
        relaid.put(entity, now);
        onDowned(entity, left);
        // The fresh body may be queued and not yet exist; when built, it copies the old pose and
        // settled state and is rewelded.
        Corpse fresh = bodyOf(entity);
        if (fresh == null) regrowFrom.put(entity, old);
        if (fresh != null && fresh != old) {
            layLike(fresh, old);
            fresh.settled = old.settled;
            fresh.reweld();
        }
    }

    /**
     * Lays a fresh downed body for the mob at {@code core}, in place of any body it had.
     * Returns the new body, if one was made.
     */
    @Nullable
    Corpse regrowAt(LivingEntity entity, Vector3d core, boolean torsoGone) {
        Corpse old = bodyOf(entity);
        double now = RenderState.now();
        double left = old != null && old.knockdown ? Math.max(0.5, old.knockdownEnd - now) : 6.0;
        if (old != null) { corpses.remove(old); remove(old); }
        relaid.put(entity, now);
        onDowned(entity, left);
        Corpse fresh = bodyOf(entity);
        // Only a new rigged body is laid at core; a missing, queued or rigless result is returned
        // as is.
        if (fresh == null || fresh == old || fresh.rig == null) return fresh;
        layAt(fresh, entity, core);
        // With the torso gone, the trunk is wrecked straight away.
        if (torsoGone) fresh.wreckTrunk(new Vector3d(), now, false);
        return fresh;
    }

    /**
     * Lays a body down at {@code core}, turned toward the most open side: upright mobs
     * along their spine, others level.
     */
    private static void layAt(Corpse c, LivingEntity entity, Vector3d core) {
        Bone head = c.rig.firstWithRole(Bone.Role.HEAD);
        RigidBody root = c.mainBody();
        boolean upright = entity instanceof Player || BodyRegion.isHumanoid(entity);
        double yaw = Math.toRadians(entity.yBodyRot);
        // Forward from the body yaw: yaw 0 gives (0, 0, 1), and yaw 90 degrees gives (−1, 0, 0).
        Vector3d f = new Vector3d(-Math.sin(yaw), 0, Math.cos(yaw));
        Vector3d up = new Vector3d(0, 1, 0);
        // The head anchors the turn; without one, a point above or ahead of the root.
        Vector3d anchor = head == null || head.shattered || head.isDetached()
                ? upright ? new Vector3d(root.pos).add(0, root.boundingRadius * 0.8, 0)
                : new Vector3d(root.pos).fma(root.boundingRadius * 0.8, f)
                : new Vector3d(head.body.pos);
        Vector3d d = openWay(entity.level(), core, f);
        // Columns are forward, up and their cross product, describing the standing frame.
        Matrix3d from = new Matrix3d(f, up, new Vector3d(f).cross(up));
        Matrix3d to;
        // Upright mobs map forward to up and up to −d, so parts below the head end up extending
        // toward the open side d.
        if (upright) {
            Vector3d down = new Vector3d(d).negate();
            to = new Matrix3d(up, down, new Vector3d(up).cross(down));
        } else {
            Vector3d front = new Vector3d(d).negate();
            Vector3d side = new Vector3d(front).cross(up);
            to = new Matrix3d(front, side, new Vector3d(front).cross(side));
        }
        // to times the transpose of from maps one orthonormal frame onto the other.
        Matrix3d turn = new Matrix3d(to).mul(new Matrix3d(from).transpose());
        Quaterniond q = turn.getNormalizedRotation(new Quaterniond());
        // Ground is taken as 0.15 below core; the lift below keeps part bottoms at or above it.
        double ground = core.y - 0.15;
        // A non-finite turn or anchor leaves the body as it is.
        if (!Double.isFinite(q.x + q.y + q.z + q.w) || !core.isFinite()) return;
        double lowest = Double.MAX_VALUE;
        // Each part is rotated about the anchor, placed relative to core, turned and stopped. Its
        // bottom is estimated at 0.6 of its radius below its centre, and only enabled parts count.
        for (RigidBody b : c.ragdoll.bodies) {
            Vector3d rel = new Vector3d(b.pos).sub(anchor);
            q.transform(rel);
            b.pos.set(core).add(rel);
            b.rot.premul(q);
            b.vel.zero(); b.angVel.zero();
            if (!b.disabled) lowest = Math.min(lowest, b.pos.y - b.boundingRadius * 0.6);
        }
        // Lift the body so nothing starts below the ground.
        double lift = lowest == Double.MAX_VALUE ? 0 : Math.max(0, ground - lowest);
        for (RigidBody b : c.ragdoll.bodies) { b.pos.y += lift; b.snapshotForRender(); }
        c.ragdoll.wake();
    }

    /** Of the four quarter turns from {@code facing}, the one with the most free blocks ahead. */
    private static Vector3d openWay(Level level, Vector3d at, Vector3d facing) {
        Vector3d best = new Vector3d(facing);
        int bestRoom = -1;
        for (int turn = 0; turn < 4; turn++) {
            Vector3d dir = new Vector3d(facing).rotateY(Math.PI / 2 * turn);
            int room = 0;
            for (int step = 1; step <= 2; step++) {
                BlockPos p = BlockPos.containing(at.x + dir.x * step, at.y + 0.1, at.z + dir.z * step);
                if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) break;
                room++;
            }
            if (room > bestRoom) { bestRoom = room; best = dir; }
        }
        return best;
    }

    /**
     * Lay a fresh body in a corpse's place: bones still whole on the old body are copied
     * bone for bone, the rest follow the root's turn.
     */
    private static void layLike(Corpse fresh, Corpse old) {
        RigidBody fRoot = fresh.mainBody();
        RigidBody oRoot = old.mainBody();
        Vector3d fromPos = new Vector3d(fRoot.pos);
        // Rotates the fresh root's orientation onto the old root's.
        Quaterniond turn = new Quaterniond(oRoot.rot).mul(new Quaterniond(fRoot.rot).conjugate());
        Map<Object, Bone> oldBones = new IdentityHashMap<>();
        // Old bones are matched by their part object's identity, and only whole, attached, enabled
        // ones qualify.
        if (old.rig != null) for (Bone b : old.rig.bones)
            if (!b.shattered && !b.isDetached() && !b.body.disabled) oldBones.put(b.part, b);
        for (RigidBody b : fresh.ragdoll.bodies) {
            Bone same = fresh.rig == null ? null : oldBones.get(boneOf(fresh, b));
            if (same != null) {
                b.pos.set(same.body.pos);
                b.rot.set(same.body.rot);
            } else {
                // Unmatched bodies keep their offset from the fresh root, turned and placed around
                // the old root.
                Vector3d rel = new Vector3d(b.pos).sub(fromPos);
                b.pos.set(oRoot.pos).add(turn.transform(rel));
                b.rot.set(new Quaterniond(turn).mul(b.rot));
            }
            // All motion is cleared and snapshots retaken, so the laid body starts at rest without
            // interpolating from its build spot.
            b.vel.zero(); b.angVel.zero();
            b.snapshotForRender();
        }
    }

    /**
     * Returns the model part of the bone that owns the body, or null with no rig or no bone.
     */
    @Nullable
    private static Object boneOf(Corpse c, RigidBody body) {
        Bone b = c.rig == null ? null : c.rig.boneOf(body);
        return b == null ? null : b.part;
    }

    // ---- Explosions ----

    /** A recent explosion, kept for a second. */
    public record Blast(Vec3 center, float power, double time) {}

    /**
     * At most 16 recent blasts; entries older than a second are pruned lazily by blastNear.
     */
    private final List<Blast> blasts = new ArrayList<>();
    private static final double BEAM_CHAR = 0.05;
    private static final int DEBRIS_SUBSTEPS = 2;
    /**
     * Counts frames that ran at least one step; its parity, mixed with each id, decides which far
     * bodies skip a frame.
     */
    private long stepFrame;
    private static final double MAX_OWED = 0.25;

    /** A blast within a block of {@code point} in the last second, if any. */
    @Nullable
    Blast blastNear(Vector3d point, double now) {
        blasts.removeIf(b -> now - b.time() > 1.0);
        for (Blast b : blasts)
            if (b.center().distanceToSqr(point.x, point.y, point.z) < 1.0) return b;
        return null;
    }

    /** An explosion: creepers burst, and bodies in reach take the shockwave and damage. */
    void onExplosion(Vec3 center, float power) {
        double radius = Math.max(2.0, power * 2.0) + 2.0;
        double now = RenderState.now();
        shredCreepers(center, power, now);
        Safe.run("slime gel blast", () -> GelSlimes.blast(center, power, radius));
        Blast blast = new Blast(center, power, now);
        blasts.add(blast);
        // Only the newest 16 blasts are kept.
        if (blasts.size() > 16) blasts.remove(0);
        for (Corpse c : corpses) {
            Vector3d p = c.mainBody().pos;
            // For a big body, distance is measured to its nearest part.
            boolean giant = !c.invalid && c.entity != null && BodySize.scale(c.entity) >= 1.2;
            if (giant) p = nearestOn(c, center);
            if (c.invalid || center.distanceToSqr(p.x, p.y, p.z) > radius * radius) continue;
            // Gel bodies take their own blast handling instead of shockwave and damage.
            if (c.gel != null) {
                Safe.run("slime gel blast", () -> Jelly.gelBlast(c, center, power, radius, now));
                continue;
            }
            c.shockwave(blast, now);
            // Knockdown bodies of players, or any knockdown body with the mod on the server, get
            // only the shockwave; damage comes from elsewhere.
            if (c.knockdown && (c.entity instanceof Player || ClientHooks.serverHasMod())) continue;
            // A giant is hit from the blast's side; others from below.
            Vec3 way = giant ? new Vec3(p.x - center.x, p.y - center.y, p.z - center.z) : Vec3.ZERO;
            // The damage is six times the blast power, queued at the measured point.
            HitInfo hit = new HitInfo(center,
                    way.lengthSqr() > 1e-6 ? way.normalize() : new Vec3(0, 1, 0),
                    null, HitKind.EXPLOSION, PartHint.NONE, power * 6, 0, 0);
            VoxelDamage.queue(c.entity, hit, false, p, null);
        }
    }

    /** The point on the body's parts nearest to {@code at}. */
    private static Vector3d nearestOn(Corpse c, Vec3 at) {
        Vector3d from = new Vector3d(at.x, at.y, at.z);
        Vector3d best = new Vector3d(c.mainBody().pos);
        Vector3d q = new Vector3d();
        double bestD = Double.MAX_VALUE;
        for (RigidBody b : c.ragdoll.bodies) {
            if (b.disabled) continue;
            double d = b.clampToBox(from, q).distanceSquared(from);
            if (d < bestD) { bestD = d; best.set(q); }
        }
        return best;
    }

    // ---- Frame loop ----

    /** Called every frame before rendering. Steps physics and advances the alpha. */
    void frame() {
        Minecraft mc = Minecraft.getInstance();
        double now = RenderState.now();
        // A frame gap is capped at 0.1 s, so one long stall cannot pile up steps, and the first
        // frame adds nothing.
        double dt = lastFrameTime < 0 ? 0 : Math.min(now - lastFrameTime, 0.1);
        lastFrameTime = now;

        // While paused, or with no level, no time is added, though the frame calls below still
        // run.
        if (mc.isPaused() || mc.level == null) dt = 0;

        // A hit's hold slows the whole simulation together.
        double hold = HitFeel.physicsScale();
        HitReactions.update(dt * hold);
        CorpseDrag.update();
        HeroPose.frame();
        HeroHold.frame();
        HeroBeamFx.frame();
        BodyStream.frame();
        ClientTethers.frame();
        ClientTies.frame();
        JawSolids.frame();
        Safe.run("giants as ground for the bodies", () -> GiantSolids.frame(RenderState.partialTick));

        // With nothing to simulate, the solid hooks are still closed and the counters zeroed, so
        // no stale time is stepped when bodies return.
        if (corpses.isEmpty() && ActiveRagdolls.isEmpty() && loose.isEmpty()
                && !GelSlimes.any() && !LivingGels.any()) {
            JawSolids.stepped();
            GiantSolids.stepped();
            accumulator = 0;
            alpha = 0;
            lastActive = 0;
            lastBodies = 0;
            return;
        }

        var cfg = CLIENT;
        // Base settings are refreshed from the config through BodyStream every stepping frame, and
        // the friction is shared by all three settings objects.
        settings.gravity = BodyStream.gravity(cfg.gravity.get());
        settings.substeps = BodyStream.substeps(cfg.substeps.get());
        settings.selfCollision = cfg.selfCollision.get();
        settings.friction = BodyStream.grip(cfg.surfaceGrip.get());
        debrisSettings.friction = settings.friction;
        activeSettings.friction = settings.friction;
        world.setLevel(mc.level);
        world.newFrame();

        // Example: 60 Hz gives steps of 1/60 ≈ 0.0167 s.
        double stepDt = 1.0 / BodyStream.hz(cfg.simulationHz.get());
        double scale = timeScale * KillMoment.timeScale(now) * hold;
        accumulator += dt * scale;

        // The budget is in nanoseconds; stepAll skips the remaining bodies once time since start
        // passes it.
        long start = System.nanoTime();
        long budget = (long) (cfg.frameBudgetMs.get() * 1.0e6);
        int steps = 0;

        // Distances and sorting are only computed when a step will run; the sort puts the nearest
        // bodies first so a spent budget costs the far ones.
        if (accumulator >= stepDt) {
            // Near bodies step first, so a budget that runs out costs the far ones.
            for (Corpse c : corpses) c.camDistSq = distSq(c);
            corpses.sort((a, b) -> Double.compare(a.camDistSq, b.camDistSq));
            world.refreshBodies(corpses);
        }

        // Steps planned this frame. Example: accumulator 0.05 at 1/60 gives floor(3.0) = 3 steps;
        // 0.1 gives 6, capped to 4.
        int planned = (int) Math.min(MAX_STEPS_PER_FRAME, Math.floor(accumulator / stepDt));
        if (planned > 0) stepFrame++;

        while (accumulator >= stepDt && steps < MAX_STEPS_PER_FRAME) {
            accumulator -= stepDt;
            steps++;
            // The time each step's end stands for, read back as the body state time and by drag.
            BodyStream.stepAt = FollowMath.stepEnd(now, accumulator, scale);
            JawSolids.span(steps - 1, Math.max(planned, steps));
            CorpseDrag.span(BodyStream.stepAt);
            GiantSolids.span(steps - 1, Math.max(planned, steps));
            // need counts the planned steps still to run, this one included. With 3 planned it is
            // 3, then 2, then 1, so owed time is spread across the frame.
            stepAll(stepDt, start, budget, Math.max(1, planned - steps + 1));
        }
        if (steps > 0) {
            CorpseDrag.stepped();
            JawSolids.stepped();
            GiantSolids.stepped();
        }
        // After a full four steps the leftover is capped at one step, so a backlog is dropped
        // rather than carried forward.
        if (steps == MAX_STEPS_PER_FRAME) accumulator = Math.min(accumulator, stepDt);

        // The leftover fraction of a step, clamped to [0, 1], tells rendering how far to blend
        // between the last two states.
        alpha = Math.max(0, Math.min(1, accumulator / stepDt));

        lastSolveMs = (System.nanoTime() - start) / 1.0e6;
    }

    /**
     * One fixed step for everything. Corpses step near to far, with dormancy, distance skipping,
     * every-other-frame LOD and owed time. Then hit-reaction rigs, loose piles and gels follow,
     * and the debug counters are set.
     */
    private void stepAll(double stepDt, long start, long budget, int need) {
        var cfg = CLIENT;
        int maxActive = cfg.maxActiveRagdolls.get();
        double simDist = cfg.simulationDistance.get();
        double lodDist = cfg.lodDistance.get();
        int active = 0;
        int bodies = 0;
        int dormant = 0;
        long step = ++stepCount;
        double now = RenderState.now();

        for (Corpse c : corpses) {
            if (c.invalid) continue;
            bodies += c.ragdoll.bodies.size();
            boolean asleep = c.ragdoll.isSleeping();
            // asleepSince records when a body first slept, and is cleared once it wakes.
            if (!asleep) c.asleepSince = -1;
            else if (c.asleepSince < 0) c.asleepSince = now;
            // A dormant body skips solving entirely; its LOD span and debt are reset so it wakes
            // fresh.
            c.dormant = BodyCost.dormant(asleep, asleep ? now - c.asleepSince : 0, asleep && c.busy(now));
            if (c.dormant) {
                dormant++;
                c.lodSpan = 1;
                c.lodOwed = 0;
                // Now and then a dormant body looks around, so it knows when to wake.
                if (BodyCost.looksNow(step, c.entity.getId(), c.camDistSq > lodDist * lodDist)) {
                    world.setBodies(true, c.ragdoll);
                    solver.lookAround(c.ragdoll, world);
                }
                continue;
            }
            double d = Math.sqrt(c.camDistSq);
            boolean awake = !asleep;
            // A body in hero flight keeps stepping past the simulation distance.
            boolean tooFar = d > simDist
                    && c.heroFlightUntil <= RenderState.now();
            // Skipped bodies are those too far, awake bodies past the active cap, and any body
            // once the budget is spent. Only those still within simulation distance build up owed
            // time, at most 0.25 s.
            if (tooFar || (awake && active >= maxActive) || System.nanoTime() - start > budget) {
                // Skipped: still snapshot, so the render does not interpolate a stale gap.
                c.ragdoll.snapshotForRender();
                c.debris.snapshotForRender();
                c.lodSpan = 1;
                if (d <= simDist) c.lodOwed = Math.min(c.lodOwed + stepDt, 0.25);
                continue;
            }
            // Near bodies get every step; far ones step every other frame with the time
            // they missed paid back.
            double dt = stepDt;
            // Bodies past LOD distance, or past half the simulation distance, step every other
            // frame. The id parity staggers them so half step each frame.
            if (d > lodDist || d > simDist * 0.5) {
                if ((stepFrame + c.entity.getId() & 1) == 1) {
                    c.lodOwed = Math.min(c.lodOwed + stepDt, 0.25);
                    // A body that stepped on its last frame is left mid-span for rendering rather
                    // than re-snapshotted.
                    if (c.lodSpan == 2) {
                        c.lodPhase = 1;
                    } else {
                        c.ragdoll.snapshotForRender();
                        c.debris.snapshotForRender();
                    }
                    continue;
                }
                c.lodSpan = 2;
                c.lodPhase = 0;
                // The step is lengthened by part of the owed time, and the debt is reduced by
                // exactly what was paid.
                dt = stepDt + takeOwed(c.lodOwed, stepDt, need);
                c.lodOwed -= dt - stepDt;
            } else if (c.lodOwed > 0) {
                dt = stepDt + takeOwed(c.lodOwed, stepDt, need);
                c.lodOwed -= dt - stepDt;
                c.lodSpan = 1;
            } else {
                c.lodSpan = 1;
            }
            // Only awake bodies count toward the active cap.
            if (awake) active++;
            world.setBodies(true, c.ragdoll);
            c.updateSettle(RenderState.now());
            c.updateTether(dt);
            c.updateTone(RenderState.now());
            c.updateStumble(RenderState.now());
            c.updateTopple(RenderState.now());
            c.updateCrawl(dt);
            WeaponDragging.step(c, dt, RenderState.now());
            ClientChem.step(c, dt);
            BodyStream.steer(c, dt);
            // The settings object is shared, so its substeps are raised for a longer step and
            // restored after the solve.
            SolverSettings cs = settingsFor(c);
            int baseSubsteps = cs.substeps;
            cs.substeps = XpbdSolver.substepsFor(baseSubsteps, dt, stepDt);
            c.beforeSolve(cs.gravity);
            if (c.gel != null) Safe.run("slime gel box", () -> Jelly.gelCarry(c));
            solver.step(c.ragdoll, world, dt, cs);
            c.afterSolve(cs.gravity);
            if (c.gel != null) {
                double g = cs.gravity;
                double gelDt = dt;
                Safe.run("slime gel step", () -> Jelly.gelStep(c, world, gelDt, g));
            }
            cs.substeps = baseSubsteps;

            // The guard drops a body whose simulation ran away.
            if (PhysicsGuard.check(c.ragdoll) == 2) {
                c.invalid = true;
                continue;
            }
            c.applySync(dt);
            c.stateAt = BodyStream.stepAt;
            LivingBumps.afterStep(c);
            HeadImpact.afterStep(c);

            // Hard landings damage blocks; the destruction setting lowers the speed needed.
            c.checkSlams(RenderState.now(), SLAM_SPEED / CLIENT.destruction.get());
            if (!c.debris.bodies.isEmpty()) {
                // The corpse's own ragdoll is set as an obstacle so its debris can land on the
                // body.
                world.setBodies(true, c.ragdoll);   // it lands on the body too
                debrisSettings.gravity = settings.gravity;
                // Debris solves at 2 substeps, raised when the step is lengthened.
                debrisSettings.substeps = XpbdSolver.substepsFor(2, dt, stepDt);
                debrisSettings.selfCollision = false;
                solver.step(c.debris, world, dt, debrisSettings);
                c.debrisImpacts(RenderState.now());
            }
        }
        activeSettings.gravity = settings.gravity;
        activeSettings.substeps = settings.substeps;
        activeSettings.selfCollision = settings.selfCollision;
        // Live hit-reaction rigs collide with blocks only.
        world.setBodies(false, null);
        ActiveRagdolls.stepAll(solver, world, stepDt, activeSettings, need);
        world.setBodies(true, null);
        debrisSettings.gravity = settings.gravity;
        debrisSettings.selfCollision = false;
        double far = simDist * simDist;
        double lodSq = lodDist * lodDist;
        // A pile's distance is its first body's; an empty pile counts as distance 0.
        for (Loose l : loose) {
            double d2 = l.debris.bodies.isEmpty()
                    ? 0 : l.debris.bodies.get(0).pos.distanceSquared(RenderState.cam);
            if (d2 > far) {
                l.debris.snapshotForRender();
                continue;
            }
            double dt = stepDt;
            // Far piles step every other frame, like far bodies.
            if (d2 > lodSq && (stepFrame + System.identityHashCode(l) & 1) == 1) {
                l.lodOwed = Math.min(l.lodOwed + stepDt, 0.25);
                l.debris.snapshotForRender();
                continue;
            }
            if (l.lodOwed > 0) {
                dt = stepDt + takeOwed(l.lodOwed, stepDt, need);
                l.lodOwed -= dt - stepDt;
            }
            debrisSettings.substeps = XpbdSolver.substepsFor(2, dt, stepDt);
            solver.step(l.debris, world, dt, debrisSettings);
            if (l.splats != null) l.splats.afterStep(dt, RenderState.now(), l.debris, l.blood);
            Gibs.splatImpacts(l.gibs, l.blood, RenderState.now());
            if (l.slump != null) l.slump.afterStep(dt, RenderState.now(), l.debris);
        }

        // Gels step once per fixed step at the base gravity, after every corpse and pile.
        GelSlimes.stepAll(world, stepDt, settings.gravity, RenderState.now());
        LivingGels.stepAll(world, stepDt, settings.gravity, RenderState.now());

        lastActive = active;
        lastBodies = bodies;
        lastDormant = dormant;
    }

    /** The share of owed time paid this step: spread over the steps left, at most two steps' worth. */
    private static double takeOwed(double owed, double stepDt, int stepsLeft) {
        return Math.max(0.0, Math.min(owed / Math.max(1, stepsLeft), stepDt * 2.0));
    }

    /** For stiffened bodies: extra joint and angular damping. */
    private final SolverSettings stiffSettings = new SolverSettings();
    /** Speed cap for thrown bodies. */
    private static final double THROWN_SPEED = 62.0;

    private final SolverSettings thrownSettings = new SolverSettings();

    /** Iced bodies solve at twice the substeps, without self-collision. */
    private final SolverSettings iceSettings = new SolverSettings();
    /** Rubber bodies use their own light damping. */
    private final SolverSettings rubberSettings = new SolverSettings();

    /** Scaled settings for giant bodies. */
    private final SolverSettings giantSettings = new SolverSettings();

    private static final int MAX_FLIES_PER_TICK = 6;

    /**
     * Picks the base settings for the body's state, then scales them for giant sizes into
     * giantSettings. The returned object is shared and only valid until the next call.
     */
    private SolverSettings settingsFor(Corpse c) {
        SolverSettings s = settingsAtMansSize(c);
        double size = c.bodyScale();
        return GiantRagdoll.applies(size) ? GiantRagdoll.scaled(s, size, giantSettings) : s;
    }

    /**
     * Settings by priority: thrown or hero flight first, then ice, then rubber, then stiffness,
     * else the base settings. The shared objects are refilled from the base each time.
     */
    private SolverSettings settingsAtMansSize(Corpse c) {
        double time = RenderState.now();
        if (c.heroFlightUntil > time || c.fastFlightUntil > time) {
            SolverSettings s = thrownSettings;
            s.gravity = settings.gravity;
            s.substeps = settings.substeps;
            s.selfCollision = settings.selfCollision;
            s.friction = settings.friction;
            s.maxLinearSpeed = THROWN_SPEED;
            // In hero flight the body's own flight drag replaces the usual damping.
            s.linearDamping = c.heroFlightUntil > time && c.flightDrag >= 0 ? c.flightDrag : settings.linearDamping;
            return s;
        }
        if (c.iced) {
            SolverSettings s = iceSettings;
            s.gravity = settings.gravity;
            // Ice doubles the base substeps and turns off self-collision.
            s.substeps = settings.substeps * 2;
            s.selfCollision = false;
            s.friction = settings.friction;
            return s;
        }
        if (c.rubber) {
            SolverSettings s = rubberSettings;
            s.gravity = settings.gravity;
            s.substeps = settings.substeps;
            s.selfCollision = settings.selfCollision;
            s.friction = settings.friction;
            s.linearDamping = 0.04;
            s.angularDamping = 0.12;
            s.rollingDamping = 0.3;
            s.jointDamping = 0.35;
            return s;
        }
        // Stiffness, from the body or from being a statue, adds joint and angular damping.
        double strain = Math.max(c.stiffness(RenderState.now()), c.statueStiffness());
        if (strain <= 0) return settings;
        SolverSettings s = stiffSettings;
        s.gravity = settings.gravity;
        s.substeps = settings.substeps;
        s.selfCollision = settings.selfCollision;
        s.jointDamping = settings.jointDamping + 14.0 * strain;
        s.angularDamping = settings.angularDamping + 2.5 * strain;
        s.friction = settings.friction;
        return s;
    }

    /** A few flies, drawn as dark dust, circling one part of a rotting body. */
    private static void flies(ClientLevel level, Corpse c) {
        RigidBody b = c.ragdoll.bodies.get(level.random.nextInt(c.ragdoll.bodies.size()));
        if (b.disabled || b.submerged > 0.3) return;    // not under water
        double sink = c.sinkOffset(RenderState.now());
        int n = 1 + level.random.nextInt(2);
        for (int i = 0; i < n; i++) {
            double a = level.random.nextDouble() * Math.PI * 2;
            double r = 0.15 + level.random.nextDouble() * 0.3;
            level.addParticle(Particles.dust(new Vector3f(0.04f, 0.04f, 0.03f), 0.35f),
                    b.pos.x + Math.cos(a) * r, b.pos.y - sink + 0.2 + level.random.nextDouble() * 0.45,
                    b.pos.z + Math.sin(a) * r,
                    -Math.sin(a) * 0.6, (level.random.nextDouble() - 0.5) * 0.2, Math.cos(a) * 0.6);
        }
    }

    /** A block near a corpse changed; wake the nearest bodies so they react. */
    public void wakeNear(BlockPos pos) {
        for (Corpse c : corpses) {
            if (c.invalid || !c.ragdoll.isSleeping()) continue;
            if (near(c.ragdoll, pos)) c.ragdoll.wake();
        }
        for (Loose l : loose) {
            if (!l.debris.isSleeping()) continue;
            if (near(l.debris, pos)) l.debris.wake();
        }
    }

    /**
     * True when the ragdoll's bounds overlap the block grown by half a block on every side; an
     * empty ragdoll is never near.
     */
    private static boolean near(Ragdoll r, BlockPos pos) {
        if (r.bodies.isEmpty()) return false;
        double[] b = r.bounds();
        return b[3] > pos.getX() - 0.5 && b[0] < pos.getX() + 1.5
                && b[4] > pos.getY() - 0.5 && b[1] < pos.getY() + 1.5
                && b[5] > pos.getZ() - 0.5 && b[2] < pos.getZ() + 1.5;
    }

    /** Stops the mob's walk animation while its body lies down. */
    static void stillLegs(LivingEntity e) {
        e.walkAnimation.setSpeed(0F);
        e.walkAnimation.update(0F, 1F);
    }

    /**
     * Squared distance from the main body to the camera, used to sort and for LOD.
     */
    private static double distSq(Corpse c) {
        Vector3d p = c.mainBody().pos;
        return p.distanceSquared(RenderState.cam);
    }

    /** Builds the bodies that waited for this tick's budget. */
    private void drainNewBodies(double now) {
        if (newBodies.waiting() == 0) return;
        ClientLevel level = level();
        var cfg = CLIENT;
        newBodies.drain(tickCount, cfg.maxNewBodiesPerTick.get(), p -> {
            LivingEntity e = p.entity();
            Corpse from = p.death() ? null : regrowFrom.remove(e);
            // Skips a mob now in another level, one that already got a body, and one that burst
            // meanwhile.
            if (level == null || e.level() != level || bodyOf(e) != null || burst.containsKey(e)) return;
            // Waited too long: dropped.
            if (now - p.asked() > MOST_WAIT_SECONDS) return;
            if (!cfg.ragdollsEnabled.get() || leftAlone(e)) return;
            RagdollProfile profile = RagdollProfiles.forType(e.getType());
            if (p.death()) {
                // A queued death is dropped if the mob is alive and not dying, or if its profile
                // or adjustments changed to vanilla or its own death.
                if (e.isAlive() && !e.isDeadOrDying()
                        || profile.mode == RagdollProfile.Mode.VANILLA || ownDeath(e.getType())) return;
                Safe.run("death ragdoll", () -> deathBody(e, profile));
            } else {
                // Only the remaining down time is used. Example: asked for 5 s and drained 0.5 s
                // later leaves 4.5 s; under 0.25 s it is dropped.
                double left = p.seconds() - (now - p.asked());
                if (!e.isAlive() || e.isRemoved() || left < 0.25
                        || profile.mode == RagdollProfile.Mode.VANILLA
                        || profile.mode == RagdollProfile.Mode.BURST || onlyDeadBody(e)) return;
                Safe.run("knockdown ragdoll", () -> knockBody(e, profile, left, now));
                Corpse fresh = bodyOf(e);
                if (from != null && fresh != null && fresh != from) {
                    layLike(fresh, from);
                    fresh.settled = from.settled;
                    fresh.reweld();
                }
            }
        });
    }

    /** Per-tick upkeep of waiting bodies, gore and every corpse. */
    void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        double now = RenderState.now();
        tickCount++;

        // Queued bodies are built first, so they get the rest of this tick's upkeep.
        Safe.run("new bodies waiting", () -> drainNewBodies(now));
        ImpactCache.prune(now);
        GoreMaterials.refreshTheme();
        SpookyCorpses.tick(corpses, now);
        StuckProjectiles.tick(now);
        LivingWounds.tick(now);
        ActiveRagdolls.tick(now);
        entitiesHitCorpses(now);
        // A burst mob alive again for over a second is shown again.
        burst.entrySet().removeIf(e -> e.getKey().isAlive() && !e.getKey().isRemoved()
                && now - e.getValue() > 1.0);
        Burns.tick();
        CreateClientBridge create = CreateCompat.client();
        // The machine-compat bridge runs only when it is present, a level exists and the game is
        // not paused.
        if (create != null && level != null && !mc.isPaused())
            Safe.run("Create machines on bodies", () -> create.tick(level, corpses));
        ClientFlings.tick(now);
        Footprints.tick(now);
        CorpseSmears.tick(corpses, now);
        Safe.run("organs out", () -> OrganDangles.tick(now));
        VoxelDamage.tick();
        SlimeSacs.tick(now);
        Safe.run("living slime gel", () -> LivingGels.tick(now));
        Safe.run("slime gel", () -> { GelSlimes.tick(now); Jelly.gelTick(corpses, now); });
        // Piles are dropped once their fade reaches full.
        loose.removeIf(l -> l.fade(now) >= 1f);
        headshots.values().removeIf(s -> now - s.time() > 2.0);
        long t = Perf.start();
        Safe.run("blood stains", () -> DecalManager.tick(now));
        Perf.stop(Perf.Section.DECALS, t);
        t = Perf.start();
        Safe.run("blood", GoreEffects::tick);
        Perf.stop(Perf.Section.BLOOD, t);
        // Everything below needs a level.
        if (level == null) return;

        // Cap how many flies we add per tick, and only for nearby corpses.
        int flies = 6;
        // Flies show within LOD distance, but never less than 16 blocks.
        double flyRange = Math.max(16, CLIENT.lodDistance.get());
        double flyRangeSq = flyRange * flyRange;
        // Downed mobs are held before the loop, so bodies made or extended there are handled this
        // same tick.
        holdDowned(now);
        // Rot timing and the per-tick rot count are static on Corpse, so they are reset once here
        // for every body.
        Corpse.rotTiming = Rules.rotTiming();
        Corpse.rotUpdatesThisTick = 0;
        long tick = tickCount;
        Iterator<Corpse> it = corpses.iterator();
        while (it.hasNext()) {
            Corpse c = it.next();
            c.flightTimeout(now);
            ClientLoot.reportRest(c, now);
            RigidBody main = c.mainBody();
            // Stand still while we drive the mob.
            if (c.knockdown && !c.crippled && c.entity.isAlive()) stillLegs(c.entity);

            // A settled downed body whose time is up waits while the mob is not yet where
            // the body lies.
            boolean waiting = false;
            // A settled, due plain knockdown waits while GetUpPlace says the mob is not yet near
            // the body. Its end is pushed to now each tick, so the rise stays pending, and the
            // first wait time is kept.
            if (c.knockdown && !c.crippled && !c.invalid && !c.riseBegun && c.settled
                    && now >= c.knockdownEnd && c.entity.isAlive()
                    && ClientHooks.serverHasMod()
                    && GetUpPlace.waitForMob(c.entity.getX(), c.entity.getZ(),
                            main.pos.x, main.pos.z, now, c.getUpWaitStart < 0 ? now : c.getUpWaitStart,
                            GetUpPlace.near(Dims.width(c.entity.getType().getDimensions()) * c.entity.getScale()
                                    * BodySize.scale(c.entity)))) {
                waiting = true;
                if (c.getUpWaitStart < 0) {
                    c.getUpWaitStart = now;
                    if (KnockdownLog.on()) KnockdownLog.log(c.entity,
                            "get-up waits: mob seen at %s, body at %s",
                            KnockdownLog.at(c.entity.getX(), c.entity.getY(), c.entity.getZ()),
                            KnockdownLog.at(main.pos.x, main.pos.y, main.pos.z));
                }
                c.knockdownEnd = now;
            }
            // A due body rises once settled, or four seconds after it was due even if still
            // moving.
            boolean risesNow = !waiting && c.knockdown && !c.crippled && !c.invalid && now >= c.knockdownEnd
                    && (c.settled || now > c.knockdownEnd + 4.0) // a wedged ragdoll must not keep this mob hidden
                    && c.entity.isAlive()
                    && !c.entity.isRemoved();

            // The rise begins once; riseBegun stops it being begun again.
            if (risesNow && !c.riseBegun) {
                c.beginRise(now);
            }

            // The rising rig takes over the get-up; the body goes, its gibs stay.
            if (risesNow && ActiveRagdolls.startGroggy(c, now)) {
                if (KnockdownLog.on()) {
                    KnockdownLog.log(c.entity,
                            "gets up as the rising rig from body %s; mob seen at %s",
                            KnockdownLog.at(main.pos.x, main.pos.y, main.pos.z),
                            KnockdownLog.at(c.entity.getX(), c.entity.getY(), c.entity.getZ()));
                    PoseHooks.watchAfterGetUp(c.entity);
                }
                if (!c.gibs.isEmpty()) {
                    Loose left = new Loose(now, c.debris);
                    left.blood = Gibs.bloodOf(c.gore);
                    left.gibs.addAll(c.gibs);
                    addLoose(left);
                }
                it.remove();
                remove(c);
                continue;
            }
            // The blended get-up is logged once per body.
            if (c.knockdown && !c.loggedBlend && c.gettingUp(now) && KnockdownLog.on()) {
                c.loggedBlend = true;
                KnockdownLog.log(c.entity,
                        "gets up blending as a body (%s) from %s; mob seen at %s",
                        c.rig == null ? "one body"
                                : (PoseHooks.drawnByOtherMod(c.entity)
                                ? "another mod draws it" : "no rising rig"),
                        KnockdownLog.at(main.pos.x, main.pos.y, main.pos.z),
                        KnockdownLog.at(c.entity.getX(), c.entity.getY(), c.entity.getZ()));
            }

            // A knockdown whose mob is removed while dead, or while tied, becomes a corpse.
            if (c.knockdown && !c.invalid && c.entity.isRemoved()
                    && (c.entity.isDeadOrDying() || ClientTethers.tied(c))) c.becomeCorpse();
            // Bodies are removed when invalid, expired, fallen 48 blocks below the level's bottom,
            // or downed for a mob that is removed and dead.
            if (c.invalid || c.expired(now) || main.pos.y < Entities.minY(level) - 48
                    || (c.knockdown && c.entity.isRemoved() && !c.entity.isAlive())) {
                if (c.knockdown && KnockdownLog.on()) {
                    KnockdownLog.log(c.entity, "body removed (%s)",
                            c.invalid ? "invalid" : c.expired(now) ? "its get-up is over" : "gone");
                    PoseHooks.watchAfterGetUp(c.entity);
                }
                it.remove();
                remove(c);
                continue;
            }

            // A held body is released here once its mob is removed or alive again.
            tickHeld(c, now);
            // Sand and ash deaths turn the corpse to dust.
            if (c.dust == null && !c.knockdown) {
                int sandman = SandKitClient.sandDeathOf(c.entity.getId(), now);
                if (sandman >= 0) {
                    c.sandDust(sandman, now);
                } else if (FireAshClient.ashOf(c.entity.getId(), now)) {
                    c.ashDust(now);
                }
            }
            // A held body does not reach its end of life until released.
            if (!c.held && c.lifeJustEnded(now)) c.onEndOfLife(now);
            if (c.dust != null) Safe.run("dust fade", () -> DustFade.step(c, now));
            ClientRemains.step(c, now);
            ClientButchery.step(c, now);
            // Dormant bodies get the rest of the upkeep only on the ticks BodyCost picks.
            if (!BodyCost.fullTick(c.dormant, tick, c.entity.getId())) continue;

            c.throes(now);
            c.squirm(now);
            c.dissolveStep(now);
            Safe.run("rot", () -> c.decayStep(now));
            BodyFeel.tick(c, level, now);
            // Aging bodies draw flies under the tick budget, within range and on each body's
            // timer. Other bodies draw them by rot level: above 0.35, with a chance of rot times
            // 0.12 per tick, so rot 0.5 gives 6%.
            if (c.ages()) {
                if (!mc.isPaused() && flies > 0 && c.drawsFlies(now) && now >= c.nextFly
                        && main.pos.distanceSquared(RenderState.cam) < flyRangeSq) {
                    c.nextFly = now + 0.2 + level.random.nextDouble() * 0.4;
                    flies--;
                    flies(level, c);
                }
            } else {
                float rot = c.rotLevel(now);
                if (!mc.isPaused() && rot > 0.35f && level.random.nextFloat() < rot * 0.12f) flies(level, c);
            }
            // A bleeding body in water seeps blood.
            if (c.gore.bleeds() && level.random.nextInt(5) == 0) {
                RigidBody wet = c.ragdoll.bodies.get(level.random.nextInt(c.ragdoll.bodies.size()));
                if (wet.submerged > 0.5 && !wet.disabled)
                    GoreEffects.seep(new Vec3(wet.pos.x, wet.pos.y, wet.pos.z), c.gore);
            }
            // Water puts out the fire, unless the part is in lava.
            if (c.burning) for (RigidBody b : c.ragdoll.bodies) if (b.submerged > 0.5 && !b.inLava) { c.charred = c.charLevel(now); c.burning = false; break; }
            boolean inLava = false;
            for (RigidBody b : c.ragdoll.bodies) if (b.inLava && !b.disabled) { inLava = true; break; }
            // Bodies that burn in places go out six seconds after leaving lava.
            boolean inPlaces = c.burnsInPlaces();
            // Lava lights the body and records the last lava time. Bodies that burn in places go
            // out six seconds after leaving it.
            if (inLava) { if (!c.burning) { c.burning = true; c.burnStart = now; } c.lastLava = now; }
            else if (c.burning && inPlaces && now - c.lastLava > 6) c.burning = false;
            // Time since the last lava burn, bounded.
            double dt = c.lastLavaBurn < 0 ? 0.25 : Math.min(1.0, now - c.lastLavaBurn);
            // Acid, flesh eater and necrosis already strip the body, so lava burns and bone
            // burning skip it.
            boolean chemStrip = c.chem == Liquid.ACID || c.chem == Liquid.FLESH_EATER
                    || c.chem == Liquid.NECROSIS;
            // Bodies that burn in places burn at most every quarter second while in lava and not
            // knocked down, adding time per part in lava before the voxel burn; leaving lava
            // resets the timer.
            if (inPlaces) {
                if (inLava && !c.knockdown && !chemStrip && dt >= 0.25) {
                    c.lastLavaBurn = now;
                    for (RigidBody b : c.ragdoll.bodies) if (b.inLava && !b.disabled)
                        c.lavaSeconds.computeIfAbsent(b, k -> new double[1])[0] += dt;
                    double burnFor = dt;
                    Safe.run("lava burns", () -> VoxelDamage.lavaBurn(c, level, burnFor, CLIENT.burnToBone.get()));
                } else if (!inLava) c.lastLavaBurn = -1;
            } else if (c.burning && !chemStrip && !c.knockdown && c.rig != null
                    && CLIENT.burnToBone.get() && c.gore.kind() == GoreMaterial.Kind.BLOOD
                    && now - c.burnStart > 6) {
                // After six seconds of burning the body burns down to the bone.
                c.skeletal = true;
                VoxelDamage.burnToBone(c, (now - c.burnStart - 6) / 6);
            }

            // One tick in three a random part gives off flame or smoke; bodies that burn in places
            // show it only on parts lava has charred.
            if (c.burning && level.random.nextInt(3) == 0) {
                RigidBody b = c.ragdoll.bodies.get(level.random.nextInt(c.ragdoll.bodies.size()));
                if (!inPlaces || c.lavaChar(b) > 0)
                    level.addParticle(level.random.nextBoolean() ? ParticleTypes.FLAME : ParticleTypes.LARGE_SMOKE,
                            b.pos.x, b.pos.y + 0.2, b.pos.z, 0, 0.05, 0);
            }

            // Decals check a ray; give them a beat to settle first.
            if (!c.pooled && !c.knockdown && c.ragdoll.isSleeping() && now - c.born > 1.0) {
                c.pooled = true;
                // Only an open wound leaves a pool.
                if (c.gore.bleeds() && c.gore.decals() && c.woundedOpen()) {
                    Vec3 from = new Vec3(main.pos.x, main.pos.y + 0.2, main.pos.z);
                    BlockHitResult hit = level.clip(Rays.noEntity(from, from.add(0, -2.5, 0), ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE));
                    if (hit.getType() == HitResult.Type.BLOCK && hit.getDirection() == Direction.UP) {
                        // Example: a root radius of 0.5 gives a pool of 0.8 + 0.8 = 1.6, capped at
                        // 2.2.
                        float size = (float) Math.min(2.2, 0.8 + main.boundingRadius * 1.6);
                        DecalManager.addPool(hit.getLocation(), size, c.gore.color(), now);
                    }
                }
            }
        }
    }
}
