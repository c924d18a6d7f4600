package dev.tomer.visceral.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.client.gore.BoneShapes;
import dev.tomer.visceral.client.gore.DecalManager;
import dev.tomer.visceral.client.gore.GoreEffects;
import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.net.RemainsPosePacket;
import dev.tomer.visceral.physics.Joint;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.platform.Entities;
import dev.tomer.visceral.platform.Particles;
import dev.tomer.visceral.platform.Texts;
import dev.tomer.visceral.platform.client.SimpleEntityRenderer;
import dev.tomer.visceral.remains.ClearedRemains;
import dev.tomer.visceral.remains.Remains;
import dev.tomer.visceral.remains.RemainsPose;
import dev.tomer.visceral.remains.RotSchedule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3d;
import org.joml.Vector3f;

final class ClientRemains {
    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private ClientRemains() {
    }

    /**
     * Keyed by remains entity id, not by the corpse's own entity id; both remainsOf and rebuild
     * insert under the remains id.
     */
    private static final Map<Integer, Corpse> BODIES = new HashMap<>();
    /**
     * Render time at which an unhosted remains id was first seen. It is pruned to the ids still
     * present on each scan.
     */
    private static final Map<Integer, Double> FIRST_SEEN = new HashMap<>();
    /**
     * Remains ids whose rebuild failed, or whose corpse went invalid before turning to bones; tick
     * skips them while they stay in view.
     */
    private static final Set<Integer> FAILED = new HashSet<>();
    static final ClearedRemains CLEARED = new ClearedRemains();
    // Entity ids for stand-in bodies, negative so they never collide with
    // real ones.
    private static int nextStandInId = -100_000;

    private static final double SINK_SECONDS = 3;
    // Most boned bodies without remains kept at once.
    private static final int LONE_MAX = 32;
    /**
     * Seconds an unposed remains waits, counted from FIRST_SEEN, before it is rebuilt without a
     * pose.
     */
    private static final double UNPOSED_GRACE = 5.0;
    // After this long boned, a body reports its pose even if it hasn't
    // settled.
    private static final double REPORT_AFTER = 4.0;

    // Number of visible steps on the way from flesh to bone.
    static final int BONE_STEPS = 160;

    /**
     * Installs the hook that Remains uses to ask whether its skeleton is currently being drawn by
     * a corpse.
     */
    static void init() {
        Remains.skeletonShown = ClientRemains::skeletonShown;
    }

    /**
     * Leaves CLEARED untouched, so remains cleared earlier stay cleared, and does not flag corpses
     * invalid the way clearByPlayer does.
     */
    static void clear() {
        BODIES.clear();
        FIRST_SEEN.clear();
        FAILED.clear();
    }

    // Marks every remains in view as cleared and drops all bodies hosted for
    // remains.
    static void clearByPlayer() {
        final ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            for (Entity e : level.entitiesForRendering()) {
                if (e instanceof Remains r) {
                    CLEARED.add(r.getUUID());
                }
            }
        }
        // Flagging the corpses invalid first makes step, skeletonShown and ownBodyHere ignore them
        // wherever they are still held.
        for (Corpse c : BODIES.values()) {
            c.invalid = true;
        }
        BODIES.clear();
        FIRST_SEEN.clear();
    }

    // Marks the remains behind this corpse as cleared so it isn't rebuilt.
    static void letGo(Corpse c) {
        final ClientLevel level = Minecraft.getInstance().level;
        // A negative remainsId means the corpse is not tied to any remains.
        if (c.remainsId >= 0 && level != null
                && level.getEntity(c.remainsId) instanceof Remains r) {
            CLEARED.add(r.getUUID());
        }
    }

    static boolean skeletonShown(Remains r) {
        final Corpse c = BODIES.get(r.getId());
        // True only for a valid corpse that has finished turning to bones and is registered under
        // this remains id.
        return c != null && !c.invalid && c.boned;
    }

    // The remains this corpse belongs to. A corpse not yet tied to one claims
    // a nearby unclaimed remains left by the same entity.
    static @Nullable Remains remainsOf(Corpse c) {
        final ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return null;
        }
        if (c.remainsId >= 0) {
            // Once tied, the corpse never searches again; it yields null as soon as that entity is
            // gone or removed.
            return level.getEntity(c.remainsId) instanceof Remains r && !r.isRemoved() ? r : null;
        }
        // Matched on the source id the remains carry; a remains without a
        // pose is preferred, then the nearest.
        final int deadId = c.entity.getId();
        if (c.knockdown || c.invalid || deadId < 0 || !Remains.leavesBones(c.entity)) {
            return null;
        }
        final Vector3d p = c.mainBody().pos;
        Remains best = null;
        double bestD = Double.MAX_VALUE;
        // Searches a box reaching 16 blocks each way from the main body, skipping remains that are
        // already hosted or cleared.
        for (Remains r : level.getEntitiesOfClass(Remains.class,
                new AABB(p.x, p.y, p.z, p.x, p.y, p.z).inflate(16),
                cand -> cand.source() == deadId
                        && !cand.isRemoved()
                        && !BODIES.containsKey(cand.getId())
                        && !CLEARED.has(cand.getUUID()))) {
            final double d = r.distanceToSqr(p.x, p.y, p.z);
            // An unposed candidate always beats a posed one, and within the same kind the nearer
            // wins. With posed A at d=1 followed by unposed B at d=100, B is chosen, and a later
            // posed C at d=0.5 does not replace it.
            if (best == null
                    || (best.hasPose() && !r.hasPose())
                    || best.hasPose() == r.hasPose() && d < bestD) {
                best = r;
                bestD = d;
            }
        }
        if (best != null) {
            // Registering here makes later searches by other corpses skip this remains.
            c.remainsId = best.getId();
            BODIES.put(best.getId(), c);
        }
        return best;
    }

    // Whether this corpse should rot down to a skeleton.
    static boolean turnsToBone(Corpse c) {
        // A corpse without a rig, or one that is jelly, frozen, a preview or a knockdown, never
        // rots to bone.
        if (c.rig == null || c.knockdown || c.jelly || c.frozen || c.preview
                || !VoxelDamage.enabled()
                || !Remains.leavesBones(c.entity)) {
            return false;
        }
        final Remains r = remainsOf(c);
        if (r != null) {
            // With remains present, the corpse rots unless those remains are already sinking.
            return !r.isSinking();
        }
        // Tied to remains that are no longer there.
        if (c.remainsId >= 0) {
            return false;
        }
        // An untied corpse rots on its own only when the server lacks the mod and the config
        // enables skeleton remains.
        return !ClientNet.serverHasMod()
                && VisceralConfig.COMMON.skeletonRemains.get();
    }

    /**
     * Incremented in tick and used in step to stagger remains searches across corpses.
     */
    private static int ticks;

    // Advances a corpse's decay toward bones.
    static void step(Corpse c, double now) {
        if (c.knockdown || c.invalid) {
            return;
        }
        // A corpse not yet tied to remains only looks for them every tenth
        // tick.
        Remains r = c.remainsId >= 0
                || ((ticks + (c.entity.getId() & 0xFFFF)) % 10 == 0
                && VisceralConfig.COMMON.skeletonRemains.get()
                && Remains.leavesBones(c.entity))
                ? remainsOf(c) : null;
        // Its remains vanished while it was decaying.
        if (c.remainsId >= 0 && r == null && c.boneStart >= 0) {
            c.invalid = true;
            return;
        }
        if (r != null && r.isSinking()) {
            c.sinkAway(now, SINK_SECONDS);
        }

        // Already a skeleton: skip the decay.
        if (c.boneStart >= 0 && !c.boned && alreadyBone(c)) {
            becomeBones(c, now);
        }

        // Rot the flesh in steps until it is bone.
        if (c.boneStart >= 0 && !c.boned) {
            final double d = c.decay(now);
            // Rot is reapplied only when the schedule's step index changes, so the expensive work
            // runs at most BONE_STEPS times.
            final int step = RotSchedule.step(d, BONE_STEPS);
            if (step != c.boneStepShown) {
                c.boneStepShown = step;
                final double share = RotSchedule.boneShare(d);
                if (c.decays()) {
                    c.applyRot(d);
                } else {
                    VoxelDamage.strip(c, share, VoxelDamage.Strip.DECAY);
                }
            }
            decaying(c, now - c.boneStart);
            // A decay value of 2.0 ends the process: every remaining voxel is stripped before the
            // switch to the skeleton gore.
            if (d >= 2.0) {
                VoxelDamage.strip(c, 1, VoxelDamage.Strip.DECAY);
                becomeBones(c, now);
            }
        }

        // The pose is reported once, when the body sleeps or has been bones
        // for a while.
        if (c.boned && !c.poseReported
                && (c.ragdoll.isSleeping() || now - c.bonedAt > REPORT_AFTER)) {
            // The flag is set even when nothing is sent, so the report is attempted only once.
            c.poseReported = true;
            if (r != null && !r.hasPose()) {
                report(c, r);
            }
        }

        // Without remains a skeleton sinks after the remains lifetime, counted
        // from when it became bones or was last touched.
        if (c.boned && c.remainsId < 0
                && now - Math.max(c.bonedAt, c.touchedAt)
                        > Remains.lifetimeTicks(c.entity instanceof Player) / 20.0) {
            c.sinkAway(now, SINK_SECONDS);
        }
    }

    // Rot effects: a pool under the body at the start, then falling dust.
    private static void decaying(Corpse c, double t) {
        final Minecraft mc = Minecraft.getInstance();
        final ClientLevel level = mc.level;
        if (level == null || mc.isPaused() || c.ragdoll.bodies.isEmpty()) {
            return;
        }
        final Vector3d p = c.mainBody().pos;
        // The pool is laid only during the first 0.06 s of decay, which in practice means the
        // first step call after decay starts.
        if (t < 0.06 && c.gore.decals()) {
            DecalManager.addPool(new Vec3(p.x, p.y - c.mainBody().boundingRadius + 0.05, p.z),
                    1.4F, 0x522C10, RenderState.now());
        }
        // Picks one random body per call; with a 1 in 6 chance it emits a dust particle, lowered
        // by the current sink offset and half the body's height, drifting downward.
        final RigidBody b = c.ragdoll.bodies.get(level.random.nextInt(c.ragdoll.bodies.size()));
        if (!b.disabled && level.random.nextInt(6) == 0) {
            final double sink = c.sinkOffset(RenderState.now());
            level.addParticle(Particles.dust(new Vector3f(0.42f, 0.25f, 0.10f), 0.7f),
                    b.pos.x + level.random.nextGaussian() * 0.1,
                    b.pos.y - sink - b.halfExtents.y * 0.5,
                    b.pos.z + level.random.nextGaussian() * 0.1,
                    0, -0.1, 0);
        }
    }

    // Switches the corpse's gore to its skeleton.
    private static void becomeBones(Corpse c, double now) {
        c.boned = true;
        c.bonedAt = now;
        // Replaces the gore with its skeleton version; alreadyBone later recognises this through
        // BoneShapes.isSkeleton.
        c.gore = BoneShapes.skeletonOf(c.gore);
    }

    static boolean alreadyBone(Corpse c) {
        return BoneShapes.isSkeleton(c.gore);
    }

    /**
     * Used for rebuilt or broken bodies: they start directly as bones, and the flesh voxels melt
     * away unless the gore is already a skeleton.
     */
    private static void boneNow(Corpse c, double now) {
        c.startAsBones(now);
        if (!alreadyBone(c)) {
            VoxelDamage.strip(c, 1, VoxelDamage.Strip.MELT);
        }
        becomeBones(c, now);
    }

    // Sends the skeleton's pose to the server, relative to the root and the
    // lowest point of the body.
    private static void report(Corpse c, Remains r) {
        // Nothing is sent for rigs with more than LONE_MAX bones, or when the server lacks the
        // mod.
        if (c.rig == null || c.rig.bones.isEmpty() || c.rig.bones.size() > LONE_MAX
                || !ClientNet.serverHasMod()) {
            return;
        }
        final Vector3d root = c.mainBody().pos;
        // The ground is the lowest enabled body minus its smallest half extent. A body at y=64.3
        // with half extents (0.2, 0.1, 0.3) gives 64.2.
        double ground = root.y;
        for (RigidBody b : c.ragdoll.bodies) {
            if (!b.disabled) {
                ground = Math.min(ground,
                        b.pos.y - Math.min(b.halfExtents.x,
                                Math.min(b.halfExtents.y, b.halfExtents.z)));
            }
        }
        final List<RemainsPose.Bone> bones = new ArrayList<>();
        for (Bone bone : c.rig.bones) {
            final RigidBody b = bone.body;
            // Bit 1 marks a hidden or shattered bone and bit 2 a detached one; applyPose reads the
            // same bits.
            final int flags = (bone.shattered || b.disabled ? 1 : 0)
                    | (bone.isDetached() ? 2 : 0);
            // X and z are stored relative to the root, y relative to the ground; rebuild adds them
            // back onto the pose anchor.
            bones.add(new RemainsPose.Bone(b.pos.x - root.x, b.pos.y - ground, b.pos.z - root.z,
                    b.rot.x, b.rot.y, b.rot.z, b.rot.w, flags));
        }
        ClientNet.send(new RemainsPosePacket(
                r.getId(), root.x, ground, root.z, RemainsPose.encode(bones)));
    }

    static void tick() {
        ticks++;

        // Drop invalid bodies; remains whose body never became bones are not
        // rebuilt.
        BODIES.entrySet().removeIf(entry -> {
            if (!entry.getValue().invalid) {
                return false;
            }
            if (!entry.getValue().boned) {
                FAILED.add(entry.getKey());
            }
            return true;
        });

        final Minecraft mc = Minecraft.getInstance();
        final ClientLevel level = mc.level;
        // Everything past this point runs only every tenth tick.
        if (level == null || ticks % 10 != 0) {
            return;
        }
        final double now = RenderState.now();
        // The lone-skeleton cap is enforced even when rebuilding is switched off below.
        loneCap(now);
        final VisceralConfig.Client cfg = VisceralConfig.CLIENT;
        if (!cfg.ragdollsEnabled.get() || !VoxelDamage.enabled()
                || !ClientNet.serverHasMod()) {
            return;
        }
        // With the DUST fade style, remains are never rebuilt as bodies.
        if (DustFade.style() == VisceralConfig.FadeStyle.DUST) {
            return;
        }
        // Build bodies for remains in range that don't have one yet.
        final double range = cfg.simulationDistance.get();
        final Set<Integer> present = new HashSet<>();
        for (Entity e : level.entitiesForRendering()) {
            if (!(e instanceof Remains r) || r.isRemoved()) {
                continue;
            }
            present.add(r.getId());
            if (BODIES.containsKey(r.getId()) || FAILED.contains(r.getId())
                    || r.isSinking() || CLEARED.has(r.getUUID())) {
                continue;
            }
            final double seen = FIRST_SEEN.computeIfAbsent(r.getId(), k -> now);
            // Remains without a pose get a grace period, counted from when
            // they were first seen, for the pose to arrive.
            if (!r.hasPose() && now - seen < UNPOSED_GRACE) {
                continue;
            }
            // Compares squared distances, so the range from the config is squared too.
            if (r.distanceToSqr(RenderState.cam.x,
                    RenderState.cam.y,
                    RenderState.cam.z) > range * range) {
                continue;
            }
            // The dead entity's own corpse is still around.
            if (ownBodyHere(r.source())) {
                continue;
            }

            rebuild(level, r, now);
        }
        // Dropping ids that are no longer present lets a remains that left view get a fresh grace
        // period and another rebuild attempt when it comes back.
        FIRST_SEEN.keySet().retainAll(present);
        FAILED.retainAll(present);
    }

    // Whether a live corpse of the given dead entity still exists.
    private static boolean ownBodyHere(int deadId) {
        if (deadId < 0) {
            return false;
        }
        for (Corpse c : RagdollManager.get().corpses()) {
            if (!c.invalid && c.entity.getId() == deadId) {
                return true;
            }
        }
        return false;
    }

    // Past the cap on skeletons without remains, the oldest ones sink.
    private static void loneCap(double now) {
        // Sorted by bonedAt with the oldest first, the first size minus LONE_MAX sink. With 35
        // lone skeletons, indices 0 to 2 sink.
        List<Corpse> lone = new ArrayList<>();
        for (Corpse c : RagdollManager.get().corpses()) {
            if (!c.invalid && c.boned && c.remainsId < 0
                    && c.stage(now) == Corpse.Stage.BONES) {
                lone.add(c);
            }
        }
        lone.sort(Comparator.comparingDouble(c -> c.bonedAt));
        for (int i = 0; i < lone.size() - LONE_MAX; i++) {
            lone.get(i).sinkAway(now, SINK_SECONDS);
        }
    }

    private static void rebuild(ClientLevel level, Remains r, double now) {
        final LivingEntity body = standIn(level, r);
        if (body == null) {
            FAILED.add(r.getId());
            return;
        }
        // Player ragdolls are turned off.
        if (body instanceof Player
                && !VisceralConfig.CLIENT.playerRagdolls.get()) {
            FAILED.add(r.getId());
            return;
        }

        body.setId(nextStandInId--);
        // The reported pose anchor if there is one, else the ground under the
        // remains.
        final Vec3 posed = r.poseAnchor();
        final Vec3 at = posed != null ? posed : groundUnder(level, r.position());
        body.moveTo(at.x, at.y, at.z, r.getYRot(), 0);
        final float yRot = r.getYRot();
        // Setting both the current and the previous yaw fields keeps the first rendered frame from
        // interpolating from another angle.
        body.yHeadRotO = yRot;
        body.yHeadRot = yRot;
        body.yBodyRotO = yRot;
        body.yBodyRot = yRot;

        final Corpse c = RagdollManager.get().addRemainsBody(body, now);
        // A body built without a rig is flagged invalid so tick's removeIf discards it.
        if (c == null || c.rig == null) {
            if (c != null) {
                c.invalid = true;
            }
            FAILED.add(r.getId());
            return;
        }
        c.remainsId = r.getId();
        c.lootReported = true;
        // Remains that already carry a pose don't need it reported again.
        c.poseReported = r.hasPose();

        final List<RemainsPose.Bone> pose = r.pose();
        // The reported pose is used only when its bone count matches the rig; otherwise the body
        // keeps its default layout.
        if (pose != null && pose.size() == c.rig.bones.size()) {
            applyPose(c, at, pose);
        }
        // Runs after applyPose so the posed body is turned to bones in place.
        boneNow(c, now);
        BODIES.put(r.getId(), c);
    }

    // Top of the nearest solid block within 16 blocks below the point, or the
    // point itself.
    static Vec3 groundUnder(ClientLevel level, Vec3 at) {
        // Checks at most 16 blocks, starting with the block that contains the point. At y=70.5, a
        // bottom slab in block 70 has its top at 70.5, within the tolerance, so it counts as
        // ground; a full block there, with its top at 71, is skipped.
        BlockPos.MutableBlockPos p = BlockPos.containing(at).mutable();
        for (int i = 0; i < 16; i++) {
            final VoxelShape shape = level.getBlockState(p).getCollisionShape(level, p);
            if (!shape.isEmpty()) {
                final double top = p.getY() + shape.max(Direction.Axis.Y);
                // A collider above the point is not ground.
                if (top <= at.y + 0.001) {
                    return new Vec3(at.x, top, at.z);
                }
            }
            p.move(Direction.DOWN);
        }
        return at; // nothing solid below
    }

    private static @Nullable LivingEntity standIn(ClientLevel level, Remains r) {
        // An unknown type id yields null, which rebuild records in FAILED.
        final EntityType<?> type = EntityType.byString(r.deadType()).orElse(null);
        if (type == null) {
            return null;
        }
        if (type == EntityType.PLAYER) {
            GameProfile profile =
                    r.profileTag().isEmpty() ? null : Texts.readProfile(r.profileTag());
            if (profile == null) {
                final String name = r.deadName().getString();
                profile = new GameProfile(new UUID(0, r.getId()), name.isEmpty() ? "Remains" : name);
            }
            return new RemainsPlayer(level, profile);
        }
        final Entity e = Entities.create(type, level);
        // The baby flag is applied only to Mob instances.
        if (r.young() && e instanceof Mob mob) {
            mob.setBaby(true);
        }
        return e instanceof LivingEntity living ? living : null;
    }

    // Puts every bone at its reported pose, then makes the body rigid.
    private static void applyPose(Corpse c, Vec3 at, List<RemainsPose.Bone> pose) {
        for (int i = 0; i < pose.size(); i++) {
            final Bone bone = c.rig.bones.get(i);
            final RigidBody b = bone.body;
            final RemainsPose.Bone p = pose.get(i);
            b.pos.set(at.x + p.x(), at.y + p.y(), at.z + p.z());
            b.rot.set(p.qx(), p.qy(), p.qz(), p.qw());
            b.vel.zero();
            b.angVel.zero();
            // Flag bit 2 breaks the bone's own joint and bit 1 hides the bone, mirroring the bits
            // that report writes.
            if ((p.flags() & 2) != 0 && bone.joint != null) {
                bone.joint.broken = true;
            }
            if ((p.flags() & 1) != 0) {
                hide(c, bone);
            }
        }
        // The render snapshot is taken after all the bones are placed, then the body is made
        // rigid.
        c.ragdoll.snapshotForRender();
        c.makeRigid();
    }

    // Hides a bone together with the parts bound to it and breaks its joints.
    private static void hide(Corpse c, Bone bone) {
        final RigidBody body = bone.body;
        // Every part bound to this bone's body is hidden along with it.
        for (var e : c.rig.bindings.entrySet()) {
            if (e.getValue().body() == body) {
                c.hiddenParts.add(e.getKey());
            }
        }
        bone.shattered = true;
        body.disabled = true;
        body.frozen = true;
        // Breaking every joint that touches the body detaches both its parent and its child links.
        for (Joint j : c.ragdoll.joints) {
            if (j.a == body || j.b == body) {
                j.broken = true;
            }
        }
    }

    // Breaks the body of broken remains into flying bones, or bursts gore
    // if no bone shattered.
    static void onBreak(int remainsId, Vector3d dir) {
        // Removing the corpse first means skeletonShown reports no skeleton for these remains from
        // here on.
        final Corpse c = BODIES.remove(remainsId);
        if (c == null || c.invalid) {
            return;
        }
        final double now = RenderState.now();
        if (!c.boned) {
            boneNow(c, now);
        }
        final Vector3d at = new Vector3d(c.mainBody().pos);
        // The push is twice the direction plus one upward; a direction of (1, 0, 0) gives (2, 1,
        // 0).
        final Vector3d push = new Vector3d(dir).mul(2).add(0, 1, 0);
        boolean any = false;
        if (c.rig != null) {
            // A copy is iterated, so the loop is unaffected by any change to the rig's bone list
            // during shattering.
            for (Bone b : new ArrayList<>(c.rig.bones)) {
                if (!b.shattered) {
                    any |= c.shatter(b, push, 3, now);
                }
            }
        }
        // If no bone shattered, a gore burst is shown instead.
        if (!any) {
            GoreEffects.burst(new Vec3(at.x, at.y, at.z), c.gore, 24, 0.3);
        }
        Sounds.play(at, "body.crack", 1.0f, 0.75f);
        RagdollManager.get().removeKeepingPieces(c, now);
    }

    static final class Renderer extends SimpleEntityRenderer<Remains> {
        Renderer(EntityRendererProvider.Context context) {
            super(context);
            // No shadow, since the remains entity itself is never drawn.
            this.shadowRadius = 0.0f;
        }

        // Remains are shown through their ragdoll, never by this renderer.
        @Override
        public boolean shouldRender(Remains remains, Frustum frustum,
                double x, double y, double z) {
            return false;
        }

        @Override
        protected void draw(
                Remains remains,
                float yaw,
                float partialTick,
                PoseStack pose,
                MultiBufferSource buffers,
                int light) {
        }
    }
}
