/*
 * Holds the client-side state of one dead or knocked-down body and derives what the renderer and
 * simulation read from it each frame. The constructor captures the entity's hard material form,
 * gear, facing and torso axes while the entity may still be alive, then scales the ragdoll's mass
 * by the body's weight. Position sync keeps an owed offset in syncLeft that applySync drains a
 * slice at a time, moving every part in the main body's island together. Wounds, stains and stumps
 * are stored in a part's local frame so they ride with that part. Age-driven values such as rot,
 * char and sink are computed from born and the current time rather than stored.
 */
package dev.tomer.visceral.client;
import dev.tomer.visceral.Humans;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.chem.BiteMath;
import dev.tomer.visceral.chem.CorpseBite;
import dev.tomer.visceral.chem.JawMath;
import dev.tomer.visceral.chem.Liquid;
import dev.tomer.visceral.chem.MaterialForm;
import dev.tomer.visceral.chem.MaterialForms;
import dev.tomer.visceral.client.data.RagdollProfile;
import dev.tomer.visceral.client.gore.Blood;
import dev.tomer.visceral.client.gore.BloodFlow;
import dev.tomer.visceral.client.gore.BoneShapes;
import dev.tomer.visceral.client.gore.DecalManager;
import dev.tomer.visceral.client.gore.Gibs;
import dev.tomer.visceral.client.gore.GoreEffects;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.gore.GoreMaterials;
import dev.tomer.visceral.client.gore.SoundMaterial;
import dev.tomer.visceral.client.gore.VoxelCarver;
import dev.tomer.visceral.client.gore.WeaponWounds;
import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.client.skeleton.ModelRoles;
import dev.tomer.visceral.client.skeleton.Rig;
import dev.tomer.visceral.client.skeleton.SkeletonBuilder;
import dev.tomer.visceral.combat.Armor;
import dev.tomer.visceral.combat.BodyPlan;
import dev.tomer.visceral.combat.BodyPlans;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.armour.Barding;
import dev.tomer.visceral.combat.material.CreatureMaterial;
import dev.tomer.visceral.combat.material.DamageKind;
import dev.tomer.visceral.combat.material.Materials;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.BladeCut;
import dev.tomer.visceral.hit.BodyWeight;
import dev.tomer.visceral.hit.FallContact;
import dev.tomer.visceral.hit.FallCrash;
import dev.tomer.visceral.hit.FallWeight;
import dev.tomer.visceral.hit.Halving;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.KnockdownLog;
import dev.tomer.visceral.hit.KnockdownThrow;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.hit.MobGrabs;
import dev.tomer.visceral.hit.PartHint;
import dev.tomer.visceral.hit.ProjectileJolt;
import dev.tomer.visceral.hit.WeaponType;
import dev.tomer.visceral.loot.Butchery;
import dev.tomer.visceral.loot.CarcassMath;
import dev.tomer.visceral.net.RagdollImpactPacket;
import dev.tomer.visceral.net.RiseStartPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.physics.Joint;
import dev.tomer.visceral.physics.MobTrail;
import dev.tomer.visceral.physics.Pin;
import dev.tomer.visceral.physics.Ragdoll;
import dev.tomer.visceral.physics.RagdollSplit;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.physics.Rubber;
import dev.tomer.visceral.physics.Topple;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.remains.BodyEnd;
import dev.tomer.visceral.remains.RotSchedule;
import dev.tomer.visceral.size.BodySize;
import dev.tomer.visceral.size.CrushMath;
import dev.tomer.visceral.size.GiantBlasts;
import dev.tomer.visceral.sleep.Drowsy;
import dev.tomer.visceral.sync.FollowMath;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;
import org.joml.Matrix3d;
import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Client-side dead body: ragdoll state, wounds, stains, rot and sinking.
 */
public final class Corpse {

    /** When the body was evicted; -1 while it was not. */
    double evictedAt = -1.0;
    /** When the aged sink began; -1 before it. */
    private double sinkStart = -1.0;
    /**
     * While set, sinkOffset reports no sink and decayStep applies no rot.
     */
    @Nullable
    DustFade.Run dust;

    /** When the body turned to bones; -1 before it. */
    double boneStart = -1.0;
    /**
     * Once set, rotStage reports SKELETON whatever the decay fraction says.
     */
    boolean boned;
    /** Length of a timed sink; 0 when none is set. */
    private double sinkFor;
    /**
     * busy reports the body as active while the current time is before this.
     */
    double rocketUntil = -1.0;

    /**
     * The cut face left on a part: local is the cap's centre in that part's frame, normal its
     * outward face normal, uAxis the in-face axis that halfU runs along, and halfV runs along the
     * third axis.
     */
    public record Stump(RigidBody body, Vector3d local, Vector3d normal,
                        Vector3d uAxis, float halfU, float halfV, boolean bony) {
        /**
         * Picks the face of the remaining part nearest the anchor and sets the cap just outside
         * it. The cap is sized from the detached part's two smaller half extents, kept inside the
         * face.
         */
        static Stump cap(RigidBody on, Vector3d anchor, RigidBody gone, boolean bony) {
            Vector3d h = on.halfExtents;
            Vector3d n = faceNormal(anchor, h);
            // a is the first axis on which the face normal is non-zero; b and c are the two
            // in-face axes in cyclic order, so a=1 gives b=2 and c=0.
            int a = n.x != 0 ? 0 : (n.y != 0 ? 1 : 2), b = (a + 1) % 3, c = (a + 2) % 3;
            Vector3d local = new Vector3d(anchor);
            // The cap centre is pushed 0.003 past the face plane so it sits just outside the
            // surface, and the in-face coordinates are clamped onto the face.
            local.setComponent(a, Math.signum(n.get(a)) * (h.get(a) + 0.003));
            local.setComponent(b, Math.max(-h.get(b), Math.min(h.get(b), local.get(b))));
            local.setComponent(c, Math.max(-h.get(c), Math.min(h.get(c), local.get(c))));

            // After the ascending sort, the largest half extent of the detached part is not used;
            // the middle one (gM) and the smallest (gS) become candidate cap sizes.
            double[] g = {gone.halfExtents.x, gone.halfExtents.y, gone.halfExtents.z};
            Arrays.sort(g);
            double gM = g[1], gS = g[0];
            double gu, gv;
            // The larger candidate goes to the wider face axis. Example: with face halves b=0.2
            // and c=0.1 and gone's sorted extents 0.1, 0.12, 0.4, gu=min(0.12,0.2)=0.12 and
            // gv=min(0.1,0.1)=0.1.
            if (h.get(b) >= h.get(c)) { gu = Math.min(gM, h.get(b)); gv = Math.min(gS, h.get(c)); }
            else { gu = Math.min(gS, h.get(b)); gv = Math.min(gM, h.get(c)); }
            // Each half is shrunk to 90% and limited to the room between the cap centre and the
            // face edge. With h.b=0.2 and local.b=0.15, gu=min(0.108,0.05)=0.05.
            gu = Math.min(gu * 0.9, h.get(b) - Math.abs(local.get(b)));
            gv = Math.min(gv * 0.9, h.get(c) - Math.abs(local.get(c)));

            Vector3d u = new Vector3d();
            u.setComponent(b, 1);
            // The 0.03 floor keeps a cap at a face edge from collapsing to zero or a negative size
            // when no room is left.
            return new Stump(on, local, n, u, (float) Math.max(gu, 0.03), (float) Math.max(gv, 0.03), bony);
        }

        /**
         * Half-size of the bone in a bony stump's cap; 0 for a stump without bone.
         */
        public float boneHalf() {
            // The bone size follows the cap's smaller half, so a narrow cut gets a thin bone.
            return bony ? (float) BoneShapes.stumpBoneHalf(Math.min(halfU, halfV)) : 0f;
        }
    }
    private static final RandomSource RANDOM = RandomSource.create();
    private static final double KNOCKDOWN_SECONDS = 1.4;

    /** How long the sink at the end of the body's lifetime takes. */
    private static final double SINK_SECONDS = 2.0;

    private static final double TONE_SECONDS = 0.8;

    public final LivingEntity entity;
    public final CreatureMaterial mat;
    /**
     * Null when the body uses the single tumbleBody instead; mainBody chooses between the two.
     */
    @Nullable
    public final Rig rig;
    public final Ragdoll ragdoll;

    /** Single-body fallback used when there is no rig. */
    @Nullable
    public final RigidBody tumbleBody;
    public final Vector3d tumbleOffset = new Vector3d();
    public final Quaterniond tumbleRot0 = new Quaterniond();

    public final RagdollProfile profile;
    /**
     * Not final: form() replaces it when the live entity's material form changes during a
     * knockdown.
     */
    public GoreMaterial gore;
    public double born;
    public boolean knockdown;

    /** Hard material form the body holds, or null. */
    @Nullable
    private MaterialForm form;

    /** How hard a corpse with a hard material form holds its pose. */
    static final double STATUE_STIFFNESS = 0.55;

    /**
     * The material form; while knocked down with a live entity it is re-read
     * from the entity.
     */
    public @Nullable MaterialForm form() {
        // Only a knocked-down body whose entity is alive re-reads its form; otherwise the value
        // captured in the constructor stays. A form that is not hard is stored as null, as in the
        // constructor.
        if (knockdown && entity.isAlive()) {
            MaterialForm live = MaterialForms.of(entity);
            live = MaterialForm.hard(live) ? live : null;
            // The comparison is by reference, so keepClient and the gore lookup run only when the
            // form actually changes, not on every call.
            if (live != form) {
                form = live;
                MaterialForms.keepClient(entity, live);
                gore = GoreMaterials.forEntity(entity, profile); // re-read the gore for the new material
            }
        }
        return form;
    }

    /** How hard this corpse holds a pose: firm while it has a hard form, else limp. */
    double statueStiffness() { return form() != null ? STATUE_STIFFNESS : 0.0; }

    public boolean jelly;

    @Nullable
    GelSlime gel;

    double squash;
    double squashSpeed;

    double squashTime = -1;

    /** Last goo hit. */
    double lastGoo = -10;

    /** The body crawls instead of standing. */
    public boolean crippled;

    /** Position in the crawl cycle. */
    private double crawlPhase;

    private double crawlSpeed;

    /** Last horizontal position; NaN before the first. */
    private double lastX = Double.NaN;

    private double lastZ;

    private final CrawlHeading playerHeading = new CrawlHeading();

    public boolean frozen;

    public boolean rattle;

    private boolean rattled;

    private final BoneRattle rattleFall = new BoneRattle();

    public boolean dissolve;

    private double nextDissolve;

    public double knockdownEnd;

    int missedPoses;

    public boolean tethered;

    /**
     * busy reports the body as active while this is later than the current time.
     */
    double heroFlightUntil;

    @Nullable
    RigidBody heroFlightPart;

    double fastFlightUntil;

    double flightDrag = -1;

    double getUpWaitStart = -1;

    /** The body was ordered to get up. */
    boolean upOrdered;

    boolean riseBegun;

    double riseAt;

    /** Extra twist applied while righting the body. */
    final Quaterniond rightingTwist = new Quaterniond();

    private float shownWeight = 1f;

    private double shownAt = -1;

    boolean outOfCollision;

    boolean loggedBlend;

    /** The body has come to rest. */
    public boolean settled;

    public boolean flung;

    private double flungSince;

    /** Loot was already reported. */
    boolean lootReported;

    boolean handMoved;

    double handReleasedAt;

    /**
     * Look direction in the head's local frame at a player's death. Null for
     * non-players.
     */
    @Nullable
    Vector3d headFwd;

    /** Look direction in the head's local frame when the body was made. */
    @Nullable
    Vector3d faceFwd;

    /** Up direction in the head's local frame, paired with {@link #headFwd}. */
    @Nullable
    Vector3d headUp;

    /** Offset still to slide toward the synced position. */
    private final Vector3d syncLeft = new Vector3d();
    /**
     * Running total of every offset applied by applySync and shiftWhole.
     */
    final Vector3d synced = new Vector3d();
    /**
     * Set to the render clock when the corpse is constructed.
     */
    double begun = RenderState.now();
    double stateAt = -1.0;

    /**
     * Only offsets between 0.25 and 16 m are queued, replacing any offset still owed. A 0.1 m
     * drift or a 20 m jump leaves syncLeft as it was.
     */
    void syncTo(Vector3d at) {
        Vector3d shift = new Vector3d(at).sub(mainBody().pos);
        double d = shift.length();
        if (d > 0.25 && d < 16.0) {
            syncLeft.set(shift);
            ragdoll.wake(); // the parts must follow the owed offset
        }
    }

    /** Sets the offset still to slide; wakes the ragdoll unless it is tiny. */
    void slideLeft(Vector3d left) {
        // Wakes the ragdoll only above 0.0009 squared length, that is 0.03 m, so tiny corrections
        // do not keep a resting body awake.
        syncLeft.set(left);
        if (left.lengthSquared() > 0.0009) ragdoll.wake();
    }

    /**
     * Moves the main body's island at once by the given offset and clears the
     * offset still owed.
     */
    void shiftWhole(Vector3d by) {
        // Only parts in the main body's island move, so pieces that are no longer connected stay
        // put. renderPrevPos moves too, so frame interpolation shows no streak between the old and
        // new spots.
        boolean[] piece = ragdoll.island(mainBody());
        for (RigidBody b : ragdoll.bodies) {
            if (!Ragdoll.in(piece, b)) continue;
            b.pos.add(by);
            b.renderPrevPos.add(by);
        }
        // Recording the shift in synced and clearing syncLeft keeps applySync from sliding the
        // same offset again.
        synced.add(by);
        syncLeft.zero();
        ragdoll.wake();
    }

    /** Slides the main body's island by part of the owed offset for this step. */
    void applySync(double dt) {
        // Below 0.1 mm nothing is left worth moving.
        double left = syncLeft.length();
        if (left < 1.0e-4) return;

        // The owed vector is scaled so its length equals FollowMath.slide's distance for this
        // step. If slide returns 0.5 for a 2 m offset, the step is a quarter of syncLeft.
        Vector3d step = new Vector3d(syncLeft).mul(FollowMath.slide(left, dt) / left);

        boolean[] piece = ragdoll.island(mainBody());
        for (RigidBody b : ragdoll.bodies) {
            if (!Ragdoll.in(piece, b)) continue;
            b.pos.add(step);
            b.renderPrevPos.add(step);
        }
        // syncLeft drops by exactly the step applied, so the total movement equals the offset
        // first queued once it has drained.
        syncLeft.sub(step);
        synced.add(step);

    }

    double asleepSince = -1;

    boolean dormant;

    double camDistSq;

    @Nullable
    ItemStack[] gear;

    public boolean flightReported;

    /** Whether anything still acts on the body. */
    boolean busy(double now) {
        // Any single condition keeps the body active. Because && binds tighter than ||, debris
        // counts only when it has bodies and is not sleeping.
        return knockdown || tethered || heroFlightUntil > now || now < rocketUntil
                || chem != null || syncLeft.lengthSquared() > 1.0e-8
                || !debris.bodies.isEmpty() && !debris.isSleeping()
                || ClientTethers.tied(this) || CorpseDrag.holds(this)
                || HeroHold.follows(this) || BodyStream.followsStream(this);
    }

    private double crawlGrip = 1.0;

    /** Torso lead and dorsal axes in the torso's local frame. */
    @Nullable
    Vector3d torsoLead;

    @Nullable
    Vector3d torsoDorsal;

    boolean torsoUpright;

    private boolean crawlLimp;

    @Nullable
    private Vector3d faceUp;

    @Nullable
    private CrawlMotion crawl;

    private double calmSince = -1.0;

    private double settleStart;

    @Nullable
    private Pin tether;

    public boolean invalid;

    boolean preview;

    public boolean burning;

    public boolean skeletal;

    @Nullable
    public Liquid chem;

    public double chemStart;

    public boolean mended;

    public double spasmUntil = -1.0;

    public float charred;

    private double lastHitTime = -1.0;

    private double fallUntil = -1;

    /** When the body caught fire. */
    public double burnStart;

    boolean pooled;

    public int lod;

    /** Cached packed light. */
    int light = -1;

    long lightRead = -1;

    long lightDrawn = -1;

    /** Frame the corpse was last drawn on. */
    long drawnFrame = -1;

    double lodOwed;

    /** Render span in ticks: 1 renders every tick; 2 blends across a skipped tick. */
    int lodSpan = 1;

    /** Phase within the LOD span, used by {@link #renderAlpha}. */
    int lodPhase;

    double nextFly;

    /** Stretches the partial-tick alpha across the LOD span. */
    public double renderAlpha(double alpha) {
        // With span 2, phase 0 maps alpha 0..1 onto 0..0.5 and phase 1 onto 0.5..1. For example,
        // phase 1 and alpha 0.4 give 0.7.
        return lodSpan == 2 ? (lodPhase + alpha) / 2.0 : alpha;
    }

    /** A wound on a part; size is its radius. */
    public record Wound(RigidBody body, Vector3d local, Vector3d normal, float size) {}

    /**
     * Each wound's point and normal are in its part's local frame, so they move with that part.
     */
    public final List<Wound> wounds = new ArrayList<>();

    /** A blood stain on a part; pixels is its stamp. */
    public record Stain(RigidBody body, Vector3d local, Vector3d normal, int color, byte[] pixels) {}

    /**
     * addStain appends here and drops the entry at index 0 once the list holds MAX_STAINS.
     */
    public final List<Stain> stains = new ArrayList<>();
    /** Part that is still bleeding, if any. */
    @Nullable
    RigidBody bleedBody;
    /** Time the bleeding stops. */
    double bleedUntil;
    /** Most stains kept on one body; the oldest goes first. */
    static final int MAX_STAINS = 32;

    /** Whether anything opened the body: a wound, stump, bleed, broken bone or carved voxels. */
    public boolean woundedOpen() {
        // The cheap list checks run first; the rig bone scan and the voxel query run only if those
        // find nothing.
        if (!wounds.isEmpty() || !stumps.isEmpty() || bleedBody != null) return true;
        if (rig != null) for (Bone b : rig.bones) if (b.shattered || b.halved || b.isDetached()) return true;
        return entity != null && VoxelDamage.carvedAny(entity);
    }

    /** Bleeds from the given part until the given time, if that is later than the current bleed. */
    void bleed(@Nullable RigidBody body, double until) {
        // A null part is ignored, and a bleed ending sooner than the current one does not replace
        // it.
        if (body != null && until > bleedUntil) {
            bleedBody = body;
            bleedUntil = until;
        }
    }

    /**
     * Stamps a blood stain on the nearest face of the part closest to the world
     * point. False when blood is hidden or no part is close enough.
     */
    public boolean addStain(Vector3d world, int color, int pixels, net.minecraft.util.RandomSource random) {
        // Every enabled part is tested, and the one whose box the point lies least outside wins,
        // within 0.15 m. Points inside a box score 0, and on a tie the earlier part is kept.
        if (!Blood.shown()) return false;

        RigidBody best = null;
        Vector3d bestLocal = null;
        double bestOut = 0.15; // meters of slack past a face's plane
        for (RigidBody b : ragdoll.bodies) {
            if (b.disabled) continue;
            Vector3d l = b.worldToLocal(world, new Vector3d());
            // out is the largest per-axis distance past the box's half extents, clamped to 0 when
            // the point is inside.
            double out = Math.max(0,
                    Math.max(Math.abs(l.x) - b.halfExtents.x,
                    Math.max(Math.abs(l.y) - b.halfExtents.y, Math.abs(l.z) - b.halfExtents.z)));
            if (out < bestOut) {
                bestOut = out;
                best = b;
                bestLocal = l;
            }
        }
        if (best == null) return false;

        Vector3d h = best.halfExtents;
        // The face is the axis where the point sits furthest out relative to the half extent.
        // Local (0.05, 0.3, 0.02) with halves (0.1, 0.4, 0.1) gives 0.5, 0.75 and 0.2, so the +y
        // face is used with at.y=0.404.
        double fx = Math.abs(bestLocal.x) / h.x, fy = Math.abs(bestLocal.y) / h.y, fz = Math.abs(bestLocal.z) / h.z;
        Vector3d n = new Vector3d();
        Vector3d at = new Vector3d(Math.max(-h.x, Math.min(h.x, bestLocal.x)),
                Math.max(-h.y, Math.min(h.y, bestLocal.y)), Math.max(-h.z, Math.min(h.z, bestLocal.z)));
        if (fx >= fy && fx >= fz) { n.x = Math.signum(bestLocal.x); at.x = n.x * (h.x + 0.004); }
        else if (fy >= fz) { n.y = Math.signum(bestLocal.y); at.y = n.y * (h.y + 0.004); }
        else { n.z = Math.signum(bestLocal.z); at.z = n.z * (h.z + 0.004); }
        // signum of 0 is 0, so a point exactly on the chosen axis's centre plane gives a zero
        // normal and no stain.
        if (n.lengthSquared() < 0.5) return false;

        // Stains are appended at the end, so index 0 holds the oldest one.
        if (stains.size() >= MAX_STAINS) stains.remove(0);
        stains.add(new Stain(best, at, n, color, LivingWounds.cluster(random, pixels)));
        return true;
    }

    /** Detached pieces simulated apart from the main ragdoll. */
    public final Ragdoll debris = new Ragdoll();

    public final List<Gibs.Gib> gibs = new ArrayList<>();

    private double nextTwitch;

    /** Parts not drawn. */
    public final Set<Object> hiddenParts = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Hands whose held items were emptied. */
    final EnumSet<HumanoidArm> handsEmptied = EnumSet.noneOf(HumanoidArm.class);

    /** Cut ends on the body. */
    public final List<Stump> stumps = new ArrayList<>();

    /** Cached cap mask per stump. */
    final Map<Stump, StumpCaps.Cached> capMasks = new IdentityHashMap<>();

    /** Damage taken per bone. */
    private final Map<Bone, Double> boneDamage = new IdentityHashMap<>();

    /** Push factor from the body's weight, fixed at creation. */
    final double push;

    /** Size factor from the body's weight, fixed at creation. */
    final double size;

    /** Blast factor from the body's weight, fixed at creation. */
    final double blastPush;

    /**
     * Form, material and gear are read from the entity before any field is assigned. Facing and
     * torso axes are read only when a rig exists and the entity is still alive.
     */
    Corpse(LivingEntity entity, @Nullable Rig rig, @Nullable RigidBody tumbleBody, Ragdoll ragdoll,
           RagdollProfile profile, GoreMaterial gore, double born) {
        this.entity = entity;
        // hard material form at creation
        MaterialForm made = MaterialForms.of(entity);
        this.form = MaterialForm.hard(made) ? made : null;
        if (this.form != null) MaterialForms.keepClient(entity, this.form);
        this.mat = Materials.of(entity);
        // a dead entity's gear is taken from the client's loot record
        this.gear = entity.isAlive() ? null : ClientLoot.gearOf(entity.getId());
        // facing and torso axes are read while the entity is still alive
        if (rig != null && entity.isAlive()) {
            // faceFwd is the world look vector expressed in the head part's local frame, through
            // the inverse of its rotation.
            Bone head = rig.firstWithRole(Bone.Role.HEAD);
            if (head != null) {
                Vec3 look = entity.getViewVector(1f);
                faceFwd = head.body.rot.transformInverse(new Vector3d(look.x, look.y, look.z));
            }
            RigidBody torso = rig.root.body;
            // front is the horizontal direction from the body yaw in degrees: yaw 0 gives (0,0,1)
            // and yaw 90 gives (-1,0,0).
            float by = entity.yBodyRot * Mth.DEG_TO_RAD;
            Vector3d front = new Vector3d(-Mth.sin(by), 0, Mth.cos(by));
            Vector3d toHead = head != null && head != rig.root
                    ? new Vector3d(head.body.pos).sub(torso.pos) : null;
            // A head that coincides with the torso gives no direction, so it is treated as having
            // no head.
            if (toHead != null && toHead.lengthSquared() < 1e-8) toHead = null;
            // The torso is upright when the unit head direction's y exceeds 0.75. Without a head,
            // the bounding box decides: height 1.95 against width 0.6×1.3=0.78 counts as upright.
            torsoUpright = toHead != null
                    ? toHead.normalize().y > 0.75
                    : entity.getBbHeight() > entity.getBbWidth() * 1.3f;

            // An upright torso leads toward the head with its back facing opposite to front; a
            // flat one leads forward with its back up.
            Vector3d lead = torsoUpright ? (toHead != null ? toHead : new Vector3d(0, 1, 0)) : front;
            Vector3d dorsal = torsoUpright ? new Vector3d(front).negate() : new Vector3d(0, 1, 0);
            // Both axes are stored normalized in the torso's local frame, so they stay valid as
            // the torso turns.
            torsoLead = torso.rot.transformInverse(lead, new Vector3d()).normalize();
            torsoDorsal = torso.rot.transformInverse(dorsal, new Vector3d()).normalize();

            // axes known from the rig's bind pose take precedence
            CrawlMotion.Axes bind = CrawlMotion.bindAxes(rig);
            // Bind-pose axes replace all three torso values; faceUp is only ever set from them.
            if (bind != null) {
                torsoLead = bind.lead();
                torsoDorsal = bind.dorsal();
                torsoUpright = bind.upright();
                if (bind.face() != null) {
                    faceFwd = bind.face();
                    faceUp = bind.crown();
                }
            }
        }
        // Players get headFwd and headUp even when the entity is already dead, unlike the
        // alive-only block above.
        if (entity instanceof Player && rig != null) {
            Bone head = rig.firstWithRole(Bone.Role.HEAD);
            Vec3 look = entity.getViewVector(1f);
            if (head != null) {
                headFwd = head.body.rot.transformInverse(new Vector3d(look.x, look.y, look.z));
                // Subtracting look.y times the look vector from world up leaves an up
                // perpendicular to the look. For example, look (0,0,1) gives (0,1,0).
                Vector3d up = new Vector3d(0, 1, 0).fma(-look.y, new Vector3d(look.x, look.y, look.z));
                // A look that is nearly straight up or down leaves almost nothing, so the yaw is
                // used instead.
                if (up.lengthSquared() < 1e-6) {
                    float yaw = entity.getYRot() * Mth.DEG_TO_RAD;
                    up.set(-Mth.sin(yaw), 0, Mth.cos(yaw)).mul(look.y > 0 ? -1 : 1); // straight up/down: fall back to yaw, keep pitch sign
                }
                headUp = head.body.rot.transformInverse(up.normalize());
            }
        }
        this.rig = rig;
        this.tumbleBody = tumbleBody;
        this.ragdoll = ragdoll;
        this.profile = profile;
        this.gore = gore;
        this.born = born;
        // Weight is read once here; the mass scaling and the three factors do not change
        // afterwards.
        double weight = MobGrabs.weight(entity);
        ragdoll.scaleMassTo(BodyWeight.ragdollMass(weight));
        this.push = BodyWeight.pushFactor(weight);
        this.blastPush = BodyWeight.blastFactor(weight);
        this.size = BodyWeight.sizeFactor(weight);
    }

    /** Time of the last hit. */
    double lastHit() {
        return lastHitTime;
    }

    public RigidBody mainBody() {
        // Falls back to tumbleBody when there is no rig; the sync, stain-free island and rot-range
        // code all use this part.
        return rig != null ? rig.root.body : tumbleBody;
    }

    public double lifetime() {
        // For a body that is burning, not skeletal and not burning in place, the life is cut. With
        // born 0 and burnStart 10, it is at most 24 s.
        double life = BodyStream.lifetime(VisceralConfig.COMMON.bodyLife());
        // a burning body that doesn't burn in place ends 14 s after catching fire
        return burning && !skeletal && !burnsInPlaces() ? Math.min(life, burnStart - born + 14.0) : life;
    }

    /** Whether burns show on the voxel body rather than as a char tint. */
    boolean burnsInPlaces() {
        // Voxel burns need a rig, voxel damage enabled and blood gore; anything else shows burns
        // as the char tint.
        return rig != null && VoxelDamage.enabled() && gore.kind() == GoreMaterial.Kind.BLOOD;
    }

    /** Last lava contact. */
    double lastLava = -1;

    /** Last lava burn. */
    double lastLavaBurn = -1;

    /** Lava contact seconds per part. */
    final Map<RigidBody, double[]> lavaSeconds = new IdentityHashMap<>();

    static final double SMOULDER_SECONDS = 6.0;

    /** Char tint of a part from lava contact, up to 0.85. */
    float lavaChar(RigidBody b) {
        // t[0] holds contact seconds, and the tint reaches its 0.85 cap after 4.25 s.
        double[] t = lavaSeconds.get(b);
        return t == null ? 0f : (float) Math.min(0.85, t[0] / 5.0);
    }

    /** Rot tint in 0..1: necrosis greys over 6 s, otherwise it follows decay. */
    public float rotLevel(double now) {
        // Mended or knocked-down bodies show no rot. Necrosis overrides age: 3 s after chemStart
        // it gives 0.5.
        if (mended || knockdown) return 0f;
        if (chem == Liquid.NECROSIS) return (float) Math.max(0, Math.min(1, (now - chemStart) / 6.0));
        if (!ages() || !decays()) return 0f;
        return RotSchedule.rotTint(decay(now));
    }

    /** Char amount for the renderer: climbs while burning, never below {@link #charred}. */
    public float charLevel(double now) {
        // Fire char climbs 0.2 per second to 0.85 after 4.25 s; charred acts as a floor that
        // persists after burning stops.
        float fire = burning && !burnsInPlaces() ? (float) Math.max(0, Math.min(0.85, (now - burnStart) / 5.0)) : 0f;
        return Math.max(charred, fire);
    }

    /**
     * Static, so one timing is shared by every corpse.
     */
    static RotSchedule.Timing rotTiming = RotSchedule.Timing.DEFAULT;

    /** Decay fraction for the body's age. */
    public double decay(double now) {
        // boneAge is NaN until the body begins turning to bones.
        double boneAge = boneStart >= 0 ? boneStart - born : Double.NaN;
        return RotSchedule.decay(now - born, rotTiming, boneAge);
    }

    /** Current rot stage. */
    public RotSchedule.Stage rotStage(double now) {
        if (boned) return RotSchedule.Stage.SKELETON;
        // Once bones have begun, the decay passed to stage is at least just over 1, so the stage
        // never goes back before full decay.
        if (boneStart >= 0) return RotSchedule.stage(Math.max(decay(now), 1.000001));
        if (!ages() || !decays()) return RotSchedule.Stage.FRESH;
        return RotSchedule.stage(decay(now));
    }

    /** Last rot step applied. */
    private int rotStepShown = -1;

    /** Rot updates applied this tick. */
    static int rotUpdatesThisTick;

    /** Most rot updates per tick. */
    static final int ROT_UPDATES_PER_TICK = 4;

    /** Number of rot steps. */
    static final int ROT_STEPS = 48;

    /** Bodies farther than this from the camera skip rot updates. */
    static final double ROT_VOXEL_RANGE = 48.0;

    /** Applies voxel rot each time decay passes a step, for a few bodies per tick near the camera. */
    void decayStep(double now) {
        // Bodies that are boning, not aging, without a rig, evicted, sinking, dusting, or without
        // voxel damage never receive voxel rot.
        if (boneStart >= 0 || !ages() || !decays() || rig == null
                || evictedAt >= 0 || sinkStart >= 0 || dust != null || !VoxelDamage.enabled())
            return;
        double d = decay(now);
        int step = RotSchedule.step(d, ROT_STEPS);
        // Work happens only when decay crosses into a new of 48 steps and the schedule shows
        // patches.
        if (step == rotStepShown || RotSchedule.patches(d) <= 0f) return; // unchanged, or too fresh to show
        // rotUpdatesThisTick is shared by all corpses and only incremented here. Bodies over 48 m
        // away (2304 squared) or beyond the budget of 4 wait.
        if (rotUpdatesThisTick >= ROT_UPDATES_PER_TICK || mainBody().pos.distanceSquared(RenderState.cam) > ROT_VOXEL_RANGE * ROT_VOXEL_RANGE) return;
        rotUpdatesThisTick++;

        // The step is recorded only after passing the budget, so a body skipped for budget retries
        // on a later call.
        rotStepShown = step;
        applyRot(d);
    }

    /** Applies the rot patches and bone share for decay fraction d. */
    void applyRot(double d) {
        VoxelDamage.rot(this, RotSchedule.patches(d), RotSchedule.boneShare(d));
    }

    /** How far the body has sunk, in metres. */
    public double sinkOffset(double now) {
        // Checks run in precedence order: knockdown, eviction, dust, timed sink, bones, aged sink,
        // then the plain lifetime sink.
        if (knockdown) return 0;
        if (evictedAt >= 0) {
            double t = Math.min(1, (now - evictedAt) / EVICT_SINK_SECONDS);
            // The eviction sink eases in quadratically: halfway through 1.5 s, the body is at
            // 0.25×1.6=0.4 m.
            return t * t * EVICT_DEPTH;
        }
        if (dust != null) return 0;
        // A timed sink is linear from sinkStart and stops at AGED_DEPTH.
        if (sinkFor > 0) return Math.min(1.0, (now - sinkStart) / sinkFor) * AGED_DEPTH;
        if (boneStart >= 0) return 0;
        if (ages()) {
            return sinkStart < 0 ? 0.0 : Math.min(1.0, (now - sinkStart) / agedSinkSeconds()) * AGED_DEPTH;
        }
        // One second past the lifetime gives 0.5 m, and the sink is capped at 1.0 m after 2 s.
        double t = now - timeFrom() - lifetime();
        return t <= 0 ? 0.0 : Math.min(t, SINK_SECONDS) * 0.5; // half a metre a second once past the lifetime
    }

    /** Last touch. */
    double touchedAt = -1;

    double touchSent = -10;

    private static final double STIFF_AT = 0.2;

    /** How far an aged body sinks. */
    private static final double AGED_DEPTH = 1.2;

    /** How far an evicted body sinks. */
    private static final double EVICT_DEPTH = 1.6;

    /** How long an evicted body takes to sink. */
    static final double EVICT_SINK_SECONDS = 1.5;

    /*
     * Runs the client-side life of one ragdolled mob on a shared clock of `now` seconds. As a
     * knockdown it settles and is dragged along with its mob, then begins to rise and blends its pose
     * back to the mob's animation. As a corpse it ages from `born`, stiffening, greying and drawing
     * flies until `lifeJustEnded` leads to `onEndOfLife`, which picks dust, bones or sinking.
     * `expired` reads the ending markers (`evictedAt`, `dust`, `sinkFor`, `boneStart`, `sinkStart`) in
     * a fixed priority order. Many methods share these markers, so the order in which they are set
     * decides both `stage` and when the body is removed.
     */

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
    /** At or above this charring a corpse no longer rots. */
    static final float CHARRED_NO_ROT = 0.5f;
    int boneStepShown = -1;
    double bonedAt;
    int remainsId = -1;
    boolean poseReported;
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

    /*
     * Keeps the physics and gore state of one dead creature's ragdoll and decides how each incoming
     * hit moves, wounds or breaks it. applyHit is the entry point: it normalises the hit, leaves early
     * for gel, push, frozen and explosion hits, picks the struck rigid body, and then either squeezes,
     * lands, crushes or pushes the ragdoll before queuing gore. Per-bone damage builds up in
     * boneDamage across hits, so later hits can shatter or sever a bone that earlier ones weakened.
     * squeezed, obliterate and rattleApart break the whole body at once, while makeBoneless and
     * makeRigid reset every joint's limits and turn off the drives.
     */

    /**
     * Paired with crumpleUntil, which squeezed only ever moves later: it takes the max with now +
     * 1.5.
     */
    private double fallHeight;
    private double crumpleUntil = -1;

    /**
     * The order of checks sets priority: a non-finite point, gel, push, frozen and explosion each
     * return before a body is chosen, and crush, fall and crush-kill return before the general
     * impulse. Example push: deltaV 4 and push 1 give a tumble spin of min(5, 0.5*4*1) = 2 about
     * the horizontal axis.
     */
    public void applyHit(HitInfo hit, double deltaV, boolean killing, double now) {
        // A fixed seed makes the hit's random effects repeatable; seed 0 leaves
        // the shared stream alone.
        if (CorpseHits.seed() != 0)
            RANDOM.setSeed(CorpseHits.seed() * 31L + (long) entity.getId());
        lastHitTime = now;
        Vector3d point = Corpse.vec(hit.point());
        Vector3d dir = Corpse.vec(hit.direction());
        // A zero or non-finite direction falls back to forward and slightly up, so the normalize
        // below never divides by zero.
        if (!dir.isFinite() || dir.lengthSquared() < 1e-8)
            dir.set(0, 0.3, 1);
        dir.normalize();

        // The point is checked after lastHitTime is stamped, so a dropped hit still counts as the
        // latest hit.
        if (!point.isFinite())
            return;

        // Gel blobs handle their own hits.
        if (gel != null && !knockdown) {
            ragdoll.wake();
            Jelly.gelHit(this, hit, point, dir, deltaV, killing, now);
            return;
        }

        // Worn armour keeps the wound out.
        boolean kept = armourKeepsOut(hit, point);
        if (RagdollManager.get().goreAllowed() && !kept)
            CorpseBlood.wound(this, hit, point, dir);
        // Skeletal remains can be knocked apart.
        if (rattle && !rattled && rig != null && !knockdown
                && BoneRattle.knockedApart(hit.kind(), deltaV, killing))
            rattleApart(now);

        if (hit.kind() == HitKind.PUSH) {
            // A push throws the whole body, tumbling about the horizontal axis
            // across the push.
            Vector3d flat = new Vector3d(dir.x, 0, dir.z);
            // Up crossed with the flat direction gives a horizontal axis across the push; dir
            // (0,0,1) gives axis (1,0,0). A purely vertical push has no flat part and falls back
            // to the x axis.
            Vector3d axis = flat.lengthSquared() > 1e-6
                    ? new Vector3d(0, 1, 0).cross(flat.normalize()).normalize()
                    : new Vector3d(1, 0, 0);
            Vector3d spin = axis.mul(Math.min(5, 0.5 * deltaV * push))
                    .add(0, RANDOM.nextGaussian() * 0.6, 0);
            throwWhole(new Vector3d(dir).mul(deltaV * push), spin, centreOfMass());
            // Knocked-down bodies go into flight; standing ones are unsettled and woken instead.
            if (knockdown) startFlight(now); else { unsettle(now); ragdoll.wake(); }
            return;
        }
        // Frozen corpses take every hit but a fall as ice.
        if (frozen && rig != null && hit.kind() != HitKind.FALL) {
            hitIce(point, dir, deltaV, now);
            return;
        }


        if (hit.kind() == HitKind.EXPLOSION) {
            // Queue the blast wound, then spread the blast from its origin.
            if (RagdollManager.get().goreAllowed())
                VoxelDamage.queue(entity, hit, false, mainBody().pos, null);
            // The blast spreads from the ray origin when it exists and is finite, otherwise from
            // the hit point.
            applyExplosion(hit.rayOrigin() != null && Double.isFinite(hit.rayOrigin().lengthSqr())
                    ? Corpse.vec(hit.rayOrigin()) : point, deltaV, now);
            return;
        }

        // Pumpkins worn by a standing body react to the hit.
        if (!knockdown && entity != null)
            WornPumpkins.struck(entity, hit);

        RigidBody target = null;
        Vector3d at = new Vector3d();
        // A head hint goes straight to an intact head.
        if (hit.hint() == PartHint.HEAD && rig != null) {
            Bone head = rig.firstWithRole(Bone.Role.HEAD);
            // A shattered head is skipped, and the ray or closest-body search below picks the
            // target instead.
            if (head != null && !head.shattered) {
                target = head.body;
                target.clampToBox(point, at);
            }
        }
        // When the hint excludes the head, head bodies are filtered out of both the ray and the
        // first closest-body search.
        Predicate<RigidBody> allowed = b -> !hit.hint().excludesHead() || !isHead(b);
        // Ray hits take the first allowed body along the ray.
        if (target == null && hit.rayOrigin() != null && hit.kind().isRay()) {
            Vector3d origin = Corpse.vec(hit.rayOrigin());
            // A one-element array serves as the out-parameter for the ray distance, so the contact
            // becomes origin + t*dir.
            double[] t = new double[1];
            target = ragdoll.raycast(origin, dir, t, allowed);
            if (target != null)
                at.set(origin).fma(t[0], dir);
        }
        // Otherwise the closest body, dropping the head filter as a last resort.
        if (target == null) {
            target = ragdoll.closestBody(point, allowed);
            // If no body remains at all, the hit ends here; the wound at the top has already been
            // queued.
            if (target == null) target = ragdoll.closestBody(point);
            if (target == null) return;
            target.clampToBox(point, at);
        }
        // A body under a crush pile gets squeezed instead.
        if (hit.kind() == HitKind.CRUSH && entity != null) {
            // Only a crush with a live mark for this entity at this time is a squeeze; any other
            // crush goes on to the crush-kill or impulse code.
            CrushMarks.Mark sm = CrushMarks.of(entity.getId(), now);
            if (sm != null) { squeezed(sm, killing, now); return; }
        }

        // Lethal falls land the body; others nudge it and may bruise the struck bone.
        if (hit.kind() == HitKind.FALL) {
            if (killing) {
                landFromFall(hit, now);
            } else {
                // A non-lethal fall gives a small random jolt in proportion to total mass, so
                // light and heavy bodies move about the same.
                ragdoll.applyCentralImpulse(
                        new Vector3d(RANDOM.nextGaussian(), 0.3, RANDOM.nextGaussian()).mul(0.4 * ragdoll.totalMass()));
                double h = fallHeight(hit);
                Bone impactBone = rig != null ? rig.boneOf(target) : null;
                // Bruising needs a fall of at least 4 blocks and no armour on the struck bone.
                if (impactBone != null && h >= 4.0 && !armouredAt(impactBone))
                    bruise(impactBone, new Vector3d(at), new Vector3d(0, 1, 0), FallCrash.bruise(h), false);
            }
            return;
        }

        // Crush kill: flatten head and root from above.
        if (hit.kind() == HitKind.CRUSH && killing) {
            VoxelCarver.Tool ct = pulpsLimbs(hit) ? VoxelCarver.Tool.BRUISE : VoxelCarver.Tool.BLUNT;
            Bone head = this.rig != null ? this.rig.firstWithRole(Bone.Role.HEAD) : null;
            if (head != null) crush(head, new Vector3d(head.body.pos).add(0, head.body.boundingRadius, 0),
                    new Vector3d(0, -1, 0), new Vector3d(0, 0.3, 0), 30, ct, now);
            // The root gets a weaker crush than the head (24 against 30), both pressed straight
            // down from the top of the body.
            if (this.rig != null) crush(this.rig.root, new Vector3d(this.rig.root.body.pos).add(0, this.rig.root.body.boundingRadius, 0),
                    new Vector3d(0, -1, 0), new Vector3d(0, 0.3, 0), 24, ct, now);
            return;
        }

        double moveV = deltaV * push;
        // Example: deltaV 5, push 0.8 and mass 10 give moveV 4 and impulse 40; a standing non-shot
        // hit puts 22 on the target and 18 at the centre, 40 in all unless a killing deathPush
        // scales the central share.
        double impulse = moveV * ragdoll.totalMass();
        // Projectile hits push only the struck body.
        boolean shot = ProjectileJolt.applies(hit.kind());
        if (shot) {
            double j = ProjectileJolt.impulse(moveV, target.mass, ragdoll.totalMass());
            // The jolt acts at the contact point only and is capped at 18, so a light limb cannot
            // be flung without bound.
            target.applyImpulseCapped(at, new Vector3d(dir).mul(j), 18.0);
            ragdoll.wake();
            if (knockdown) unsettle(now);
        } else if (knockdown && crippled && moveV < 4.0) {
            // Crippled: small hits just nudge the struck body.
            target.vel.fma(Math.min(moveV, 3.0), dir);
            // Resetting rightingStill makes a crawling body start its stillness count again after
            // being nudged.
            if (crawl != null) crawl.rightingStill = 0.0;
            ragdoll.wake();
        } else if (knockdown) {
            // Throw the whole body, topping its speed along the hit up to the
            // hit's, with spin from the lever arm about the centre of mass.
            Vector3d com = centreOfMass();
            // The body's current speed along the hit is passed in, so a body already moving that
            // way gains less.
            double along = meanVelocity().dot(dir);
            double v = KnockdownThrow.topUp(along, KnockdownThrow.speed(deltaV, push));
            Vector3d lever = new Vector3d(at).sub(com);
            Vector3d spin = lever.cross(new Vector3d(dir), new Vector3d()).mul(v * 1.2);
            // The zero-spin guard keeps normalize off a zero vector when the contact lies on the
            // line through the centre of mass.
            if (spin.lengthSquared() > 1e-12)
                spin.mul(KnockdownThrow.spinShare(gyration2(com, new Vector3d(spin).normalize())));
            // Cap the spin.
            if (spin.length() > 5.0) spin.normalize(5.0);
            throwWhole(new Vector3d(dir).mul(v), spin, com);
            // The struck body gets up to 3 more along the hit, on top of the whole-body throw.
            target.vel.fma(Math.min(3.0, v * 0.3), dir); // extra kick at the contact
            startFlight(now);
        } else {
            ragdoll.applyImpulse(target, at, new Vector3d(dir).mul(impulse * 0.55));
        }
        // Heavy hits tear out nails.
        if (deltaV >= 7.0) ragdoll.tearNails(target, null);

        // Standing, non-projectile hits also get the 0.45 central share; a killing hit scales it
        // by deathPush for its kind and weapon.
        if (!knockdown && !shot)
            ragdoll.applyCentralImpulse(new Vector3d(dir)
                    .mul(impulse * 0.45 * (killing ? BodyFeel.deathPush(hit.kind(), hit.weapon()) : 1)));
        if (RagdollManager.get().goreAllowed() && !kept) {
            if (hit.burning()) Cauterize.sizzle(new Vec3(at.x, at.y, at.z));
            else GoreEffects.hitSpray(new Vec3(at.x, at.y, at.z), new Vec3(dir.x, dir.y, dir.z),
                    gore, hit, deltaV, RagdollManager.isGunHit(hit), 0.5);
            // Burning hits sear the wound shut: no bleeding.
            if (!hit.burning() && hit.damage() > 0.0f)
                bleed(ragdoll.closestBody(at), now + BloodFlow.bleedSeconds(hit.damage()));
            WoundSounds.play(at, hit, deltaV, gore);
            // A killing cut may go right through or halve the body.
            if (killing && rig != null && !frozen && Halving.splits(hit, entity)
                    && (cutThrough(hit, dir, now)
                            || halve(at, cutNormal(dir, hit.weapon()), now, hit.burning())))
                return;
            Bone boneHit = rig != null ? rig.boneOf(target) : null;
            // The identity map adds this hit's damage to the bone's total and returns the sum, so
            // hits of 4 and then 6 give accrued 10 on the second.
            double accrued = boneHit == null ? 0 : boneDamage.merge(boneHit, (double) hit.damage(), Double::sum);
            // A killing blow to the head knocks it off where the material allows.
            if (killing && boneHit != null && boneHit.role == Bone.Role.HEAD
                    && mat.headBreakShare > 0.0F && !boneHit.isDetached()
                    && boneHit.joint != null && dismemberAllowed()) {
                VoxelDamage.queue(entity, hit, false);
                // The head leaves at no less than 3 along the hit, plus 1.5 upward.
                detach(boneHit, new Vector3d(dir).mul(Math.max(3.0, deltaV * 0.8)).add(0, 1.5, 0), now);
                return;
            }
            // A head kill carves half the head where the model allows it.
            boolean headKill = boneHit != null && boneHit.role == Bone.Role.HEAD && headKill(hit, killing)
                    && mat.woundStyle != CreatureMaterial.WoundStyle.DENT && !preview
                    && VoxelDamage.canCarve(entity, rig.info, boneHit.part);
            VoxelDamage.queue(entity, hit, headKill, null, headKill ? boneHit.part : null,
                    // Projectile wounds follow the struck body.
                    (shot && !target.disabled)
                            ? VoxelDamage.Follow.of(this, target, at, dir) : null);

            // Heavy enough hits shatter the bone; pulping weapons pulp it instead.
            if (boneHit != null && !boneHit.shattered && !headKill && shouldShatter(boneHit, hit, killing, accrued)) {
                if (pulpsLimbs(hit)) {
                    if (pulp(boneHit, dir, deltaV, now)) return;
                } else {
                    // Example: deltaV 10 gives crush strength 36, cut as a chop for melee and as a
                    // blast otherwise.
                    double crush = 26 + deltaV; // harder blow, stronger crush
                    if (crush(boneHit, at, dir, dir, crush, hit.kind() == HitKind.MELEE
                            ? VoxelCarver.Tool.CHOP : VoxelCarver.Tool.BLAST, now)) return;
                }
            }

            // Standing bodies may lose the struck limb.
            if (!knockdown && boneHit != null && boneHit.detachable && !boneHit.isDetached()
                    && !boneHit.shattered && dismemberAllowed()) {
                boolean cut = shouldSever(boneHit, hit, deltaV, killing, accrued);
                if (cut && pulpsLimbs(hit)) {
                    pulp(boneHit, dir, deltaV, now);
                } else if (cut) {
                    detach(boneHit, new Vector3d(dir).mul(deltaV * 0.6), now);
                }
            }
        }
    }

    /** Whether the hit's weapon pulps limbs rather than crushing them. */
    static boolean pulpsLimbs(HitInfo hit) {
        return WeaponWounds.pulps(hit.kind(), hit.weapon());
    }

    /** Shatters the bone, pushed along the hit. */
    private boolean pulp(Bone limb, Vector3d dir, double deltaV, double now) {
        // Example: deltaV 5 gives a push of min(4, 2) = 2 and a second value of clamp(3, 8) of 3,
        // so the value never leaves the range 3 to 8.
        return shatter(limb, new Vector3d(dir).mul(Math.min(4.0, deltaV * 0.4)),
                Math.max(3.0, Math.min(8.0, deltaV * 0.6)), now);
    }

    /** Time of the last squeeze; repeats within 1.5 s only count when they kill. */
    private double squeezedAt = -10;
    /** Set once a squeeze has killed, so later squeezes do nothing. */
    private boolean squeezedDead;
    private double nextSquirm;
    /** Joints went slack or stiff and the drives are off. */
    boolean toneless;
    public boolean iced;

    /**
     * Flattens the body under a crush pile. A killing squeeze bursts it when
     * allowed, or else breaks every bone.
     */
    void squeezed(CrushMarks.Mark mark, boolean killing, double now) {
        if (rig == null) return;
        // Example: a squeeze at 2 s and a non-killing one at 3 s is skipped; a killing one at 3 s
        // runs but as a rerun, so per-bone bruising is skipped.
        boolean rerun = now - squeezedAt < 1.5;
        if (rerun && (!killing || squeezedDead)) return;
        squeezedAt = now;
        double s = mark.squeeze();
        double pin = CrushMath.pinSpeed(s);
        // Pin every body down and find the lowest underside.
        double ground = Double.MAX_VALUE;
        for (RigidBody b : ragdoll.bodies) {
            if (b.disabled) continue;
            // Sideways speed drops to a tenth and vertical speed is forced downward by at least
            // the pin speed, so upward motion is cancelled.
            b.vel.set(b.vel.x * 0.1, Math.min(b.vel.y, 0.0) - pin, b.vel.z * 0.1);
            b.angVel.mul(0.2);
            ground = Math.min(ground, underside(b));
        }
        crumpleUntil = Math.max(crumpleUntil, now + 1.5);
        ragdoll.wake();
        Vector3d mid = new Vector3d(rig.root.body.pos);
        // With no enabled bodies, the ground falls back to the bottom of the root's bounding
        // sphere.
        double y = ground == Double.MAX_VALUE ? mid.y - rig.root.body.boundingRadius : ground;
        // Width is the root's diameter clamped to 0.1–3.
        double width = Math.max(0.1, Math.min(3.0, rig.root.body.boundingRadius * 2.0));
        boolean allowed = RagdollManager.get().goreAllowed();
        if (!rerun && allowed) {
            // Example: s = 1 gives force 1.0 and, if the gore bleeds, open 0.7; force reaches its
            // 1.6 cap near s = 2.1.
            float force = (float) Math.min(1.6, 0.45 + 0.55 * s);
            boolean deep = killing || s >= 0.5;
            float open = gore.bleeds() && (killing || s >= 0.6)
                    ? (float) Math.min(1.0, 0.35 + 0.35 * s) : 0.0F;
            Vector3d crush = new Vector3d(0, -1, 0);
            // Loops over a snapshot of the bone list, skipping broken, halved, disabled or
            // armoured bones.
            for (Bone b : new ArrayList<>(rig.bones)) {
                if (b.shattered || b.halved || b.body.disabled || armouredAt(b)) continue;
                // The pile bears down on the top of each bone.
                Vector3d top = new Vector3d(b.body.pos).add(0, b.body.boundingRadius, 0);
                bruise(b, top, crush, force, deep);
                if (open > 0.0F) splitOpen(b, top, crush, open, true, now);
                if (gore.bleeds() && gore.decals())
                    spatter(b, top, 2 + (int) Math.min(6, s * 2.0));
            }
        }
        if (killing) {
            squeezedDead = true;
            // Bursting needs both the tier's permission and room in the gib budget; otherwise
            // every remaining whole bone is broken in place.
            if (CrushMath.obliterates(mark.tier(), true, gibsAllowed()) && roomToBurst())
                obliterate(mid, y, s, width, now);
            else {
                List<Bone> order = new ArrayList<>();
                for (Bone b : rig.bones) if (!b.shattered && !b.halved && !b.body.disabled) order.add(b);
                breakBones(order, order.size(), true, now);
            }
        }
        if (allowed && gore.bleeds() && (killing || s >= 0.5)) {
            Vec3 under = new Vec3(mid.x, y + 0.08, mid.z);
            if (gore.decals())
                DecalManager.addPool(under,
                        (float) Math.min(4.0, width * (killing ? 1.5 : 0.8) * (1 + 0.3 * Math.log1p(s))),
                        gore.color(), now);
            // Particle count is (8 + 6s) scaled by width clamped to 0.3–2, at most 60.
            GoreEffects.burst(under, gore, (int) Math.min(60, (8 + 6 * s) * Math.max(0.3, Math.min(2.0, width))),
                    0.2 + 0.04 * Math.min(6, s));
        }
        squish(mid, (float) Math.min(1.0, 0.4 + 0.2 * s), 0.55f);
        if (killing) Sounds.play(mid, "body.crack", 1.0f, 0.5f + RANDOM.nextFloat() * 0.1f);
    }

    /** Bursting needs a standing body, no sand hold and room in the gib budget. */
    private boolean roomToBurst() {
        if (knockdown || sandHolds()) return false;
        int parts = 0;
        for (Bone b : rig.bones) if (!b.shattered && !b.halved && !b.body.disabled) parts++;
        // Example: 300 gibs and 10 whole parts need 300 + 10*20 = 500, within the 700 limit.
        return RagdollManager.get().gibCount() + parts * BURST_PIECES_A_PART <= 700;
    }
    /** Gibs budgeted per body part in a burst. */
    private static final int BURST_PIECES_A_PART = 20;

    /** Bursts every bone outward from the ground centre, root last. */
    private void obliterate(Vector3d mid, double groundY, double s, double width, double now) {
        double speed = CrushMath.burstSpeed(s, width);
        Vector3d centre = new Vector3d(mid.x, groundY, mid.z);
        List<Bone> order = new ArrayList<>(rig.bones);
        // Moving the root to the end means it is shattered after every other bone.
        order.remove(rig.root);
        order.add(rig.root);
        for (Bone b : order) {
            if (b.shattered || b.halved) continue;
            b.body.vel.zero();
            b.body.angVel.zero();
            // Radial heading from the centre, tipped upward.
            Vector3d out = new Vector3d(b.body.pos).sub(centre);
            out.y = 0;
            // A body almost over the centre gets a random horizontal heading, so normalize never
            // sees a zero vector.
            if (out.lengthSquared() < 1.0e-4) out.set(RANDOM.nextGaussian(), 0, RANDOM.nextGaussian());
            // Adds an upward tilt of 0.45–0.75 before renormalizing, so every piece flies outward
            // and up.
            out.normalize().add(0, 0.45 + 0.3 * RANDOM.nextDouble(), 0).normalize();
            // Each piece leaves at 60% of the burst speed.
            shatter(b, out.mul(speed * 0.6), speed, now);
        }
        Vec3 at = new Vec3(mid.x, groundY + 0.1, mid.z);
        if (gore.bleeds()) {
            GoreEffects.burst(at, gore, (int) Math.min(90, 30 + 10 * Math.min(6, s)),
                    0.35 + 0.03 * Math.min(8, s), bodyScale());
            if (gore.decals())
                DecalManager.addPool(new Vec3(mid.x, groundY + 0.08, mid.z),
                        (float) Math.min(5.0, width * 2.2), gore.color(), now);
        }
        Sounds.play(mid, "body.burst", 1.3f, 0.6f + RANDOM.nextFloat() * 0.15f);
        for (int i = 0; i < 3; i++)
            Sounds.later(0.05 + RANDOM.nextDouble() * 0.3, mid, "gib.splat", 0.8f, 0.8f + RANDOM.nextFloat() * 0.4f);
    }

    /** Detaches every bone but the root, with a scattered upward push. */
    private void rattleApart(double now) {
        rattled = true;
        for (Bone b : new ArrayList<>(rig.bones)) {
            if (b != rig.root && !b.isDetached() && !b.shattered)
                detach(b, new Vector3d(RANDOM.nextGaussian(), 0.8 + RANDOM.nextDouble(), RANDOM.nextGaussian()).mul(1.2),
                        now);
        }
        Vector3d p = mainBody().pos;
        Sounds.play(p, "body.collapse", 0.6f, 0.95f + RANDOM.nextFloat() * 0.1f);
        for (int i = 0; i < 3; i++)
            Sounds.later(0.05 + RANDOM.nextDouble() * 0.35, p, "body.crack", 0.6f, 0.85f + RANDOM.nextFloat() * 0.35f);
    }

    void crumble(double now) {
        // Does nothing without a rig or once the body has already rattled apart.
        if (rig != null && !rattled) rattleApart(now);
    }

    /** Frees every joint to a loose ball joint and drops the drives. */
    void makeBoneless() {
        toneless = true;
        for (Joint j : ragdoll.joints) {
            j.stopEasing();
            j.type = Joint.Type.BALL;
            // 175 degrees of swing and twist each way leaves the joint almost free.
            j.swingLimit = Math.toRadians(175.0);
            j.twistMin = Math.toRadians(-175.0);
            j.twistMax = Math.toRadians(175.0);
        }
        for (RigidBody b : ragdoll.bodies) {
            b.driveParent = null;
            b.driveStrength = 0.0;
        }
        ragdoll.wake();
    }

    /** Locks every joint near its current pose and drops the drives. */
    void makeRigid() {
        toneless = true;
        for (Joint j : ragdoll.joints) {
            j.stopEasing();
            // The limit only ever tightens, taking the min with the existing one, to the current
            // swing plus 0.01 rad, and never below 0.01.
            j.swingLimit = Math.min(j.swingLimit, Math.max(0.01, j.currentSwing() + 0.01));
            double twist = j.currentTwist();
            j.twistMin = twist - 0.01;
            j.twistMax = twist + 0.01;
            // Only hinge joints have a hinge range to lock; the swing and twist locks above apply
            // to every type.
            if (j.type == Joint.Type.HINGE) {
                double h = j.currentHingeAngle();
                j.hingeMin = h - 0.01;
                j.hingeMax = h + 0.01;
            }
        }
        for (RigidBody b : ragdoll.bodies) {
            b.driveParent = null;
            b.driveStrength = 0.0;
        }
        ragdoll.wake();
    }

    double thawAt = -1;
    private double icedAt;
    private boolean frostBefore;
    @Nullable private GoreMaterial goreBefore;
    private final Vector3d stepMotion = new Vector3d();
    private double energyBefore;
    public boolean rubber;

    /*
     * Holds the client-side state of one dead or downed body: the entity, its optional bone rig and
     * the physics ragdoll, plus flags and deadlines for timed effects such as freezing solid, rubber,
     * rocket flight, spasms, dissolving, toppling and stumbling. Each effect stores a deadline against
     * the `now` clock that callers pass in, and the matching update method compares against it.
     * `beforeSolve` must run before a ragdoll step and `afterSolve` after it, because they share
     * `stepMotion` and `energyBefore`. Each body's `maxImpact` is read after a step by the sound and
     * slam methods: `bounced` and `iceLanded` reset it to zero, while `impactSounds` and `reportSlams`
     * only read it.
     */

	/**
	 * Freezes the body solid for the given time: every joint locks and all parts move as one.
	 */
	void freezeSolid(double now, double seconds) {
		// The deadline is moved even when already iced, so refreezing extends the frost, while the
		// early return keeps `frostBefore` and `goreBefore` from being overwritten by the icy
		// state.
		thawAt = now + seconds;
		if (iced) return;
		iced = true;
		icedAt = now;
		frostBefore = frozen;
		goreBefore = gore;
		freeze();
		// Every live body takes the same mean velocity with no spin and no pose drive, so with the
		// joints locked the corpse travels as one rigid block.
		var whole = meanVelocity();
		for (var b : ragdoll.bodies) if (!b.disabled) {
			b.vel.set(whole);
			b.angVel.zero();
			b.driveStrength = 0;
		}
		for (var j : ragdoll.joints) if (!j.broken) j.lock();
		ragdoll.wake();
	}

	/**
	 * Locks every unbroken joint again while the body is iced.
	 */
	void reweld() {
		if (iced) for (var j : ragdoll.joints) if (!j.broken) j.lock();
	}

	/**
	 * Puts back the frozen flag saved in `freezeSolid`, unlocks every joint with 0.6, and holds
	 * the current pose so the thawed limbs don't spring back to an earlier shape.
	 */
	void thaw(double now) {
		if (!iced) return;
		iced = false;
		frozen = frostBefore;
		// A corpse that was already ice stays ice; otherwise it gets its old gore back.
		if (goreBefore != null && !frozen) gore = goreBefore;
		for (var j : ragdoll.joints) j.unlock(0.6);
		holdCurrentPose();
		ragdoll.wake();
		Sounds.play(mainBody().pos, "chem.thaw", 0.7f, 1 + RANDOM.nextFloat() * 0.2f);
	}

	/**
	 * Shatters every part, pushing the pieces along dir.
	 */
	void shatterAll(Vector3d dir, double strength, double now) {
		// The position is copied before the pieces scatter, so the sounds and burst come from
		// where the body stood.
		var at = new Vector3d(mainBody().pos);
		// Unlock first so the pieces can fly apart.
		for (var j : ragdoll.joints) j.locked = false;
		// Clearing `iced` here means a later `thaw` returns at once, while `freeze()` keeps the
		// body marked frozen with ice gore.
		iced = false;
		freeze();
		ragdoll.wake();
		Sounds.play(at, "chem.shatter", 1, 0.9f + RANDOM.nextFloat() * 0.2f);
		// Several pieces, landing at different times — not one.
		for (int i = 0; i < 4; i++) {
			Sounds.later(0.05 + RANDOM.nextDouble() * 0.4, at, "gib.ice",
				0.7f, 1 + RANDOM.nextFloat() * 0.5f);
		}
		// broken glass, not wet
		GoreEffects.burst(
			new Vec3(at.x, at.y, at.z), gore, 40, 0.45, bodyScale());
		HitFeel.onBreak(entity);

		if (rig == null) {
			RagdollManager.get().breakWhole(this, now);
			return;
		}
		// One push shared by every piece.
		var push = new Vector3d(dir).normalize().mul(strength * 0.5);
		// Loops over a copy of the bone list and leaves the root for last, after every other bone
		// has been shattered.
		for (var b : new ArrayList<>(rig.bones)) if (b != rig.root) shatter(b, push, strength, now);
		shatter(rig.root, push, strength, now);
	}

	/**
	 * Rubber needs both the mean velocity and the energy before the step; an iced body only needs
	 * the velocity, which `iceLanded` compares with after the step.
	 */
	void beforeSolve(double gravity) {
		if (iced || rubber) stepMotion.set(meanVelocity());
		if (rubber) energyBefore = Rubber.energy(ragdoll, gravity);
	}

	void afterSolve(double gravity) {
		if (rubber) {
			Rubber.bounceWhole(ragdoll, stepMotion);
			// Energy is topped back up only when nothing pins the body.
			if (ragdoll.pins.isEmpty()) Rubber.keepEnergy(ragdoll, energyBefore, gravity);
		}
	}

	/**
	 * Plays the landing sounds of an iced body and reports a hard landing.
	 */
	private void iceLanded(double now) {
		impactSounds(now);
		double hardest = 0;
		for (var b : ragdoll.bodies) {
			hardest = Math.max(hardest, b.maxImpact);
			b.maxImpact = 0;
		}
		// What the body actually lost — not what it was handed.
		double stopped = meanVelocity().distance(stepMotion);
		// Not the instant it was frozen, and not twice in a heartbeat.
		if (now - icedAt <= 0.25 || now - lastSlam < 0.4) return;
		// Only a hard landing counts, and only where this body moves.
		if (hardest < 3.75 || stopped < 7.5 || !BodyStream.movesHere(this)) return;
		// Shares `lastSlam` with `reportSlams`, so an ice landing and a slam report can't both
		// fire within 0.4 s.
		lastSlam = now;
		ClientChem.landed(this, (float) stopped);
	}

	// when the rubber effect ends
	double rubberUntil = -1;
	// What the bones were before the chem softened them.
	@Nullable private double[] beforeRubber;

	/**
	 * Softens the skeleton so the body bends; what it is struck with bends it.
	 */
	void goRubber(double now, double seconds) {
		// The deadline is extended on every call, but the bone values are saved only on the first,
		// so a second dose can't save the already softened values as the originals.
		rubberUntil = now + seconds;
		if (!rubber) {
			rubber = true;
			// Remember what it was made of, to put it back afterwards.
			beforeRubber = Rubber.apply(ragdoll);
		}
		ragdoll.wake();
	}

	void endRubber() {
		if (rubber) {
			rubber = false;
			if (beforeRubber != null) Rubber.restore(ragdoll, beforeRubber);
			beforeRubber = null;
		}
	}

	/**
	 * Plays only the strongest bounce of the step.
	 */
	private void bounced(double now) {
		RigidBody hardest = null;
		for (var b : ragdoll.bodies) {
			if (!b.disabled && (hardest == null || b.maxImpact > hardest.maxImpact)) hardest = b;
		}
		// Pitch falls as the hit gets harder and volume rises: an impact of 10 gives pitch 1.0 and
		// volume about 0.71, while 16 or more gives pitch 0.7 and full volume.
		if (hardest != null && hardest.maxImpact >= 2.5 && now - lastThud >= 0.12) {
			lastThud = now;
			float pitch = (float) Math.max(0.7, 1.5 - hardest.maxImpact * 0.05);
			Sounds.play(hardest.impactPoint, "chem.bounce",
				(float) Math.min(1, hardest.maxImpact / 14.0), pitch);
		}
		for (var b : ragdoll.bodies) b.maxImpact = 0;
	}

	// Fizz or rocket, not both.
	double fizzUntil = -1;

	/**
	 * Sends the body flying until the given time.
	 */
	void launch(double now, double until) {
		// Clearing the fizz deadline keeps fizz and rocket from running at once.
		fizzUntil = -1;
		rocketUntil = until;
		if (knockdown) startFlight(now);
		unsettle(now);
		ragdoll.wake();
	}

	/**
	 * Kicks some of the limbs at random.
	 */
	void spasm(double now) {
		// Each non-root, unshattered bone has a one-in-four chance per call of a random spin kick,
		// Gaussian with spread 6 on each axis.
		if (now > spasmUntil || rig == null) return;
		for (var b : rig.bones) {
			if (b != rig.root && !b.shattered && RANDOM.nextInt(4) == 0) {
				b.body.angVel.add(RANDOM.nextGaussian() * 6, RANDOM.nextGaussian() * 6, RANDOM.nextGaussian() * 6);
			}
		}
		ragdoll.wake();
	}

	/**
	 * Makes one random remaining piece vanish, hiding its parts; the body is gone once none are left.
	 */
	void dissolveStep(double now) {
		// Takes one piece every 0.22 s, starting no sooner than 0.4 s after the body appeared.
		if (!dissolve || rig == null || now < nextDissolve || now - born < 0.4) return;
		nextDissolve = now + 0.22;
		// What is left to take.
		var left = new ArrayList<Bone>();
		for (var b : rig.bones) if (!b.shattered) left.add(b);
		var level = Minecraft.getInstance().level;
		// Nothing left to take, so the corpse is marked invalid for removal.
		if (left.isEmpty()) {
			invalid = true;
			return;
		}
		var b = left.get(RANDOM.nextInt(left.size()));

		// Hides every model part bound to the chosen body, then disables it and breaks the joints
		// and pins that touch it, so the rest of the ragdoll no longer hangs on it.
		for (var e : rig.bindings.entrySet())
			if (e.getValue().body() == b.body) hiddenParts.add(e.getKey());
		b.shattered = true;
		b.body.disabled = true;
		b.body.frozen = true;
		for (var j : ragdoll.joints)
			if (j.a == b.body || j.b == b.body) j.broken = true;
		for (var pin : ragdoll.pins)
			if (pin.body == b.body) pin.broken = true;
		// An arrow standing in it should fall, not hang in the air.
		StuckProjectiles.onBodyDestroyed(b.body);

		var p = b.body.pos;
		if (level != null)
			for (int i = 0; i < 18; i++) level.addParticle(ParticleTypes.PORTAL, p.x,
				p.y, p.z, RANDOM.nextGaussian() * 0.6, RANDOM.nextGaussian() * 0.6, RANDOM.nextGaussian() * 0.6);
		// A list of one means this was the last piece, so the closing sound plays once.
		if (left.size() == 1)
			Sounds.play(p, SoundEvents.ENDERMAN_TELEPORT, 0.6f, 0.7f);
	}

	// last impact sound, so one tumble doesn't play it every step
	private double lastThud = -1;

	private static final double STUMBLE_SECONDS = 0.8;
	private double stumbleUntil = -1;
	private double toppleUntil = -1;
	private double toppleStart;
	private final List<Bone> toppleLegs = new ArrayList<>();

	/**
	 * Starts a quadruped toppling over sideways on its legs.
	 */
	boolean startTopple(Vector3d push, double now) {
		// Only quadrupeds with a rig topple; the count of standing legs decides whether the body
		// can stay up on them.
		if (rig == null || BodyPlans.forEntity(entity) != BodyPlan.QUADRUPED) return false;
		var legs = new ArrayList<Bone>();
		int upper = 0;
		for (var b : rig.bones)
			if (b.role == Bone.Role.LEG && !b.shattered && !b.isDetached() && b != rig.root) {
				legs.add(b);
				// Count limbs, not bones: a limb is counted once, not once per joint of it.
				if (b.parent == null || b.parent.role != Bone.Role.LEG) upper++;
			}
		if (!Topple.standsOnItsOwn(upper, false)) return false;
		// Body yaw in degrees becomes radians, then a horizontal facing vector (-sin, 0, cos).
		float yaw = entity.yBodyRot * 0.017453292F;
		var forward = new Vector3d(-Mth.sin(yaw), 0, Mth.cos(yaw));
		var side = Topple.side(forward, push, RANDOM.nextBoolean() ? 1.0 : -1.0);

		var bodies = new ArrayList<RigidBody>();
		for (var b : legs) bodies.add(b.body);
		Topple.begin(bodies, side);

		toppleLegs.clear();
		toppleLegs.addAll(legs);
		toppleStart = now;
		// The topple lasts 1.8 s from now; `updateTopple` clears the leg list once it ends.
		toppleUntil = now + 1.8;
		ragdoll.wake();
		return true;
	}

	void updateTopple(double now) {
		if (toppleLegs.isEmpty() || rig == null) return;
		// A frozen, iced or knocked-down body gets no leg drive, which takes the branch that holds
		// the pose right away.
		double drive = frozen || iced || knockdown ? 0 : Topple.legDrive(now - toppleStart);
		if (drive <= 0) {
			for (var b : toppleLegs) {
				if (b.parent != null && b.body.driveParent == null && !b.shattered && !b.isDetached()) {
					// Once the drive runs out, each leg is held at its current rotation relative
					// to its parent (the parent's inverse rotation times its own), and only if no
					// other drive parent is set.
					b.body.driveParent = b.parent.body;
					b.body.driveRel.set(b.parent.body.rot).conjugate().mul(b.body.rot);
				}
			}
			if (now >= toppleUntil) {
				toppleLegs.clear();
				return;
			}
		} else {
			for (var b : toppleLegs)
				if (!b.shattered && !b.isDetached()) b.body.driveStrength = drive;
		}
		ragdoll.wake();
	}

	private final Vector3d stumbleFrom = new Vector3d();
	private final Vector3d stumbleDir = new Vector3d();
	@Nullable private Pin hips;

	/**
	 * Starts a stumble: the pelvis is led a little way along the given direction.
	 */
	void startStumble(Vector3d along, double now) {
		if (rig == null) return;
		var root = rig.root.body;
		// Only the horizontal part of the direction is kept; one close to zero is replaced by a
		// random horizontal direction so normalising has a length to work with.
		stumbleUntil = now + STUMBLE_SECONDS;
		stumbleFrom.set(root.pos);
		stumbleDir.set(along.x, 0, along.z);
		if (stumbleDir.lengthSquared() < 1e-6) stumbleDir.set(RANDOM.nextGaussian(), 0, RANDOM.nextGaussian());
		stumbleDir.normalize();
		if (hips != null) ragdoll.pins.remove(hips);
		hips = ragdoll.addPin(new Pin(root, new Vector3d(), new Vector3d(root.pos)));
		ragdoll.wake();
	}

	void updateStumble(double now) {
		if (hips == null) return;
		// t runs from 0 to 1 over the stumble, and the hip pin is released at 0.65.
		double t = 1 - (stumbleUntil - now) / STUMBLE_SECONDS;
		if (t >= 0.65) {
			hips.broken = true;
			ragdoll.pins.remove(hips);
			hips = null;
			return;
		}
		// smoothstep: eases in and out
		double e = t * t * (3 - 2 * t);
		// At t = 0.5 the ease is 0.5, so the pin target sits 0.225 along the direction and 0.06
		// below where the pelvis started.
		hips.world.set(stumbleFrom).fma(0.45 * e, stumbleDir).add(0, -0.12 * e, 0);
		ragdoll.wake();
	}

	/**
	 * Whether the armour on the limb nearest the point stops a ray hit; shows sparks if it does.
	 */
	private boolean armourKeepsOut(HitInfo hit, Vector3d point) {
		// Armour only matters for ray hits on a standing, uncrippled body with a rig, and not once
		// the manager has decided on gore.
		if (knockdown || crippled || rig == null || !hit.kind().isRay()) return false;
		if (RagdollManager.get().goreDecided()) return false;
		var near = ragdoll.closestBody(point);
		var bone = near == null ? null : rig.boneOf(near);
		var piece = bone == null ? ItemStack.EMPTY : armourAt(bone);
		if (!Armor.keepsOut(piece, hit)) return false;
		CorpseArmourSparks.show(piece, hit.point(), hit.direction());
		return true;
	}

	/**
	 * Whether the limb is armoured; barding covers everything but the legs.
	 */
	private boolean armouredAt(Bone b) {
		var region = regionOf(b);
		// Because `regionOf` maps every leg to LEFT_LEG, barding counts for every bone except
		// legs.
		if (region != BodyRegion.LEFT_LEG && Barding.worn(entity)) return true;
		return !armourAt(b).isEmpty();
	}

	/**
	 * Folds both sides into the left region, which is enough to pick an armour slot; `reportSlams`
	 * makes its own left/right split from the bone name.
	 */
	private static BodyRegion regionOf(Bone b) {
		return switch (b.role) {
			case HEAD -> BodyRegion.HEAD;
			case ARM -> BodyRegion.LEFT_ARM;
			case LEG -> BodyRegion.LEFT_LEG;
			default -> BodyRegion.TORSO;
		};
	}

	/**
	 * The armour piece covering the limb, or an empty stack.
	 */
	private ItemStack armourAt(Bone b) {
		BodyRegion region = regionOf(b);
		// Barding covers all but the legs.
		if (region != BodyRegion.LEFT_LEG && Barding.worn(entity)) return Barding.of(entity);
		var slot = Armor.slotFor(region);
		var worn = slot == null ? ItemStack.EMPTY
			: CorpseLooks.worn(gear, slot.ordinal(), knockdown, entity.getItemBySlot(slot));
		// Only an actual armour item counts; anything else in the slot is treated as empty.
		return worn.getItem() instanceof ArmorItem ? worn : ItemStack.EMPTY;
	}

	private double lastBruise = -1;

	/**
	 * Dents the limb with a blunt blow, its force scaled from the hit strength.
	 */
	private void bruise(Bone bone, Vector3d point, Vector3d into, double strength) {
		// Strength is divided by 12: a hit of 12 gives force 1, which `carveNow` then receives as
		// 12 and 1.
		bruise(bone, point, into, (float) (strength / 12.0), false);
	}

	private void bruise(Bone bone, Vector3d point, Vector3d into, float force, boolean deep) {
		// A stump can't be dented in.
		if (rig == null || bone.shattered || bone.halved || !gibsAllowed() ||
			!VoxelDamage.enabled() || preview || force <= 0) return;
		final var body = bone.body;
		var origin = new Vector3d(body.pos);
		var base = SkeletonBuilder.bodyMatrix(body, origin);
		// Carves every visible part bound to this bone's body, placing each in the world by the
		// body matrix times that part's offset.
		for (var e : new ArrayList<>(rig.bindings.entrySet())) {
			var part = e.getKey();
			if (e.getValue().body() != body || rig.info.bounds(part) == null || hiddenParts.contains(part)) continue;
			var partWorld = new Matrix4f(base).mul(e.getValue().rel());
			VoxelDamage.carveNow(this, part, partWorld, origin, point, into, new Vector3d(),
				VoxelCarver.Tool.BRUISE, force * 12, force, deep, new Vector3d(), 0);
		}
	}

	private final Map<Bone, Double> slammed = new IdentityHashMap<>();
	double mouthCalmUntil = -1;
	private double lastSlam = -1;

	/**
	 * Reports the hardest slam of the step to the server, with the body region it hit.
	 */
	private void reportSlams(double now) {
		// One landing, one resolution.
		if (now - lastSlam < 0.4) return;
		if (now < mouthCalmUntil) return;
		// One landing, one report: the hardest body carries it.
		Bone hardest = null;
		for (var b : rig.bones) if (!b.body.disabled &&
			(hardest == null || b.body.maxImpact > hardest.body.maxImpact)) hardest = b;
		// Only the single hardest impact above 6 is reported, at most once per 0.4 s and not while
		// the mouth is calm.
		if (hardest == null || hardest.body.maxImpact <= 6) return;
		lastSlam = now;
		for (var b : List.of(hardest)) {
			double impact = b.body.maxImpact;
			slammed.put(b, now);
			String n = b.name.toLowerCase(Locale.ROOT);
			// The side comes from the bone name: anything without "left" in it counts as right.
			boolean left = n.contains("left");
			BodyRegion region = switch (b.role) {
				case HEAD -> BodyRegion.HEAD;
				case ARM -> left ? BodyRegion.LEFT_ARM : BodyRegion.RIGHT_ARM;
				case LEG -> left ? BodyRegion.LEFT_LEG : BodyRegion.RIGHT_LEG;
				default -> BodyRegion.TORSO;
			};
			VisceralNetwork.CHANNEL.sendToServer(new RagdollImpactPacket(
				entity.getId(), region.ordinal(), (float) impact));
		}
	}

	/**
	 * Plays the sound of the hardest impact of the step.
	 */
	private void impactSounds(double now) {
		// Reads `maxImpact` without resetting it; the sound is limited to once per 0.15 s and
		// needs an impact of at least 4.
		if (now - lastThud < 0.15) return;
		// Not right after the body appeared.
		if (now - born < 0.1) return;

		RigidBody hardest = null;
		for (var b : ragdoll.bodies) {
			if (!b.disabled && (hardest == null || b.maxImpact > hardest.maxImpact)) hardest = b;
		}
		if (hardest == null || hardest.maxImpact < 4) return;
		lastThud = now;
		// 4..14 maps to a soft thud through to a hard one
		double speed = hardest.maxImpact;
		// The reciprocal of `push`, with 0.001 as the floor, so a zero push gives 1000 rather than
		// a division by zero.
		double weight = FallWeight.selfScale(1 / Math.max(0.001, push));
		float volume = (float) (Math.min(1, speed / 14) * weight);
		BodyFeel.landed(this, hardest, speed, volume, rattle);
	}

	/**
	 * Marks the body frozen and turns its gore to ice.
	 */
	void freeze() {
		frozen = true;
		gore = GoreMaterial.ICE;
	}

	/**
	 * Pushes a frozen body at the hit point and shatters it when struck hard enough.
	 */
	private void hitIce(Vector3d point, Vector3d dir, double deltaV, double now) {
		var target = ragdoll.closestBody(point);
		if (target == null) return;
		// The impulse is direction × deltaV × push × total mass × 0.5, so heavier bodies get a
		// proportionally larger push.
		ragdoll.applyImpulse(target, point, new Vector3d(dir).mul(deltaV * push * ragdoll.totalMass() * 0.5));
		// An iced body that is knocked down goes flying.
		if (iced && knockdown) startFlight(now);
		var level = Minecraft.getInstance().level;
		if (level != null)
			for (int i = 0; i < 10; i++) level.addParticle(ParticleTypes.SNOWFLAKE,
				point.x, point.y, point.z, RANDOM.nextGaussian() * 0.1, 0.1, RANDOM.nextGaussian() * 0.1);
		// Below deltaV 3, or when knocked down, the hit only pushes and sprinkles frost.
		if (deltaV < 3 || knockdown) return;
		// A frozen burst shatters the whole body.
		if (iced) {
			// The whole iced body bursts, with strength 4 + deltaV/2: deltaV 6 gives 7.
			shatterAll(dir, 4 + deltaV * 0.5, now);
			return;
		}
		var bone = rig.boneOf(target);
		if (bone != null && !bone.shattered && shatterIce(bone, dir, deltaV, now)) {
			// The break may spread to the bones hanging off it.
			for (var near : rig.childrenOf(bone))
				if (RANDOM.nextDouble() < deltaV / 12) shatterIce(near, dir, deltaV * 0.7, now);
		}
	}

	private boolean shatterIce(Bone bone, Vector3d dir, double strength, double now) {
		// Returns false without a sound when `shatter` refuses the bone; otherwise the push is
		// half the strength along dir and the break strength is 2 + strength/2.
		if (!shatter(bone, new Vector3d(dir).mul(strength * 0.5), 2 + strength * 0.5, now)) return false;
		// Glass breaking, not a wet gib.
		var p = bone.body.pos;
		var level = Minecraft.getInstance().level;
		if (level != null) level.playLocalSound(p.x, p.y, p.z, SoundEvents.GLASS_BREAK,
			SoundSource.NEUTRAL, 0.8f, 0.8f + RANDOM.nextFloat() * 0.4f, false);
		return true;
	}

    /*
     * Keeps the client-side body of a living entity: a ragdoll of rigid bodies, an optional bone rig,
     * and flags and timers for dead, knocked-down, crippled, flung, frozen, iced, jelly or rubber
     * states. Per-step callers drive it through updateTone for per-bone drive strength, updateCrawl,
     * squirm, throes and checkSlams. checkSlams reacts to each body's recorded maxImpact and then
     * zeroes it. Hit rules pick a shatter or a head kill from the hit's kind, weapon and damage,
     * measured against max health scaled by the configured destruction and the material's toughness.
     * All timers compare against one shared clock value, and -1 or NaN marks a timer that is unset.
     */

    /**
     * Caps the downward speed landFromFall gives the bodies, however tall the fall the hit
     * implies.
     */
    private static final double MAX_FALL_SPEED = 40.0;
    /** Reused crawl input, filled each tick. */
    private final CrawlMotion.Input crawlInput = new CrawlMotion.Input();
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

    /*
     * Simulates a dead mob on the client: a ragdoll for the entity, an optional rig that ties bones to
     * model parts, and the gore state built up on it (wounds, loose gibs in a separate debris ragdoll,
     * hidden parts, stumps). Hard landings reach crash either from a detected ground strike or from
     * landedHard, which fakes a contact. crash damps motion, ranks bones by impact, bruises, wounds
     * and stains the leading ones, then may break limb joints. shatter removes one bone outright,
     * replacing its model parts with flung pieces and capping the joints it leaves. lastCrash
     * throttles repeat crashes, and hiddenParts marks parts that later carving or shattering must
     * skip.
     */

    // Keeps the highest root height seen since any body last rested on the ground.
    private void trackDrop() {
        if (rig == null) return;
        double y = rig.root.body.pos.y;
        boolean lying = false;
        for (RigidBody b : ragdoll.bodies)
            if (!b.disabled && b.touching && b.vel.y > -1.0) {
                lying = true;
                break;
            }
        // The mark only rises, or resets when resting. Example: the root climbs from 10 to 12 and
        // falls to 5, so the mark stays 12; once a body touches with vel.y of -0.5, the mark drops
        // to the current height.
        if (Double.isNaN(dropFrom) || y > dropFrom || lying) dropFrom = y;
    }

    private static boolean onGround(Bone b) {
        // A normal whose y is above 0.7 faces mostly upward, so walls and ceilings don't count as
        // ground.
        return b.body.impactNormal.y > 0.7;
    }

    @Nullable
    private Bone groundStrike() {
        Bone hardest = null;
        for (Bone b : rig.bones)
            if (!b.shattered && !b.body.disabled && onGround(b) && (hardest == null || b.body.maxImpact > hardest.body.maxImpact))
                hardest = b;
        // Uses the same 4.0 height threshold that crash requires, so a weaker strike returns null.
        return hardest != null && FallCrash.height(hardest.body.maxImpact, gravity()) >= 4.0 ? hardest : null;
    }
    private static final double DIED_OF_CRASH = 2.0;

    void crash(Bone struck, double height, double now) {
        // Ignores falls under 4, preview corpses, and any crash within 0.6 of the previous one.
        if (rig == null || height < 4.0 || now - lastCrash < 0.6 || preview) return;
        lastCrash = now;
        crumpleUntil = now + 0.8;
        double keep = FallCrash.keep(height);
        for (RigidBody b : ragdoll.bodies) {
            if (b.disabled) continue;
            // Horizontal speed is scaled by keep, downward speed is kept, and upward speed is cut
            // to a tenth so the body doesn't bounce. Example: keep 0.5 turns (2, 3, 0) into (1,
            // 0.3, 0).
            b.vel.set(b.vel.x * keep, Math.min(b.vel.y, 0) + Math.max(b.vel.y, 0) * 0.1, b.vel.z * keep);
            // Spin is damped by keep, but never below 0.3 of its value.
            b.angVel.mul(Math.max(0.3, keep));
        }
        // Hardest-hit bones first, with the struck bone always leading.
        List<Bone> order = new ArrayList<>();
        for (Bone b : rig.bones)
            if (!b.shattered && !b.halved && !b.body.disabled) order.add(b);
        order.sort((a, b) -> Double.compare(b.body.maxImpact, a.body.maxImpact));
        // Removing and reinserting puts struck at the front, even if the filter above left it out.
        order.remove(struck);
        order.add(0, struck);
        float force = FallCrash.bruise(height);
        boolean deep = FallCrash.deepBruise(height);
        boolean crushed = FallCrash.crushed(height);
        float split = FallCrash.wound(height);
        int spatter = FallCrash.bloodOnParts(height);
        int most = FallCrash.bruisedParts(height);
        int bruised = 0;
        for (Bone b : order) {
            if (bruised >= most) break;
            // The list is sorted by impact, so the first bone below the cut-off ends the loop.
            // Example: if struck has 10, the cut-off is 5, or 3 when crushed.
            if (b != struck && b.body.maxImpact < struck.body.maxImpact * (crushed ? 0.3 : 0.5)) break;
            bruised++;
            // An armoured bone still uses up one of the bruise slots but takes no marks.
            if (armouredAt(b)) continue;
            // Deep bruises land only on root, torso or head bones, unless the fall counts as
            // crushed.
            boolean thick = b == rig.root || b.role == Bone.Role.TORSO || b.role == Bone.Role.HEAD;
            Vector3d point = new Vector3d(b.body.impactPoint);
            Vector3d into = new Vector3d(b.body.impactNormal);
            bruise(b, point, into, force, deep && (thick || crushed));
            if (b == struck) contactWound(b, point, into, height, crushed && thick, now);
            else if (split > 0 && gore.bleeds()) splitOpen(b, point, into, split, crushed && thick, now);
            if (spatter > 0 && gore.bleeds() && gore.decals()) spatter(b, point, spatter);
        }
        lastBruise = now;
        crashOrder = order;
        crashHeight = height;
        // A knockdown corpse bruises and bleeds but keeps its joints intact.
        if (!knockdown) breakBones(order, FallCrash.breaks(height), FallCrash.neckBreaks(height), now);
        CrashFx.landed(this, new Vector3d(struck.body.impactPoint), height, now);
        ragdoll.wake();
    }

    private void breakBones(List<Bone> order, int count, boolean neck, double now) {
        int done = 0;
        for (Bone b : order) {
            if (done >= count) return;
            // Arms and legs always qualify; the head only when the fall breaks necks.
            boolean limb = b.role == Bone.Role.ARM || b.role == Bone.Role.LEG
                || (neck && b.role == Bone.Role.HEAD);
            if (!limb || broken.contains(b) || b.joint == null
                || b.joint.broken || b.joint.locked || b.isDetached()) continue;
            // Staggers the cracks: the first fires at once, the second after 0.06, the third after
            // 0.12.
            breakBone(b, done * 0.06, now);
            done++;
        }
    }

    private void splitOpen(Bone bone, Vector3d point, Vector3d into, float force, boolean flat, double now) {
        // Requires an intact bone, voxel damage and gibs enabled, a non-preview corpse and a
        // positive force.
        if (rig == null || bone.shattered || bone.halved || !gibsAllowed()
            || !VoxelDamage.enabled() || preview || force <= 0) return;
        RigidBody body = bone.body;
        Vector3d origin = new Vector3d(body.pos);
        Matrix4f bodyMatrix = SkeletonBuilder.bodyMatrix(body, origin);
        boolean any = false;
        for (Map.Entry<Object, Rig.Binding> e : new ArrayList<>(rig.bindings.entrySet())) {
            Object part = e.getKey();
            // Only parts bound to this bone's body with known bounds, not hidden, and still at
            // least 70% intact are carved.
            if (e.getValue().body() != body || rig.info.bounds(part) == null
                || hiddenParts.contains(part) || VoxelDamage.remainingFraction(entity, part) < 0.7) continue;
            Matrix4f partWorld = new Matrix4f(bodyMatrix).mul(e.getValue().rel());
            // Uses a blunt tool with force times 8 where contactWound passes its carve value, so
            // split 0.5 gives 4. There is no exit velocity and no chips.
            List<VoxelCarver.Removed> removed = VoxelDamage.carveNow(this, part, partWorld, origin, point,
                into, new Vector3d(), VoxelCarver.Tool.BLUNT, force * 8, force, flat,
                new Vector3d(), 0);
            VoxelCarver.woundWalls(removed);
            any |= !removed.isEmpty();
        }
        if (any) {
            // Bleeding lasts longer for harder splits. Example: force 0.5 bleeds until now + 7 and
            // bursts 7 drops.
            bleed(body, now + 4 + 6 * force);
            GoreEffects.burst(new Vec3(point.x, point.y, point.z), gore, (int) (4 + 6 * force), 0.15, bodyScale());
        }
    }

    private void contactWound(Bone bone, Vector3d point, Vector3d into, double height, boolean flat, double now) {
        float carve = FallContact.carve(height);
        // The carve amount is read first because a zero or negative value ends the wound here.
        if (rig == null || bone.shattered || bone.halved || preview || carve <= 0
            || !point.isFinite()) return;
        boolean gibs = gibsAllowed();
        int chips = gibs ? FallContact.chips(height) : 0;
        // Example: carve 6 gives force 0.5; carve 18 or more is capped at 1.5.
        float force = (float) Math.min(1.5, carve / 12.0);
        boolean any = false;
        if (VoxelDamage.enabled()) {
            RigidBody body = bone.body;
            Vector3d origin = new Vector3d(body.pos);
            Matrix4f bodyMatrix = SkeletonBuilder.bodyMatrix(body, origin);
            // One mostly upward direction with random sideways scatter, shared by every part
            // carved in this hit.
            Vector3d out = new Vector3d(RANDOM.nextGaussian() * 0.5, 1, RANDOM.nextGaussian() * 0.5);
            for (Map.Entry<Object, Rig.Binding> e : new ArrayList<>(rig.bindings.entrySet())) {
                Object part = e.getKey();
                if (e.getValue().body() != body || rig.info.bounds(part) == null
                    || hiddenParts.contains(part) || VoxelDamage.remainingFraction(entity, part) < 0.7)
                    continue;
                Matrix4f partWorld = new Matrix4f(bodyMatrix).mul(e.getValue().rel());
                List<VoxelCarver.Removed> removed = VoxelDamage.carveNow(this, part, partWorld, origin, point,
                    into, out, chips > 0 ? VoxelCarver.Tool.BLUNT : VoxelCarver.Tool.BRUISE, carve, force,
                    flat, new Vector3d(body.vel).mul(0.3), chips);
                if (!removed.isEmpty() && gore.bleeds()) VoxelCarver.woundWalls(removed);
                any |= !removed.isEmpty();
            }
        }
        int drops = FallContact.burst(height);
        // Carving has already happened; only the blood is skipped for bloodless materials or zero
        // drops.
        if (!gore.bleeds() || drops <= 0) return;
        if (any) bleed(bone.body, now + 4 + 0.4 * height);
        // Spread grows with height. Example: height 20 gives 0.24; from height 60 up it stays at
        // 0.48.
        GoreEffects.burst(new Vec3(point.x, point.y, point.z), gore, drops, 0.12 + 0.006 * Math.min(height, 60), bodyScale());
    }

    void landedHard(BodyRegion region, double height, double now) {
        // Uses a stricter 1.0 gap than crash, so a hard landing that just followed a crash is
        // dropped.
        if (rig == null || preview || now - lastCrash < 1.0) return;
        Bone bone = switch (region) {
            case HEAD -> rig.firstWithRole(Bone.Role.HEAD);
            case LEFT_ARM, RIGHT_ARM -> rig.firstWithRole(Bone.Role.ARM);
            case LEFT_LEG, RIGHT_LEG -> rig.firstWithRole(Bone.Role.LEG);
            default -> rig.root;
        };
        // Falls back to the root when no bone has the role, or that bone is shattered or disabled.
        if (bone == null || bone.shattered || bone.body.disabled) bone = rig.root;
        // Fake a ground contact just below the chosen bone.
        bone.body.impactPoint.set(bone.body.pos.x, bone.body.pos.y - bone.body.boundingRadius * 0.8,
            bone.body.pos.z);
        bone.body.impactNormal.set(0, 1, 0);
        crash(bone, height, now);
    }

    private void spatter(Bone bone, Vector3d point, int drops) {
        RigidBody body = bone.body;
        // Scatter is 1.5 times the smallest half-extent, but at least 0.06. Example: half-extents
        // (0.25, 0.4, 0.1) give 0.15.
        double reach = Math.max(0.06, Math.min(body.halfExtents.x, Math.min(body.halfExtents.y, body.halfExtents.z)) * 1.5);
        for (int i = 0; i < drops; i++) {
            Vector3d at = new Vector3d(point)
                .add(RANDOM.nextGaussian() * reach, RANDOM.nextGaussian() * reach,
                    RANDOM.nextGaussian() * reach);
            // Each stain gets a size of 1 to 3.
            addStain(at, gore.color(), 1 + RANDOM.nextInt(3), RANDOM);
        }
    }

    private void breakBone(Bone b, double delay, double now) {
        Joint j = b.joint;
        j.stopEasing();
        boolean head = b.role == Bone.Role.HEAD;
        // Loosen the joint limits so the limb flops past its normal range.
        j.swingLimit = Math.max(j.swingLimit, Math.toRadians(head ? 110 : 150));
        j.twistMin = Math.min(j.twistMin, -Math.toRadians(head ? 80 : 110));
        j.twistMax = Math.max(j.twistMax, Math.toRadians(head ? 80 : 110));
        if (j.type == Joint.Type.HINGE) {
            j.hingeMin = Math.min(j.hingeMin, -Math.toRadians(100));
            j.hingeMax = Math.max(j.hingeMax, Math.toRadians(175));
        }
        broken.add(b);
        // The joint frame's x axis on this bone, turned into world space.
        Vector3d along = b.body.rot.mul(j.frameB, new Quaterniond()).transform(new Vector3d(1, 0, 0));
        Vector3d across = new Vector3d(RANDOM.nextGaussian(), RANDOM.nextGaussian(), RANDOM.nextGaussian());
        // Strips the part along the bone so the spin axis is perpendicular to it; (along.y,
        // -along.x, 0) is the fallback for a near-parallel draw.
        across.fma(-across.dot(along), along);
        if (across.lengthSquared() < 1e-6) across.set(along.y, -along.x, 0);
        across.normalize();
        // The conditional binds first: heads spin at 5, other limbs at 7 to 11.
        b.body.angVel.fma(head ? 5.0 : 7.0 + RANDOM.nextDouble() * 4.0, across);
        Vector3d at = j.worldAnchorB(new Vector3d());
        // The bruise sits at the joint anchor, facing against the spin axis.
        if (!armouredAt(b)) bruise(b, at, new Vector3d(across).negate(), 0.9F, false);
        // Two sounds per break, with the second 0.02 later than the first.
        Sounds.later(delay, at, "hero.bones", 0.75F, 0.95F + RANDOM.nextFloat() * 0.2F);
        Sounds.later(delay + 0.02, at, "body.crack", 0.6F, 0.7F + RANDOM.nextFloat() * 0.2F);
    }

    public boolean shatter(Bone bone, Vector3d push, double strength, double now) {
        if (sandHolds() || rig == null || knockdown || bone.shattered || bone.halved
            || !gibsAllowed() || RagdollManager.get().gibCount() > 700) return false;
        ResourceLocation texture = MobTextures.drawnWith(entity);
        RigidBody body = bone.body;
        Vector3d origin = new Vector3d(body.pos);
        Matrix4f bodyMatrix = SkeletonBuilder.bodyMatrix(body, origin);
        List<Object> parts = new ArrayList<>();
        for (Map.Entry<Object, Rig.Binding> e : rig.bindings.entrySet())
            if (e.getValue().body() == body && rig.info.bounds(e.getKey()) != null && !hiddenParts.contains(e.getKey()))
                parts.add(e.getKey());
        if (parts.isEmpty()) return false;
        // Spreads the piece budget across parts. Example: 3 parts give max(4, 5) = 5 each, or
        // max(8, 10) = 10 when frozen.
        int budget = frozen ? Math.max(8, 32 / parts.size()) : Math.max(4, 16 / parts.size());
        int before = gibs.size();
        for (Object part : parts) {
            Matrix4f partWorld = new Matrix4f(bodyMatrix).mul(rig.bindings.get(part).rel());
            List<Gibs.Gib> chips = VoxelDamage.remainingChips(entity, part, debris, partWorld, origin,
                texture, gore.bleeds(), budget);
            // If remainingChips returns null, wholePieces is tried; if that also returns null,
            // Gibs.shatter supplies the pieces.
            if (chips == null)
                chips = VoxelDamage.wholePieces(entity, rig.info, part, debris, partWorld, origin,
                    texture, budget);
            gibs.addAll(chips != null ? chips : Gibs.shatter(debris, rig.info, part, partWorld, origin, texture, gore.bleeds(), budget));
            gibs.addAll(ArmourOnLimbs.pieces(entity, knockdown ? null : gear, rig.info, part, partWorld, origin, debris));
            Matrix4f organWorld = partWorld;
            Safe.run("organs out", () -> OrganDangles.burst(this, part, organWorld, origin, strength, push));
            // Hiding the part after it is replaced stops later carving or shattering from touching
            // it again.
            hiddenParts.add(part);
        }
        // Fling the new pieces outward from the destroyed body.
        for (int i = before; i < gibs.size(); i++) {
            RigidBody g = gibs.get(i).body;
            Vector3d r = new Vector3d(g.pos).sub(body.pos);
            // Pushes outward from the body's centre; a piece sitting right at the centre gets a
            // random, mostly upward direction.
            Vector3d out = r.lengthSquared() > 1e-6 ? new Vector3d(r).normalize() : new Vector3d(RANDOM.nextGaussian(), 1, RANDOM.nextGaussian()).normalize();
            // Velocity is the body's own rotation at that offset plus its motion, a radial kick of
            // 0.35 to 1.0 times strength, 0.6 of push, and up to 0.25 times strength upward.
            g.vel.set(body.angVel).cross(r)
                .add(body.vel)
                .fma(strength * (0.35 + RANDOM.nextDouble() * 0.65), out)
                .fma(0.6, push)
                .add(0, strength * 0.25 * RANDOM.nextDouble(), 0);
            g.angVel.set(RANDOM.nextGaussian(), RANDOM.nextGaussian(), RANDOM.nextGaussian()).mul(strength * 1.5);
        }
        debris.wake();
        // The bone's body stays in the ragdoll but is disabled, frozen and stilled.
        body.disabled = true;
        body.frozen = true;
        body.vel.zero();
        body.angVel.zero();
        bone.shattered = true;
        for (Joint j : ragdoll.joints) {
            if (j.broken || (j.a != body && j.b != body)) continue;
            j.broken = true;
            // Only where the destroyed body is the child side does the parent get a stump and a
            // spurt. The spurt's supplier returns null once the corpse is invalid or the parent is
            // disabled.
            if (j.b == body) {
                Vector3d outParent = j.frameA.transform(new Vector3d(1, 0, 0));
                stumps.add(Stump.cap(j.a, new Vector3d(j.anchorA), body, bony(bone)));
                RigidBody parentBody = j.a;
                Vector3d localAnchor = new Vector3d(j.anchorA);
                GoreEffects.spurt(() -> invalid || parentBody.disabled ? null
                    : new Vector3d[]{parentBody.localToWorld(localAnchor, new Vector3d()),
                        parentBody.rot.transform(new Vector3d(outParent))}, gore, 50);
            }
        }
        // Pins, wounds and stumps on the destroyed body are dropped so nothing refers to it any
        // longer.
        for (Pin pin : ragdoll.pins) if (pin.body == body) pin.broken = true;
        wounds.removeIf(w -> w.body() == body);
        stumps.removeIf(s -> s.body() == body);
        StuckProjectiles.onBodyDestroyed(body);
        ragdoll.wake();
        HitFeel.onBreak(entity);
        GoreEffects.burst(new Vec3(origin.x, origin.y, origin.z), gore, (int) (10 + strength * 1.5),
            0.25 + Math.min(strength, 12) * 0.03, bodyScale());
        if (gore.bleeds() && gore.decals())
            DecalManager.addPool(new Vec3(origin.x, origin.y - 0.3, origin.z), 1.2F, gore.color(), now);
        squish(origin, 0.8F, 0.6F + RANDOM.nextFloat() * 0.2F);
        Sounds.play(origin, "body.crack", 0.7F, 0.6F + RANDOM.nextFloat() * 0.2F);
        return true;
    }

    /*
     * Applies damage to a ragdoll corpse and its optional bone rig. Blunt hits carve the voxel parts
     * bound to a bone and then shatter or take off the limb. Blade cuts and jaw cuts halve bodies
     * along a plane: pieces are welded to the heaviest one and joints are rehung. Bites share out
     * eaten volume per body and remove the bones that are used up. All paths update the same shared
     * lists of wounds, gibs, stumps and hidden parts, and wake the ragdoll afterwards.
     */

    /**
     * Smashes a bone with a blunt hit: carves the parts bound to it around the point,
     * shatters the bone once too little is left, and takes the limb off on a hard enough
     * blow. Returns whether anything gave.
     */
    boolean crush(Bone bone, Vector3d point, Vector3d into, Vector3d throwDir,
                          double strength, VoxelCarver.Tool tool, double now) {
        if (rig == null || bone.shattered || bone.halved) return false;
        if (!gibsAllowed()) return false;

        // Without voxel carving only a very hard blow does anything: it shatters the bone.
        if (!VoxelDamage.enabled() || preview || RagdollManager.get().gibCount() > 700) {
            // Strength 28 or more is needed to shatter. For example, strength 30 gives an impulse
            // of length 9 along throwDir and passes 9.0 as the second argument.
            if (strength >= 28) {
                return shatter(bone, new Vector3d(throwDir).normalize().mul(strength * 0.3), strength * 0.30, now);
            }
            return false;
        }

        RigidBody body = bone.body;
        Vector3d origin = new Vector3d(body.pos);
        Matrix4f bodyMatrix = SkeletonBuilder.bodyMatrix(body, origin);

        // A near-zero throw direction is left as zero rather than normalized. The added upward 0.5
        // and the x/z jitter with spread 0.3 then send debris up and to the sides.
        Vector3d out = throwDir.lengthSquared() > 1e-6 ? new Vector3d(throwDir).normalize() : new Vector3d();
        out.add(RANDOM.nextGaussian() * 0.3, 0.5, RANDOM.nextGaussian() * 0.3);

        // Blows of strength 26 or more pass the big flag to the carver.
        boolean big = strength >= 26;
        boolean any = false;
        // Iterates over a copy of the bindings, so the loop is not affected if the bindings change
        // during carving.
        for (var e : new ArrayList<>(rig.bindings.entrySet())) {
            Object part = e.getKey();
            if (e.getValue().body() != body || rig.info.bounds(part) == null || hiddenParts.contains(part)) continue;

            Matrix4f partWorld = new Matrix4f(bodyMatrix).mul(e.getValue().rel());

            // The two carve sizes scale with strength: strength 20 passes 28 and 2.0. Debris
            // inherits half of the body's velocity.
            List<VoxelCarver.Removed> removed = VoxelDamage.carveNow(this, part, partWorld, origin,
                    point, into, out, tool,
                    (float) (strength * 1.4), (float) (strength / 10.0), big,
                    new Vector3d(body.vel).mul(0.5), 6);
            any |= !removed.isEmpty();

            // Too little of the part is left: the bone goes.
            if (VoxelDamage.remainingFraction(entity, part) < 0.4) {
                // Returns at once, so later parts are not carved and the burst, pool and sounds
                // below are skipped for this blow.
                shatter(bone, new Vector3d(out).mul(strength * 0.15), strength * 0.20, now);
                return true;
            }
        }

        // The detach test scales strength by the bone's ease. With an ease of 1, strength 18 is
        // needed; with an ease of 1.5, strength 12 is enough.
        if (bone.detachable && !bone.isDetached() && dismemberAllowed()
                && strength * detachEase(bone) >= 18.0) {

            // A bruise shatters the limb rather than taking it off.
            if (tool == VoxelCarver.Tool.BRUISE) {
                // If the shatter does not happen, the method falls through and any keeps whatever
                // carving gave.
                if (shatter(bone, new Vector3d(out).mul(strength * 0.15), strength * 0.20, now)) {
                    return true;
                }
            } else {
                if (knockdown) {
                    tearOff(bone, new Vector3d(out).mul(strength * 0.12), now);
                } else {
                    detach(bone, new Vector3d(out).mul(strength * 0.12), now);
                }
                any = true;
            }
        }

        if (any) {
            ragdoll.wake();
            // The particle count grows with the blow: strength 20 gives 6 + 12 = 18.
            GoreEffects.burst(new Vec3(point.x, point.y, point.z), gore, (int) (6 + strength * 0.6), 0.2, bodyScale());
            // A mostly vertical blow leaves a pool: at the point when struck downward, on the ground otherwise.
            if (gore.bleeds() && gore.decals() && Math.abs(into.y) > 0.5) {
                // An upward-pointing into vector puts the pool at the hit point; otherwise it goes
                // at the body's lowest bound. The pool size is min(1.6, 0.4 + 0.04·strength), so
                // strength 20 gives 1.2 and the cap is reached at 30.
                double y = into.y > 0 ? point.y : body.pos.y - body.boundingRadius;
                DecalManager.addPool(new Vec3(point.x, y + 0.05, point.z),
                        (float) Math.min(1.6, 0.4 + strength * 0.04), gore.color(), now);
            }
            // The squish reaches full volume at strength 20, the crack at strength 25.
            squish(point, (float) Math.min(1, strength / 20), 0.6f);
            Sounds.play(point, "body.crack", (float) Math.min(1, strength / 25),
                    0.65f + RANDOM.nextFloat() * 0.15f);
        }
        return any;
    }

    /** Slide direction along the impact surface, with a little lift off it. */
    private static Vector3d slideDir(RigidBody body) {
        Vector3d n = body.impactNormal;
        Vector3d v = new Vector3d(body.vel);
        v.sub(new Vector3d(n).mul(v.dot(n)));               // strip the into-surface part
        // When the velocity points straight into the surface, v is zero after stripping and is
        // left unnormalized, so the result is just 0.4 times the normal.
        if (v.lengthSquared() > 1e-6) v.normalize();
        return v.add(new Vector3d(n).mul(0.4));             // slide with a little peel-off
    }

    /**
     * Normal of the cut plane: a vertical plane across the swing for a chop, a horizontal
     * one otherwise, randomly tilted and rolled.
     */
    private static Vector3d cutNormal(Vector3d dir, WeaponType weapon) {
        Vector3d flat = new Vector3d(dir.x, 0, dir.z);
        // A purely vertical swing has no horizontal heading, so +z is used instead.
        if (flat.lengthSquared() < 1e-6) flat.set(0, 0, 1);
        flat.normalize();
        // The heading turned a quarter turn in the horizontal plane: a heading of (1,0,0) gives
        // (0,0,-1).
        Vector3d across = new Vector3d(flat.z, 0, -flat.x);

        // A chop gives a vertical plane that contains the swing; any other weapon gives a
        // horizontal plane.
        Vector3d n = weapon == WeaponType.CHOP ? new Vector3d(across) : new Vector3d(0, 1, 0);

        // Tilt about the heading has a standard deviation of 14°, and roll about the across axis
        // has 8°.
        double tilt = Math.toRadians(RANDOM.nextGaussian() * 14);
        double roll = Math.toRadians(RANDOM.nextGaussian() * 8);
        n.rotateAxis(tilt, flat.x, flat.y, flat.z);
        n.rotateAxis(roll, across.x, across.y, across.z);
        return n.normalize();
    }

    /**
     * Halves the corpse when the blade went clean through. The hit point is moved by how far
     * the entity has moved since the cut's anchor; the swept normal is used when there is one.
     */
    private boolean cutThrough(HitInfo hit, Vector3d dir, double now) {
        BladeCut cut = hit.cut();
        if (cut == null || !cut.through()) return false;
        // The hit point is shifted by the entity's motion since the anchor. If the entity has
        // moved (1,0,0) since the cut was anchored, the plane passes one block further along x.
        Vec3 moved = hit.point().add(entity.position().subtract(cut.anchor()));
        Vec3 normal = cut.sweptNormal();
        return halve(new Vector3d(moved.x, moved.y, moved.z),
                normal != null ? new Vector3d(normal.x, normal.y, normal.z) : cutNormal(dir, hit.weapon()),
                now, hit.burning());
    }

    /**
     * Every gate (rig, no knockdown, gibs and dismemberment allowed, voxel damage on, not a
     * preview) is checked here. Only this entry point plays the effects.
     */
    boolean halve(Vector3d point, Vector3d normal, double now, boolean seared) {
        if (rig == null || knockdown || !gibsAllowed()) return false;
        if (!dismemberAllowed()) return false;
        if (!VoxelDamage.enabled() || preview) return false;
        return halveAlong(point, normal, now, seared, true);
    }

    /** Cuts every body the plane crosses, without the checks {@link #halve} makes. */
    private boolean halveAlong(Vector3d point, Vector3d normal, double now,
                               boolean seared, boolean fx) {
        // A unit normal keeps the side tests and the ±1.2 / 0.6 velocity pushes consistent in
        // size.
        Vector3d n = new Vector3d(normal).normalize();
        Vector3d origin = new Vector3d(mainBody().pos);

        // Parents before children, so a child can ask whether its parent really parted.
        List<Bone> order = new ArrayList<>(rig.bones);
        order.sort(Comparator.comparingInt(Corpse::depthOf));

        Map<Bone, Integer> keep = new IdentityHashMap<>();      // the side that stays with the parent
        Map<Bone, RigidBody> far = new IdentityHashMap<>();     // each cut body's new piece
        boolean any = false;

        // Pieces are appended after this index, so the bodies from this index on are exactly the
        // new ones handed to keepApart.
        int bodiesBefore = ragdoll.bodies.size();

        for (Bone bone : order) {
            RigidBody b = bone.body;
            // A disabled body is never cut; carnivoreBite relies on this to limit a cut to the
            // bitten bodies.
            if (bone.shattered || b.disabled || !crosses(b, point, n)) continue;

            Bone parent = bone.parent;
            // Keep the side the parent joint's anchor sits on, or the body's centre without one.
            boolean attached = bone.joint != null && !bone.joint.broken;
            // Anchor B is where this bone's body meets its parent, so the kept side is the one
            // still hanging from the parent.
            Vector3d anchor = attached ? bone.joint.worldAnchorB(new Vector3d()) : null;
            int keepSign = anchor != null ? side(anchor, point, n) : side(b.pos, point, n);

            Matrix4f bodyWorld = SkeletonBuilder.bodyMatrix(b, origin);
            List<Gibs.Gib> pieces = new ArrayList<>();

            for (var e : new ArrayList<>(rig.bindings.entrySet())) {
                Object part = e.getKey();
                if (e.getValue().body() != b || rig.info.followerOf.containsKey(part)
                        || hiddenParts.contains(part) || rig.info.bounds(part) == null) continue;

                Matrix4f partWorld = new Matrix4f(bodyWorld).mul(e.getValue().rel());
                pieces.addAll(VoxelDamage.slice(this, part, partWorld, origin, point, n,
                        keepSign, ragdoll, seared));
            }
            // With no pieces, the bone is neither marked halved nor put in keep. Its children then
            // treat it as uncut.
            if (pieces.isEmpty()) continue;
            any = true;

            bone.halved = true;

            keep.put(bone, keepSign);

            // The heaviest piece is the far side's main body; the rest are welded to it.
            // The halves are pushed apart along the normal.
            pieces.sort((x, y) -> Double.compare(y.body.mass, x.body.mass));
            RigidBody main = pieces.get(0).body;
            for (Gibs.Gib piece : pieces) {
                // The far pieces move against keepSign and the kept body moves with it. With
                // keepSign +1, the pieces gain 1.2 along -n and the body gains 0.6 along +n, so
                // they separate at 1.8.
                piece.body.vel.set(b.vel).fma(-keepSign * 1.2, n);
                piece.body.angVel.set(b.angVel);
                gibs.add(piece);
                if (piece.body != main) ragdoll.addJoint(weld(main, piece.body));
            }
            b.vel.fma(keepSign * 0.6, n);
            far.put(bone, main);

            Safe.run("organs out", () -> OrganDangles.bridged(this, b, main));

            // With a cut parent: on the same side the far pieces are joined again,
            // otherwise this body is rehung from the parent's far piece.
            if (parent != null && attached && keep.containsKey(parent)) {
                RigidBody parentFar = far.get(parent);
                // did the cut part them?
                if (keepSign == keep.get(parent)) {
                    // Both kept sides face the same way, so the two far pieces are still attached
                    // to each other and the original joint is rebuilt between them.
                    ragdoll.addJoint(rejoint(bone.joint, parentFar, main));
                } else {
                    // This bone's kept part lies on the parent's far side, so it is hung from the
                    // parent's far piece and stops counting the parent as its parent.
                    bone.joint = RagdollSplit.rehang(ragdoll, bone.joint, parentFar, b);
                    bone.parent = null;
                }
            }

            // Uncut children hanging on the far side of the plane move to the far piece.
            for (Bone child : rig.childrenOf(bone)) {
                if (child.joint == null || child.joint.broken || child.shattered) continue;
                // A child the plane also crosses is skipped here, because it is cut in its own
                // turn later in the loop.
                if (crosses(child.body, point, n)) continue;
                if (side(child.joint.worldAnchorA(new Vector3d()), point, n) == keepSign) continue;
                child.joint = RagdollSplit.rehang(ragdoll, child.joint, main, child.body);
                child.parent = null;
            }

            shrinkToRemaining(bone, origin);
        }

        if (!any) return false;

        // Takes a copy of the new bodies before adding joints, so the sublist view is not read
        // while the ragdoll changes.
        keepApart(new ArrayList<>(ragdoll.bodies.subList(bodiesBefore, ragdoll.bodies.size())));
        ragdoll.wake();

        // The bite path passes false, so jaw cuts play no halving blood or sounds.
        if (fx) cutApartFx(point, n, now, seared);

        return true;
    }

    /**
     * A carnivore's bite: eats what the jaw covers and returns how much was eaten.
     * Gel corpses are bitten by {@link Jelly}.
     */
    public double carnivoreBite(JawMath.Jaw jaw, boolean whole, boolean mine, double now) {
        // Only a usable gel corpse goes to the gel bite; other gel corpses fall through to the
        // checks below.
        if (gel != null && !invalid && !preview && !knockdown) {
            return Jelly.gelBite(this, jaw, whole, now);
        }
        if (rig == null || invalid || preview) return 0;

        List<Bone> live = new ArrayList<>();
        for (Bone bone : rig.bones) if (!bone.shattered && !bone.body.disabled) live.add(bone);

        int n = live.size();
        double[] shares = new double[n], volumes = new double[n], had = new double[n];
        boolean[] left = new boolean[n], split = new boolean[n];

        for (int i = 0; i < n; i++) {
            RigidBody b = live.get(i).body;
            // Every body is sampled as a box at its own position, extents and rotation, labelled
            // TORSO whatever the bone. The jaw's contains test decides which samples fall inside
            // the bite.
            BiteMath.Part part = BiteMath.sample(new BiteMath.Box(BodyRegion.TORSO,
                    new Vector3d(b.pos), new Vector3d(b.halfExtents), new Quaterniond(b.rot), null),
                    jaw::contains);

            shares[i] = part.share();
            split[i] = part.split();
            // The volume uses full extents: half extents of 0.5, 1 and 0.25 give 1 × 2 × 0.5 =
            // 1.0.
            volumes[i] = 8.0 * b.halfExtents.x * b.halfExtents.y * b.halfExtents.z;
            left[i] = true;
            // Each body's earlier total comes from biteEaten and starts at 0. The array is written
            // back after the bite, so its values carry over to the next bite.
            had[i] = biteEaten.getOrDefault(b, 0.0);
        }

        CorpseBite.Result r = CorpseBite.bite(shares, volumes, left, had, whole);

        double eaten = r.eaten();

        List<Bone> through = new ArrayList<>();
        List<Bone> gone = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            RigidBody b = live.get(i).body;
            biteEaten.put(b, had[i]);
            // A body that is gone is never also cut through.
            if (r.gone().contains(i)) {
                gone.add(live.get(i));
            } else if (split[i]) {
                // The teeth went clean through this body.
                through.add(live.get(i));
            }
        }

        // Cut along the jaw, only through the bodies the teeth went through: every other
        // body is disabled for the duration of the cut.
        if (!through.isEmpty() && !knockdown && mainBody() != null
                && VoxelDamage.enabled()) {
            // Every body outside through is disabled, so halveAlong skips it. The finally block
            // re-enables exactly those bodies, even if the cut throws.
            List<RigidBody> aside = new ArrayList<>();
            for (Bone bone : rig.bones) {
                if (!through.contains(bone) && !bone.body.disabled) {
                    bone.body.disabled = true;
                    aside.add(bone.body);
                }
            }
            try {
                halveAlong(jaw.centroid(), jaw.cutNormal(), now, false, false);
            } finally {
                for (RigidBody b : aside) b.disabled = false;
            }
        }

        // Used-up bones are removed after the cut, so the cut never slices a body that is about to
        // vanish.
        for (Bone bone : gone) vanish(bone);

        // Loose gibs in the jaw (all of them for a whole bite) are eaten.
        for (Iterator<Gibs.Gib> it = gibs.iterator(); it.hasNext(); ) {
            RigidBody g = it.next().body;
            if (whole || jaw.contains(g.pos)) {
                g.disabled = true;
                g.vel.zero();
                g.angVel.zero();
                it.remove();
            }
        }

        // Only a partial bite is queued to the voxel damage of the entity; a whole bite is not.
        if (!whole && entity != null) VoxelDamage.queueBite(entity, jaw, mine);

        ragdoll.wake();

        // With no live bones, n is 0, so the corpse is not marked invalid.
        if (r.consumed() && n > 0) invalid = true;

        return eaten;
    }

    /**
     * Running total eaten per body, keyed by identity, that lets repeated bites build up.
     */
    private final Map<RigidBody, Double> biteEaten = new IdentityHashMap<>();

    @Nullable private RagdollManager.Blast lastBlast;
    private boolean lastBlastStandIn;
    private double blastThrown;
    private static boolean sandTraced;
    private boolean quietDetach;
    @Nullable Gibs.Gib headPiece;
    @Nullable RagdollManager.Loose headPieceLoose;

    /**
     * Removes a bone outright: hides its parts, stops its body, breaks its joints (leaving a
     * stump on each live parent) and pins, and drops its wounds and stumps.
     */
    private void vanish(Bone bone) {
        RigidBody body = bone.body;
        // All parts bound to the body are hidden, including any that carving would otherwise skip.
        for (var e : rig.bindings.entrySet()) {
            if (e.getValue().body() == body) hiddenParts.add(e.getKey());
        }
        body.disabled = true;
        // The body is disabled, frozen and stopped, so it drops out of the simulation, lowestPoint
        // and later cuts.
        body.frozen = true;
        body.vel.zero();
        body.angVel.zero();
        bone.shattered = true;

        for (Joint j : ragdoll.joints) {
            if (j.broken || (j.a != body && j.b != body)) continue;
            j.broken = true;
            // A stump is capped only where the removed body is the child side of the joint and the
            // parent body is still live, at the parent's anchor.
            if (j.b == body && !j.a.disabled) {
                stumps.add(Stump.cap(j.a, new Vector3d(j.anchorA), body, bony(bone)));
            }
        }
        for (Pin pin : ragdoll.pins) {
            if (pin.body == body) pin.broken = true;
        }
        // Wounds and stumps on the removed body go; the stumps just added sit on the parents and
        // are kept.
        wounds.removeIf(w -> w.body() == body);
        stumps.removeIf(s -> s.body() == body);
        StuckProjectiles.onBodyDestroyed(body);
    }

    /** World y of the lowest point of any enabled body, NaN when there is none. */
    public double lowestPoint() {
        double low = Double.NaN;
        for (RigidBody b : ragdoll.bodies) {
            if (b.disabled) continue;
            // Half the box's vertical extent: the y row of the rotation is weighted by the half
            // extents. An unrotated box gives halfExtents.y; a box turned 90° about z gives
            // halfExtents.x.
            Matrix3d m = new Matrix3d().set(b.rot);
            double down = Math.abs(m.m01) * b.halfExtents.x + Math.abs(m.m11) * b.halfExtents.y
                    + Math.abs(m.m21) * b.halfExtents.z;
            double y = b.pos.y - down;
            low = Double.isNaN(low) ? y : Math.min(low, y);
        }
        return low;
    }

    /**
     * Adds a broken joint between each fresh body and every body overlapping it, so the
     * pair is kept apart. Pairs of fresh bodies are only linked once.
     */
    private void keepApart(List<RigidBody> fresh) {
        for (RigidBody p : fresh) {
            for (RigidBody o : ragdoll.bodies) {
                // For two fresh bodies, only the one with the higher index links to the other, so
                // each pair gets a single joint.
                if (o == p || o.disabled || (fresh.contains(o) && o.index < p.index)) continue;
                // A bounding-sphere test with a 0.05 margin: radii 0.3 and 0.4 give a reach of
                // 0.75.
                double reach = p.boundingRadius + o.boundingRadius + 0.05;
                if (o.pos.distanceSquared(p.pos) < reach * reach) {
                    Joint apart = new Joint(p, o, new Vector3d(), new Vector3d(), new Quaterniond(),
                            new Quaterniond());
                    apart.broken = true;
                    ragdoll.addJoint(apart);
                }
            }
        }
    }

    private void squish(Vector3d at, float volume, float pitch) {
        SoundMaterial m = SoundMaterial.of(gore);
        // Pitch is raised by 1.4 and capped at 2, so cutApartFx's 0.45–0.6 becomes 0.63–0.84.
        Sounds.play(at, SoundMaterial.burst(m), volume, Math.min(2.0f, pitch * 1.4f));
    }

    /** Effects of a body cut in two: a sizzle when seared, blood and sounds otherwise. */
    private void cutApartFx(Vector3d point, Vector3d n, double now, boolean seared) {
        Vec3 at = new Vec3(point.x, point.y, point.z);
        // A seared cut gives three sizzles, at the point and 0.15 to each side along the normal,
        // plus the delayed thud, but no blood, pool or halving sounds.
        if (seared) {
            Cauterize.sizzle(at);
            Cauterize.sizzle(at.add(n.x * 0.15, n.y * 0.15, n.z * 0.15));
            Cauterize.sizzle(at.subtract(n.x * 0.15, n.y * 0.15, n.z * 0.15));
            // The thud comes 0.4 to 0.65 seconds later, at ground level under the cut.
            Sounds.later(0.4 + RANDOM.nextDouble() * 0.25,
                    new Vector3d(point.x, mainBody().pos.y - mainBody().boundingRadius, point.z),
                    SoundMaterial.landing(SoundMaterial.of(gore)), 0.8f, 0.8f + RANDOM.nextFloat() * 0.2f);
            return;
        }
        GoreEffects.burst(at, gore, 40, 0.45, bodyScale());
        // Sprays go both ways along the normal, one for each half.
        GoreEffects.weaponSpray(at, new Vec3(n.x, n.y, n.z), gore, 8.0, WeaponType.BLADE);
        GoreEffects.weaponSpray(at, new Vec3(-n.x, -n.y, -n.z), gore, 8.0, WeaponType.BLADE);
        if (gore.bleeds() && gore.decals()) {
            DecalManager.addPool(new Vec3(point.x, mainBody().pos.y - mainBody().boundingRadius + 0.05, point.z),
                    1.6f, gore.color(), now);
        }
        Sounds.play(point, "body.halve", 1.0f, 0.85f + RANDOM.nextFloat() * 0.3f);
        Sounds.play(point, "body.halve_chop", 0.8f, 0.85f + RANDOM.nextFloat() * 0.3f);
        squish(point, 1.0f, 0.45f + RANDOM.nextFloat() * 0.15f);
        // The landing thud of the falling half.
        Sounds.later(0.4 + RANDOM.nextDouble() * 0.25,
                new Vector3d(point.x, mainBody().pos.y - mainBody().boundingRadius, point.z),
                SoundMaterial.landing(SoundMaterial.of(gore)), 0.8f, 0.8f + RANDOM.nextFloat() * 0.2f);
    }

    /** A part's joint anchors in the part's own space. */
    record PartJoints(Bone bone, @Nullable Vector3f parent, List<Bone> children, List<Vector3f> childAt,
            @Nullable Vector3f head) {}

    /**
     * Where the bone a part is bound to joins its parent and its children, in the part's
     * space. Null without a rig, or when the bone is gone.
     */
    @Nullable
    PartJoints jointsOf(Object part) {
        if (rig == null) return null;
        Rig.Binding binding = rig.bindings.get(part);
        Bone bone = binding == null ? null : rig.boneOf(binding.body());
        if (bone == null || bone.shattered || bone.body.disabled) return null;

        // The binding maps part space into body space, so its inverse carries body-space anchors
        // into the part.
        Matrix4f toPart = new Matrix4f(binding.rel()).invert();
        Vector3f parent = null;
        // The parent anchor is reported only when this body is the joint's child side.
        if (bone.joint != null && !bone.joint.broken && bone.joint.b == bone.body) {
            parent = toPart.transformPosition(new Vector3f((float) bone.joint.anchorB.x,
                    (float) bone.joint.anchorB.y, (float) bone.joint.anchorB.z));
        }
        List<Bone> children = new ArrayList<>();
        List<Vector3f> childAt = new ArrayList<>();
        Vector3f head = null;
        for (Bone child : rig.bones) {
            Joint j = child.joint;
            // Only live children jointed from this body, as side a, to the child's body, as side
            // b, count.
            if (child == bone || child.shattered || j == null || j.broken || j.a != bone.body || j.b != child.body) continue;
            Vector3f at = toPart.transformPosition(new Vector3f((float) j.anchorA.x, (float) j.anchorA.y,
                    (float) j.anchorA.z));
            children.add(child);
            childAt.add(at);
            // If more than one child is a HEAD, the last one in bone order wins.
            if (child.role == Bone.Role.HEAD) head = at;
        }
        return new PartJoints(bone, parent, children, childAt, head);
    }

    /*
     * Keeps the client-side physics corpse of a living entity: its ragdoll, an optional skeletal rig,
     * and the wounds, gibs and stumps on its bodies. Hits and blasts come in through shockwave or
     * applyExplosion. A knocked-down corpse is thrown whole through blownOver and throwWhole, a frozen
     * one shatters, and otherwise each body takes its own impulse before each bone may shatter, be
     * crushed or detach. splitOff and shrinkToRemaining cut a bone's carved pieces away and then refit
     * the remaining box. Everything held in a body's local frame is shifted to match, so it stays put
     * in the world. The lastBlast, lastBlastStandIn and blastThrown fields carry state across calls,
     * so the same explosion is never counted twice.
     */

    /**
     * Splits the carved {@code pieces} of {@code bone} off the body: the heaviest piece leads, the rest are welded to it,
     * the {@code far} bones are rehung on it, and what remains of the bone is shrunk to fit.
     */
    void splitOff(Bone bone, List<Gibs.Gib> pieces, List<Bone> far, Vector3d push, double now) {
        // Does nothing without a rig, once knocked down, or when no pieces were carved.
        if (rig == null || knockdown || pieces.isEmpty()) return;
        RigidBody b = bone.body;

        List<Gibs.Gib> sorted = new ArrayList<>(pieces);
        // The comparator is reversed (y before x), so the list runs heaviest first and
        // sorted.get(0) is the heaviest piece.
        sorted.sort((x, y) -> Double.compare(y.body.mass, x.body.mass));
        RigidBody main = sorted.get(0).body;
        // The push direction, or straight down when the push is near zero (squared length under
        // 1e-8).
        Vector3d n = push.lengthSquared() > 1.0E-8 ? new Vector3d(push).normalize() : new Vector3d(0, -1, 0);

        List<RigidBody> fresh = new ArrayList<>();
        for (Gibs.Gib piece : sorted) {
            Vector3d r = new Vector3d(piece.body.pos).sub(b.pos);
            // Each piece inherits the bone's rigid motion at its offset (v + ω×r) plus 0.8 along
            // n; for example, a bone at rest with n = (1,0,0) gives every piece a velocity of
            // (0.8,0,0).
            piece.body.vel.set(b.angVel).cross(r).add(b.vel).fma(0.8, n);
            piece.body.angVel.set(b.angVel);
            gibs.add(piece);
            fresh.add(piece.body);
            //the other pieces are welded to the heaviest one
            if (piece.body != main) ragdoll.addJoint(weld(main, piece.body));
        }
        // The rest of the bone recoils at half that rate against the push.
        b.vel.fma(-0.4, n);

        //bones beyond the cut now hang off the split-off piece
        for (Bone child : far) {
            // Children whose joint is already gone or broken are left as they are.
            if (child.joint == null || child.joint.broken) continue;
            child.joint = RagdollSplit.rehang(ragdoll, child.joint, main, child.body);
            child.parent = null;
        }
        // A copy of the position before the shrink is passed, because shrinkToRemaining moves
        // b.pos.
        shrinkToRemaining(bone, new Vector3d(b.pos));
        keepApart(fresh);
        ragdoll.wake();
        HitFeel.onBreak(entity);
        cutApartFx(new Vector3d(main.pos), n, now, VoxelDamage.searing());
    }

    /** Detaches {@code child} without a push and unparents it. */
    void loosen(Bone child, double now) {
        // Same guards as splitOff, and the child's joint must still be intact.
        if (rig == null || knockdown || child.joint == null || child.joint.broken) return;
        detach(child, new Vector3d(), now);
        child.parent = null;
    }

    /**
     * Counts parent links, so the root is 0 and its direct child is 1.
     */
    private static int depthOf(Bone b) {
        int d = 0;
        for (Bone p = b.parent; p != null; p = p.parent) {
            d++;
        }
        return d;
    }

    /**
     * Returns +1 when x lies on or in front of the plane through p with normal n, and -1 behind
     * it; a point exactly on the plane counts as +1.
     */
    private static int side(Vector3d x, Vector3d p, Vector3d n) {
        return new Vector3d(x).sub(p).dot(n) >= 0 ? 1 : -1;
    }

    private static boolean crosses(RigidBody b, Vector3d p, Vector3d n) {
        // n is taken into the body's frame, so reach is the box's half-width along n.
        Vector3d ln = b.rot.transformInverse(new Vector3d(n));
        double reach = Math.abs(ln.x) * b.halfExtents.x + Math.abs(ln.y) * b.halfExtents.y + Math.abs(ln.z) * b.halfExtents.z;
        double d = new Vector3d(b.pos).sub(p).dot(n);
        // True only if the plane passes within 85% of that half-width of the centre; with half
        // extents of 0.5 and n along x, that means |d| < 0.425, so a plane that only grazes a
        // corner does not count.
        return Math.abs(d) < reach * 0.85;
    }

    private static Joint rejoint(Joint j, RigidBody a, RigidBody b) {
        return RagdollSplit.rejoint(j, a, b);
    }

    /** A near-rigid weld between two bodies at their midpoint. */
    private static Joint weld(RigidBody a, RigidBody b) {
        // The anchor is the midpoint w, stored in each body's local frame, and the rest rotation
        // is b.rot⁻¹·a.rot, so the weld holds the pose the two bodies have now, within ±1 degree.
        Vector3d w = new Vector3d(a.pos).add(b.pos).mul(0.5);
        Joint out = new Joint(a, b, a.worldToLocal(w, new Vector3d()), b.worldToLocal(w, new Vector3d()),
                new Quaterniond(), new Quaterniond(b.rot).conjugate().mul(a.rot));
        out.swingLimit = Math.toRadians(1);
        out.twistMin = Math.toRadians(-1);
        out.twistMax = Math.toRadians(1);
        return out;
    }

    /**
     * Shrinks the bone's body to the bounds of what is left of its parts.
     *
     * <p>Everything held in the body's frame (model bindings, joint anchors, pins, wounds and stumps) is shifted to match.</p>
     */
    private void shrinkToRemaining(Bone bone, Vector3d origin) {
        RigidBody b = bone.body;
        // The frame is built around origin, the position from before the shrink.
        Matrix4f bodyWorld = SkeletonBuilder.bodyMatrix(b, origin);
        //bounds are gathered in the body's own frame
        Vector3f min = null, max = null;
        for (Map.Entry<Object, Rig.Binding> e : rig.bindings.entrySet()) {
            // Parts on other bodies and follower parts add nothing to the bounds.
            if (e.getValue().body() != b || (rig.info.followerOf.containsKey(e.getKey()))) continue;
            Matrix4f partWorld = new Matrix4f(bodyWorld).mul(e.getValue().rel());
            Vector3f[] box = VoxelDamage.remainingBounds(entity, e.getKey(), partWorld, bodyWorld);
            if (box == null) continue;
            if (min == null) {
                min = new Vector3f(box[0]);
                max = new Vector3f(box[1]);
            } else {
                min.min(box[0]);
                max.max(box[1]);
            }
        }
        if (min == null) return; //no part bounds
        // The centre of the new box in the body's frame; everything below moves by this amount.
        Vector3d shift = new Vector3d((min.x + max.x) * 0.5, (min.y + max.y) * 0.5, (min.z + max.z) * 0.5);
        double before = b.halfExtents.x * b.halfExtents.y * b.halfExtents.z;
        // Each half extent is floored at 0.02, so the box never collapses to zero.
        b.halfExtents.set(Math.max(0.02, (max.x - min.x) * 0.5), Math.max(0.02, (max.y - min.y) * 0.5), Math.max(0.02, (max.z - min.z) * 0.5));
        double after = b.halfExtents.x * b.halfExtents.y * b.halfExtents.z;
        //mass follows the volume ratio
        b.refit(b.mass * Math.max(0.05, Math.min(1.0, after / Math.max(1e-9, before))));
        // The centre moves in world space by the shift turned through the body's rotation, so the
        // box sits over the remaining parts.
        b.pos.add(b.rot.transform(new Vector3d(shift)));
        b.snapshotForRender();
        //the model parts move by the same shift inside the body's frame
        for (Rig.Binding binding : rig.bindings.values()) {
            // The body's origin moved by +shift, so the bindings move by -shift to keep their
            // world placement.
            if (binding.body() == b) binding.rel().translateLocal((float) -shift.x, (float) -shift.y, (float) -shift.z);
        }
        //joint anchors, pins, wounds and stumps move with the box
        for (Joint j : ragdoll.joints) {
            // Anchors move by -shift so each joint still attaches at the same world point.
            if (j.a == b) j.anchorA.sub(shift);
            if (j.b == b) j.anchorB.sub(shift);
        }
        for (Pin pin : ragdoll.pins) {
            if (pin.body == b) {
                pin.local.sub(shift);
                // A rope pin is clamped into the smaller box, because its old local point may now
                // lie outside it.
                if (pin.rope) pin.local.set(PickMath.clampInto(pin.local, b.halfExtents));
            }
        }
        for (int i = 0; i < wounds.size(); i++) {
            Wound w = wounds.get(i);
            // Wound is an immutable record, so the entry is replaced rather than changed.
            if (w.body() == b) wounds.set(i, new Wound(b, new Vector3d(w.local()).sub(shift), w.normal(), w.size()));
        }
        for (int i = 0; i < stumps.size(); i++) {
            Stump s = stumps.get(i);
            if (s.body() == b) stumps.set(i, new Stump(b, new Vector3d(s.local()).sub(shift), s.normal(), s.uAxis(), s.halfU(), s.halfV(), s.bony()));
        }
    }

    /**
     * False when there is no rig, or the body belongs to no bone.
     */
    private boolean isHead(RigidBody body) {
        Bone b = rig != null ? rig.boneOf(body) : null;
        return b != null && b.role == Bone.Role.HEAD;
    }

    /** How readily this bone comes off: the config setting, scaled by the bone's ease and the material's. */
    private float detachEase(Bone bone) {
        // For example, a config value of 1.0, a bone ease of 0.5 and a material severEase of 2
        // give an ease of 1.0.
        return (float) ((double) VisceralConfig.CLIENT.dismemberEase.get() * bone.detachEase) * mat.severEase;
    }

    private boolean butchered(HitInfo hit) {
        // Only chop or blade hits on a Mob that is neither a Slime nor human, and only while
        // Butchery is on.
        return (hit.weapon() == WeaponType.CHOP || hit.weapon() == WeaponType.BLADE)
            && entity instanceof Mob && !(entity instanceof Slime) && !Humans.isHuman(entity) && Butchery.on();
    }

    private boolean shouldSever(Bone bone, HitInfo hit, double deltaV, boolean killing, double total) {
        //a piercing hit never severs
        if (pierces(hit)) return false;

        //the bone's and the material's ease scale the damage
        float ease = detachEase(bone) * mat.effect(DamageKind.of(hit));
        // The 4 floor keeps the thresholds from shrinking toward zero on very weak creatures.
        float maxHealth = Math.max(4.0F, entity.getMaxHealth());

        total *= ease;
        deltaV *= ease;

        boolean ranged = hit.kind() == HitKind.PROJECTILE || hit.kind() == HitKind.HITSCAN;

        if (ranged) {
            //ranged hits sever only on a kill, judged by damage alone
            if (!killing) return false;
            // With maxHealth 20, a head needs max(10, 10) = 10 eased damage and any other bone
            // max(16, 15) = 16.
            float need = bone.role == Bone.Role.HEAD ? Math.max(10.0F, maxHealth * 0.50F) : Math.max(16.0F, maxHealth * 0.75F);
            return hit.damage() * ease >= need;
        }

        if (hit.kind() == HitKind.MELEE) {
            //a butchered carcass can lose limbs before it dies, once the accumulated damage reaches the sever threshold
            if (!killing && butchered(hit) && total / Math.min(1.0, Math.max(0.01, (double) VisceralConfig.CLIENT.dismemberEase.get()))
                >= CarcassMath.severAt(maxHealth, hit.weapon() == WeaponType.CHOP)) return true;
            //a killing blow rolls a chance; otherwise enough accumulated damage severs
            switch (hit.weapon()) {
                // Switch arrows don't fall through: if a killing hit misses its damage bar,
                // control goes on to return false.
                case CHOP -> {
                    if (killing) {
                        // With maxHealth 20, the bar is max(6, 7) = 7 eased damage, and then the
                        // chance is 0.75 × ease, capped at 1.
                        if (hit.damage() * ease >= Math.max(6.0F, maxHealth * 0.35F))
                            return RANDOM.nextFloat() < Math.min(1.0F, 0.75F * ease);
                    } else if (total >= Math.max(14.0F, maxHealth)) return true;
                }
                case BLADE -> {
                    if (killing) {
                        // With maxHealth 20, a kill needs 10 eased damage for a 0.40 × ease
                        // chance; without a kill, total must reach 28.
                        if (hit.damage() * ease >= Math.max(8.0F, maxHealth * 0.50F))
                            return RANDOM.nextFloat() < Math.min(1.0F, 0.40F * ease);
                    } else if (total >= Math.max(20.0F, maxHealth * 1.4F)) return true;
                }
                case BLUNT -> {
                    if (!mat.bluntSevers) return false; //this material doesn't sever from blunt hits
                    if (killing) {
                        if (hit.damage() * ease >= Math.max(6.0F, maxHealth * 0.35F)) return RANDOM.nextFloat() < Math.min(1.0F, 0.60F * ease);
                    } else if (total >= Math.max(14.0F, maxHealth)) return true;
                }
                default -> {
                    // Any other weapon has the highest bars: with maxHealth 20, 12 eased damage on
                    // a kill, or a total of 40 otherwise.
                    if (killing && hit.damage() * ease >= Math.max(12.0F, maxHealth * 0.60F))
                        return RANDOM.nextFloat() < Math.min(1.0F, 0.45F * ease);
                    else if (!killing && total >= Math.max(30.0F, maxHealth * 2.0F)) {
                        return true;
                    }
                }
            }

            return false;
        }

        //other hits sever only on a kill with enough impact
        return deltaV >= 11.0 && killing;
    }

    /** Throws the whole body away from the blast as one piece, with some spin. */
    private void blownOver(Vector3d center, double power, double radius, double minDv, boolean topUp, double now) {
        Vector3d com = centreOfMass();
        // Distance is taken from the centre of mass, less a 0.5 margin.
        double f = falloff(Math.max(0.0, com.distance(center) - 0.5), radius);
        // The speed is 6 × power × falloff, raised to at least minDv and capped at 11, then varied
        // by ±10% and scaled by blastPush. For example, power 2 at falloff 0.5 gives 6.
        double dv = Math.min(11.0, Math.max(6.0 * power * f, minDv)) * (0.9 + RANDOM.nextDouble() * 0.2) * blastPush;
        if (topUp) { //top up to how far this shot flings it, never stacking the same explosion
            double extra = dv - blastThrown;
            // A top-up under 0.5 is ignored; a first throw of 6 followed by a repeat that gives 8
            // adds only 2.
            if (extra < 0.5) return;
            blastThrown = dv;
            dv = extra;
        } else blastThrown = dv;
        // Speeds below 0.3 are dropped, but blastThrown has already been updated.
        if (dv < 0.3) return;

        //launched away from the blast and somewhat upward
        Vector3d away = new Vector3d(com).sub(center);
        if (away.lengthSquared() < 1.0E-6) away.set(0, 1, 0);
        away.normalize();
        Vector3d dir = new Vector3d(away.x, 0, away.z);
        // A blast directly above or below gives no horizontal heading, so a random one is used.
        if (dir.lengthSquared() < 1.0E-6) dir.set(RANDOM.nextGaussian(), 0, RANDOM.nextGaussian());
        // The heading is the horizontal unit vector plus the full away vector plus 0.45 up,
        // normalised, so the throw leans outward and upward.
        dir.normalize().add(away).add(0, 0.45, 0).normalize();

        //a close enough blast tears out the nails
        if (f > 0.25) ragdoll.tearNails(null, tether);

        //spin about the horizontal axis across the launch, pitching it end over end
        Vector3d axis = new Vector3d(0, 1, 0).cross(dir);
        if (axis.lengthSquared() < 1.0E-6) axis.set(1, 0, 0);
        axis.normalize();

        // The tumble rate is 0.6 × dv capped at 7, plus a small random yaw.
        Vector3d spin = new Vector3d(axis).mul(Math.min(7.0, 0.6 * dv)).add(0, RANDOM.nextGaussian() * 0.8, 0);
        throwWhole(new Vector3d(dir).mul(dv), spin, com);
        lastHitTime = now;
        // A crippled corpse that isn't flung, hit below 2, is only woken; anything else starts a
        // flight.
        if (crippled && !flung && dv < 2.0) {
            ragdoll.wake();
        } else {
            startFlight(now);
        }
        // Gore bursts only on a blast's first throw, never on a top-up.
        if (!topUp) GoreEffects.burst(new Vec3(com.x, com.y, com.z), gore, (int) (8 + 20 * f), 0.25 + power * f * 0.06, bodyScale());
    }

    /** Gives every enabled body the same {@code velocity} and angular {@code spin} about their common centre of mass {@code com}. */
    private void throwWhole(Vector3d velocity, Vector3d spin, Vector3d com) {
        Vector3d arm = new Vector3d();
        for (RigidBody b : ragdoll.bodies) {
            if (b.disabled) continue;
            arm.set(b.pos).sub(com);
            // Adding ω×arm makes the enabled bodies turn rigidly about com instead of each
            // spinning in place.
            b.vel.add(velocity).add(new Vector3d(spin).cross(arm));
            b.angVel.add(spin);
        }
    }

    /**
     * Damps each body's velocity relative to the mass-weighted mean, and its spin, down to a fifth.
     */
    void calmStart() {
        Vector3d mean = new Vector3d();
        double mass = 0;
        // The mean counts only enabled bodies, but the damping below applies to every body.
        for (RigidBody b : ragdoll.bodies) if (!b.disabled) { mean.fma(b.mass, b.vel); mass += b.mass; }
        // With no enabled mass, no velocity is changed.
        if (mass <= 0) return;
        mean.div(mass);
        for (RigidBody b : ragdoll.bodies) {
            b.vel.sub(mean).mul(0.2).add(mean); //keep only a fifth of each limb's own motion
            b.angVel.mul(0.2);                  //and a fifth of its spin
        }
    }

    /** Mass-weighted mean linear velocity of the enabled bodies. */
    private Vector3d meanVelocity() {
        Vector3d sum = new Vector3d();
        double mass = 0;
        for (RigidBody b : ragdoll.bodies) if (!b.disabled) { sum.fma(b.mass, b.vel); mass += b.mass; }
        // Returns the zero vector when no enabled body has mass.
        return mass > 0 ? sum.div(mass) : sum;
    }

    /**
     * Mass-weighted mean squared distance of the enabled bodies from {@code axis} through {@code com}.
     */
    private double gyration2(Vector3d com, Vector3d axis) {
        double sum = 0, mass = 0;
        Vector3d d = new Vector3d();
        for (RigidBody b : ragdoll.bodies) {
            if (b.disabled) continue;
            d.set(b.pos).sub(com);
            double along = d.dot(axis);
            //each box's own extent counts too
            sum += b.mass * (d.lengthSquared() - along * along + 2.0 / 9.0 * b.halfExtents.lengthSquared());
            mass += b.mass;
        }
        return mass > 0 ? sum / mass : 0.0;
    }

    private Vector3d centreOfMass() {
        Vector3d sum = new Vector3d();
        double mass = 0;
        for (RigidBody b : ragdoll.bodies) {
            if (b.disabled) continue;
            sum.fma(b.mass, b.pos);
            mass += b.mass;
        }
        // Falls back to the main body's position when no enabled body has mass.
        return mass > 0 ? sum.div(mass) : new Vector3d(mainBody().pos);
    }

    /** Takes an explosion at {@code center}: the manager's matching blast if there is one, otherwise a stand-in sized from {@code deltaV}. */
    private void applyExplosion(Vector3d center, double deltaV, double now) {
        //prefer the instance the manager stored, so the same blast isn't taken twice; otherwise make one from the impulse
        RagdollManager.Blast blast = RagdollManager.get().blastNear(center, now);
        boolean standIn = blast == null;
        if (standIn) blast = new RagdollManager.Blast(new Vec3(center.x, center.y, center.z), (float) Math.max(1.0, deltaV / 2.5), now);
        // minDv is used only when already knocked down.
        shockwave(blast, now, knockdown ? deltaV : 0.0, standIn);
    }

    /**
     * Pushes every body away from the blast by its falloff, then lets bones near it shatter, crush or come off.
     */
    void shockwave(RagdollManager.Blast b, double now) { shockwave(b, now, 0.0, false); }

    /**
     * @param minDv the least speed a knocked-down corpse is thrown at
     * @param standIn whether {@code blast} was made up here rather than taken from the manager
     */
    private void shockwave(RagdollManager.Blast blast, double now, double minDv, boolean standIn) {
        //the same blast, or a stand-in for it close in time and place, counts as a repeat
        boolean repeat = blast == lastBlast
            || lastBlast != null && standIn != lastBlastStandIn && Math.abs(blast.time() - lastBlast.time()) < 1.5
            && blast.center().distanceToSqr(lastBlast.center()) < 0.25;
        Vector3d center = new Vector3d(blast.center().x, blast.center().y, blast.center().z);
        // The radius is twice the power but at least 2, so power 3 reaches 6.
        double power = blast.power(), radius = Math.max(2.0, blast.power() * 2.0);

        //a knocked-down corpse is thrown whole; a repeat only tops up its speed
        if (knockdown) {
            // The blast is recorded even when it is a repeat, so blownOver can top up against
            // blastThrown.
            lastBlast = blast;
            lastBlastStandIn = standIn;
            blownOver(center, power, radius, minDv, repeat, now);
            return;
        }
        if (repeat) return;
        lastBlast = blast;
        lastBlastStandIn = standIn;
        //a frozen corpse doesn't get pushed: it shatters
        if (iced) {
            // Shatter happens only if the blast reaches the nearest point on the main body's box,
            // with strength 5 + power.
            Vector3d nearest = mainBody().clampToBox(center, new Vector3d());
            if (falloff(nearest.distance(center), radius) > 0) {
                Vector3d out = new Vector3d(mainBody().pos).sub(center);
                shatterAll(out.lengthSquared() < 1.0E-6 ? new Vector3d(0, 1, 0) : out, 5.0 + power, now);
            }
            return;
        }

        //lighter parts get pushed harder
        double maxMass = 0;
        // The heaviest mass counts disabled bodies too.
        for (RigidBody b : ragdoll.bodies) maxMass = Math.max(maxMass, b.mass);

        double strongest = 0;
        for (RigidBody b : ragdoll.bodies) {
            if (b.disabled) continue;
            Vector3d near = b.clampToBox(center, new Vector3d());
            double f = falloff(near.distance(center), radius);
            if (f <= 0) continue;
            Vector3d dir = new Vector3d(b.pos).sub(center);
            if (dir.lengthSquared() < 1.0E-6) dir.set(0, 1, 0);
            dir.normalize().add(0, 0.35, 0).normalize();
            // The factor is 1 for the heaviest body and nears 1.6 for a very light one; a body
            // with half the heaviest mass gets 1.3.
            double light = 1.0 + 0.6 * (1.0 - b.mass / Math.max(maxMass, 1.0E-6));
            // Capped at 28 and varied by ±15%; the impulse is multiplied by the body's mass and
            // applied off-centre, so it also adds spin.
            double dv = Math.min(28.0, 7.0 * power * f * light) * (0.85 + RANDOM.nextDouble() * 0.3);
            b.applyImpulse(near, dir.mul(dv * b.mass * blastPush)); //applied at the point nearest the blast
            strongest = Math.max(strongest, f);
        }
        // If no body was reached, there is no wake, no gore and no bone damage.
        if (strongest <= 0) return;
        ragdoll.wake();
        lastHitTime = now;
        //a close enough blast tears out the nails
        if (strongest > 0.25) ragdoll.tearNails(null, null);
        Vector3d mid = mainBody().pos;
        double scale = entity == null ? 1.0 : BodySize.scale(entity);
        GoreEffects.burst(new Vec3(mid.x, mid.y, mid.z), gore, (int) (10 + 30 * strongest), 0.3 + power * strongest * 0.08, scale);

        //then each bone near enough may shatter, be crushed or come off
        if (rig == null || knockdown) return;
        double destruction = (Double) VisceralConfig.CLIENT.destruction.get();
        // The loop runs over a copy, so changes to rig.bones during it don't affect the loop.
        for (Bone bone : new ArrayList<>(rig.bones)) {
            if (bone.shattered) continue; //already shattered
            //a big body takes only part of the blast on each part
            Vector3d he = bone.body.halfExtents;
            // Scales the intensity by the part's share of the blast, given the body scale, the
            // radius and the part's largest size.
            double giant = GiantBlasts.partShare(scale, radius, 2.0 * Math.max(he.x, Math.max(he.y, he.z)));
            Vector3d near = bone.body.clampToBox(center, new Vector3d());
            //the blast's effect falls off with distance
            double intensity = power * falloff(near.distance(center), radius) * destruction * giant * mat.effect(DamageKind.BLAST);
            Vector3d out = new Vector3d(bone.body.pos).sub(center);
            if (out.lengthSquared() < 1.0E-6) out.set(0, 1, 0);
            out.normalize();

            //the root takes a stronger blast to crush
            double burstAt = bone == rig.root ? 3.4 : 2.6;
            // The order is: shatter first at intensity 6.5 or more, then crush at 80% of burstAt
            // (2.08 for limbs, 2.72 for the root), and only then a roll to detach.
            if (intensity >= 6.5 && gibsAllowed() && shatter(bone, new Vector3d(out).mul(intensity * 3.0), 3.0 + intensity * 2.0, now)) continue;
            if (intensity >= burstAt * 0.8) {
                if (crush(bone, near, new Vector3d(out), new Vector3d(out), intensity * 7.0, VoxelCarver.Tool.BLAST, now)) continue;
            }

            double easy = intensity * detachEase(bone);
            if (bone.detachable && !bone.isDetached() && dismemberAllowed() && easy >= 1.2
                && RANDOM.nextDouble() < (easy - 1.2) / 1.2) {
                detach(bone, new Vector3d(out).mul(4.0 + intensity * 3.0), now);
            }
        }
    }

    /*
     * Tracks a ragdolled mob's gore on the client and carries out dismemberment: severing joints,
     * turning limbs and the trunk into loose gib groups, and hiding parts in place. `detach` breaks
     * one joint and adds stumps, blood and a push. `tearOff` builds on `detach` and, on a downed body,
     * rebuilds the limb as gibs handed to `RagdollManager`. `removeLimb` only hides parts and freezes
     * bodies. `hiddenParts` and `stumps` are shared by every path. `bone.shattered` and `joint.broken`
     * act as once-only markers, so later calls skip work already done. `loseHead`, `wreckTrunk` and
     * `cutLoose` set `quietDetach` around their calls and clear it in a finally block, so no lost-limb
     * report is made during them.
     */

    /**
     * Three config gates must all pass before the material decides. For example, flesh with FULL
     * gore and streamer-safe off defers to `gore.dismember()`, while a non-flesh material uses
     * `mat.severable`.
     */
    public boolean dismemberAllowed() {
        VisceralConfig.Client cfg = VisceralConfig.CLIENT;
        if (!cfg.dismemberment.get()) return false;
        if (VisceralConfig.look(cfg.goreLevel) != VisceralConfig.GoreLevel.FULL) return false;
        if (VisceralConfig.look(cfg.streamerSafe)) return false;
        return mat.isFlesh() ? gore.dismember() : mat.severable;
    }

    /**
     * Quadratic falloff that reaches 0 at the radius. For example, distance 1 with radius 4 gives
     * f = 0.75, so the result is 0.5625; any distance at or beyond the radius gives 0.
     */
    private static double falloff(double distance, double radius) {
        double f = 1.0 - distance / radius;
        return f <= 0.0 ? 0.0 : f * f;
    }

    /**
     * A living body tracked as sand keeps its limbs. Outside production the first such case
     * is logged with a stack trace.
     */
    private boolean sandHolds() {
        // Dead or untracked bodies return false here, so only a live sand-tracked body keeps its
        // limbs.
        if (entity == null || !entity.isAlive() || !SandVoxels.tracks(entity)) return false;
        // The flag is static, so the trace is logged once per run across all corpses, not once per
        // corpse. The Throwable exists only to capture the call stack.
        if (!sandTraced && !Platform.services().isProduction()) {
            sandTraced = true;
            Visceral.LOGGER.info("[sandhit] a sand body's ragdoll kept a limb it would have torn off",
                new Throwable());
        }
        return true;
    }

    /** The body's scale, for the size of the blood bursts. */
    double bodyScale() {
        // Falls back to scale 1.0 when there is no entity.
        return entity == null ? 1.0 : BodySize.scale(entity);
    }

    /**
     * Severs a bone from its parent: the joint breaks, both ends get a stump, blood bursts
     * and spurts at the anchor, and the limb is pushed.
     */
    public void detach(Bone bone, Vector3d push, double now) {
        Joint joint = bone.joint;
        // A missing or already broken joint turns a repeat detach of the same bone into a no-op.
        if (joint == null || joint.broken) return;
        if (sandHolds()) return;
        RagdollSplit.sever(joint);
        // The lost-limb report needs a downed body and a rig, and is skipped while `quietDetach`
        // is set by the batch paths.
        if (knockdown && rig != null && !quietDetach) {
            LostLimbs.detachedWhileDown(entity, rig.info, bone.part);
        }
        ragdoll.wake();
        HitFeel.onBreak(entity);

        // `joint.a` is the side that stays on the body; `joint.b` is the limb that comes away.
        RigidBody parent = joint.a;
        RigidBody limb = joint.b;
        // The joint's outward axis on the parent side.
        Vector3d outParent = joint.frameA.transform(new Vector3d(1, 0, 0));
        joint.frameB.transform(new Vector3d(-1, 0, 0));
        // Both stumps pass the limb as the severed body; `bony` decides whether each cap shows
        // bone.
        stumps.add(Stump.cap(parent, new Vector3d(joint.anchorA), limb, bony(bone)));
        stumps.add(Stump.cap(limb, new Vector3d(joint.anchorB), limb, bony(bone)));
        // The anchor and axis are passed as fresh copies, so `limbOff` cannot change the joint's
        // own vectors.
        Safe.run("organs out", () -> OrganDangles.limbOff(this, bone, parent, new Vector3d(joint.anchorA), new Vector3d(outParent), push));

        Vector3d anchorWorld = joint.worldAnchorA(new Vector3d());
        // The push is scaled by the limb's mass before it is applied at the world anchor, so
        // heavier limbs get a larger impulse.
        limb.applyImpulse(anchorWorld, new Vector3d(push).mul(limb.mass));
        GoreEffects.burst(new Vec3(anchorWorld.x, anchorWorld.y, anchorWorld.z), gore, 18, 0.25, bodyScale());
        // The pitch varies randomly between 1.0 and 1.3.
        Sounds.play(anchorWorld, "body.crack", 0.6f, 1.0f + RANDOM.nextFloat() * 0.3f);

        // Blood spurts from the parent's side of the joint, following it as it moves, until the corpse is invalid.
        Vector3d localAnchor = new Vector3d(joint.anchorA);
        // The supplier is called again on each spurt. It reads the parent's current pose, so the
        // jet follows the stump, and it returns null once `invalid` is set to end the spurt. A
        // severed head spurts for 70 rather than 45.
        GoreEffects.spurt(() -> {
            if (invalid) return null;
            Vector3d p = parent.localToWorld(localAnchor, new Vector3d());
            Vector3d d = parent.rot.transform(new Vector3d(outParent));
            return new Vector3d[]{p, d};
        }, gore, bone.role == Bone.Role.HEAD ? 70 : 45);
    }

    /** Tears a limb off in one piece. */
    void tearOff(Bone bone, Vector3d push, double now) {
        tearOff(bone, push, now, 1);
    }

    /**
     * Shatters a limb while the body stands; otherwise, or when the shatter does not happen,
     * tears it off in six pieces.
     */
    void pulpOff(Bone bone, Vector3d push, double now) {
        // Only a standing body tries to shatter, with strength 4.0. A downed body, or a failed
        // shatter, falls through to a six-piece tear.
        if (!knockdown && shatter(bone, push, 4.0, now)) return;
        tearOff(bone, push, now, 6);
    }

    /**
     * Detaches a limb. On a downed body the limb and every bone it carries turn into loose
     * gibs split into {@code pieces}; on a standing body the bones hung below it are detached too.
     */
    private void tearOff(Bone bone, Vector3d push, double now, int pieces) {
        // Checked here as well as inside `detach`, because `detach` returning early would not stop
        // the gib conversion that follows.
        if (sandHolds()) return;
        detach(bone, push, now);
        // A standing body, a missing rig, or a bone already shattered stops after the detach. A
        // standing body still detaches the hung bones, since they are not joint children and would
        // otherwise stay attached.
        if (!knockdown || rig == null || bone.shattered) {
            if (rig != null && !knockdown) {
                for (Bone b : hungBones(bone)) {
                    detach(b, push, now);
                }
            }
            return;
        }

        // All gib matrices are built relative to the torn bone's position, which is shared by
        // every bone in the limb.
        Vector3d origin = new Vector3d(bone.body.pos);
        ResourceLocation texture = MobTextures.drawnWith(entity);
        RagdollManager.Loose loose = new RagdollManager.Loose(now);
        loose.blood = Gibs.bloodOf(gore);

        // The torn bone comes first, then every bone it carries, so the head-piece check below can
        // match it.
        List<Bone> going = new ArrayList<>();
        going.add(bone);
        going.addAll(limbBones(bone));
        for (Bone b : going) {
            RigidBody body = b.body;
            Matrix4f bodyMatrix = SkeletonBuilder.bodyMatrix(body, origin);
            // Marks where this bone's gibs begin, so the velocity loop only touches gibs made for
            // it.
            int first = loose.gibs.size();
            for (Map.Entry<Object, Rig.Binding> e : rig.bindings.entrySet()) {
                // Parts already hidden were gibbed or removed earlier and are skipped, so no part
                // is turned into gibs twice.
                if (e.getValue().body() == body && !hiddenParts.contains(e.getKey())) {
                    // Only parts with known bounds turn into gibs; every bound part is hidden either way.
                    if (rig.info.bounds(e.getKey()) != null && !b.shattered) {
                        Matrix4f partWorld = new Matrix4f(bodyMatrix).mul(e.getValue().rel());
                        loose.gibs.addAll(Gibs.shatter(loose.debris, rig.info, e.getKey(), partWorld, origin, texture, gore.bleeds(), pieces));
                        loose.gibs.addAll(ArmourOnLimbs.pieces(entity, knockdown ? null : gear, rig.info, e.getKey(), partWorld, origin, loose.debris));
                    }
                    hiddenParts.add(e.getKey());
                }
            }
            for (int i = first; i < loose.gibs.size(); i++) {
                RigidBody gb = loose.gibs.get(i).body;
                // Each gib starts with its own bone's velocity plus the push, but all take the
                // torn bone's spin, so the limb tumbles as one.
                gb.vel.set(body.vel).add(push);
                gb.angVel.set(bone.body.angVel);
            }
            // A head torn off whole keeps its first gib as the head piece for the death camera.
            if (b == bone && b.role == Bone.Role.HEAD && pieces == 1 && loose.gibs.size() > first) {
                Gibs.Gib piece = loose.gibs.get(first);
                headPiece = piece;
                headPieceLoose = loose;
                if (headFwd != null) {
                    // `conj(piece.rot) * body.rot` maps vectors from the head body's space into
                    // the piece's space. The stored head forward and up are re-expressed this way
                    // so the camera follows the gib.
                    Quaterniond toPiece = new Quaterniond(piece.body.rot).conjugate().mul(body.rot);
                    DeathCamera.headPiece(entity, piece.body, toPiece.transform(new Vector3d(headFwd)),
                        headUp == null ? null : toPiece.transform(new Vector3d(headUp)));
                }
            }
        }
        for (Gibs.Gib g : loose.gibs) {
            if (pieces > 1) {
                // Multi-piece tears scatter each gib with a Gaussian of spread 1.2 sideways and an
                // upward kick between 0.5 and 1.5, plus a random spin.
                g.body.vel.add(RANDOM.nextGaussian() * 1.2, 0.5 + RANDOM.nextDouble(),
                    RANDOM.nextGaussian() * 1.2);
                g.body.angVel.add(RANDOM.nextGaussian() * 6, RANDOM.nextGaussian() * 6,
                    RANDOM.nextGaussian() * 6);
            }
        }
        if (pieces > 1) {
            GoreEffects.burst(new Vec3(origin.x, origin.y, origin.z), gore, 24, 0.3, bodyScale());
        }

        // Once the group is registered, every bone involved is marked shattered, disabled and
        // frozen, so later tears, removals and shatters skip it.
        loose.debris.wake();
        RagdollManager.get().addLoose(loose);
        for (Bone b : going) {
            b.shattered = true;
            b.body.disabled = true;
            b.body.frozen = true;
        }
    }

    /**
     * Takes the head off: removed in place when it does not fly, burst into pieces with the
     * brain spilling out when it is gone, otherwise torn off whole.
     */
    void loseHead(boolean gone, Vector3d push, double now, boolean fly) {
        // `firstWithRole` can return null, and a head that is the root, already shattered or
        // already detached is left alone.
        Bone head = rig == null ? null : rig.firstWithRole(Bone.Role.HEAD);
        if (head == null || head == rig.root || head.shattered || head.isDetached()) {
            return;
        }
        // The flag is cleared in the finally block so an exception cannot leave later detaches
        // silent.
        quietDetach = true;
        try {
            if (!fly) {
                removeLimb(head);
            } else if (gone) {
                // The position and size are captured before `tearOff`, which freezes the head
                // body, and are then reused for the burst and the brain.
                Vector3d at = new Vector3d(head.body.pos);
                Vector3d half = new Vector3d(head.body.halfExtents).mul(0.55);
                tearOff(head, push, now, 8);
                GoreEffects.burst(new Vec3(at.x, at.y, at.z), gore, 40, 0.4, bodyScale());
                brainOut(at, half, push, now);
            } else {
                tearOff(head, push, now, 1);
            }
        } finally {
            quietDetach = false;
        }
    }

    /** Spawns the brain where the head was and makes it the head piece. */
    void brainOut(Vector3d at, Vector3d half, Vector3d push, double now) {
        // A one-element array serves as an out parameter: the call returns the loose group and
        // fills in the gib.
        Gibs.Gib[] made = new Gibs.Gib[1];
        headPieceLoose = MendBodies.brainPiece(gore, at, half, push, now, made);
        headPiece = made[0];
    }

    /** Wrecks a downed body's trunk: every limb but the head comes off, then the root breaks up. */
    void wreckTrunk(Vector3d push, double now, boolean fly) {
        wreckTrunk(push, now, fly, false);
    }

    /** Tears every limb but the head off whole and leaves the trunk behind as one loose piece per part. */
    void leaveBehind(double now) {
        wreckTrunk(new Vector3d(), now, true, true);
    }

    private void wreckTrunk(Vector3d push, double now, boolean fly, boolean whole) {
        // Only a downed body with a rig is wrecked; otherwise the call does nothing.
        if (rig == null || !knockdown) return;
        quietDetach = true;
        try {
            // Iterates over a copy of the bone list, because the tears and removals below run
            // while the loop is active.
            for (Bone b : new ArrayList<>(rig.bones)) {
                if (b == rig.root || b.role == Bone.Role.HEAD || b.shattered || b.isDetached()) continue;
                // There are three modes: fly-and-whole tears each limb off in one piece with no
                // push, fly alone tears it into four scattered pieces, and no-fly removes it in
                // place.
                if (fly && whole) tearOff(b, new Vector3d(), now, 1);
                else if (fly) {
                    // Each limb gets its own spread around the push: a Gaussian of 2 sideways and
                    // 0 to 2 upward.
                    Vector3d spread = new Vector3d(push).add(RANDOM.nextGaussian() * 2, RANDOM.nextDouble() * 2, RANDOM.nextGaussian() * 2);
                    tearOff(b, spread, now, 4);
                }
                else removeLimb(b);
            }
        } finally {
            quietDetach = false;
        }
        Bone root = rig.root;
        // A trunk that is already shattered has nothing left to hide or break.
        if (root.shattered) return;
        RigidBody body = root.body;
        if (fly && whole) {
            // Each trunk part becomes a single gib that keeps the trunk's motion.
            Vector3d origin = new Vector3d(body.pos);
            RagdollManager.Loose loose = new RagdollManager.Loose(now);
            loose.blood = Gibs.bloodOf(gore);
            Matrix4f bodyMatrix = SkeletonBuilder.bodyMatrix(body, origin);
            for (Map.Entry<Object, Rig.Binding> e : rig.bindings.entrySet()) {
                if (e.getValue().body() != body || hiddenParts.contains(e.getKey())) continue;
                if (rig.info.bounds(e.getKey()) == null) continue;
                Matrix4f partWorld = new Matrix4f(bodyMatrix).mul(e.getValue().rel());
                loose.gibs.addAll(Gibs.shatter(loose.debris, rig.info, e.getKey(), partWorld, origin, MobTextures.drawnWith(entity), gore.bleeds(), 1));
                // Gear is passed as null here, unlike a standing tear.
                loose.gibs.addAll(ArmourOnLimbs.pieces(entity, null, rig.info, e.getKey(), partWorld, origin, loose.debris));
            }
            for (Gibs.Gib g : loose.gibs) {
                g.body.vel.set(body.vel);
                g.body.angVel.set(body.angVel);
            }
            loose.debris.wake();
            RagdollManager.get().addLoose(loose);
        } else if (fly) {
            // The trunk bursts: every shard flies outward from the trunk's centre on top of the push.
            Vector3d origin = new Vector3d(body.pos);
            ResourceLocation texture = MobTextures.drawnWith(entity);
            RagdollManager.Loose loose = new RagdollManager.Loose(now);
            loose.blood = Gibs.bloodOf(gore);
            Matrix4f bodyMatrix = SkeletonBuilder.bodyMatrix(body, origin);
            for (Map.Entry<Object, Rig.Binding> e : rig.bindings.entrySet()) {
                if (e.getValue().body() != body || hiddenParts.contains(e.getKey())) continue;
                if (rig.info.bounds(e.getKey()) == null) continue;
                Matrix4f partWorld = new Matrix4f(bodyMatrix).mul(e.getValue().rel());
                loose.gibs.addAll(Gibs.shatter(loose.debris, rig.info, e.getKey(), partWorld, origin,
                    texture, gore.bleeds(), 8));
                loose.gibs.addAll(ArmourOnLimbs.pieces(entity, null, rig.info, e.getKey(), partWorld, origin, loose.debris));
            }
            for (Gibs.Gib g : loose.gibs) {
                // The outward direction is measured from the trunk centre. A shard sitting at the
                // centre gets a random, mostly upward direction so that normalize has a non-zero
                // vector.
                Vector3d out = new Vector3d(g.body.pos).sub(origin);
                if (out.lengthSquared() < 1e-6) out.set(RANDOM.nextGaussian(), 1, RANDOM.nextGaussian());
                // Velocity is the trunk velocity plus the push, plus 2 to 4 along the outward
                // direction, plus 1 to 2 straight up. Spin is Gaussian scaled by 8.
                g.body.vel.set(body.vel).add(push)
                    .fma(2.0 + RANDOM.nextDouble() * 2.0, out.normalize())
                    .add(0, 1.0 + RANDOM.nextDouble(), 0);
                g.body.angVel.set(RANDOM.nextGaussian(), RANDOM.nextGaussian(), RANDOM.nextGaussian()).mul(8);
            }
            GoreEffects.burst(new Vec3(origin.x, origin.y, origin.z), gore, 60, 0.5, bodyScale());
            Sounds.play(origin, "body.crack", 1.0f, 0.7f);
            loose.debris.wake();
            RagdollManager.get().addLoose(loose);
        }
        // Every part bound to the trunk is hidden in every mode, including parts without bounds
        // that made no gibs; the no-fly mode only hides.
        for (Map.Entry<Object, Rig.Binding> e : rig.bindings.entrySet()) {
            if (e.getValue().body() == body) hiddenParts.add(e.getKey());
        }
        root.shattered = true;
        body.disabled = true;
        body.frozen = true;
        // The frozen trunk body also loses its remaining motion.
        body.vel.zero();
        body.angVel.zero();
    }

    /**
     * Frees a bone at its joint: on a standing body the limb is loosened, on a downed body
     * it is torn off whole without reporting a lost limb.
     */
    void cutLoose(Bone bone, Vector3d push, double now) {
        // The root, shattered bones and joints that are missing or broken cannot be cut loose.
        if (rig == null || bone == rig.root || bone.shattered
            || bone.joint == null || bone.joint.broken) return;
        if (!knockdown) {
            loosen(bone, now);
            return;
        }
        quietDetach = true;
        try { tearOff(bone, push, now, 1); } finally { quietDetach = false; }
    }

    /**
     * Every bone carried by this one: its joint children and the bones hung below its parts,
     * followed down the tree, never the root, at most 64.
     */
    private List<Bone> limbBones(Bone bone) {
        List<Bone> out = new ArrayList<>();
        ArrayDeque<Bone> todo = new ArrayDeque<>();
        todo.add(bone);
        // A breadth-first walk over joint children and hung bones, capped at 64 results to bound
        // the work.
        while (!todo.isEmpty() && out.size() < 64) {
            Bone b = todo.poll();
            List<Bone> next = new ArrayList<>(rig.childrenOf(b));
            next.addAll(hungBones(b));
            for (Bone c : next) {
                // Excluding the start bone, the root and bones already found keeps hung-bone links
                // from looping back.
                if (c != bone && c != rig.root && !out.contains(c)) {
                    out.add(c);
                    todo.add(c);
                }
            }
        }
        return out;
    }

    /**
     * The bones whose parts hang below this bone's parts in the model, excluding itself,
     * the root and any of its ancestors.
     */
    private List<Bone> hungBones(Bone bone) {
        List<Bone> out = new ArrayList<>();
        // Each part bound to this bone's body lists the parts hung below it; those parts are
        // mapped back through their bindings to the bones that own them.
        for (Map.Entry<Object, Rig.Binding> e : rig.bindings.entrySet()) {
            if (e.getValue().body() != bone.body) continue;
            for (Object q : ModelRoles.hungBelow(rig.info, e.getKey())) {
                Rig.Binding qb = rig.bindings.get(q);
                Bone ob = qb == null ? null : rig.boneOf(qb.body());
                // Ancestors are excluded, so a hung link can never lead a removal back up the
                // tree.
                if (ob != null && ob != bone && ob != rig.root && !out.contains(ob)
                    && !isAbove(ob, bone)) out.add(ob);
            }
        }
        return out;
    }

    /** Whether {@code a} is an ancestor of {@code b}. */
    private static boolean isAbove(Bone a, Bone b) {
        // Walks up the parent chain from `b`'s parent, so a bone is never its own ancestor.
        for (Bone p = b.parent; p != null; p = p.parent) if (p == a) return true;
        return false;
    }

    /** Shatters the bone a part is bound to, on a standing body only. */
    void collapsePart(Object part, Vector3d push) {
        // A downed body is never collapsed; only a standing one shatters.
        if (rig == null || knockdown) return;
        Rig.Binding binding = rig.bindings.get(part);
        Bone bone = binding == null ? null : rig.boneOf(binding.body());
        if (bone == null || bone.shattered) return;
        // The push is tripled on a copy, and the shatter runs at strength 3.0 using the current
        // render time.
        shatter(bone, new Vector3d(push).mul(3.0), 3.0, RenderState.now());
    }

    /**
     * Removes a limb in place: its parts and those of every bone it carries are hidden and
     * their bodies frozen, and a stump is left on the parent if the joint still held.
     */
    void removeLimb(Bone bone) {
        // Stops the recursion at bones already removed or detached.
        if (rig == null || bone.shattered || bone.isDetached()) return;
        RigidBody body = bone.body;
        for (Map.Entry<Object, Rig.Binding> e : rig.bindings.entrySet()) {
            if (e.getValue().body() == body) {
                hiddenParts.add(e.getKey());
            }
        }
        // Marked before the recursion, so a bone reached again through a hung link returns at
        // once.
        bone.shattered = true;
        for (Bone child : rig.childrenOf(bone)) removeLimb(child);
        for (Bone hung : hungBones(bone)) removeLimb(hung);
        body.disabled = true;
        body.frozen = true;
        Joint joint = bone.joint;
        // A stump is added only if the joint was still intact. The joint is marked broken
        // directly, without splitting the ragdoll.
        if (joint != null && !joint.broken) {
            joint.broken = true;
            stumps.add(Stump.cap(joint.a, new Vector3d(joint.anchorA), body, bony(bone)));
        }
    }

    /** Whether a stump at this bone shows bone; always true without a rig. */
    private boolean bony(Bone bone) {
        // Without a rig every stump is treated as bony. With a rig, any answer other than NONE
        // counts as bone.
        return rig == null || VoxelDamage.bonesFor(rig.info, bone.part, bone) != VoxelCarver.Bones.NONE;
    }

    /** The axis-aligned normal of the box face nearest to a local point, relative to the box's half extents. */
    private static Vector3d faceNormal(Vector3d local, Vector3d half) {
        // Each axis is divided by its half extent so that flat boxes compare fairly. For example,
        // local (0.5, 0.2, 0) in half (1, 0.25, 1) gives 0.5 against 0.8, which picks +Y. Ties
        // favour X, then Y.
        double ax = Math.abs(local.x) / half.x, ay = Math.abs(local.y) / half.y, az = Math.abs(local.z) / half.z;
        if (ax >= ay && ax >= az) return new Vector3d(local.x < 0 ? -1 : 1, 0, 0);
        if (ay >= az) return new Vector3d(0, local.y < 0 ? -1 : 1, 0);
        return new Vector3d(0, 0, local.z < 0 ? -1 : 1);
    }

    /**
     * Copies a Minecraft `Vec3` into a new JOML `Vector3d`.
     */
    static Vector3d vec(Vec3 v) {
        return new Vector3d(v.x, v.y, v.z);
    }
}
