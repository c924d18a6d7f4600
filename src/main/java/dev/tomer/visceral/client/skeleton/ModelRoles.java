/*
 * Works out which role each part of a skeleton plays, and builds and caches that result per
 * skeleton. classify finds each part's rest matrix by chaining bindLocal down the parent links and
 * turns each part's bounds into a box in model space. It hands names, parent indexes and boxes to
 * PartClassifier, forces followers to ATTACHED, links loose tail segments with chainTails and
 * indexes the hang links into lists. Every public query goes through of, which fills CACHE lazily.
 * The cache is emptied whenever PoseModel caches reset or AdjustmentStore changes, since explicit
 * roles also steer tail chaining. Explicit roles need a prior bind call, because they are looked
 * up by entity type and part path.
 */
package dev.tomer.visceral.client.skeleton;

import dev.tomer.visceral.adapt.AdjustmentStore;
import dev.tomer.visceral.adapt.Adjustments;
import dev.tomer.visceral.adapt.PartClassifier;
import dev.tomer.visceral.adapt.PartRole;
import dev.tomer.visceral.combat.BodyPlan;
import dev.tomer.visceral.combat.BodyRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Facade over the role system: pairs each skeleton with the entity type whose model it renders and answers
 * {@link #role} — an explicitly set role first, then the geometric classification.
 */
public final class ModelRoles {

    /**
     * One skeleton's perceived structure: the parts in baked order, the classifier result, each part's index and
     * which parts hang from each part.
     */
    public record Classified(
            List<Object> parts,
            PartClassifier.Result result,
            Map<Object, Integer> index,
            Map<Object, List<Object>> hung) {

        /** The part's role; {@code null} if it isn't one of this skeleton's parts. */
        @Nullable
        public PartRole role(Object part) {
            // The index built in classify is an IdentityHashMap, so an equal but distinct part
            // object gets null.
            Integer i = index.get(part);
            return i == null ? null : result.role(i);
        }

        /** The part this one hangs from; {@code null} if it hangs from none or isn't one of the skeleton's. */
        @Nullable
        public Object hangsFrom(Object part) {
            Integer i = index.get(part);
            // Unknown parts map to -1, so they share the range check with parts that hang from
            // nothing.
            int j = i == null ? -1 : result.hangsFrom(i);
            return j >= 0 && j < parts.size() ? parts.get(j) : null;
        }

        /** The leg tops of each corner — empty unless the classification is cornered. */
        public Map<BodyPlan.Corner, List<Object>> cornerTops() {
            Map<BodyPlan.Corner, List<Object>> out = new EnumMap<>(BodyPlan.Corner.class);
            // When the plan is not cornered the scan is skipped, and callers get an empty but
            // mutable EnumMap.
            if (!result.cornered()) return out;

            for (int i = 0; i < parts.size(); i++) {
                BodyPlan.Corner c = result.corner(i);
                // Only leg tops count, and each corner's list keeps baked order, so two leg tops
                // on one corner appear in the order they sit in parts.
                if (c != null && result.legTop(i)) out.computeIfAbsent(c, key -> new ArrayList<>()).add(parts.get(i));
            }
            return out;
        }
    }

    /** The parts that hang from {@code part}; empty if none. */
    public static List<Object> hungBelow(PoseModel info, Object part) {
        // Non-empty results are the cached lists themselves, so changing one alters the cached
        // classification until the next clear.
        return of(info).hung().getOrDefault(part, List.of());
    }

    /** The part this one hangs from, or {@code null} if none. */
    @Nullable
    public static Object hangsFrom(PoseModel info, Object part) {
        return of(info).hangsFrom(part);
    }

    /**
     * Weak keys let a skeleton and its classification be collected together; the synchronized
     * wrapper makes each single get or put atomic.
     */
    private static final Map<PoseModel, Classified> CACHE = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Keyed weakly by skeleton like CACHE, so a binding never keeps a skeleton reachable.
     */
    private static final Map<PoseModel, EntityType<?>> TYPES = Collections.synchronizedMap(new WeakHashMap<>());

    /** How far a tail part's pivot may lie outside another tail part's box to be chained onto it. */
    static final float TAIL_REACH = 0.09375f;

    static {
        // Both hooks drop every cached classification, and the next call to of reclassifies from
        // scratch.
        PoseModel.registerCache(CACHE::clear);
        AdjustmentStore.onChange(CACHE::clear); // authority changed → recompute roles/plan/regions
    }

    private ModelRoles() {
    }

    /** Binds a skeleton to its entity type, enabling the authority-first accessors below. */
    public static void bind(PoseModel info, EntityType<?> type) {
        // The put is skipped when the same type is already bound, so repeated binding costs only a
        // lookup.
        if (TYPES.get(info) != type) TYPES.put(info, type);
    }

    /** The entity type a skeleton is bound to, or {@code null}. */
    @Nullable
    public static EntityType<?> typeOf(PoseModel info) {
        return TYPES.get(info);
    }

    /** The role classification for a skeleton, computed once and cached. */
    public static Classified of(PoseModel info) {
        // A cache miss runs the full classify pass; later calls return the same Classified until a
        // clear.
        Classified c = CACHE.get(info);
        if (c == null) {
            c = classify(info);
            CACHE.put(info, c);
        }
        return c;
    }

    /** The explicitly set role for a part, if the skeleton is bound and one is set. */
    @Nullable
    public static PartRole set(PoseModel info, Object part) {
        EntityType<?> type = TYPES.get(info);
        if (type == null) return null;
        // The lookup key is the slash path from pathOf, so renaming or reparenting an ancestor
        // changes which stored role applies.
        return AdjustmentStore.partRole(type, pathOf(info, part));
    }

    /** Whether any part role is explicitly set for the skeleton's bound type. */
    public static boolean anySet(PoseModel info) {
        EntityType<?> type = TYPES.get(info);
        return type != null && AdjustmentStore.anyPartRoles(type);
    }

    /**
     * The lower-case name of the first body region found on the part or, failing that, on what it hangs from
     * (else its parent), walking up; {@code null} if none is found.
     */
    @Nullable
    public static String regionOf(PoseModel info, Object part) {
        Object x = part;
        // The guard caps the walk at 32 steps, so a loop in hang or parent links ends with null.
        for (int guard = 0; x != null && guard < 32; guard++) {
            BodyRegion r = role(info, x).region();
            if (r != null) return r.name().toLowerCase(Locale.ROOT);
            Object hung = hangsFrom(info, x);
            // Hang links win over parents, so a chained tail segment takes its region from the
            // tail it was linked onto, not from its model parent.
            x = hung != null ? hung : info.parent.get(x);
        }
        return null;
    }

    /** The single true role query: explicit authority if set, else the geometric inference. */
    public static PartRole role(PoseModel info, Object part) {
        PartRole set = set(info, part);
        // When an explicit role exists the inference is passed as null and of is never called, so
        // a set role never triggers classification.
        return Adjustments.roleOf(set, set != null ? null : of(info).role(part));
    }

    public static BodyPlan plan(PoseModel info) {
        // Triggers classification on first use, like every other query that goes through of.
        return of(info).result().plan();
    }

    /** The "parent/child" path for a part (leaf last). */
    public static String pathOf(PoseModel info, Object part) {
        StringBuilder path = new StringBuilder(BakedPartNames.nameOf(info, part));

        // Walks to the root prepending each ancestor, so a part named tail2 under tail1 under body
        // yields body/tail1/tail2.
        for (Object x = info.parent.get(part); x != null; x = info.parent.get(x)) {
            path.insert(0, BakedPartNames.nameOf(info, x) + "/");
        }
        return path.toString();
    }

    /** Maps a classifier role onto the {@link Bone.Role} family used for posing. */
    public static Bone.Role boneRole(PartRole r) {
        // The switch is exhaustive with no default, so adding a PartRole constant fails to compile
        // until it is mapped here.
        return switch (r) {
            case HEAD -> Bone.Role.HEAD;
            case TORSO -> Bone.Role.TORSO;
            case LEFT_ARM, RIGHT_ARM -> Bone.Role.ARM;
            case LEFT_LEG, RIGHT_LEG -> Bone.Role.LEG;
            case TAIL -> Bone.Role.TAIL;
            case WING -> Bone.Role.WING;
            case ATTACHED, IGNORE -> Bone.Role.SMALL;
        };
    }

    private static Classified classify(PoseModel info) {
        // Part i of parts is also part i of shapes and of every array in the classifier result;
        // all later lookups rely on this single numbering.
        List<Object> parts = new ArrayList<>(info.all);
        Map<Object, Integer> index = new IdentityHashMap<>();

        for (int i = 0; i < parts.size(); i++) index.put(parts.get(i), i);

        // Rest pose of each part, shared with chainTails.
        Map<Object, Matrix4f> rest = new IdentityHashMap<>();
        List<PartClassifier.Part> shapes = new ArrayList<>(parts.size());
        float flip = info.yUp() ? -1.0f : 1.0f;
        for (Object p : parts) {
            Object parent = info.parent.get(p);
            // A part's rest matrix is its parent's rest times its own bind-local transform; a
            // parent not yet visited (listed after its child) counts as the identity, so results
            // need parents before children in info.all.
            Matrix4f m = parent != null && rest.containsKey(parent) ? new Matrix4f(rest.get(parent)) : new Matrix4f();
            rest.put(p, m.mul(info.bindLocal(p, new Matrix4f())));
            // Followers get no box.
            float[] b = info.followerOf.containsKey(p) ? null : info.bounds(p);
            float[] box = null;
            // b holds min x, y, z then max x, y, z, the same layout as the box built here and as
            // outside expects.
            if (b != null) {
                // Box around the part's eight transformed corners, with x and y flipped for y-up models.
                box = new float[]{Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                                  -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
                Vector3f c = new Vector3f();

                for (int k = 0; k < 8; k++) {
                    // The bits of k pick min or max per axis: k = 5 (binary 101) takes max x b[3],
                    // min y b[1] and max z b[5], so k from 0 to 7 visits all eight corners.
                    c.set((k & 1) == 0 ? b[0] : b[3], (k & 2) == 0 ? b[1] : b[4], (k & 4) == 0 ? b[2] : b[5]);
                    m.transformPosition(c);
                    c.mul(flip, flip, 1f);

                    for (int axis = 0; axis < 3; axis++) {
                        box[axis] = Math.min(box[axis], c.get(axis));
                        box[axis + 3] = Math.max(box[axis + 3], c.get(axis));
                    }
                }
            }
            // A parent that is missing from parts becomes -1 and is treated as a root.
            shapes.add(new PartClassifier.Part(BakedPartNames.nameOf(info, p),
                    parent == null ? -1 : index.getOrDefault(parent, -1), box));
        }
        PartClassifier.Result result = PartClassifier.classify(shapes);

        // Followers always classify ATTACHED.
        for (Object p : info.followerOf.keySet()) {
            Integer i = index.get(p);
            if (i != null) result.roles()[i] = PartRole.ATTACHED;
        }
        // Must run before the hang lists below are built, since they read result.hangsFrom.
        chainTails(info, parts, index, rest, result);

        // List each part under the part it hangs from.
        Map<Object, List<Object>> hung = new IdentityHashMap<>();

        for (int i = 0; i < parts.size(); i++) {
            // Parts that hang from nothing are listed nowhere; parts that nothing hangs from never
            // appear as keys.
            int j = result.hangsFrom(i);
            if (j >= 0 && j < parts.size()) hung.computeIfAbsent(parts.get(j), key -> new ArrayList<>()).add(parts.get(i));
        }
        return new Classified(parts, result, index, hung);
    }

    /**
     * Links tail parts that hang from nothing and whose parent isn't a tail to the nearest other tail part whose box
     * lies within {@link #TAIL_REACH} of their pivot, so separate tail segments form one chain.
     */
    static void chainTails(PoseModel info, List<Object> parts, Map<Object, Integer> index,
            Map<Object, Matrix4f> rest, PartClassifier.Result result) {
        int n = parts.size();
        // Links are written into this array as they are chosen, so a link made for an earlier i is
        // already followed by hangsOn when later parts are tested.
        int[] from = result.hangsFrom();
        Vector3f pivot = new Vector3f();
        Vector3f local = new Vector3f();
        Matrix4f inv = new Matrix4f();

        for (int i = 0; i < n; i++) {
            Object p = parts.get(i);
            // Only tail parts with bounds and no existing hang link look for a target; links the
            // classifier made are kept.
            if (from[i] >= 0 || !tail(info, p, result.role(i)) || info.bounds(p) == null) continue;
            Object up = info.parent.get(p);
            // A tail part whose parent is also a tail is left alone, so only the top segment of
            // each separately parented tail is linked.
            if (up != null && tail(info, up, roleAt(result, index, up))) continue;

            // The pivot is moved into model space once; each candidate then pulls it back into its
            // own local space.
            rest.get(p).transformPosition(info.pivot(p, pivot));
            int best = -1;
            // Starting at TAIL_REACH means only gaps strictly below it win: a gap of 0.05
            // qualifies, 0.1 does not, and ties keep the earlier candidate.
            float bestGap = TAIL_REACH;

            for (int j = 0; j < n; j++) {
                Object q = parts.get(j);
                float[] b = j != i ? info.bounds(q) : null;
                if (b == null || !tail(info, q, result.role(j))) continue;
                // Skips candidates in the same parent subtree either way, and candidates that
                // already hang on this part through links or parents, since linking to them would
                // form a cycle.
                if (under(info, p, q) || under(info, q, p) || hangsOn(parts, from, info, j, i)) continue;

                Matrix4f m = rest.get(q);
                // A near-zero determinant means a collapsed transform, such as a zero scale, that
                // cannot be inverted to measure the gap.
                if (Math.abs(m.determinant()) < 1e-12f) continue;

                // invert writes into inv and leaves m as q's rest matrix, which the back test
                // below still needs.
                float gap = outside(b, m.invert(inv).transformPosition(pivot, local));
                // The candidate's pivot, seen from this part, must lie outside this part's box.
                Vector3f back = rest.get(p).invert(new Matrix4f()).transformPosition(m.transformPosition(info.pivot(q, new Vector3f())));

                // The back test rejects a candidate whose own pivot lies within 0.001 of this
                // part's box, so a part never links onto something sitting inside it.
                if (gap < bestGap && outside(info.bounds(p), back) > 0.001f) {
                    bestGap = gap;
                    best = j;
                }
            }
            // Left unchanged when no tail lies within reach.
            if (best >= 0) from[i] = best;
        }
    }

    /**
     * Reads the raw classifier role, since no Classified exists yet while chainTails runs.
     */
    @Nullable
    private static PartRole roleAt(PartClassifier.Result result, Map<Object, Integer> index, Object part) {
        Integer i = index.get(part);
        return i == null ? null : result.role(i);
    }

    /**
     * An explicit role decides outright, even a non-tail one; otherwise a classified TAIL, or a
     * name that Bone.Role.fromName maps to TAIL, is enough.
     */
    private static boolean tail(PoseModel info, Object part, @Nullable PartRole found) {
        PartRole set = set(info, part);
        if (set != null) return set == PartRole.TAIL;
        return found == PartRole.TAIL || Bone.Role.fromName(BakedPartNames.nameOf(info, part)) == Bone.Role.TAIL;
    }

    /**
     * True only for strict ancestors through parent links; a part is never under itself.
     */
    private static boolean under(PoseModel info, Object part, Object group) {
        for (Object x = info.parent.get(part); x != null; x = info.parent.get(x)) {
            if (x == group) return true;
        }
        return false;
    }

    /**
     * Walks up from part j, following hang links where present and parents otherwise, and is true
     * if it reaches part i; after 64 steps it gives up and returns false.
     */
    private static boolean hangsOn(List<Object> parts, int[] from, PoseModel info, int j, int i) {
        Object target = parts.get(i);
        Object x = parts.get(j);

        for (int guard = 0; x != null && guard < 64; guard++) {
            if (x == target) return true;
            // indexOf scans the list with equals, so each step costs linear time in the part
            // count.
            int k = parts.indexOf(x);
            x = k >= 0 && from[k] >= 0 ? parts.get(from[k]) : info.parent.get(x);
        }
        return false;
    }

    /** Distance from {@code p} to a 6-float box (0 inside). */
    private static float outside(float[] b, Vector3f p) {
        // Example: a box spanning 0 to 1 on each axis and the point (1.3, 0.5, -0.4) give dx 0.3,
        // dy 0 and dz 0.4, so the distance is 0.5.
        float dx = Math.max(Math.max(b[0] - p.x, p.x - b[3]), 0f);
        float dy = Math.max(Math.max(b[1] - p.y, p.y - b[4]), 0f);
        float dz = Math.max(Math.max(b[2] - p.z, p.z - b[5]), 0f);
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * The entity type's registry id as a string, or unknown:unknown when the registry has no key
     * for it.
     */
    public static String idOf(EntityType<?> type) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        return id == null ? "unknown:unknown" : id.toString();
    }
}
