/*
 * Builds and caches a pose model over the ModelPart tree of an entity model, with one instance per
 * model object, or per EMF variant while EMF is active. The constructor picks the top-level parts
 * by model kind, names parts, marks anchors and followers on known humanoid and quadruped layouts,
 * then indexes the tree. Pose copying between two infos matches parts by slash-joined name paths.
 * With saved source state, parts left unmatched follow the source part whose saved centre lies
 * nearest to theirs. Writes to the live parts first call PoseRestore.saveOnce, so the pose before
 * the first change can be restored.
 */
package dev.tomer.visceral.client.skeleton;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.client.CorpseLooks;
import dev.tomer.visceral.client.PoseMath;
import dev.tomer.visceral.client.PoseRestore;
import dev.tomer.visceral.client.VoxelDamage;
import dev.tomer.visceral.compat.EmfCompat;
import dev.tomer.visceral.mixin.client.ModelPartAccessor;
import dev.tomer.visceral.mixin.client.QuadrupedModelAccessor;
import dev.tomer.visceral.render.classic.AgeableListModelAccessor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.model.AgeableListModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.LavaSlimeModel;
import net.minecraft.client.model.ListModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.QuadrupedModel;
import net.minecraft.client.model.SlimeModel;
import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A {@link PoseModel} over the {@link ModelPart} tree of a vanilla-style {@link EntityModel}.
 */
public final class ModelInfo extends PoseModel {

    /**
     * One info per model object, used when EMF is off or gives a negative variant; cleared
     * together with VARIANTS under the class lock by the registered cache callback.
     */
    private static final ModelSlots<ModelInfo> CACHE = new ModelSlots<>();

    /**
     * One info per EMF variant, kept in that model's own slot.
     */
    private static final ModelSlots<Map<Integer, ModelInfo>> VARIANTS = new ModelSlots<>();

    static { registerCache(() -> { synchronized (ModelInfo.class) { CACHE.clear(); VARIANTS.clear(); } }); }

    /**
     * Weakly keyed by model class, so a failed field read is logged once per class without holding
     * the class in memory.
     */
    private static final Set<Class<?>> LOGGED = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Kept for the class comparisons in pose copying, the young flag and the ageable accessor
     * calls in hiddenTransform.
     */
    private final EntityModel<?> entityModel;
    /** Top-level parts drawn in an ageable model's head group. */
    private final Set<Object> headGroup = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Whether this is an armour model; passed on to {@link CorpseLooks#coversStay}. */
    public boolean armour;
    public boolean cover;
    /**
     * Fixed at construction; hiddenTransform only applies baby scaling when this is set and the
     * model is young.
     */
    private final boolean ageable;
    /** Reflected field names, only held while the constructor runs. */
    @Nullable
    private Map<ModelPart, String> fieldNames;

    /**
     * Collects the top-level parts and names before index() runs; each branch feeds topLevel in
     * its own way, and only the reflective fallback leaves field names to merge.
     */
    private ModelInfo(EntityModel<?> model) {
        super(model);
        entityModel = model;

        // A hierarchical model has a single root, named "root" here so that every path in byPath
        // starts with it.
        if (model instanceof HierarchicalModel<?> h) {
            ModelPart root = h.root();
            topLevel.add(root);
            names.put(root, "root");
        } else if (model instanceof AgeableListModel<?>) {
            // Head parts go into both topLevel and headGroup; hiddenTransform later uses headGroup
            // to choose head rather than body scaling for babies.
            AgeableListModelAccessor acc = (AgeableListModelAccessor) model;
            for (ModelPart p : acc.visceral$headParts()) {
                topLevel.add(p);
                headGroup.add(p);
            }
            for (ModelPart p : acc.visceral$bodyParts()) topLevel.add(p);
        } else if (model instanceof ListModel<?> l) {
            l.parts().forEach(topLevel::add);
        } else {
            // Fallback for other models: reflected fields become the top-level parts, and their
            // names are held until baked names have had first pick.
            Map<ModelPart, String> fields = reflectParts(model);
            topLevel.addAll(fields.keySet());
            fieldNames = fields;
        }
        ageable = model instanceof AgeableListModel;
        for (Object top : topLevel) {
            // Baked names go first; field names only fill the gaps.
            String baked = BakedPartNames.of(top);
            // putIfAbsent keeps any name already set, such as "root" from the hierarchical branch.
            if (baked != null) names.putIfAbsent(top, baked);
        }
        // Fills only the parts that still have no name, then drops the map, since it is not needed
        // after construction.
        if (fieldNames != null) { fieldNames.forEach(names::putIfAbsent); fieldNames = null; }
        // Known vanilla layouts: name the anchors explicitly
        if (model instanceof HumanoidModel<?> h) {
            // put overwrites baked or field names, so these anchors always carry the fixed names
            // and paths match across humanoid models.
            names.put(h.head, "head");
            names.put(h.hat, "hat");
            names.put(h.body, "body");
            names.put(h.rightArm, "right_arm");
            names.put(h.leftArm, "left_arm");
            names.put(h.rightLeg, "right_leg");
            names.put(h.leftLeg, "left_leg");
            // The hat and the overlays follow their anchor.
            followerOf.put(h.hat, h.head);
            torsoHint = h.body;
            headHint = h.head;
            if (model instanceof PlayerModel p) {
                names.put(p.jacket, "jacket");
                names.put(p.leftSleeve, "left_sleeve");
                names.put(p.rightSleeve, "right_sleeve");
                names.put(p.leftPants, "left_pants");
                names.put(p.rightPants, "right_pants");
                followerOf.put(p.jacket, h.body);
                followerOf.put(p.leftSleeve, h.leftArm);
                followerOf.put(p.rightSleeve, h.rightArm);
                followerOf.put(p.leftPants, h.leftLeg);
                followerOf.put(p.rightPants, h.rightLeg);
            }
        } else if (model instanceof QuadrupedModel<?> q) {
            QuadrupedModelAccessor acc = (QuadrupedModelAccessor) q;
            names.put(acc.visceral$head(), "head");
            names.put(acc.visceral$body(), "body");
            names.put(acc.visceral$rightHindLeg(), "right_hind_leg");
            names.put(acc.visceral$leftHindLeg(), "left_hind_leg");
            names.put(acc.visceral$rightFrontLeg(), "right_front_leg");
            names.put(acc.visceral$leftFrontLeg(), "left_front_leg");
            torsoHint = acc.visceral$body();
            headHint = acc.visceral$head();
        }
        // Slime family
        blob = model instanceof SlimeModel || model instanceof LavaSlimeModel;

        // Runs after topLevel and names are set; the loops below iterate all, so they must come
        // after this call.
        index();

        // Parts the active EMF variant hides.
        if (EmfCompat.EMF) {
            // Recorded once here; isShown and followUnmatched read this set rather than asking EMF
            // again.
            for (Object p : all) if (EmfCompat.hiddenInVariant(p)) skippedByEmf.add(p);
        }

        // Parts already hidden before any pose is applied.
        for (Object p : all) if (((ModelPart) p).skipDraw) hiddenAtFirst.add((ModelPart) p);
    }

    /**
     * Extra parts attached under existing ones, per parent.
     */
    private final Map<Object, List<ModelPart>> grafts = new IdentityHashMap<>();

    /** Attaches {@code extra} under {@code under}, unless it is already in the tree or {@code under} is not. */
    public synchronized void graft(Object under, String name, ModelPart extra, boolean seeThrough) {
        // A second graft of the same part is ignored, as is a graft under a part that has no
        // parent entry in this info.
        if (parent.containsKey(extra) || !parent.containsKey(under)) return;
        grafts.computeIfAbsent(under, k -> new ArrayList<>()).add(extra);
        names.put(extra, name);
        parent.put(extra, under);
        all.add(extra);
        if (seeThrough) translucent.add(extra);
        // Clears the path index so the next byPath() call rebuilds it with the grafted part
        // included.
        byPath = null;
    }

    /**
     * True for any part that has an entry in parent, including grafts.
     */
    public boolean owns(Object part) {
        return parent.containsKey(part);
    }

    /** The info for this exact model object, one per EMF variant while EMF is active. */
    public static synchronized ModelInfo of(EntityModel<?> model) {
        // A negative variant falls through to the plain per-model cache.
        if (EmfCompat.EMF) {
            int variant = EmfCompat.variant(model);
            if (variant >= 0) {
                // Each model object keeps its own variant map, so two variants of one model get
                // separate infos.
                return VARIANTS.computeIfAbsent(model, k -> new HashMap<>()).computeIfAbsent(variant, variantKey -> {
                    ModelInfo info = new ModelInfo(model);
                    // For example, variant 0 always gets packDrawn false, while variant 2 of an
                    // animated model gets true.
                    info.packDrawn = variantKey > 0 && EmfCompat.animated(model);
                    return info;
                });
            }
        }
        return CACHE.computeIfAbsent(model, ModelInfo::new);
    }

    /** True for an animated EMF variant above zero. */
    @Override
    public boolean restAsDrawn() { return packDrawn; }
    /**
     * Set once in of(), right after construction.
     */
    private boolean packDrawn;

    /** Parts the active EMF variant hides. */
    private final Set<Object> skippedByEmf = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Whether the active EMF variant hides this part. */
    @Override
    protected boolean packSkipped(Object part) { return skippedByEmf.contains(part); }

    /** Children and cubes of a ModelPart, read through its accessor. */
    public static Map<String, ModelPart> childMap(ModelPart part) {
        return ((ModelPartAccessor) part).visceral$getChildren();
    }

    public static List<ModelPart.Cube> cubes(ModelPart part) {
        return ((ModelPartAccessor) part).visceral$getCubes();
    }

    @Override
    public List<?> children(Object part) {
        Map<String, ModelPart> map = childMap((ModelPart) part);
        // Name as we walk, without clobbering names already given. Grafts are appended as children.
        for (Map.Entry<String, ModelPart> e : map.entrySet()) names.putIfAbsent(e.getValue(), e.getKey());

        // The isEmpty check skips the map lookup for the common case of a model with no grafts.
        List<ModelPart> extra = grafts.isEmpty() ? null : grafts.get(part);
        // A new list is returned, so callers can change it without touching the part's own child
        // map.
        if (extra == null) return new ArrayList<>(map.values());
        List<Object> out = new ArrayList<>(map.values());
        out.addAll(extra);
        return out;
    }

    @Override
    public boolean isShown(Object part) {
        // Walks from the part up through its parents: any invisible or EMF-skipped ancestor hides
        // it, but skipDraw is checked only on the part itself.
        for (Object x = part; x != null; x = parent.get(x)) {
            if (!((ModelPart) x).visible || !skippedByEmf.isEmpty() && skippedByEmf.contains(x)) return false;
        }
        return !((ModelPart) part).skipDraw;
    }

    @Override
    @Nullable
    protected float[] modelBounds(Object part) {
        List<ModelPart.Cube> cubes = cubes((ModelPart) part);
        if (cubes.isEmpty()) return null;
        // Starts at inverted extremes so the first cube sets every slot; cube coordinates are
        // divided by 16 to get model units, so a cube from -4 to 4 on x gives -0.25 to 0.25.
        float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (ModelPart.Cube c : cubes) {
            b[0] = Math.min(b[0], c.minX / 16f); b[1] = Math.min(b[1], c.minY / 16f); b[2] = Math.min(b[2], c.minZ / 16f);
            b[3] = Math.max(b[3], c.maxX / 16f); b[4] = Math.max(b[4], c.maxY / 16f); b[5] = Math.max(b[5], c.maxZ / 16f);
        }
        return b;
    }

    @Override
    public Matrix4f localMatrix(Object part, Matrix4f dest) {
        return PoseMath.localMatrix((ModelPart) part, dest);
    }

    @Override
    public void writeLocal(Object part, Matrix4f local) {
        // Non-finite matrices are dropped without saving state or writing fields; a finite one
        // triggers the save before the first change.
        if (local.isFinite()) { PoseRestore.saveOnce(this); PoseMath.writeFields((ModelPart) part, local); }
    }

    @Override
    protected List<CubeGeo> modelCubes(Object part) {
        return VanillaCubes.of((ModelPart) part);
    }

    @Override
    public void setShown(Object part, boolean shown) {
        // Saves before the first change so that restoreState can bring back the original flags.
        PoseRestore.saveOnce(this);
        ((ModelPart) part).skipDraw = !shown;
    }

    @Override
    public Object saveState() {
        // Captures liveParts(), so grafted parts and parts no walk reaches are part of the saved
        // state.
        return PartStates.of(liveParts());
    }

    @Override
    public void restoreState(Object state) {
        ((PartStates) state).restore();
    }

    /**
     * Every part reachable from the top-level parts, in walk order, followed by any part of
     * {@link #all} that no walk reached.
     */
    private List<ModelPart> liveParts() {
        List<ModelPart> out = new ArrayList<>(all.size() + 4);
        Set<ModelPart> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        ArrayDeque<ModelPart> open = new ArrayDeque<>();
        // The seen set stops a part that is reached twice, through a child map and a graft, from
        // being listed twice.
        for (Object top : topLevel) open.push((ModelPart) top);
        while (!open.isEmpty()) {
            ModelPart p = open.pop();
            if (!seen.add(p)) continue;
            out.add(p);
            open.addAll(childMap(p).values());
            List<ModelPart> extra = grafts.isEmpty() ? null : grafts.get(p);
            if (extra != null) open.addAll(extra);
        }
        // A part reachable from no top-level is still included.
        for (Object p : all) if (seen.add((ModelPart) p)) out.add((ModelPart) p);
        // Every part of all appears exactly once; the walk-reached parts come first.
        return out;
    }

    /** Parts that were hidden when this info was built. */
    private final Set<ModelPart> hiddenAtFirst = Collections.newSetFromMap(new IdentityHashMap<>());

    @Override
    public int showLeftHidden() {
        // Uses the parts that were hidden when this info was built, not those hidden at call time.
        return PartStates.showAgain(liveParts(), hiddenAtFirst);
    }

    /**
     * True when a carved part stays covered: on armour models, or on humanoid models posed from
     * another model class.
     */
    public static boolean staysOverCarved(boolean armourModel, boolean humanoid, boolean sameClass, boolean carved) {
        // For example, a carved part on an armour model stays; on a humanoid model it stays only
        // when the source class differs; a part that is not carved never stays.
        return carved && (armourModel || humanoid && !sameClass);
    }

    /** Returns true if any part matched by path. */
    public boolean copyPoseFrom(ModelInfo source) { return copyPoseFrom(source, null); }

    /**
     * Copies the source's part poses by path; generated {@code part_} paths only match within the
     * same model class. With {@code sourceSaved}, parts left unmatched follow the nearest source
     * part (see {@link #followUnmatched}).
     */
    public boolean copyPoseFrom(ModelInfo source, @Nullable PartStates sourceSaved) {
        // State is saved before any part is overwritten, so the whole copy can be undone by a
        // restore.
        PoseRestore.saveOnce(this);
        // Exact class equality, so a subclass of the same model counts as a different class.
        boolean sameClass = source.entityModel.getClass() == entityModel.getClass();
        Map<String, Object> sourceParts = source.byPath();
        // Collected before the copies change the pose.
        Map<Object, Matrix4f> leads = sourceSaved == null ? null : unmatchedLeads(source, sameClass);
        boolean any = false;
        for (Map.Entry<String, Object> e : byPath().entrySet()) {
            // Generated part_ paths only match within the same class.
            if (!sameClass && e.getKey().contains("part_")) continue;
            // Paths are compared as whole strings, so "root/body/arm" only matches the same chain
            // of names in the source.
            Object from = sourceParts.get(e.getKey());
            if (from == null) continue;
            ((ModelPart) e.getValue()).copyFrom((ModelPart) from);
            // skipDraw is only ORed in below and never cleared here, and it is left alone when the
            // target part is itself in the source tree, as when both infos share parts.
            boolean stays = CorpseLooks.coversStay(
                    armour, entityModel instanceof HumanoidModel, sameClass,
                    VoxelDamage.carvedOnly(from),
                    VoxelDamage.followsCarved(from));
            // A hidden source part hides this one too, unless its cover stays.
            if (!source.owns(e.getValue()))
                ((ModelPart) e.getValue()).skipDraw |= ((ModelPart) from).skipDraw && !stays;
            any = true;
        }
        // Runs after all matched copies, so the matrices of leads' parents already reflect the
        // copied pose.
        if (leads != null && !leads.isEmpty()) followUnmatched(source, sourceSaved, leads);
        return any;
    }

    /**
     * Parts with no path match in the source whose parent did match (or that are top-level), with
     * their current model matrices.
     */
    private Map<Object, Matrix4f> unmatchedLeads(ModelInfo source, boolean sameClass) {
        // Matched uses the same part_ rule as copyPoseFrom, so both agree on what counts as a
        // match.
        Map<String, Object> sourceParts = source.byPath();
        Set<Object> matched = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Map.Entry<String, Object> e : byPath().entrySet())
            if ((sameClass || !e.getKey().contains("part_")) && sourceParts.containsKey(e.getKey()))
                matched.add(e.getValue());
        Map<Object, Matrix4f> out = new IdentityHashMap<>();
        // When every part matched there is nothing to follow, and the empty map skips
        // followUnmatched.
        if (matched.size() == all.size()) return out;

        for (Object p : all) {
            Object up = parent.get(p);
            // A lead is an unmatched part whose parent matched, or a top-level part; deeper
            // unmatched parts move with their lead through the hierarchy.
            if (matched.contains(p) || up != null && !matched.contains(up) || source.owns(p)) continue;
            Matrix4f m = modelMatrix(p, false, new Matrix4f());
            // Only finite matrices are kept, so a broken transform never feeds the follow maths.
            if (m.isFinite()) out.put(p, m);
        }
        return out;
    }

    /**
     * Moves each lead by the change, from saved to current pose, of the source part whose saved
     * centre is nearest to the lead's centre, within {@link #FOLLOW_REACH}.
     */
    private void followUnmatched(ModelInfo source, PartStates saved, Map<Object, Matrix4f> leads) {
        List<Object> candidates = new ArrayList<>();
        List<Vector3f> centres = new ArrayList<>();
        Matrix4f m = new Matrix4f();
        // Landmarks are visible source parts with cubes that are neither EMF-skipped nor
        // followers; their centres are measured at the saved pose, where leads were matched.
        for (Object s : source.all) {
            float[] b = source.bounds(s);
            // Hidden, EMF-skipped and follower parts are no landmarks.
            if (b == null || !((ModelPart) s).visible || source.skippedByEmf.contains(s)
                    || source.followerOf.containsKey(s)) continue;
            // Centre at the saved pose
            Vector3f c = source.savedMatrix(s, saved, m)
                    .transformPosition(new Vector3f(b[0] + b[3], b[1] + b[4], b[2] + b[5]).mul(0.5f));
            if (c.isFinite()) { candidates.add(s); centres.add(c); }
        }
        // Without landmarks no lead can follow anything, and leads keep their pose.
        if (candidates.isEmpty()) return;
        for (Map.Entry<Object, Matrix4f> e : leads.entrySet()) {
            Object lead = e.getKey();
            Vector3f at = centreOf(lead, e.getValue());
            if (at == null) continue;
            // Returns -1 when no landmark lies within FOLLOW_REACH, leaving that lead as it is.
            int i = nearest(at, centres, FOLLOW_REACH);
            if (i < 0) continue;
            Object s = candidates.get(i);
            // The source part's change from its saved to its current pose.
            Matrix4f delta = source.modelMatrix(s, false, new Matrix4f())
                    .mul(source.savedMatrix(s, saved, new Matrix4f()).invert());
            // A saved matrix that cannot be inverted makes delta non-finite, and that lead is
            // skipped.
            if (!delta.isFinite()) continue;
            Object up = parent.get(lead);
            // For a top-level lead, the hidden transform plays the parent's role, matching the
            // start of savedMatrix.
            Matrix4f above = up == null
                    ? hiddenTransform(lead, new Matrix4f()) : modelMatrix(up, false, new Matrix4f());
            // Solves for the local matrix that makes the lead's model matrix equal delta times its
            // matrix before the copy, so it moves rigidly with the landmark.
            Matrix4f local = above.invert().mul(delta).mul(e.getValue());
            if (local.isFinite()) writeLocal(lead, local);
        }
    }

    /** The centre of a part in model space - from its own cubes, or, for a part without cubes,
        from the first descendant that has some. */
    @Nullable
    private Vector3f centreOf(Object lead, Matrix4f leadModel) {
        // Cube bounds give the centre directly: the midpoint of min and max, in the part's own
        // space.
        float[] b = bounds(lead);
        if (b != null)
            return leadModel.transformPosition(new Vector3f(b[0] + b[3], b[1] + b[4], b[2] + b[5]).mul(0.5f));
        // Otherwise it searches all for a descendant with cubes and places that centre through the
        // lead's matrix from before the copy times the descendant's live offset under the lead.
        for (Object p : all) {
            float[] pb = bounds(p);
            if (pb == null || p == lead) continue;
            for (Object x = parent.get(p); x != null; x = parent.get(x)) {
                if (x != lead) continue;
                Matrix4f under = modelMatrix(lead, false, new Matrix4f()).invert()
                        .mul(modelMatrix(p, false, new Matrix4f()));
                return new Matrix4f(leadModel).mul(under)
                        .transformPosition(new Vector3f(pb[0] + pb[3], pb[1] + pb[4], pb[2] + pb[5]).mul(0.5f));
            }
        }
        // Null when neither the lead nor any descendant has cubes; the lead is then left alone.
        return null;
    }

    /** How far a lead's centre may be from a source part's centre to follow it. */
    static final float FOLLOW_REACH = 1.5f;

    /**
     * Compares squared distances, so reach 1.5 allows up to 2.25; the <= keeps the later index on
     * ties and lets a distance of exactly reach count; -1 means nothing in range.
     */
    static int nearest(Vector3f at, List<Vector3f> centres, float reach) {
        int best = -1;
        float bestD = reach * reach;
        for (int i = 0; i < centres.size(); i++) {
            float d = centres.get(i).distanceSquared(at);
            if (d <= bestD) { bestD = d; best = i; }
        }
        return best;
    }

    /**
     * The part of this model at the same full path as {@code sourcePart}. Paths containing
     * generated {@code part_} names only match within the same model class.
     */
    @Nullable
    public Object partOver(ModelInfo source, Object sourcePart) {
        // The path is built in the source's own names, for example "root/body/head", and then
        // looked up in this info's path index.
        String path = source.pathOf(sourcePart);
        if (source.entityModel.getClass() != entityModel.getClass() && path.contains("part_")) return null;
        return byPath().get(path);
    }

    /**
     * Prepends each ancestor's name, so a part named head under body under root gives
     * "root/body/head".
     */
    private String pathOf(Object p) {
        StringBuilder path = new StringBuilder(nameOf(p));
        for (Object x = parent.get(p); x != null; x = parent.get(x)) path.insert(0, nameOf(x) + "/");
        return path.toString();
    }

    /**
     * Built lazily and reset by graft; putIfAbsent keeps the first part in all order when two
     * parts share a path.
     */
    private Map<String, Object> byPath() {
        if (byPath == null) {
            Map<String, Object> map = new HashMap<>();
            for (Object p : all) {
                StringBuilder path = new StringBuilder(nameOf(p));
                for (Object x = parent.get(p); x != null; x = parent.get(x)) path.insert(0, nameOf(x) + "/");
                map.putIfAbsent(path.toString(), p);
            }
            byPath = map;
        }
        return byPath;
    }

    private Map<String, Object> byPath;

    /**
     * The part's model matrix built from the saved local transforms, falling back to the live
     * local transform for parts the saved state doesn't hold.
     */
    public Matrix4f savedMatrix(Object part, PartStates saved, Matrix4f dest) {
        // The chain runs from the part up to its top-level ancestor, whose hidden transform starts
        // the product before locals are multiplied in from the top down.
        List<Object> chain = new ArrayList<>();
        for (Object x = part; x != null; x = parent.get(x)) chain.add(x);
        hiddenTransform(chain.get(chain.size() - 1), dest);
        Matrix4f local = new Matrix4f();
        for (int i = chain.size() - 1; i >= 0; i--) {
            ModelPart x = (ModelPart) chain.get(i);
            int at = saved.indexOf(x);
            // A part missing from the saved state uses its live local, so grafts made after the
            // save still fit in.
            dest.mul(at < 0 ? localMatrix(x, local) : saved.local(at, local));
        }
        return dest;
    }

    @Override
    public Matrix4f bindLocal(Object part, Matrix4f dest) {
        // Uses the part's initial pose, not its current fields.
        return PoseMath.poseMatrix(((ModelPart) part).getInitialPose(), dest);
    }

    /** Whether the part is drawn in an ageable model's head group. */
    public boolean drawnWithHead(Object part) {
        return headGroup.contains(part);
    }

    @Override
    public boolean young() {
        return entityModel.young;
    }

    @Override
    public Matrix4f hiddenTransform(Object top, Matrix4f dest) {
        // A measured transform wins where there is one.
        Matrix4f measured = measuredHidden(top, young());
        // A measured transform is copied into dest and used in place of the computed one, whatever
        // the model kind.
        if (measured != null) return dest.set(measured);

        dest.identity();
        // Otherwise an ageable baby gets the model's head or body scaling and offset.
        if (ageable && young()) {
            AgeableListModelAccessor acc = (AgeableListModelAccessor) entityModel;
            if (headGroup.contains(top)) {
                // For example, a head scale of 2 with scaling on gives 1.5 / 2 = 0.75; offsets are
                // divided by 16, like cube bounds.
                if (acc.visceral$scaleHead()) dest.scale(1.5f / acc.visceral$babyHeadScale());
                dest.translate(0, acc.visceral$babyYHeadOffset() / 16f, acc.visceral$babyZHeadOffset() / 16f);
            } else {
                // Body parts get the inverse of the baby body scale and a vertical offset only,
                // with no z shift.
                dest.scale(1f / acc.visceral$babyBodyScale());
                dest.translate(0, acc.visceral$bodyYOffset() / 16f, 0);
            }
            return dest;
        }
        // Non-ageable or adult models get identity when nothing was measured.
        return dest;
    }

    /**
     * Reads every {@link ModelPart} field via {@link PartFields}, then drops any part that is a
     * descendant of another found part, so each part is reached only through its root.
     */
    private static Map<ModelPart, String> reflectParts(EntityModel<?> model) {
        // Read failures are reported through the callback and logged at debug level, once per
        // model class.
        Map<ModelPart, String> found = PartFields.collect(model, ModelPart.class, EntityModel.class,
                error -> { if (LOGGED.add(model.getClass()))
                    Visceral.LOGGER.debug("Visceral: cannot read model fields of {}: {}", model.getClass().getName(), error.toString()); });
        Set<ModelPart> nestedInOthers = Collections.newSetFromMap(new IdentityHashMap<>());
        // getAllParts yields the part itself too, which the x != other check leaves out, so a
        // field is never dropped for containing itself.
        for (ModelPart other : found.keySet()) other.getAllParts().forEach(x -> { if (x != other) nestedInOthers.add(x); });
        Map<ModelPart, String> result = new LinkedHashMap<>();
        // For example, fields body and arm, where arm is a child of body, leave only body;
        // LinkedHashMap keeps the order in which collect found them.
        for (Map.Entry<ModelPart, String> e : found.entrySet()) if (!nestedInOthers.contains(e.getKey())) result.put(e.getKey(), e.getValue());
        return result;
    }
}
