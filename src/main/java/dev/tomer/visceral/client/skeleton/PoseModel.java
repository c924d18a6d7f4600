/*
 * Wraps an arbitrary model's part tree behind abstract hooks (children, local and bind matrices,
 * cube geometry) and builds a skeleton view of it: parent links, names, torso and head hints,
 * per-part bounds and world matrices. index() must run after a subclass fills topLevel (and
 * optionally names, followerOf and the hints), because parent, all and the resolved hints come
 * from its walk. Skins reported through see() narrow which cubes count as shown, and bounds() and
 * cubeGeometry() follow that narrowing. Per-top-level hidden transforms, measured from drawn
 * frames, sit between the entity frame and each top part in computeWorld and modelMatrix.
 * remeasure patches matrices that were already computed when those measurements change.
 */
package dev.tomer.visceral.client.skeleton;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public abstract class PoseModel {
    public final Object model;

    public final List<Object> topLevel = new ArrayList<>();
    public final List<Object> all = new ArrayList<>();
    /**
     * Identity-keyed, and top-level parts map to null, so the presence of a key, not a non-null
     * value, marks a part as already indexed by walk.
     */
    public final Map<Object, Object> parent = new java.util.IdentityHashMap<>();
    public final Map<Object, String> names = new java.util.IdentityHashMap<>();

    /**
     * Keys are followers and values are the part they follow; withGeometry treats followers of a
     * hint as extra search roots, while headGroup and headRiders refuse to use them.
     */
    public final Map<Object, Object> followerOf = new java.util.IdentityHashMap<>();

    @Nullable
    public Object torsoHint;
    @Nullable
    public Object headHint;

    public boolean blob;

    public final Set<Object> translucent = Collections.newSetFromMap(new IdentityHashMap<>());

    static final float TURN_OFF = 0.125F;

    protected PoseModel(Object model) {
        this.model = model;
    }

    public abstract List<?> children(Object part);

    public abstract boolean isShown(Object part);

    // Bounds of the cubes any seen skin shows, falling back to the model's own bounds.
    @Nullable
    public final float[] bounds(Object part) {
        // containsKey rather than a null check: a part whose every cube is empty on all seen skins
        // is stored with null, and that null must be returned instead of falling back.
        return shownBounds.containsKey(part) ? shownBounds.get(part) : modelBounds(part);
    }

    /**
     * Boxes are six floats {minX, minY, minZ, maxX, maxY, maxZ} in the part's own space, the
     * layout grow and boxDistance read.
     */
    @Nullable
    protected abstract float[] modelBounds(Object part);

    /**
     * Clamps the pivot into the part's box on each axis, so the turn point lies on or inside the
     * geometry. Example: pivot (0,0,0) and box x 0.1..1 (y, z spanning 0) clamps to (0.1,0,0); the
     * squared shift of 0.01 is within 1/64, so the pivot is kept.
     */
    public final Vector3f turnPoint(Object part, Vector3f dest) {
        Vector3f pt = pivot(part, new Vector3f());
        dest.set(pt);
        float[] b = bounds(part);
        // Reached when shownBounds holds null for a fully hidden part, so the turn point still
        // uses the full model box.
        if (b == null) b = modelBounds(part);
        if (b == null) return dest;
        dest.set(Math.max(b[0], Math.min(b[3], pt.x)),
                Math.max(b[1], Math.min(b[4], pt.y)),
                Math.max(b[2], Math.min(b[5], pt.z)));
        if (dest.distanceSquared(pt) <= 1.0F / 64.0F) dest.set(pt);
        return dest;
    }

    public Vector3f pivot(Object part, Vector3f dest) {
        return dest.zero();
    }

    /**
     * Gives the child's pivot in its parent's space, which is where the joint between the two
     * sits.
     */
    public final Vector3f jointIn(Object child, Matrix4f childLocal, Vector3f dest) {
        return childLocal.transformPosition(pivot(child, dest));
    }

    public final Vector3f pivotAt(Object part, Matrix4f partWorld, Vector3f dest) {
        return partWorld.transformPosition(pivot(part, dest));
    }

    public final Matrix4f turnedAboutPivot(Object part, Matrix4f local, Matrix4f turn) {
        Vector3f piv = pivot(part, new Vector3f());
        // Builds local·T(p)·turn·T(-p), so the turn rotates about the pivot instead of the part
        // origin; local is modified in place and returned.
        return local.translate(piv).mul(turn).translate(-piv.x, -piv.y, -piv.z);
    }

    /**
     * Must fill and return dest; visit passes one shared scratch matrix to every call and uses the
     * result at once.
     */
    public abstract Matrix4f localMatrix(Object part, Matrix4f dest);

    public abstract void writeLocal(Object part, Matrix4f local);

    public abstract Matrix4f bindLocal(Object part, Matrix4f dest);

    /**
     * Drops cubes that were empty on every seen skin; everyCube returns the unfiltered list.
     */
    public final List<CubeGeo> cubeGeometry(Object part) {
        return kept(modelCubes(part), part);
    }

    public final List<CubeGeo> everyCube(Object part) {
        return modelCubes(part);
    }

    /**
     * Cube order must be stable, because the unseen and sheer bitsets address cubes by their index
     * in this list.
     */
    protected List<CubeGeo> modelCubes(Object part) {
        return List.of();
    }

    /**
     * Equality-based, unlike the identity maps, so equal texture keys count as one skin toward
     * SKINS_TO_SETTLE.
     */
    private final Set<Object> skins = new HashSet<>();
    /**
     * Per part, bit n is set while cube n has been empty on every skin seen so far.
     */
    private final java.util.Map<Object, BitSet> unseen = new IdentityHashMap<>();
    /**
     * Per part, bit n is set while cube n has been sparse on every skin seen so far.
     */
    private final java.util.Map<Object, BitSet> sheer = new IdentityHashMap<>();
    private final java.util.Map<Object, float[]> shownBounds = new IdentityHashMap<>();

    public static final int SKINS_TO_SETTLE = 12;

    public final boolean sawSkin(Object texture) {
        return skins.contains(texture);
    }

    public final boolean skinsSettled() {
        return skins.size() >= SKINS_TO_SETTLE;
    }

    public final void see(Object texture, java.util.Map<Object, BitSet> empty,
                          java.util.Map<Object, BitSet> sparse) {
        // Read before the add, so only the very first call seeds the maps instead of intersecting
        // them.
        boolean first = skins.isEmpty();
        skins.add(texture);
        meet(unseen, empty, first);
        meet(sheer, sparse, first);
        // Rebuilt from scratch only for parts still in unseen; every other part falls back to
        // modelBounds.
        shownBounds.clear();
        for (java.util.Map.Entry<Object, BitSet> e : unseen.entrySet()) {
            Object part = e.getKey();
            float[] b = null;
            for (CubeGeo cube : kept(modelCubes(part), part)) b = grow(b, cube);
            shownBounds.put(part, b);
        }
    }

    private static void meet(java.util.Map<Object, BitSet> have,
                             java.util.Map<Object, BitSet> now, boolean first) {
        if (first) {
            have.putAll(now);
            return;
        }
        // After the first skin, entries only shrink: a part absent from now, or whose intersection
        // becomes empty, is dropped, and parts new in now are never added. Example: {0,2} and
        // {2,3} give {2}; a later {3} empties it and removes the part.
        have.entrySet().removeIf(e -> {
            BitSet other = now.get(e.getKey());
            if (other == null) return true;
            e.getValue().and(other);
            return e.getValue().isEmpty();
        });
    }

    private List<CubeGeo> kept(List<CubeGeo> cubes, Object part) {
        BitSet gone = unseen.get(part);
        if (gone == null) return cubes;
        List<CubeGeo> out = new ArrayList<>(cubes.size());
        for (int n = 0; n < cubes.size(); n++) {
            if (!gone.get(n)) out.add(cubes.get(n));
        }
        return out;
    }

    /**
     * Starts from an inverted box so that the first corner sets both extremes, then grows it by
     * all eight cube corners taken into part space.
     */
    private static float[] grow(@Nullable float[] b, CubeGeo cube) {
        float[] out = b != null ? b : new float[]{Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        Vector3f c = new Vector3f();
        for (int corner = 0; corner < 8; corner++) {
            // Bits 0, 1 and 2 of corner choose min or max on x, y and z, which covers all eight
            // corners.
            c.set((corner & 1) == 0 ? cube.min().x : cube.max().x,
                    (corner & 2) == 0 ? cube.min().y : cube.max().y,
                    (corner & 4) == 0 ? cube.min().z : cube.max().z);
            cube.cubeToPart().transformPosition(c);
            for (int axis = 0; axis < 3; axis++) {
                out[axis] = Math.min(out[axis], c.get(axis));
                out[axis + 3] = Math.max(out[axis + 3], c.get(axis));
            }
        }
        return out;
    }

    /**
     * The result lines up with cubeGeometry's order and marks the kept cubes that are sparse on
     * every skin. Example: 5 cubes, gone {1,3}, thin {2,4} gives a length of 3 for cubes 0, 2, 4,
     * namely [false, true, true].
     */
    public final boolean[] skinOnlyCubes(Object part) {
        List<CubeGeo> cubes = modelCubes(part);
        BitSet gone = unseen.get(part);
        BitSet thin = sheer.get(part);
        boolean[] out = new boolean[cubes.size()
                - (gone == null ? 0 : Math.min(cubes.size(), gone.cardinality()))];
        int kept = 0;
        for (int n = 0; n < cubes.size() && kept < out.length; n++) {
            if (gone != null && gone.get(n)) continue;
            out[kept++] = thin != null && thin.get(n);
        }
        return out;
    }

    public abstract void setShown(Object part, boolean shown);

    public abstract Object saveState();

    public abstract void restoreState(Object state);

    public int showLeftHidden() {
        return 0;
    }

    /**
     * Static and shared by every instance; both accessors synchronize on the class, and
     * clearCaches runs the clearers in registration order.
     */
    private static final List<Runnable> CACHE_CLEARERS = new ArrayList<>();

    protected static synchronized void registerCache(Runnable clearer) {
        CACHE_CLEARERS.add(clearer);
    }

    public static synchronized void clearCaches() {
        CACHE_CLEARERS.forEach(Runnable::run);
    }

    /**
     * Uses the measurement for the current young() state, and identity when none has been taken
     * for this top part.
     */
    public Matrix4f hiddenTransform(Object top, Matrix4f dest) {
        Matrix4f m = measuredHidden(top, young());
        return m != null ? dest.set(m) : dest.identity();
    }

    public boolean young() {
        return false;
    }

    public boolean hiddenKnown() {
        return hiddenMeasured(young());
    }

    /**
     * Fresh matrices per top part, so the snapshot can later be passed as before to remeasure.
     */
    public java.util.Map<Object, Matrix4f> hiddenNow() {
        java.util.Map<Object, Matrix4f> out = new java.util.IdentityHashMap<>();
        for (Object top : topLevel) out.put(top, hiddenTransform(top, new Matrix4f()));
        return out;
    }

    /**
     * A top part's world matrix is F·H·chain, so once H becomes H' every matrix under it is
     * corrected by K = F·H'·H⁻¹·F⁻¹ on the left. Returns false, leaving parts untouched, when
     * frame is singular or no hidden transform changed.
     */
    public boolean remeasure(java.util.Map<Object, Matrix4f> parts, Matrix4f frame,
                             java.util.Map<Object, Matrix4f> before) {
        Matrix4f frameInv = new Matrix4f(frame);
        if (Math.abs(frameInv.determinant()) < 1e-12F) return false;
        frameInv.invert();
        java.util.Map<Object, Matrix4f> fix = new java.util.IdentityHashMap<>();
        Matrix4f now = new Matrix4f();
        for (java.util.Map.Entry<Object, Matrix4f> e : before.entrySet()) {
            Matrix4f old = new Matrix4f(e.getValue());
            // A singular old transform cannot be inverted, so that top part is skipped.
            if (Math.abs(old.determinant()) < 1e-12F) continue;
            hiddenTransform(e.getKey(), now);
            // Differences below 1e-6 count as unchanged, so no correction is made for them.
            if (now.equals(e.getValue(), 1e-6F)) continue;
            Matrix4f k = new Matrix4f(frame).mul(now).mul(old.invert()).mul(frameInv);
            if (k.isFinite()) fix.put(e.getKey(), k);
        }
        if (fix.isEmpty()) return false;
        for (java.util.Map.Entry<Object, Matrix4f> e : parts.entrySet()) {
            Object top = e.getKey();
            // Climbs to the root; a part missing from parent is treated as its own top.
            for (Object x = parent.get(top); x != null; x = parent.get(x)) top = x;
            Matrix4f k = fix.get(top);
            if (k != null) e.setValue(new Matrix4f(k).mul(e.getValue()));
        }
        return true;
    }

    private final java.util.Map<Object, Matrix4f> measuredAdult = new java.util.IdentityHashMap<>();
    private final java.util.Map<Object, Matrix4f> measuredYoung = new java.util.IdentityHashMap<>();
    @Nullable
    private Boolean fixedRoot;

    /**
     * Stores H = F⁻¹·drawn so that F·H reproduces the drawn matrix. Non-top parts and singular
     * frames are ignored, and a new measurement replaces the old one.
     */
    public void measureHidden(Object top, boolean young, Matrix4f entityFrame, Matrix4f drawn) {
        if (!topLevel.contains(top)) return;
        Matrix4f inv = new Matrix4f(entityFrame);
        if (Math.abs(inv.determinant()) < 1e-12F) return;
        Matrix4f h = inv.invert().mul(drawn);
        if (h.isFinite()) (young ? measuredYoung : measuredAdult).put(top, h);
    }

    public boolean hiddenMeasured(boolean young) {
        return !(young ? measuredYoung : measuredAdult).isEmpty();
    }

    @Nullable
    public Matrix4f measuredHidden(Object top, boolean young) {
        return (young ? measuredYoung : measuredAdult).get(top);
    }

    public boolean restAsDrawn() {
        return false;
    }

    @Nullable
    public Object drawnStandIn(Object part) {
        // Breadth-first search, at most 16 levels deep, that returns the biggest box on the first
        // level where any part has bounds. Missing bounds score -1, so a flat zero-volume box
        // still wins over them.
        if (bounds(part) != null) return part;
        List<Object> level = new ArrayList<>(children(part));
        for (int depth = 0; depth < 16 && !level.isEmpty(); depth++) {
            Object best = null;
            double bestVolume = -1;
            List<Object> next = new ArrayList<>();
            for (Object q : level) {
                float[] b = bounds(q);
                double volume = b == null ? -1
                        : (double) (b[3] - b[0]) * (b[4] - b[1]) * (b[5] - b[2]);
                if (volume > bestVolume) {
                    best = q;
                    bestVolume = volume;
                }
                next.addAll(children(q));
            }
            if (best != null && bestVolume >= 0) return best;
            level = next;
        }
        return null;
    }

    public boolean yUp() {
        return false;
    }

    public String nameOf(Object part) {
        return names.getOrDefault(part, "part");
    }

    /**
     * True only for the single top-level part, and only when it has no box but has children. The
     * answer is cached after the first qualifying call.
     */
    public boolean fixedRoot(Object part) {
        if (topLevel.size() != 1 || topLevel.get(0) != part) return false;
        if (fixedRoot == null)
            fixedRoot = bounds(part) == null && !children(part).isEmpty();
        return fixedRoot;
    }

    @Nullable
    public Object partNamed(String name) {
        // The first match in walk order wins, and the comparison is case-sensitive.
        for (Object p : all) if (name.equals(names.get(p))) return p;
        return null;
    }

    /**
     * Collects the chain from part to root, then multiplies root-first: H(top)·L(root)·…·L(part).
     * The entity frame is not included. With bind set, bind locals are used, except the fixed
     * root, which keeps its live local.
     */
    public Matrix4f modelMatrix(Object part, boolean bind, Matrix4f dest) {
        List<Object> chain = new ArrayList<>();
        for (Object x = part; x != null; x = parent.get(x)) chain.add(x);
        Object top = chain.get(chain.size() - 1);
        hiddenTransform(top, dest);
        Matrix4f local = new Matrix4f();
        for (int i = chain.size() - 1; i >= 0; i--) {
            Object x = chain.get(i);
            dest.mul(bind && !fixedRoot(x) ? bindLocal(x, local) : localMatrix(x, local));
        }
        return dest;
    }

    @Nullable
    private Object headGroup;

    @Nullable
    public Object neckOf(@Nullable Object part) {
        // The part's parent counts as a neck only when headHint sits directly under it, its name
        // passes Bone.isNeckName, and the part's bind local is identity within 1e-4.
        Object neck = part == null ? null : parent.get(part);
        if (neck == null || headHint == null || parent.get(headHint) != neck
                || !Bone.isNeckName(nameOf(neck))) return null;
        return bindLocal(part, new Matrix4f()).equals(new Matrix4f(), 1e-4F) ? neck : null;
    }

    @Nullable
    public Object turner(@Nullable Object part) {
        Object neck = neckOf(part);
        if (neck != null) return neck;
        // Turning the head turns its neck if there is one, otherwise the widest group that still
        // behaves like the head; other parts turn themselves.
        return part != null && part == headHint ? headGroup() : part;
    }

    private Object headGroup() {
        // Computed once. Climbs from headHint, at most 16 levels, through box-less parents that
        // are neither the fixed root nor followers, whose other contents are only head wear or
        // small parts, and whose origin lies within 1/8 unit of the head box.
        if (headGroup == null) {
            Object x = headHint;
            for (int guard = 0; guard < 16; guard++) {
                Object up = parent.get(x);
                if (up == null || modelBounds(up) != null || fixedRoot(up)
                        || followerOf.containsKey(up)) break;
                if (!onlyHeadWear(up, x) || !turnsAtHead(up)) break;
                x = up;
            }
            headGroup = x;
        }
        return headGroup;
    }

    private boolean onlyHeadWear(Object group, Object head) {
        ArrayDeque<Object> open = new ArrayDeque<>(children(group));
        while (!open.isEmpty()) {
            Object q = open.pop();
            // Continuing here also skips the children, so whole head-wear subtrees are ignored.
            if (q == head || wornOnHead(nameOf(q))) continue;
            if (modelBounds(q) != null && !packSkipped(q)
                    && Bone.Role.fromName(nameOf(q)) != Bone.Role.SMALL) return false;
            open.addAll(children(q));
        }
        return true;
    }

    private boolean turnsAtHead(Object group) {
        float[] b = modelBounds(headHint);
        if (b == null) return false;
        // Puts the group's origin into the head's space so it can be compared with the head's own
        // box; boxDistance is squared, so 1/64 means 1/8 unit.
        Matrix4f toHead = modelMatrix(headHint, false, new Matrix4f()).invert();
        Vector3f at = toHead.mul(modelMatrix(group, false, new Matrix4f())).getTranslation(new Vector3f());
        return at.isFinite() && boxDistance(b, at) <= 1.0F / 64.0F;
    }

    protected boolean packSkipped(Object part) {
        return false;
    }

    @Nullable
    private List<Object> headRiders;

    /**
     * Computed once: siblings of the turned part under its parent whose names read as head wear,
     * followers excluded. These must move with the head, because they are not its children.
     */
    public final List<Object> headRiders() {
        if (headRiders == null) {
            List<Object> out = new ArrayList<>(1);
            Object turned = headHint == null ? null : turner(headHint);
            Object on = turned == null ? null : parent.get(turned);
            if (on != null) {
                for (Object p : children(on)) {
                    if (p != turned && wornOnHead(nameOf(p)) && !followerOf.containsKey(p))
                        out.add(p);
                }
            }
            headRiders = out;
        }
        return headRiders;
    }

    public final void writeTurned(Object part, Matrix4f local) {
        List<Object> riders = headHint != null && part == turner(headHint)
                ? headRiders() : List.of();
        if (riders.isEmpty()) {
            writeLocal(part, local);
            return;
        }
        // carry = new·old⁻¹ is the change applied to the turner. It is read before writeLocal,
        // which would otherwise make localMatrix return the new value. Riders share the turner's
        // parent, so pre-multiplying their locals by carry moves them in step.
        Matrix4f carry = new Matrix4f(local).mul(localMatrix(part, new Matrix4f()).invert());
        writeLocal(part, local);
        if (!carry.isFinite()) return;
        for (Object r : riders) {
            writeLocal(r, new Matrix4f(carry).mul(localMatrix(r, new Matrix4f())));
        }
    }

    public static boolean wornOnHead(String rawName) {
        String n = rawName.toLowerCase(Locale.ROOT);
        if (n.startsWith("emf_")) n = n.substring(4);
        // && binds tighter than ||, so the "rim" exclusion applies only to "hat_" names. Example:
        // "EMF_hat_brim" becomes "hat_brim", which contains "rim" and gives false.
        return n.equals("hat") || n.startsWith("hat_") && !n.contains("rim")
                || n.contains("headwear") || n.contains("hood");
    }

    /**
     * The box centre is taken into the neck's space through the bind local. neckOf requires the
     * head's bind local to be identity, so the head box is already in that space and the two
     * distances compare like with like.
     */
    public boolean ridesHead(Object part) {
        Object neck = headHint == null || part == headHint ? null : neckOf(headHint);
        if (neck == null || parent.get(part) != neck) return false;
        float[] own = bounds(part);
        float[] head = bounds(headHint);
        float[] on = bounds(neck);
        if (own == null || head == null || on == null) return false;
        Vector3f c = bindLocal(part, new Matrix4f()).transformPosition(
                new Vector3f(own[0] + own[3], own[1] + own[4], own[2] + own[5]).mul(0.5F));
        return boxDistance(head, c) < boxDistance(on, c);
    }

    /**
     * Squared distance from p to the box, zero inside it.
     */
    private static float boxDistance(float[] b, Vector3f p) {
        float dx = Math.max(0, Math.max(b[0] - p.x, p.x - b[3]));
        float dy = Math.max(0, Math.max(b[1] - p.y, p.y - b[4]));
        float dz = Math.max(0, Math.max(b[2] - p.z, p.z - b[5]));
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Walks every top part first, giving a default name only to unnamed ones, because the name
     * lookups and withGeometry need parent and all. Hints set earlier by a subclass are kept but
     * still refined.
     */
    protected void index() {
        for (int i = 0; i < topLevel.size(); i++) {
            Object top = topLevel.get(i);
            names.putIfAbsent(top, "part_" + i);
            walk(top, null);
        }
        if (torsoHint == null)
            torsoHint = findByName("body", "torso", "chest", "upper_body", "upperbody");
        if (headHint == null) headHint = findByName("head");
        torsoHint = withGeometry(torsoHint, true);
        headHint = withGeometry(headHint, false);
        // When the head still has no own cubes, the largest pack part whose base name is "head"
        // takes over.
        if (headHint == null || modelBounds(headHint) == null) {
            Object own = packPart("head");
            if (own != null) headHint = own;
        }
    }

    @Nullable
    public static String packBaseName(String rawName) {
        if (!rawName.startsWith("EMF_")) return null;
        int end = rawName.length();
        while (end > 4 && Character.isDigit(rawName.charAt(end - 1))) end--;
        // The prefix test is case-sensitive and trailing digits are stripped. Example: "EMF_head2"
        // gives "head"; "EMF_12" has nothing left and gives null.
        return end > 4 ? rawName.substring(4, end).toLowerCase(Locale.ROOT) : null;
    }

    @Nullable
    private Object packPart(String base) {
        Object best = null;
        double bestVolume = 0;
        for (Object p : all) {
            float[] b = modelBounds(p);
            if (b == null || !base.equals(packBaseName(nameOf(p)))) continue;
            double volume = (double) (b[3] - b[0]) * (b[4] - b[1]) * (b[5] - b[2]);
            // The best == null test lets a zero-volume box win when it is the only match.
            if (best == null || volume > bestVolume) {
                best = p;
                bestVolume = volume;
            }
        }
        return best;
    }

    @Nullable
    protected Object withGeometry(@Nullable Object hint, boolean torso) {
        // A hint that has its own cubes is kept. Otherwise the largest boxed part under the hint
        // or its followers is chosen, skipping limbs, tails, wings and clothing worn over another
        // candidate.
        if (hint == null || modelBounds(hint) != null) return hint;
        List<Object> roots = new ArrayList<>();
        roots.add(hint);
        for (java.util.Map.Entry<Object, Object> e : followerOf.entrySet()) {
            if (e.getValue() == hint) roots.add(e.getKey());
        }
        List<Object> candidates = new ArrayList<>();
        double headVolume = 0;
        for (Object p : all) {
            float[] b = modelBounds(p);
            if (b == null || !under(p, roots)) continue;
            Bone.Role role = Bone.Role.fromName(nameOf(p));
            // For the torso, heads are measured rather than chosen, so the size test below can
            // reject a candidate that is small next to the head.
            if (torso && role == Bone.Role.HEAD) {
                headVolume = Math.max(headVolume, (double) (b[3] - b[0]) * (b[4] - b[1]) * (b[5] - b[2]));
                continue;
            }
            if (role == Bone.Role.ARM || role == Bone.Role.LEG
                    || role == Bone.Role.TAIL || role == Bone.Role.WING) continue;
            candidates.add(p);
        }
        Object best = null;
        double bestVolume = 0;
        for (Object p : candidates) {
            float[] b = modelBounds(p);
            double volume = (double) (b[3] - b[0]) * (b[4] - b[1]) * (b[5] - b[2]);
            if ((best == null || volume > bestVolume) && !wornOver(p, candidates)) {
                best = p;
                bestVolume = volume;
            }
        }
        // Example: a head of volume 512 against a best of 64 exceeds 4×64, so the box-less hint is
        // kept instead.
        if (torso && best != null && headVolume > 4.0 * bestVolume) return hint;
        return best != null ? best : hint;
    }

    private boolean wornOver(Object p, List<Object> candidates) {
        if (!clothing(nameOf(p))) return false;
        // Clothing counts as worn over if it encloses a body candidate in either the bind or the
        // live pose.
        return wornOver(p, candidates, true) || wornOver(p, candidates, false);
    }

    private boolean wornOver(Object p, List<Object> candidates, boolean rest) {
        // boundsIn runs subclass matrix hooks; any runtime failure there is read as not worn over,
        // so the candidate stays eligible.
        try {
            float[] outer = boundsIn(p, rest);
            if (outer == null) return false;
            double vo = (double) (outer[3] - outer[0]) * (outer[4] - outer[1]) * (outer[5] - outer[2]);
            for (Object q : candidates) {
                if (q == p || clothing(nameOf(q))) continue;
                float[] inner = boundsIn(q, rest);
                if (inner == null) continue;
                double vi = (double) (inner[3] - inner[0]) * (inner[4] - inner[1]) * (inner[5] - inner[2]);
                boolean inside = true;
                for (int axis = 0; axis < 3 && inside; axis++)
                    inside = outer[axis] <= inner[axis] + 0.09375F
                            && outer[axis + 3] >= inner[axis + 3] - 0.09375F;
                if (inside && vi >= vo * 0.25) return true;
            }
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean clothing(String rawName) {
        String n = rawName.toLowerCase(Locale.ROOT);
        if (n.startsWith("emf_")) n = n.substring(4);
        // Unlike wornOnHead, "hat_" names are not matched here, only the exact "hat".
        return n.equals("hat")
                || n.contains("headwear") || n.contains("hood") || n.contains("jacket")
                || n.contains("bodywear") || n.contains("robe") || n.contains("coat")
                || n.contains("cloak");
    }

    @Nullable
    private float[] boundsIn(Object part, boolean rest) {
        float[] b = modelBounds(part);
        if (b == null) return null;
        Matrix4f m = modelMatrix(part, rest, new Matrix4f());
        float[] out = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        Vector3f c = new Vector3f();
        for (int corner = 0; corner < 8; corner++) {
            m.transformPosition(c.set((corner & 1) == 0 ? b[0] : b[3],
                    (corner & 2) == 0 ? b[1] : b[4], (corner & 4) == 0 ? b[2] : b[5]));
            for (int axis = 0; axis < 3; axis++) {
                out[axis] = Math.min(out[axis], c.get(axis));
                out[axis + 3] = Math.max(out[axis + 3], c.get(axis));
            }
        }
        return out;
    }

    /**
     * True when part or any ancestor is one of roots, compared by identity.
     */
    private boolean under(Object part, List<Object> roots) {
        for (Object x = part; x != null; x = parent.get(x)) {
            for (Object r : roots) if (x == r) return true;
        }
        return false;
    }

    private void walk(Object part, @Nullable Object parentPart) {
        // A part reached twice keeps its first parent, and its subtree is not walked again, which
        // also stops cycles.
        if (parent.containsKey(part)) return;
        parent.put(part, parentPart);
        all.add(part);
        for (Object child : children(part)) walk(child, part);
    }

    @Nullable
    private Object findByName(String... keys) {
        // Keys are tried in priority order, and each key scans all in walk order, ignoring case.
        for (String key : keys) {
            for (Object p : all) {
                String n = names.get(p);
                if (n != null && n.equalsIgnoreCase(key)) return p;
            }
        }
        return null;
    }

    /**
     * World = pre·F·H(top)·L(root)·…·L(part), written into out, replacing any earlier entries for
     * the same parts.
     */
    public void computeWorld(@Nullable Matrix4f pre, Matrix4f entityFrame,
                             java.util.Map<Object, Matrix4f> out) {
        Matrix4f base = new Matrix4f();
        Matrix4f hidden = new Matrix4f();
        Matrix4f local = new Matrix4f();
        for (Object top : topLevel) {
            // base is reset for each top part because the mul below changes it in place.
            if (pre != null) base.set(pre).mul(entityFrame);
            else base.set(entityFrame);
            base.mul(hiddenTransform(top, hidden));
            visit(top, base, local, out);
        }
    }

    private void visit(Object part, Matrix4f parentMatrix, Matrix4f scratch,
                       java.util.Map<Object, Matrix4f> out) {
        // A new matrix per part, because it is stored in out and passed on to the children;
        // scratch holds only the local, which is used straight away.
        Matrix4f m = new Matrix4f(parentMatrix).mul(localMatrix(part, scratch));
        out.put(part, m);
        for (Object child : children(part)) visit(child, m, scratch, out);
    }
}
