/*
 * Smears blood across the floor as bodies are moved, visiting up to PER_TICK corpses per client
 * tick in round-robin order. Each corpse has a Trail in a weak map holding the torso's last
 * resting point, a blood load and colour, and each part's last ground contact. Once the torso has
 * moved far enough, the load is topped up from floor blood or the body's own fresh wound, then
 * drained by the distance moved. smearParts then draws a decal stroke for each grounded part, from
 * its previous contact to its current one. All trails are cleared whenever there is no level, gore
 * is below full, or blood is hidden.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.client.gore.Blood;
import dev.tomer.visceral.client.gore.BloodFlow;
import dev.tomer.visceral.client.gore.BloodQuality;
import dev.tomer.visceral.client.gore.DecalManager;
import dev.tomer.visceral.client.gore.GoreEffects;
import dev.tomer.visceral.client.gore.SmearMath;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.physics.RigidBody;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3d;

/**
 * Smears blood across the floor where a body is moved over it.
 *
 * <p>Each part of a moving body projects to the patch it touches the ground with, and the patch
 * against its last one makes the stroke. A body that bled, or that is dragged through blood on
 * the floor, carries a load that drains as it moves; a body over stained floor also picks up
 * stains on its underside.</p>
 */
final class CorpseSmears {

    private CorpseSmears() {}

    /** How far the torso must move, horizontally, before the body counts as moving. */
    private static final double STEP = 0.06;
    /** How long after death a bleeding body still smears its own blood. */
    private static final double WET_SECONDS = 45;
    /** Corpses visited per tick. */
    private static final int PER_TICK = 24;

    /** A load below this leaves nothing. */
    private static final float DRY = 0.08F;

    /**
     * Smear state for one corpse. The seed is drawn once when the trail is made, so every stroke
     * of that body reuses it.
     */
    private static final class Trail {
        Vec3 torso;
        float load;
        int color;
        final long seed = RANDOM.nextLong();
        /** Where each part last touched the ground, by body index. */
        final Map<Integer, double[]> parts = new HashMap<>();
    }

    /**
     * Weakly keyed, so a corpse that nothing else refers to loses its trail without an explicit
     * remove.
     */
    private static final Map<Corpse, Trail> TRAILS = new WeakHashMap<>();
    private static final RandomSource RANDOM = RandomSource.create();
    /** Where the rotation had got to, so every corpse is reached in turn. */
    private static int cursor;

    static void tick(List<Corpse> corpses, double now) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || corpses.isEmpty() || GoreEffects.level() != VisceralConfig.GoreLevel.FULL || !Blood.shown()) {
            TRAILS.clear();
            return;
        }

        int n = corpses.size();
        for (int i = 0; i < Math.min(n, PER_TICK); i++) {
            // The cursor advances before each read. With 24 or fewer corpses each is visited
            // exactly once per tick; with 30 it moves 24 places per tick, so all are reached
            // within two ticks.
            cursor = (cursor + 1) % n;
            Corpse c = corpses.get(cursor);
            if (c.invalid || c.gore == null || c.ragdoll.bodies.isEmpty()) {
                TRAILS.remove(c);
                continue;
            }
            // A body smears its own blood only while gore allows bleeding and decals, within
            // WET_SECONDS of its birth, and while a wound is open.
            boolean bleeding = c.gore.bleeds() && c.gore.decals() && now - c.born <= WET_SECONDS && c.woundedOpen();
            RigidBody torso = c.ragdoll.bodies.get(0);
            Vec3 p = new Vec3(torso.pos.x, torso.pos.y, torso.pos.z);

            Trail t = TRAILS.computeIfAbsent(c, k -> new Trail());
            // The first visit only records the torso, so movement is measured from the next visit
            // on.
            if (t.torso == null) { t.torso = p; continue; }

            double dx = p.x - t.torso.x, dz = p.z - t.torso.z;
            double moved = Math.sqrt(dx * dx + dz * dz);

            // An open wound may drip while the body is moved.
            RigidBody open = c.bleedBody;
            // Drips here are rolled only when the server does not send drips; whether the torso
            // moved at least 0.18 is passed to BloodFlow.dripChance.
            if (open != null && !open.disabled && now < c.bleedUntil && c.gore.bleeds() && !FallingDrips.serverDrips()
                && RANDOM.nextDouble() < BloodFlow.dripChance(moved >= 0.18, 1, 0.5F)) {
                GoreEffects.drop(new Vec3(open.pos.x, open.pos.y, open.pos.z), c.gore);
            }
            // Below STEP the stored torso point is kept, so slow creeping adds up until it passes
            // 0.06 in total.
            if (moved < STEP) {
                // A resting body now and then soaks up blood from the floor beneath it.
                if (RANDOM.nextFloat() < 0.01F) soak(level, c, p, now);
                continue;
            }
            t.torso = p;

            if (moved > 2.5) { // too far in one step to be a drag
                t.parts.clear();
                continue;
            }

            double ground = groundBelow(level, p);
            // Blood already on the floor under the torso, unless the body is off the ground.
            int floor = !Double.isNaN(ground) && !(p.y - ground > 0.6)
                ? DecalManager.bloodAt(new Vec3(p.x, ground + 0.01, p.z)) : 0;
            if (floor != 0) { t.load = Math.max(t.load, 0.85F); t.color = floor; }
            // A fresh bleeding body smears its own blood, less of it as it dries.
            if (bleeding) {
                // wet falls from 1 at death to 0 at WET_SECONDS; at 15 seconds it is about 0.67,
                // so the load floor is about 0.78. The body's colour replaces the current one only
                // when that value reaches the load or no colour is set, so heavier floor blood
                // keeps its colour.
                float wet = (float) (1 - (now - c.born) / WET_SECONDS);
                if (wet * 0.65F + 0.35F >= t.load || t.color == 0) t.color = c.gore.color();
                t.load = Math.max(t.load, 0.35F + 0.65F * wet);
            }
            // Once the drained load falls below DRY, or no colour is set, part contacts are
            // forgotten, so the next wet stroke starts fresh.
            t.load = SmearMath.drain(t.load, moved);
            if (t.load >= DRY && t.color != 0) smearParts(level, c, t, now);
            else t.parts.clear();

            // Dragging over stained floor stains the underside on about 35% of moving visits.
            if (floor != 0 && RANDOM.nextFloat() < 0.35F && !Double.isNaN(ground))
                underside(c, ground, floor);
        }
    }

    /** Strokes across the floor from where each part last touched it to where it touches now. */
    private static void smearParts(ClientLevel level, Corpse c, Trail t, double now) {
        List<RigidBody> bodies = c.ragdoll.bodies;
        for (int i = 0; i < bodies.size(); i++) {
            RigidBody b = bodies.get(i);
            // Disabled or airborne parts, and parts with no ground patch, forget their last
            // contact, so they start a new stroke when they touch down again.
            if (b.disabled) { t.parts.remove(i); continue; }
            Vec3 at = new Vec3(b.pos.x, b.pos.y, b.pos.z);
            double ground = groundBelow(level, at);
            if (Double.isNaN(ground) || b.pos.y - ground > b.boundingRadius + 0.1) { t.parts.remove(i); continue; }

            double[][] s = SmearMath.corners(b.pos.x, b.pos.y, b.pos.z,
                b.halfExtents.x, b.halfExtents.y, b.halfExtents.z,
                b.rot.x, b.rot.y, b.rot.z, b.rot.w);
            double[] patch = SmearMath.patch(s, ground);
            if (patch == null) { t.parts.remove(i); continue; }     // held in the air
            double[] mid = SmearMath.centre(patch);

            // A new part, or one whose ground changed height, starts a fresh stroke.
            double[] last = t.parts.get(i);
            if (last == null || Math.abs(last[2] - ground) > 0.6) { t.parts.put(i, new double[]{mid[0], mid[1], ground}); continue; }

            // A part whose last contact was (0, 0) and now touches at (0.3, 0.4) has d = 0.5,
            // which lies between 0.03 and 1.5, so a stroke 0.5 long is drawn along (0.6, 0.8).
            double mx = mid[0] - last[0], mz = mid[1] - last[1];
            double d = Math.sqrt(mx * mx + mz * mz);
            if (d < 0.03) continue;                                 // settling in place, not leaving
            // The contact is updated before the flick check, so a jump of more than 1.5 moves the
            // start point without drawing a stroke.
            t.parts.put(i, new double[]{mid[0], mid[1], ground});
            if (d > 1.5) continue;                                  // a flick, not a drag

            double[] across = SmearMath.across(patch, mx / d, mz / d);
            // The stroke width comes from the patch's extent across the direction of travel. Each
            // part adds its index times a fixed constant to the trail's seed, so the same part
            // keeps the same seed from stroke to stroke.
            DecalManager.addSmear(last[0], last[1], mid[0], mid[1], ground,
                across[0], across[1],
                t.load, t.color, t.seed + i * 0x9e3779b97f4a7c15L, now);
        }
    }

    /** A resting body close to stained floor takes some of the stain on its underside. */
    private static void soak(ClientLevel level, Corpse c, Vec3 p, double now) {
        double ground = groundBelow(level, p);
        // Only a torso within 0.45 of the ground soaks up blood from the floor.
        if (Double.isNaN(ground) || p.y - ground > 0.45) return;
        int floor = DecalManager.bloodAt(new Vec3(p.x, ground + 0.01, p.z));
        if (floor != 0) underside(c, ground, floor);
    }

    /** Stains the lowest part of the body with the floor's blood colour. */
    private static void underside(Corpse c, double ground, int color) {
        if (!VisceralConfig.CLIENT.bodySpatter.get() || !BloodQuality.details()) return;
        RigidBody low = null;
        // The lowest enabled part, judged by the height of its centre, takes the stain; a body
        // whose parts are all disabled gets none.
        for (RigidBody b : c.ragdoll.bodies) if (!b.disabled && (low == null || b.pos.y < low.pos.y)) low = b;
        if (low == null) return;
        // The stain point is jittered by about 0.08 around that part, on a plane just above the
        // ground.
        Vector3d at = new Vector3d(low.pos.x + RANDOM.nextGaussian() * 0.08, ground + 0.01, low.pos.z + RANDOM.nextGaussian() * 0.08);
        // The third argument is 2, 3 or 4, since nextInt(3) gives 0 to 2.
        c.addStain(at, color, 2 + RANDOM.nextInt(3), RANDOM);
    }

    /** The top of the first solid block at or up to one block below the point, or NaN. */
    private static double groundBelow(ClientLevel level, Vec3 p) {
        // Checks the block containing the point and then the one below it; a top more than 0.05
        // above the point is skipped. A point at y 64.3 inside a full block at 64 skips that
        // block's top at 65 and returns 64 from the block below.
        for (int dy = 0; dy <= 1; dy++) {
            BlockPos at = BlockPos.containing(p.x, p.y - dy, p.z);
            BlockState s = level.getBlockState(at);
            VoxelShape shape = s.getCollisionShape(level, at);
            if (shape.isEmpty()) continue;
            double top = at.getY() + shape.max(Direction.Axis.Y);
            if (top <= p.y + 0.05) return top;
        }
        return Double.NaN;
    }

    /**
     * Forgets every trail, so each corpse starts again with no load, no colour and no part
     * contacts.
     */
    static void clear() { TRAILS.clear(); }
}
