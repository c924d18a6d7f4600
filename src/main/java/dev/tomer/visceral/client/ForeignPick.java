/*
 * Checks a provider's raw pick and turns it into a Target, chooses the nearer of two picks, and
 * computes the speed an object keeps when let go and the per-tick pull strength. The raw pick is a
 * double array laid out as id at 0, hit point at 1..3, surface normal at 4..6 and mass at 7.
 * Nothing here touches game state, so every rule can be checked on plain numbers.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.api.grab.GrabProvider;

import javax.annotation.Nullable;

import org.joml.Vector3d;

/** Reading and choosing a provider's pick. Pure, so a provider's wrong answer can be turned away
    before it reaches the hold. */
final class ForeignPick {

    private ForeignPick() {}

    /** How far past the reach limit a pick may still land. */
    static final double REACH_SLACK = 0.05;
    /** The range a reported mass is clamped to. */
    static final double MOST_MASS = 1.0e7;
    static final double LEAST_MASS = 0.1;
    /** Beyond this a double no longer tells one whole number from another. */
    static final double MOST_ID = 9_007_199_254_740_992d;

    /** One provider's pick. {@code t} is the distance from the eye, comparable across providers. */
    record Target(GrabProvider provider, long id, Vector3d hit, Vector3d normal, double mass, double t) {}

    /**
     * Arrays shorter than 8 are rejected, and anything past index 7 is ignored.
     */
    static @Nullable Target read(GrabProvider provider, @Nullable double[] raw, Vector3d eye, double limit) {
        if (raw == null || raw.length < 8) return null;
        double id = raw[0];
        // the id must be a whole number a double holds exactly.
        if (!Double.isFinite(id) || Math.rint(id) != id || Math.abs(id) > MOST_ID) return null;

        Vector3d hit = new Vector3d(raw[1], raw[2], raw[3]);
        double mass = raw[7];
        // A zero, negative or non-finite mass, or a non-finite hit, drops the pick.
        if (!hit.isFinite() || !Double.isFinite(mass) || mass <= 0) return null;

        double t = hit.distance(eye);
        // With a limit of 3.12, a hit up to 3.17 from the eye is accepted.
        if (t > limit + REACH_SLACK) return null;

        Vector3d normal = new Vector3d(raw[4], raw[5], raw[6]);
        // A tiny or non-finite normal becomes the zero vector instead of being normalized into
        // noise.
        if (!normal.isFinite() || normal.lengthSquared() < 1.0e-12) normal.zero();
        else normal.normalize();

        // Mass is clamped: 0.01 becomes 0.1 and 5e8 becomes 1e7.
        return new Target(provider, (long) id, hit, normal,
                Math.max(LEAST_MASS, Math.min(MOST_MASS, mass)), t);
    }

    /** The nearer of two picks. */
    static @Nullable Target nearer(@Nullable Target first, @Nullable Target second) {
        if (first == null) return second;
        if (second == null) return first;
        // A tie keeps first.
        return first.t() <= second.t() ? first : second;
    }

    /** The speed an object keeps when let go: a throw stays finite, a drop does not fly. */
    static Vector3d letGo(boolean thrown, @Nullable Vector3d throwSpeed, double heldFor, Vector3d handVel, double cap) {
        // A throw uses throwSpeed, or zero if it is null. A drop held longer than a click keeps
        // 80% of the hand's velocity, capped at cap, and a click gives zero. Hand speed 10 with
        // cap 6 gives 8, which is then scaled down to 6.
        Vector3d v = new Vector3d();
        if (thrown) {
            if (throwSpeed != null) v.set(throwSpeed);
        } else if (!GrabInput.isClick(heldFor)) {
            v.set(handVel).mul(0.8);
            if (v.length() > cap) v.normalize(cap);
        }
        // A non-finite result becomes zero, so the provider never gets NaN.
        return v.isFinite() ? v : v.zero();
    }

    /** How hard a foreign object is pulled toward the follow point each tick: ramps up with time
        held and scales with the carry strength relative to a plain hand. */
    static double strength(double carry, double plainCarry, double since) {
        // Carry 2 against a plain carry of 1 gives 2 times holdRamp. Negative carry and time count
        // as 0, and the divisor never drops below 0.001.
        return Math.max(0, carry) / Math.max(0.001, plainCarry)
                * GrabMath.holdRamp(Math.max(0, since));
    }

}
