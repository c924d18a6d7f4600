/*
 * Carves voxel damage into the model parts of a ragdolled corpse and turns the result into debris.
 * `carveNow` builds or reuses a per-part `PartState`, casts the blow into part-local space and
 * carves it. It then flings chips through `spawnChips` and hands off to `afterCarve`. `afterCarve`
 * drops disconnected islands (`spawnIsland` or `splitOff`), cuts loose children whose joint went
 * (`cutChildren`) and re-derives the swing bridge (`refreshBridge`). All state lives in the static
 * `DAMAGE` map, and every spawn path shares two caps: no new gibs once more than 700 exist, and at
 * most sixteen pendulums across all entities.
 */
package dev.tomer.visceral.client;
import dev.tomer.visceral.client.gore.Gibs;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.gore.GoreMaterials;
import dev.tomer.visceral.client.gore.LimbPendulum;
import dev.tomer.visceral.client.gore.VoxelCarver;
import dev.tomer.visceral.client.gore.WeaponWounds;
import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.client.skeleton.CubeGeo;
import dev.tomer.visceral.client.skeleton.PoseModel;
import dev.tomer.visceral.client.skeleton.Rig;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.physics.Ragdoll;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Has only static members, so every carve on every entity goes through the one shared `DAMAGE` map
 * and `RANDOM`.
 */
public final class VoxelDamage {
    /**
     * Shared by every spawn path and also the source of the per-carve seed in `carveNow`, so two
     * identical blows need not carve alike.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    /** The part-local origin, used as the default anchor of a part. */
    private static final Vector3f PIVOT = new Vector3f();

    /** Per entity; weak so carving never pins an entity. */
    private static final Map<LivingEntity, EntityDamage> DAMAGE = EntityMaps.weakIdentity();

    /**
     * After a carve: drops the islands that no longer hang on the part, splits off the ones
     * that carry child joints, cuts loose the children whose joint went, and refreshes the
     * bridge the part may swing on.
     */
    private static void afterCarve(LivingEntity entity, PoseModel info, Object part,
            PartState s, Matrix4f partWorld, @Nullable Map<Object, Matrix4f> world, Vector3d origin,
            Vector3f dir, @Nullable Corpse corpse, boolean layered, int flesh) {
        // Cloth is never vital, and layered meshes are turned off for it, so cloth pieces always
        // use the plain mesh.
        boolean vital = !s.cloth && vital(info, part);
        if (s.cloth) layered = false;
        /* The live joints of this part, only on a ragdolled corpse and never for cloth. */
        Corpse.PartJoints joints = corpse == null || corpse.knockdown || s.cloth ? null
                : corpse.jointsOf(part);
        // Joints on a halved bone are ignored, so the part falls back to anchoring at its origin.
        if (joints != null && joints.bone().halved) joints = null;
        /*
         * With live joints the part is anchored at the joint to its parent (or its head),
         * otherwise at its origin; vital and blob parts keep their largest island.
         */
        Vector3f anchor = PIVOT;
        // Without a usable joint, vital and blob parts keep their largest island rather than
        // whatever touches the origin; a joint with neither parent nor head leaves both defaults
        // in place.
        boolean keepLargest = vital || info.blob;
        if (joints != null) {
            Vector3f at = joints.parent() != null ? joints.parent() : joints.head();
            if (at != null) { anchor = at; keepLargest = false; }
        }
        // Each returned list is one island that lost its link to the anchor and must be dropped;
        // an empty result means nothing falls.
        List<List<VoxelCarver.Removed>> islands = s.carver.dropIslands(anchor, keepLargest);
        /* Which island each child joint ended up on. */
        int[] on = joints != null && !joints.children().isEmpty()
                ? s.carver.jointPieces(islands, joints.childAt(), 0.15625F) : null;
        if (!islands.isEmpty()) {
            // Marks the part for a rebuild only when something actually fell.
            s.dirty = true;
            boolean head = part == info.headHint;
            int fell = 0;
            for (int i = 0; i < islands.size(); i++) {
                List<VoxelCarver.Removed> island = islands.get(i);
                // `s.dropped` keeps a running voxel total across every carve of this part.
                s.dropped += island.size();
                fell += island.size();
                /*
                 * An island carrying child joints splits off as a branch with those
                 * children still hanging from it; one carrying none falls as a lump.
                 */
                List<Bone> far = new ArrayList<>();
                // Collects the child bones whose joint landed on island `i`; an island with none
                // is spawned as loose pieces, otherwise it becomes a branch on the corpse.
                for (int c = 0; on != null && c < on.length; c++) if (on[c] == i) far.add((Bone) joints.children().get(c));
                if (far.isEmpty()) spawnIsland(entity, part, partWorld, origin, island, dir, corpse, layered, head, flesh);
                else splitOff(entity, corpse, joints.bone(), far, partWorld, origin, island, dir, layered, head, flesh);
            }
            // Children are only re-judged when at least one island fell.
            cutChildren(entity, info, part, s, islands, world, origin, dir, corpse);
            // Limb-loss bookkeeping runs only off a fully ragdolled corpse (none, or a knockdown)
            // and never for vital or blob parts; it receives the carver's reach from the origin
            // and the set of children already cut.
            if ((corpse == null || corpse.knockdown) && !vital && !info.blob)
                LostLimbs.severedByCut(entity, info, part,
                        s.carver.reach(PIVOT), s.carver, s.cutChildren);
        }
        // Runs even when no island fell: children whose joint entry is -2 are loosened at the
        // current time instead of being split off.
        for (int c = 0; on != null && c < on.length; c++)
            if (on[c] == -2)
                corpse.loosen((Bone) joints.children().get(c), RenderState.now());
        // Always runs last, so the bridge reflects the voxels left after every island was removed.
        refreshBridge(s, vital, partWorld);
    }

    /**
     * Splits an island that carries child joints off the corpse, so those children keep
     * hanging beneath it; without gibs the children are only loosened.
     */
    private static void splitOff(LivingEntity entity, Corpse corpse, Bone bone, List<Bone> far, Matrix4f partWorld,
            Vector3d origin, List<VoxelCarver.Removed> island, Vector3f dir, boolean layered, boolean head, int flesh) {
        // One timestamp for every loosen and split in this call.
        double now = RenderState.now();
        // With gibs off, no pieces are built; the children only loosen and stay on the corpse.
        if (!(Boolean) VisceralConfig.CLIENT.gibs.get()) {
            for (Bone b : far) corpse.loosen(b, now);
            return;
        }
        ResourceLocation texture = MobTextures.drawnWith(entity);
        List<Gibs.Gib> pieces = new ArrayList<>();
        for (VoxelCarver.Piece c : VoxelCarver.islandPieces(island)) {
            // Each piece sits on its own grid cube, so its world transform is the part's transform
            // times that cube's cube-to-part matrix.
            Matrix4f cubeWorld = new Matrix4f(partWorld).mul(c.grid().cube.cubeToPart());
            pieces.add(Gibs.piece(corpse.ragdoll, cubeWorld,
                    c.min(), c.max(), VoxelCarver.pieceMesh(c, layered, head, flesh), c.voxels().size(),
                    c.weight(), origin, texture));
        }
        // The split direction is widened to doubles for the corpse API.
        corpse.splitOff(bone, pieces, far, new Vector3d(dir.x, dir.y, dir.z), now);
        // The organ bridge joins the bone's body to the first piece's body, so it needs at least
        // one piece.
        if (!pieces.isEmpty())
            Safe.run("organs out", () -> OrganDangles.bridged(corpse, bone.body, pieces.get(0).body));
    }

    /** A living, vital, non-cloth part holds what hangs from it even where that was carved away. */
    static boolean holdsWhatHangs(PoseModel info, Object part, boolean living, boolean cloth) {
        // Only a living entity holds here; a ragdolled corpse part lets go of what was carved
        // away.
        return living && !cloth && vital(info, part);
    }

    /** What became of the joint a child hangs from after a carve. */
    enum Hold {
        /** Something still stands at the joint. */
        HELD,
        /** The joint went with one of the dropped islands. */
        FELL,
        /** The joint was carved away and nothing stands near it. */
        CARVED_AWAY,
    }

    /** Where {@code child} hangs from {@code part}, in {@code part}'s space. */
    @Nullable
    static Vector3f hangPoint(PoseModel info, Object part, Object child) {
        // A direct child gives its joint from its own local matrix; any other hanger is placed
        // from its rest-pose box through `hungAt`.
        if (info.parent.get(child) == part)
                return info.jointIn(child, info.localMatrix(child, new Matrix4f()), new Vector3f());
        return hungAt(info, part, child);
    }

    /** Judges whether the joint at {@code joint} still holds after the carve. */
    static Hold hold(VoxelCarver carver, @Nullable Vector3f joint, List<List<VoxelCarver.Removed>> islands) {
        // Two radii are used: this tight one first, then 0.15625 as a last check for a joint
        // sitting in a carved hole.
        float reach = 0.09375F;
        // A child with no known hang point is always treated as held, so it is never cut.
        if (joint == null) return Hold.HELD;
        /* A joint outside the carver's geometry is judged at the nearest made voxel. */
        if (!carver.madeNear(joint, reach)) {
            Vector3f at = carver.nearestMade(joint);
            if (at == null) return Hold.HELD;
            joint = at;
        }
        if (carver.standsNear(joint, reach)) return Hold.HELD;
        // The dropped-island test comes before the looser check, so a joint on a fallen island
        // reads FELL even if standing voxels lie within 0.15625. Example: nothing stands within
        // 0.09375, no island is near, one voxel stands within 0.15625, so the result is HELD.
        for (List<VoxelCarver.Removed> island : islands)
            if (VoxelCarver.near(island, joint, reach)) return Hold.FELL;
        return carver.standsNear(joint, 0.15625F) ? Hold.HELD : Hold.CARVED_AWAY;
    }

    /**
     * Cuts loose the children of {@code part} whose joint no longer holds, and throws
     * them and what hangs beneath them as whole pieces.
     */
    private static void cutChildren(LivingEntity entity, PoseModel info, Object part, PartState s,
            List<List<VoxelCarver.Removed>> islands, @Nullable Map<Object, Matrix4f> world, Vector3d origin,
            Vector3f dir, @Nullable Corpse corpse) {
        // "Living" here means no corpse or a knockdown, matching the live-entity case in
        // `holdsWhatHangs`.
        boolean holdsAll = holdsWhatHangs(info, part, corpse == null || corpse.knockdown, s.cloth);
        for (Object child : LostLimbs.hangers(info, part)) {
            // Children already cut and follower parts are never judged again.
            if (s.cutChildren.contains(child) || info.followerOf.containsKey(child)) continue;
            boolean nested = info.parent.get(child) == part;
            boolean otherBody = onOtherBody(corpse, part, child);
            if (nested && otherBody && !corpse.knockdown) continue; // the live joint takes it along with its body
            Hold hold = hold(s.carver, hangPoint(info, part, child), islands);
            // On a living vital part, a carved-away joint still holds; only FELL, or CARVED_AWAY
            // elsewhere, cuts the child.
            if (hold == Hold.HELD || (hold == Hold.CARVED_AWAY && holdsAll)) continue;
            boolean carvedAway = hold == Hold.CARVED_AWAY;
            /* A child on its own ragdoll body is cut loose from the rig rather than spawned as gibs. */
            if (otherBody) {
                Rig.Binding b = corpse.rig.bindings.get(child);
                Bone bone = b == null ? null : corpse.rig.boneOf(b.body());
                if (bone != null && bone != corpse.rig.root)
                        corpse.cutLoose(bone, new Vector3d(dir.x, dir.y, dir.z).mul(1.5).add(0.0, 0.6, 0.0),
                                RenderState.now());
                // Only a knockdown records the child as cut; on a ragdolled corpse it stays
                // unrecorded after being cut loose from the rig.
                if (corpse.knockdown) s.cutChildren.add(child);
                continue;
            }
            s.cutChildren.add(child);
            // The child is recorded before these exits, so a carved-away child, or one skipped for
            // gib budget or a null `world`, is never thrown later.
            if (carvedAway || world == null || !(Boolean) VisceralConfig.CLIENT.gibs.get() || RagdollManager.get().gibCount() > 700) continue;
            // Without a ragdolled corpse the pieces go into a fresh loose bundle with its own
            // debris world and blood; otherwise they join the corpse's debris.
            RagdollManager.Loose loose = corpse == null || corpse.knockdown ? new RagdollManager.Loose(RenderState.now()) : null;
            if (loose != null) loose.blood = Gibs.bloodOf(material(entity));
            Ragdoll debris = loose != null ? loose.debris : corpse.debris;
            ResourceLocation texture = MobTextures.drawnWith(entity);
            List<Gibs.Gib> pieces = new ArrayList<>();
            /* The child and everything hanging beneath it go together. */
            List<Object> going = new ArrayList<>();
            going.add(child);
            going.addAll(LostLimbs.distal(info, child));
            for (Object q : going) {
                Matrix4f qWorld = world.get(q);
                // Parts with no world matrix, followers, hidden parts and parts not drawn add no
                // pieces.
                if (qWorld == null || info.followerOf.containsKey(q) || !info.isShown(q)) continue;
                if (corpse != null && corpse.hiddenParts.contains(q)) continue;
                /* A distal part on its own ragdoll body is cut loose instead. */
                if (q != child && onOtherBody(corpse, part, q)) {
                        // The same cut-loose throw as for the child itself: 1.5 times the blow
                        // direction plus 0.6 upward.
                        Rig.Binding b = corpse.rig.bindings.get(q);
                        Bone bone = b == null ? null : corpse.rig.boneOf(b.body());
                        if (bone != null && bone != corpse.rig.root)
                                corpse.cutLoose(bone, new Vector3d(dir.x, dir.y, dir.z).mul(1.5).add(0.0, 0.6, 0.0),
                                        RenderState.now());
                        continue;
                }
                /* A budget of two pieces per part beneath the cut. */
                List<Gibs.Gib> some = wholePieces(entity, info, q, debris, qWorld, origin, texture, 2);
                if (some != null) pieces.addAll(some);
            }
            // If nothing produced a piece, no bundle is registered and the corpse is not woken.
            if (pieces.isEmpty()) continue;
            {
                // Every piece gets the same velocity and the same spin, so the child and its
                // hangers leave as one. Example: base (0,0,0) and dir (1,0,0) give (1.5, 0.6, 0)
                // for each piece.
                Vector3d base = partVelocity(entity, part, corpse);
                Vector3d angular = new Vector3d(RANDOM.nextGaussian(), RANDOM.nextGaussian(), RANDOM.nextGaussian()).mul(3.0);
                for (Gibs.Gib g : pieces) {
                    g.body.vel.set(base).fma(1.5, new Vector3d(dir.x, dir.y, dir.z)).add(0.0, 0.6, 0.0);
                    g.body.angVel.set(angular);
                }
                if (loose != null) {
                    loose.gibs.addAll(pieces);
                    loose.debris.wake();
                    RagdollManager.get().addLoose(loose);
                } else {
                    corpse.gibs.addAll(pieces);
                    /* Wake the corpse's debris world so the new pieces start moving. */
                    corpse.debris.wake();
                }
            }
        }
    }

    /**
     * Where {@code hung} hangs from {@code part} at rest, in {@code part}'s space: the
     * middle of the top of its own box.
     */
    @Nullable
    private static Vector3f hungAt(PoseModel info, Object part, Object hung) {
        // Read as min x, y, z in slots 0 to 2 and max x, y, z in slots 3 to 5; a part with no box
        // has no hang point.
        float[] b = info.bounds(hung);
        if (b == null) return null;
        Matrix4f partRest = restOf(info, part);
        Matrix4f hungRest = restOf(info, hung);
        /* Topmost y of the box's corners and the mean of their x and z. */
        float topY = Float.MAX_VALUE;
        Vector3f c = new Vector3f();
        Vector3f mid = new Vector3f();
        // Bits 0, 1 and 2 of `k` pick min or max on x, y and z; for example `k`=5 picks b[3], b[1]
        // and b[5].
        for (int k = 0; k < 8; k++) {
            c.set((k & 1) == 0 ? b[0] : b[3],
                  (k & 2) == 0 ? b[1] : b[4],
                  (k & 4) == 0 ? b[2] : b[5]);
            hungRest.transformPosition(c);
            // Keeps the smallest transformed y, while x and z are averaged, each corner adding an
            // eighth.
            topY = Math.min(topY, c.y);
            mid.add(c.x / 8f, 0f, c.z / 8f);
        }
        Vector3f top = new Vector3f(mid.x, topY, mid.z);
        Matrix4f inv = new Matrix4f(partRest);
        // A near-singular rest matrix yields null instead of an inverse.
        if (Math.abs(inv.determinant()) < 1.0E-9f) return null;
        // Turns the point from the model's rest space into `part`'s rest space.
        return inv.invert().transformPosition(top);
    }

    /** A part's bind-pose transform, composed down its parent chain. */
    private static Matrix4f restOf(PoseModel info, Object part) {
        List<Object> chain = new ArrayList<>();
        // Inserting at the front builds the chain root-first; the cap of 64 stops a looping parent
        // map.
        for (Object x = part; x != null && chain.size() < 64; x = info.parent.get(x)) chain.add(0, x);
        Matrix4f out = new Matrix4f();
        Matrix4f local = new Matrix4f();
        // Multiplies root to leaf, so `out` is root times each link down to `part`.
        for (Object x : chain) out.mul(info.bindLocal(x, local));
        return out;
    }

    private static boolean onOtherBody(@Nullable Corpse corpse, Object part, Object child) {
        // True only when both parts are bound and bound to different bodies; no rig, or an unbound
        // part, means false.
        if (corpse == null || corpse.rig == null) return false;
        Rig.Binding a = corpse.rig.bindings.get(part);
        Rig.Binding b = corpse.rig.bindings.get(child);
        return a != null && b != null && a.body() != b.body();
    }

    /**
     * The velocity at this part: its own body's once it has one, else the tumble body's,
     * else the entity's movement scaled to per second.
     */
    private static Vector3d partVelocity(LivingEntity entity, Object part, @Nullable Corpse corpse) {
        // The copies returned are fresh, so callers may change them without moving any body.
        if (corpse != null && corpse.rig != null) {
            Rig.Binding b = corpse.rig.bindings.get(part);
            if (b != null) return new Vector3d(b.body().vel);
        }
        if (corpse != null && corpse.tumbleBody != null)
                return new Vector3d(corpse.tumbleBody.vel);
        Vec3 v = entity.getDeltaMovement().scale(20.0);
        return new Vector3d(v.x, v.y, v.z);
    }

    /** Spawns an island that carries no child joints as falling pieces. */
    private static void spawnIsland(LivingEntity entity, Object part, Matrix4f partWorld, Vector3d origin,
            List<VoxelCarver.Removed> island, Vector3f dir, @Nullable Corpse corpse,
            boolean layered, boolean head, int flesh) {
        /* Living sand entities shed their islands as sand instead. */
        if (SandVoxels.tracks(entity) && entity.isAlive()) {
                // Tries to chunk the island off as one piece first and sheds it as grains only
                // when that fails.
                if (!SandVoxels.chunkOff(entity, part, partWorld, island)) SandVoxels.grainsOff(partWorld, island);
                return;
        }
        RagdollManager manager = RagdollManager.get();
        // Returns before any piece is built once gibs are off or more than 700 exist.
        if (!(Boolean) VisceralConfig.CLIENT.gibs.get() || manager.gibCount() > 700) return;
        // An island under six voxels is cut into at most two pieces; a larger one keeps its
        // natural pieces.
        boolean tiny = island.size() < 6;
        boolean intoCorpse = corpse != null && !corpse.knockdown;
        RagdollManager.Loose loose = intoCorpse ? null : new RagdollManager.Loose(RenderState.now());
        if (loose != null) loose.blood = Gibs.bloodOf(material(entity));
        // Destination matches `cutChildren`: the corpse's debris world unless there is no
        // ragdolled corpse.
        Ragdoll debris = intoCorpse ? corpse.debris : loose.debris;
        List<Gibs.Gib> sink = intoCorpse ? corpse.gibs : loose.gibs;
        ResourceLocation texture = MobTextures.drawnWith(entity);
        /* The part's own velocity is carried into the pieces. */
        Vector3d base = partVelocity(entity, part, corpse);
        GoreMaterial gore = material(entity);
        EntityDamage owner = DAMAGE.get(entity);
        // Goo is drawn see-through only when this entity's current model lists the part as
        // translucent.
        boolean seeThrough = owner != null && owner.model != null && owner.model.translucent.contains(part);
        List<VoxelCarver.Piece> pieces = tiny
                ? VoxelCarver.pieces(island, 2) : VoxelCarver.islandPieces(island);
        for (VoxelCarver.Piece c : pieces) {
            Matrix4f cubeWorld = new Matrix4f(partWorld).mul(c.grid().cube.cubeToPart());
            Gibs.Gib g = Gibs.piece(debris, cubeWorld,
                    c.min(), c.max(), VoxelCarver.pieceMesh(c, layered, head, flesh), c.voxels().size(),  c.weight(), origin, texture);
            if (tiny) {
                /* Small islands are flung out of the cut. */
                double speed = 2.0 + RANDOM.nextDouble() * 1.5;
                g.body.vel.set(dir.x, dir.y, dir.z).mul(speed)
                        .add(RANDOM.nextGaussian() * 0.6, 1.0 + RANDOM.nextDouble(), RANDOM.nextGaussian() * 0.6);
                g.body.angVel.set(RANDOM.nextGaussian(), RANDOM.nextGaussian(), RANDOM.nextGaussian()).mul(10.0);
            } else {
                // Larger islands leave slower and spin less: 1.2 along the blow, 0.4 up, spin
                // scaled by 2.5 against 10.
                g.body.vel.set(dir.x, dir.y, dir.z).mul(1.2).add(0.0, 0.4, 0.0);
                g.body.angVel.set(RANDOM.nextGaussian(), RANDOM.nextGaussian(), RANDOM.nextGaussian()).mul(2.5);
            }
            // The part's own velocity goes on last for both sizes, so pieces keep the motion of
            // what they fell from.
            g.body.vel.add(base);
            Gibs.goo(g, gore, seeThrough);
            sink.add(g);
        }
        // Woken once after all pieces are in; a loose bundle is registered only now that it holds
        // them.
        debris.wake();
        if (loose != null) manager.addLoose(loose);
    }

    /**
     * Re-derives the bridge a non-vital part may swing on after a carve, retuning its
     * pendulum or creating one while fewer than sixteen exist.
     */
    private static void refreshBridge(PartState s, boolean vital, Matrix4f partWorld) {
        // Vital parts never have a bridge, so they never swing.
        VoxelCarver.Bridge b = vital ? null : s.carver.bridge(PIVOT);
        // Compared by reference; any change of bridge drops the cached outer mesh and forces a
        // rebuild.
        if (b != s.bridge) {
            s.dirty = true;
            s.outerMesh = null;
        }
        s.bridge = b;
        // Losing the bridge also stops any swing in progress.
        if (b == null) { s.pendulum = null; s.swinging = false; return; }
        /* Pendulum length is the hinge-to-centre distance in world space. */
        double length = partWorld.transformDirection(new Vector3f(b.centre())
                .sub(b.hinge())).length();
        // An existing pendulum is always retuned, even over the cap; a new one is made only while
        // fewer than sixteen exist, otherwise the part keeps its bridge without swinging.
        if (s.pendulum != null) s.pendulum.retune(length, b.limpness());
        else if (pendulumCount() < 16) {
            s.pendulum = new LimbPendulum(length, b.limpness());
            s.lastSwing = -1.0;
        }
    }

    private static int pendulumCount() {
        // Walks every part of every tracked entity on each call.
        int n = 0;
        for (EntityDamage d : DAMAGE.values())
                for (PartState s : d.parts.values()) n += s.pendulum != null ? 1 : 0;
        return n;
    }

    /** Flings chips of the carved voxels out of a weapon hit. */
    private static void spawnChips(LivingEntity entity, Matrix4f partWorld, Vector3d origin,
            List<VoxelCarver.Removed> removed, Vector3f dir, @Nullable Vector3d baseVel,
            VoxelCarver.Tool tool, boolean big, @Nullable Corpse corpse,
            boolean layered, boolean head, int flesh, int maxPieces, boolean seeThrough) {
        VisceralConfig.Client cfg = VisceralConfig.CLIENT;
        RagdollManager manager = RagdollManager.get();
        // Acid and a zero piece budget never throw chips, and the 700 gib cap applies here too.
        if (!cfg.gibs.get() || manager.gibCount() > 700 || tool == VoxelCarver.Tool.ACID || maxPieces <= 0) return;
        GoreMaterial gore = material(entity);
        ResourceLocation texture = MobTextures.drawnWith(entity);
        boolean intoCorpse = corpse != null && !corpse.knockdown;
        RagdollManager.Loose loose = null;
        Ragdoll debris;
        List<Gibs.Gib> sink;
        if (intoCorpse) {
            debris = corpse.debris;
            sink = corpse.gibs;
        } else {
            loose = new RagdollManager.Loose(RenderState.now());
            loose.blood = Gibs.bloodOf(gore);
            debris = loose.debris;
            sink = loose.gibs;
        }
        /* Base speed by tool, more for big hits. */
        double speed = (tool == VoxelCarver.Tool.BULLET ? 5.0 : tool == VoxelCarver.Tool.BLAST ? 7.0 : 2.5) * (big ? 1.6 : 1.0);
        /* The entity's movement per second, added to loose chips when no base velocity is given. */
        Vec3 carried = entity.getDeltaMovement().scale(20.0);
        // Both this centre and each chip's position minus `origin` are measured from the same
        // origin, so their difference points outward.
        Vector3f partCentre = partWorld.getTranslation(new Vector3f());
        for (VoxelCarver.Piece c : VoxelCarver.chips(removed, maxPieces)) {
            Matrix4f cubeWorld = new Matrix4f(partWorld).mul(c.grid().cube.cubeToPart());
            Gibs.Gib chip = Gibs.piece(debris, cubeWorld,
                    c.min(), c.max(), VoxelCarver.pieceMesh(c, layered, head, flesh), c.voxels().size(),
                    c.weight(), origin, texture);
            /* Away from the part's centre, for a radial burst. */
            Vector3d at = new Vector3d(chip.body.pos).sub(origin);
            Vector3d away = new Vector3d(at.x - partCentre.x, at.y - partCentre.y, at.z - partCentre.z);
            // A chip at the centre keeps a zero outward push instead of dividing by zero.
            if (away.lengthSquared() > 1.0E-6) away.normalize();
            // Each chip's speed is 0.5 to 1.5 times the base, and 0.6 of it goes outward on top of
            // the blow direction.
            double s = speed * (0.5 + RANDOM.nextDouble());
            chip.body.vel.set(dir.x, dir.y, dir.z).mul(s)
                    .fma(s * 0.6, away)
                    .add(RANDOM.nextGaussian() * 0.8, 1.0 + RANDOM.nextDouble() * 1.5,
                            RANDOM.nextGaussian() * 0.8);
            // A given base velocity always wins; without one, only loose chips inherit the
            // entity's motion, and chips in a corpse get nothing added.
            if (baseVel != null) chip.body.vel.add(baseVel);
            else if (!intoCorpse) chip.body.vel.add(carried.x, carried.y, carried.z);
            chip.body.angVel.set(RANDOM.nextGaussian(), RANDOM.nextGaussian(), RANDOM.nextGaussian()).mul(12.0);
            Gibs.goo(chip, gore, seeThrough);
            sink.add(chip);
        }
        debris.wake();
        if (loose != null) manager.addLoose(loose);
    }

    /**
     * Carves a part of a corpse right away, spawns the chips and handles what falls off.
     * @return the voxels the blow removed
     */
    static List<VoxelCarver.Removed> carveNow(Corpse corpse, Object part, Matrix4f partWorld,
            Vector3d origin, Vector3d point, Vector3d into, Vector3d throwDir,
            VoxelCarver.Tool tool, float damage, float force, boolean big, Vector3d baseVel, int maxPieces) {
        LivingEntity entity = corpse.entity;
        // With carving off or no rig, nothing is carved and an empty list is returned.
        if (!enabled() || corpse.rig == null) return List.of();
        PoseModel info = corpse.rig.info;
        EntityDamage d = DAMAGE.computeIfAbsent(entity, e -> new EntityDamage());
        /* A new model invalidates the carved state of the old one. */
        if (d.model != info) {
            if (d.model != null) d.parts.clear();
            d.model = info;
        }
        PartState s = d.parts.get(part);
        // Part states are made on first hit; a part with no cube geometry can never be carved.
        if (s == null) {
            List<CubeGeo> cubes = info.cubeGeometry(part);
            if (cubes.isEmpty()) return List.of();
            s = newState(entity, info, part, cubes);
            d.parts.put(part, s);
        }
        /* The ray into part-local space, starting one unit before the hit point. */
        Matrix4f inv = new Matrix4f(partWorld).invert();
        Vector3f p = new Vector3f((float) (point.x - origin.x),
                (float) (point.y - origin.y), (float) (point.z - origin.z));
        // The hit point is taken relative to `origin`, the same frame as `partWorld`.
        Vector3f dir = new Vector3f((float) into.x, (float) into.y, (float) into.z).normalize();
        Vector3f o1 = inv.transformPosition(new Vector3f(p).fma(-1.0f, dir), new Vector3f());
        // Re-normalised after the transform, since the part matrix may scale.
        Vector3f dl = inv.transformDirection(new Vector3f(dir), new Vector3f()).normalize();
        Vector3f pl = inv.transformPosition(new Vector3f(p), new Vector3f());
        fineWounds(entity, d, s, partWorld);
        List<VoxelCarver.Removed> removed = s.carver.carve(o1, dl, pl,
                tool, damage, force, big, RANDOM.nextInt());
        fineDone(s);
        // An empty carve skips chips, islands and the bridge refresh alike.
        if (removed.isEmpty()) return removed;
        s.dirty = true;
        GoreMaterial gore = material(entity);
        // Only blood and ender gore get layered meshes, with flesh 55% of the way toward the
        // material's flesh tint; every other kind uses its plain colour.
        boolean layered = gore.kind() == GoreMaterial.Kind.BLOOD || gore.kind() == GoreMaterial.Kind.ENDER;
        int flesh = layered ? mix(gore.color(), GoreMaterials.fleshTint(gore), 0.55f) : gore.color();
        /* Chips are thrown along the caller's direction. */
        Vector3f t = new Vector3f((float) throwDir.x, (float) throwDir.y, (float) throwDir.z);
        if (t.lengthSquared() > 1.0E-6) t.normalize();
        spawnChips(entity, partWorld, origin, removed, t, baseVel, tool, big,
                corpse, layered, part == info.headHint, flesh, WeaponWounds.chips(tool, maxPieces), s.translucent);
        // Copies for the lambda; `push` is its own vector, so `afterCarve` never shares `t` with
        // the chips.
        PartState state = s;
        Vector3f push = new Vector3f(t);
        // `world` is passed as null, so `cutChildren` never throws cut children as gibs from here;
        // only children on their own ragdoll bodies are cut loose.
        Safe.run("voxel islands", () -> afterCarve(entity, info, part, state, partWorld,
                null, origin, push, corpse, layered, flesh));
        return removed;
    }

}
