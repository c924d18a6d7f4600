/*
 * Pure math on three-component double arrays for velocities hitting a hard surface. Surface
 * normals are expected to be unit length and to point out of the surface. squareness rates how
 * head-on a hit is, bounce keeps part of the sliding motion and sends a little of the inward
 * motion back, and deflect and drops turn a bounce that is too slow into a small push or a drop.
 * health and strike scale a damage value by squareness. Nothing here keeps state.
 */
package dev.tomer.visceral.combat;

import java.util.Set;

import javax.annotation.Nullable;

/**
 * Bounce and deflection rules for things hitting hard surfaces.
 */
public final class Ricochet {

    /**
     * Fraction of the speed into the surface that comes back out.
     */
    public static final double RESTITUTION = 0.08;

    /**
     * Fraction of the speed along the surface kept on a glancing hit.
     */
    public static final double SLIDE = 0.7;
    /**
     * Below this speed after a bounce, it drops instead.
     */
    public static final double DROP_BELOW = 0.3;

    /**
     * Speed away from the surface given to something that drops.
     */
    public static final double DROP_AWAY = 0.05;

    /**
     * Share of the damage dealt on a square hit.
     */
    public static final float HEALTH_SHARE = 0.1f;

    /**
     * Materials that count as hard.
     */
    private static final Set<String> HARD = Set.of("metal", "golem", "iron_form", "diamond_form");

    /**
     * Static-only holder; never instantiated.
     */
    private Ricochet() {
    }

    /**
     * Null and unknown gore ids are never hard.
     */
    public static boolean hard(@Nullable String gore) {
        return gore != null && HARD.contains(gore);
    }

    /**
     * 1 = dead-on, 0 = a graze or no motion.
     */
    public static double squareness(double[] v, double[] n) {
        // NaN or near-zero speed fails the test and gives 0. For v=(1,-1,0) and n=(0,1,0), the
        // result is 1/√2 ≈ 0.707.
        double speed = Math.sqrt(dot(v, v));
        if (!(speed > 1e-9)) {
            return 0;
        }
        // Motion away from the surface gives a negative value, which the clamp turns into 0.
        return Math.max(0, Math.min(1, -dot(v, n) / speed));
    }

    /**
     * Reflects the velocity off the surface: the part along it is kept by how glancing the hit is, the part into it
     * comes back scaled by the restitution.
     */
    public static double[] bounce(double[] v, double[] n) {
        double into = dot(v, n);
        // Motion along or away from the surface, or NaN, is returned unchanged as a copy.
        if (!(into < 0)) {
            return v.clone();
        }
        double c = squareness(v, n);
        // Head-on hits keep no slide. For v=(1,-1,0) and n=(0,1,0), c²=0.5 so keep=0.35, and the
        // result is (0.35, 0.08, 0).
        double keep = SLIDE * (1 - c * c);
        double[] outv = new double[3];
        for (int i = 0; i < 3; i++) {
            double normal = n[i] * into;           // signed normal component (negative = into the wall)
            double along = v[i] - normal;          // tangent component
            outv[i] = along * keep - normal * RESTITUTION;
        }
        return outv;
    }

    /**
     * Like {@link #bounce}, but a bounce too slow to matter becomes a small push away from the surface.
     */
    public static double[] deflect(double[] v, double[] n) {
        double[] outv = bounce(v, n);
        // A head-on v=(0,-1,0) bounces to (0,0.08,0); that is below 0.3, so it becomes (0,0.05,0).
        if (Math.sqrt(dot(outv, outv)) < DROP_BELOW) {
            return new double[]{n[0] * DROP_AWAY, n[1] * DROP_AWAY, n[2] * DROP_AWAY};
        }
        return outv;
    }

    /**
     * Whether the bounce is too slow and it drops instead.
     */
    public static boolean drops(double[] v, double[] n) {
        // Same bounce and threshold as deflect, without building the push.
        double[] outv = bounce(v, n);
        return Math.sqrt(dot(outv, outv)) < DROP_BELOW;
    }

    /**
     * Damage to the hit thing's health, scaled by how square the hit was.
     */
    public static float health(float damage, double squareness) {
        // Zero, negative, NaN and infinite damage all give 0. Otherwise 10 damage at squareness 1
        // gives 1.0.
        if (!(damage > 0) || !Float.isFinite(damage)) {
            return 0;
        }
        return (float) (damage * HEALTH_SHARE * Math.max(0, Math.min(1, squareness)));
    }

    /**
     * Strike damage, scaled by how square the hit was.
     */
    public static float strike(float damage, double squareness) {
        // Same guards as health with no share applied: 10 damage at squareness 0.5 gives 5.
        if (!(damage > 0) || !Float.isFinite(damage)) {
            return 0;
        }
        return (float) (damage * Math.max(0, Math.min(1, squareness)));
    }

    /**
     * Reads only the first three elements of each array.
     */
    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }
}
