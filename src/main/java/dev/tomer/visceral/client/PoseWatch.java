/*
 * Keeps a short per-entity history of pose snapshots taken as entities are drawn, and hands them
 * out later for building hit shapes. record applies cheap filters first: the entity must be alive
 * and within 40 blocks, and far entities are skipped on alternate frames. It then applies the
 * main-camera test and stores at most one snapshot per frame time. Each snapshot holds world
 * matrices from PoseWorldCache, the measured hit parts and the drawn position. remeasured can
 * revise the newest snapshot of the current frame. recent consumes an entity's history, while
 * latest only reads it. The camera tests share one static scratch matrix, so each result must be
 * used before the next test overwrites it.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.client.skeleton.PoseModel;
import dev.tomer.visceral.client.skeleton.PoseSnapshot;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.hit.Prone;

import java.util.ArrayDeque;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3d;

/**
 * Records entities' measured poses as they were drawn, so a hit shape can later be built from
 * where they actually were on screen. Each snapshot keeps the pose, the camera position and where
 * the entity was standing when it was drawn.
 */
public final class PoseWatch {
    /** Frames of history kept per entity */
    private static final int KEEP = 5;
    /** Entities farther than this from the camera are not recorded */
    private static final double WATCH_DISTANCE_SQ = 40 * 40;
    /** Snapshots older than this, in seconds, are ignored */
    private static final double MAX_AGE = 0.3;
    /** Minimum time, in seconds, between the newest snapshot and the older one paired with it */
    private static final double MIN_SPAN = 0.03;

    /**
     * Per-entity deque ordered oldest first, newest last, trimmed to KEEP entries by recordNow.
     */
    private static final Map<LivingEntity, ArrayDeque<PoseSnapshot>> FRAMES = EntityKeys.weakMap();

    private PoseWatch() {
    }

    /** True when the pose passes the main-camera test, or its world frame sits where the entity
     *  is drawn. */
    static boolean fromMainCamera(LivingEntity entity, Matrix4f entityFrame, boolean yUp) {
        // Falls back to the position test alone, so a pose that fails every lean test still counts
        // when its origin sits where the entity stands.
        if (isMainCamera(entity, entityFrame, yUp)) return true;
        return drawnWhereItIs(entity, WORLD_FRAME.set(RenderState.viewInv).mul(entityFrame));
    }

    /** Records a snapshot of the pose, timed under the pose-watch perf section */
    static void record(LivingEntity entity, PoseModel info, Matrix4f entityFrame) {
        long t = Perf.start();
        try {
            recordNow(entity, info, entityFrame);
        } finally {
            Perf.stop(Perf.Section.POSE_WATCH, t);
        }
    }

    /** A pose whose normalized up axis leans down by at least this much counts as tipped */
    static final float MOST_TIPPED_DOWN = -0.3f;

    /** Entities beyond this get recorded every other frame only, once they have a snapshot */
    private static final double EVERY_FRAME_SQ = 16 * 16;

    /** Whether the pose, seen through the inverse view, counts as drawn by the main camera */
    static boolean isMainCamera(LivingEntity entity, Matrix4f entityFrame, boolean yUp) {
        Matrix4f world = WORLD_FRAME.set(RenderState.viewInv).mul(entityFrame);
        // The y component of the frame's up axis divided by that axis's length, so it lies in
        // -1..1; for example, an axis of (0, -2, 0) gives -1. A zero-length axis gives NaN, which
        // fails every comparison below, so the pose is rejected.
        float upY = world.m11() / (float) Math.sqrt(world.m10() * world.m10() + world.m11() * world.m11() + world.m12() * world.m12());
        // a near-horizontal up axis only counts when the entity is lying down on purpose
        // (crawling or prone) and is drawn where it stands
        if (mainCamera(upY, yUp, Math.abs(upY) < 0.35f && lyingOnPurpose(entity) && drawnWhereItIs(entity, world)))
            return true;
        // The tipped threshold is looser than mainCamera's -0.9, so it also needs the position
        // test. For example, with yUp and upY 0.5, down is -0.5: that is tipped, but not upright
        // enough on its own.
        return tipped(upY, yUp) && drawnWhereItIs(entity, world);
    }

    /** How far the model leans down, with the up axis flipped when the model is y-up */
    static boolean tipped(float upY, boolean yUp) {
        // A y-up model's down lean is the negated upY.
        float down = yUp ? -upY : upY;
        return down <= MOST_TIPPED_DOWN;
    }

    /** Whether the world frame's origin lies within reach of the entity's interpolated position,
     *  relative to the camera; the reach grows with the frame's scale */
    private static boolean drawnWhereItIs(LivingEntity entity, Matrix4f world) {
        float idt = RenderState.partialTick;
        // The frame's translation is compared with the entity's interpolated position minus the
        // camera, so the translation is treated as camera-relative.
        double dx = world.m30() - (Mth.lerp(idt, entity.xo, entity.getX()) - RenderState.cam.x);
        double dy = world.m31() - (Mth.lerp(idt, entity.yo, entity.getY()) - RenderState.cam.y);
        double dz = world.m32() - (Mth.lerp(idt, entity.zo, entity.getZ()) - RenderState.cam.z);
        // The scale is the length of the frame's up axis.
        double scale = Math.sqrt(world.m10() * world.m10() + world.m11() * world.m11() + world.m12() * world.m12());
        double reach = whereReach(entity.getBbHeight(), scale);
        return dx * dx + dy * dy + dz * dz <= reach * reach;
    }

    /** Entity height plus one, and 1.6 per scale step past 1:1 */
    static double whereReach(double height, double frameScale) {
        // For example, height 1.8 at scale 2 gives 1.8 + 1 + 1.6 = 4.4; a scale of 1 or below adds
        // nothing.
        return height + 1.0 + Math.max(0.0, frameScale - 1.0) * 1.6;
    }

    /** Whether the entity is lying down on purpose: crawling, or prone */
    static boolean lyingOnPurpose(LivingEntity entity) {
        return Combat.isCrawling(entity) || Prone.lying(entity);
    }

    /** The upright decision: leaning far enough down, or near horizontal while prone */
    static boolean mainCamera(float upY, boolean yUp, boolean prone) {
        float down = yUp ? -upY : upY;
        // For example, with yUp and upY 0.95, down is -0.95 and passes. A near-horizontal axis
        // passes only when the caller's prone flag is set.
        return down <= -0.9f
                || Math.abs(upY) < 0.35f && prone;
    }

    /** Scratch matrix for the inverse view times the entity frame */
    private static final Matrix4f WORLD_FRAME = new Matrix4f();

    static void remeasured(LivingEntity entity, PoseModel info, Matrix4f frame,
                           Map<Object, Matrix4f> before) {
        // only the newest snapshot of this frame, for the same pose model, is remeasured
        if (RenderState.mode != RenderState.Mode.NORMAL) return;
        // Returns unless the newest snapshot belongs to this same PoseModel instance and was taken
        // at the current frame time.
        ArrayDeque<PoseSnapshot> frames = FRAMES.get(entity);
        PoseSnapshot pose = frames == null ? null : frames.peekLast();
        if (pose == null || pose.info != info || pose.time != RenderState.frameTime) return;
        // remeasure receives a fresh matrix rather than WORLD_FRAME and works on the snapshot's
        // parts. When it returns true, the cached world is dropped so the next get recomputes it.
        if (info.remeasure(pose.parts, new Matrix4f(RenderState.viewInv).mul(frame), before))
            PoseWorldCache.invalidate();
    }

    private static void recordNow(LivingEntity entity, PoseModel info, Matrix4f entityFrame) {
        double distSq = entity.distanceToSqr(RenderState.cam.x, RenderState.cam.y, RenderState.cam.z);
        // Dead entities, or entities more than 40 blocks from the camera, are never recorded.
        if (!entity.isAlive() || distSq > WATCH_DISTANCE_SQ)
            return;

        ArrayDeque<PoseSnapshot> existing = FRAMES.get(entity);
        // Beyond 16 blocks, skipping only starts once a snapshot exists, so a newly seen far
        // entity still gets its first snapshot right away.
        if (distSq > EVERY_FRAME_SQ && existing != null && !existing.isEmpty()) {
            // skip every other frame, staggered by entity id
            if ((RenderState.frame + entity.getId()) % 2 != 0) return;
        }
        // The costlier main-camera test runs only after the cheap filters.
        if (!isMainCamera(entity, entityFrame, info.yUp())) return;

        ArrayDeque<PoseSnapshot> frames = existing != null
                ? existing
                : FRAMES.computeIfAbsent(entity, e -> new ArrayDeque<>());

        PoseSnapshot last = frames.peekLast();
        // at most one snapshot per frame time
        if (last != null && last.time == RenderState.frameTime) return;
        // Stores a copy of the camera position, so later camera updates do not move the snapshot.
        PoseSnapshot snap = new PoseSnapshot(info, new Vector3d(RenderState.cam), RenderState.frameTime);
        Vec3 drawn = entity.getPosition(RenderState.partialTick);
        snap.drawn = new Vector3d(drawn.x, drawn.y, drawn.z);

        // The cache's entries are added into the snapshot's own map, which measure and noteDrawn
        // then work on.
        snap.parts.putAll(PoseWorldCache.get(entity, info, entityFrame));
        ClientHitShapes.measure(entity, info, snap.parts);

        ClientHitShapes.noteDrawn(entity, info, snap.parts, drawn);

        // With KEEP at 5, adding a sixth snapshot drops the oldest.
        frames.addLast(snap);
        while (frames.size() > KEEP) frames.removeFirst();
    }

    /** Newest snapshot still young enough, and the newest of the older ones at least MIN_SPAN
     *  before it (or the oldest, if none is), both rebased onto `now`; also removes the entity's
     *  history */
    @Nullable
    static PoseSnapshot[] recent(LivingEntity entity, Vector3d now, double time) {
        // The history is removed up front, so it is gone even when null is returned.
        ArrayDeque<PoseSnapshot> frames = FRAMES.remove(entity);
        if (frames == null || frames.isEmpty()) return null;
        PoseSnapshot latest = frames.peekLast();
        // If the newest snapshot is older than 0.3 s relative to `time`, nothing is returned.
        if (time - latest.time > MAX_AGE) return null;
        PoseSnapshot previous = null;
        for (PoseSnapshot s : frames) {
            // The loop runs oldest to newest, so the last match is the newest old-enough one. For
            // example, with times 1.00, 1.02, 1.04 and 1.05, the spans are 0.05, 0.03 and 0.01, so
            // 1.02 is chosen.
            if (s != latest && latest.time - s.time >= MIN_SPAN) previous = s;
        }
        // When no snapshot is 0.03 s older, the oldest is used instead. A single snapshot leaves
        // the second slot null.
        if (previous == null && frames.size() > 1) previous = frames.peekFirst();
        return new PoseSnapshot[]{latest.rebased(now), previous == null ? null : previous.rebased(now)};
    }

    /** Non-consuming: the newest fresh snapshot rebased onto `now`, or null when there isn't one.
     *  Same freshness test as {@link #recent}, but the history is kept. */
    @Nullable
    static PoseSnapshot latest(LivingEntity entity, Vector3d now, double time) {
        ArrayDeque<PoseSnapshot> frames = FRAMES.get(entity);
        PoseSnapshot last = frames == null ? null : frames.peekLast();
        // A missing history, an empty one, or a stale newest snapshot all give null.
        return last == null || time - last.time > MAX_AGE ? null : last.rebased(now);
    }

    static void clear() {
        // Drops every entity's history.
        FRAMES.clear();
    }
}
