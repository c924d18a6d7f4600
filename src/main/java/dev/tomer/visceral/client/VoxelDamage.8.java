/*
 * Keeps per-entity voxel damage on the client and moves each body part's voxel carver through
 * cutting, biting, cracking, mending and regrowing. Entry points such as severAt, queueBite,
 * crackCarver and regrowFromNothing create or update an EntityDamage in DAMAGE, and the private
 * pose-time passes (startRegrowth, regrowSteps, mendStep, jawPosed, sandPosed) later act on that
 * stored state. A PartState is built lazily from the model's cube geometry, within a part cap, and
 * is marked dirty whenever its voxels change. All state is static, and clear() empties all of it
 * at once.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.chem.JawMath;
import dev.tomer.visceral.client.gore.CrackVoxels;
import dev.tomer.visceral.client.gore.GoreEffects;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.gore.GoreMaterials;
import dev.tomer.visceral.client.gore.VoxelCarver;
import dev.tomer.visceral.client.skeleton.CubeGeo;
import dev.tomer.visceral.client.skeleton.PoseModel;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.platform.Particles;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

public final class VoxelDamage {
    /**
     * Shared generator used only to jitter the positions of heal and regrow particles.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * Per-entity cut record. In the shown code it is only emptied, by clear().
     */
    private static final Map<LivingEntity, ClientCut> CLIENT_CUTS = EntityKeys.weakMap();

    /**
     * Origin passed to every cut, regrow-order and distance call as the part-space reference
     * point. The shown code never writes to it.
     */
    private static final Vector3f PIVOT = new Vector3f();

    /**
     * Damage record for each entity. Every method here reads it, creates it with computeIfAbsent,
     * or moves it between instances, as carry does.
     */
    private static final Map<LivingEntity, EntityDamage> DAMAGE = EntityMaps.weakIdentity();

    /**
     * Lifetime in seconds of a queued jaw bite, added to RenderState.now() when the bite is
     * queued.
     */
    static final double JAW_WAIT = 1.5;

    /** Heals a living entity: cut parts regrow outward from their joint, every other part owes back
     *  the voxels it lost. */
    static void mendLiving(LivingEntity e) {
        // An entity with no record has nothing to mend.
        EntityDamage d = DAMAGE.get(e);
        if (d == null) return;
        for (Map.Entry<Object, PartState> entry : d.parts.entrySet()) {
            PartState s = entry.getValue();
            // A part counts as cut if its main cut or either side cut is below the full length of
            // 1. This must be read before the three fields are reset below.
            boolean cut = s.cutAt < 1 || s.sideCutAt[0] < 1 || s.sideCutAt[1] < 1;
            s.cutAt = 1;
            s.sideCutAt[0] = 1;
            s.sideCutAt[1] = 1;
            s.burnPlan = null;
            s.burned = 0;
            if (cut) {
                // Cut parts regrow in order along the joint axis and owe nothing, because
                // beginRegrow sets healOwed to 0. The head flag comes from matching the part key
                // against the model's head hint.
                beginRegrow(s, d.model != null && entry.getKey() == d.model.headHint, s.carver.alongFromJoint(PIVOT));
                continue;
            }
            // An uncut part owes exactly its missing voxels. For example, 120 total and 100 solid
            // gives a debt of 20, which mendStep pays back in steps.
            s.healOwed = s.carver.totalCount() - s.carver.solidCount();
        }
        // Stamps the heal time on the entity record.
        d.healedAt = RenderState.now();
    }

    /** Queues the given regions (a bit per {@link BodyRegion} ordinal) to be rebuilt from nothing. */
    public static void regrowFromNothing(LivingEntity e, int regions) {
        // Dead entities, an empty mask or a disabled pipeline queue nothing.
        if (regions == 0 || !enabled() || !e.isAlive()) return;
        EntityDamage d = DAMAGE.computeIfAbsent(e, k -> new EntityDamage());
        // Requests are ORed together, so asking twice for the same region is harmless and separate
        // calls combine. For example, 0b001 then 0b100 leaves 0b101.
        d.regrowPending |= regions;
    }

    public static boolean regrowing(LivingEntity e) {
        EntityDamage d = DAMAGE.get(e);
        if (d == null) return false;
        // A request that startRegrowth has not yet consumed already counts as regrowing.
        if (d.regrowPending != 0) return true;
        for (PartState s : d.parts.values()) {
            if (s.regrowing) return true;
        }
        return false;
    }

    /**
     * Shared by mending and regrowth. It marks the part as regrowing with its order and head flag,
     * and zeroes the heal debt so the mend pass does not restore the same voxels a second time.
     */
    private static void beginRegrow(PartState s, boolean head, ToDoubleFunction<VoxelCarver.Removed> order) {
        s.regrowing = true;
        s.regrowHead = head;
        s.regrowOrder = order;
        s.healOwed = 0;
        s.dirty = true;
    }

    /** Turns the pending regrow request into per-part regrowth: each requested region's parts are
     *  emptied and queued to grow back in a region-specific order. */
    private static void startRegrowth(LivingEntity entity, EntityDamage d, PoseModel info) {
        // Reads the whole pending mask and consumes it in one pass.
        int regions = d.regrowPending;
        if (regions == 0) return;
        // The mask is cleared before the material and alive check, so a refused request is dropped
        // instead of lingering.
        d.regrowPending = 0;
        if (material(entity).kind() == GoreMaterial.Kind.NONE || !entity.isAlive()) return;
        for (BodyRegion r : BodyRegion.values()) {
            // Bit n of the mask selects the region with ordinal n. For example, a mask of 0b101
            // picks ordinals 0 and 2.
            if ((regions & (1 << r.ordinal())) == 0) continue;
            // head and torso are single hinted parts; any other region covers all of its limb parts
            Iterable<Object> parts = switch (r) {
                case HEAD -> info.headHint == null ? List.of() : List.of(info.headHint);
                case TORSO -> info.torsoHint == null ? List.of() : List.of(info.torsoHint);
                default -> LostLimbs.partsFor(info, r);
            };
            for (Object part : parts) {
                PartState s = d.parts.get(part);
                if (s == null) {
                    // a part that was never carved: build its state, within the part cap
                    List<CubeGeo> cubes = info.cubeGeometry(part);
                    // Parts without geometry are skipped, and new parts stop being added once the
                    // entity already tracks mostParts(info) parts.
                    if (cubes.isEmpty() || d.parts.size() >= mostParts(info)) continue;
                    s = newState(entity, info, part, cubes);
                    d.parts.put(part, s);
                }
                // The part is emptied completely and every cut, burn, drop, bridge and child-cut
                // marker is reset, so it grows back to its full shape rather than stopping at an
                // old cut.
                s.carver.emptyAll();
                s.cutAt = 1;
                s.sideCutAt[0] = 1;
                s.sideCutAt[1] = 1;
                s.burnPlan = null;
                s.burned = 0;
                s.dropped = 0;
                s.bridge = null;
                s.pendulum = null;
                s.cutChildren.clear();
                // the head grows out from its middle, the torso from the pivot, limbs outward from the joint
                ToDoubleFunction<VoxelCarver.Removed> order = switch (r) {
                    case HEAD -> VoxelCarver.nearest(s.carver.middle());
                    case TORSO -> VoxelCarver.nearest(PIVOT);
                    default -> s.carver.alongFromJoint(PIVOT);
                };
                beginRegrow(s, r == BodyRegion.HEAD, order);
            }
        }
        // Stamps the heal time once after all the requested regions are set up.
        d.healedAt = RenderState.now();
    }

    /** Grows every regrowing part by a few voxels, with a pink dust puff where the part was last seen. */
    private static void regrowSteps(EntityDamage d) {
        // The level may be null. Regrowth still happens then, just without particles.
        ClientLevel level = Minecraft.getInstance().level;
        for (PartState s : d.parts.values()) {
            if (!s.regrowing || s.regrowOrder == null) continue;
            // Each pass restores at most 4 voxels per part, in the part's stored order. A result
            // of 0 or less means nothing is left to put back.
            int put = s.carver.regrowStep(4, s.regrowHead, s.regrowOrder);
            if (put <= 0) {
                s.regrowing = false;
                s.regrowOrder = null;
                s.healed = true; //nothing left to regrow: the mend pass takes it from here
            } else {
                s.dirty = true;
                // Particles appear only when a level exists and the part has been seen at least
                // once (seenFrame is not negative).
                if (level == null || s.seenFrame < 0L) continue;
                // The part's world matrix is relative to the camera, so RenderState.cam is added
                // back to get absolute particle positions.
                Vector3f t = s.world.getTranslation(new Vector3f());
                level.addParticle(new DustParticleOptions(new Vector3f(1.0F, 0.55F, 0.75F), 0.6F),
                        RenderState.cam.x + t.x + (RANDOM.nextDouble() - 0.5) * 0.3,
                        RenderState.cam.y + t.y + RANDOM.nextDouble() * 0.3,
                        RenderState.cam.z + t.z + (RANDOM.nextDouble() - 0.5) * 0.3, 0.0, 0.02, 0.0);
            }
        }
    }

    /** Restores up to {@code count} removed voxels onto this part and returns how many came back. A cut
     *  part only regrows up to its cut, cloth only on its surface, and cracked voxels stay out. */
    private static int grow(PartState s, int count) {
        // A cut part is limited to voxels whose position along the joint axis is within cutAt. An
        // uncut part (cutAt of 1) has no such limit.
        ToDoubleFunction<VoxelCarver.Removed> along = s.cutAt < 1 ? s.carver.alongFromJoint(PIVOT) : null;
        double cutAt = s.cutAt;
        boolean cloth = s.cloth, hard = CrackVoxels.holds(s.carver);
        // When no limit applies, a null filter is passed. Otherwise a voxel passes only if it is
        // within the cut (with a 1e-4 tolerance), at depth 0 for cloth, and not held by a crack.
        int put = s.carver.restore(count, along == null && !cloth && !hard ? null
                : r -> (along == null || along.applyAsDouble(r) <= cutAt + 1.0E-4)
                && (!cloth || r.grid().depth(r.i(), r.j(), r.k()) == 0) && (!hard || !CrackVoxels.held(r)));
        if (put > 0) {
            s.dirty = true;
            // Keeps the dropped count no larger than the number of voxels still missing. For
            // example, with 30 dropped and only 12 missing after a restore, dropped becomes 12.
            s.dropped = Math.min(s.dropped, s.carver.totalCount() - s.carver.solidCount());
        }
        return put;
    }

    /**
     * One step of the mend pass: each part restores part of what it owes, matures its scars, and is
     * dropped from tracking once it is whole, healed and neither scarred nor cracked.
     */
    private static void mendStep(EntityDamage d, boolean healing) {
        // Same null-level handling as regrowSteps: healing goes on and only the particles are
        // skipped.
        ClientLevel level = Minecraft.getInstance().level;
        for (Iterator<Map.Entry<Object, PartState>> it = d.parts.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Object, PartState> entry = it.next();
            PartState s = entry.getValue();
            if (s.healOwed > 0) {
                // The amount asked for in this step comes from stepOf applied to the remaining
                // debt.
                int want = stepOf(s.healOwed);
                int put = grow(s, want);
                // For example, owing 50 with want 10: if 10 come back the debt becomes 40, and if
                // only 6 come back the debt becomes 0.
                s.healOwed = put < want ? 0 : s.healOwed - put; //nothing more could be restored: the debt is dropped
                if (put > 0) {
                    s.healed = true;
                    // Head and torso count as vital when the bridge is refreshed.
                    boolean vital = d.model != null && (entry.getKey() == d.model.headHint || entry.getKey() == d.model.torsoHint);
                    final boolean v = vital;
                    // The bridge is refreshed right after voxels return, using the part's last
                    // world matrix.
                    Safe.run("voxel bridge", () -> refreshBridge(s, v, s.world));
                    if (level != null && s.seenFrame >= 0L) {
                        Vector3f t = s.world.getTranslation(new Vector3f());
                        // Two pink dust puffs per restoring step, each with the same
                        // camera-relative jitter as regrowSteps.
                        for (int n = 0; n < 2; n++)
                            level.addParticle(Particles.dust(new Vector3f(1.0F, 0.55F, 0.75F), 0.6F),
                                    RenderState.cam.x + t.x + (RANDOM.nextDouble() - 0.5) * 0.3,
                                    RenderState.cam.y + t.y + RANDOM.nextDouble() * 0.3,
                                    RenderState.cam.z + t.z + (RANDOM.nextDouble() - 0.5) * 0.3, 0, 0.02, 0);
                    }
                }
            }
            // scars keep maturing while the body heals or while any are left
            if (healing || s.carver.scarred()) if (s.carver.mature(healing)) s.dirty = true;
            // A part leaves tracking only when it is fully solid, healed (or the body is healing),
            // has no scars and is not cracked. Removal goes through the iterator, so the loop can
            // go on safely.
            if (s.carver.solidCount() >= s.carver.totalCount() && (s.healed || healing)
                    && !s.carver.scarred() && !CrackVoxels.cracked(s.carver)) it.remove();
            else if (s.carver.solidCount() >= s.carver.totalCount()) s.cutChildren.clear(); //whole again: no cut children left
        }
    }

    /** Whether this part (or the given side of it) is already cut at least as deep as {@code remaining}. */
    static boolean isCutAt(LivingEntity entity, Object part, double remaining, @Nullable Boolean side) {
        // No record, or no state for the part, means the part is uncut.
        EntityDamage d = DAMAGE.get(entity);
        PartState s = d == null ? null : d.parts.get(part);
        // For a side cut, true reads index 0 and false reads index 1. With no side given, the main
        // cutAt is used.
        double at = s == null ? 1 : side == null ? s.cutAt : s.sideCutAt[side ? 0 : 1];
        // The 1e-4 tolerance means a stored 0.50005 still counts as cut at 0.5.
        return s != null && at <= remaining + 1.0E-4;
    }

    /**
     * Cuts a part (or one side grid of it) back to {@code remaining} of its length: the voxels beyond
     * the plane are removed, wound walls are laid, the carved-off flesh falls as an island, and the
     * cut cascades to the part's children. Returns false only when nothing could be carved.
     */
    static boolean severAt(LivingEntity entity, PoseModel info, Object part, double remaining,
                           @Nullable Matrix4f partWorld, @Nullable Map<Object, Matrix4f> world, Vector3f dir,
                           @Nullable Corpse corpse, @Nullable Boolean side) {
        if (!enabled() && !SandVoxels.tracks(entity)) return false; //neither pipeline owns this body - sever nothing
        if (material(entity).kind() == GoreMaterial.Kind.NONE) return false;
        // The record is created on first cut. A change of model clears every part, because part
        // keys belong to the model that made them.
        EntityDamage d = DAMAGE.computeIfAbsent(entity, e -> new EntityDamage());
        if (d.model != info) {
            if (d.model != null) d.parts.clear();
            d.model = info;
        }
        PartState s = d.parts.get(part);
        if (s == null) {
            List<CubeGeo> cubes = info.cubeGeometry(part);
            if (cubes.isEmpty()) return false;
            s = newState(entity, info, part, cubes);
            d.parts.put(part, s);
        }
        List<VoxelCarver.Removed> off;
        if (side != null) {
            VoxelCarver.Grid g = s.carver.sideGrid(side);
            if (g == null) return false;
            // Only the smallest cut is kept. A later cut at 0.8 leaves a stored 0.6 unchanged,
            // though the carve itself still uses 0.8.
            s.sideCutAt[side ? 0 : 1] = Math.min(s.sideCutAt[side ? 0 : 1], remaining);
            off = s.carver.cutGridBeyond(g, PIVOT, remaining);
        } else {
            s.cutAt = Math.min(s.cutAt, remaining);
            off = s.carver.cutBeyond(PIVOT, remaining);
        }
        // A cut with nothing beyond the plane still records the smaller cutAt above.
        if (off.isEmpty()) return true; //a region already beyond the plane IS a cut stump - success, nothing new to carve
        // Wound walls are laid on the removed voxels before the island is spawned from them.
        VoxelCarver.woundWalls(off);
        s.dirty = true;
        s.dropped += off.size(); //the carved-off flesh is gone
        GoreMaterial gore = material(entity);
        // Blood and ender gore blend their color with the flesh tint by 0.55. Every other kind
        // uses the plain gore color.
        boolean layered = gore.kind() == GoreMaterial.Kind.BLOOD || gore.kind() == GoreMaterial.Kind.ENDER;
        boolean head = part == info.headHint;
        int flesh = layered ? mix(gore.color(), GoreMaterials.fleshTint(gore), 0.55f) : gore.color();
        // A copy of the camera position is taken once, so the island, the burst and the child cuts
        // all share the same origin.
        Vector3d origin = new Vector3d(RenderState.cam);
        // For a living entity that the sand pipeline tracks, only the island spawns. Otherwise a
        // matrix also adds a 14-particle burst at the first removed voxel.
        if (partWorld != null && entity.isAlive() && SandVoxels.tracks(entity))
            spawnIsland(entity, part, partWorld, origin, off, dir, corpse, layered, head, flesh);
        else if (partWorld != null) {
            spawnIsland(entity, part, partWorld, origin, off, dir, corpse, layered, head, flesh);
            VoxelCarver.Removed edge = off.get(0);
            Vector3f at = partWorld.transformPosition(edge.grid().centerInPart(edge.i(), edge.j(), edge.k(), new Vector3f()));
            GoreEffects.burst(new Vec3(origin.x + at.x, origin.y + at.y, origin.z + at.z), gore, 14, 0.25);
        }
        // The cut cascades to the part's children. The full pose map is passed only when this
        // part's matrix is known.
        cutChildren(entity, info, part, s, List.of(off), partWorld == null ? null : world, origin, dir, corpse);
        // Falls back to the part's stored matrix when no matrix was passed in.
        refreshBridge(s, false, partWorld != null ? partWorld : s.world);
        return true;
    }

    /** The carver of a part for crack handling, creating the part's state within the part cap. */
    @Nullable
    static VoxelCarver crackCarver(LivingEntity entity, PoseModel info, Object part) {
        // Returns null when voxel damage is off, when the part cap is reached, or when the part
        // has no geometry.
        if (!enabled()) return null;
        EntityDamage d = DAMAGE.computeIfAbsent(entity, e -> new EntityDamage());
        useModel(d, info);
        PartState s = d.parts.get(part);
        if (s == null) {
            // The cap is checked before geometry is fetched, so a full entity never builds new
            // part geometry here.
            if (d.parts.size() >= mostParts(info)) return null;
            List<CubeGeo> cubes = info.cubeGeometry(part);
            if (cubes.isEmpty()) return null;
            s = newState(entity, info, part, cubes);
            d.parts.put(part, s);
        }
        return s.carver;
    }

    /**
     * Returns a fresh list of the carvers currently tracked. It is empty when the entity has no
     * record.
     */
    static List<VoxelCarver> crackCarvers(LivingEntity entity) {
        EntityDamage d = DAMAGE.get(entity);
        List<VoxelCarver> out = new ArrayList<>();
        if (d != null) {
            for (PartState s : d.parts.values()) out.add(s.carver);
        }
        return out;
    }

    /**
     * A crack change can affect any part, so every tracked part is marked dirty for a rebuild.
     */
    static void crackChanged(LivingEntity entity) {
        EntityDamage d = DAMAGE.get(entity);
        if (d != null) {
            for (PartState s : d.parts.values()) s.dirty = true;
        }
    }

    /** Voxels that broke out of a cracked part: a whole piece falls as an island, loose bits as chips. */
    static void crackFell(LivingEntity entity, PoseModel info, Object part, @Nullable Matrix4f partWorld,
                          Vector3d origin, List<VoxelCarver.Removed> voxels, boolean whole, Vector3f dir,
                          @Nullable Corpse corpse) {
        // Voxels falling from an untracked part are ignored.
        EntityDamage d = DAMAGE.get(entity);
        PartState s = d == null ? null : d.parts.get(part);
        if (s == null) return;
        // Marked dirty even for an empty list, because the crack state may still have changed.
        s.dirty = true;
        if (voxels.isEmpty()) return;
        // Only a whole falling piece counts as dropped flesh. Loose chips do not.
        if (whole) s.dropped += voxels.size();
        // Without a world matrix there is nowhere to spawn visuals, so only the bookkeeping above
        // takes effect.
        if (partWorld == null) return;
        GoreMaterial gore = material(entity);
        boolean layered = gore.kind() == GoreMaterial.Kind.BLOOD || gore.kind() == GoreMaterial.Kind.ENDER;
        int flesh = layered ? mix(gore.color(), GoreMaterials.fleshTint(gore), 0.55f) : gore.color();
        if (whole)
            spawnIsland(entity, part, partWorld, origin, voxels, dir, corpse, layered, part == info.headHint, flesh);
        else
            spawnChips(entity, partWorld, origin, voxels, dir, null, VoxelCarver.Tool.BLUNT, false, corpse, layered,
                    part == info.headHint, flesh, 10, s.translucent);
    }

    static void crackSettled(LivingEntity entity, PoseModel info, Object part, Matrix4f partWorld, Vector3d origin,
                             Vector3f dir, Corpse corpse) {
        // Untracked parts are ignored. Otherwise the post-carve handling runs with no full pose
        // map.
        EntityDamage d = DAMAGE.get(entity);
        PartState s = d == null ? null : d.parts.get(part);
        if (s == null) return;
        GoreMaterial gore = material(entity);
        boolean layered = gore.kind() == GoreMaterial.Kind.BLOOD || gore.kind() == GoreMaterial.Kind.ENDER;
        int flesh = layered ? mix(gore.color(), GoreMaterials.fleshTint(gore), 0.55f) : gore.color();
        afterCarve(entity, info, part, s, partWorld, null, origin, dir, corpse, layered, flesh);
    }

    /** Moves the damage of one entity instance onto another, resetting its per-instance bookkeeping. */
    static void carry(LivingEntity from, LivingEntity to) {
        // The record is taken off the old instance before anything else.
        EntityDamage d = DAMAGE.remove(from);
        if (d == null || from == to) return;
        // Health marks, pending and held lists, and frame stamps belong to the old instance, so
        // they are reset. The voxel shape carries over.
        d.lastHealth = -1.0F;
        d.lowHealth = -1.0F;
        d.healedAt = Double.NEGATIVE_INFINITY;
        d.pending.clear();
        d.held.clear();
        d.seenFrame = -1L;
        d.posedFrame = -1L;
        // Heal debts are dropped and every part is marked dirty so it rebuilds for the new
        // instance.
        for (PartState s : d.parts.values()) {
            s.healOwed = 0;
            s.dirty = true;
        }
        DAMAGE.put(to, d);
    }

    static void forget(LivingEntity entity) {
        DAMAGE.remove(entity);
    }

    /**
     * A copy of one posed part handed to the sand and bite pipelines: its key, carver, a copy of
     * the world matrix, its body region and its cut length.
     */
    record SandPart(Object part, VoxelCarver carver, Matrix4f world, @Nullable BodyRegion region, double cutAt) {}

    /**
     * Makes sure a record exists so later sand poses have somewhere to keep part state.
     */
    static void sandTouch(LivingEntity entity) {
        DAMAGE.computeIfAbsent(entity, e -> new EntityDamage());
    }

    private static void sandPosed(LivingEntity entity, EntityDamage d, PoseModel info, Map<Object, Matrix4f> world,
                                  @Nullable Corpse corpse) {
        // Parts that the sand pipeline reports as changed are marked dirty and have their covers
        // cleared.
        changed(d, SandVoxels.posed(entity, info.yUp(), sandParts(entity, d, info, world), corpse));
    }

    private static void bitesPosed(LivingEntity entity, EntityDamage d, PoseModel info, Map<Object, Matrix4f> world,
                                   @Nullable Corpse corpse) {
        // Same as sandPosed, except that parts hidden by the corpse are removed first.
        changed(d, SandBitesClient.posed(entity, info.yUp(), shownParts(sandParts(entity, d, info, world), corpse), corpse));
    }

    /** Drops the parts a corpse hides from the list. */
    private static List<SandPart> shownParts(List<SandPart> parts, @Nullable Corpse corpse) {
        // Filters the given list in place and returns that same list.
        if (corpse != null && !corpse.hiddenParts.isEmpty())
            parts.removeIf(p -> corpse.hiddenParts.contains(p.part()));
        return parts;
    }

    /**
     * Parts with no state are skipped. For the rest, dirty forces a rebuild and clearing covers
     * discards the cached coverage.
     */
    private static void changed(EntityDamage d, Collection<Object> parts) {
        for (Object changed : parts) {
            PartState s = d.parts.get(changed);
            if (s != null) {
                s.dirty = true;
                s.covers.clear();
            }
        }
    }

    /** Every shown, non-follower part with a pose, skipping cloaks and ears; part states are created
     *  on demand up to twice the usual part cap. */
    private static List<SandPart> sandParts(LivingEntity entity, EntityDamage d, PoseModel info,
                                            Map<Object, Matrix4f> world) {
        List<SandPart> parts = new ArrayList<>();
        for (Object part : info.all) {
            // Followers and hidden parts are skipped, and so are parts named cloak or ear
            // (ignoring case). Parts with no matrix in the pose are also skipped.
            if (info.followerOf.containsKey(part) || !info.isShown(part)) continue;
            String name = info.nameOf(part);
            if (name != null && (name.equalsIgnoreCase("cloak") || name.equalsIgnoreCase("ear"))) continue;
            Matrix4f m = world.get(part);
            if (m == null) continue;
            PartState s = d.parts.get(part);
            if (s == null) {
                // The sand and bite pipelines may track twice the usual part cap.
                if (d.parts.size() >= mostParts(info) * 2) continue;
                List<CubeGeo> cubes = info.cubeGeometry(part);
                if (cubes.isEmpty()) continue;
                s = newState(entity, info, part, cubes);
                d.parts.put(part, s);
            }
            // The matrix is copied so the snapshot is not affected by later changes to the pose
            // map.
            parts.add(new SandPart(part, s.carver, new Matrix4f(m), ClientHitShapes.regionOfPart(info, part), s.cutAt));
        }
        return parts;
    }

    /**
     * One queued bite. until is an absolute time from RenderState.now(), and mine marks the
     * player's own bite.
     */
    record JawBite(JawMath.Jaw jaw, double until, boolean mine) {}

    /**
     * Bites waiting for each entity, consumed on its next jaw pose.
     */
    private static final Map<LivingEntity, List<JawBite>> JAW_BITES = EntityMaps.weakIdentity();

    /** Queues a jaw bite to be carved on the entity's next pose; at most four wait at once, and each
     *  expires after {@link #JAW_WAIT} seconds. */
    static void queueBite(LivingEntity entity, JawMath.Jaw jaw, boolean mine) {
        // Bites are refused when voxel damage is off or when the entity's gore material is NONE.
        if (!enabled() || material(entity).kind() == GoreMaterial.Kind.NONE) return;
        List<JawBite> list = JAW_BITES.computeIfAbsent(entity, e -> new ArrayList<>());
        // Once four bites are waiting, further ones are dropped until the queue is consumed.
        if (list.size() < 4) list.add(new JawBite(jaw, RenderState.now() + JAW_WAIT, mine));
    }

    /** Carves the queued bites out of every shown part, and credits the eaten volume for the
     *  player's own bites on a corpse. */
    private static void jawPosed(LivingEntity entity, EntityDamage d, PoseModel info, Map<Object, Matrix4f> world,
                                 @Nullable Corpse corpse) {
        // The queue is removed before the checks, so bites on an invisible entity are discarded
        // rather than kept.
        List<JawBite> bites = JAW_BITES.remove(entity);
        if (bites == null || bites.isEmpty() || entity.isInvisible()) return;
        double now = RenderState.now();
        Vector3d cam = new Vector3d(RenderState.cam);
        GoreMaterial gore = material(entity);
        boolean layered = gore.kind() == GoreMaterial.Kind.BLOOD || gore.kind() == GoreMaterial.Kind.ENDER;
        int flesh = layered ? mix(gore.color(), GoreMaterials.fleshTint(gore), 0.55f) : gore.color();
        List<Object> changed = new ArrayList<>();
        for (JawBite bite : bites) {
            // Bites past their deadline are skipped without carving.
            if (bite.until < now) continue;
            double eaten = 0.0;
            Vector3f dir = new Vector3f((float) bite.jaw.forward().x, (float) bite.jaw.forward().y,
                    (float) bite.jaw.forward().z);
            // Each bite is checked against every shown part. The part list is rebuilt for each
            // bite, so part states created by one bite are visible to the next.
            for (SandPart sp : shownParts(sandParts(entity, d, info, world), corpse)) {
                Matrix4f m = sp.world();
                Vector3f w = new Vector3f();
                // Each voxel is moved into camera-relative world space with one reused vector. The
                // camera is then added, so the jaw tests absolute coordinates.
                List<VoxelCarver.Removed> gone = sp.carver().sliceOff(v -> {
                    m.transformPosition(v, w);
                    return bite.jaw.contains(w.x + cam.x, w.y + cam.y, w.z + cam.z);
                });
                if (gone.isEmpty()) continue;
                changed.add(sp.part());
                PartState s = d.parts.get(sp.part());
                if (s == null) continue;
                VoxelCarver.Grid any = gone.get(0).grid();
                // Eaten volume is the voxel count times the absolute 3x3 determinant times the
                // cell volume. For example, 8 voxels, a determinant of 1 and cells of 0.1 on each
                // side give 0.008.
                eaten += gone.size() * Math.abs(m.determinant3x3()) * any.cell.x * any.cell.y * any.cell.z;
                Safe.run("voxel islands",
                        () -> afterCarve(entity, info, sp.part(), s, m, world, cam, dir, corpse, layered, flesh));
            }
            // Only the player's own bites on a corpse that is not a knockdown are credited, and
            // only when some volume was eaten.
            if (bite.mine && corpse != null && !corpse.knockdown && eaten > 0.0) CarnivoreClient.carved(eaten);
        }
        // Changed parts are marked dirty once, after all the bites have been processed.
        changed(d, changed);
    }

    /**
     * Resets all static damage, bite and cut state together.
     */
    static void clear() {
        JAW_BITES.clear();
        DAMAGE.clear();
        clearCarved();
        CLIENT_CUTS.clear();
    }
}
