/*
 * Simulates a deformable body whose nodes are the corners of a GelGrid's active cells, stepped
 * with position-based dynamics. The constructor builds rest positions, takes the starting state
 * from a Start callback, links every corner pair of each active cell with a distance constraint,
 * and fits an initial rotation. Between steps, callers apply push, follow, turnToward, translate,
 * addVelocity or pull. step then integrates over substeps, solving pulls, constraints, shape
 * matching and box contacts, recovers velocities from displacement and decides sleep. The sx/sy/sz
 * snapshot lets blend and place interpolate between the last two states.
 */
package dev.tomer.visceral.physics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Position-based soft-body simulation driven by a {@link GelGrid}.
 *
 * <p>Every corner of an active cell is a node, every pair of corners in an
 * active cell is a distance constraint, and shape matching pulls the nodes
 * back toward the rest shape.</p>
 */
public final class GelLattice {

    /** Natural frequency of the lattice. Lower feels more liquid. */
    public static final double GEL_FREQUENCY = 34.0;
    /** A 0.25m cell at {@link #GEL_FREQUENCY} is the reference; finer cells stiffen pro rata. */
    static final double REF_CELL = 0.25;
    /** How strongly the body tries to hold its rest shape. */
    public static final double SHAPE_STIFFNESS = 1.8;
    /** Linear velocity damping (per second). */
    public static final double DAMPING = 2.2;
    /** Surface friction coefficient. */
    public static final double FRICTION = 0.8;

    public static final double LIVING_SOFTEN = 0.01;
    public static final double LIVING_SHAPE = 2.0;

    public final GelGrid grid;
    public final double voxel;
    /**
     * Equal to grid.nodes; every per-corner array below has this length.
     */
    public final int n;
    public final double[] x, y, z;     // corner positions (model space)
    /**
     * Overwritten on every substep with that substep's displacement divided by its length.
     */
    public final double[] vx, vy, vz;
    /**
     * Fixed for the whole step; blend interpolates from these toward x/y/z, and translate and
     * turnToward move them too so the interpolation shows no jump.
     */
    public final double[] sx, sy, sz;  // position at the start of the step

    /**
     * Saved at the start of each substep, before prediction; resolve measures friction slide
     * against these.
     */
    private final double[] px, py, pz; // previous position, for velocity recovery
    /**
     * Grid voxel coordinates times voxel, possibly pulled inward by softenRest; rest lengths and
     * shape matching both read them.
     */
    private final double[] rx, ry, rz; // rest position (model space)
    /**
     * Computed before softening, so softenRest pulls corners toward the unsoftened centre.
     */
    private double rcx, rcy, rcz; // rest centre of mass

    /**
     * Every corner has the same mass, so inverse masses in step are one shared value.
     */
    public final double nodeMass;

    /**
     * Parallel arrays: constraint c joins ca[c] to cb[c] with rest length rest[c].
     */
    private final int[] ca, cb;  // constraint endpoints
    private final double[] rest; // rest length per constraint

    /**
     * matchShape refines this from its previous value each call; turnToward premultiplies it.
     */
    public final Quaterniond rotation = new Quaterniond();
    /**
     * matchShape sets this to the mean corner position; translate shifts it until the next fit.
     */
    public final Vector3d centre = new Vector3d();

    /** Whether each corner touched a solid box during the last step. */
    public final boolean[] touching;
    /** The largest velocity change caused by a contact, and where it happened. */
    public double maxImpact;
    /**
     * step raises maxImpact and moves impactPoint only when a touching corner loses more velocity
     * than the current maximum; nothing in this class lowers it.
     */
    public final Vector3d impactPoint = new Vector3d();

    /** Whether the body has gone quiet and been put to sleep. */
    public boolean sleeping;
    /**
     * Consecutive full steps with every corner below SLEEP_SPEED; wake resets it.
     */
    private int stillSteps;

    /**
     * Each entry is {node, tx, ty, tz, compliance}, applied on every substep of the next step and
     * then cleared.
     */
    private final List<double[]> pulls = new ArrayList<>();

    /**
     * Set from cell size in the constructor; step derives constraint compliance and shape-matching
     * share from it.
     */
    public double frequency;
    public double shapeStiffness = SHAPE_STIFFNESS;
    public double damping = DAMPING;
    public double friction = FRICTION;

    public GelLattice(GelGrid grid, double voxel, double mass, Start start) {
        // A soften of zero skips softenRest entirely.
        this(grid, voxel, mass, start, 0.0);
    }

    /**
     * @param soften how far corners on the edges of the rest shape are pulled
     *        inward (m); zero leaves the rest shape as the grid gives it.
     */
    public GelLattice(GelGrid grid, double voxel, double mass, Start start, double soften) {
        this.grid = grid;
        this.voxel = voxel;
        this.n = grid.nodes;
        this.x = new double[n]; this.y = new double[n]; this.z = new double[n];
        this.vx = new double[n]; this.vy = new double[n]; this.vz = new double[n];
        this.sx = new double[n]; this.sy = new double[n]; this.sz = new double[n];
        this.px = new double[n]; this.py = new double[n]; this.pz = new double[n];
        this.rx = new double[n]; this.ry = new double[n]; this.rz = new double[n];
        this.touching = new boolean[n];

        // Mass is floored at 0.001 and divided by at least 1, so an empty grid does not divide by
        // zero; 8 kg over 27 corners gives about 0.296 kg each.
        this.nodeMass = Math.max(0.001, mass) / Math.max(1, n);

        // Scale the frequency by the reference cell size over the mean cell
        // size, clamped to between a quarter and double.
        double cell = (grid.csx + grid.csy + grid.csz) / 3.0 * voxel;
        // Example: a mean cell of 0.125 m gives ratio 2 and frequency 68; a 1 m cell gives 0.25
        // and frequency 8.5; the 0.001 floor keeps a zero cell size from dividing by zero.
        this.frequency = GEL_FREQUENCY * Math.max(0.25, Math.min(2.0, REF_CELL / Math.max(0.001, cell)));

        // Scratch buffers reused for every corner: v takes voxel coordinates, s takes the six
        // Start values.
        double[] v = new double[3];
        double[] s = new double[6];
        for (int i = 0; i < n; i++) {
            grid.nodeVoxel(i, v);
            rx[i] = v[0] * voxel; ry[i] = v[1] * voxel; rz[i] = v[2] * voxel;
            // Start receives the voxel coordinates, not the scaled rest position.
            start.at(v[0], v[1], v[2], s);
            x[i] = s[0]; y[i] = s[1]; z[i] = s[2];
            vx[i] = s[3]; vy[i] = s[4]; vz[i] = s[5];
            sx[i] = x[i]; sy[i] = y[i]; sz[i] = z[i];
            rcx += rx[i]; rcy += ry[i]; rcz += rz[i];
        }
        rcx /= n; rcy /= n; rcz /= n;

        // Softening runs before rest lengths are measured, so the constraints adopt the softened
        // shape.
        if (soften > 0.0) softenRest(soften);

        // Unique pairs among corners of every active cell.
        Set<Long> seen = new HashSet<>();
        List<int[]> pairs = new ArrayList<>();
        for (int i = 0; i < grid.lx; i++) {
            for (int j = 0; j < grid.ly; j++) {
                for (int k = 0; k < grid.lz; k++) {
                    // Corners shared by neighbouring active cells are one node, so shared edges
                    // and faces produce repeated pairs that the key set filters out.
                    if (!grid.active[grid.cell(i, j, k)]) continue;
                    // Eight corners give 28 pairs per cell: 12 edges, 12 face diagonals and 4 body
                    // diagonals, which keeps each cell rigid against shear.
                    for (int a = 0; a < 8; a++) {
                        for (int b = a + 1; b < 8; b++) {
                            int na = grid.corner(i, j, k, a), nb = grid.corner(i, j, k, b);
                            // Putting the smaller index first makes (a, b) and (b, a) from any
                            // cell map to the same key.
                            long key = (long) Math.min(na, nb) * 1_000_003L + Math.max(na, nb);
                            if (seen.add(key)) pairs.add(new int[]{na, nb});
                        }
                    }
                }
            }
        }
        ca = new int[pairs.size()]; cb = new int[pairs.size()];
        rest = new double[pairs.size()];
        for (int c = 0; c < pairs.size(); c++) {
            ca[c] = pairs.get(c)[0]; cb[c] = pairs.get(c)[1];
            rest[c] = Math.sqrt(sq(rx[ca[c]] - rx[cb[c]]) + sq(ry[ca[c]] - ry[cb[c]]) + sq(rz[ca[c]] - rz[cb[c]]));
        }
        // A share of zero only fits the rotation to the starting positions without moving corners,
        // so the first step begins from a converged orientation.
        matchShape(0.0, 40);
    }

    /**
     * Pull the rest positions of corners lying on two or three outer faces of
     * the rest bounds inward, toward the rest centre.
     */
    private void softenRest(double soften) {
        // Rest-space bounding box, used to find corners on its outer faces.
        double lx = Double.MAX_VALUE, ly = Double.MAX_VALUE, lz = Double.MAX_VALUE;
        double hx = -Double.MAX_VALUE, hy = -Double.MAX_VALUE, hz = -Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            lx = Math.min(lx, rx[i]); ly = Math.min(ly, ry[i]); lz = Math.min(lz, rz[i]);
            hx = Math.max(hx, rx[i]); hy = Math.max(hy, ry[i]); hz = Math.max(hz, rz[i]);
        }
        // Never soften more than 15% of the body's thinnest extent.
        soften = Math.min(soften, 0.15 * Math.min(hx - lx, Math.min(hy - ly, hz - lz)));
        // A quarter-voxel tolerance decides whether a coordinate lies on a bounding face.
        double eps = voxel * 0.25;

        for (int i = 0; i < n; i++) {
            boolean ox = rx[i] < lx + eps || rx[i] > hx - eps;
            boolean oy = ry[i] < ly + eps || ry[i] > hy - eps;
            boolean oz = rz[i] < lz + eps || rz[i] > hz - eps;
            // One outer axis means a face interior, left alone; two means an edge; three means a
            // box corner.
            int outer = (ox ? 1 : 0) + (oy ? 1 : 0) + (oz ? 1 : 0);
            if (outer < 2) continue;

            // Edge corners move half the distance, outer corners the full one.
            double in = soften * (outer - 1) * 0.5;
            // signum moves each outer axis by exactly in toward the centre; a coordinate equal to
            // the centre's stays put.
            if (ox) rx[i] += Math.signum(rcx - rx[i]) * in;
            if (oy) ry[i] += Math.signum(rcy - ry[i]) * in;
            if (oz) rz[i] += Math.signum(rcz - rz[i]) * in;
        }
    }

    public int constraints() { return ca.length; }

    /** How many separate components the constraints leave the corners in. */
    public int connectedParts() {
        // Union-find over corners; each constraint merges its endpoints, and roots are counted
        // afterwards, so corners with no constraint count as parts of their own.
        int[] parent = new int[n];
        for (int i = 0; i < n; i++) parent[i] = i;
        for (int c = 0; c < ca.length; c++) {
            int ra = root(parent, ca[c]), rb = root(parent, cb[c]);
            if (ra != rb) parent[ra] = rb;
        }
        int parts = 0;
        for (int i = 0; i < n; i++) if (root(parent, i) == i) parts++;
        return parts;
    }

    private static int root(int[] parent, int i) {
        // Path halving: each visited node is relinked to its grandparent, shortening later
        // lookups.
        while (parent[i] != i) { parent[i] = parent[parent[i]]; i = parent[i]; }
        return i;
    }

    public double totalMass() { return nodeMass * n; }

    // ------------------------------------------------------------------
    // Interaction with the rest of the world
    // ------------------------------------------------------------------

    public void push(double px, double py, double pz, double jx, double jy, double jz, double radius) {
        // The radius is floored at 1 mm; each corner's weight falls off as (1 - d/r) squared, so
        // with r = 1 a corner at 0.5 m gets 0.25 and one beyond r gets 0.
        double r = Math.max(0.001, radius);
        double sum = 0;
        double[] f = new double[n];
        for (int i = 0; i < n; i++) {
            double d = Math.sqrt(sq(x[i] - px) + sq(y[i] - py) + sq(z[i] - pz));
            double t = Math.max(0, 1.0 - d / r);
            f[i] = t * t;
            sum += f[i];
        }
        if (sum <= 0) {
            // No corner within the radius; give the nearest one the whole impulse
            int best = nearest(px, py, pz);
            f[best] = 1.0; sum = 1.0;
        }
        for (int i = 0; i < n; i++) {
            // Written as !(f > 0) so zero weights and NaN are both skipped.
            if (!(f[i] > 0)) continue;
            // Weight share divided by corner mass turns impulse into velocity, so the momentum
            // added over all corners sums to (jx, jy, jz).
            double k = f[i] / (sum * nodeMass);
            vx[i] += jx * k; vy[i] += jy * k; vz[i] += jz * k;
        }
        wake();
    }

    /** Upper bound on the velocity share a touching corner gets in {@link #follow}. */
    public static final double FOLLOW_LEAD = 3.0;

    /** While asleep, support is re-checked every this many steps. */
    static final int SUPPORT_EVERY = 5;
    /** Reach of that support check, in metres. */
    static final double SUPPORT_GAP = 0.06;

    /**
     * Counts steps spent asleep so support is re-checked only on every SUPPORT_EVERY-th one.
     */
    private int sleepLooks;

    /**
     * Drive the body's centre toward a target position and velocity with a
     * critically damped spring of angular frequency {@code omega}.
     *
     * <p>When only some corners touch something, the velocity change is
     * weighted toward the touching corners while keeping the same total.</p>
     */
    public void follow(double tx, double ty, double tz, double tvx, double tvy, double tvz,
                       double omega, boolean vertical, double dt) {
        double cx = 0, cy = 0, cz = 0, mvx = 0, mvy = 0, mvz = 0;
        int touched = 0;
        for (int i = 0; i < n; i++) {
            cx += x[i]; cy += y[i]; cz += z[i];
            mvx += vx[i]; mvy += vy[i]; mvz += vz[i];
            if (touching[i]) touched++;
        }
        cx /= n; cy /= n; cz /= n; mvx /= n; mvy /= n; mvz /= n;

        // Spring stiffness omega squared with damping 2 omega; with omega 10, a 0.1 m offset and
        // no velocity error the acceleration is 10 m/s², or 0.5 m/s over dt 0.05.
        double k = omega * omega, c = 2 * omega;
        double ax = k * (tx - cx) + c * (tvx - mvx);
        // With vertical false the y axis is left entirely to gravity and contacts.
        double ay = vertical ? k * (ty - cy) + c * (tvy - mvy) : 0;
        double az = k * (tz - cz) + c * (tvz - mvz);

        double dx = ax * dt, dy = ay * dt, dz = az * dt;
        // Changes below 1e-6 m/s in magnitude are ignored and do not wake the body.
        if (dx * dx + dy * dy + dz * dz < 1e-12) return;

        // With no contact, or contact everywhere, there is nothing to weight toward, so every
        // corner gets the same change.
        if (touched == 0 || touched == n) {
            addVelocity(dx, dy, dz);
            return;
        }

        // Touching corners get up to FOLLOW_LEAD extra shares; the rest is
        // spread so the mean change stays (dx, dy, dz).
        double lead = Math.min(FOLLOW_LEAD, n / (double) touched);
        // Example: n = 8 and 2 touching give lead 3 and rest 0.25, so touching corners get 3.25
        // shares and the others 0.25, summing to 8; with 4 touching, lead becomes 2 and rest 0.
        double rest = (n - touched * lead) / n;
        for (int i = 0; i < n; i++) {
            double f = (touching[i] ? lead : 0) + rest;
            vx[i] += dx * f; vy[i] += dy * f; vz[i] += dz * f;
        }
        wake();
    }

    /**
     * Rotate toward a target orientation at a limited rate.
     *
     * Positions, start-of-step positions and velocities are all rotated about
     * the current centre, so the body turns as a whole.
     */
    public void turnToward(Quaterniond target, double rate, double dt) {
        // The error is target times the inverse of the current rotation, the world-frame turn
        // carrying rotation onto target.
        Quaterniond err = new Quaterniond(target).mul(new Quaterniond(rotation).conjugate()).normalize();
        // Flipping to non-negative w selects the shorter of the two equivalent turns.
        if (err.w < 0) err.set(-err.x, -err.y, -err.z, -err.w);
        double angle = 2 * Math.acos(Math.min(1.0, err.w));
        if (angle < 1e-4) return;
        // The turn per call is capped at rate * dt radians, or the remaining angle if that is
        // smaller.
        double step = Math.min(angle, rate * dt);
        // s is the sine of half the error angle, floored so normalising the axis never divides by
        // zero.
        double s = Math.sqrt(Math.max(1e-12, 1 - err.w * err.w));
        Quaterniond turn = new Quaterniond().fromAxisAngleRad(err.x / s, err.y / s, err.z / s, step);

        double cx = 0, cy = 0, cz = 0;
        // The pivot is the mean corner position, so the turn adds no net translation.
        for (int i = 0; i < n; i++) { cx += x[i]; cy += y[i]; cz += z[i]; }
        cx /= n; cy /= n; cz /= n;
        Vector3d p = new Vector3d();
        for (int i = 0; i < n; i++) {
            turn.transform(p.set(x[i] - cx, y[i] - cy, z[i] - cz));
            x[i] = cx + p.x; y[i] = cy + p.y; z[i] = cz + p.z;
            turn.transform(p.set(sx[i] - cx, sy[i] - cy, sz[i] - cz));
            sx[i] = cx + p.x; sy[i] = cy + p.y; sz[i] = cz + p.z;
            turn.transform(p.set(vx[i], vy[i], vz[i]));
            vx[i] = p.x; vy[i] = p.y; vz[i] = p.z;
        }
        // Premultiplying composes the turn in the world frame, matching how err was formed.
        rotation.premul(turn).normalize();
        wake();
    }

    /** Move the whole body without changing its velocity. */
    public void translate(double dx, double dy, double dz) {
        for (int i = 0; i < n; i++) {
            x[i] += dx; y[i] += dy; z[i] += dz;
            // Start-of-step positions move too, so blend does not interpolate across the jump.
            sx[i] += dx; sy[i] += dy; sz[i] += dz;
        }
        // Keeps centre equal to the mean position until matchShape recomputes it.
        centre.add(dx, dy, dz);
        wake();
    }

    public void addVelocity(double dx, double dy, double dz) {
        for (int i = 0; i < n; i++) { vx[i] += dx; vy[i] += dy; vz[i] += dz; }
        wake();
    }

    /** Pull a corner toward a point with the given compliance during the next step. */
    public void pull(int node, double tx, double ty, double tz, double compliance) {
        // The node index is stored as a double and cast back in step; a compliance of zero makes
        // the corner snap fully to its target on each substep.
        pulls.add(new double[]{node, tx, ty, tz, compliance});
        wake();
    }

    public int nearest(double px, double py, double pz) {
        // Compares squared distances; ties keep the lower index, and an empty body returns 0.
        int best = 0; double bestD = Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            double d = sq(x[i] - px) + sq(y[i] - py) + sq(z[i] - pz);
            if (d < bestD) { bestD = d; best = i; }
        }
        return best;
    }

    /**
     * Also restarts the stillness count, so the body needs SLEEP_STEPS quiet steps before sleeping
     * again.
     */
    public void wake() { sleeping = false; stillSteps = 0; }

    // ------------------------------------------------------------------
    // Integration
    // ------------------------------------------------------------------

    /** Speed and number of still steps below which the body goes to sleep. */
    static final double SLEEP_SPEED = 0.04;
    /**
     * Step count applying to SLEEP_SPEED above.
     */
    static final int SLEEP_STEPS = 30;

    /**
     * @param pushers boxes that push corners out softly, without friction or contact.
     * @return false if the surrounding region is not loaded; the body is left as it was.
     */
    public boolean step(double dt, int substeps, double gravity, CollisionWorld world, List<double[]> pushers) {
        // A sleeping body only re-checks its support every SUPPORT_EVERY steps,
        // and wakes if that support is gone.
        if (sleeping && pulls.isEmpty() && (++sleepLooks % SUPPORT_EVERY != 0 || supported(world))) {
            // Snapshot equals current state, so blend shows the body exactly still.
            for (int i = 0; i < n; i++) { sx[i] = x[i]; sy[i] = y[i]; sz[i] = z[i]; }
            return true;
        }
        // Reached while asleep only when a support check found nothing beneath the body.
        if (sleeping && pulls.isEmpty()) wake();

        // Widen the collision query by how far the fastest corner can travel.
        double[] b = bounds();
        double fastest = 0;
        for (int i = 0; i < n; i++) {
            fastest = Math.max(fastest, sq(vx[i]) + sq(vy[i]) + sq(vz[i]));
        }
        // The fastest speed is capped at 60 m/s and 0.3 m added; 10 m/s over dt 0.05 gives a 0.8 m
        // margin.
        double margin = Math.min(Math.sqrt(fastest), 60.0) * dt + 0.3;
        if (!world.isRegionLoaded(b[0] - margin, b[1] - margin, b[2] - margin,
                b[3] + margin, b[4] + margin, b[5] + margin)) {
            // Returns before any array is touched, so an unloaded region leaves the state
            // unchanged.
            return false;
        }
        List<double[]> boxes = new ArrayList<>();
        world.collectBoxes(b[0] - margin, b[1] - margin, b[2] - margin,
                b[3] + margin, b[4] + margin, b[5] + margin, boxes);

        // Touching is cleared once per step and then accumulates over all substeps.
        for (int i = 0; i < n; i++) {
            sx[i] = x[i]; sy[i] = y[i]; sz[i] = z[i];
            touching[i] = false;
        }

        // At least one substep, so h never exceeds dt.
        int subs = Math.max(1, substeps);
        double h = dt / subs;
        // Compliance term: inverse of stiffness nodeMass * frequency² over h², added to the
        // constraint's inverse-mass sum.
        double alpha = 1.0 / (nodeMass * frequency * frequency) / (h * h);
        double w = 1.0 / nodeMass;
        // Example: 1.8 * 34 = 61.2; with h = 0.01 the square is about 0.375, capped to 0.2; with h
        // = 0.005 it is about 0.094.
        double shape = Math.min(0.2, Math.pow(shapeStiffness * frequency * h, 2.0));

        for (int s = 0; s < subs; s++) {
            // Drag factor 1 / (1 + h * damping) stays between 0 and 1 for positive values; h =
            // 0.01 with 2.2 gives about 0.978.
            double drag = 1.0 / (1.0 + h * damping);
            for (int i = 0; i < n; i++) {
                // Gravity acts along negative y and is applied before drag.
                vy[i] -= gravity * h;
                vx[i] *= drag; vy[i] *= drag; vz[i] *= drag;
                // Positions are saved before prediction so the final velocity reflects every
                // correction below.
                px[i] = x[i]; py[i] = y[i]; pz[i] = z[i];
                x[i] += vx[i] * h; y[i] += vy[i] * h; z[i] += vz[i] * h;
            }
            // Pulled corners move toward their targets according to their compliance.
            for (double[] p : pulls) {
                int i = (int) p[0];
                // k = w / (w + compliance / h²): compliance 0 gives 1, larger compliance moves a
                // smaller fraction of the gap.
                double k = w / (w + p[4] / (h * h));
                x[i] += (p[1] - x[i]) * k; y[i] += (p[2] - y[i]) * k; z[i] += (p[3] - z[i]) * k;
            }
            // Compliant distance constraints.
            for (int c = 0; c < ca.length; c++) {
                int i = ca[c], j = cb[c];
                double dx = x[j] - x[i], dy = y[j] - y[i], dz = z[j] - z[i];
                double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Coincident endpoints give no direction to push along, so the constraint is
                // skipped this substep.
                if (len < 1e-9) continue;
                // With equal masses each endpoint moves |len - rest| * w / (2w + alpha); with
                // alpha 0 that is half each, closing the whole error; constraints run in order and
                // each sees earlier corrections.
                double lambda = -(len - rest[c]) / (2.0 * w + alpha);
                double k = lambda * w / len;
                x[i] -= dx * k; y[i] -= dy * k; z[i] -= dz * k;
                x[j] += dx * k; y[j] += dy * k; z[j] += dz * k;
            }
            // More rotation iterations on the first substep than on the rest.
            matchShape(shape, s == 0 ? 6 : 2);

            for (int i = 0; i < n; i++) {
                // Contacts run last so their correction is the final position change of the
                // substep.
                collide(i, boxes, pushers);
            }

            for (int i = 0; i < n; i++) {
                // Velocity is recovered from the total displacement, including constraint, shape
                // and contact corrections.
                double nvx = (x[i] - px[i]) / h;
                double nvy = (y[i] - py[i]) / h;
                double nvz = (z[i] - pz[i]) / h;
                if (touching[i]) {
                    // vx still holds the predicted velocity here, so the difference is the
                    // velocity removed by corrections on a touching corner.
                    double lost = Math.sqrt(sq(vx[i] - nvx) + sq(vy[i] - nvy) + sq(vz[i] - nvz));
                    if (lost > maxImpact) { maxImpact = lost; impactPoint.set(x[i], y[i], z[i]); }
                }
                vx[i] = nvx; vy[i] = nvy; vz[i] = nvz;
            }
        }
        // Pulls apply to one step only.
        pulls.clear();

        // Sleep once every corner has stayed slower than SLEEP_SPEED for
        // SLEEP_STEPS steps in a row.
        boolean still = true;
        for (int i = 0; i < n && still; i++) {
            // 0.0016 is SLEEP_SPEED squared, compared against squared speed.
            still = sq(vx[i]) + sq(vy[i]) + sq(vz[i]) < 0.0016;
        }
        // A body being pushed does not go to sleep.
        boolean pushed = pushers != null && !pushers.isEmpty();
        // Any fast corner or any pusher resets the count to zero.
        stillSteps = still && !pushed ? stillSteps + 1 : 0;
        if (stillSteps >= SLEEP_STEPS) {
            sleeping = true;
            // Velocities are zeroed so a woken body restarts from rest.
            for (int i = 0; i < n; i++) vx[i] = vy[i] = vz[i] = 0;
        }
        return true;
    }

    /**
     * Whether any touching corner lies within a small gap of a collision box
     * around the body.
     */
    public boolean supported(CollisionWorld world) {
        double[] b = bounds();
        // The 0.06 m gap widens both the box query and the slack around each box.
        double g = SUPPORT_GAP;
        List<double[]> boxes = new ArrayList<>();
        world.collectBoxes(b[0] - g, b[1] - g, b[2] - g, b[3] + g, b[4] + g, b[5] + g, boxes);
        for (int i = 0; i < n; i++) {
            // Only corners that touched something last step count.
            if (!touching[i]) continue;
            for (double[] bx : boxes) {
                // Boxes are read as {minX, minY, minZ, maxX, maxY, maxZ}; with no touching corner
                // this always returns false.
                if (x[i] >= bx[0] - g && x[i] <= bx[3] + g
                        && y[i] >= bx[1] - g && y[i] <= bx[4] + g
                        && z[i] >= bx[2] - g && z[i] <= bx[5] + g) return true;
            }
        }
        return false;
    }

    /** Corner-in-box response. */
    private void collide(int i, List<double[]> sides, List<double[]> holes) {
        // Solid boxes are resolved in list order, each seeing the corrections of those before it.
        for (double[] b : sides) {
            // Boxes with a positive seventh value only take half of the overlap.
            resolve(i, b, true, b.length > 6 && b[6] > 0 ? 0.5 : 1.0);
        }
        if (holes != null) {
            // Pushers move corners out softly and leave no contact.
            for (double[] b : holes) resolve(i, b, false, 0.35);
        }
    }

    private void resolve(int i, double[] b, boolean solid, double catchShare) {
        double xi = x[i], yi = y[i], zi = z[i];
        // Strict comparisons: a corner exactly on a face counts as outside.
        if (xi <= b[0] || xi >= b[3] || yi <= b[1] || yi >= b[4]
                || zi <= b[2] || zi >= b[5]) return;
        // Push out along the shallowest exit axis.
        double best = b[4] - yi; int axis = 1, sign = 1; double d;
        if ((d = yi - b[1]) < best) { best = d; axis = 1; sign = -1; }
        if ((d = b[3] - xi) < best) { best = d; axis = 0; sign = 1; }
        if ((d = xi - b[0]) < best) { best = d; axis = 0; sign = -1; }
        if ((d = b[5] - zi) < best) { best = d; axis = 2; sign = 1; }
        if ((d = zi - b[2]) < best) { best = d; axis = 2; sign = -1; }

        // A share below 1 leaves the remaining overlap for later substeps.
        double depth = best * catchShare;
        if (axis == 0) x[i] += sign * depth;
        else if (axis == 1) y[i] += sign * depth;
        else z[i] += sign * depth;
        if (!solid) return;
        // Only solid boxes mark contact, so pushers never count toward support or impact.
        touching[i] = true;

        // Tangential motion of this substep.
        double tx = axis == 0 ? 0 : x[i] - px[i];
        double ty = axis == 1 ? 0 : y[i] - py[i];
        double tz = axis == 2 ? 0 : z[i] - pz[i];
        double slide = Math.sqrt(tx * tx + ty * ty + tz * tz);
        if (slide < 1e-12) return;
        // Coulomb-style friction: cancel the tangential motion up to friction * depth.
        double hold = friction * depth;
        double k = slide <= hold ? 1.0 : hold / slide;
        x[i] -= tx * k; y[i] -= ty * k; z[i] -= tz * k;
    }

    // ------------------------------------------------------------------
    // Shape matching
    // ------------------------------------------------------------------

    private final Matrix3d moment = new Matrix3d();
    /**
     * Scratch objects reused on every call, so iterations allocate only the cross-product
     * temporaries.
     */
    private final Matrix3d turn = new Matrix3d();
    private final Vector3d omega = new Vector3d();
    private final Vector3d col = new Vector3d(), rcol = new Vector3d();

    /**
     * Update the body's rotation toward the best fit of the rest shape and,
     * if {@code share} is positive, move corners that fraction of the way
     * toward the rotated rest shape.
     */
    private void matchShape(double share, int iterations) {
        double cx = 0, cy = 0, cz = 0;
        for (int i = 0; i < n; i++) { cx += x[i]; cy += y[i]; cz += z[i]; }
        cx /= n; cy /= n; cz /= n;
        // Centroid also becomes the public centre, both for callers and for the goal positions
        // below.
        centre.set(cx, cy, cz);

        // moment = sum_i p'_i * q_i^T, so the best rotation is its polar factor.
        double a00 = 0, a01 = 0, a02 = 0, a10 = 0, a11 = 0, a12 = 0, a20 = 0, a21 = 0, a22 = 0;
        for (int i = 0; i < n; i++) {
            double px = x[i] - cx, py = y[i] - cy, pz = z[i] - cz;
            double qx = rx[i] - rcx, qy = ry[i] - rcy, qz = rz[i] - rcz;
            // Accumulates A = sum of p q^T, with p the current offset and q the rest offset from
            // their centres.
            a00 += px * qx; a01 += px * qy; a02 += px * qz;
            a10 += py * qx; a11 += py * qy; a12 += py * qz;
            a20 += pz * qx; a21 += pz * qy; a22 += pz * qz;
        }
        // JOML takes column-major arguments, so this stores a_rc at row r, column c.
        moment.set(a00, a10, a20, a01, a11, a21, a02, a12, a22);

        // Iterated rotation extraction, starting from the current rotation.
        for (int it = 0; it < iterations; it++) {
            turn.set(rotation);
            omega.zero();
            double dot = 0;
            for (int c = 0; c < 3; c++) {
                turn.getColumn(c, rcol);
                moment.getColumn(c, col);
                // Sum of cross products of each rotated rest axis with the matching moment column;
                // it vanishes when the rotation is aligned with A.
                omega.add(rcol.cross(col, new Vector3d()));
                dot += rcol.dot(col);
            }
            // Dividing by the summed dot products turns the torque into a rotation vector; 1e-9
            // keeps a zero sum from dividing by zero.
            double scale = 1.0 / (Math.abs(dot) + 1e-9);
            omega.mul(scale);
            double angle = omega.length();
            // Stops once the correction becomes negligible.
            if (angle < 1e-9) break;
            rotation.premul(new Quaterniond().fromAxisAngleRad(omega.x / angle, omega.y / angle, omega.z / angle, angle))
                    .normalize();
        }
        // The constructor's share of zero ends here, fitting rotation only.
        if (share <= 0) return;

        // Positions only; velocities are recovered from them afterwards.
        turn.set(rotation);
        Vector3d g = new Vector3d();
        for (int i = 0; i < n; i++) {
            g.set(rx[i] - rcx, ry[i] - rcy, rz[i] - rcz);
            turn.transform(g);
            // Goal is centroid plus the rotated rest offset; share 0.2 with a 0.1 m gap moves the
            // corner 0.02 m.
            x[i] += (cx + g.x - x[i]) * share;
            y[i] += (cy + g.y - y[i]) * share;
            z[i] += (cz + g.z - z[i]) * share;
        }
    }

    public double[] bounds() {
        // Layout {minX, minY, minZ, maxX, maxY, maxZ}; an empty body returns inverted extremes.
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
                -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int i = 0; i < n; i++) {
            b[0] = Math.min(b[0], x[i]); b[1] = Math.min(b[1], y[i]); b[2] = Math.min(b[2], z[i]);
            b[3] = Math.max(b[3], x[i]); b[4] = Math.max(b[4], y[i]); b[5] = Math.max(b[5], z[i]);
        }
        return b;
    }

    public double height() {
        double[] b = bounds();
        // Current vertical extent.
        return b[4] - b[1];
    }

    /** The rest shape's centre and extent, in model space. */
    public Vector3d restCentre(Vector3d out) { return out.set(rcx, rcy, rcz); }

    public double[] restBounds() {
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
                -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        // Uses rest positions after any softening.
        for (int i = 0; i < n; i++) {
            b[0] = Math.min(b[0], rx[i]); b[1] = Math.min(b[1], ry[i]); b[2] = Math.min(b[2], rz[i]);
            b[3] = Math.max(b[3], rx[i]); b[4] = Math.max(b[4], ry[i]); b[5] = Math.max(b[5], rz[i]);
        }
        return b;
    }

    public double restHeight() {
        double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
        // Vertical extent of the rest shape.
        for (int i = 0; i < n; i++) { lo = Math.min(lo, ry[i]); hi = Math.max(hi, ry[i]); }
        return hi - lo;
    }

    /** Mean corner velocity. */
    public Vector3d velocity(Vector3d out) {
        out.zero();
        for (int i = 0; i < n; i++) out.add(vx[i], vy[i], vz[i]);
        // Divisor floored at 1, so an empty body gives the zero vector.
        return out.div(Math.max(1, n));
    }

    /** Trilinear-weighted corners for a point in model space, and its interpolated world position. */
    public Vector3d place(double modelX, double modelY, double modelZ, double partial,
                          int[] nodes, float[] weights, Vector3d out) {
        // grid.locate fills the eight nodes and weights that blend then reads.
        grid.locate(modelX, modelY, modelZ, nodes, weights);
        return blend(nodes, weights, partial, out);
    }

    /** World position of a set of corner weights, interpolated between the last two states. */
    public Vector3d blend(int[] nodes, float[] weights, double partial, Vector3d out) {
        double ox = 0, oy = 0, oz = 0;
        // partial 0 gives the start-of-step state, 1 the current state; eight entries are read.
        double a = 1.0 - partial;
        for (int c = 0; c < 8; c++) {
            int i = nodes[c];
            double w = weights[c];
            ox += (sx[i] * a + x[i] * partial) * w;
            oy += (sy[i] * a + y[i] * partial) * w;
            oz += (sz[i] * a + z[i] * partial) * w;
        }
        return out.set(ox, oy, oz);
    }

    /** Weighted average velocity at a point. */
    public Vector3d speedAt(int[] nodes, float[] weights, Vector3d out) {
        double ox = 0, oy = 0, oz = 0;
        // Uses current velocities with no interpolation between states.
        for (int c = 0; c < 8; c++) {
            int i = nodes[c];
            ox += vx[i] * weights[c]; oy += vy[i] * weights[c]; oz += vz[i] * weights[c];
        }
        return out.set(ox, oy, oz);
    }

    /**
     * Consulted once per corner by the constructor, in corner-index order.
     */
    public interface Start {
        /** out = {x, y, z, vx, vy, vz} for a corner at the given voxel coordinates. */
        void at(double x, double y, double z, double[] out);
    }

    /**
     * Square helper used for squared distances and speeds.
     */
    private static double sq(double v) { return v * v; }
}
