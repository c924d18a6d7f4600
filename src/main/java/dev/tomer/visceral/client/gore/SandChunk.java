/*
 * Simulates a rigid block of cubes as it falls and settles. put and take edit the occupancy arrays
 * and keep a running count of solid cells. Each step adds gravity and drag, moves the position,
 * and turns the rotation about the spin axis. It then lifts the block out of the ground by the
 * deepest cube penetration and damps motion while grounded. Once rested or out of time it latches
 * as landed, and later steps only add to age. Cube centres are lattice-centred local offsets,
 * rotated and then translated by pos. box() fixes the current pose into a SandBox.
 */
package dev.tomer.visceral.client.gore;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * One chunk of a dissolving body as loose matter: a grid of cubes with its own position, velocity, rotation and spin,
 * falling under gravity until it comes to rest on the ground.
 */
public final class SandChunk {

    /**
     * Taken off vel.y each step, scaled by dt.
     */
    public static final double GRAVITY = 16;

    /** Speed below which a grounded chunk counts as still, how long it must stay still, and the longest flight. */
    static final double REST_SPEED = 0.45, REST_FOR = 0.2, MOST_FLIGHT = 4.0;

    /** Lattice: nx*ny*nz cells, index (x*ny + y)*nz + z, each cx*cy*cz in size. */
    public final int nx, ny, nz;
    public final double cx, cy, cz;
    /**
     * solid, rgb and tag are parallel arrays indexed by cell().
     */
    public final boolean[] solid;
    public final int[] rgb;
    /** The keeper of each cube. */
    public final Object[] tag;

    public final Vector3d pos = new Vector3d();
    public final Vector3d vel = new Vector3d();
    public final Quaterniond rot = new Quaterniond();
    public final Vector3d spin = new Vector3d();

    /**
     * Number of solid cells, kept in step by put and take.
     */
    private int left;
    private double age;
    private double still;
    /**
     * -1 while airborne; set to age at the moment of landing.
     */
    private double landedAt = -1;
    private boolean grounded;

    public SandChunk(int nx, int ny, int nz, double cx, double cy, double cz) {
        // Each dimension is clamped to at least 1, so the arrays are never empty and the divisions
        // in local() never divide by zero.
        this.nx = Math.max(1, nx);
        this.ny = Math.max(1, ny);
        this.nz = Math.max(1, nz);
        this.cx = cx;
        this.cy = cy;
        this.cz = cz;
        int total = this.nx * this.ny * this.nz;
        solid = new boolean[total];
        rgb = new int[total];
        tag = new Object[total];
    }

    public int cell(int x, int y, int z) {
        return (x * ny + y) * nz + z;
    }

    public void put(int x, int y, int z, int colour, Object keeper) {
        int i = cell(x, y, z);
        // The count rises only when an empty cell is filled, so putting into the same cell twice
        // counts once.
        if (!solid[i]) left++;
        solid[i] = true;
        rgb[i] = colour;
        tag[i] = keeper;
    }

    /** Take a cube off the chunk. Returns false for an out-of-range or already empty cell. */
    public boolean take(int i) {
        // rgb and tag of a taken cube keep their last values.
        if (i < 0 || i >= solid.length || !solid[i]) return false;
        solid[i] = false;
        left--;
        return true;
    }

    public int left() {
        return left;
    }

    public boolean landed() {
        return landedAt >= 0;
    }

    public double age() {
        return age;
    }

    public double sinceLanding() {
        return landedAt < 0 ? -1 : age - landedAt;
    }

    /** Local-space centre of a cube, writing into {@code out}. */
    public Vector3d local(int i, Vector3d out) {
        // Inverse of cell(); with ny = 2 and nz = 3, i = 10 gives z = 1, y = 10/3 % 2 = 1 and x =
        // 10/6 = 1.
        int z = i % nz, y = i / nz % ny, x = i / (ny * nz);
        // Offsets are measured from the lattice centre, so pos is the centre of the chunk.
        return out.set((x + 0.5 - nx * 0.5) * cx, (y + 0.5 - ny * 0.5) * cy, (z + 0.5 - nz * 0.5) * cz);
    }

    /** World centre of a cube. */
    public Vector3d cube(int i, Vector3d out) {
        local(i, out);
        rot.transform(out);
        return out.add(pos);
    }

    /** Velocity of a cube's centre, including the spin's contribution. */
    public Vector3d velocityAt(int i, Vector3d out) {
        local(i, out);
        rot.transform(out);
        double rx = out.x, ry = out.y, rz = out.z;
        // Linear velocity plus spin crossed with the lever arm.
        return out.set(vel.x + spin.y * rz - spin.z * ry, vel.y + spin.z * rx - spin.x * rz, vel.z + spin.x * ry - spin.y * rx);
    }

    /**
     * This chunk in its current pose as a {@link SandBox}. The box reads {@link #solid} live, but its placement is
     * fixed to the pose at the time of the call.
     */
    public SandBox box(SandBox.Touch touch, Object owner) {
        // Sim space to chunk space: the inverse rotation, scaled by the cell size.
        Quaterniond inv = new Quaterniond(rot).conjugate();
        // Rows of toBox are the rows of the inverse rotation, each divided by the cell size on
        // that axis. This puts box coordinates in cells.
        Vector3d e0 = inv.transform(new Vector3d(1, 0, 0)), e1 = inv.transform(new Vector3d(0, 1, 0)), e2 = inv.transform(new Vector3d(0, 0, 1));
        double[] toBox = {
            e0.x / cx, e1.x / cx, e2.x / cx,
            e0.y / cy, e1.y / cy, e2.y / cy,
            e0.z / cz, e1.z / cz, e2.z / cz
        };
        // Sim position of lattice corner (0, 0, 0), which SandBox takes as its origin.
        Vector3d o = rot.transform(new Vector3d(-nx * 0.5 * cx, -ny * 0.5 * cy, -nz * 0.5 * cz)).add(pos);
        return new SandBox(nx, ny, nz, toBox, o.x, o.y, o.z, c -> solid[c], touch, owner);
    }

    /** Ground height below a point; NaN where there is none. */
    public interface Ground {
        double at(double x, double z, double y);
    }

    public void step(double dt, Ground ground) {
        if (dt <= 0) return;
        age += dt;
        // Age keeps running after landing or emptying, so sinceLanding grows, but motion stops.
        if (landed() || left == 0) return;
        vel.y -= GRAVITY * dt;
        // Exponential drag at rate 0.4 per second.
        vel.mul(Math.exp(-0.4 * dt));
        pos.fma(dt, vel);
        double wl = spin.length() * dt;
        if (wl > 1e-9) {
            // Rotates by |spin| * dt about the spin axis. Multiplying on the left applies the turn
            // in world axes.
            new Quaterniond().fromAxisAngleRad(spin.x / spin.length(), spin.y / spin.length(), spin.z / spin.length(), wl).mul(rot, rot);
            rot.normalize();
        }
        // Deepest penetration of any solid cube into the ground; the chunk is lifted out by that much.
        double worst = 0;
        // Each cube is treated as reaching r below its centre, half its largest cell size.
        double r = Math.max(cx, Math.max(cy, cz)) * 0.5;
        for (int i = 0; i < solid.length; i++) {
            if (!solid[i]) continue;
            cube(i, scratch);
            // Ground is probed half a unit above the cube centre; the argument order is x, z, y.
            double g = ground.at(scratch.x, scratch.z, scratch.y + 0.5);
            if (Double.isNaN(g)) continue;
            // For example, ground at 64, r = 0.1 and a centre at y = 64.05 give a penetration of
            // 0.05.
            worst = Math.max(worst, g + r - scratch.y);
        }
        grounded = worst > 0;
        if (grounded) {
            pos.y += worst;
            if (vel.y < 0) {
                // Rebounds at 0.2 of the impact speed. Rebounds slower than 0.6 are zeroed, so
                // small hops stop at once.
                vel.y = -vel.y * 0.2;
                if (vel.y < 0.6) vel.y = 0;
            }
            // Horizontal friction while grounded, clamped at 0 so a dt of 1/7 or more stops
            // sliding outright.
            double slow = Math.max(0, 1 - dt * 7);
            vel.x *= slow;
            vel.z *= slow;
            spin.mul(Math.max(0, 1 - dt * 6));
        }
        // Lands after resting long enough, or at the latest after the longest flight.
        still = grounded && vel.length() < REST_SPEED ? still + dt : 0;
        // Reaching MOST_FLIGHT lands the chunk even if it is still in the air.
        if (still >= REST_FOR || age >= MOST_FLIGHT) {
            landedAt = age;
            vel.zero();
            spin.zero();
        }
    }

    public boolean grounded() {
        return grounded;
    }
    private final Vector3d scratch = new Vector3d();
}
