/*
 * Works out aiming points for blade swings. firstInside walks a normalized ray in fixed steps and
 * returns the first sample that a predicate accepts. recentre asks nearestOnSweep where a
 * predicted sweep passes closest to a target, then shifts the whole cut by that gap. The class
 * keeps no state.
 */
package dev.tomer.visceral.hit;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * Geometry helpers for blade aiming: walking a ray for the first point inside something, and sliding a predicted swing
 * so it passes through a target.
 */
public final class AimMath {

    private AimMath() {
    }

    /**
     * The first point {@code inside} accepts, walking from {@code from} along {@code dir} to {@code reach} in
     * {@code step} increments, or {@code null} if none does or the direction or step is unusable.
     */
    @Nullable
    public static Vec3 firstInside(Vec3 from, Vec3 dir, double reach, double step, Predicate<Vec3> inside) {
        // A zero-length direction cannot be normalized, and a step of zero or less would never
        // advance t, so both give null before the loop. For example, reach 3 with step 0.5 tests
        // seven samples, at t = 0, 0.5 … 3.
        if (dir.lengthSqr() < 1.0E-12 || step <= 0.0) return null;
        Vec3 d = dir.normalize();
        for (double t = 0.0; t <= reach; t += step) {
            Vec3 p = from.add(d.scale(t));
            // The origin itself is tested first, so a start point already inside is returned as
            // is.
            if (inside.test(p)) return p;
        }
        return null;
    }

    /**
     * The same swing, slid so the point on it nearest {@code target} lies on {@code target}. Returns the cut unchanged
     * when there is no target or no sweep to measure against.
     */
    public static BladeCut recentre(BladeCut cut, @Nullable Vec3 target) {
        // Twelve subdivisions are used per span. The shift is target minus the nearest point, so
        // that point lands exactly on the target. For example, nearest (1,0,0) and target
        // (1,0.5,0) shift the cut by (0,0.5,0).
        Vec3 nearest = target == null ? null : nearestOnSweep(cut, target, 12);
        return nearest == null ? cut : cut.shifted(target.subtract(nearest));
    }

    /**
     * Where the predicted sweep comes closest to {@code p}, sampled along each span, or {@code null} when the cut has
     * no sweep.
     */
    @Nullable
    public static Vec3 nearestOnSweep(BladeCut cut, Vec3 p, int steps) {
        // Spans join bases i and i+1, and tips i and i+1, so tips needs an entry for every base
        // index. A cut with fewer than two bases returns null even when it is followed. steps
        // should be at least 1, since 0 makes the fraction 0/0.
        if (!cut.followed()) return null;
        Vec3 best = null;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i + 1 < cut.bases().size(); i++) {
            // Both span ends are sampled, so each shared endpoint is tested twice.
            for (int s = 0; s <= steps; s++) {
                double t = s / (double) steps;
                Vec3 base = cut.bases().get(i).lerp(cut.bases().get(i + 1), t);
                Vec3 tip = cut.tips().get(i).lerp(cut.tips().get(i + 1), t);
                Vec3 along = tip.subtract(base);
                double len = along.lengthSqr();
                // The blade line from base to tip is projected onto p and clamped to the blade. A
                // blade whose base and tip coincide falls back to the base.
                double u = len < 1.0E-12 ? 0.0 : Math.max(0.0, Math.min(1.0, p.subtract(base).dot(along) / len));
                Vec3 q = base.add(along.scale(u));
                double d = q.distanceToSqr(p);
                if (d < bestD) {
                    bestD = d;
                    best = q;
                }
            }
        }
        return best;
    }

}
