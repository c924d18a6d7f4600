/*
 * Plans the spray of a bite: drops leave the bite point of the jaw with a random kick thrown
 * forward and up, and each is followed under gravity, tick by tick, to learn whether the biter's
 * own head catches it. Everything is pure maths on JawMath solids; the caller draws the drops.
 */
package dev.tomer.visceral.chem;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.joml.Vector3d;

/**
 * Blood thrown out of a bite, and how much of it the biter's jaw catches.
 */
public final class BiteBlood {

    /** Fall per tick per tick, blocks. */
    static final double GRAVITY = 0.04;
    /** Share of its speed a drop keeps each tick. */
    static final double DRAG = 0.98;

    private BiteBlood() {}

    /** One drop: where it starts and its speed per tick. */
    public record Drop(Vector3d at, Vector3d v) {}

    /** The biter's head as solids: both jaws and their teeth. */
    public static List<JawMath.Solid> head(JawMath.Jaw jaw) {
        return JawMath.solids(jaw);
    }

    /**
     * {@code count} drops from the bite point, scattered over a tenth of the radius, each thrown
     * along the jaw's forward and up with a random kick of up to {@code spread} blocks a tick.
     */
    public static List<Drop> plan(JawMath.Jaw jaw, int count, double spread, Random random) {
        List<Drop> out = new ArrayList<>(Math.max(0, count));
        Vector3d from = jaw.bitePoint();
        double scatter = 0.1 * jaw.radius();
        for (int i = 0; i < count; i++) {
            Vector3d at = new Vector3d(from).add(random.nextGaussian() * scatter,
                    random.nextGaussian() * scatter, random.nextGaussian() * scatter);
            // Out of the bite: back toward the biter as often as away, and upward more than down.
            Vector3d v = new Vector3d(jaw.forward()).mul((random.nextDouble() * 2 - 1) * spread)
                    .fma(random.nextDouble() * spread, jaw.up())
                    .add(random.nextGaussian() * spread * 0.3, random.nextGaussian() * spread * 0.3,
                            random.nextGaussian() * spread * 0.3);
            out.add(new Drop(at, v));
        }
        return out;
    }

    /** The tick at which the drop flies into one of the solids within {@code ticks}, or -1. */
    public static int caught(List<JawMath.Solid> head, Drop drop, int ticks) {
        Vector3d a = new Vector3d(drop.at()), v = new Vector3d(drop.v()), b = new Vector3d();
        for (int t = 0; t < ticks; t++) {
            b.set(a).add(v);
            for (JawMath.Solid s : head) if (enters(s, a, b)) return t;
            v.mul(DRAG).sub(0, GRAVITY, 0);
            a.set(b);
        }
        return -1;
    }

    /** Whether the segment from {@code a} to {@code b} meets the solid; a start inside it counts. */
    public static boolean enters(JawMath.Solid s, Vector3d a, Vector3d b) {
        Vector3d[] axes = {s.right(), s.up(), s.forward()};
        double[] half = {s.halfRight(), s.halfUp(), s.halfForward()};
        double lo = 0, hi = 1;
        // Slabs in the solid's frame: the segment is clipped against each pair of faces in turn.
        for (int i = 0; i < 3; i++) {
            double start = (a.x - s.center().x) * axes[i].x + (a.y - s.center().y) * axes[i].y
                    + (a.z - s.center().z) * axes[i].z;
            double step = (b.x - a.x) * axes[i].x + (b.y - a.y) * axes[i].y + (b.z - a.z) * axes[i].z;
            if (Math.abs(step) < 1e-12) {
                if (Math.abs(start) > half[i]) return false;
                continue;
            }
            double t0 = (-half[i] - start) / step, t1 = (half[i] - start) / step;
            lo = Math.max(lo, Math.min(t0, t1));
            hi = Math.min(hi, Math.max(t0, t1));
            if (lo > hi) return false;
        }
        return true;
    }
}
