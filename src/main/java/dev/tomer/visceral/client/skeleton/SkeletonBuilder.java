/*
 * Builds a physics ragdoll from one posed frame of a model. The pipeline runs in a fixed order.
 * Each drawn part is measured into a world box. Overlapping shells, hats, folded arms,
 * attachments, skirts and plates are removed from the bone set, and `merged` records where each
 * one went. The largest survivors are ranked and become rigid bodies. Every posed part is then
 * bound to an owning body, each bone gets a parent and a joint, and velocities are seeded from the
 * previous frame. Every stage reads and narrows the same identity-keyed `boneSet`, `merged` and
 * `carriedBy` maps, so reordering the stages changes which parts end up as bones.
 */
package dev.tomer.visceral.client.skeleton;

import dev.tomer.visceral.adapt.PartRole;
import dev.tomer.visceral.client.PoseMath;
import dev.tomer.visceral.client.data.RagdollProfile;
import dev.tomer.visceral.physics.Buoyancy;
import dev.tomer.visceral.physics.Joint;
import dev.tomer.visceral.physics.RagdollSplit;
import dev.tomer.visceral.physics.RigidBody;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Turns a posed frame into a ragdoll: measures each shown part's world box,
 * folds overlays, hats, crossed arms, attachments, skirts and plates into the
 * bones they belong to, keeps the largest parts as bodies, roots the tree at
 * the torso, binds every part to an owning body, joins each bone to its parent
 * with role-based limits, hinges the knees of two-legged rigs and seeds
 * velocities from the previous frame.
 */
public final class SkeletonBuilder {
    private SkeletonBuilder() {}

    /** Density used to turn box volume into mass. */
    private static final double DENSITY = 450.0;
    /**
     * Only the first 20 entries of the volume ranking survive; every part ranked after them is
     * dropped from the bone set.
     */
    private static final int MAX_BONES = 20;
    /** Bones other than the largest must be at least this big. */
    private static final double MIN_VOLUME = 0.0004;
    /** Cap on velocity seeded from two frames. */
    private static final double MAX_START_SPEED = 12.0;
    /** Cap on spin seeded from two frames. */
    private static final double MAX_START_SPIN = 20.0;
    static final double WRAP_MAX = 2.5;
    /** Boxes with any half extent below this are collapsed. */
    private static final float MIN_HALF = 1f / 10_000f;
    /** Slack when testing whether a box holds a group's pivot. */
    private static final float CARRY_MARGIN = 1f / 16f;
    /** Joints ease to their configured limits over this long. */
    static final double LIMIT_EASE_SECONDS = 1.0;


    /** One primitive's world-space dynamic box. */
    private static final class Geo {
        /**
         * Identity key into every map here, so equal-but-distinct parts never collide.
         */
        final Object part;
        /**
         * Part transform relative to the snapshot origin; `build` adds `cur.origin` to get
         * absolute body positions.
         */
        final Matrix4f world;
        /**
         * Box center in the same origin-relative space as `world`.
         */
        final Vector3f center = new Vector3f();
        /**
         * Half extents after the matrix scale is applied, so a scale of zero yields zero and the
         * part is later rejected as collapsed.
         */
        final Vector3f half = new Vector3f();
        final Quaternionf rot = new Quaternionf();
        /**
         * Full box volume (8 × product of halves); ranking, merge ratios and mass all compare this
         * value.
         */
        double volume;

        Geo(Object part, Matrix4f world) {
            this.part = part;
            this.world = world;
        }

        /** Where the part's own origin sits in the world. */
        Vector3f pivot() {
            // The translation column of the matrix, not the box center; for an off-center box the
            // two differ.
            return world.getTranslation(new Vector3f());
        }
    }

    /** Null when nothing in the frame forms a usable ragdoll. */
    @Nullable
    public static Rig build(PoseSnapshot cur, @Nullable PoseSnapshot prev, RagdollProfile profile) {
        PoseModel info = cur.info;
        Map<Object, Geo> geos = new LinkedHashMap<>();
        for (Object p : info.all) {
            Matrix4f w = cur.parts.get(p);
            // Bounds are only looked up when the part has a matrix; a part lacking either, or not
            // shown, is skipped.
            float[] bounds = w == null ? null : info.bounds(p);
            if (bounds == null || !info.isShown(p)) {
                continue; // not drawn this frame
            }
            RagdollProfile.PartOverride ov = profile.part(info.nameOf(p));
            // Ignored parts never become bodies.
            if (ov != null && Boolean.TRUE.equals(ov.ignore()) || ModelRoles.set(info, p) == PartRole.IGNORE) {
                continue;
            }
            Geo g = measure(p, w, bounds);
            if (collapsed(g)) {
                continue; // scale-zero or non-finite geometry
            }
            // Insertion order follows `info.all`, so `geos` iterates in model order.
            geos.put(p, g);
        }

        // Identity semantics: parts are compared by reference, matching the IdentityHashMaps used
        // throughout.
        Set<Object> boneSet = Collections.newSetFromMap(new IdentityHashMap<>());
        boneSet.addAll(geos.keySet());
        boneSet.removeAll(info.followerOf.keySet()); // followers never become bones of their own
        // Maps each part dropped by a merge stage to the part it folded into; targets may
        // themselves be merged, forming chains that later lookups walk.
        Map<Object, Object> merged = new IdentityHashMap<>();
        // Filled while computing carries: which part carries each box-less group.
        Map<Object, Object> groupCarrier = new IdentityHashMap<>();
        // What hangs below which by physical contact, built once: it shapes
        // both what merges and what joins below.
        Map<Object, Object> carriedBy = carriedBy(info, geos, cur.parts, groupCarrier);

        // Overlapping overlay shells and accessories are layers, not limbs.
        removeOverlays(info, geos, boneSet, merged);
        // Each stage only sees parts still in `boneSet`, so a part removed as an overlay cannot
        // also be taken as a hat or attachment.
        mergeHats(info, geos, boneSet, merged);
        // Several pieces under one folded-arms group become a single bone.
        mergeCrossedArms(info, geos, boneSet, merged);
        // Anything wrapping a bone or small and glued to it becomes part of it.
        mergeAttachments(info, geos, boneSet, merged, carriedBy);
        // Thin plates and skirts resting on the part above fold into it.
        mergeSkirtsAndPlates(info, geos, boneSet, merged, carriedBy);

        // Keep the biggest parts only.
        List<Geo> ranked = new ArrayList<>();
        // Only survivors of the merge stages compete for the bone cap.
        for (Object p : boneSet) ranked.add(geos.get(p));
        // Descending by volume: index 0 is the largest part.
        ranked.sort((a, b) -> Double.compare(b.volume, a.volume));
        for (int i = 0; i < ranked.size(); i++) {
            Geo g = ranked.get(i);
            // Reads as `i >= MAX_BONES || (i > 0 && volume < MIN_VOLUME)`. The largest part is
            // kept however small it is. With volumes 0.01 and 0.0003, the second is dropped; with
            // 25 parts, indices 20 to 24 go.
            if (i >= MAX_BONES || i > 0 && g.volume < MIN_VOLUME) boneSet.remove(g.part);
        }
        // Returns null before anything is allocated when every part was ignored, collapsed or
        // merged away.
        if (boneSet.isEmpty()) return null;

        Rig rig = new Rig(info);
        Vector3d origin = cur.origin;
        Map<Object, Bone> boneByPart = new IdentityHashMap<>();

        // Walking `info.all` rather than `boneSet` makes `rig.bones` follow model order, which
        // later root choice and tie-breaks rely on.
        for (Object p : info.all) {
            if (!boneSet.contains(p)) continue;
            Geo g = geos.get(p);
            String name = info.nameOf(p);
            // Structurally-derived roles win over name parsing; the name is
            // only the fallback.
            PartRole set = ModelRoles.set(info, p);
            // `ModelRoles.set` takes precedence. The torso and head hints apply only to untagged
            // parts, and the name parse comes last.
            Bone.Role role = set != null ? ModelRoles.boneRole(set)
                    : p == info.torsoHint ? Bone.Role.TORSO
                    : p == info.headHint ? Bone.Role.HEAD : Bone.Role.fromName(name);
            // Untagged parts still get the classifier's wider vocabulary.
            if (set == null && role == Bone.Role.OTHER) {
                // Only untagged parts the name parse could not place reach the wider classifier; a
                // tagged OTHER stays OTHER.
                role = ModelRoles.boneRole(ModelRoles.role(info, p));
            }
            RagdollProfile.PartOverride ov = profile.part(name);
            // Example: a torso box of full size 0.5 × 0.75 × 0.25 has volume 0.09375. Multiplied
            // by 450 that is 42.19, and the torso factor of 1.4 gives about 59.06 at massScale 1.
            double mass = g.volume * DENSITY * roleMass(role) * profile.massScale;
            // The override multiplies the derived mass rather than replacing it.
            if (ov != null && ov.mass() != null) mass *= ov.mass();

            // The body takes half extents, so the collision box matches the measured one.
            RigidBody body = rig.ragdoll.addBody(new Vector3d(g.half.x, g.half.y, g.half.z), mass);
            // Geo centers are origin-relative; adding `origin` gives the absolute position the
            // physics uses.
            body.pos.set(origin).add(g.center.x, g.center.y, g.center.z);
            body.rot.set(g.rot.x, g.rot.y, g.rot.z, g.rot.w);
            body.partFloat = Buoyancy.partFloat(
                    role == Bone.Role.TORSO,
                    role == Bone.Role.HEAD,
                    role == Bone.Role.ARM || role == Bone.Role.LEG);
            body.snapshotForRender();

            Bone bone = new Bone(p, name, role, body);
            // Torso, tail, small and other parts default to staying attached unless the profile
            // says otherwise.
            bone.detachable = role == Bone.Role.HEAD || role == Bone.Role.ARM
                    || role == Bone.Role.LEG || role == Bone.Role.WING;
            if (ov != null && ov.detachable() != null) bone.detachable = ov.detachable();
            // Ease is floored at 0.01 so a zero or negative override cannot reach the body.
            if (ov != null && ov.detachEase() != null) bone.detachEase = Math.max(0.01, ov.detachEase());
            rig.bones.add(bone);
            boneByPart.put(p, bone);
        }

        rig.root = chooseRoot(info, rig, geos, profile);
        rig.root.detachable = false; // losing the root is losing the corpse

        // Bindings for every posed part, shown or not, so nested content keeps
        // moving with its owning body.
        for (Object p : info.all) {
            Matrix4f w = cur.parts.get(p);
            if (w == null) continue;
            // `ownerOf` always returns a bone; its last resort is the nearest body.
            Bone owner = ownerOf(info, p, boneByPart, rig, cur.parts, origin, merged, groupCarrier);
            Matrix4f bodyMatrix = bodyMatrix(owner.body, origin);
            // rel = inverse(body matrix) × part matrix, so body matrix × rel reproduces the part
            // pose. Both sides are origin-relative. `bodyMatrix` returns a fresh matrix, so
            // inverting it in place is harmless.
            Matrix4f rel = bodyMatrix.invert().mul(w);
            // Parts whose relative matrix has NaN or infinity (for example a singular body matrix)
            // get no binding.
            if (rel.isFinite()) rig.bindings.put(p, new Rig.Binding(owner.body, rel));
        }

        // Topology: each bone's parent bone is its carrier when it has one,
        // otherwise its nearest surviving ancestor.
        for (Bone bone : rig.bones) {
            // The root keeps a null parent; every other bone gets a non-null one, since
            // `parentBone` falls back to the root.
            if (bone == rig.root) continue;
            bone.parent = parentBone(info, bone.part, boneByPart, rig.root, carriedBy, merged);
        }
        // A carry can close a loop: fall back to pure nesting for the looped
        // bone. Each break re-parents one bone, so repeat until none remain.
        for (int pass = 0; pass < rig.bones.size(); pass++) {
            Bone looped = inLoop(rig);
            if (looped == null) break;
            // An empty carry map forces the parent to come from model nesting, or from a tail's
            // hang point, instead of a carry.
            looped.parent = parentBone(info, looped.part, boneByPart, rig.root, Map.of(), merged);
        }

        // Runs only after all parents are final, since `makeJoint` reads `bone.parent.body`.
        for (Bone bone : rig.bones) {
            if (bone == rig.root) continue;
            bone.joint = makeJoint(info, bone, geos.get(bone.part), cur.parts, origin, profile);
            rig.ragdoll.addJoint(bone.joint);
        }

        if (twoLegged(rig)) {
            for (Bone bone : rig.bones) {
                if (bone.role == Bone.Role.LEG
                        && bone.parent != null
                        && bone.parent.role == Bone.Role.LEG
                        && bone.joint != null) {
                    // Only lower leg bones (a leg whose parent is a leg) become hinges; upper legs
                    // keep ball joints.
                    hingeKnee(bone.joint);
                }
            }
        }

        // The previous snapshot is moved into the current origin first so centers of both frames
        // are comparable.
        if (prev != null) seedVelocities(rig, cur, prev.rebased(origin));
        // A rig with any non-finite pose or bad mass is discarded whole rather than returned
        // partially.
        return usable(rig) ? rig : null;
    }

    /**
     * Severs the joints of profile-declared loose parts so they come free as
     * separate chunks.
     */
    public static void loosen(Rig rig, RagdollProfile profile) {
        for (Bone bone : rig.bones) {
            // Root and jointless bones are never looked up, so a loose override on the root has no
            // effect here.
            RagdollProfile.PartOverride ov = bone == rig.root || bone.joint == null ? null : profile.part(bone.name);
            if (ov != null && Boolean.TRUE.equals(ov.loose())) {
                RagdollSplit.sever(bone.joint);
                // Cleared after severing so the split logic does not try to detach the chunk a
                // second time.
                bone.detachable = false; // already free; must not be split again
            }
        }
    }

    static boolean collapsed(Geo g) {
        // Written as `!(x >= MIN_HALF)` so a NaN half extent, which fails every comparison, also
        // counts as collapsed.
        return !(g.half.x >= MIN_HALF) || !(g.half.y >= MIN_HALF) || !(g.half.z >= MIN_HALF)
                || !g.center.isFinite() || !g.rot.isFinite();
    }

    /** Every body finite with a positive, finite mass. */
    static boolean usable(Rig rig) {
        for (RigidBody b : rig.ragdoll.bodies) {
            if (!b.pos.isFinite() || !b.rot.isFinite() || !b.halfExtents.isFinite()
                    || !(b.mass > 0) || Double.isInfinite(b.mass)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The bounds array holds the min corner in slots 0 to 2 and the max corner in slots 3 to 5, in
     * the part's local space.
     */
    private static Geo measure(Object part, Matrix4f world, float[] b) {
        Geo g = new Geo(part, world);
        // The model box is relative to the part's pivot.
        Vector3f localCenter = new Vector3f(b[0] + b[3], b[1] + b[4], b[2] + b[5]).mul(0.5f);
        // A floor on each size keeps flat boxes simulatable.
        float minSize = 0.03125f;
        Vector3f localHalf = new Vector3f(
                Math.max(b[3] - b[0], minSize),
                Math.max(b[4] - b[1], minSize),
                Math.max(b[5] - b[2], minSize)).mul(0.5f);
        // Per-axis scale taken from the matrix, so a stretched part gets a proportionally
        // stretched box.
        Vector3f scale = world.getScale(new Vector3f());
        g.half.set(localHalf).mul(scale);
        world.transformPosition(localCenter, g.center);
        // Rotation without scale; `contains` and `boxDistance` rely on it being a unit rotation.
        PoseMath.rotationOf(world, g.rot);
        g.volume = 8.0 * g.half.x * g.half.y * g.half.z;
        return g;
    }

    /**
     * Compares every pair from a snapshot of `boneSet`. A pair is treated as shells of one part
     * when they share a model parent, their pivots are within 0.03, their rotations are within
     * 0.05 rad, and their centers are within 0.6 of the smaller largest half. Example: with
     * largest halves 0.25 and 0.27, centers must lie within 0.15.
     */
    private static void removeOverlays(
            PoseModel info, Map<Object, Geo> geos, Set<Object> boneSet, Map<Object, Object> merged) {
        List<Object> list = new ArrayList<>(boneSet);
        for (int i = 0; i < list.size(); i++) {
            for (int k = i + 1; k < list.size(); k++) {
                Geo a = geos.get(list.get(i));
                Geo b = geos.get(list.get(k));
                if (info.parent.get(a.part) != info.parent.get(b.part)) continue;
                if (a.pivot().distance(b.pivot()) > 0.03f) continue;
                if (new Quaternionf(a.rot).difference(b.rot, new Quaternionf()).angle() > 0.05f) continue;
                if (a.center.distance(b.center) > 0.6f * Math.min(maxHalf(a), maxHalf(b))) continue;
                // Near-coincident concentric shells: keep the inner one.
                Object outer = a.volume > b.volume ? a.part : b.part;
                boneSet.remove(outer);
                merged.put(outer, outer == a.part ? b.part : a.part);
            }
        }
    }

    /**
     * Folds head-worn pieces and head followers into the head bone.
     */
    private static void mergeHats(
            PoseModel info, Map<Object, Geo> geos, Set<Object> boneSet, Map<Object, Object> merged) {
        Object head = info.headHint;
        Geo hg = head == null ? null : geos.get(head);
        // Needs the head hint to be measured and still a bone; otherwise nothing is folded.
        if (hg == null || !boneSet.contains(head)) return;
        for (Object p : info.all) {
            Geo g = geos.get(p);
            // Layers following the head move with it whether or not they
            // touch; head-worn names must touch the head.
            boolean overlay = info.followerOf.get(p) == head;
            boolean hat = g != null && PoseModel.wornOnHead(info.nameOf(p)) && touches(g, hg);
            if (p == head || (!overlay && !hat)) continue;
            // Skips any candidate that is an ancestor of the head, so a group wrapping the head is
            // not absorbed into it.
            if (under(info, head, p)) continue; // a group holding the head is not a hat
            // The hat and everything under it fold into the head.
            for (Object q : info.all) {
                // Takes the candidate itself plus every descendant of it; all other parts are
                // skipped.
                if (q != p && !under(info, q, p)) continue;
                // `remove` returns false for parts already gone, so an earlier merge entry is not
                // overwritten. Unmeasured descendants are never in `boneSet` and get no entry.
                if (boneSet.remove(q)) merged.put(q, head);
            }
        }
    }

    /**
     * Folds a part into the bone it rides on when it wraps that bone, is a
     * small attachment to it, or is a thin panel lying flat on it. Failing
     * that, a small non-limb part sharing a pivot and rotation with a bigger
     * sibling folds into the sibling.
     */
    private static void mergeAttachments(
            PoseModel info,
            Map<Object, Geo> geos,
            Set<Object> boneSet,
            Map<Object, Object> merged,
            Map<Object, Object> carriedBy) {
        // Iterates a model-order snapshot so the removals below do not disturb this loop.
        List<Object> order = new ArrayList<>();
        for (Object p : info.all) {
            if (boneSet.contains(p)) order.add(p);
        }
        for (Object p : order) {
            Geo g = geos.get(p);
            // A physical carrier wins; otherwise the walk climbs model parents past unmeasured
            // groups to the first measured part.
            Object parent = carriedBy.get(p);
            if (parent == null) {
                parent = info.parent.get(p);
                // Only a measured part can take the attachment.
                while (parent != null && !geos.containsKey(parent)) parent = info.parent.get(parent);
            }
            Bone.Role role = Bone.Role.fromName(info.nameOf(p));
            // Follow merges so the part lands in a surviving bone.
            Object target = parent;
            while (target != null && merged.containsKey(target)) target = merged.get(target);
            if (parent != null && target != null && boneSet.contains(target)) {
                Geo pg = geos.get(parent);
                // Thin means the smallest half is at most 1/16. A thin part must also be a
                // non-limb, touching its parent, and aligned within 0.05 rad.
                boolean thin = Math.min(g.half.x, Math.min(g.half.y, g.half.z)) <= CARRY_MARGIN
                        && role != Bone.Role.LEG && role != Bone.Role.ARM && role != Bone.Role.TAIL && role != Bone.Role.WING
                        && touches(g, pg)
                        && new Quaternionf(g.rot).difference(pg.rot, new Quaternionf()).angle() < 0.05f;
                // A part of similar size that holds its parent's center wraps it.
                boolean wraps = g.volume >= pg.volume * 0.6 && g.volume <= pg.volume * 2.5
                        && contains(g, pg.center, 0.06f);
                // SMALL parts need less than half the parent volume; OTHER parts need under 12% of
                // it and must touch.
                boolean attachment = (role == Bone.Role.SMALL && g.volume < pg.volume * 0.5)
                        || (role == Bone.Role.OTHER && g.volume < pg.volume * 0.12 && touches(g, pg));
                // Reads as `wraps || attachment || (thin && target != parent)`. A thin panel only
                // folds when its parent has itself already been merged into another bone.
                if (wraps || attachment || thin && target != parent) {
                    boneSet.remove(p);
                    // Parts the model says ride the head go to the head bone instead, provided the
                    // head is still a bone.
                    merged.put(p, info.ridesHead(p) && boneSet.contains(info.headHint)
                            ? info.headHint : target);
                    continue;
                }
            }
            // Limbs are never folded into siblings, and neither is the torso hint (see the check
            // below).
            boolean limb = role == Bone.Role.LEG || role == Bone.Role.ARM
                    || role == Bone.Role.TAIL || role == Bone.Role.WING;
            for (Object q : boneSet) {
                // Sibling means the same model parent, compared by identity.
                if (limb || q == p || p == info.torsoHint || info.parent.get(q) != info.parent.get(p)) continue;
                Geo qg = geos.get(q);
                if (qg.volume <= g.volume) continue;
                // The sibling must be strictly bigger, and this part must be under half its
                // volume. Example: against a 0.02 sibling, only parts below 0.01 fold.
                if (g.volume >= qg.volume * 0.5) continue;
                if (!(g.pivot().distance(qg.pivot()) < 0.03f)) continue;
                if (!(new Quaternionf(g.rot).difference(qg.rot, new Quaternionf()).angle() < 0.05f)) continue;
                if (!touches(g, qg)) continue;
                boneSet.remove(p);
                merged.put(p, q);
                // The break is required: `p` was just removed from the set being iterated, and
                // continuing would hit the fail-fast iterator.
                break;
            }
        }
    }

    /**
     * A bone with nothing hanging below it folds into the bone above when it
     * is a thin plate resting on that bone, or a skirt whose box holds the
     * pivot of a limb hanging from the same bone.
     */
    private static void mergeSkirtsAndPlates(
            PoseModel info,
            Map<Object, Geo> geos,
            Set<Object> boneSet,
            Map<Object, Object> merged,
            Map<Object, Object> carriedBy) {
        // The torso and head hints never fold into anything here.
        List<Object> order = new ArrayList<>();
        for (Object p : info.all) {
            if (boneSet.contains(p) && p != info.torsoHint && p != info.headHint) order.add(p);
        }
        for (Object p : order) {
            PartRole set = ModelRoles.set(info, p);
            Bone.Role role = set != null ? ModelRoles.boneRole(set) : Bone.Role.fromName(info.nameOf(p));
            // Reads as `(not OTHER and not SMALL and not TORSO) || (TORSO with a neck name)`, so
            // only OTHER, SMALL and non-neck TORSO parts are tested.
            if (role != Bone.Role.OTHER
                    && role != Bone.Role.SMALL
                    && role != Bone.Role.TORSO
                    || role == Bone.Role.TORSO && Bone.isNeckName(info.nameOf(p))) continue;
            Object above = boneAbove(info, p, boneSet, carriedBy);
            // Only leaf bones qualify. Both lookups use the current, shrinking `boneSet`, so a
            // fold earlier in the loop can change later answers.
            if (above == null || hasBoneBelow(info, p, boneSet, carriedBy)) continue;
            Geo g = geos.get(p);
            Geo ag = geos.get(above);
            // Plate margin example: with a smallest half of 0.02, the center may sit 0.07 outside
            // the box above.
            boolean plate = SkirtMath.thin(g.half.x, g.half.y, g.half.z)
                    && contains(ag, g.center, 2f * minHalf(g) + 0.03f);
            boolean skirt = false;
            // Torso-role parts can fold as plates but never as skirts.
            if (role != Bone.Role.TORSO) {
                for (Object q : boneSet) {
                    // Candidate limbs must hang from the same bone as this part.
                    if (q == p || boneAbove(info, q, boneSet, carriedBy) != above) continue;
                    Bone.Role qr = roleOf(info, q);
                    if (qr != Bone.Role.LEG && qr != Bone.Role.ARM
                            && qr != Bone.Role.TAIL && qr != Bone.Role.WING) {
                        continue;
                    }
                    // Limb pivot tolerance is half the smallest half, but never below 0.03.
                    if (!contains(g, geos.get(q).pivot(), Math.max(0.03f, minHalf(g) * 0.5f))) continue;
                    skirt = true;
                    break;
                }
            }
            if (plate || skirt) {
                boneSet.remove(p);
                merged.put(p, above);
            }
        }
    }

    /** A part's role, derived the same way as in the construction loop. */
    private static Bone.Role roleOf(PoseModel info, Object p) {
        PartRole set = ModelRoles.set(info, p);
        Bone.Role role = set != null ? ModelRoles.boneRole(set)
                : p == info.torsoHint ? Bone.Role.TORSO
                : p == info.headHint ? Bone.Role.HEAD : Bone.Role.fromName(info.nameOf(p));
        if (set == null && role == Bone.Role.OTHER) role = ModelRoles.boneRole(ModelRoles.role(info, p));
        return role;
    }

    /** The surviving carrier of a part, else its nearest surviving ancestor. */
    @Nullable
    private static Object boneAbove(PoseModel info, Object p, Set<Object> boneSet, Map<Object, Object> carriedBy) {
        Object carrier = carriedBy.get(p);
        // The `carrier != p` guard keeps a self-carry from returning the part itself.
        if (carrier != null && carrier != p && boneSet.contains(carrier)) return carrier;
        for (Object x = info.parent.get(p); x != null; x = info.parent.get(x)) {
            if (boneSet.contains(x)) return x;
        }
        return null;
    }

    /** Whether any other surviving bone hangs from this one. */
    private static boolean hasBoneBelow(PoseModel info, Object p, Set<Object> boneSet, Map<Object, Object> carriedBy) {
        // Quadratic in bone count, since each `boneAbove` may walk the full ancestry.
        for (Object q : boneSet) {
            if (q != p && boneAbove(info, q, boneSet, carriedBy) == p) return true;
        }
        return false;
    }

    private static float minHalf(Geo g) {
        return Math.min(g.half.x, Math.min(g.half.y, g.half.z));
    }

    /**
     * Whether a world point lies inside a part's oriented box grown by
     * {@code margin}.
     */
    private static boolean contains(Geo g, Vector3f point, float margin) {
        // Moves the point into the box frame with the conjugate, which is the inverse for a unit
        // rotation, then compares per axis.
        Vector3f local = new Quaternionf(g.rot)
                .conjugate()
                .transform(new Vector3f(point).sub(g.center));
        return Math.abs(local.x) <= g.half.x + margin
                && Math.abs(local.y) <= g.half.y + margin
                && Math.abs(local.z) <= g.half.z + margin;
    }

    private static boolean touches(Geo a, Geo b) {
        // A loose bounding-sphere test: center distance against the sum of largest halves plus
        // 0.07. Example: halves up to 0.2 and 0.1 touch at any distance up to 0.37, whatever their
        // orientation.
        return a.center.distance(b.center) <= maxHalf(a) + maxHalf(b) + 0.07f;
    }

    private static float maxHalf(Geo g) {
        return Math.max(g.half.x, Math.max(g.half.y, g.half.z));
    }

    private static double roleMass(Bone.Role role) {
        // Multiplies the density-based mass: torso heavier, head, small parts and wings lighter.
        return switch (role) {
            case TORSO -> 1.4;
            case HEAD -> 0.35;
            case SMALL -> 0.5;
            case WING -> 0.4;
            default -> 1.0;
        };
    }

    private static Bone chooseRoot(PoseModel info, Rig rig, Map<Object, Geo> geos, RagdollProfile profile) {
        // The torso hint wins outright whenever it became a bone.
        for (Bone b : rig.bones) {
            if (b.part == info.torsoHint) return b;
        }
        // Prefer parts that are not loose, then torso parts that are not
        // necks, then the largest.
        Bone best = null;
        boolean bestLoose = false;
        for (Bone b : rig.bones) {
            RagdollProfile.PartOverride ov = profile.part(b.name);
            boolean loose = ov != null && Boolean.TRUE.equals(ov.loose());
            // When exactly one of the two is loose, a non-loose bone replaces a loose best, and a
            // loose bone never replaces a non-loose one.
            if (best != null && loose != bestLoose) {
                if (!loose) { best = b; bestLoose = false; }
                continue;
            }
            boolean torso = b.role == Bone.Role.TORSO && !Bone.isNeckName(b.name);
            boolean bestTorso = best != null && best.role == Bone.Role.TORSO && !Bone.isNeckName(best.name);
            // Reads as `best == null || (torso && !bestTorso) || (torso == bestTorso && bigger)`.
            // A non-torso never displaces a torso, and on equal volume the earlier bone stays.
            if (best == null || (torso && !bestTorso)
                    || torso == bestTorso && geos.get(b.part).volume > geos.get(best.part).volume) {
                best = b;
                bestLoose = loose;
            }
        }
        return best;
    }

    private static Bone ownerOf(
            PoseModel info,
            Object p,
            Map<Object, Bone> boneByPart,
            Rig rig,
            Map<Object, Matrix4f> parts,
            Vector3d origin,
            Map<Object, Object> merged,
            Map<Object, Object> groupCarrier) {
        // Guards against cycles through followers, merges and parents; the walk stops when a part
        // repeats.
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // Walk up the part's chain: a leader it follows or the part it merged
        // into wins over the model parent.
        for (Object x = p; x != null && seen.add(x); ) {
            Bone b = boneByPart.get(x);
            if (b != null) return b;
            // A carried group belongs to the bone of its carrier.
            Object carrier = groupCarrier.get(x);
            Bone carried = carrier == null ? null : boneOfOwn(info, carrier, boneByPart, merged);
            if (carried != null) return carried;
            Object leader = info.followerOf.get(x);
            if (leader == null) leader = merged.get(x);
            // At each step a leader is tried first, then a merge target, then the model parent.
            x = leader != null ? leader : info.parent.get(x);
        }
        // No bone on the chain: pick the nearest bone to the part's geometry.
        float[] own = info.bounds(p);
        Matrix4f w = parts.get(p);
        // A part with no bounds of its own first tries the largest bone found level by level among
        // its descendants.
        if (own == null) {
            Bone below = boneBelow(info, p, boneByPart, merged);
            if (below != null) return below;
            own = info.modelBounds(p);
            if (own == null) {
                // Borrow the box of the first bound part under this one.
                for (Object q : info.all) {
                    // Only descendants that have a matrix this frame can lend their box.
                    float[] qb = q != p && under(info, q, p) && parts.get(q) != null ? info.modelBounds(q) : null;
                    if (qb != null) {
                        own = qb;
                        w = parts.get(q);
                        break;
                    }
                }
            }
        }
        // Uses the box center when a box is known; otherwise falls back to the part origin. `w`
        // may be the borrowed descendant's matrix.
        Vector3f pivot = own != null
                ? w.transformPosition(new Vector3f(own[0] + own[3], own[1] + own[4], own[2] + own[5]).mul(0.5f))
                : w.getTranslation(new Vector3f());
        Vector3d pivotWorld = new Vector3d(origin).add(pivot.x, pivot.y, pivot.z);
        // Starts from the root, so a result is always returned; on equal distance the earlier bone
        // is kept.
        Bone best = rig.root;
        double bestDist = Double.MAX_VALUE;
        for (Bone b : rig.bones) {
            double d = b.body.distanceTo(pivotWorld);
            if (d < bestDist) { bestDist = d; best = b; }
        }
        return best;
    }

    /**
     * The largest bone owning a part below the group, searching level by
     * level and stopping at the first level that has one.
     */
    @Nullable
    private static Bone boneBelow(
            PoseModel info, Object group, Map<Object, Bone> boneByPart, Map<Object, Object> merged) {
        List<Object> level = new ArrayList<>(info.children(group));
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // At most 32 levels; `seen` stops a part reached twice from being expanded again.
        for (int depth = 0; depth < 32 && !level.isEmpty(); depth++) {
            Bone best = null;
            List<Object> next = new ArrayList<>();
            for (Object q : level) {
                if (!seen.add(q)) continue;
                Bone b = boneOfOwn(info, q, boneByPart, merged);
                // Ties keep the first bone found at that level.
                if (b != null && (best == null || volume(b.body) > volume(best.body))) best = b;
                next.addAll(info.children(q));
            }
            if (best != null) return best;
            level = next;
        }
        return null;
    }

    /**
     * The bone a part became, following leaders first and merges second, or
     * null when neither chain reaches a bone.
     */
    @Nullable
    private static Bone boneOfOwn(
            PoseModel info, Object part, Map<Object, Bone> boneByPart, Map<Object, Object> merged) {
        int i = 0;
        // The 32-step cap ends chains that cycle through followers and merges.
        for (Object x = part; i < 32 && x != null; i++) {
            Bone b = boneByPart.get(x);
            if (b != null) return b;
            Object leader = info.followerOf.get(x);
            x = leader != null ? leader : merged.get(x);
        }
        return null;
    }

    private static double volume(RigidBody b) {
        // An eighth of the box volume, which is fine since the value is only compared.
        return b.halfExtents.x * b.halfExtents.y * b.halfExtents.z;
    }

    /**
     * Strict ancestry: a part is not under itself.
     */
    private static boolean under(PoseModel info, Object part, Object group) {
        for (Object x = info.parent.get(part); x != null; x = info.parent.get(x)) {
            if (x == group) return true;
        }
        return false;
    }

    /**
     * Bones under the same folded-arms group are one piece: the smaller ones
     * fold into the largest, unless both a left and a right piece are present.
     */
    private static void mergeCrossedArms(
            PoseModel info, Map<Object, Geo> geos, Set<Object> boneSet, Map<Object, Object> merged) {
        Map<Object, List<Object>> byFold = new IdentityHashMap<>();
        for (Object p : boneSet) {
            // The top-most folded-arms ancestor names the group.
            Object fold = null;
            // The walk continues to the top, so the highest folded-arms ancestor, or the part
            // itself, names the group.
            for (Object x = p; x != null; x = info.parent.get(x)) {
                if (foldedArmsName(info.nameOf(x))) fold = x;
            }
            if (fold != null) byFold.computeIfAbsent(fold, k -> new ArrayList<>()).add(p);
        }
        for (List<Object> pieces : byFold.values()) {
            if (pieces.size() < 2) continue;
            boolean left = false;
            boolean right = false;
            Object biggest = null;
            for (Object p : pieces) {
                // Case-insensitive substring test; "Left_Hand" counts as left.
                String n = info.nameOf(p).toLowerCase(Locale.ROOT);
                left |= n.contains("left");
                right |= n.contains("right");
                if (biggest == null || geos.get(p).volume > geos.get(biggest).volume) biggest = p;
            }
            // Pieces that name both sides stay as separate bones.
            if (left && right) continue;
            for (Object p : pieces) {
                if (p != biggest) {
                    boneSet.remove(p);
                    merged.put(p, biggest);
                }
            }
        }
    }

    /**
     * Whether a part name marks a folded-arms group: {@code arms} or
     * {@code arms_...}, with an optional {@code emf_} prefix.
     */
    static boolean foldedArmsName(String rawName) {
        String n = rawName.toLowerCase(Locale.ROOT);
        // Example: "EMF_arms_L" becomes "arms_l" and matches; "forearms" and "armstrong" do not.
        if (n.startsWith("emf_")) n = n.substring(4);
        return n.equals("arms") || n.startsWith("arms_");
    }

    private static Bone parentBone(PoseModel info, Object part, Map<Object, Bone> boneByPart,
                                   Bone root, Map<Object, Object> carriedBy, Map<Object, Object> merged) {
        // A part carried by another joins that part's bone.
        Object carrier = carriedBy.get(part);
        Bone carried = carrier == null ? null : boneOfOwn(info, carrier, boneByPart, merged);
        // The `carried.part != part` check stops a bone from being made its own parent.
        if (carried != null && carried.part != part) return carried;
        // A tail joins the bone it hangs from.
        Object hung = roleOf(info, part) == Bone.Role.TAIL ? ModelRoles.hangsFrom(info, part) : null;
        Bone before = hung == null ? null : boneOfOwn(info, hung, boneByPart, merged);
        if (before != null && before.part != part) return before;
        // This walk uses `boneByPart` directly, so merged ancestors are skipped rather than
        // followed.
        for (Object x = info.parent.get(part); x != null; x = info.parent.get(x)) {
            Bone b = boneByPart.get(x);
            if (b != null) return b;
        }
        return root;
    }

    /**
     * A bone whose parent walk does not reach the root within the bone count,
     * or null when there is none.
     */
    @Nullable
    private static Bone inLoop(Rig rig) {
        int n = rig.bones.size();
        for (Bone bone : rig.bones) {
            Bone x = bone;
            int i = 0;
            // Walks up to n+1 parent steps; a walk that is still neither null nor the root by then
            // must be circling.
            for (; i <= n && x != null && x != rig.root; x = x.parent, i++);
            // Returns the bone where the walk stopped, which lies on the cycle; it is not
            // necessarily the bone the walk started from.
            if (x != null && x != rig.root) return x;
        }
        return null;
    }

    /**
     * Which measured part each measured part hangs from physically: for parts
     * under box-less groups, a group's carrier takes the part when it is about
     * as close to the part's turn point as the measured part above. Also fills
     * {@code groupCarrier}.
     */
    private static Map<Object, Object> carriedBy(
            PoseModel info, Map<Object, Geo> geos, Map<Object, Matrix4f> parts, Map<Object, Object> groupCarrier) {
        // Only parts whose direct parent is unmeasured are considered, and they need a measured
        // ancestor above those groups.
        Map<Object, Object> out = new IdentityHashMap<>();
        Set<Object> asked = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object p : info.all) {
            Geo g = geos.get(p);
            Matrix4f w = parts.get(p);
            if (g == null || w == null) continue;
            List<Object> groups = new ArrayList<>();
            Object above = info.parent.get(p);
            while (above != null && !geos.containsKey(above)) {
                groups.add(above);
                above = info.parent.get(above);
            }
            if (above == null || groups.isEmpty()) continue;
            // The part's turn point is converted to world space so it can be measured against both
            // boxes.
            Vector3f at = w.transformPosition(info.turnPoint(p, new Vector3f()));
            float fromAbove = boxDistance(geos.get(above), at);
            for (Object group : groups) {
                // `asked` makes the carrier search run once per group, including groups where it
                // finds nothing.
                if (asked.add(group)) {
                    Object found = carrierOf(info, group, geos, parts);
                    if (found != null) groupCarrier.put(group, found);
                }
                Object c = groupCarrier.get(group);
                // The carrier must be no more than 1/32 farther than the box above. Example: with
                // `fromAbove` at 0.1, a carrier at 0.12 passes against a limit of 0.13125. Groups
                // are tried nearest first.
                if (c != null && c != p && !(boxDistance(geos.get(c), at) > fromAbove + 1f / 32f)) {
                    // A carry may not close a cycle.
                    boolean loops = false;
                    // Follows the carries recorded so far from `c`; reaching `p` means this carry
                    // would close a cycle.
                    for (Object x = c; x != null && !loops; x = out.get(x)) loops = x == p;
                    if (!loops) {
                        out.put(p, c);
                        break;
                    }
                }
            }
        }
        return out;
    }

    /**
     * The largest measured part under a group, searched breadth-first through
     * unmeasured parts, whose box holds the group's pivot.
     */
    @Nullable
    private static Object carrierOf(
            PoseModel info, Object group, Map<Object, Geo> geos, Map<Object, Matrix4f> parts) {
        Matrix4f gw = parts.get(group);
        // A group without a matrix this frame has no pivot and so no carrier.
        if (gw == null) return null;
        Vector3f pivot = gw.getTranslation(new Vector3f());
        Object best = null;
        List<Object> open = new ArrayList<>(info.children(group));
        // Expands only unmeasured children; measured ones are candidates and are not descended
        // into. The scan stops after 256 entries.
        for (int i = 0; i < open.size() && i < 256; i++) {
            Object q = open.get(i);
            Geo qg = geos.get(q);
            if (qg == null) {
                open.addAll(info.children(q));
            } else if (contains(qg, pivot, CARRY_MARGIN) && (best == null || qg.volume > geos.get(best).volume)) {
                best = q;
            }
        }
        return best;
    }

    /** Distance from a world point to a part's oriented box; zero inside. */
    private static float boxDistance(Geo g, Vector3f point) {
        Vector3f local = new Quaternionf(g.rot)
                .conjugate()
                .transform(new Vector3f(point).sub(g.center));
        // Per-axis overshoot beyond the half extent, zero inside. Example: local x of 0.5 against
        // a half of 0.3 gives 0.2.
        float dx = Math.max(Math.abs(local.x) - g.half.x, 0f);
        float dy = Math.max(Math.abs(local.y) - g.half.y, 0f);
        float dz = Math.max(Math.abs(local.z) - g.half.z, 0f);
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public static Matrix4f bodyMatrix(RigidBody body, Vector3d origin) {
        // Translation relative to `origin`, in float, so the matrix lives in the same space as the
        // snapshot part matrices.
        return new Matrix4f()
                .translation(
                        (float) (body.pos.x - origin.x),
                        (float) (body.pos.y - origin.y),
                        (float) (body.pos.z - origin.z))
                .rotate(new Quaternionf((float) body.rot.x, (float) body.rot.y, (float) body.rot.z, (float) body.rot.w));
    }

    private static Joint makeJoint(
            PoseModel info, Bone bone, Geo geo, Map<Object, Matrix4f> parts, Vector3d origin, RagdollProfile profile) {
        RigidBody child = bone.body;
        // Requires `bone.parent` to be set, which `build` guarantees for every non-root bone.
        RigidBody parent = bone.parent.body;

        // Anchor at the part's pivot.
        Vector3f pivotRel = geo.pivot();
        Vector3d anchor = new Vector3d(origin).add(pivotRel.x, pivotRel.y, pivotRel.z);
        // The pivot is off when it lies far from the child or the parent.
        double childReach = child.boundingRadius * 1.3 + 0.1;
        boolean off = anchor.distance(child.pos) > childReach
                || parent.distanceTo(anchor) > 0.35;
        // The group-pivot retry is only attempted for non-neck parts of models that rest as drawn.
        if (off && info.neckOf(bone.part) == null && info.restAsDrawn()) {
            // Try the pivot of a box-less group above the part instead.
            Vector3d held = groupPivot(info, bone.part, parts, origin, child, parent, childReach);
            if (held != null) {
                anchor.set(held);
                off = false;
            }
        }
        // Necks always anchor between the boxes. `onChild` is clamped from `onParent`, so the
        // anchor is the midpoint of a nearly closest pair of points.
        if (info.neckOf(bone.part) != null || off) {
            // Meet halfway between the nearest points of the two boxes.
            Vector3d onParent = parent.clampToBox(child.pos, new Vector3d());
            Vector3d onChild = child.clampToBox(onParent, new Vector3d());
            anchor.set(onParent).add(onChild).mul(0.5);
        }

        // The anchor is stored in each body's local frame so it follows both bodies as they move.
        Vector3d anchorA = parent.worldToLocal(anchor, new Vector3d());
        Vector3d anchorB = child.worldToLocal(anchor, new Vector3d());

        // The twist axis points from the anchor to the child's center; a neck
        // whose center sits near its anchor uses its longest axis instead.
        Vector3d dirB = new Vector3d(anchorB).negate();
        if (Bone.isNeckName(bone.name) && dirB.length() < 0.5 * longestHalf(child)) {
            neckAxis(child, parent, dirB);
        }
        // A degenerate direction falls back to +Y before normalizing, which avoids dividing by
        // zero.
        if (dirB.lengthSquared() < 1e-6) dirB.set(0, 1, 0);
        dirB.normalize();

        double[] limits = limitsFor(bone.role);
        RagdollProfile.PartOverride ov = profile.part(bone.name);
        // A stiffer skeleton narrows every angular limit.
        double stiff = Math.max(0.1, profile.stiffness);
        double swing = Math.toRadians(ov != null && ov.swingDegrees() != null ? ov.swingDegrees() : limits[0]) / stiff;
        double twist = Math.toRadians(ov != null && ov.twistDegrees() != null ? ov.twistDegrees() : limits[1]) / stiff;

        // Rest rotation of the child relative to the parent: as drawn, or
        // from the model's bind pose.
        Quaterniond drawnRel = new Quaterniond(parent.rot).conjugate().mul(child.rot);
        Quaterniond bindRel = info.restAsDrawn()
                ? drawnRel
                : bindRotation(info, bone.parent.part).conjugate()
                        .mul(bindRotation(info, bone.part));
        if (tailRestAsDrawn(bone.role, bindRel, drawnRel, swing)) {
            bindRel = drawnRel;
        }

        // Expresses the rest twist axis in the parent frame.
        Vector3d dirA = bindRel.transform(new Vector3d(dirB));

        // frameA maps +X onto the axis. frameB is frameA with the rest rotation removed, so both
        // frames coincide when the child sits at rest.
        Quaterniond frameA = new Quaterniond().rotationTo(new Vector3d(1, 0, 0), dirA);
        Quaterniond frameB = new Quaterniond(bindRel).conjugate().mul(frameA);

        Joint joint = new Joint(parent, child, anchorA, anchorB, frameA, frameB);
        // The cone must contain the part's current direction, or the joint
        // starts in violation. Twist likewise covers the current roll.
        joint.swingLimit = Math.max(swing, joint.currentSwing() + 0.1);
        double t0 = Math.abs(joint.currentTwist()) + 0.1;
        joint.twistMin = -Math.max(twist, t0);
        joint.twistMax = Math.max(twist, t0);
        // Ease from the widened start limits to the configured ones.
        joint.easeLimitsTo(swing, -twist, twist, joint.hingeMin, joint.hingeMax, LIMIT_EASE_SECONDS);
        return joint;
    }

    /**
     * Whether a tail should rest as drawn: its declared rest is further from
     * the drawn pose than its swing limit allows.
     */
    static boolean tailRestAsDrawn(Bone.Role role, Quaterniond bindRel, Quaterniond drawnRel, double swing) {
        if (role != Bone.Role.TAIL) return false;
        Quaterniond d = new Quaterniond(bindRel).conjugate().mul(drawnRel);
        // Takes `abs(w)` so q and -q give the same angle, and `min(1, ...)` keeps rounding inside
        // the acos domain. Example: w of 0.9 gives 0.902 rad, under the tail's default 55° (0.96
        // rad), so the result is false.
        double angle = 2.0 * Math.acos(Math.min(1.0, Math.abs(d.w)));
        return angle > swing;
    }

    /**
     * The pivot of the first box-less group above the part that lies within
     * reach of both the child and the parent, or null.
     */
    @Nullable
    private static Vector3d groupPivot(PoseModel info, Object part, Map<Object, Matrix4f> parts, Vector3d origin,
                                       RigidBody child, RigidBody parent, double childReach) {
        // Stops at the first ancestor that has model bounds or is a fixed root; only box-less
        // groups in between are tried.
        for (Object x = info.parent.get(part);
                x != null && info.modelBounds(x) == null && !info.fixedRoot(x);
                x = info.parent.get(x)) {
            Matrix4f w = parts.get(x);
            if (w == null) continue;
            Vector3f at = w.getTranslation(new Vector3f());
            Vector3d p = new Vector3d(origin).add(at.x, at.y, at.z);
            // Applies the same reach tests as the off check in `makeJoint`.
            if (p.isFinite() && p.distance(child.pos) <= childReach && parent.distanceTo(p) <= 0.35) return p;
        }
        return null;
    }

    private static double longestHalf(RigidBody b) {
        return Math.max(b.halfExtents.x, Math.max(b.halfExtents.y, b.halfExtents.z));
    }

    /**
     * A neck's longest local axis, signed so that in the world it points away
     * from the body it hangs on.
     */
    private static void neckAxis(RigidBody neck, RigidBody on, Vector3d out) {
        Vector3d h = neck.halfExtents;
        // Picks a single axis: ties favor x, then y, and z wins only when strictly largest.
        // Example: halves (0.1, 0.3, 0.3) give (0, 1, 0).
        out.set(
                h.x >= h.y && h.x >= h.z ? 1 : 0,
                h.x < h.y && h.y >= h.z ? 1 : 0,
                h.z > h.x && h.z > h.y ? 1 : 0);
        // Flips the axis when its world direction points back toward the body the neck hangs on.
        if (neck.rot.transform(new Vector3d(out)).dot(new Vector3d(neck.pos).sub(on.pos)) < 0) {
            out.negate();
        }
    }

    /** Knee hinge range from slightly past straight to fully bent. */
    static final double KNEE_MIN = Math.toRadians(-5), KNEE_MAX = Math.toRadians(150);

    static void hingeKnee(Joint j) {
        // Hinge axis: lateral in the parent frame, made orthogonal to the
        // part's long axis.
        Quaterniond fa = j.frameA;
        // The joint's long axis, expressed in the parent frame.
        Vector3d along = fa.transform(new Vector3d(1, 0, 0));
        // Removes the long-axis component from +X; the squared length left is 1 − along.x².
        Vector3d side = new Vector3d(1, 0, 0).fma(-along.x, along);
        // Gives up when the leg runs nearly along X (along.x² above 0.75), where no lateral axis
        // is reliable.
        if (side.lengthSquared() < 0.25) return;
        side.normalize();
        // Fixes the sign so that side × along has a non-negative z.
        if (new Vector3d(side).cross(along).z < 0) side.negate();

        // Roll both frames about the long axis so the hinge axis lines up
        // with the lateral direction.
        Vector3d crossA = fa.transform(new Vector3d(0, 0, 1));
        Vector3d front = fa.transform(new Vector3d(0, 1, 0));
        // Chosen so that rolling by `fold` about local X turns the frame's local Z onto `side`.
        double fold = Math.atan2(-side.dot(front), side.dot(crossA));
        Quaterniond turn = new Quaterniond().fromAxisAngleRad(1, 0, 0, fold);
        j.frameA.mul(turn);
        // Both frames get the same roll, which keeps the frameA/frameB relation set in
        // `makeJoint`.
        j.frameB.mul(turn);

        j.type = Joint.Type.HINGE;
        // Keep the starting range covering the current angle, then ease to
        // the configured band.
        double bent = j.currentHingeAngle();
        // Example: a knee already bent 2.8 rad, past the 150° (2.618 rad) limit, starts with a max
        // of 2.9 and eases down.
        j.hingeMin = Math.min(KNEE_MIN, bent - 0.1);
        j.hingeMax = Math.max(KNEE_MAX, bent + 0.1);
        j.easeLimitsTo(j.swingLimit, j.twistMin, j.twistMax, KNEE_MIN, KNEE_MAX, LIMIT_EASE_SECONDS);
    }

    private static boolean twoLegged(Rig rig) {
        int legs = 0;
        for (Bone b : rig.bones) {
            // Counts only leg bones without a leg parent, meaning upper legs. Zero legs also
            // passes, but then no knee hinges are made.
            if (b.role == Bone.Role.LEG && (b.parent == null || b.parent.role != Bone.Role.LEG)) legs++;
        }
        return legs <= 2;
    }

    private static Quaterniond bindRotation(PoseModel info, Object part) {
        List<Object> chain = new ArrayList<>();
        // The chain runs from the part up to the top.
        for (Object x = part; x != null; x = info.parent.get(x)) chain.add(x);
        Matrix4f m = new Matrix4f();
        Matrix4f local = new Matrix4f();
        // Multiplies from the top ancestor down, so m is top × … × part; the scratch matrix is
        // reused for each local transform.
        for (int i = chain.size() - 1; i >= 0; i--) m.mul(info.bindLocal(chain.get(i), local));
        Quaternionf q = PoseMath.rotationOf(m, new Quaternionf());
        return new Quaterniond(q.x, q.y, q.z, q.w);
    }

    /** Default {swing, twist} degrees per role. */
    private static double[] limitsFor(Bone.Role role) {
        // Degrees; `makeJoint` converts them and divides by stiffness.
        return switch (role) {
            case HEAD -> new double[] {50, 55};
            case TORSO -> new double[] {35, 25};
            case ARM -> new double[] {110, 70};
            case WING -> new double[] {80, 40};
            case LEG -> new double[] {75, 25};
            case TAIL -> new double[] {55, 25};
            case SMALL -> new double[] {25, 15};
            case OTHER -> new double[] {45, 30};
        };
    }

    private static void seedVelocities(Rig rig, PoseSnapshot cur, PoseSnapshot prev) {
        double dt = cur.time - prev.time;
        // Frame gaps under 8 ms or over 0.3 s seed nothing, and bodies keep their initial
        // velocities.
        if (dt < 0.008 || dt > 0.3) return;
        for (Bone bone : rig.bones) {
            Matrix4f wPrev = prev.parts.get(bone.part);
            Matrix4f wCur = cur.parts.get(bone.part);
            if (wPrev == null || wCur == null) continue;
            float[] b = rig.info.bounds(bone.part);
            if (b == null) continue;
            // Both poses are measured with the current bounds, so only the transform change drives
            // the velocity.
            Geo now = measure(bone.part, wCur, b);
            Geo before = measure(bone.part, wPrev, b);

            // Finite difference of centers. Example: a 0.05 move over 0.05 s gives a speed of 1
            // per second.
            Vector3d v = new Vector3d(
                            now.center.x - before.center.x,
                            now.center.y - before.center.y,
                            now.center.z - before.center.z)
                    .div(dt);
            clamp(v, MAX_START_SPEED);
            bone.body.vel.set(v);

            // dq = now × before⁻¹ is the rotation applied between the two frames.
            Quaternionf dq = new Quaternionf(now.rot).mul(new Quaternionf(before.rot).conjugate());
            // Negating when w < 0 picks the shorter of the two equivalent rotations.
            if (dq.w < 0) dq.set(-dq.x, -dq.y, -dq.z, -dq.w);
            // Small-angle approximation: angle ≈ 2·|xyz|. Example: 0.1 rad about Y over 0.05 s
            // gives a y of about 0.04998 and a spin of about 2 rad/s.
            Vector3d w = new Vector3d(dq.x, dq.y, dq.z).mul(2.0 / dt);
            clamp(w, MAX_START_SPIN);
            bone.body.angVel.set(w);
        }
    }

    private static void clamp(Vector3d v, double max) {
        double l = v.length();
        // Scales the vector and keeps its direction; vectors at or under the cap, including zero,
        // are untouched.
        if (l > max) v.mul(max / l);
    }

}
