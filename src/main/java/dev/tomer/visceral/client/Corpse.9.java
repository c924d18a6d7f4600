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
package dev.tomer.visceral.client;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.client.gore.Gibs;
import dev.tomer.visceral.client.gore.GoreEffects;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.gore.VoxelCarver;
import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.client.skeleton.ModelRoles;
import dev.tomer.visceral.client.skeleton.Rig;
import dev.tomer.visceral.client.skeleton.SkeletonBuilder;
import dev.tomer.visceral.combat.material.CreatureMaterial;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.physics.Joint;
import dev.tomer.visceral.physics.Ragdoll;
import dev.tomer.visceral.physics.RagdollSplit;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.size.BodySize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class Corpse {

    /**
     * One shared random source for every corpse, used for sound pitch and gib scatter.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * The code allows this to be null: `sandHolds` and `bodyScale` check for it before use.
     */
    public final LivingEntity entity;
    public final CreatureMaterial mat;
    /** Null when the mob has no rig. */
    @Nullable
    public final Rig rig;
    /**
     * Woken on every detach so the severed limb starts moving at once.
     */
    public final Ragdoll ragdoll;
    /**
     * Not final; supplies the blood kind, the bleed flag and the flesh dismember rule used below.
     */
    public GoreMaterial gore;

    /** Whether the body has been knocked down. */
    public boolean knockdown;

    /** The head's forward and up in the head body's space, handed to the death camera when the head flies off. */
    @Nullable
    Vector3d headFwd;
    /**
     * May stay null even when `headFwd` is set; the death camera is then handed a null up vector.
     */
    @Nullable
    Vector3d headUp;

    /** The mob's gear, for armour pieces on severed limbs. */
    @Nullable
    ItemStack[] gear;

    /** Set once the corpse is no longer valid; stops the blood spurts. */
    public boolean invalid;

    /** Model parts no longer drawn on the body. */
    public final Set<Object> hiddenParts = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Wound caps drawn at severed joints. */
    public final List<Stump> stumps = new ArrayList<>();

    /** Whether the sand trace has been logged once already. */
    private static boolean sandTraced;

    /** While set, a detach does not report a lost limb. */
    private boolean quietDetach;

    /** The gib standing in for a severed head, and the loose group that holds it. */
    @Nullable
    Gibs.Gib headPiece;
    /**
     * Set either by a whole-head `tearOff` or by `brainOut`; both assign it together with
     * `headPiece`.
     */
    @Nullable
    RagdollManager.Loose headPieceLoose;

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
