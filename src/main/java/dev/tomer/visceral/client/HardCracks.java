/*
 * Keeps a per-entity history of hard-body impacts that arrive in packets, and replays each impact
 * onto the voxel carver of the posed part for that impact's region. onPacket builds, extends or
 * replaces a View. posed runs for each rendered frame and strikes only the impacts that each
 * carver has not yet applied under the view's generation; impacts that arrived recently also throw
 * debris. A new generation makes every carver's recorded progress stale, and uncrack wipes what
 * was already carved. The corpse paths, landed and struckDead, skip the history and strike a part
 * directly from slam energy or blow damage.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.chem.CrackGrid;
import dev.tomer.visceral.chem.HardBody;
import dev.tomer.visceral.chem.HardRules;
import dev.tomer.visceral.chem.MaterialForm;
import dev.tomer.visceral.client.gore.CrackVoxels;
import dev.tomer.visceral.client.gore.GoreEffects;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.gore.VoxelCarver;
import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.client.skeleton.PoseModel;
import dev.tomer.visceral.client.skeleton.Rig;
import dev.tomer.visceral.client.skeleton.SkeletonBuilder;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.material.DamageKind;
import dev.tomer.visceral.net.HardCrackPacket;
import dev.tomer.visceral.physics.RigidBody;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Cracks in an entity's HARD body, drawn on its voxel carvers. The server sends each entity's impact history; every impact is
 * struck onto the carver of the part in its region, and fresh impacts also send their chips and chunks flying.
 *
 * <p>Corpses crack here too: a bone that slams hard enough, or a dead part that is struck hard enough, is carved directly.
 */
final class HardCracks {
    private HardCracks() {}

    /** Impacts that arrived within this many seconds fly as debris when struck; older ones only carve. */
    static final double FRESH = 1.5;

    /** seconds between slams on one body. */
    static final double SLAM_COOLDOWN = 0.3;

    /**
     * One entity's crack history: the impacts, each with the time it arrived, and the form they were made on.
     */
    static final class View {
        final MaterialForm form;
        final List<HardBody.Impact> impacts = new ArrayList<>();
        /** time each impact arrived; only those within {@link #FRESH} fly. Parallel to {@link #impacts}. */
        final List<Double> came = new ArrayList<>();
        /** bumped on every fresh view; a carver's progress is only trusted within its own view. */
        final int generation;

        View(MaterialForm form, int generation) {
            this.form = form;
            this.generation = generation;
        }
    }

    /**
     * Maps an entity id to its View. Entries are dropped on a reset that has no usable history,
     * and tick prunes them once the entity is gone from the level.
     */
    private static final Map<Integer, View> VIEWS = new ConcurrentHashMap<>();

    /**
     * Per-carver progress: [view generation, impacts applied]. Weakly keyed, so a carver nobody holds drops out.
     */
    private static final Map<VoxelCarver, int[]> APPLIED = new WeakHashMap<>();

    /** per body: when it last slammed. */
    private static final Map<RigidBody, Double> SLAMMED = new WeakHashMap<>();
    /**
     * slams makes every seed distinct, even for repeat hits on one bone; generations numbers each
     * new View; ticks counts tick calls for the periodic prune.
     */
    private static int slams, generations, ticks;

    /**
     * A reset packet replaces the whole history. Any other packet carries a range beginning at
     * p.start(), and only indices the view lacks are appended. Example: the view holds 5 impacts
     * and the packet has start 3 with 4 impacts; n=0 and n=1 map to indices 3 and 4, which are
     * skipped, while n=2 and n=3 land at 5 and 6, stamped now so they fly.
     */
    static void onPacket(HardCrackPacket p) {
        MaterialForm form = MaterialForm.byOrdinal(p.form());
        View old = VIEWS.get(p.id());
        if (p.reset()) {
            // the entity's history restarts; whatever was carved under the old view is cleared below.
            boolean same = old != null && old.form == form
                    && startsWith(p.impacts(), old.impacts);
            // A form with no crack grid, or an empty history, drops the view; because old is
            // non-null, the old carving is still wiped further down.
            if (CrackGrid.of(form) == null || p.impacts().isEmpty()) {
                VIEWS.remove(p.id());
            } else if (same) {
                // the new history extends the old one: only the tail is added, the carving stays.
                for (int n = old.impacts.size(); n < p.impacts().size(); n++) {
                    old.impacts.add(p.impacts().get(n));
                    // never fresh: carved without flying.
                    old.came.add(Double.NEGATIVE_INFINITY);
                }
                return;
            } else {
                // The fresh generation mismatches every carver's recorded progress, so after
                // uncrack wipes the voxels each carver replays this history from impact 0.
                var v = new View(form, ++generations);
                for (HardBody.Impact imp : p.impacts()) {
                    v.impacts.add(imp);
                    v.came.add(Double.NEGATIVE_INFINITY); // never fresh: carved without flying
                }
                VIEWS.put(p.id(), v);
            }
            if (old != null) uncrack(p.id());
            return;
        }
        if (CrackGrid.of(form) == null) return;
        var v = old;
        // A form change without a reset also starts a new generation, so carver progress restarts.
        if (v == null || v.form != form) VIEWS.put(p.id(), v = new View(form, ++generations));
        // The arrival time is what posed compares against FRESH to decide whether pieces fly.
        double now = RenderState.now();
        for (int n = 0; n < p.impacts().size(); n++) {
            // a resent range lands only where the view is new; overlap is expected and skipped.
            if (p.start() + n >= v.impacts.size()) { v.impacts.add(p.impacts().get(n)); v.came.add(now); }
        }
    }

    /** whether `all`'s first `prefix.size()` impacts match `prefix`. */
    private static boolean startsWith(java.util.List<HardBody.Impact> all, java.util.List<HardBody.Impact> prefix) {
        // Compares with Impact.equals; an empty prefix always matches.
        if (prefix.size() > all.size()) return false;
        for (int n = 0; n < prefix.size(); n++) if (!prefix.get(n).equals(all.get(n))) return false;
        return true;
    }

    /**
     * If the entity is not loaded or not living, nothing is cleared here. Its stale APPLIED
     * records still carry an old generation, so posed would restart them anyway.
     */
    private static void uncrack(int id) {
        var mc = Minecraft.getInstance();
        var e = mc.level == null ? null : mc.level.getEntity(id);
        if (!(e instanceof LivingEntity living)) return;
        for (VoxelCarver c : VoxelDamage.crackCarvers(living)) {
            CrackVoxels.clear(c);
            // Dropping the progress record makes the next posed frame rebuild this carver from the
            // start.
            APPLIED.remove(c);
        }
        VoxelDamage.crackChanged(living);
    }

    /**
     * Whether this entity has any crack history.
     */
    static boolean waiting(LivingEntity entity) {
        if (VIEWS.isEmpty()) return false;
        View v = VIEWS.get(entity.getId());
        return v != null && !v.impacts.isEmpty();
    }

    static void tick() {
        // every 20 ticks, forget entities that are no longer in the level
        var mc = Minecraft.getInstance();
        // ticks only advances while a level exists and views are held, so the 20 counts those
        // calls and not game ticks.
        if (mc.level != null && !VIEWS.isEmpty() && ++ticks % 20 == 0)
            VIEWS.keySet().removeIf(id -> mc.level.getEntity(id) == null);
    }

    /**
     * Forgets all histories, carver progress and slam times; voxels already carved are not touched
     * here.
     */
    static void clear() {
        VIEWS.clear();
        APPLIED.clear();
        SLAMMED.clear();
    }

    /**
     * Bring every struck, visible part of the posed frame up to date with the view: impacts not yet applied to a part's carver are struck
     * on it, and fresh ones send their pieces flying from the part's world transform. {@code corpse} routes the debris to the corpse.
     */
    static void posed(LivingEntity entity, PoseModel info, Map<Object, Matrix4f> world, @Nullable Corpse corpse) {
        // done[1] counts view impacts consumed, not strikes. It jumps to the full size even though
        // only impacts of this region are struck, because each carver serves one region's part.
        // Example: the view holds 6 impacts and a carver's record is 4, so n=4 and n=5 are
        // checked, those in region r are struck, and the record becomes 6.
        View v = VIEWS.isEmpty() ? null : VIEWS.get(entity.getId());
        if (v == null || v.impacts.isEmpty()) return;
        double now = RenderState.now();
        // Only a real corpse counts as dead, not a knockdown. This flag goes into the strike and
        // triggers crackSettled below.
        boolean dead = corpse != null && !corpse.knockdown;
        var origin = new Vector3d(RenderState.cam);
        boolean changed = false;
        for (BodyRegion r : BodyRegion.values()) {
            if (!struckOn(v, r)) continue;
            Object part = partFor(info, r);
            // A live entity skips parts its pose does not show; a corpse skips the parts it hides.
            if (part == null || (corpse == null ? !info.isShown(part) : corpse.hiddenParts.contains(part))) continue;
            VoxelCarver carver = VoxelDamage.crackCarver(entity, info, part);
            if (carver == null) continue;
            int[] done = APPLIED.get(carver);
            // A carver with no record, or one from an older generation, starts over at impact 0.
            if (done == null || done[0] != v.generation) APPLIED.put(carver, done = new int[]{v.generation, 0});
            if (done[1] >= v.impacts.size()) continue;
            Matrix4f m = world.get(part);
            boolean any = false;
            for (int n = done[1]; n < v.impacts.size(); n++) {
                HardBody.Impact imp = v.impacts.get(n);
                if (imp.region() != r) continue;
                var s = CrackVoxels.strike(carver, imp, v.form, dead);
                if (!s.changed()) continue;
                any = true;
                // FRESH gates only the flying; the carving already happened.
                boolean fresh = m != null && now - v.came.get(n) < FRESH;
                fall(entity, info, part, fresh ? m : null, origin, s, corpse);
            }
            done[1] = v.impacts.size();
            changed |= any;
            // The settle direction uses face 3, the part's +Y, tilted upward.
            if (any && dead && m != null)
                VoxelDamage.crackSettled(entity, info, part, m, origin, outward(m, carver, 3), corpse);
        }
        if (changed) VoxelDamage.crackChanged(entity);
    }

    /** whether any queued impact belongs to `region`. */
    private static boolean struckOn(View v, BodyRegion r) {
        for (HardBody.Impact imp : v.impacts) if (imp.region() == r) return true;
        return false;
    }

    /** the part with geometry that carries a region's crack, or null. */
    static @Nullable Object partFor(PoseModel info, BodyRegion r) {
        // HEAD and TORSO use the pose's hints, and limbs take the first of their parts that has
        // geometry. The final check also rejects a hint with empty geometry.
        Object part = switch (r) {
            case HEAD -> info.headHint;
            case TORSO -> info.torsoHint;
            default -> {
                for (Object p : LostLimbs.partsFor(info, r))
                    if (!info.cubeGeometry(p).isEmpty()) yield p;
                yield null;
            }
        };
        return part != null && !info.cubeGeometry(part).isEmpty() ? part : null;
    }

    /**
     * Hand a strike's chips and chunks to the debris. The chips fly along the wound's outward direction and the chunks at 0.4 of it;
     * `partWorld` null (a backlog impact) sends them straight up.
     */
    private static void fall(LivingEntity entity, PoseModel info, Object part, @Nullable Matrix4f partWorld,
                             Vector3d origin, CrackVoxels.Struck s, @Nullable Corpse corpse) {
        // Backlog impacts have no transform, so their pieces go straight up instead of along the
        // struck face.
        Vector3f dir = partWorld == null ? new Vector3f(0, 1f, 0) : outward(partWorld, null, s.face());
        VoxelDamage.crackFell(entity, info, part, partWorld, origin, s.chips(), false, dir, corpse);
        for (List<VoxelCarver.Removed> chunk : s.chunks())
            VoxelDamage.crackFell(entity, info, part, partWorld, origin, chunk, true, new Vector3f(dir).mul(0.4f), corpse);
    }

    /**
     * The struck face's normal in world terms, tilted upward.
     */
    private static Vector3f outward(Matrix4f partWorld, @Nullable VoxelCarver carver, int face) {
        // Faces 0 to 5 are -X, +X, -Y, +Y, -Z and +Z in part space, and any other value means +Z.
        // Example with an identity matrix: face 1 gives (1,0,0), adding 0.5 to y gives (1,0.5,0),
        // and normalizing gives about (0.894,0.447,0).
        Vector3f normal = switch (face) {
            case 0 -> new Vector3f(-1f, 0, 0);
            case 1 -> new Vector3f(1f, 0, 0);
            case 2 -> new Vector3f(0, -1f, 0);
            case 3 -> new Vector3f(0, 1f, 0);
            case 4 -> new Vector3f(0, 0, -1f);
            default -> new Vector3f(0, 0, 1f);
        };
        partWorld.transformDirection(normal);
        // A matrix with zero scale can collapse the normal to zero; falling back to up keeps
        // normalize from producing NaN.
        if (normal.lengthSquared() < 1e-8f) normal.set(0, 1f, 0);
        return normal.normalize().add(0, 0.5f, 0).normalize();
    }

    // ================= the dead bones' breaks =================

    /** the gore material's form when it has a crack grid, else null. */
    static @Nullable MaterialForm formOf(@Nullable GoreMaterial gore) {
        MaterialForm f = gore == null ? null : MaterialForm.byId(gore.id());
        // A gore material whose id maps to no form with a grid yields null.
        return CrackGrid.of(f) == null ? null : f;
    }

    /** the corpse's kept form when it has a crack grid, else the gore material's. */
    static @Nullable MaterialForm formOf(Corpse c) {
        MaterialForm kept = c.form();
        return CrackGrid.of(kept) != null ? kept : formOf(c.gore);
    }

    /**
     * Crack the bones of a landed corpse that slammed hard enough for its form, at most once per {@link #SLAM_COOLDOWN} per body.
     */
    static void landed(Corpse c, double now) {
        // Skips knockdowns, previews, rigless corpses and forms with no crack grid.
        MaterialForm form = formOf(c);
        CrackGrid.Hardness hard = CrackGrid.of(form);
        if (hard == null || c.knockdown || c.preview || c.rig == null) return;
        // A corpse younger than 0.15 seconds never cracks, whatever its bodies report.
        if (now - c.born < 0.15) return;
        if (!VoxelDamage.enabled() || GoreEffects.sink != null) return;
        for (int b = 0; b < c.rig.bones.size(); b++) {
            var bone = c.rig.bones.get(b);
            var body = bone.body;
            if (bone.shattered || bone.halved || body.disabled) continue;
            // Stone scales the body's peak impact by the form's mass; other forms use slam energy
            // from the impact alone. The result must reach the form's toughness.
            float energy = form == MaterialForm.STONE
                    ? HardRules.stoneSlam(body.maxImpact, MaterialForm.massOf(form))
                    : HardRules.slamEnergy(body.maxImpact);
            if (energy < hard.toughness()) continue;
            var last = SLAMMED.get(body);
            // Example: a body slammed at 2.0, so a slam at 2.2 is skipped (0.2 < 0.3) and one at
            // 2.35 cracks and resets the time.
            if (last != null && now - last < SLAM_COOLDOWN) continue;
            SLAMMED.put(body, now);
            var point = new Vector3d(body.impactPoint);
            var into = new Vector3d(body.impactNormal);
            int seed = HardRules.seed(c.entity.getId(), b, ++slams);
            boolean limb = bone.role == Bone.Role.ARM || bone.role == Bone.Role.LEG;
            crackBody(c, body, point, into, energy, seed, limb);
        }
    }

    /**
     * Crack the part bound to `body` whose bounds lie nearest the impact point.
     */
    private static void crackBody(Corpse c, RigidBody body, Vector3d point, Vector3d into, float energy, int seed,
                                  boolean limb) {
        // Picks, among the parts bound to this body, the one whose local box lies nearest the
        // impact. A point inside a box scores 0, and ties keep the first part found.
        MaterialForm form = formOf(c);
        var origin = new Vector3d(body.pos);
        Matrix4f bodyMatrix = SkeletonBuilder.bodyMatrix(body, origin);
        Object best = null;
        Matrix4f bestWorld = null;
        float bestD = Float.MAX_VALUE;
        var local = new Vector3f();
        // The point is made relative to body.pos, the same origin bodyMatrix was built around.
        var rel = new Vector3f((float) (point.x - origin.x), (float) (point.y - origin.y), (float) (point.z - origin.z));
        for (Map.Entry<Object, Rig.Binding> e : c.rig.bindings.entrySet()) {
            Object part = e.getKey();
            float[] b = c.rig.info.bounds(part);
            if (e.getValue().body() != body || b == null || c.hiddenParts.contains(part)
                    || c.rig.info.cubeGeometry(part).isEmpty()) continue;
            Matrix4f partWorld = new Matrix4f(bodyMatrix).mul(e.getValue().rel());
            // Inverting a copy keeps partWorld intact for bestWorld.
            new Matrix4f(partWorld).invert().transformPosition(rel, local);
            // squared distance from the point to the part's local box
            float dx = Math.max(0f, Math.max(b[0] - local.x, local.x - b[3]));
            float dy = Math.max(0f, Math.max(b[1] - local.y, local.y - b[4]));
            float dz = Math.max(0f, Math.max(b[2] - local.z, local.z - b[5]));
            float d = dx * dx + dy * dy + dz * dz;
            if (d < bestD) {
                bestD = d;
                best = part;
                bestWorld = partWorld;
            }
        }
        if (best == null) return;
        crackPart(c.entity, c.rig.info, best, bestWorld, origin, point, into, energy, seed, limb, form, c);
    }

    /**
     * Moves the world impact point and direction into part space, strikes the carver, then sends
     * the debris out, settles it along the struck face and flags the entity as changed.
     */
    private static void crackPart(LivingEntity entity, PoseModel info, Object part, Matrix4f partWorld, Vector3d origin,
                                  Vector3d point, Vector3d into, float energy, int seed, boolean limb,
                                  MaterialForm form, Corpse corpse) {
        VoxelCarver carver = VoxelDamage.crackCarver(entity, info, part);
        if (carver == null) return;
        // invert works in place, so it runs on a copy; partWorld stays for fall and crackSettled.
        Matrix4f inv = new Matrix4f(partWorld).invert();
        Vector3f lp = inv.transformPosition(new Vector3f((float) (point.x - origin.x), (float) (point.y - origin.y), (float) (point.z - origin.z)));
        Vector3f ld = inv.transformDirection(new Vector3f((float) into.x, (float) into.y, (float) into.z));
        if (!lp.isFinite() || !ld.isFinite() || ld.lengthSquared() < 1e-10f) return; // degenerate: the cut has no aim
        var s = CrackVoxels.strikeAt(carver, lp, ld.normalize(), energy, seed, form, limb, true, 2);
        if (!s.changed()) return;
        fall(entity, info, part, partWorld, origin, s, corpse);
        VoxelDamage.crackSettled(entity, info, part, partWorld, origin, outward(partWorld, carver, s.face()), corpse);
        VoxelDamage.crackChanged(entity);
    }

    /**
     * A blow on a dead body's part: cracks it when the damage reaches the form's toughness.
     */
    static void struckDead(LivingEntity entity, PoseModel info, Object part, VoxelCarver carver, Matrix4f partWorld,
                           Vector3f point, Vector3f dir, float damage, @Nullable DamageKind kind, Corpse corpse) {
        MaterialForm form = formOf(corpse);
        // Stone scales the blow by its damage kind before the toughness test.
        if (form == MaterialForm.STONE) damage *= HardRules.stoneFactor(kind);
        CrackGrid.Hardness hard = CrackGrid.of(form);
        // Writing !(damage >= toughness) also rejects a NaN damage.
        if (hard == null || !(damage >= hard.toughness()) || !point.isFinite() || !dir.isFinite()) return;
        boolean limb = false;
        // The part counts as a limb when any limb region's parts include it.
        for (BodyRegion r : BodyRegion.values()) {
            if (r.isLimb() && LostLimbs.partsFor(info, r).contains(part)) {
                limb = true;
                break;
            }
        }
        // Strike energy is capped at 60. The seed mixes the entity id, the part's hash and a new
        // slam count.
        var s = CrackVoxels.strikeAt(carver, point, new Vector3f(dir).normalize(), Math.min(60f, damage),
                HardRules.seed(entity.getId(), part.hashCode(), ++slams), form, limb, true,
                HardRules.blowKind(kind, false));
        if (!s.changed()) return;
        var origin = new Vector3d(RenderState.cam);
        fall(entity, info, part, partWorld, origin, s, corpse);
        VoxelDamage.crackSettled(entity, info, part, partWorld, origin, outward(partWorld, carver, s.face()), corpse);
    }
}
