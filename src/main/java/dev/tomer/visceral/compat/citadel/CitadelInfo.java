/*
 * Reads a box-based entity model's part tree by reflection and presents it as a PoseModel. Field
 * handles are resolved once per part class and cached. The constructor finds the top parts, drops
 * tops that duplicate another part, names the parts and records each part's first pose. of()
 * builds one info per model and caches it, and a class that fails once is never retried; a weak
 * part-to-info map lets ownerOf find the info from a bare part. Poses move between matrices and
 * the rotation point, angle and scale fields, and hiding a part benches its cube list.
 */
package dev.tomer.visceral.compat.citadel;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.client.PoseMath;
import dev.tomer.visceral.client.PoseRestore;
import dev.tomer.visceral.client.skeleton.CubeGeo;
import dev.tomer.visceral.client.skeleton.ModelSlots;
import dev.tomer.visceral.client.skeleton.PartFields;
import dev.tomer.visceral.client.skeleton.PoseModel;
import dev.tomer.visceral.platform.client.Gfx;

import it.unimi.dsi.fastutil.objects.ObjectList;
import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.model.EntityModel;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The box-model half of {@link BoxModels}: the box tree read reflectively through its part
 * fields, with poses read from and written to the rotation point, angle and scale fields.
 *
 * <p>A missing required field fails the model type, which then gets the simple body.</p>
 */
public final class CitadelInfo extends PoseModel {
    /** Resolved field handles for one part class, cached through a {@link ClassValue}. */
    private record Box(Field px, Field py, Field pz, Field rx, Field ry, Field rz, Field show,
                       Field cubes, Field children,
                       @Nullable Field sx, @Nullable Field sy, @Nullable Field sz,
                       @Nullable Field scaleChildren,
                       /* The rest pose (the default fields), where the class has them. */
                       @Nullable Field dpx, @Nullable Field dpy, @Nullable Field dpz,
                       @Nullable Field drx, @Nullable Field dry, @Nullable Field drz,
                       /* The box's own name, and a flag that hides the box by itself. */
                       @Nullable Field name,
                       @Nullable Field selfHidden) {}

    /** The flag field only when it is a boolean — a same-named field of another type is ignored. */
    @Nullable
    private static Field bool(@Nullable Field f) {
        // getBoolean on a non-boolean field throws IllegalArgumentException, so filtering the
        // field here keeps isShown and the other flag readers from failing later.
        return f != null && f.getType() == boolean.class ? f : null;
    }

    private final Class<?> partClass;
    /** Whether the top boxes were derived from the tree rather than listed by {@code parts()}. */
    private boolean topsGuessed;
    /** Cube → the part holding it, built on the first copy lookup. */
    @Nullable
    private Map<Object, Object> cubeOwners;

    /**
     * Any exception thrown here reaches of(), which marks the whole model class as failed. The
     * order matters: copies are dropped before the tops are named, and firstSeen is filled last,
     * so the recorded poses match the final part list.
     */
    private CitadelInfo(EntityModel<?> model) throws ReflectiveOperationException {
        super(model);
        // BoxModels decides which class counts as a part for this model; a null answer aborts with
        // a checked exception so that of() records the failure.
        Class<?> boxes = BoxModels.partClass(model.getClass());
        if (boxes == null)
            throw new ClassNotFoundException("no boxes in " + model.getClass().getName());
        this.partClass = boxes;

        // Every part the model's fields hold, with the field names.
        Map<?, String> fields = PartFields.collect(model, boxes, EntityModel.class, fail -> {});

        // The top boxes: the `parts()` entries, or, when it lists none, the collected parts that
        // are no other collected part's descendant.
        Method parts = findMethod(model.getClass(), "parts");
        // A parts() result that is not iterable is skipped. Entries of other types are ignored,
        // and the contains check keeps duplicate entries out.
        if (parts != null && parts.invoke(model) instanceof Iterable<?> roots)
            for (Object p : roots)
                if (boxes.isInstance(p) && !topLevel.contains(p))
                    topLevel.add(p);
        // Recorded before the fallback fills topLevel, so isShown can later tell whether the tops
        // were inferred.
        topsGuessed = topLevel.isEmpty();
        if (topLevel.isEmpty()) {
            // An identity set, because parts are compared by reference. A part is a top when no
            // collected part lists it below. For example, fields holding body, head (a child of
            // body) and tail (a child of body) leave only body as a top.
            Set<Object> nested = Collections.newSetFromMap(new IdentityHashMap<>());
            for (Object p : fields.keySet()) collectDescendants(p, nested);
            for (Object p : fields.keySet())
                if (!nested.contains(p)) topLevel.add(p);
        }

        // Tops that only reuse another part's cubes are copies, not anatomy:
        dropCopies();

        // Box names first; field names fill the rest:
        for (Object top : topLevel) nameAll(top);
        // putIfAbsent keeps the box name that nameAll set over the field name for the same part.
        for (var e : fields.entrySet()) names.putIfAbsent(e.getKey(), e.getValue());
        index();

        for (Object p : all) {
            // This captured pose is bindLocal's fallback rest pose when the default fields are
            // absent or all zero.
            firstSeen.put(p, readPose(p));
            // The map has weak keys and weak values, so this lookup keeps neither the part nor
            // this info alive.
            OWNERS.put(p, new WeakReference<>(this));
        }
    }

    /**
     * Both caches are touched only inside class-synchronized code, so the unsynchronized
     * WeakHashMap set below is never used concurrently.
     */
    private static final ModelSlots<CitadelInfo> CACHE = new ModelSlots<>();
    /**
     * The set is keyed by model class, so every model of a failed class gets null without a second
     * attempt; weak keys avoid pinning the class.
     */
    private static final Set<Class<?>> FAILED =
            Collections.newSetFromMap(new WeakHashMap<>());

    public static boolean isCitadel(Object model) {
        return BoxModels.isBoxModel(model);
    }

    /**
     * The info whose tree contains this box, found by the box itself rather than by the model in
     * hand. Null for a box no readable model owns.
     */
    @Nullable
    public static synchronized CitadelInfo ownerOf(Object box) {
        // Fast path: an info that recorded this part in its constructor and is still reachable.
        WeakReference<CitadelInfo> known = OWNERS.get(box);
        CitadelInfo info = known == null ? null : known.get();
        if (info != null) return info;
        // Otherwise the part's model is found through BoxModels and its info is built or fetched.
        // The final owns check rejects a part that the model holds outside its tree, such as a
        // copy.
        EntityModel<?> model = BoxModels.modelOf(box);
        if (model == null || !BoxModels.isBoxModel(model)) return null;
        info = of(model);
        return info != null && info.owns(box) ? info : null;
    }

    /** Part → the info whose tree holds it. */
    private static final java.util.Map<Object, WeakReference<CitadelInfo>> OWNERS =
            Collections.synchronizedMap(new java.util.WeakHashMap<>());

    @Nullable
    public static synchronized CitadelInfo of(EntityModel<?> model) {
        // of() and ownerOf both lock on the class, so two threads never build infos for the same
        // model at the same time.
        CitadelInfo info = CACHE.get(model);
        // A cached info is returned as is, and a class in FAILED returns null without retrying.
        if (info != null || FAILED.contains(model.getClass())) return info;
        try {
            info = new CitadelInfo(model);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // RuntimeException covers need()'s IllegalStateException and a failing parts() call,
            // and LinkageError covers classes that cannot be loaded during reflection; the whole
            // class is marked, not only this instance.
            FAILED.add(model.getClass());
            Visceral.LOGGER.warn(
                    "Visceral: cannot read the box model {}; its mobs get the simple body",
                    model.getClass().getName(), e);
            return null;
        }
        CACHE.put(model, info);
        return info;
    }

    static {
        // Both maps are cleared under the same class lock that of() and ownerOf use. FAILED is
        // left alone, so a failed class stays failed after a clear.
        registerCache(() -> {
            synchronized (CitadelInfo.class) {
                CACHE.clear();
                OWNERS.clear();
            }
        });
    }

    /** Names each part in the tree by its box name, where it has a non-blank one. */
    private void nameAll(Object part) {
        // Names are given top-down with putIfAbsent, so a part reached by two paths keeps the
        // first name it got.
        Field name = box(part).name();
        if (name != null && get(name, part) instanceof String s && !s.isBlank())
            names.putIfAbsent(part, s);
        for (Object c : children(part)) nameAll(c);
    }

    /** Every part below {@code part}, through the children lists. */
    private void collectDescendants(Object part, Set<Object> out) {
        // out.add doubles as the visited check, so a part reachable by two paths, or through a
        // cycle in the children lists, is walked only once.
        for (Object c : children(part))
            if (out.add(c)) collectDescendants(c, out);
    }

    /**
     * Drops the tops whose cubes all belong to one other part below the tops: such a top is the
     * same limb seen twice.
     */
    private void dropCopies() {
        // With a single top there is nothing for it to be a copy of.
        if (topLevel.size() < 2) return;
        Map<Object, Object> cubeOwner = new IdentityHashMap<>();
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // Only the tops' descendants are collected, not the tops themselves, so a cube can only
        // map to a part below some top; the first part to claim a cube keeps it.
        for (Object top : topLevel)
            for (Object c : children(top)) collectCubes(c, cubeOwner, seen);
        // Example: tops A and B, where B's cube list holds exactly the cubes of A's child arm.
        // originalBy(B) returns arm, which is not B, so B is dropped and A stays.
        topLevel.removeIf(top -> {
            Object original = originalBy(top, cubeOwner);
            return original != null && original != top;
        });
    }

    private void collectCubes(Object part, Map<Object, Object> out, Set<Object> seen) {
        // Guards against shared subtrees and cycles in the children lists.
        if (!seen.add(part)) return;
        if (get(box(part).cubes(), part) instanceof Iterable<?> cubes)
            for (Object cube : cubes) out.putIfAbsent(cube, part);
        for (Object c : children(part)) collectCubes(c, out, seen);
    }

    /**
     * The one other part that holds all of {@code top}'s cubes, by identity, or null.
     */
    @Nullable
    private Object originalBy(Object top, Map<Object, Object> cubeOwner) {
        // A part whose cube field does not hold an Iterable is never a copy.
        if (!(get(box(top).cubes(), top) instanceof Iterable<?> cubes)) return null;
        Object owner = null;
        for (Object cube : cubes) {
            Object o = cubeOwner.get(cube);
            // The search fails on a cube no other part owns, on a cube owned by the part itself,
            // or on cubes split across two owners. An empty cube list leaves owner null, so a box
            // with no cubes is never a copy.
            if (o == null || o == top || (owner != null && owner != o)) return null;
            owner = o;
        }
        return owner;
    }

    // ── Copies: boxes outside the tree that draw the cubes of a part in it.

    /** Copy box → the part whose cubes it draws. */
    private final Map<Object, Object> copies = new IdentityHashMap<>();
    /** Boxes found to be no copy. */
    private final Set<Object> notCopies =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /** Parts of the tree drawn through a copy. */
    private final Set<Object> drawnByCopy =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * The part of this tree whose cubes the given box draws, for a box outside the tree whose
     * cubes all belong to one part; null for parts of the tree and for boxes that are no copy.
     */
    @Nullable
    public Object originalOf(Object part) {
        // Parts of the tree are never copies, and known negatives are answered without rescanning.
        if (owns(part) || notCopies.contains(part)) return null;
        Object original = copies.get(part);
        if (original == null) {
            // cubeOwners is built on the first lookup and never rebuilt afterwards, so cubes added
            // to the tree later are not matched.
            if (cubeOwners == null) {
                // Every cube's home, resolved once (hidden parts count with their benched cubes).
                Map<Object, Object> map = new IdentityHashMap<>();
                for (Object p : all) {
                    // A hidden part's field holds an empty list while its cubes are benched, so
                    // reading the benched list keeps those cubes owned.
                    Object kept = hiddenCubes.containsKey(p) ? hiddenCubes.get(p)
                            : get(box(p).cubes(), p);
                    if (kept instanceof Iterable<?> cubes)
                        for (Object cube : cubes) map.putIfAbsent(cube, p);
                }
                cubeOwners = map;
            }
            original = originalBy(part, cubeOwners);
            if (original == null) {
                // Bounded, so boxes seen once don't grow the negatives forever.
                if (notCopies.size() > 4096) notCopies.clear();
                notCopies.add(part);
                return null;
            }
            copies.put(part, original);
        }
        // Marked on every successful lookup. Nothing here ever unmarks a part, so once drawn
        // through a copy it keeps passing isShown's showModel check.
        drawnByCopy.add(original);
        return original;
    }

    /** Whether this part is drawn through a copy. */
    public boolean drawnByCopy(Object part) {
        return drawnByCopy.contains(part);
    }

    /**
     * Sets a part's {@code showModel} back to true, so its children stay shown through
     * {@link #isShown}'s ancestor walk.
     */
    public void showForCopy(Object part) {
        Field show = box(part).show();
        // When the flag is already on, nothing is saved or written.
        if (getB(show, part, true)) return;
        // The saveOnce call comes before the write, as it does in every other mutator of this
        // class.
        PoseRestore.saveOnce(this);
        try {
            show.setBoolean(part, true);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // ── Draw-time placement: parts are moved at draw so their drawn transform matches a target.

    /** Part → target transform for the next draw, or null when none is armed. */
    @Nullable
    private Map<Object, Matrix4f> drawTargets;

    /** Copies the targets for the parts this info owns, ready for the next draw. */
    public void setDrawTargets(Map<Object, Matrix4f> actual) {
        // The matrices are copied, so later changes to the caller's matrices do not move the
        // targets. Entries for parts of other infos are skipped.
        Map<Object, Matrix4f> t = new IdentityHashMap<>();
        for (Map.Entry<Object, Matrix4f> e : actual.entrySet()) {
            if (!owns(e.getKey())) continue;
            t.put(e.getKey(), new Matrix4f(e.getValue()));
        }
        // An empty result disarms placement, so placesAtDraw reports false.
        drawTargets = t.isEmpty() ? null : t;
    }

    /** Whether a placement is armed. */
    public boolean placesAtDraw() {
        return drawTargets != null;
    }

    /**
     * Writes {@code part}'s local pose so that, drawn under {@code actual}, it lands on its
     * target; parts without a target are left alone.
     */
    public void placeAtDraw(Object part, Matrix4f actual) {
        Map<Object, Matrix4f> targets = drawTargets;
        Matrix4f target = targets == null ? null : targets.get(part);
        if (target == null) return;
        // BoxDrawMath.localAt may return null, and the part then keeps its current pose.
        Matrix4f local = BoxDrawMath.localAt(actual, target);
        if (local != null) writeLocal(part, local);
    }

    /** Copies the pose, hidden parts and draw targets from another info of the same model class. */
    public boolean copyPoseFrom(CitadelInfo source) {
        // Parts are matched by their index in all, so both trees must have the same model class
        // and the same size. On a mismatch the method returns false and writes nothing.
        if (source == this || source.model.getClass() != model.getClass()
                || source.all.size() != all.size()) return false;
        PoseRestore.saveOnce(this);
        Map<Object, Matrix4f> targets = source.drawTargets;
        Map<Object, Matrix4f> mine = targets == null ? null : new IdentityHashMap<>();
        for (int i = 0; i < all.size(); i++) {
            Object to = all.get(i);
            Object from = source.all.get(i);
            // The source pose is read from the live fields; scale fields missing on the class are
            // skipped by setF.
            float[] pose = readPose(from);
            Box b = box(to);
            setF(b.px(), to, pose[0]); setF(b.py(), to, pose[1]); setF(b.pz(), to, pose[2]);
            setF(b.rx(), to, pose[3]); setF(b.ry(), to, pose[4]); setF(b.rz(), to, pose[5]);
            setF(b.sx(), to, pose[6]); setF(b.sy(), to, pose[7]); setF(b.sz(), to, pose[8]);
            // Only hiding is carried over: a part hidden here but shown in the source stays
            // hidden.
            if (source.hiddenCubes.containsKey(from)) setShown(to, false);
            Matrix4f t = targets == null ? null : targets.get(from);
            // The source's matrix objects are shared rather than copied, unlike in setDrawTargets.
            if (t != null) mine.put(to, t);
        }
        drawTargets = mine == null || mine.isEmpty() ? null : mine;
        return true;
    }

    // ── field access ────────────────────────────────────────────────────────

    private static final ClassValue<Box> BOXES = new ClassValue<>() {
        @Override protected Box computeValue(Class<?> type) {
            // A missing required field throws from need(). The exception escapes box() during
            // construction and fails the model class in of().
            Field px = need(type, "rotationPointX"), py = need(type, "rotationPointY"),
                    pz = need(type, "rotationPointZ"),
                    rx = need(type, "rotateAngleX"), ry = need(type, "rotateAngleY"),
                    rz = need(type, "rotateAngleZ");
            return new Box(px, py, pz, rx, ry, rz, need(type, "showModel"),
                    need(type, "cubeList"), need(type, "childModels"),
                    find(type, "scaleX"), find(type, "scaleY"), find(type, "scaleZ"),
                    find(type, "scaleChildren"),
                    find(type, "defaultPositionX"), find(type, "defaultPositionY"),
                    find(type, "defaultPositionZ"),
                    find(type, "defaultRotationX"), find(type, "defaultRotationY"),
                    find(type, "defaultRotationZ"),
                    find(type, "boxName"), bool(find(type, "isHidden")));
        }
    };

    /** The six corner fields of a cube class, or an empty array when any is missing. */
    private static final ClassValue<Field[]> CUBES = new ClassValue<>() {
        private static final String[] NAMES = {"posX1", "posY1", "posZ1", "posX2", "posY2", "posZ2"};

        @Override protected Field[] computeValue(Class<?> type) {
            Field[] out = new Field[6];
            for (int i = 0; i < out.length; i++) {
                out[i] = find(type, NAMES[i]);
                // A class missing any corner yields an empty array, which modelBounds checks by
                // length to skip such cubes.
                if (out[i] == null) return new Field[0];
            }
            return out;
        }
    };

    private static Box box(Object part) { return BOXES.get(part.getClass()); }

    private static Field need(Class<?> type, String name) {
        Field f = find(type, name);
        if (f == null)
            throw new IllegalStateException("no field " + name + " on " + type.getName());
        return f;
    }

    @Nullable
    private static Field find(Class<?> type, String name) {
        // Superclasses are searched so that inherited private fields are found. The most derived
        // declaration wins, and setAccessible lets later reads reach private fields.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {}
        }
        return null;
    }

    /** A no-arg, non-bridge method by name, walking the class hierarchy. */
    @Nullable
    private static Method findMethod(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Bridge methods are skipped so the real declaration of a covariant override is
                // found; the first match from the most derived class wins.
                if (m.getName().equals(name) && m.getParameterCount() == 0
                        && !m.isBridge()) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        return null;
    }

    @Nullable
    private static Object get(Field f, Object owner) {
        try {
            // Fields are made accessible when resolved, so access failures are wrapped as
            // unchecked exceptions.
            return f.get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static float getF(@Nullable Field f, Object owner, float fallback) {
        // An absent optional field reads as the fallback: 0 for positions and angles, 1 for
        // scales, so a class without scale fields behaves as unscaled.
        if (f == null) return fallback;
        try {
            return f.getFloat(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setF(@Nullable Field f, Object owner, float v) {
        // A write to an absent optional field is dropped.
        if (f == null) return;
        try {
            f.setFloat(owner, v);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object owner, @Nullable Object v) {
        try {
            f.set(owner, v);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean getB(@Nullable Field f, Object owner, boolean fallback) {
        if (f == null) return fallback;
        try {
            return f.getBoolean(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Position, rotation and scale of a part, nine floats. */
    private static float[] readPose(Object part) {
        Box b = box(part);
        // Indices 0 to 2 hold the rotation point, 3 to 5 the angles and 6 to 8 the scale. compose,
        // copyPoseFrom, saveState and restoreState all rely on this order.
        return new float[] {
                getF(b.px(), part, 0), getF(b.py(), part, 0), getF(b.pz(), part, 0),
                getF(b.rx(), part, 0), getF(b.ry(), part, 0), getF(b.rz(), part, 0),
                getF(b.sx(), part, 1), getF(b.sy(), part, 1), getF(b.sz(), part, 1)
        };
    }

    // ── PoseModel ───────────────────────────────────────────────────────────

    @Override public List<?> children(Object part) {
        // A copy is returned, so callers can iterate while the model edits its own list. A field
        // that does not hold a List gives no children.
        return get(box(part).children(), part) instanceof List<?> list ? new ArrayList<>(list) : List.of();
    }

    /**
     * A part is shown unless its cubes are benched, it hides itself, or it or an ancestor has
     * {@code showModel} off without being drawn through a copy.
     */
    @Override public boolean isShown(Object part) {
        if (hiddenCubes.containsKey(part)) return false; // cubes benched
        if (getB(box(part).selfHidden(), part, false)) return false; // hidden by its own flag
        // top ends as the outermost ancestor reached by the parent walk. The final check uses it
        // when the tops were guessed.
        Object top = part;
        for (Object x = part; x != null; x = parent.get(x)) {
            if (!getB(box(x).show(), x, true) && !drawnByCopy.contains(x)) return false;
            top = x;
        }
        // With guessed tops and measured hide data, the top must have a measurement.
        return !topsGuessed || !hiddenMeasured(young()) || measuredHidden(top, young()) != null;
    }

    @Override
    @Nullable
    protected float[] modelBounds(Object part) {
        // The part's cube footprint in block units, benched cubes included; null when no cube has size.
        if (boundsCache.containsKey(part)) return boundsCache.get(part);
        Object cubes = hiddenCubes.containsKey(part) ? hiddenCubes.get(part) : get(box(part).cubes(), part);
        float[] b = null;
        if (cubes instanceof Iterable<?> list) {
            for (Object cube : list) {
                // Null cubes, and cubes whose class lacks any of the six corner fields, are
                // skipped.
                Field[] f = cube == null ? new Field[0] : CUBES.get(cube.getClass());
                if (f.length != 6) continue;
                // Cubes that CitadelCubes judges point-like from their corner differences add
                // nothing to the footprint.
                if (CitadelCubes.pointLike(
                        getF(f[3], cube, 0) - getF(f[0], cube, 0),
                        getF(f[4], cube, 0) - getF(f[1], cube, 0),
                        getF(f[5], cube, 0) - getF(f[2], cube, 0))) continue;

                // The box starts inverted, so the first sized cube sets it outright.
                if (b == null) b = new float[] {
                        Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                        -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE
                };
                for (int i = 0; i < 3; i++) {
                    // Corners are in model units and are divided by 16 to get blocks; min and max
                    // let either corner be the larger. Example: posX1 = -4 and posX2 = 4 give x
                    // from -0.25 to 0.25.
                    float a = getF(f[i], cube, 0) / 16f;
                    float c = getF(f[i + 3], cube, 0) / 16f;
                    b[i] = Math.min(b[i], Math.min(a, c));
                    b[i + 3] = Math.max(b[i + 3], Math.max(a, c));
                }
            }
        }
        boundsCache.put(part, b);
        return b;
    }

    @Override protected List<CubeGeo> modelCubes(Object part) {
        // A young model reports no cubes until its hidden state is known.
        if (young() && !hiddenKnown()) return List.of();
        return CitadelCubes.of(hiddenCubes.containsKey(part) ? hiddenCubes.get(part) : get(box(part).cubes(), part));
    }

    @Override public boolean young() {
        return Gfx.young(model);
    }

    /** For young models, known only once the drawn scales have been seen. */
    @Override public boolean hiddenKnown() {
        // A young model also needs at least one drawn scale recorded by noteDrawnScale.
        return super.hiddenKnown() && (!young() || youngScalesSeen);
    }

    public boolean owns(Object part) {
        return parent.containsKey(part);
    }

    /** Records each part's scale as posed, before the draw. */
    public void notePosedScales() {
        // Must run before the draw, so that noteDrawnScale has a posed value to compare against;
        // parts without one are ignored there.
        posedScales.clear();
        for (Object p : all) posedScales.put(p, rawScale(p));
    }

    /** Records the scale a part is drawn with, where it differs from the posed one. */
    public void noteDrawnScale(Object part) {
        float[] posed = posedScales.get(part);
        if (posed == null) return;
        youngScalesSeen = true;
        float[] drawn = rawScale(part);
        // A drawn scale that differs from the posed one is kept. When the drawn and posed scales
        // match, an older kept value that differs is dropped, so the part goes back to its raw
        // scale.
        if (!sameScale(drawn, posed)) {
            youngDrawn.put(part, drawn);
            return;
        }
        float[] kept = youngDrawn.get(part);
        if (kept != null && !sameScale(kept, drawn)) youngDrawn.remove(part);
    }

    private static boolean sameScale(float[] a, float[] b) {
        // Compares x, y, z and the scaleChildren flag, within a tolerance of 0.0001.
        for (int i = 0; i < 4; i++)
            if (Math.abs(a[i] - b[i]) >= 0.0001f) return false;
        return true;
    }

    /** Scale x, y, z and whether it scales the children (1 or 0). */
    private static float[] rawScale(Object part) {
        Box b = box(part);
        return new float[] {getF(b.sx(), part, 1), getF(b.sy(), part, 1), getF(b.sz(), part, 1),
                getB(b.scaleChildren(), part, false) ? 1f : 0f};
    }

    private float[] drawnScale(Object part) {
        // Only young models use a recorded drawn scale.
        float[] forced = young() ? youngDrawn.get(part) : null;
        return forced != null ? forced : rawScale(part);
    }

    /**
     * The parent's scale that its children must undo, when the parent scales without passing it
     * on to them; null when there is none.
     */
    @Nullable
    private Vector3f unscaled(@Nullable Object parentPart) {
        if (parentPart == null) return null;
        Box b = box(parentPart);
        // A class without scale fields has nothing to undo.
        if (b.sx() == null) return null;
        float[] sc = drawnScale(parentPart);
        // A scale that is passed on to the children needs no undoing.
        if (sc[3] != 0f) return null;
        float sx = sc[0], sy = sc[1], sz = sc[2];
        // Each axis is clamped to 0.0001, so the inverse in localMatrix never divides by zero.
        // Example: a parent scale of (2, 1, 1) gives (2, 1, 1), and the child's matrix is scaled
        // in parent space by (0.5, 1, 1).
        return sx == 1f && sy == 1f && sz == 1f ? null
                : new Vector3f(Math.max(sx, 0.0001f), Math.max(sy, 0.0001f), Math.max(sz, 0.0001f));
    }

    private static Matrix4f compose(float[] p, Matrix4f dest) {
        // The position is divided by 16 to get block units. rotationZYX applies X first, then Y,
        // then Z, and identity rotation or scale steps are skipped.
        dest.translation(p[0] / 16f, p[1] / 16f, p[2] / 16f);
        if (p[3] != 0f || p[4] != 0f || p[5] != 0f)
            dest.rotate(new Quaternionf().rotationZYX(p[5], p[4], p[3]));
        if (p[6] != 1f || p[7] != 1f || p[8] != 1f)
            dest.scale(p[6], p[7], p[8]);
        return dest;
    }

    @Override public Matrix4f localMatrix(Object part, Matrix4f dest) {
        float[] pose = readPose(part);
        // On a young model that has any drawn scale recorded, the drawn scale replaces the posed
        // one.
        if (young() && !youngDrawn.isEmpty()) {
            float[] sc = drawnScale(part);
            pose[6] = sc[0];
            pose[7] = sc[1];
            pose[8] = sc[2];
        }
        compose(pose, dest);
        // The parent's scale that is not passed on is undone in parent space, so the result is the
        // part's effective local transform.
        Vector3f un = unscaled(parent.get(part));
        if (un != null) dest.scaleLocal(1f / un.x, 1f / un.y, 1f / un.z);
        return dest;
    }

    @Override public void writeLocal(Object part, Matrix4f local) {
        // Non-finite matrices are ignored, which keeps NaN out of the model's fields.
        if (!local.isFinite()) return;
        PoseRestore.saveOnce(this);
        Matrix4f m = new Matrix4f(local);
        Vector3f un = unscaled(parent.get(part));
        // This reverses localMatrix: the parent's scale that is not passed on is restored before
        // the matrix is split into translation, rotation and scale.
        if (un != null) m.scaleLocal(un.x, un.y, un.z);
        Vector3f t = m.getTranslation(new Vector3f());
        Vector3f s = m.getScale(new Vector3f());
        // A reflected matrix keeps its mirror as a negative x scale, as in PoseMath.writeFields.
        if (new Matrix3f(m).determinant() < 0f) s.x = -s.x;
        Vector3f euler = PoseMath.eulerZYX(PoseMath.rotationOf(m, new Quaternionf()));
        Box b = box(part);
        // The translation goes back to model units (times 16). Scales within 0.001 of one snap to
        // exactly 1, so compose skips its scale step for them.
        setF(b.px(), part, t.x * 16f); setF(b.py(), part, t.y * 16f); setF(b.pz(), part, t.z * 16f);
        setF(b.rx(), part, euler.x); setF(b.ry(), part, euler.y); setF(b.rz(), part, euler.z);
        setF(b.sx(), part, nearOne(s.x)); setF(b.sy(), part, nearOne(s.y)); setF(b.sz(), part, nearOne(s.z));
    }

    private static float nearOne(float v) {
        return Math.abs(v - 1f) < 0.001f ? 1f : v;
    }

    /** The rest pose: the default fields when set, else the pose first seen, unscaled. */
    @Override public Matrix4f bindLocal(Object part, Matrix4f dest) {
        Box b = box(part);
        float dpx = getF(b.dpx(), part, 0), dpy = getF(b.dpy(), part, 0), dpz = getF(b.dpz(), part, 0);
        float drx = getF(b.drx(), part, 0), dry = getF(b.dry(), part, 0), drz = getF(b.drz(), part, 0);
        float[] rest;
        // The default fields count only when the class has them and at least one is non-zero; an
        // all-zero set is treated as unset.
        if (b.dpx() != null && (dpx != 0f || dpy != 0f || dpz != 0f || drx != 0f || dry != 0f || drz != 0f)) {
            rest = new float[] {dpx, dpy, dpz, drx, dry, drz, 1f, 1f, 1f};
        } else {
            float[] seen = firstSeen.get(part);
            // Cloned, so forcing the scale to 1 does not alter the stored first pose.
            rest = seen != null ? seen.clone() : readPose(part);
            rest[8] = 1f;
            rest[7] = 1f;
            rest[6] = 1f;
        }
        return compose(rest, dest);
    }

    /** Hides a part by benching its cubes behind an empty list; showing puts them back. */
    @Override public void setShown(Object part, boolean shown) {
        PoseRestore.saveOnce(this);
        Field cubes = box(part).cubes();
        // Hiding twice does nothing, and so does showing a part that was never hidden, so the
        // benched list is never overwritten by the empty one.
        if (!shown && !hiddenCubes.containsKey(part)) {
            Object list = get(cubes, part);
            hiddenCubes.put(part, list);
            set(cubes, part, emptyLike(list));
        } else if (shown && hiddenCubes.containsKey(part)) {
            set(cubes, part, hiddenCubes.remove(part));
        }
    }

    @Override public int showLeftHidden() {
        if (hiddenCubes.isEmpty()) return 0;
        int n = 0;
        // Iterates over a copy of the entries and restores each benched list before clearing the
        // map; returns the number of parts shown again.
        for (Map.Entry<Object, Object> e : new ArrayList<>(hiddenCubes.entrySet())) {
            set(box(e.getKey()).cubes(), e.getKey(), e.getValue());
            n++;
        }
        hiddenCubes.clear();
        return n;
    }

    private static Object emptyLike(@Nullable Object list) {
        // When the field held an ObjectList, the replacement is fastutil's empty list; anything
        // else gets a new ArrayList.
        return list instanceof ObjectList ? ObjectLists.emptyList() : new ArrayList<>();
    }

    @Override public Object saveState() {
        Object[] state = new Object[all.size()];
        for (int i = 0; i < all.size(); i++) {
            Object p = all.get(i);
            Box b = box(p);
            // Each entry holds the pose, the showModel flag, the live cube list (empty while
            // hidden) and the benched list, stored by index in all.
            state[i] = new Object[] {readPose(p), getB(b.show(), p, true), get(b.cubes(), p), hiddenCubes.get(p)};
        }
        return state;
    }

    @Override public void restoreState(Object saved) {
        // Restoring also disarms any armed draw placement.
        drawTargets = null;
        Object[] state = (Object[]) saved;
        // The loop is bounded by both lengths, so a state saved from a tree of another size
        // restores only the parts they share by index.
        for (int i = 0; i < all.size() && i < state.length; i++) {
            Object p = all.get(i);
            Object[] s = (Object[]) state[i];
            float[] pose = (float[]) s[0];
            Box b = box(p);
            setF(b.px(), p, pose[0]); setF(b.py(), p, pose[1]); setF(b.pz(), p, pose[2]);
            setF(b.rx(), p, pose[3]); setF(b.ry(), p, pose[4]); setF(b.rz(), p, pose[5]);
            setF(b.sx(), p, pose[6]); setF(b.sy(), p, pose[7]); setF(b.sz(), p, pose[8]);
            try {
                b.show().setBoolean(p, (Boolean) s[1]);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            set(b.cubes(), p, s[2]);
            // The benched map is reset to the saved one; a part hidden after the save has already
            // had its full cube list put back above.
            if (s[3] != null) hiddenCubes.put(p, s[3]);
            else hiddenCubes.remove(p);
        }
    }

    // ── own-shape state ─────────────────────────────────────────────────────

    /** Part → the pose it had when the tree was read. */
    private final Map<Object, float[]> firstSeen = new IdentityHashMap<>();
    /** Part → the cube list benched while it is hidden. */
    private final Map<Object, Object> hiddenCubes = new IdentityHashMap<>();
    /** Part → its cube footprint, computed once. */
    private final Map<Object, float[]> boundsCache = new IdentityHashMap<>();
    /** Part → the raw scale it was posed with. */
    private final java.util.Map<Object, float[]> posedScales = new IdentityHashMap<>();
    /** Whether any drawn scale has been recorded. */
    private boolean youngScalesSeen;
    /** The scale each part was drawn with, where it differed from the posed one. */
    private final Map<Object, float[]> youngDrawn = new IdentityHashMap<>();

}
