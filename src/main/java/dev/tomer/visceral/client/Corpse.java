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
import dev.tomer.visceral.chem.Liquid;
import dev.tomer.visceral.chem.MaterialForm;
import dev.tomer.visceral.chem.MaterialForms;
import dev.tomer.visceral.client.data.RagdollProfile;
import dev.tomer.visceral.client.gore.Blood;
import dev.tomer.visceral.client.gore.BoneShapes;
import dev.tomer.visceral.client.gore.Gibs;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.gore.GoreMaterials;
import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.client.skeleton.Rig;
import dev.tomer.visceral.combat.material.CreatureMaterial;
import dev.tomer.visceral.combat.material.Materials;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.BodyWeight;
import dev.tomer.visceral.hit.MobGrabs;
import dev.tomer.visceral.physics.Pin;
import dev.tomer.visceral.physics.Ragdoll;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.remains.RotSchedule;
import dev.tomer.visceral.sync.FollowMath;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniond;
import org.joml.Vector3d;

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
}
