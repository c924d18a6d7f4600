/*
 * Measures the hit boxes of mobs from the matrices used to draw their models and sends them to the
 * server. measure learns one set of per-type boxes from a mob standing still. It also stamps each
 * part's region into REGIONS, which noteDrawn, poseBoxes and the corpse paths later reuse so every
 * report names parts the same way. noteDrawn records each drawn mob's boxes in body space.
 * exactBoxes, installed as HitShapes.clientBoxes, answers with the rigid bodies of knocked-down
 * corpses, the watched pose of crawlers, or the recent drawing otherwise. tick drives the reports:
 * posed mobs every POSED_EVERY ticks, crawlers and settled bodies every other tick, flying bodies
 * every tick, with TOLD holding back unchanged repeats.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.adapt.PartRole;
import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.client.skeleton.ModelInfo;
import dev.tomer.visceral.client.skeleton.ModelRoles;
import dev.tomer.visceral.client.skeleton.PoseModel;
import dev.tomer.visceral.client.skeleton.PoseSnapshot;
import dev.tomer.visceral.combat.BodyPlan;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.hit.HitShapes;
import dev.tomer.visceral.hit.PartHits;
import dev.tomer.visceral.hit.ShapeScale;
import dev.tomer.visceral.net.HitShapePacket;
import dev.tomer.visceral.net.LiveShapePacket;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.size.BodySize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Pufferfish;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Measures hit shapes from the models as they are drawn and reports them to the server:
 * per-type shapes from mobs standing still, posed shapes of mobs drawn off upright,
 * crawlers' poses, and the rigid bodies of knocked-down mobs.
 */
final class ClientHitShapes {
    /**
     * Types whose shapes have been accepted and sent; measure skips them from then on, until clear
     * empties the set.
     */
    private static final Set<EntityType<?>> MEASURED = new HashSet<>();
    /**
     * Count of unbelievable measurements per type; the measurement that brings the count to
     * MAX_TRIES is accepted.
     */
    private static final Map<EntityType<?>, Integer> TRIES = new HashMap<>();
    /** Types whose reach has already been looked up once. */
    private static final Set<EntityType<?>> REACH_LOOKED = new HashSet<>();
    /** How many unbelievable measurements a type gets before one is accepted anyway. */
    static final int MAX_TRIES = 60;
    /** The region each part was stamped with when its model was measured, keyed by the shared {@link PoseModel}. */
    private static final Map<PoseModel, Map<Object, BodyRegion>> REGIONS = new IdentityHashMap<>();
    /**
     * Counts up to 2, so crawlers and settled bodies are handled every other tick.
     */
    private static int liveTimer;
    /**
     * Counts up to POSED_EVERY between posed reports.
     */
    private static int posedTimer;
    /** Ticks counted here; the clock behind the repeat-suppression. */
    private static long ticks;
    /** What we last sent about each mob: a print of the report and the tick it went out. */
    private static final Map<LivingEntity, long[]> TOLD = EntityMaps.weakIdentity();
    /** How many ticks may pass before an unchanged report is repeated. */
    static final int KEEP_LIVE_TICKS = 14, KEEP_POSED_TICKS = 8;
    /**
     * The last drawing of each mob, filled by noteDrawn and read by drawnBoxes and reportPosed; an
     * entry is removed when the mob no longer qualifies or its drawing yields nothing.
     */
    private static final Map<LivingEntity, Drawn> DRAWN = EntityMaps.weakIdentity();

    /**
     * Boxes of a drawn mob in its unturned local space, whether they lean off upright,
     * and when they were drawn.
     */
    private record Drawn(List<HitShapes.Box> local, boolean tilted, double time) {
    }

    /** How far the drawn torso may turn away from the upright one before the mob counts as tilted. */
    static final double TILT_ANGLE = Math.toRadians(5.0);
    /** How far the drawn head may drift from the upright one, per unit of scale, before the mob counts as tilted. */
    static final double HEAD_SHIFT = 0.15;
    /**
     * Posed mobs are reported on every fourth tick.
     */
    static final int POSED_EVERY = 4;
    /** How many posed mobs are reported each time, nearest first. */
    static final int MAX_POSED_REPORTS = 8;
    /**
     * Posed mobs and crawlers are only reported within this many blocks of the player; the posed
     * check compares squared distances, 48 × 48 = 2304.
     */
    static final double POSED_REPORT_RANGE = 48.0;

    /** How much nearer another player must be before the report is left to them. */
    static final double NEARER_BY = 2.0;

    private ClientHitShapes() {
    }

    /**
     * True when the nearest other player is closer by more than NEARER_BY. With mine at 10 and
     * another player at 7.5, 9.5 < 10, so the report is left to them; at 8.5 the sum is 10.5, so
     * this client reports. An exact 2-block margin stays with this client.
     */
    static boolean leftToOther(double mine, double nearestOther) {
        return nearestOther + NEARER_BY < mine;
    }

    /** Whether another player is clearly nearer to this mob and should report it instead. */
    private static boolean otherReports(LivingEntity e, Player player) {
        // Starts at MAX_VALUE, so with no other player counted the check below fails and this
        // client reports.
        double nearest = Double.MAX_VALUE;
        for (Player p : player.level().players()) {
            // The local player, spectators, and the mob itself when it is a player are not counted
            // as reporters.
            if (p != player && !p.isSpectator() && p != e) nearest = Math.min(nearest, p.distanceTo(e));
        }
        return nearest < Double.MAX_VALUE && leftToOther(player.distanceTo(e), nearest);
    }

    static void install() {
        // Hooks exactBoxes into HitShapes so its client side can ask for the exact boxes worked
        // out here.
        HitShapes.clientBoxes = ClientHitShapes::exactBoxes;
    }

    static void clear() {
        // Empties every cache and the types HitShapes holds, so each type is measured again and
        // every mob is reported afresh.
        MEASURED.clear();
        TRIES.clear();
        REACH_LOOKED.clear();
        REGIONS.clear();
        DRAWN.clear();
        REPORTED.clear();
        TOLD.clear();
        HitShapes.clearTypes();
    }

    /* ---- measure: turn a drawn model into shapes -------------------------------------- */

    /**
     * Remember the boxes a mob was just drawn with, in its unturned local space, and whether
     * they lean away from the upright shapes of its type.
     */
    static void noteDrawn(LivingEntity entity, PoseModel info, Map<Object, Matrix4f> parts, Vec3 at) {
        // These mobs lose any earlier drawing, so drawnBoxes has nothing for them: players, dead
        // or lying mobs, types with no upright shapes yet, mobs with a corpse, and mobs for which
        // BodySize.clientEasing holds.
        if (entity instanceof Player || !entity.isAlive()
                || HitShapes.lying(entity) || !HitShapes.hasType(entity.getType())
                || RagdollManager.get().corpseOf(entity) != null
                || BodySize.clientEasing(entity.getId())) {
            DRAWN.remove(entity);
            return;
        }
        // Yaws are interpolated with the frame's partial tick so the unturning matches the
        // matrices just drawn.
        float pt = RenderState.partialTick;
        float bodyYaw = Mth.rotLerp(pt, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(pt, entity.yHeadRotO, entity.yHeadRot);
        // Scale is floored at 0.05. Unlike measure, positions here stay in blocks rather than
        // being divided by scale; offUpright multiplies HEAD_SHIFT by it instead.
        double scale = Math.max(0.05, ShapeScale.of(entity));
        // Rotating by the body yaw undoes the mob's turn, taking world offsets into body space.
        Quaterniond unturn = new Quaterniond().rotationY(bodyYaw * (float) (Math.PI / 180));
        Map<Object, BodyRegion> regions = REGIONS.get(info);
        List<HitShapes.Box> local = new ArrayList<>();
        // These vectors and quaternions are reused across parts; each Box takes copies of their
        // values as floats, so the next part overwriting them changes no earlier box.
        Vector3f c = new Vector3f(), col = new Vector3f();
        Vector3d l = new Vector3d();
        Quaternionf qw = new Quaternionf();
        Quaterniond q = new Quaterniond();
        for (Object p : info.all) {
            float[] b = info.bounds(p);
            Matrix4f m = parts.get(p);
            if (b == null || m == null || !partThere(entity, info, p)) continue;
            // The bounds hold min x, y, z then max x, y, z, so their sum halved is the box centre,
            // which the part matrix then moves to a camera-relative position.
            m.transformPosition(c.set(b[0] + b[3], b[1] + b[4], b[2] + b[5]).mul(0.5f));
            // Adding the camera back and taking away the mob's position gives the offset from the
            // mob; unturn then takes that offset into body space.
            unturn.transform(l.set(RenderState.cam.x + c.x - at.x, RenderState.cam.y + c.y - at.y, RenderState.cam.z + c.z - at.z));
            // Each half extent is half the box's size times the length of the matching matrix
            // axis, so it carries the matrix's scale. For example, bounds −4..4 with an axis
            // length of 0.0625 give 0.25. The 0.01 floor keeps flat parts from having no
            // thickness.
            double hx = Math.max(0.01, 0.5 * (b[3] - b[0]) * m.getColumn(0, col).length());
            double hy = Math.max(0.01, 0.5 * (b[4] - b[1]) * m.getColumn(1, col).length());
            double hz = Math.max(0.01, 0.5 * (b[5] - b[2]) * m.getColumn(2, col).length());
            PoseMath.rotationOf(m, qw);
            // The box rotation is the body unturn followed by the part's own rotation, which
            // PoseMath.rotationOf takes from the matrix.
            q.set(unturn).mul(qw.x, qw.y, qw.z, qw.w).normalize();
            // A region stamped at measure time is reused so the drawing names parts as the
            // server's per-type shapes do; otherwise the region is worked out, with the side taken
            // from this box's x.
            BodyRegion region = regions != null && regions.containsKey(p)
                    ? regions.get(p) : regionOf(info, p, l.x);
            local.add(new HitShapes.Box(region,
                    (float) l.x, (float) l.y, (float) l.z,
                    (float) hx, (float) hy, (float) hz,
                    (float) q.x, (float) q.y, (float) q.z, (float) q.w));
        }
        // keepBiggest is applied as measure applies it, so both lists are filtered the same way
        // before they are compared.
        local = HitShapes.keepBiggest(local);
        // These are the type's upright shapes turned to the current head yaw (relative to the
        // body) and head pitch at the mob's scale; the drawing is compared against them.
        List<HitShapes.WorldBox> upright = HitShapes.local(entity.getType(),
                Mth.wrapDegrees(headYaw - bodyYaw) * (float) (Math.PI / 180),
                HitShapes.headPitch(entity, entity.getViewXRot(pt)), scale);
        // With no drawn box or no upright shapes there is nothing to compare, so no drawing is
        // kept.
        if (local.isEmpty() || upright == null) {
            DRAWN.remove(entity);
            return;
        }
        DRAWN.put(entity, new Drawn(local, offUpright(upright, local, scale), RenderState.now()));
    }

    /**
     * Whether the drawn boxes lean away from the upright ones: the biggest torso box turned
     * past {@link #TILT_ANGLE}, or the volume-weighted head centre moved past {@link #HEAD_SHIFT}.
     */
    static boolean offUpright(List<HitShapes.WorldBox> upright, List<HitShapes.Box> drawn, double scale) {
        // Finds the biggest upright torso box by the product of its half extents, and the
        // volume-weighted sum of the head centres.
        HitShapes.WorldBox body = null;
        Vector3d head = new Vector3d();
        double headVol = 0;
        for (HitShapes.WorldBox w : upright) {
            double v = w.half().x * w.half().y * w.half().z;
            if (w.region() == BodyRegion.TORSO && (body == null
                    || v > body.half().x * body.half().y * body.half().z)) body = w;
            else if (w.region() == BodyRegion.HEAD) {
                // fma adds v times the centre, so dividing by headVol later gives the weighted
                // mean head centre.
                head.fma(v, w.center());
                headVol += v;
            }
        }
        HitShapes.Box drawnBody = null;
        Vector3d drawnHead = new Vector3d();
        double drawnVol = 0;
        // The drawn boxes go through the same choice, so both sides pick their torso and head by
        // the same rule.
        for (HitShapes.Box b : drawn) {
            double v = (double) b.hx() * b.hy() * b.hz();
            if (b.region() == BodyRegion.TORSO && (drawnBody == null
                    || v > (double) drawnBody.hx() * drawnBody.hy() * drawnBody.hz())) drawnBody = b;
            else if (b.region() == BodyRegion.HEAD) {
                drawnHead.fma(v, new Vector3d(b.cx(), b.cy(), b.cz()));
                drawnVol += v;
            }
        }
        // The turn check is skipped when either side has no torso box.
        if (body != null && drawnBody != null) {
            Quaterniond a = body.rot();
            // The absolute dot product treats q and −q as the same rotation, and 2·acos of it is
            // the angle between the two rotations. With TILT_ANGLE at 5°, any dot below about
            // 0.99905 counts as tilted. min(1.0) keeps rounding above 1 out of acos.
            double dot = Math.abs(a.x * drawnBody.qx() + a.y * drawnBody.qy()
                    + a.z * drawnBody.qz() + a.w * drawnBody.qw());
            if (2.0 * Math.acos(Math.min(1.0, dot)) > TILT_ANGLE) return true;
        }
        // Head drift is only tested when both sides have head volume; at scale 1 the weighted
        // centres must be more than 0.15 blocks apart. The divides change head and drawnHead in
        // place.
        return headVol > 0 && drawnVol > 0
                && head.div(headVol).distance(drawnHead.div(drawnVol)) > HEAD_SHIFT * scale;
    }

    /** Whether this part is shown, drawn as voxels, or follows a part drawn as voxels. */
    static boolean partThere(LivingEntity entity, PoseModel info, Object p) {
        // A shown part always counts; a hidden part counts only when voxel damage draws it, or
        // draws the part it follows.
        if (info.isShown(p)) return true;
        if (VoxelDamage.drawnAsVoxels(entity, p)) return true;
        Object under = info.followerOf.get(p);
        return under != null && VoxelDamage.drawnAsVoxels(entity, under);
    }

    /**
     * Learn a type's shapes from one of its mobs standing still in a plain pose, and send
     * them to the server.
     */
    static void measure(LivingEntity entity, PoseModel info, Map<Object, Matrix4f> parts) {
        EntityType<?> type = entity.getType();
        // Only a calm, plain, grown mob gives its type's shapes. Anything ridden, sleeping, not
        // standing, hurt, ragdolled, missing limbs, a baby, invisible, sitting, resting or lying
        // is skipped, as are eating or rearing horses and a ModelInfo whose hiddenMeasured(false)
        // is false. Slimes, phantoms and pufferfish are never measured here.
        if (MEASURED.contains(type) || entity instanceof Player || !entity.isAlive()
                || HitShapes.lying(entity)
                || entity.isPassenger() || entity.isSleeping() || entity.getPose() != Pose.STANDING
                || entity.hurtTime > 0
                || ActiveRagdolls.has(entity) || RagdollManager.get().corpseOf(entity) != null
                || Combat.lostLimbs(entity) != 0
                || entity.isBaby()
                || entity.isInvisible()
                || (entity instanceof TamableAnimal t && t.isInSittingPose())
                || (entity instanceof Bat b && b.isResting())
                || (entity instanceof Cat c && (c.isLying() || c.getLieDownAmount(1.0F) > 0))
                || entity instanceof Slime
                || entity instanceof Phantom
                || entity instanceof Pufferfish
                || (entity instanceof AbstractHorse h && (h.isEating() || h.isStanding()))
                || info instanceof ModelInfo && !info.hiddenMeasured(false)) {
            return;
        }
        float pt = RenderState.partialTick;
        float bodyYaw = Mth.rotLerp(pt, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(pt, entity.yHeadRotO, entity.yHeadRot);
        // Skipped while BodySize.clientEasing holds for the mob, as in noteDrawn.
        if (BodySize.clientEasing(entity.getId())) return;
        // Only measure while the head looks roughly straight ahead.
        if (Math.abs(Mth.wrapDegrees(headYaw - bodyYaw)) > 8
                || Math.abs(entity.getViewXRot(pt)) > 12) return;

        // Unlike noteDrawn, positions and half extents are divided by scale, so the stored type
        // shapes are for scale 1: a mob at scale 2 whose part centre is 1.2 blocks up stores 0.6.
        double scale = Math.max(0.05, ShapeScale.of(entity));
        Vec3 pos = entity.getPosition(pt);
        Quaterniond unturn = new Quaterniond().rotationY(bodyYaw * (float) (Math.PI / 180));
        // Regions stamped here are kept in REGIONS only if this measurement is accepted.
        Map<Object, BodyRegion> regions = new IdentityHashMap<>();
        List<HitShapes.Box> boxes = new ArrayList<>();
        for (Object p : info.all) {
            float[] b = info.bounds(p);
            Matrix4f m = parts.get(p);
            if (b == null || m == null || !partThere(entity, info, p)) continue;

            // Centre of the part's box, in unturned mob space divided by the mob's scale.
            Vector3f c = m.transformPosition(new Vector3f(b[0] + b[3], b[1] + b[4], b[2] + b[5]).mul(0.5f), new Vector3f());
            Vector3d local = unturn.transform(new Vector3d(RenderState.cam.x + c.x - pos.x,
                    RenderState.cam.y + c.y - pos.y, RenderState.cam.z + c.z - pos.z)).div(scale);

            // Half extents scaled by the lengths of the part matrix's axes.
            float l0 = m.getColumn(0, new Vector3f()).length();
            float l1 = m.getColumn(1, new Vector3f()).length();
            float l2 = m.getColumn(2, new Vector3f()).length();
            // Half extents are divided by scale as well, and the 0.01 floor applies after the
            // divide.
            double hx = Math.max(0.01, 0.5 * (b[3] - b[0]) * l0 / scale);
            double hy = Math.max(0.01, 0.5 * (b[4] - b[1]) * l1 / scale);
            double hz = Math.max(0.01, 0.5 * (b[5] - b[2]) * l2 / scale);
            Quaternionf qw = PoseMath.rotationOf(m, new Quaternionf());
            Quaterniond q = new Quaterniond(unturn).mul(new Quaterniond(qw.x, qw.y, qw.z, qw.w)).normalize();
            // Each part's region is worked out fresh here, with the side from its scaled x, and
            // stamped into regions.
            BodyRegion region = regionOf(info, p, local.x);
            regions.put(p, region);
            boxes.add(new HitShapes.Box(region, (float) local.x, (float) local.y, (float) local.z,
                    (float) hx, (float) hy, (float) hz, (float) q.x, (float) q.y, (float) q.z, (float) q.w));
        }
        // No visible part with both bounds and a matrix means nothing to measure, and no try is
        // counted.
        if (boxes.isEmpty()) return;

        boxes = HitShapes.keepBiggest(boxes);
        // Take the head's pitch back out of the measured boxes.
        boxes = HitShapes.nodded(boxes, -HitShapes.headPitch(entity, entity.getViewXRot(pt)));
        // add is true only the first time, so a type's reach is learned once, from the first mob
        // that gets this far.
        if (REACH_LOOKED.add(type)) PartHits.learnReachOf(entity);
        // A mob with reach is only measured on the ground.
        if (PartHits.partReach(type) > 0 && !entity.onGround()) return;
        // An unbelievable set returns while the count is 1 to 59; the 60th unbelievable
        // measurement falls through and is accepted. A believable set is accepted at once.
        if (!HitShapes.believable(type, boxes)) {
            if (TRIES.merge(type, 1, Integer::sum) < MAX_TRIES) return;
        }

        // Acceptance marks the type measured, keeps the stamped regions for this PoseModel, stores
        // the shapes locally and sends them under the type's registry key.
        MEASURED.add(type);
        REGIONS.put(info, regions);
        HitShapes.setType(type, boxes);
        ClientNet.send(new HitShapePacket(BuiltInRegistries.ENTITY_TYPE.getKey(type), boxes));
    }

    /** Whether a bone name names a neck. */
    static boolean isNeck(String rawName) {
        return Bone.isNeckName(rawName);
    }

    /**
     * The region a part was stamped with when its model was measured, or one worked out
     * from the model with x taken as zero.
     */
    static BodyRegion regionOfPart(PoseModel info, Object part) {
        // With no measurement of this model, or no stamp for the part, the region is worked out at
        // x = 0, which counts as the left side.
        Map<Object, BodyRegion> known = REGIONS.get(info);
        BodyRegion r = known == null ? null : known.get(part);
        return r != null ? r : regionOf(info, part, 0);
    }

    /**
     * Works out a part's region: from declared roles up its parent chain, then leg corners,
     * the head, inferred roles and finally bone names, with the side taken from the sign of x.
     */
    private static BodyRegion regionOf(PoseModel info, Object part, double localX) {
        // A part that follows another takes the region of the part it follows.
        Object p = info.followerOf.getOrDefault(part, part);

        // A declared role anywhere up the chain wins; ATTACHED carries no region of its own.
        for (Object q = p; q != null; q = info.parent.get(q)) {
            // Walks from the part to the root; a declared role with no region of its own gives
            // TORSO.
            PartRole set = ModelRoles.set(info, q);
            if (set != null && set != PartRole.ATTACHED) {
                BodyRegion r = set.region();
                return r != null ? r : BodyRegion.TORSO;
            }
        }
        // Leg corners only apply when the model declares no roles at all.
        if (!ModelRoles.anySet(info)) {
            BodyPlan.Corner corner = LegLayout.cornerOfPart(info, p);
            if (corner != null) return corner.region();
        }
        // Parts riding the head are HEAD before any name is looked at.
        if (info.ridesHead(p)) return BodyRegion.HEAD;
        Bone.Role role = Bone.Role.OTHER;
        boolean named = false;
        // named becomes true when any bone in the chain has a name that maps to a role other than
        // OTHER; only then are the inferred roles skipped.
        for (Object q = p; q != null; q = info.parent.get(q)) {
            named |= Bone.Role.fromName(info.nameOf(q)) != Bone.Role.OTHER;
        }
        if (!named) {
            // No name in the chain says anything, so use the inferred roles.
            for (Object q = p; q != null; q = info.parent.get(q)) {
                PartRole found = ModelRoles.role(info, q);
                if (found != PartRole.ATTACHED && found.region() != null) return found.region();
            }
        }
        // The final walk goes over names from the part upward. A neck sets TORSO if nothing below
        // it named a role, and a neck is never tested as the head hint or as a head. A head name
        // or the head hint anywhere up the chain returns HEAD at once. For example, a chain of
        // lower arm (ARM), upper arm (ARM), body (OTHER) ends as ARM.
        for (Object q = p; q != null; q = info.parent.get(q)) {
            String name = info.nameOf(q);
            if (isNeck(name)) {
                if (role == Bone.Role.OTHER) role = Bone.Role.TORSO;
            } else {
                if (q == info.headHint) return BodyRegion.HEAD;
                Bone.Role r = Bone.Role.fromName(name);
                if (r == Bone.Role.HEAD) return BodyRegion.HEAD;
                // The nearest named role wins, though a limb further up overrides a limb below it.
                boolean limbs = (role == Bone.Role.ARM || role == Bone.Role.LEG)
                        && (r == Bone.Role.ARM || r == Bone.Role.LEG);
                if ((role == Bone.Role.OTHER && r != Bone.Role.OTHER) || limbs) role = r;
            }
        }
        // Negative x is the right side: a part at x −0.2 with role ARM is RIGHT_ARM, and an x of
        // exactly 0 gives the left.
        boolean right = localX < 0;
        return switch (role) {
            case ARM -> right ? BodyRegion.RIGHT_ARM : BodyRegion.LEFT_ARM;
            case LEG -> right ? BodyRegion.RIGHT_LEG : BodyRegion.LEFT_LEG;
            default -> BodyRegion.TORSO;
        };
    }

    /* ---- exact: knocked-down bodies, crawlers and tilted mobs ------------------------- */

    /**
     * The exact boxes of a mob: its rigid bodies while knocked down, its pose while crawling,
     * or what was last drawn of it when it has no corpse.
     */
    @Nullable
    private static List<HitShapes.WorldBox> exactBoxes(LivingEntity entity) {
        // Three sources are tried in order: a rigless knocked-down corpse's single tumble body, a
        // rigged knocked-down corpse's live bones, then a crawler's watched pose. Only a mob with
        // no corpse at all falls back to its drawing.
        Corpse c = RagdollManager.get().corpseOf(entity);
        // Without a rig, the whole corpse is one TORSO box copied from the tumble body's position,
        // half extents and rotation.
        if (c != null && c.knockdown && !c.invalid && c.rig == null && c.tumbleBody != null) {
            RigidBody b = c.tumbleBody;
            return List.of(new HitShapes.WorldBox(BodyRegion.TORSO,
                    new Vector3d(b.pos), new Vector3d(b.halfExtents), new Quaterniond(b.rot)));
        }
        if (c != null && c.knockdown && !c.invalid && c.rig != null) {
            List<HitShapes.WorldBox> out = new ArrayList<>();
            // Bones use the regions stamped for the rig's model when there are any; otherwise
            // their name and role decide.
            Map<Object, BodyRegion> regions = REGIONS.get(c.rig.info);

            for (Bone bone : c.rig.bones) {
                RigidBody b = bone.body;
                // Disabled bodies and shattered or detached bones are left out; if none remain,
                // the answer is null.
                if (!b.disabled && !bone.shattered && !bone.isDetached()) {
                    out.add(new HitShapes.WorldBox(regionOf(bone, regions, c),
                            new Vector3d(b.pos), new Vector3d(b.halfExtents), new Quaterniond(b.rot)));
                }
            }
            return out.isEmpty() ? null : out;
        }
        // A mob whose corpse is not a valid knockdown also reaches this point: if it is crawling
        // its pose is used, otherwise the line below gives null.
        if (entity.isAlive() && Combat.isCrawling(entity)) {
            return poseBoxes(entity);
        }
        return c == null ? drawnBoxes(entity) : null;
    }

    /**
     * The boxes a mob was last drawn with, if that was recent: the upright shapes when it
     * was drawn upright, else the drawn boxes turned into the world.
     */
    @Nullable
    private static List<HitShapes.WorldBox> drawnBoxes(LivingEntity entity) {
        // Players never use drawings.
        Drawn d = entity instanceof Player ? null : DRAWN.get(entity);
        // A drawing older than DRAWN_FRESH in RenderState.now units, or a mob that is now lying,
        // gives null.
        if (d == null || RenderState.now() - d.time() > DRAWN_FRESH || HitShapes.lying(entity)) return null;
        // An untilted drawing is answered with the type's standing shapes rather than the drawn
        // boxes.
        if (!d.tilted()) return HitShapes.standing(entity, false);
        // rotationY(−yaw) undoes noteDrawn's unturn, here with the current body yaw rather than
        // the interpolated one; the mob's position is then added back to each centre.
        double yaw = entity.yBodyRot * (float) (Math.PI / 180);
        Quaterniond turn = new Quaterniond().rotationY(-yaw);
        List<HitShapes.WorldBox> out = new ArrayList<>(d.local().size());
        for (HitShapes.Box b : d.local()) {
            Vector3d c = turn.transform(new Vector3d(b.cx(), b.cy(), b.cz()))
                    .add(entity.getX(), entity.getY(), entity.getZ());
            out.add(new HitShapes.WorldBox(b.region(), c, new Vector3d(b.hx(), b.hy(), b.hz()),
                    new Quaterniond(turn).mul(new Quaterniond(b.qx(), b.qy(), b.qz(), b.qw())
                            .normalize())));
        }
        return out;
    }

    /** How old a drawing may be before it is no longer used. */
    static final double DRAWN_FRESH = 0.25;

    /** Mobs whose posed shapes were sent in the last report. */
    private static final Map<LivingEntity, Boolean> REPORTED = EntityMaps.weakIdentity();

    /**
     * Report the posed shapes of the nearest tilted mobs in range that no nearer player
     * reports, and clear the posed shapes of mobs no longer reported.
     */
    private static void reportPosed(Player player) {
        // Candidates are fresh tilted drawings of live mobs in the player's level, within range,
        // that no clearly nearer player reports.
        double now = RenderState.now();
        List<Map.Entry<LivingEntity, Drawn>> tilted = new ArrayList<>();
        for (var en : DRAWN.entrySet()) {
            LivingEntity e = en.getKey();
            Drawn d = en.getValue();
            if (d.tilted()
                    && now - d.time() <= DRAWN_FRESH
                    && e.isAlive() && e.level() == player.level()
                    && e.distanceToSqr(player) < POSED_REPORT_RANGE * POSED_REPORT_RANGE
                    && !otherReports(e, player)) {
                tilted.add(en);
            }
        }
        // Sorted nearest first, so at most MAX_POSED_REPORTS of the closest are sent.
        tilted.sort(Comparator.comparingDouble(en -> en.getKey().distanceToSqr(player)));
        Set<LivingEntity> sent = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int i = 0; i < Math.min(MAX_POSED_REPORTS, tilted.size()); i++) {
            LivingEntity e = tilted.get(i).getKey();
            List<HitShapes.Box> local = tilted.get(i).getValue().local();
            // The print covers the body-space boxes with a zero position and settled false. It is
            // XORed with a fixed constant so it never equals the plain print of the same boxes,
            // since TOLD holds one print per mob for every kind of report.
            tellIfWorth(e, print(local, 0, 0, 0, false) ^ 0x5deece66dL, KEEP_POSED_TICKS,
                    LiveShapePacket.posed(e.getId(), local));
            // REPORTED records which mobs got posed shapes, so the sweep below can clear the ones
            // dropped from this round.
            REPORTED.put(e, Boolean.TRUE);
            sent.add(e);
        }
        // A mob no longer reported gets its posed shapes cleared.
        Iterator<LivingEntity> it = REPORTED.keySet().iterator();
        while (it.hasNext()) {
            LivingEntity e = it.next();
            if (!sent.contains(e)) {
                it.remove();
                TOLD.remove(e);   // a mob that comes back must be heard again
                // The empty posed list is only sent for mobs still alive in the player's level.
                if (e.isAlive() && e.level() == player.level()) {
                    ClientNet.send(LiveShapePacket.posed(e.getId(), List.of()));
                }
            }
        }
    }

    /** A crawling mob's boxes, taken from its latest watched pose; null when there is none. */
    @Nullable
    private static List<HitShapes.WorldBox> poseBoxes(LivingEntity entity) {
        // The snapshot is asked for relative to the mob's current position, and its matrices are
        // added to that origin as they are, with no camera offset.
        Vector3d origin = new Vector3d(entity.getX(), entity.getY(), entity.getZ());
        PoseSnapshot pose = PoseWatch.latest(entity, origin, RenderState.now());
        if (pose == null) return null;
        PoseModel info = pose.info;
        Map<Object, BodyRegion> regions = REGIONS.get(info);
        Quaterniond unturn = new Quaterniond().rotationY(entity.yBodyRot * (float) (Math.PI / 180));
        List<HitShapes.WorldBox> out = new ArrayList<>();

        for (Object p : info.all) {
            float[] b = info.bounds(p);
            Matrix4f m = pose.parts.get(p);
            // Only parts the model shows are used here.
            if (b == null || m == null || !info.isShown(p)) continue;

            Vector3f c = m.transformPosition(new Vector3f(b[0] + b[3], b[1] + b[4], b[2] + b[5]).mul(0.5f), new Vector3f());
            Vector3d world = new Vector3d(origin).add(c.x, c.y, c.z);
            float l0 = m.getColumn(0, new Vector3f()).length();
            float l1 = m.getColumn(1, new Vector3f()).length();
            float l2 = m.getColumn(2, new Vector3f()).length();
            // Half extents stay in blocks, not divided by scale, and are floored at 0.01.
            Vector3d half = new Vector3d(Math.max(0.01, 0.5 * (b[3] - b[0]) * l0),
                    Math.max(0.01, 0.5 * (b[4] - b[1]) * l1), Math.max(0.01, 0.5 * (b[5] - b[2]) * l2));
            Quaternionf q = PoseMath.rotationOf(m, new Quaternionf());

            // Prefer the region stamped when the model was measured; work it out only for a part that has none.
            BodyRegion region = regions != null && regions.containsKey(p) ? regions.get(p)
                    : regionOf(info, p, unturn.transform(new Vector3d(world).sub(origin)).x);
            // The matrix rotation goes straight into the world box, with no unturn applied.
            out.add(new HitShapes.WorldBox(region, world, half, new Quaterniond(q.x, q.y, q.z, q.w)));
        }
        return out.isEmpty() ? null : out;
    }

    /**
     * The region of the bone carrying this rigid body; TORSO when the corpse has no rig or
     * no bone carries it.
     */
    static BodyRegion regionOfBody(Corpse c, RigidBody body) {
        // Finds the bone whose body is this exact instance, compared by reference.
        if (c.rig != null) {
            Map<Object, BodyRegion> regions = REGIONS.get(c.rig.info);
            for (Bone bone : c.rig.bones) {
                if (bone.body == body) return regionOf(bone, regions, c);
            }
        }
        return BodyRegion.TORSO;
    }

    private static BodyRegion regionOf(Bone bone, @Nullable Map<Object, BodyRegion> regions, Corpse c) {
        // A stamped region wins. Otherwise the bone's role decides, and arms and legs take the
        // right side when the lowercased name contains "right", starts with "r_" or ends with
        // "_r": "leg_r" is RIGHT_LEG and "leg" is LEFT_LEG.
        BodyRegion known = regions == null ? null : regions.get(bone.part);
        if (known != null) return known;
        String n = bone.name.toLowerCase(Locale.ROOT);
        boolean right = n.contains("right") || n.startsWith("r_") || n.endsWith("_r");
        return switch (bone.role) {
            case HEAD -> BodyRegion.HEAD;
            case ARM -> right ? BodyRegion.RIGHT_ARM : BodyRegion.LEFT_ARM;
            case LEG -> right ? BodyRegion.RIGHT_LEG : BodyRegion.LEFT_LEG;
            default -> BodyRegion.TORSO;
        };
    }

    /* ---- refresh and repeat-suppression ------------------------------------------------ */

    /**
     * Whether a report should go out: nothing told yet, the print changed, or at least
     * {@code keep} ticks have passed since the last one.
     */
    static boolean worthTelling(long print, @Nullable long[] told, long now, int keep) {
        // Example: last told at tick 100 with the same print and keep 8, tick 107 gives false and
        // tick 108 gives true; a different print gives true at once.
        return told == null || told[0] != print || now - told[1] >= keep;
    }

    /** A hash of everything the report contains, with positions and rotations quantised. */
    static long print(List<HitShapes.Box> boxes, double x, double y, double z, boolean settled) {
        // Starts from a fixed seed and chains each value with ×31, with long overflow wrapping as
        // usual.
        long h = 1125899906842597L;
        for (HitShapes.Box b : boxes) {
            h = 31 * h + b.region().ordinal();
            for (float f : new float[]{b.cx(), b.cy(), b.cz(), b.hx(), b.hy(), b.hz()}) {
                // Centres and sizes are rounded to 1/32 block, so 0.51 and 0.52 give 16 and 17,
                // while 0.50 and 0.51 both give 16 and print alike.
                h = 31 * h + Math.round(f * 32);
            }
            // Quaternion components are rounded to steps of 1/64.
            for (float f : new float[]{b.qx(), b.qy(), b.qz(), b.qw()}) h = 31 * h + Math.round(f * 64);
        }
        // The reported position joins the hash at the same 1/32 step, and the settled flag comes
        // last.
        h = 31 * h + Math.round(x * 32);
        h = 31 * h + Math.round(y * 32);
        h = 31 * h + Math.round(z * 32);
        return 31 * h + (settled ? 1 : 0);
    }

    /** Send only if it differs from what we last said or enough ticks have passed to warrant repeating. */
    private static void tellIfWorth(LivingEntity e, long print, int keep, Object packet) {
        // TOLD keeps the print and the tick of the last packet sent for each mob, counted in this
        // class's ticks rather than frames.
        long[] told = TOLD.get(e);
        if (!worthTelling(print, told, ticks, keep)) return;
        // The entry is stored before sending, so the next call compares against this packet.
        TOLD.put(e, new long[]{print, ticks});
        ClientNet.send(packet);
    }

    static void tick() {
        // ticks advances even without a player or the server mod, and flying mobs are kept on
        // their bodies every tick before those checks.
        ticks++;
        keepMobsOnBodies();
        // all is true every second tick: liveTimer goes to 1, then to 2, which resets it.
        boolean all = ++liveTimer >= 2;
        if (all) liveTimer = 0;

        Player player = Minecraft.getInstance().player;
        // Nothing is reported without a player or unless ClientNet reports the mod on the server.
        if (player == null || !ClientNet.serverHasMod()) return;

        if (++posedTimer >= POSED_EVERY) {
            posedTimer = 0;
            reportPosed(player);
        }

        // Crawlers in range with no corpse, and not left to another player, send their pose every
        // other tick with no repeat-suppression.
        if (all) for (LivingEntity crawler : player.level().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(POSED_REPORT_RANGE),
                e -> e.isAlive() && Combat.isCrawling(e)
                        && RagdollManager.get().corpseOf(e) == null
                        && !otherReports(e, player))) {
            List<HitShapes.WorldBox> boxes = poseBoxes(crawler);
            if (boxes != null) ClientNet.send(new LiveShapePacket(crawler.getId(), relative(boxes, crawler)));
        }

        // Knocked-down bodies within 96 blocks: every other tick, or every tick while flying.
        for (Corpse c : RagdollManager.get().corpses()) {
            // Only live, tethered, valid knocked-down corpses within 96 blocks (compared squared,
            // 9216) are reported.
            if (!c.knockdown || !c.tethered || c.invalid || !c.entity.isAlive()
                    || c.entity.distanceToSqr(player) > 96.0 * 96.0) continue;
            // On the ticks in between, only bodies in flight are reported.
            if (!all && !flying(c)) continue;
            List<HitShapes.WorldBox> boxes = exactBoxes(c.entity);
            if (boxes == null) continue;
            List<HitShapes.Box> rel = relative(boxes, c.entity);
            // A crippled body that is not flung, not tied and not already reported in flight sends
            // only its shapes, held back when unchanged for fewer than KEEP_LIVE_TICKS ticks.
            if (c.crippled && !c.flung && !c.flightReported && !ClientTethers.tied(c)) {
                tellIfWorth(c.entity, print(rel, c.entity.getX(), c.entity.getY(), c.entity.getZ(), true),
                        KEEP_LIVE_TICKS, new LiveShapePacket(c.entity.getId(), rel));
            } else {
                // flightReported is true while a crippled body is flung. After it lands, the next
                // pass sends one more full position report and resets the flag to false, returning
                // the body to shape-only reports.
                c.flightReported = c.crippled && c.flung;
                // Report the body's position at its lowest point; settled bodies only when
                // the report changes, moving ones every time.
                RigidBody root = c.mainBody();
                // lowest starts at MAX_VALUE and is then capped by the root's y: a root at 64.0
                // and a body at 63.5 with radius 0.5 give 63.5 − 0.3 = 63.2.
                double lowest = Double.MAX_VALUE;
                for (RigidBody b : c.ragdoll.bodies) {
                    if (!b.disabled) lowest = Math.min(lowest, b.pos.y - b.boundingRadius * 0.6);
                }
                double lowY = Math.min(lowest, root.pos.y);
                LiveShapePacket report = new LiveShapePacket(c.entity.getId(), rel, true,
                        root.pos.x, lowY, root.pos.z, c.settled);
                if (c.settled) tellIfWorth(c.entity, print(rel, root.pos.x, lowY, root.pos.z, true),
                        KEEP_LIVE_TICKS, report);
                else {
                    // A moving body's report always goes out, and its TOLD entry is dropped so the
                    // first settled report is not held back.
                    TOLD.remove(c.entity);
                    ClientNet.send(report);
                }
            }
        }
    }

    /** Whether a body is still in flight: flung if crippled, otherwise not yet settled. */
    private static boolean flying(Corpse c) {
        // A crippled body is flying only while flung; any other body is flying until it has
        // settled.
        return c.crippled ? c.flung : !c.settled;
    }

    /** Keep each flying mob on its body, at the body's lowest point. */
    private static void keepMobsOnBodies() {
        for (Corpse c : RagdollManager.get().corpses()) {
            // Players are never moved here; invalid, dead, not-knocked-down and non-flying corpses
            // are skipped too.
            if (c.invalid || !c.knockdown || !flying(c) || c.entity instanceof Player
                    || !c.entity.isAlive()) continue;
            RigidBody root = c.mainBody();
            // Starts from the root's y, so the result is the lower of the root's y and every
            // enabled body's y minus 0.6 of its radius, as tick reports.
            double lowest = root.pos.y;
            for (RigidBody b : c.ragdoll.bodies) {
                if (!b.disabled) lowest = Math.min(lowest, b.pos.y - b.boundingRadius * 0.6);
            }
            // Moving the mob every tick keeps its position with its flying ragdoll before any
            // report is built from that position.
            c.entity.setPos(root.pos.x, lowest, root.pos.z);
        }
    }

    /**
     * Turns world boxes into boxes offset from the mob's position; sizes and rotations are copied
     * unchanged as floats.
     */
    private static List<HitShapes.Box> relative(List<HitShapes.WorldBox> boxes, LivingEntity e) {
        List<HitShapes.Box> rel = new ArrayList<>(boxes.size());
        for (HitShapes.WorldBox w : boxes) {
            Quaterniond q = w.rot();
            rel.add(new HitShapes.Box(w.region(), (float) (w.center().x - e.getX()), (float) (w.center().y - e.getY()),
                    (float) (w.center().z - e.getZ()), (float) w.half().x, (float) w.half().y, (float) w.half().z,
                    (float) q.x, (float) q.y, (float) q.z, (float) q.w));
        }
        return rel;
    }
}
