/*
 * Sorts a held item into a Form by measuring how wide, how flat and how spiky it is at each step
 * along its own length. Three-dimensional points, from objPoints or from repeated boxPoints calls
 * that fill one caller-owned list, go to ofPoints. It cuts them into SLICES slices along the
 * longest bounding-box axis, measures each slice, and hands the Slice array to classify. classify
 * looks for a wide run at either end (a head), then for many wide flat slices (an edge), then for
 * one end thicker than the other (a club), then for a thin round body (a pole). ofSprite takes its
 * own shorter path over a pixel mask and never answers SPIKED_HEAD, CLUB or POLE. Nothing is
 * stored between calls.
 */
package dev.tomer.visceral.adapt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.ToDoubleFunction;

import javax.annotation.Nullable;

/**
 * What a held thing <em>is</em>, read from the numbers it is made of.
 *
 * <p>The same reading runs over a model's points, a block model's boxes and
 * a sprite's opaque pixels. A read that does not convince says
 * {@link Form#UNKNOWN}.</p>
 */
public final class ModelShape {

    private ModelShape() {}

    /** The kinds of shape a reading can find. */
    public enum Form {
        /** A thick head on a thin shaft. */
        HEAD,
        /** HEAD, but with spikes standing out of the head. */
        SPIKED_HEAD,
        /** Round, thickening to one end. */
        CLUB,
        /** Long, thin and even; staves. */
        POLE,
        /** Flat: blades, axes and points. */
        EDGE,
        /** Not enough shape to go by. */
        UNKNOWN
    }

    /**
     * The sprite flag is true only for results of ofSprite, because ofPoints always passes false
     * to classify; why is a readable reason for the judgement.
     */
    public record Shape(Form form, boolean sprite, String why) {
        /** Whether the shape strikes with something other than an edge. */
        public boolean blunt() {
            // EDGE and UNKNOWN are the only forms that are not blunt.
            return form == Form.HEAD || form == Form.SPIKED_HEAD
                    || form == Form.CLUB || form == Form.POLE;
        }
    }

    // ------------------------------------------------------------ reading

    /** Slices along the weapon's own axis. */
    static final int SLICES = 12;
    /** A head must be at least this many times its shaft's width. */
    static final double HEAD_OVER_SHAFT = 2.2;
    /** And at least this much of the weapon's length across, whatever the shaft did. */
    static final double MIN_HEAD = 0.10;
    /** At or below this flatness a head is an edge, at or above {@link #THICK} it is thick. */
    static final double FLAT = 0.25;
    /**
     * A head whose median flatness lies strictly between FLAT and THICK is neither an edge nor a
     * thick head, and classify answers UNKNOWN for it.
     */
    static final double THICK = 0.35;
    /** Farthest-to-median radius at or above which a thick head counts as spiked. */
    static final double SPIKES = 2.0;

    /** Per-slice geometry read off the model's own axis. */
    private record Slice(double width, double flatness, double reach) {}

    /**
     * The weapon's shape from its points, read along the axis the points
     * themselves are longest on.
     *
     * @param points the weapon's geometry
     * @param mesh   whether the points come from a mesh, which may show spikes
     * @return the judgement, or <code>null</code> for too few points or no length
     */
    @Nullable
    public static Shape ofPoints(List<double[]> points, boolean mesh) {
        // Fewer than eight points give no reading; each point must have at least three
        // coordinates.
        if (points.size() < 8) return null;
        double[] lo = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] hi = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (double[] p : points) {
            for (int i = 0; i < 3; i++) {
                lo[i] = Math.min(lo[i], p[i]);
                hi[i] = Math.max(hi[i], p[i]);
            }
        }
        int axis = 0;
        // The slicing axis is the one with the largest extent, and a tie keeps the lower index:
        // extents 1, 5, 5 give axis 1.
        for (int i = 1; i < 3; i++) if (hi[i] - lo[i] > hi[axis] - lo[axis]) axis = i;
        double length = hi[axis] - lo[axis];
        // Written as a negation so that a NaN length also returns null.
        if (!(length > 1e-6)) return null;
        // u and v are the two axes left over: axis 0 gives u=1 and v=2, axis 1 gives 0 and 2, axis
        // 2 gives 0 and 1.
        int u = axis == 0 ? 1 : 0;
        int v = axis == 2 ? 1 : 2;

        @SuppressWarnings("unchecked")
        List<double[]>[] bins = new List[SLICES];
        for (int i = 0; i < SLICES; i++) bins[i] = new ArrayList<>();
        for (double[] p : points) {
            // The point at the far end would land in slice SLICES, so the index is clamped to
            // SLICES-1. With length 6, a point 3 along gives 3/6*12 = slice 6.
            int s = (int) Math.min(SLICES - 1, Math.floor((p[axis] - lo[axis]) / length * SLICES));
            bins[Math.max(0, s)].add(p);
        }
        Slice[] slices = new Slice[SLICES];
        for (int s = 0; s < SLICES; s++) {
            List<double[]> bin = bins[s];
            // A slice holding fewer than three points stays null, and classify, headAt and endMean
            // all skip or treat it as narrow.
            if (bin.size() < 3) continue;
            double ulo = Double.MAX_VALUE, uhi = -Double.MAX_VALUE;
            double vlo = Double.MAX_VALUE, vhi = -Double.MAX_VALUE;
            for (double[] p : bin) {
                ulo = Math.min(ulo, p[u]);
                uhi = Math.max(uhi, p[u]);
                vlo = Math.min(vlo, p[v]);
                vhi = Math.max(vhi, p[v]);
            }
            double us = uhi - ulo;
            double vs = vhi - vlo;
            // Width is the larger cross extent, and flatness is smaller over larger. A slice 0.5
            // by 0.1 has flatness 0.2, at or below FLAT, while a square cross section has 1.0.
            double width = Math.max(us, vs);
            double cu = (ulo + uhi) / 2.0;
            double cv = (vlo + vhi) / 2.0;
            double[] dist = new double[bin.size()];
            for (int i = 0; i < dist.length; i++) {
                // Distances are taken from the centre of the slice's cross-section bounding box,
                // not from the mean of its points.
                dist[i] = Math.hypot(bin.get(i)[u] - cu, bin.get(i)[v] - cv);
            }
            Arrays.sort(dist);
            // For an even count this picks the upper middle value. Reach is farthest over median,
            // so a median of 0.1 with a farthest point at 0.25 gives reach 2.5, which is at or
            // above SPIKES.
            double median = dist[dist.length / 2];
            slices[s] = new Slice(
                    width / length,
                    width < 1e-9 ? 1.0 : Math.min(us, vs) / width,
                    median < 1e-9 ? 1.0 : dist[dist.length - 1] / median);
        }
        return classify(slices, mesh, false);
    }

    /**
     * The same reading pointed at a sprite's opaque pixels.
     *
     * <p>The lengthways axis of an item sprite is taken as the diagonal
     * toward the top right, so the reading is in axes along and across
     * that diagonal.</p>
     */
    @Nullable
    public static Shape ofSprite(boolean[][] opaque) {
        // Rows may differ in length; each row is scanned only up to its own length.
        int rows = opaque.length;
        if (rows == 0) return null;
        List<double[]> points = new ArrayList<>();
        double s2 = Math.sqrt(2.0);
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < opaque[row].length; col++) {
                if (!opaque[row][col]) continue;
                // The row is flipped so that up is positive, and both sums are divided by root 2,
                // which turns the grid 45 degrees without scaling it. In a 16-row sprite, the
                // pixel at column 15, row 0 gets t of about 21.2 and a of 0.
                double t = (col + (rows - 1 - row)) / s2;  // along the tip, top-right
                double a = (col - (rows - 1 - row)) / s2;  // across it
                points.add(new double[] {t, a});
            }
        }
        if (points.size() < 8) return null;
        double tlo = Double.MAX_VALUE, thi = -Double.MAX_VALUE;
        for (double[] p : points) {
            tlo = Math.min(tlo, p[0]);
            thi = Math.max(thi, p[0]);
        }
        double length = thi - tlo;
        // A tip-to-tail extent of 2 or less is too short to read.
        if (length <= 2) return null;
        final int bins = 8;
        double[] alo = new double[bins], ahi = new double[bins];
        Arrays.fill(alo, Double.MAX_VALUE);
        Arrays.fill(ahi, -Double.MAX_VALUE);
        for (double[] p : points) {
            // The pixel at the far end would fall in bin 8, so the index is clamped to 7.
            int b = (int) Math.min(bins - 1, Math.floor((p[0] - tlo) / length * bins));
            alo[b] = Math.min(alo[b], p[1]);
            ahi[b] = Math.max(ahi[b], p[1]);
        }
        // Each bin's width across, padded so a single pixel still has some width.
        double[] width = new double[bins];
        double[] center = new double[bins];
        for (int b = 0; b < bins; b++) {
            // A bin no pixel reached still holds its starting values, so ahi is below alo; it gets
            // width 0 and a NaN centre. The 0.7 pad gives a one-pixel-wide bin width 0.7.
            width[b] = ahi[b] < alo[b] ? 0 : ahi[b] - alo[b] + 0.7;
            center[b] = ahi[b] < alo[b] ? Double.NaN : (ahi[b] + alo[b]) / 2.0;
        }
        // The handle is the proximal half; an axe's head is off to one side of it.
        double shaft = Double.MAX_VALUE;
        // The shaft is the narrowest filled bin among bins 0 to 4 (bins/2 is included), never
        // below 1.4. When none is filled it is exactly 1.4.
        for (int b = 0; b <= bins / 2; b++) if (width[b] > 0) shaft = Math.min(shaft, width[b]);
        shaft = Math.max(1.4, shaft == Double.MAX_VALUE ? 1.4 : shaft);
        double handle = 0;
        int handles = 0;
        for (int b = 0; b <= bins / 2; b++) {
            // The handle line is the mean centre of proximal bins no wider than 1.3 times the
            // shaft. With no such bin it falls to 0.
            if (Double.isFinite(center[b]) && width[b] <= shaft * 1.3) {
                handle += center[b];
                handles++;
            }
        }
        handle = handles > 0 ? handle / handles : 0;
        double head = 0;
        double headCenter = 0;
        // The head is the widest of the last three bins, 5 to 7; strict comparison keeps the
        // nearer bin on a tie.
        for (int b = bins - 3; b < bins; b++) {
            if (width[b] > head) {
                head = width[b];
                headCenter = center[b];
            }
        }
        double edgeWidth = 0;
        // Mean width over bins 4 to 7; an empty bin counts as width 0 and pulls the mean down.
        for (int b = bins / 2; b < bins; b++) edgeWidth += width[b];
        edgeWidth /= bins - bins / 2;
        // With the minimum shaft of 1.4, a head must be at least 3.5 wide.
        if (head >= shaft * 2.5) {
            // The offset is the head centre's distance from the handle line in half-head widths. A
            // head 5 wide whose centre sits 0.4 off gives 0.4/2.5 = 0.16, which is square on the
            // shaft and so a HEAD.
            double offset = Math.abs(headCenter - handle) / (head / 2.0);
            if (offset <= 0.20) {
                return new Shape(Form.HEAD, true, String.format(Locale.ROOT,
                        "its sprite: a wide head (%.0f px) square on a thin shaft (%.0f px) at the tip",
                        head, shaft));
            }
            return new Shape(Form.EDGE, true, "its sprite: a head off to one side of the shaft (an axe's)");
        }
        // No head: an evenly wide tip is a blade, anything else answers to nothing.
        double spread = 0;
        // Spread is the largest departure from edgeWidth among bins 4 to 6; the last bin is left
        // out.
        for (int b = bins / 2; b < bins - 1; b++) spread = Math.max(spread, Math.abs(width[b] - edgeWidth));
        // With a shaft of 1.4, the tip must average at least 1.96 wide and no bin may stray from
        // that by more than 35%.
        if (edgeWidth >= shaft * 1.4 && spread <= edgeWidth * 0.35) {
            return new Shape(Form.EDGE, true, "its sprite: a long even blade");
        }
        return new Shape(Form.UNKNOWN, true, "its sprite says nothing clear");
    }

    // ------------------------------------------------------- classification

    private static Shape classify(Slice[] slices, boolean model, boolean fromSprite) {
        // The shaft is the 10th-percentile slice width, floored so a
        // needle-thin shaft still gives a head something to compare with.
        List<Double> widths = new ArrayList<>();
        // Unmeasured (null) slices are left out of the shaft estimate.
        for (Slice x : slices) if (x != null) widths.add(x.width);
        // Fewer than three measured slices give UNKNOWN rather than null.
        if (widths.size() < 3) return new Shape(Form.UNKNOWN, fromSprite, "too little of its model to go by");
        widths.sort(Double::compare);
        // Index 10% down the sorted widths: 12 widths give index 1, the second narrowest, and 5
        // widths give index 0.
        double shaft = Math.max(0.015, widths.get((int) (widths.size() * 0.10)));
        // A shaft of 0.03 gives 0.066, which is below MIN_HEAD, so the threshold becomes 0.10.
        double threshold = Math.max(HEAD_OVER_SHAFT * shaft, MIN_HEAD);

        // A head stands at an end: the longer run of wide slices from either
        // end. A run over 45% of the slices is a whole body and no head.
        List<Slice> run = headAt(slices, threshold, true);
        List<Slice> other = headAt(slices, threshold, false);
        // On equal lengths the run from the first end is kept.
        if (other.size() > run.size()) run = other;
        // 0.45 of 12 is 5.4, so a head spans one to five slices.
        if (!run.isEmpty() && run.size() <= SLICES * 0.45) {
            double flat = median(run, x -> x.flatness);
            if (flat >= THICK) {
                double reach = median(run, x -> x.reach);
                // Spikes count only when the mesh flag was passed to ofPoints; block-model boxes
                // are never spiked.
                if (model && reach >= SPIKES) {
                    return new Shape(Form.SPIKED_HEAD, fromSprite,
                            String.format(Locale.ROOT,
                                    "its model: a thick head (%.0f%% of its length across) with spikes standing out, on a thin shaft",
                                    100 * median(run, x -> x.width)));
                }
                return new Shape(Form.HEAD, fromSprite,
                        String.format(Locale.ROOT,
                                "its model: a thick head (%.0f%% of its length across) on a thin shaft",
                                100 * median(run, x -> x.width)));
            }
            if (flat <= FLAT) return new Shape(Form.EDGE, fromSprite, "its model: a flat head (a blade's, an axe's or a point's)");
            return new Shape(Form.UNKNOWN, fromSprite, "its model: a head neither flat nor thick");
        }

        // No head: enough wide, flat slices make a blade; a round body
        // thickening to one end a club; a thin, round one a pole.
        int wide = 0;
        for (Slice x : slices) {
            if (x == null) continue;
            // A slice counts toward a blade when it is at least 6% of the length across and at or
            // below FLAT.
            if (x.width >= 0.06 && x.flatness <= FLAT) wide++;
        }
        // SLICES/3 is 4, so four such slices anywhere make an edge.
        if (wide >= SLICES / 3) return new Shape(Form.EDGE, fromSprite, "its model: long, wide and flat (a blade)");

        // Each end's mean covers its outer third, which is four slices.
        double lo = endMean(slices, true);
        double hi = endMean(slices, false);
        double flat = 0;
        int counted = 0;
        for (Slice x : slices) {
            if (x != null) {
                flat += x.flatness;
                counted++;
            }
        }
        // Mean flatness over the measured slices only; with none it is 0.
        flat = counted > 0 ? flat / counted : 0;
        // One end must be at least 1.8 times the other, and the 1e-6 floor lets an end of width 0
        // still compare. Ends of 0.05 and 0.10 give a ratio of 2, a club if mean flatness is at
        // least THICK.
        if (Math.max(lo, hi) >= 1.8 * Math.max(1e-6, Math.min(lo, hi)) && flat >= THICK) {
            return new Shape(Form.CLUB, fromSprite, "its model: round, thickening to one end (a club)");
        }
        // A pole's widest slice is at most 7% of its length across, with mean flatness at least
        // 0.30.
        if (widths.get(widths.size() - 1) <= 0.07 && flat >= 0.30) {
            return new Shape(Form.POLE, fromSprite, "its model: a long, even, round pole (a staff)");
        }
        return new Shape(Form.UNKNOWN, fromSprite, "its model says nothing clear");
    }

    /**
     * Collects consecutive wide slices from one end. Up to two leading narrow or null slices are
     * passed over, so a run can start at the first, second or third slice; the first narrow slice
     * after it starts ends it.
     */
    private static List<Slice> headAt(Slice[] slices, double threshold, boolean fromFirst) {
        List<Slice> run = new ArrayList<>();
        int n = slices.length;
        boolean started = false;
        for (int i = 0; i < n; i++) {
            Slice x = slices[fromFirst ? i : n - 1 - i];
            boolean wide = x != null && x.width >= threshold;
            if (wide) {
                run.add(x);
                started = true;
            } else if (started || i >= 2) {
                break;
            }
        }
        return run;
    }

    /**
     * Mean width over the first or last slices.length/3 slices, skipping nulls; 0 when all are
     * null.
     */
    private static double endMean(Slice[] slices, boolean fromFirst) {
        double sum = 0;
        int n = 0;
        int end = slices.length / 3;
        for (int i = 0; i < end; i++) {
            Slice x = slices[fromFirst ? i : slices.length - 1 - i];
            if (x != null) {
                sum += x.width;
                n++;
            }
        }
        return n > 0 ? sum / n : 0;
    }

    /**
     * Upper median of the chosen value. The list must not be empty; classify calls it only on a
     * non-empty run.
     */
    private static double median(List<Slice> slices, ToDoubleFunction<Slice> f) {
        double[] values = new double[slices.size()];
        for (int i = 0; i < values.length; i++) values[i] = f.applyAsDouble(slices.get(i));
        Arrays.sort(values);
        return values[values.length / 2];
    }

    /**
     * The points of an OBJ model, each face edge sampled at eight points so
     * that a flat face shows its flatness and not only its corners. Falls
     * back to the bare vertices when no face yields points.
     */
    public static List<double[]> objPoints(String obj) {
        List<double[]> vertices = new ArrayList<>();
        List<double[]> points = new ArrayList<>();
        // Splits on any line break, so files with either kind of line ending read the same.
        for (String line : obj.split("\\R")) {
            line = line.trim();
            try {
                // Only plain vertex lines match; the prefix needs a space after the v, so vn and
                // vt lines are skipped. Only the first three numbers are read.
                if (line.startsWith("v ")) {
                    String[] parts = line.split("\\s+");
                    vertices.add(new double[] {
                            Double.parseDouble(parts[1]), Double.parseDouble(parts[2]), Double.parseDouble(parts[3])});
                } else if (line.startsWith("f ")) {
                    String[] parts = line.split("\\s+");
                    int[] face = new int[parts.length - 1];
                    for (int i = 1; i < parts.length; i++) {
                        // Only the vertex index before the first slash is used. Positive indices
                        // are 1-based; negative ones count back from the vertices read so far, so
                        // -1 with 10 vertices gives 9.
                        int index = Integer.parseInt(parts[i].split("/")[0]);
                        face[i - 1] = index > 0 ? index - 1 : vertices.size() + index;
                    }
                    for (int i = 0; i < face.length; i++) {
                        // The modulo adds the closing edge from the last corner back to the first.
                        int ai = face[i], bi = face[(i + 1) % face.length];
                        // Indices out of range, including a 0 index that became -1, drop just that
                        // edge.
                        if (ai < 0 || bi < 0 || ai >= vertices.size() || bi >= vertices.size()) continue;
                        double[] a = vertices.get(ai);
                        double[] b = vertices.get(bi);
                        // t runs from 0 to 7/8, so each edge leaves out its end corner, which the
                        // next edge supplies as its start.
                        for (int k = 0; k < 8; k++) {
                            double t = k / 8.0;
                            points.add(new double[] {
                                    a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t});
                        }
                    }
                }
            } catch (RuntimeException ignored) {
                // a malformed line is skipped; the rest is still the shape
            }
            // The cap is checked per line, so the last face read can push the count somewhat past
            // 200,000.
            if (points.size() > 200_000) break;
        }
        // A model with vertices but no usable faces still gives its corners.
        return points.isEmpty() ? vertices : points;
    }

    /**
     * The points of one block-model element, sampled on a grid of up to
     * eight steps per axis and rotated about its origin like the element.
     */
    public static void boxPoints(double[] from, double[] to, @Nullable String axis, double angle,
                                 @Nullable double[] origin, List<double[]> out) {
        int[] steps = new int[3];
        for (int i = 0; i < 3; i++) {
            // The extent is truncated and clamped to 1 through 8 steps, giving steps+1 samples per
            // axis. An extent of 3.7 gives 3 steps, 4 samples; an extent of 0.5 gives 1 step, so
            // both faces are sampled.
            steps[i] = (int) Math.max(1, Math.min(8, Math.abs(to[i] - from[i])));
        }
        double rad = Math.toRadians(angle);
        int r1 = -1, r2 = -1;
        // Rotation needs an axis, an origin and a non-zero angle. An axis other than x, y or z
        // leaves r1 at -1, so the box is sampled unrotated.
        if (axis != null && origin != null && Math.abs(angle) > 1e-6) {
            switch (axis) {
                // Each axis rotates the plane of the other two: x turns y and z, y turns x and z,
                // z turns x and y.
                case "x" -> {
                    r1 = 1;
                    r2 = 2;
                }
                case "y" -> {
                    r1 = 0;
                    r2 = 2;
                }
                case "z" -> {
                    r1 = 0;
                    r2 = 1;
                }
                default -> {}
            }
        }
        for (int ix = 0; ix <= steps[0]; ix++) {
            for (int iy = 0; iy <= steps[1]; iy++) {
                for (int iz = 0; iz <= steps[2]; iz++) {
                    double[] p = {
                            from[0] + (to[0] - from[0]) * ix / steps[0],
                            from[1] + (to[1] - from[1]) * iy / steps[1],
                            from[2] + (to[2] - from[2]) * iz / steps[2]};
                    if (r1 >= 0) {
                        double a = p[r1] - origin[r1];
                        double b = p[r2] - origin[r2];
                        // A plane rotation about the origin by the angle, turning r1 toward r2.
                        p[r1] = origin[r1] + a * Math.cos(rad) - b * Math.sin(rad);
                        p[r2] = origin[r2] + a * Math.sin(rad) + b * Math.cos(rad);
                    }
                    // Points are appended to the caller's list, so several elements can be
                    // gathered into one list before ofPoints reads it.
                    out.add(p);
                }
            }
        }
    }
}
