/*
 * Finds a quarter turn that maps one flat box onto another of matching size, then applies it to
 * points and directions. of takes the turn axis to be the one neither box is flat along and checks
 * that the sizes swap correctly. It then solves for a pivot in the plane across that axis. point
 * and direction reuse that axis, pivot and sign.
 */
package dev.tomer.visceral.client.gore;

import javax.annotation.Nullable;

/**
 * A quarter turn about one axis that carries one flat box onto another of
 * the same size, as when a flat part is modelled folded.
 */
public final class HingeTurn {

    /** Tolerance for size and position matches. */
    private static final double EPS = 1 / 256.0;

    /**
     * s and t are the two axes after axis in cyclic order, so the turned plane is always (s, t)
     * with fixed handedness.
     */
    private final int axis, s, t;
    // the pivot in the (s, t) plane, and the direction of the turn
    private final double ps, pt;
    private final int sign;

    private HingeTurn(int axis, double ps, double pt, int sign) {
        this.axis = axis;
        this.s = (axis + 1) % 3;
        this.t = (axis + 2) % 3;
        this.ps = ps;
        this.pt = pt;
        this.sign = sign;
    }

    /** The turn carrying the {@code fat} box onto the {@code thin} one, or
     *  null when no quarter turn moves one onto the other. Each box must be
     *  flat along exactly one axis. Boxes are min then max coordinates. */
    public static @Nullable HingeTurn of(double[] fat, double[] thin) {
        var fatAxis = thin(fat);
        var thinAxis = thin(thin);
        if (fatAxis < 0 || thinAxis < 0 || fatAxis == thinAxis) return null;
        // The three axis indices sum to 3, so this gives the remaining one: a box flat along 0 and
        // one flat along 1 turn about axis 2.
        var axis = 3 - fatAxis - thinAxis;

        if (Math.abs(size(fat, axis) - size(thin, axis)) > EPS) return null;
        if (Math.abs(size(fat, fatAxis) - size(thin, thinAxis)) > EPS) return null;
        // A quarter turn swaps the two in-plane extents, so the fat box's extent along the thin
        // box's flat axis must equal the thin box's extent along the fat box's flat axis.
        if (Math.abs(size(fat, thinAxis) - size(thin, fatAxis)) > EPS) return null;
        // both boxes must start at the same place along the turn axis
        if (Math.abs(fat[axis] - thin[axis]) > EPS) return null;

        var s = (axis + 1) % 3;
        var t = (axis + 2) % 3;
        // the boxes must overlap in the (s, t) plane
        double ls = Math.max(fat[s], thin[s]), hs = Math.min(fat[s + 3], thin[s + 3]);
        double lt = Math.max(fat[t], thin[t]), ht = Math.min(fat[t + 3], thin[t + 3]);
        if (ls > hs + EPS || lt > ht + EPS) return null;

        // box centres in the (s, t) plane
        var fs = (fat[s] + fat[s + 3]) / 2;
        var ft = (fat[t] + fat[t + 3]) / 2;
        var tsv = (thin[s] + thin[s + 3]) / 2;
        var ttv = (thin[t] + thin[t + 3]) / 2;

        // Try both turn directions. For each, solve for the pivot that turns
        // the first centre onto the second, and keep the one whose pivot lies
        // best inside the overlap.
        HingeTurn best = null;
        double bestMiss = Double.MAX_VALUE;
        for (int sgn : new int[]{1, -1}) {
            double rs = -sgn * ft, rt = sgn * fs;      // first centre turned about the origin
            double ds = tsv - rs, dt = ttv - rt;
            // Turning centre c about pivot P gives Rc + (I - R)P, and (I - R) has determinant 2,
            // so solving for P halves these sums. For example, centre (1, 0) onto (0, 1) gives
            // pivot (0, 0) for sign 1 and (1, 1) for sign -1.
            double pps = (ds - sgn * dt) / 2;          // pivot
            double ppt = (sgn * ds + dt) / 2;
            // how far the pivot lies outside the overlap
            double miss = Math.max(Math.max(ls - pps, pps - hs), Math.max(lt - ppt, ppt - ht));
            // A pivot strictly inside the overlap has a negative miss; a tie keeps sign 1, since
            // only a strictly smaller miss replaces the best.
            if (miss < bestMiss) {
                bestMiss = miss;
                best = new HingeTurn(axis, pps, ppt, sgn);
            }
        }
        return bestMiss <= EPS ? best : null;
    }

    /** The point turned about the pivot. */
    public double[] point(double[] p) {
        double vs = p[s] - ps, vt = p[t] - pt;
        var out = p.clone();
        // a quarter turn in the (s, t) plane, direction by sign
        out[s] = ps - sign * vt;
        out[t] = pt + sign * vs;
        return out;
    }

    /** The same for a direction, e.g. a normal. */
    public double[] direction(double[] d) {
        var out = d.clone();
        // Directions turn without the pivot, since only the rotation applies to them.
        out[s] = -sign * d[t];
        out[t] = sign * d[s];
        return out;
    }

    /** The axis the turn is about. */
    public int axis() {
        return axis;
    }

    private static int thin(double[] b) {
        int found = -1;
        for (int i = 0; i < 3; i++) {
            // An axis narrower than 0.5 counts as flat; a box with no such axis, or more than one,
            // yields -1, which of rejects.
            if (size(b, i) < 0.5) {
                if (found >= 0) return -1;
                found = i;
            }
        }
        return found;
    }

    private static double size(double[] b, int axis) {
        return b[axis + 3] - b[axis];
    }
}
