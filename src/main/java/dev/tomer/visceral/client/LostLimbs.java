/*
 * Mirrors the server's limb state on the client and turns changes in it into visible gore.
 * onPacket decodes a packed mask and cut levels, records them through Combat, and hands the new
 * losses to onLimbs. A new loss is torn off an existing corpse at once. If no corpse exists yet,
 * it is parked in weak per-entity maps (FRESH, FRESH_SPIDER, FRESH_HEAD, FRESH_CUTS) until
 * onPosed, applyCuts or applyToCorpse consume it. Cuts made locally are sent to the server through
 * report or detachedWhileDown and remembered in LOCAL_SEVERS for three seconds, so the server's
 * echo is not thrown a second time. crawlRotation and stumpStance adjust the pose stack of living
 * models that crawl or stand on stumps.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.tomer.visceral.adapt.PartRole;
import dev.tomer.visceral.client.data.RagdollProfiles;
import dev.tomer.visceral.client.gore.Gibs;
import dev.tomer.visceral.client.gore.GoreEffects;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.gore.GoreMaterials;
import dev.tomer.visceral.client.gore.VoxelCarver;
import dev.tomer.visceral.client.gore.WeaponWounds;
import dev.tomer.visceral.client.skeleton.BakedPartNames;
import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.client.skeleton.CubeGeo;
import dev.tomer.visceral.client.skeleton.ModelRoles;
import dev.tomer.visceral.client.skeleton.PoseModel;
import dev.tomer.visceral.client.skeleton.Rig;
import dev.tomer.visceral.client.skeleton.SkeletonBuilder;
import dev.tomer.visceral.combat.BodyPlans;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.combat.LimbCut;
import dev.tomer.visceral.combat.RestlessUndead;
import dev.tomer.visceral.combat.Stumps;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.dummy.CrawlingHand;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.net.SeverPacket;
import dev.tomer.visceral.physics.Ragdoll;
import dev.tomer.visceral.platform.Dims;
import dev.tomer.visceral.size.BodySize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Client side of lost and cut limbs: applies the server's limb state,
 * hides severed parts on living models, throws them off as debris, and
 * tears them from corpses.
 */
public final class LostLimbs {
    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private LostLimbs() {}

    /**
     * One shared generator supplies the random jitter for thrown limbs and pushes, so repeated
     * throws differ from each other.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    /** The four removable limbs. */
    private static final BodyRegion[] LIMBS = {BodyRegion.LEFT_ARM, BodyRegion.RIGHT_ARM,
            BodyRegion.LEFT_LEG, BodyRegion.RIGHT_LEG};

    /** Limbs lost while no corpse existed yet, as region bits; thrown when next posed. */
    private static final Map<LivingEntity, Integer> FRESH =
            EntityMaps.weakIdentity();

    /** Number of spider legs lost since the entity was last posed. */
    private static final Map<LivingEntity, Integer> FRESH_SPIDER =
            EntityMaps.weakIdentity();

    /** Render time at which a living mob became headless, until it is next drawn. */
    private static final Map<LivingEntity, Double> FRESH_HEAD =
            EntityMaps.weakIdentity();
    /**
     * takeFreshHead treats a pending head loss as fresh only within this many seconds; an older
     * one is just hidden, not thrown.
     */
    private static final double FRESH_HEAD_SECONDS = 1.0;

    /** Render time at which an entity started crawling, for the fall animation. */
    private static final Map<LivingEntity, Double> CRAWL_START =
            EntityMaps.weakIdentity();
    /**
     * fallFraction ramps from 0 to 1 over this many seconds after CRAWL_START is recorded.
     */
    private static final double CRAWL_FALL_SECONDS = 0.6;

    /** Limbs whose cut deepened while no corpse existed yet, as region bits. */
    private static final Map<LivingEntity, Integer> FRESH_CUTS =
            EntityMaps.weakIdentity();

    /**
     * Callers without cut data pass LimbCut.PACKED_WHOLE, so on a non-reset packet the stored cuts
     * are overwritten with that packed value.
     */
    static void onPacket(LivingEntity entity, int packetMask) {
        onPacket(entity, packetMask, LimbCut.PACKED_WHOLE);
    }

    /**
     * The order matters: fresh cuts are found by comparing the packet with the old
     * Combat.cutLevel, so that comparison must happen before setClientCuts. onLimbs runs last, and
     * it reads localSevers only after this method has peeked at them.
     */
    static void onPacket(LivingEntity entity, int packetMask, int cuts) {
        // Bit 0x80 resets all limb state; cuts are only read otherwise.
        boolean whole = (packetMask & 0x80) == 0;
        if (whole) {
            // A cut counts as fresh only if it deepened after the first sync
            // and was not just reported by this client.
            int freshCut = 0, local = localSevers(entity);
            // Packets in the first ticks describe the state on arrival, so they never count as
            // fresh cuts and never start the crawl fall.
            boolean first = firstSync(entity);
            for (BodyRegion r : LIMBS) {
                int now = LimbCut.level(cuts, r.limbIndex());
                // A cut counts as fresh when all of these hold: the limb is not lost in this
                // packet; the new level is below the stored one (a lower level leaves less limb,
                // and level 0 means fully lost); this is not the first sync; and the cut was not
                // reported locally in the last three seconds. For example, a stored level of 12
                // followed by a packet level of 8 counts as fresh.
                if ((packetMask & r.bit()) == 0
                        && now < Combat.cutLevel(entity, r) && !first
                        && (local & r.bit()) == 0) {
                    freshCut |= r.bit();
                }
            }
            boolean wasCrawling = Combat.isCrawling(entity);
            Combat.setClientCuts(entity, cuts);
            // The fall animation is timed only on the change from walking to crawling. An entity
            // that arrives already crawling has no CRAWL_START, so fallFraction gives 1 and it is
            // drawn lying down at once.
            if (!wasCrawling && Combat.isCrawling(entity) && !first) {
                CRAWL_START.put(entity, RenderState.now());
            }
            if (freshCut != 0) {
                // A fresh cut gives the same break feedback as a newly lost limb does in onLimbs.
                HitFeel.onBreak(entity);
                Corpse body = RagdollManager.get().corpseOf(entity);
                // With a posed corpse, the fresh cut is carved and thrown at once. FRESH_CUTS bits
                // are OR-merged, so several packets before the corpse appears all count.
                if (body != null && body.rig != null) {
                    cutCorpse(entity, body, freshCut, true);
                } else {
                    // No corpse yet: remember the cut for when one is posed.
                    FRESH_CUTS.merge(entity, freshCut, (a, b) -> a | b);
                }
            }
        }
        // This runs for reset and normal packets alike; for a reset, the cut branch above was
        // skipped and onLimbs clears everything.
        onLimbs(entity, packetMask);
    }

    /**
     * Carves the given limbs of a corpse down to their current cut level.
     * {@code fresh} throws the cut-off piece from where the body stands.
     */
    private static void cutCorpse(LivingEntity entity, Corpse body, int limbs,
            boolean fresh) {
        // The corpse's rig supplies the part tree and the per-part bindings used to place the
        // carved pieces.
        Rig rig = body.rig;
        // One push is computed per call, and every limb carved here is thrown along it.
        Vector3d push = hitPush(entity, 1.0);
        Vector3f dir = new Vector3f((float) push.x, (float) push.y,
                (float) push.z);
        // The camera position is the origin, so bodyMatrix yields matrices relative to the camera,
        // as the voxel code expects.
        Vector3d origin = new Vector3d(RenderState.cam);
        for (BodyRegion r : LIMBS) {
            int level = Combat.cutLevel(entity, r);
            // Only requested limbs with a level from 1 to 15 are carved; a fully lost or uncut
            // limb is handled elsewhere.
            if ((limbs & r.bit()) == 0 || level <= 0
                    || level >= 16) continue;
            Object top = cutPart(rig.info, r);
            if (top == null) continue;
            Chain chain = chain(rig.info, top, null);
            // locate turns the remaining length into a part index in at[0] and an offset within
            // that part in at[1], which is how the next lines read it.
            double[] at = LimbCut.locate(chain.lengths(),
                    LimbCut.remaining(level));
            Object part = chain.parts().get((int) at[0]);
            Rig.Binding binding = rig.bindings.get(part);
            // A part without a binding cannot be placed, and a hidden part has already gone with a
            // torn-off limb, so both are skipped.
            if (binding == null || body.hiddenParts.contains(part)) continue;
            // A world matrix is built only for a fresh cut; non-fresh carving passes null, so the
            // piece is carved without being thrown.
            Matrix4f m = fresh
                    ? SkeletonBuilder.bodyMatrix(binding.body(), origin)
                            .mul(binding.rel())
                    : null;
            // Only the limb's top part can be shared with the opposite limb, so a side is passed
            // only when the cut falls there.
            VoxelDamage.severAt(entity, rig.info, part, at[1], m, null, dir,
                    body, part == top ? sideOf(rig.info, part, r) : null);
        }
    }

    /** The first part of the limb, where its cut chain starts. */
    @Nullable
    private static Object cutPart(PoseModel info, BodyRegion r) {
        // The first part found by partsFor is used, so the chain start follows partsFor's order,
        // which is info.all order filtered by topsOnly.
        List<Object> parts = partsFor(info, r);
        return parts.isEmpty() ? null : parts.get(0);
    }

    /** For a part shared with the opposite limb, which side {@code r} is
     *  ({@code true} for left); {@code null} when the part is not shared. */
    @Nullable
    static Boolean sideOf(PoseModel info, Object part, BodyRegion r) {
        // The default branch covers RIGHT_LEG and any other region, giving LEFT_LEG as the
        // opposite.
        BodyRegion other = switch (r) {
            case LEFT_ARM -> BodyRegion.RIGHT_ARM;
            case RIGHT_ARM -> BodyRegion.LEFT_ARM;
            case LEFT_LEG -> BodyRegion.RIGHT_LEG;
            default -> BodyRegion.LEFT_LEG;
        };
        // For a single "arms" part listed for both arms, LEFT_ARM gives true and RIGHT_ARM gives
        // false. A part listed for only one side gives null.
        return partsFor(info, other).contains(part)
                ? (r == BodyRegion.LEFT_ARM || r == BodyRegion.LEFT_LEG)
                : null;
    }

    /** Converts lost-limb bits into a mask of region ordinals. */
    static int regrowRegions(int lostBits) {
        // The output uses region ordinals, not limb bits. A lost LEFT_ARM sets bit 1 <<
        // LEFT_ARM.ordinal(), which is the form regrowFromNothing takes.
        int out = 0;
        for (BodyRegion r : LIMBS) {
            if ((lostBits & r.bit()) != 0) out |= 1 << r.ordinal();
        }
        return out;
    }

    /**
     * Mask layout as read here: bits 0-3 are lost limbs, bits 4-6 count lost spider legs, 0x80
     * resets, 0x100 and 0x200 mark left and right arms that crawled off, bits 10-13 are lameness,
     * and 0x4000 asks for a regrow on reset.
     */
    private static void onLimbs(LivingEntity entity, int packetMask) {
        // Arms that walked off as crawling hands are not thrown.
        int crawled = ((packetMask & 0x100) != 0 ? BodyRegion.LEFT_ARM.bit() : 0)
                | ((packetMask & 0x200) != 0 ? BodyRegion.RIGHT_ARM.bit() : 0);
        // Only the low byte is stored as the lost mask; the crawl, lame and regrow flags sit above
        // it.
        int mask = packetMask & 0xFF;
        if ((mask & 0x80) != 0) {
            // Reset: every limb is whole again.
            int wasLost = Combat.lostLimbs(entity) & 0xF;
            FRESH.remove(entity);
            FRESH_CUTS.remove(entity);
            Combat.setClientLame(entity, 0);
            Combat.setClientLost(entity, 0);
            Combat.setClientCuts(entity, LimbCut.PACKED_WHOLE);
            // A living entity with the regrow flag mends its carved and wound state visibly.
            // Otherwise that state is simply dropped.
            if ((packetMask & 0x4000) != 0 && entity.isAlive()) {
                VoxelDamage.mendLiving(entity);
                VoxelDamage.regrowFromNothing(entity, regrowRegions(wasLost));
                LivingWounds.mendLiving(entity, RenderState.now());
            } else {
                VoxelDamage.forget(entity);
                LivingWounds.forget(entity);
            }
            // Stuck projectiles and any active ragdoll are dropped on every reset, whichever
            // branch ran above.
            StuckProjectiles.forget(entity);
            ActiveRagdolls.remove(entity);
            return;
        }

        // Bits 4-6 count lost spider legs.
        int freshSpider = Math.max(0, ((mask >> 4) & 7)
                - ((Combat.lostLimbs(entity) >> 4) & 7));
        // Counts are summed, so several packets before the next posing throw all the legs lost in
        // between.
        if (freshSpider > 0 && !firstSync(entity)) FRESH_SPIDER.merge(entity, freshSpider, Integer::sum);

        // Fresh limbs are those set in the packet but not yet stored, within bits 0-3. This must
        // be computed before setClientLost overwrites the stored mask.
        int fresh = mask & ~Combat.lostLimbs(entity) & 0xF;
        boolean wasCrawling = Combat.isCrawling(entity);
        Combat.setClientLame(entity, packetMask >> 10 & 0xF);
        Combat.setClientLost(entity, mask);
        int legs = BodyRegion.LEFT_LEG.bit() | BodyRegion.RIGHT_LEG.bit();
        // The crawl fall is timed here only when a leg was just lost, so losing an arm never
        // starts the fall animation.
        if (!wasCrawling && Combat.isCrawling(entity)
                && (fresh & legs) != 0 && !firstSync(entity)) {
            CRAWL_START.put(entity, RenderState.now());
        }
        if (fresh == 0 || firstSync(entity)) return;

        // The break feedback plays before the local filter below, so it fires even for limbs this
        // client cut itself.
        HitFeel.onBreak(entity);

        // Limbs this client reported itself were already handled locally.
        fresh &= ~takeLocalSevers(entity);
        // Nothing left after the filter means every new loss was already thrown when it was cut
        // locally.
        if (fresh == 0) return;

        Corpse body = RagdollManager.get().corpseOf(entity);
        // Arms that crawled off are left out of FRESH, because a crawling hand carries them away
        // instead of a thrown limb.
        if (body == null || body.rig == null) {
            // No corpse yet: throw the limbs when the entity is next posed.
            if ((fresh & ~crawled) != 0) {
                FRESH.merge(entity, fresh & ~crawled, (a, b) -> a | b);
            }
            return;
        }
        // Pulping is decided once from the latest hit within a second, and it applies to every
        // limb torn off in this packet.
        boolean pulped = pulped(entity);
        // A living entity tracked by SandVoxels loses its limbs as sand rather than as torn bones.
        boolean sand = entity.isAlive() && SandVoxels.tracks(entity);
        Vector3d origin = new Vector3d(RenderState.cam);

        for (BodyRegion r : LIMBS) {
            if ((fresh & r.bit()) == 0) continue;
            List<Object> parts = partsFor(body.rig.info, r);
            // This iterates over a copy of the bone list, so the loop is unaffected if removing or
            // tearing a bone changes the rig's list.
            for (Bone bone : new ArrayList<>(body.rig.bones)) {
                // The root bone and bones already detached are never torn again.
                if (!parts.contains(bone.part) || bone == body.rig.root
                        || bone.isDetached()) {
                    continue;
                }
                // The push has Gaussian horizontal parts and an upward part of 1.2, all scaled by
                // 3, so it averages 3.6 upward with random sideways spread.
                Vector3d push = new Vector3d(RANDOM.nextGaussian(), 1.2, RANDOM.nextGaussian()).mul(3.0);

                // A sand limb crumbles at its current world matrix, and then its bone is removed
                // without any tear effect.
                if (sand) {
                    Rig.Binding binding = body.rig.bindings.get(bone.part);
                    if (binding != null) {
                        SandVoxels.limbOff(entity, bone.part,
                                SkeletonBuilder.bodyMatrix(binding.body(), origin)
                                        .mul(binding.rel()));
                    }
                    body.removeLimb(bone);
                } else if ((crawled & r.bit()) != 0) {
                    body.removeLimb(bone);
                } else if (pulped) {
                    body.pulpOff(bone, push, RenderState.now());
                } else {
                    body.tearOff(bone, push, RenderState.now());
                }
            }
        }
    }

    /** Limbs this client reported as severed, and when. */
    private record LocalSever(int bits, double time) {}

    /**
     * These entries are read by localSevers and takeLocalSevers, and count only within three
     * seconds of being recorded.
     */
    private static final Map<LivingEntity, LocalSever> LOCAL_SEVERS = EntityMaps.weakIdentity();

    /**
     * Reports to the server how far a local cut through {@code part} reached
     * into a limb. {@code cutOff} holds the parts this cut detached.
     */
    static void severedByCut(LivingEntity entity, PoseModel info, Object part,
            double reach, @Nullable VoxelCarver carver, Collection<Object> cutOff) {
        // Only other players and mobs are reported, only while alive, and only when the server
        // runs the mod and can act on the report.
        if (!reportsLimbs(entity) || !entity.isAlive() || !ClientHooks.serverHasMod()) return;
        for (BodyRegion r : LIMBS) {
            // A limb that is already lost cannot be cut further.
            if ((Combat.lostLimbs(entity) & r.bit()) != 0) continue;
            List<Object> tops = partsFor(info, r);
            if (tops.isEmpty()) continue;
            boolean carried = false;
            int level;
            // The cut went through one of the limb's top parts.
            if (tops.contains(part)) {
                // A part shared by both sides is measured on this side's grid.
                Boolean side = sideOf(info, part, r);
                // A shared part is measured on the carver grid for this limb's side; without a
                // carver or grid, the limb is skipped.
                if (side != null) {
                    VoxelCarver.Grid g = carver == null ? null
                            : carver.sideGrid(side);
                    if (g == null) continue;
                    level = LimbCut.quantise(carver.gridReach(g, new Vector3f()));
                    // After a shared part, the loop moves on to the next limb instead of
                    // returning, since one cut through a shared part can reach both sides.
                    if (level < Combat.cutLevel(entity, r)) {
                        report(entity, r, level);
                    }
                    continue;
                }
                // For an unshared top, the chain starts at the part itself, so the remaining
                // length is measured from index 0.
                Chain c = chain(info, part, null);
                level = LimbCut.quantise(
                        LimbCut.chainRemaining(c.lengths(), 0, reach));
            } else {
                // The part hangs below one of the limb's tops, so the chain is built through it
                // and measured from that part's index.
                Object top = topAbove(info, part, tops);
                if (top != null) {
                    Chain c = chain(info, top, part);
                    level = LimbCut.quantise(LimbCut.chainRemaining(
                            c.lengths(), c.parts().indexOf(part), reach));
                } else if (carriedOff(info, tops, cutOff)) {
                    // The limb went with a part above it: lost entirely.
                    carried = true;
                    level = 0;
                } else {
                    continue;
                }
            }
            // A direct cut touches one limb, so it ends the search whether or not it was worth
            // reporting. A carried-off loss continues, because a single cut higher up may carry
            // more than one limb away.
            if (!LimbCut.worthTelling(level, Combat.cutLevel(entity, r))) {
                if (!carried) return;
                continue;
            }
            report(entity, r, level);
            if (!carried) return;
        }
    }

    /**
     * The limb bit is recorded with its time before sending, so the server's echo of this sever is
     * filtered out by onPacket and onLimbs.
     */
    private static void report(LivingEntity entity, BodyRegion r, int level) {
        LocalSever old = LOCAL_SEVERS.get(entity);
        LOCAL_SEVERS.put(entity, new LocalSever(
                (old == null ? 0 : old.bits) | r.bit(), RenderState.now()));
        ClientNet.send(new SeverPacket(entity.getId(), r.ordinal(), level));
    }

    /** The nearest of {@code tops} above {@code part}, or {@code null}. */
    @Nullable
    private static Object topAbove(PoseModel info, Object part, List<Object> tops) {
        // This walks toward the root through above. The 32-step guard ends the walk if the hang
        // links ever loop.
        Object p = above(info, part);
        for (int guard = 0; p != null && guard < 32; p = above(info, p), guard++) {
            if (tops.contains(p)) return p;
        }
        return null;
    }

    /**
     * Checks each top and every part above it, including the top itself, against cutOff, with a
     * 32-step guard per top.
     */
    private static boolean carriedOff(PoseModel info, List<Object> tops,
            Collection<Object> cutOff) {
        // With an empty cutOff, nothing can have been carried off.
        if (cutOff.isEmpty()) return false;
        for (Object t : tops) {
            int guard = 0;
            for (Object p = t; p != null && guard < 32; p = above(info, p), guard++) {
                if (cutOff.contains(p)) return true;
            }
        }
        return false;
    }

    /** The part this one hangs from: its role-assigned host, else its tree parent. */
    @Nullable
    static Object above(PoseModel info, Object part) {
        // A host assigned through a role wins over the model's tree parent.
        Object hung = ModelRoles.hangsFrom(info, part);
        return hung != null ? hung : info.parent.get(part);
    }

    /**
     * The parts hanging directly from {@code part}: its tree children that
     * are not assigned to another host, plus the parts assigned to it.
     */
    static List<Object> hangers(PoseModel info, Object part) {
        // A child assigned to another host is skipped, while a child assigned to this part stays.
        // Parts assigned here from elsewhere in the tree are then added once each.
        List<?> children = info.children(part);
        List<Object> below = ModelRoles.hungBelow(info, part);
        List<Object> out = new ArrayList<>(children.size() + below.size());
        for (Object c : children) {
            Object hung = ModelRoles.hangsFrom(info, c);
            if (hung != null && hung != part) continue;
            out.add(c);
        }
        for (Object q : below) {
            if (!out.contains(q)) out.add(q);
        }
        return out;
    }

    /** Everything hanging below {@code part}, breadth first, capped at 256 parts. */
    static List<Object> distal(PoseModel info, Object part) {
        // Parts are compared by identity, and the seen set keeps shared or looping hang links from
        // adding a part twice.
        List<Object> out = new ArrayList<>();
        Set<Object> seen = Collections.newSetFromMap(
                new IdentityHashMap<>());
        seen.add(part);
        ArrayDeque<Object> todo = new ArrayDeque<>();
        todo.add(part);
        // The cap is checked before each part is expanded, so the result can pass 256 by up to one
        // part's hangers.
        while (!todo.isEmpty() && out.size() < 256) {
            for (Object q : hangers(info, todo.poll())) {
                if (seen.add(q)) {
                    out.add(q);
                    todo.add(q);
                }
            }
        }
        return out;
    }

    /** Whether {@code part} belongs to an arm the entity does not stand on. */
    static boolean holdingArm(LivingEntity entity, PoseModel info, Object part) {
        // Arms the body plan stands on are never treated as holding arms.
        for (BodyRegion r : new BodyRegion[]{BodyRegion.LEFT_ARM, BodyRegion.RIGHT_ARM}) {
            if (BodyPlans.standsOn(entity, r)) continue;
            List<Object> tops = partsFor(info, r);
            if (tops.contains(part) || (!tops.isEmpty() && hangsUnder(info, part, tops))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only strict ancestors are checked, not the part itself; the 64-step guard ends the walk on
     * looping hang links.
     */
    static boolean hangsUnder(PoseModel info, Object part, Collection<Object> parts) {
        Object p = above(info, part);
        for (int guard = 0; p != null && guard < 64; p = above(info, p), guard++) {
            if (parts.contains(p)) return true;
        }
        return false;
    }

    /** A limb's root-to-tip part path, and the model units each part spans. */
    record Chain(List<Object> parts, double[] lengths) {}

    /**
     * The chain of one limb: from {@code top}, through {@code through} when
     * given, then down the hanging part whose joint lies farthest from the
     * last one, until the model runs out.
     */
    static Chain chain(PoseModel info, Object top, @Nullable Object through) {
        // The chain is the top, then any parts from through up to top in root-to-tip order, then
        // the longest continuation below.
        List<Object> path = new ArrayList<>();
        if (through != null && through != top) {
            // Walking up from through stops at top, at the root, or after 32 parts, and each step
            // is prepended so the order stays root to tip.
            for (Object x = through; x != null && x != top && path.size() < 32;
                    x = above(info, x)) {
                path.add(0, x);
            }
        }
        path.add(0, top);
        Matrix4f m = new Matrix4f();
        Vector3f v = new Vector3f();
        Object last = path.get(path.size() - 1);
        // The chain grows by at most 12 parts beyond the initial path.
        for (int guard = 0; guard < 12; guard++) {
            Object next = null;
            // Only joints at least 1e-4 units from the last part's pivot can win, so a child
            // sitting on the same joint is never picked.
            double far = 1e-4;
            for (Object c : hangers(info, last)) {
                // Parts already in the chain, followers, empty leaves without bounds or children,
                // and parts with the IGNORE role are skipped.
                if (path.contains(c) || info.followerOf.containsKey(c)
                        || (info.bounds(c) == null && info.children(c).isEmpty())
                        || ModelRoles.role(info, c) == PartRole.IGNORE) continue;
                // Each candidate is scored by the distance from its joint to the last part's
                // pivot. With joints at 0.5 and 6 units, the 6-unit child extends the chain.
                double d = info.jointIn(c, info.bindLocal(c, m), v)
                        .distance(info.pivot(last, new Vector3f()));
                if (d > far) {
                    far = d;
                    next = c;
                }
            }
            if (next == null) break;
            path.add(next);
            last = next;
        }
        // Each part's length is its largest bounding extent, with bounds laid out as three
        // minimums then three maximums. Bounds of -2,0,-2 to 2,12,2 give max(4, 12, 4) = 12. A
        // part without bounds counts as 0.
        double[] lengths = new double[path.size()];
        for (int i = 0; i < lengths.length; i++) {
            float[] b = info.bounds(path.get(i));
            lengths[i] = b == null ? 0 : Math.max(b[3] - b[0],
                    Math.max(b[4] - b[1], b[5] - b[2]));
        }
        return new Chain(path, lengths);
    }

    /** Reports a limb torn off a living entity's ragdoll while it was knocked down. */
    static void detachedWhileDown(LivingEntity entity, PoseModel info,
            Object part) {
        // This applies to the same entities as severedByCut, and only while alive.
        if (!reportsLimbs(entity) || !entity.isAlive()) return;
        for (BodyRegion r : LIMBS) {
            if ((Combat.lostLimbs(entity) & r.bit()) != 0) continue;
            List<Object> parts = partsFor(info, r);
            // top means the torn part is the limb's top, which tornOffLevel turns into a full
            // loss, as the level == 0 branch below shows.
            boolean top = parts.contains(part);
            if (!top && !below(info, part, parts)) continue;
            int level = LimbCut.tornOffLevel(top);
            // Nothing deeper than the stored cut means no report. The method returns without
            // checking other limbs, so one call handles at most one limb.
            if (level >= Combat.cutLevel(entity, r)) return;
            // A whole limb is marked lost locally before the server confirms.
            if (level == 0) {
                // Marking the loss early can start the crawl fall here rather than when the server
                // confirms.
                boolean wasCrawling = Combat.isCrawling(entity);
                Combat.setClientLost(entity, Combat.lostLimbs(entity) | r.bit());
                if (!wasCrawling && Combat.isCrawling(entity)) {
                    CRAWL_START.put(entity, RenderState.now());
                }
            }
            // The local record is kept even without the mod on the server, so a later limb packet
            // does not throw this limb again.
            LocalSever old = LOCAL_SEVERS.get(entity);
            LOCAL_SEVERS.put(entity, new LocalSever(
                    (old == null ? 0 : old.bits) | r.bit(), RenderState.now()));
            if (ClientHooks.serverHasMod()) {
                ClientNet.send(new SeverPacket(entity.getId(), r.ordinal(), level));
            }
            return;
        }
    }

    /** Mobs and other players; never the local player. */
    private static boolean reportsLimbs(LivingEntity entity) {
        // The && binds tighter than ||, so this means any Mob, or a Player other than the local
        // one.
        return entity instanceof Mob || entity instanceof Player
                && entity != Minecraft.getInstance().player;
    }

    /**
     * Same as hangsUnder, so the part itself is not counted as below its own limb.
     */
    private static boolean below(PoseModel info, Object part, List<Object> tops) {
        return hangsUnder(info, part, tops);
    }

    /** Removes and returns the limbs reported locally within the last three seconds. */
    private static int takeLocalSevers(LivingEntity entity) {
        // The entry is removed even when it is stale, so each report filters at most one later
        // packet. For example, a report at 10.0 filters a packet at 12.5 but not one at 13.5.
        LocalSever s = LOCAL_SEVERS.remove(entity);
        return s != null && RenderState.now() - s.time < 3.0 ? s.bits : 0;
    }

    /**
     * Unlike takeLocalSevers, this only peeks, so onPacket can check cuts and still leave the
     * entry for onLimbs to take.
     */
    private static int localSevers(LivingEntity entity) {
        LocalSever s = LOCAL_SEVERS.get(entity);
        return s != null && RenderState.now() - s.time < 3.0 ? s.bits : 0;
    }

    /** Whether the latest hit within a second was one that pulps. */
    static boolean pulped(LivingEntity entity) {
        // Only an impact from the last second counts, and the weapon wound rules decide whether it
        // pulps.
        ImpactCache.Impact impact = ImpactCache.latest(entity.getId(), RenderState.now(), 1.0);
        return impact != null && WeaponWounds.pulps(impact.hit().kind(), impact.hit().weapon());
    }

    /** Packets in an entity's first ticks describe its state on arrival, not events. */
    private static boolean firstSync(LivingEntity entity) {
        // Five ticks is the window in which packets are treated as the arrival state.
        return entity.tickCount < 5;
    }

    /** The top parts of a limb: by assigned role first, else by name, else by guessed role. */
    static List<Object> partsFor(PoseModel info, BodyRegion region) {
        // Explicitly assigned roles win whenever they give this region any parts.
        if (ModelRoles.anySet(info)) {
            List<Object> set = byRole(info, region, true);
            if (!set.isEmpty()) return set;
        }
        // Name matches come next, with empty group parts expanded into their drawn children.
        // Guessed roles are the last resort.
        List<Object> found = drawnLimb(info, partsByName(info, region), region);
        return found.isEmpty() ? byRole(info, region, false) : found;
    }

    /** Replaces empty group parts with the drawn parts below them. */
    static List<Object> drawnLimb(PoseModel info, List<Object> parts, BodyRegion region) {
        // A list whose parts all have bounds is returned unchanged.
        boolean empty = false;
        for (Object p : parts) {
            if (info.bounds(p) == null) {
                empty = true;
                break;
            }
        }
        if (!empty) return parts;
        List<Object> out = new ArrayList<>();
        for (Object p : parts) {
            if (info.bounds(p) != null) {
                out.add(p);
            } else {
                // An empty group is replaced by the drawn parts found below it.
                drawnUnder(info, p, region, out, 0);
            }
        }
        return out;
    }

    private static void drawnUnder(PoseModel info, Object group, BodyRegion region, List<Object> out, int depth) {
        // Recursion stops below depth 16.
        if (depth > 16) return;
        for (Object c : info.children(group)) {
            // Followers are skipped, along with children whose names mark the other side, the
            // torso or the head.
            if (info.followerOf.containsKey(c) || notOf(BakedPartNames.nameOf(info, c), region)) continue;
            if (info.bounds(c) != null) {
                out.add(c);
            } else {
                drawnUnder(info, c, region, out, depth + 1);
            }
        }
    }

    /** Whether a part name belongs to the other side, the torso or the head. */
    static boolean notOf(String name, BodyRegion region) {
        // Names are lowercased with Locale.ROOT, so the matching does not change with the system
        // language.
        String n = name.toLowerCase(Locale.ROOT);
        boolean left = region == BodyRegion.LEFT_ARM || region == BodyRegion.LEFT_LEG;
        boolean right = region == BodyRegion.RIGHT_ARM || region == BodyRegion.RIGHT_LEG;
        // For example, "leftarm" is rejected for RIGHT_ARM, and "right_leg" is rejected for
        // LEFT_LEG.
        if (left && n.contains("right") || right && n.contains("left")) return true;
        Bone.Role role = Bone.Role.fromName(n);
        return role == Bone.Role.TORSO || role == Bone.Role.HEAD;
    }

    /**
     * onlySet reads only explicitly assigned roles; otherwise the role ModelRoles assigns by
     * default is used.
     */
    private static List<Object> byRole(PoseModel info, BodyRegion region, boolean onlySet) {
        List<Object> out = new ArrayList<>();
        for (Object p : info.all) {
            // Followers and parts without bounds never count as limb parts.
            if (info.followerOf.containsKey(p) || info.bounds(p) == null) continue;
            PartRole r = onlySet ? ModelRoles.set(info, p) : ModelRoles.role(info, p);
            if (r != null && r.region() == region) out.add(p);
        }
        return topsOnly(info, out);
    }

    /** Drops parts that hang under another part of the list. */
    private static List<Object> topsOnly(PoseModel info, List<Object> found) {
        // Lists with fewer than two parts are returned as they are. For [upperArm, forearm] where
        // forearm hangs under upperArm, only upperArm is kept.
        if (found.size() < 2) return found;
        List<Object> out = new ArrayList<>(found.size());
        for (Object p : found) {
            if (!hangsUnder(info, p, found)) out.add(p);
        }
        return out;
    }

    private static List<Object> partsByName(PoseModel info, BodyRegion region) {
        // LegLayout answers first; a null from it falls through to plain name matching.
        List<Object> legs = LegLayout.partsFor(info, region);
        if (legs != null) return legs;
        List<Object> out = new ArrayList<>();
        // Both right-side regions look for "right", and both left-side regions look for "left".
        String side = region != BodyRegion.LEFT_ARM && region != BodyRegion.LEFT_LEG ? "right" : "left";
        String kind = region.isArm() ? "arm" : "leg";
        for (Object p : info.all) {
            if (info.followerOf.containsKey(p)) continue;
            String n = info.nameOf(p).toLowerCase(Locale.ROOT);
            // A single "arms" part serves both arms.
            boolean shared = region.isArm() && n.equals("arms");
            // A name must contain both the side and the kind, as in "left_arm" for LEFT_ARM. An
            // "arms" part is accepted for either arm. Parts without bounds are always dropped.
            if (!shared && (!n.contains(side) || !n.contains(kind)) || info.bounds(p) == null) continue;
            out.add(p);
        }
        return topsOnly(info, out);
    }

    /** The order in which a spider loses its legs. */
    private static final String[] SPIDER_ORDER = {"right_front_leg", "left_hind_leg", "left_middle_front_leg",
            "right_middle_hind_leg", "right_middle_front_leg", "left_front_leg"};

    /**
     * Parts come out in SPIDER_ORDER, so with k lost legs, the first k parts are the ones gone.
     */
    static List<Object> spiderLegs(PoseModel info) {
        List<Object> out = new ArrayList<>();
        for (String name : SPIDER_ORDER) {
            for (Object p : info.all) {
                if (info.nameOf(p).equals(name)) out.add(p);
            }
        }
        return out;
    }

    /** Hides lost parts on a posed living model and throws freshly lost ones. */
    static void onPosed(LivingEntity entity, PoseModel info, Matrix4f entityFrame, boolean mainCamera) {
        // With the streamer-safe look enabled, no limb, cut or head is hidden or thrown.
        if (VisceralConfig.look(VisceralConfig.CLIENT.streamerSafe)) return;
        // Partial cuts are applied before the early return, so they show even when no limb is
        // fully lost.
        applyCuts(entity, info, entityFrame, mainCamera);
        int mask = Combat.lostLimbs(entity);
        boolean headless = RestlessUndead.isHeadless(entity);
        if (mask == 0 && !headless) return;
        // Only the main camera takes the fresh entries. Other render passes just hide parts and
        // leave the entries for the main camera.
        Integer fresh = mainCamera ? FRESH.remove(entity) : null;
        Integer freshSpider = mainCamera ? FRESH_SPIDER.remove(entity) : null;
        boolean freshHead = mainCamera && takeFreshHead(entity);
        Map<Object, Matrix4f> world = null;
        // World matrices are computed only when something will be thrown.
        if (fresh != null || freshSpider != null || freshHead) {
            world = PoseWorldCache.get(entity, info, entityFrame);
        }
        PoseRestore.saveOnce(info);
        PoseRestore.markPosed(info);
        List<Object> spiderLegs = spiderLegs(info);
        // Gone legs are capped at the number of spider leg parts found.
        int gone = Math.min(spiderLegs.size(), mask >> 4 & 7);
        for (int i = 0; i < gone; i++) {
            Object leg = spiderLegs.get(i);
            // Only the most recently lost legs are thrown.
            if (world != null && freshSpider != null && i >= gone - freshSpider) {
                throwLimb(entity, info, leg, world);
            }
            hide(info, leg);
        }
        for (BodyRegion r : LIMBS) {
            if ((mask & r.bit()) == 0) continue;
            // A fresh arm that a nearby crawling hand already carries is hidden but not thrown.
            boolean crawledOff = r.isArm() && fresh != null && (fresh & r.bit()) != 0
                    && crawledOff(entity, r == BodyRegion.LEFT_ARM);
            for (Object part : partsFor(info, r)) {
                if (world != null && fresh != null && (fresh & r.bit()) != 0 && !crawledOff) {
                    throwLimb(entity, info, part, world);
                }
                hide(info, part);
            }
        }
        if (headless) {
            List<Object> heads = headParts(info);
            for (Object part : heads) {
                if (world != null && freshHead) throwLimb(entity, info, part, world);
                hide(info, part);
            }
            // The neck spurts only when a head was actually thrown.
            if (world != null && freshHead && !heads.isEmpty()) neckSpurt(entity);
        }
    }

    /** Carves partly cut limbs on a living model, throwing off freshly cut pieces. */
    private static void applyCuts(LivingEntity entity, PoseModel info, Matrix4f entityFrame, boolean mainCamera) {
        // Cuts are applied only on the main camera, so the FRESH_CUTS entry cannot be consumed by
        // another pass.
        if (!mainCamera) return;
        int lost = Combat.lostLimbs(entity);
        Integer fresh = null;
        Map<Object, Matrix4f> world = null;
        for (BodyRegion r : LIMBS) {
            int level = Combat.cutLevel(entity, r);
            // Lost limbs and levels outside 1 to 15 are not carved.
            if ((lost & r.bit()) != 0 || level >= 16 || level <= 0) continue;
            Object top = cutPart(info, r);
            if (top == null) continue;
            Chain chain = chain(info, top, null);
            double[] at = LimbCut.locate(chain.lengths(), LimbCut.remaining(level));
            Object part = chain.parts().get((int) at[0]);
            Boolean side = part == top ? sideOf(info, part, r) : null;
            double remaining = at[1];
            // The fresh-cut entry is taken once per call, and only when some limb is partly cut;
            // it is consumed even if no throw follows.
            if (fresh == null && mainCamera) {
                fresh = FRESH_CUTS.remove(entity);
                if (fresh == null) fresh = 0;
            }
            // Fresh cuts are carved and thrown again. Other cuts are skipped once the carve
            // already sits at this spot, so each frame does not recarve.
            boolean throwIt = fresh != null && (fresh & r.bit()) != 0;
            if (!throwIt && VoxelDamage.isCutAt(entity, part, remaining, side)) continue;
            Matrix4f m = null;
            if (throwIt) {
                // World matrices are fetched only for the first thrown cut, then reused.
                if (world == null) world = PoseWorldCache.get(entity, info, entityFrame);
                m = world.get(part);
            }
            Vector3d push = hitPush(entity, 1.0);
            // Unlike cutCorpse, this passes the full world map and no corpse.
            VoxelDamage.severAt(entity, info, part, remaining, m, world,
                    new Vector3f((float) push.x, (float) push.y, (float) push.z), null, side);
        }
    }

    /** Drawn parts named "head", the model's head hint, and parts riding the head. */
    static List<Object> headParts(PoseModel info) {
        // Only parts named exactly "head" with bounds count here, not names that merely contain
        // it.
        List<Object> out = new ArrayList<>();
        for (Object p : info.all) {
            if (!info.followerOf.containsKey(p) && info.nameOf(p).toLowerCase(Locale.ROOT).equals("head")
                    && info.bounds(p) != null) {
                out.add(p);
            }
        }
        Object hint = info.headHint;
        // The model's head hint is added unless it is a follower, already listed, or nested inside
        // a listed head.
        if (hint != null && !info.followerOf.containsKey(hint) && !out.contains(hint) && !insideAny(info, hint, out)) {
            out.add(hint);
        }
        // Parts riding the head are added as well, so they are hidden and thrown with it.
        for (Object p : info.all) {
            if (info.ridesHead(p)) out.add(p);
        }
        return out;
    }

    private static boolean insideAny(PoseModel info, Object part, List<Object> parts) {
        // Only the tree parent chain is checked here, not role-assigned hosts.
        for (Object x = info.parent.get(part); x != null; x = info.parent.get(x)) {
            if (parts.contains(x)) return true;
        }
        return false;
    }

    /** Whether a crawling hand from this entity's arm on that side was just spawned nearby. */
    private static boolean crawledOff(LivingEntity entity, boolean left) {
        // A hand counts if it spawned from this entity on the same side, lies within 4 blocks, and
        // is under 40 ticks old.
        return !entity.level()
                .getEntitiesOfClass(CrawlingHand.class, entity.getBoundingBox().inflate(4.0),
                        h -> h.sourceId() == entity.getId() && h.isLeft() == left && h.tickCount < 40)
                .isEmpty();
    }

    private static void neckSpurt(LivingEntity entity) {
        // The spurt starts at 80% of the bounding box height and points straight up. Its source
        // supplier returns null once the entity dies or is removed.
        GoreMaterial gore = GoreMaterials.forEntity(entity, RagdollProfiles.forType(entity.getType()));
        // Spurts upward from the neck while the entity lives.
        GoreEffects.spurt(() -> entity.isAlive() && !entity.isRemoved()
                ? new Vector3d[]{new Vector3d(entity.getX(), entity.getY() + entity.getBbHeight() * 0.8, entity.getZ()),
                        new Vector3d(0.0, 1.0, 0.0)}
                : null, gore, 70);
    }

    private static boolean takeFreshHead(LivingEntity entity) {
        // The entry is always removed, so a stale headless mark is dropped without a throw.
        Double at = FRESH_HEAD.remove(entity);
        return at != null && RenderState.now() - at < FRESH_HEAD_SECONDS;
    }

    /** Marks an entity headless; {@code now} tears the head off if it just happened. */
    static void onHeadless(LivingEntity entity, boolean now) {
        // The entity is always marked headless. The tear happens only when it is new and now is
        // true.
        boolean was = RestlessUndead.isHeadless(entity);
        RestlessUndead.setClientHeadless(entity, true);
        if (!now || was) return;
        Corpse body = RagdollManager.get().corpseOf(entity);
        // With a posed corpse, the head bone is torn off with a push of 3 plus 1.5 upward, and the
        // neck spurts.
        if (body != null && body.rig != null) {
            Bone head = body.rig.firstWithRole(Bone.Role.HEAD);
            if (head != null && head != body.rig.root && !head.isDetached()) {
                body.tearOff(head, hitPush(entity, 3.0).add(0.0, 1.5, 0.0), RenderState.now());
                neckSpurt(entity);
            }
            // A corpse without a usable head bone still returns, so no pending head is left for
            // it.
            return;
        }
        // Otherwise the loss waits for onPosed or applyToCorpse, which treat it as fresh only
        // within FRESH_HEAD_SECONDS.
        FRESH_HEAD.put(entity, RenderState.now());
    }

    /** Hides a part, its followers and everything hanging from it. */
    private static void hide(PoseModel info, Object part) {
        // Hiding also removes the part's carved voxel damage, then repeats for its followers and
        // everything hanging from it.
        info.setShown(part, false);
        VoxelDamage.uncarve(part);
        for (Map.Entry<Object, Object> f : info.followerOf.entrySet()) {
            if (f.getValue() == part) hide(info, f.getKey());
        }
        for (Object child : hangers(info, part)) {
            hide(info, child);
        }
    }

    private static void throwLimb(LivingEntity entity, PoseModel info, Object part, Map<Object, Matrix4f> world) {
        // Only the limb's top bleeds as a stump. Distal parts that are followers, have no bounds,
        // or are already cut away are not thrown again.
        throwPiece(entity, info, part, world);
        for (Object q : distal(info, part)) {
            if (!info.followerOf.containsKey(q) && info.bounds(q) != null && !VoxelDamage.cutAway(entity, info, q)) {
                throwPiece(entity, info, q, world, false);
            }
        }
    }

    private static void throwPiece(LivingEntity entity, PoseModel info, Object part, Map<Object, Matrix4f> world) {
        throwPiece(entity, info, part, world, true);
    }

    /** Throws one part off as loose debris; {@code stump} also bleeds at its joint. */
    private static void throwPiece(LivingEntity entity, PoseModel info, Object part, Map<Object, Matrix4f> world,
            boolean stump) {
        // A part with no world matrix cannot be placed, so nothing is thrown.
        Matrix4f m = world.get(part);
        if (m == null) return;
        // When SandVoxels handles the limb itself, no gore follows.
        if (SandVoxels.limbOff(entity, part, m)) return;
        // A living sand-tracked entity sheds its part as grains from the part's uncarved voxels
        // instead of as gibs.
        if (entity.isAlive() && SandVoxels.tracks(entity)) {
            List<CubeGeo> cubes = info.cubeGeometry(part);
            if (!cubes.isEmpty()) {
                SandVoxels.grainsOff(m, new VoxelCarver(cubes).remaining());
            }
            return;
        }
        GoreMaterial gore = GoreMaterials.forEntity(entity, RagdollProfiles.forType(entity.getType()));
        Vector3f pivot = info.pivotAt(part, m, new Vector3f());
        // The pivot is relative to the camera, so the camera position is added to get the world
        // point.
        Vec3 stumpAt = new Vec3(RenderState.cam.x + pivot.x, RenderState.cam.y + pivot.y, RenderState.cam.z + pivot.z);
        if (stump) {
            // The stump burst and the dangling organs are created only for the piece that was
            // attached to the body.
            GoreEffects.burst(stumpAt, gore, 18, 0.3, BodySize.scale(entity));
            Safe.run("organs out", () -> OrganDangles.limbLost(entity, info, part, world));
        }
        List<CubeGeo> cubes = info.cubeGeometry(part);
        if (cubes.isEmpty()) return;
        ResourceLocation texture = MobTextures.drawnWith(entity);
        RagdollManager.Loose loose = new RagdollManager.Loose(RenderState.now());
        loose.blood = Gibs.bloodOf(gore);
        Vector3d origin = new Vector3d(RenderState.cam);
        // Delta movement is measured per tick, so scaling by 20 gives a per-second velocity for
        // the debris.
        Vec3 carried = entity.getDeltaMovement().scale(20.0);
        Vector3d out = hitPush(entity, 1.0);
        // A near-zero push is replaced by a random sideways direction with a slight lift.
        if (out.lengthSquared() < 0.0001) {
            out.set(RANDOM.nextGaussian(), 0.3, RANDOM.nextGaussian());
        }
        out.normalize();
        if (pulped(entity)) {
            // A pulped limb shatters into small gibs instead of flying whole.
            GoreEffects.burst(stumpAt, gore, 16, 0.3, BodySize.scale(entity));
            for (Gibs.Gib piece : Gibs.shatter(loose.debris, info, part, m, origin, texture, gore.bleeds(), 6)) {
                // Each shard's velocity is the push times a factor in [1, 2), plus the entity's
                // own motion, plus 0.6 lift, plus random spread.
                piece.body.vel.set(out).mul(1.0 + RANDOM.nextDouble()).add(carried.x, carried.y + 0.6, carried.z)
                        .add(RANDOM.nextGaussian() * 1.2, RANDOM.nextDouble(), RANDOM.nextGaussian() * 1.2);
                piece.body.angVel.set(RANDOM.nextGaussian(), RANDOM.nextGaussian(), RANDOM.nextGaussian()).mul(6.0);
                loose.gibs.add(piece);
            }
            // Armour plates are placed at the part's world position and sent faster than the
            // shards.
            List<Gibs.Gib> plate = ArmourOnLimbs.pieces(entity, null, info, part, m, origin, loose.debris);
            Vector3d at = new Vector3d(m.getTranslation(new Vector3f())).add(origin);
            ArmourOnLimbs.moveWith(plate, at, new Vector3d(out).mul(1.5).add(carried.x, carried.y + 0.8, carried.z),
                    new Vector3d(RANDOM.nextGaussian(), RANDOM.nextGaussian(), RANDOM.nextGaussian()).mul(2.5));
            loose.gibs.addAll(plate);
            loose.debris.wake();
            RagdollManager.get().addLoose(loose);
            return;
        }
        // Otherwise each cube becomes one whole gib with all six faces, leaving along the push at
        // a speed between 1.5 and 2.5.
        Gibs.Gib first = null;
        for (CubeGeo cube : cubes) {
            Matrix4f cubeWorld = new Matrix4f(m).mul(cube.cubeToPart());
            Gibs.Gib piece = Gibs.chip(loose.debris, cube, cubeWorld, new Vector3f(cube.min()),
                    new Vector3f(cube.max()), new boolean[]{true, true, true, true, true, true}, origin, texture,
                    gore.bleeds());
            piece.body.vel.set(out).mul(1.5 + RANDOM.nextDouble()).add(carried.x, carried.y + 0.8, carried.z);
            piece.body.angVel.set(RANDOM.nextGaussian(), RANDOM.nextGaussian(), RANDOM.nextGaussian()).mul(2.5);
            loose.gibs.add(piece);
            if (first == null) first = piece;
        }
        // Armour and outer-layer shells move with the first cube's gib, so they stay together with
        // it.
        if (first != null) {
            // Armour and outer layers move with the first piece.
            List<Gibs.Gib> plate = ArmourOnLimbs.pieces(entity, null, info, part, m, origin, loose.debris);
            ArmourOnLimbs.moveWith(plate, first.body.pos, first.body.vel, first.body.angVel);
            loose.gibs.addAll(plate);
            List<Gibs.Gib> worn = new ArrayList<>();
            Safe.run("a limb's outer layer",
                    () -> wornOff(info, part, m, world, origin, loose.debris, texture, gore, worn));
            ArmourOnLimbs.moveWith(worn, first.body.pos, first.body.vel, first.body.angVel);
            loose.gibs.addAll(worn);
        }
        loose.debris.wake();
        RagdollManager.get().addLoose(loose);
    }

    static List<Object> followersOf(Map<Object, Object> followerOf, Object leader) {
        // A part listed as following itself is excluded.
        List<Object> out = new ArrayList<>(1);
        for (Map.Entry<Object, Object> f : followerOf.entrySet()) {
            if (f.getValue() == leader && f.getKey() != leader) out.add(f.getKey());
        }
        return out;
    }

    /** Builds shell pieces for the outer-layer parts that follow {@code part}. */
    private static void wornOff(PoseModel info, Object part, Matrix4f partWorld, Map<Object, Matrix4f> world,
            Vector3d origin, Ragdoll debris, ResourceLocation texture, GoreMaterial gore, List<Gibs.Gib> out) {
        // Without followers, no shell is built.
        List<Object> worn = followersOf(info.followerOf, part);
        if (worn.isEmpty()) return;
        // Without an image, every voxel is kept as opaque.
        NativeImage image = ArmourVoxels.image(texture);
        for (Object f : worn) {
            // A follower without its own world matrix uses the part's matrix.
            Matrix4f fm = world.get(f) != null ? world.get(f) : partWorld;
            for (CubeGeo cube : info.cubeGeometry(f)) {
                VoxelCarver shell = new VoxelCarver(List.of(cube));
                // Keep only voxels whose texel is opaque.
                shell.shell(v -> image == null || ArmourVoxels.opaque(image, v));
                int voxels = shell.solidCount();
                // Cubes whose shell has no opaque voxels, or that mesh to nothing, produce no
                // piece.
                if (voxels == 0) continue;
                List<VoxelCarver.Quad> mesh = shell.mesh(false, false, gore.color());
                if (mesh.isEmpty()) continue;
                out.add(Gibs.piece(debris, new Matrix4f(fm).mul(cube.cubeToPart()), cube.min(), cube.max(), mesh,
                        voxels, origin, texture));
            }
        }
    }

    /** Applies the entity's lost head, cuts and limbs to its new corpse. */
    static void applyToCorpse(LivingEntity entity, Corpse corpse) {
        // This consumes the pending entries that were held for a corpse: the head, FRESH_CUTS and
        // FRESH.
        int mask = Combat.lostLimbs(entity);
        Rig rig = corpse.rig;
        if (rig != null && RestlessUndead.isHeadless(entity)) {
            Bone head = rig.firstWithRole(Bone.Role.HEAD);
            if (head != null && head != rig.root) {
                // A head lost within FRESH_HEAD_SECONDS is torn off with an upward push; an older
                // loss is removed silently.
                if (takeFreshHead(entity)) {
                    corpse.tearOff(head, hitPush(entity, 3.0).add(0.0, 1.0, 0.0), RenderState.now());
                } else {
                    corpse.removeLimb(head);
                }
            }
        }
        if (rig != null) {
            Integer freshCuts = FRESH_CUTS.remove(entity);
            int fc = freshCuts == null ? 0 : freshCuts;
            // Cuts that are not fresh are carved in place, and fresh ones are carved and thrown.
            // For example, fresh bits 0b0010 mean 0b1101 is carved quietly and 0b0010 is thrown.
            cutCorpse(entity, corpse, 0xf & ~fc, false);
            if (fc != 0) cutCorpse(entity, corpse, fc, true);
        }
        if (mask == 0 || rig == null) return;
        List<Object> spider = spiderLegs(rig.info);
        // Spider legs are removed by their place in SPIDER_ORDER, up to the lost count.
        int spiderGone = Math.min(spider.size(), mask >> 4 & 7);
        for (Bone bone : new ArrayList<>(rig.bones)) {
            int idx = spider.indexOf(bone.part);
            if (idx >= 0 && idx < spiderGone) corpse.removeLimb(bone);
        }
        Integer fresh = FRESH.remove(entity);
        int tearing = fresh == null ? 0 : fresh;
        Vector3d push = hitPush(entity, 3.0);
        // Pulping is checked only when a limb is actually being torn.
        boolean pulped = tearing != 0 && pulped(entity);
        for (BodyRegion r : LIMBS) {
            if ((mask & r.bit()) == 0) continue;
            List<Object> parts = partsFor(rig.info, r);
            for (Bone bone : new ArrayList<>(rig.bones)) {
                // Only the root is spared, and each lost limb's bones are torn, pulped or removed
                // depending on whether the loss is fresh.
                if (!parts.contains(bone.part) || bone == rig.root) continue;
                if ((tearing & r.bit()) != 0 && pulped) {
                    corpse.pulpOff(bone, new Vector3d(push).add(0.0, 1.0, 0.0), RenderState.now());
                } else if ((tearing & r.bit()) != 0) {
                    corpse.tearOff(bone, new Vector3d(push).add(0.0, 1.0, 0.0), RenderState.now());
                } else {
                    corpse.removeLimb(bone);
                }
            }
        }
    }

    /** The latest hit's direction, or a random sideways one, scaled to {@code speed}. */
    static Vector3d hitPush(LivingEntity entity, double speed) {
        // The latest hit within a second sets the direction. A random one has a small upward part
        // of 0.2.
        ImpactCache.Impact impact = ImpactCache.latest(entity.getId(), RenderState.now(), 1.0);
        Vector3d d = impact == null ? new Vector3d(RANDOM.nextGaussian(), 0.2, RANDOM.nextGaussian())
                : new Vector3d(impact.hit().direction().x, impact.hit().direction().y, impact.hit().direction().z);
        // A non-finite or near-zero direction falls back to (0, 0.2, 1). For example, a direction
        // of (0, 0, 2) at speed 3 gives (0, 0, 3).
        if (!d.isFinite() || d.lengthSquared() < 1e-06) {
            d.set(0.0, 0.2, 1.0);
        }
        return d.normalize().mul(speed);
    }

    /** Per entity: the eased stump drop and the frame time it was last updated. */
    private static final Map<LivingEntity, double[]> STUMP_DROP = EntityMaps.weakIdentity();
    /**
     * The time constant of the exponential easing for the stump drop, in seconds.
     */
    private static final double STUMP_SETTLE = 0.15;

    /** Lowers and tilts a living model standing on stumps. */
    private static void stumpStance(LivingEntity entity, PoseStack poseStack) {
        // The stance applies only to a normal live draw of an entity that is awake and not posed
        // by something else.
        if (RenderState.mode != RenderState.Mode.NORMAL || !entity.isAlive() || entity.isSleeping()
                || PoseHooks.externallyPosed(entity)) return;
        Stumps.Stance s = Combat.stance(entity);
        double[] eased = STUMP_DROP.get(entity);
        if (!s.any() && eased == null) return;
        if (eased == null) {
            // An entity arriving on stumps starts at its full drop, while one that just lost a leg
            // eases down from 0.
            eased = new double[]{firstSync(entity) ? s.drop() : 0.0, RenderState.frameTime};
            STUMP_DROP.put(entity, eased);
        }
        // The step is clamped to between 0 and 0.1 seconds, so a long pause cannot make the drop
        // jump.
        double dt = Math.max(0.0, Math.min(0.1, RenderState.frameTime - eased[1]));
        eased[1] = RenderState.frameTime;
        // Exponential easing toward the target drop: a step of 0.05 covers 1 - e^(-1/3), about 28%
        // of the remaining gap.
        eased[0] += (s.drop() - eased[0]) * (1.0 - Math.exp(-dt / STUMP_SETTLE));
        float pt = RenderState.partialTick;
        double dip = Stumps.dip(s, entity.walkAnimation.position(pt) * 0.6662, entity.walkAnimation.speed(pt));
        double roll = Stumps.roll(s, dip, entity.getBbWidth() * 0.25);
        // The entry is dropped once there are no stumps and the drop has eased below 0.001, and
        // nothing is applied.
        if (!s.any() && eased[0] < 0.001) {
            STUMP_DROP.remove(entity);
            return;
        }
        // The model is lowered by the eased drop plus the walking dip, then rolled about Z.
        poseStack.translate(0.0F, (float) -(eased[0] + dip), 0.0F);
        poseStack.mulPose(Axis.ZP.rotation((float) roll));
    }

    /** Applies the stump stance, then tips a crawling entity onto its front. */
    public static void crawlRotation(LivingEntity entity, PoseStack poseStack) {
        // The stump stance is applied before the crawl tip, so both transforms combine.
        stumpStance(entity, poseStack);
        boolean ownDraw = RenderState.mode == RenderState.Mode.NORMAL;
        // Crawling is also drawn when a knockdown corpse is getting up.
        boolean gettingUp = RenderState.mode == RenderState.Mode.CORPSE && RenderState.corpse != null
                && RenderState.corpse.knockdown;
        // Precedence reads as: neither an own draw nor getting up, or not crawling, or dead.
        if (!ownDraw && !gettingUp || !Combat.isCrawling(entity) || !entity.isAlive()) return;
        // Players tip only on their own draw, when Knockdowns says they crawl, and not in the
        // swimming pose.
        if (entity instanceof Player player
                && (!ownDraw || !Knockdowns.crawlingPlayer(player) || player.getPose() == Pose.SWIMMING)) {
            return;
        }
        // Bodies with a gait crawl by their own animation, so they are not tipped.
        if (BodyPlans.forEntity(entity).hasGait()) return;
        float height = Dims.height(entity.getType().getDimensions()) * entity.getScale();
        // At e = 1, the model is lifted 0.15, shifted forward by half its height, and pitched a
        // full 90 degrees onto its front.
        float e = fallFraction(entity);
        poseStack.translate(0.0F, 0.15F * e, height * 0.5F * e);
        poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F * e));
    }

    /** Smoothstep progress of the fall onto the crawl; 1 when not recently started. */
    private static float fallFraction(LivingEntity entity) {
        // Smoothstep of the elapsed fraction: t = 0.25 gives 0.15625, and t = 0.5 gives 0.5.
        // Without a start time the result is 1.
        Double start = CRAWL_START.get(entity);
        float t = start == null ? 1.0F
                : (float) Math.max(0.0, Math.min(1.0, (RenderState.frameTime - start) / CRAWL_FALL_SECONDS));
        return t * t * (3.0F - 2.0F * t);
    }

    public static float crawlFall(LivingEntity entity) {
        // Reports the fall progress for living, non-player crawlers without a gait, and 0 for
        // everything else.
        if (Combat.isCrawling(entity) && entity.isAlive() && !(entity instanceof Player)
                && !BodyPlans.forEntity(entity).hasGait()) {
            return fallFraction(entity);
        }
        return 0.0F;
    }

    static void clear() {
        // Drops all per-entity limb state here and the client state held in Combat, RestlessUndead
        // and MendBodies.
        FRESH_HEAD.clear();
        MendBodies.clear();
        FRESH_CUTS.clear();
        STUMP_DROP.clear();
        RestlessUndead.clearClient();
        FRESH_SPIDER.clear();
        CRAWL_START.clear();
        FRESH.clear();
        Combat.clearClient();
    }
}
