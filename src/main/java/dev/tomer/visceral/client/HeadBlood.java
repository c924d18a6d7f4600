/*
 * Each tick rebuilds the jaw shapes of solid-jawed players near the camera. catches tests blood
 * streaks against these shapes and sometimes wets the catching player's lips, and wet can add
 * wetness directly. tick then drips drops from wet lips, counting wetness down, and forgets a
 * player once dry or once their head was not gathered. HEADS is valid only until the next tick,
 * while WET lasts across ticks.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.chem.BiteBlood;
import dev.tomer.visceral.chem.JawMath;
import dev.tomer.visceral.client.gore.GoreEffects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Blood caught by players' jaws, dripping from their lips.
 */
public final class HeadBlood {
    private HeadBlood() {}

    /**
     * A nearby player's jaw solids, a centre and reach bounding them, and where the lips drip from.
     */
    private record Head(int owner, List<JawMath.Solid> pieces, Vector3d middle, double reach,
                        Vector3d lips) {
    }

    /**
     * Rebuilt every tick; catches and headOf see only this tick's heads.
     */
    private static final List<Head> HEADS = new ArrayList<>();

    /**
     * per player: [0] how wet, counting down as it drips; [1] the blood colour
     */
    private static final Map<Integer, int[]> WET = new HashMap<>();

    private static final Random RANDOM = new Random();
    /**
     * Caps the wetness count w[0], which is also the number of drops left.
     */
    static final int MOST_WET = 40;

    static void clear() {
        HEADS.clear();
        WET.clear();
    }

    /**
     * Gather the jaws of nearby players, and let wet lips drip
     */
    static void tick() {
        HEADS.clear();
        var mc = Minecraft.getInstance();
        var level = mc.level;

        // Without a level, every player's wetness is dropped.
        if (level == null) {
            WET.clear();
            return;
        }
        for (var p : level.players()) {
            if (!JawSolids.solid(p)) continue;

            // Only heads within 64 blocks of the camera.
            if (p.distanceToSqr(RenderState.cam.x, RenderState.cam.y, RenderState.cam.z) > 64.0 * 64.0) {
                continue;
            }
            var jaw = JawSolids.drawn(p, 1f);
            var pieces = JawMath.solids(jaw);
            // u is an eighth of the jaw radius. The centre sits half a radius forward and one u up
            // from the hinge.
            double u = jaw.radius() / 8.0;
            var middle = new Vector3d(jaw.hinge())
                    .fma(jaw.radius() * 0.5, jaw.forward())
                    .fma(u, jaw.up());
            // Where the mouth is, for the drip at the lips.
            var lips = new Vector3d(jaw.lowerFront())
                    .fma(0.6 * u, jaw.forward())
                    .fma(-0.5 * u, jaw.up());
            // Reach bounds the pieces around the centre. Example: radius 0.5 gives 0.5 × 1.6 + 0.5
            // = 1.3.
            HEADS.add(new Head(p.getId(), pieces, middle, jaw.radius() * 1.6 + 0.5, lips));
        }
        // Drip from the lips while wet; forget heads that are gone or dry.
        var it = WET.entrySet().iterator();

        while (it.hasNext()) {
            var en = it.next();
            var h = headOf(en.getKey());
            var w = en.getValue();

            // A player whose head was not gathered this tick, being out of range or without a
            // solid jaw, loses all wetness.
            if (h == null || w[0] <= 0) {
                it.remove();
                continue;
            }
            // The wetter the lips, the more often a drop falls.
            if (RANDOM.nextInt(Math.max(2, 14 - w[0] / 3)) == 0) {
                w[0]--;
                GoreEffects.fly(
                        new Vec3(h.lips.x + RANDOM.nextGaussian() * 0.02, h.lips.y, h.lips.z + RANDOM.nextGaussian() * 0.02),
                        new Vec3(RANDOM.nextGaussian() * 0.004, -0.02, RANDOM.nextGaussian() * 0.004), w[1], 0.2f);
            }
        }
    }

    /**
     * Returns null for a player not gathered this tick.
     */
    private static Head headOf(int owner) {
        for (var h : HEADS) if (h.owner == owner) return h;
        return null;
    }

    /**
     * Wet a player's lips with `n` pixels of blood.
     */
    static void wet(int owner, int n, int colour) {
        // Adds half of n, but at least 1, capped at MOST_WET. Example: n = 5 adds 2 and n = 1 adds
        // 1. The latest colour replaces the earlier one.
        if (n <= 0) return;
        var w = WET.computeIfAbsent(owner, k -> new int[]{0, colour});
        w[0] = Math.min(MOST_WET, w[0] + Math.max(1, n / 2));
        w[1] = colour;
    }

    /**
     * Scratch vectors reused by every catches call in place of new allocations.
     */
    private static final Vector3d A = new Vector3d(), B = new Vector3d();

    /**
     * Whether a pixel streak enters a player's jaw.
     */
    public static boolean catches(double ax, double ay, double az, double bx, double by, double bz, int colour) {
        if (HEADS.isEmpty()) return false;
        A.set(ax, ay, az);
        B.set(bx, by, bz);

        for (var h : HEADS) {
            // Skip heads too far from the streak to be touched by it.
            double r = h.reach + A.distance(B);
            if (A.distanceSquared(h.middle) > r * r) continue;

            // A streak starting inside the jaw does not count.
            boolean inside = false;
            for (var s : h.pieces) inside |= s.contains(A);
            if (inside) continue;

            // Any piece entered counts as caught and returns true, even when the one-in-three roll
            // leaves the lips dry; a hit adds only one unit of wetness.
            for (var s : h.pieces) if (BiteBlood.enters(s, A, B)) {
                // One in three caught streaks wets the lips.
                if (RANDOM.nextInt(3) == 0) {
                    var w = WET.computeIfAbsent(h.owner, k -> new int[]{0, colour});
                    w[0] = Math.min(MOST_WET, w[0] + 1);
                    w[1] = colour;
                }
                return true;
            }
        }
        return false;
    }
}
