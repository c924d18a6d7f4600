/*
 * Keeps particles out of the solid cells of a box-shaped voxel lattice. The constructor stores the
 * sim-to-box map and its inverse, and fills the inherited sim-space bounds. Each push maps one
 * particle into box cell units and makes up to three passes. Every pass applies the single deepest
 * escape to both a local copy of the position and the sim particle, through nudge. Cells are
 * queried through Solid on every test, so the lattice can change between calls. Reports go through
 * a per-cell step stamp, so Touch fires once per cell per step.
 */
package dev.tomer.visceral.client.gore;

import java.util.Arrays;

/**
 * A voxel lattice obstacle placed in sim space by a linear map and an origin. Particles overlapping a solid cell are
 * pushed out through a free face, and the cell they were pushed out of is reported through {@link Touch}.
 */
public final class SandBox extends SandSim.Obstacle {

    /**
     * Called with the box-local cell a particle was pushed out of, at most once per cell per sim step. {@code impact}
     * is the sim's step length.
     */
    public interface Touch {
        void touched(SandBox chunk, int cell, SandSim sim, int particle, double impact);
    }

    /** Whether the body has matter in this cell of its own lattice. */
    public interface Solid {
        boolean at(int c);
    }

    /**
     * Lattice size in cells; flat indices from cell() run from 0 to nx*ny*nz - 1.
     */
    public final int nx, ny, nz;
    /** Sim-to-box, row-major, then its inverse. */
    final double[] lin = new double[9];
    final double[] inv = new double[9];
    final double ox, oy, oz;
    private final Solid solid;
    private final Touch touch;
    /** Who owns it. */
    public final Object tag;

    private long[] stamp;

    /**
     * toBox is copied into lin, so later writes to the caller's array do not move the box.
     */
    public SandBox(int nx, int ny, int nz, double[] toBox, double ox, double oy, double oz, Solid solid, Touch touch, Object tag) {
        this.nx = nx;
        this.ny = ny;
        this.nz = nz;
        System.arraycopy(toBox, 0, lin, 0, 9);
        this.ox = ox;
        this.oy = oy;
        this.oz = oz;
        this.solid = solid;
        this.touch = touch;
        this.tag = tag;
        invert(lin, inv);
        // The box's bounds in sim space, taken over all eight corners because the box may be rotated.
        minX = minY = minZ = Double.MAX_VALUE;
        double mx = -Double.MAX_VALUE, my = mx, mz = mx;
        for (int c = 0; c < 8; c++) {
            // Bits 0, 1 and 2 of c pick the far side on x, y and z; for example c = 5 gives box
            // corner (nx, 0, nz).
            double bx = (c & 1) == 0 ? 0 : nx, by = (c & 2) == 0 ? 0 : ny, bz = (c & 4) == 0 ? 0 : nz;
            // Box to sim is the origin plus inv times the box coordinate, so (ox, oy, oz) is the
            // sim position of box corner (0, 0, 0).
            double wx = ox + inv[0] * bx + inv[1] * by + inv[2] * bz;
            double wy = oy + inv[3] * bx + inv[4] * by + inv[5] * bz;
            double wz = oz + inv[6] * bx + inv[7] * by + inv[8] * bz;
            minX = Math.min(minX, wx);
            minY = Math.min(minY, wy);
            minZ = Math.min(minZ, wz);
            mx = Math.max(mx, wx);
            my = Math.max(my, wy);
            mz = Math.max(mz, wz);
        }
        maxX = mx;
        maxY = my;
        maxZ = mz;
    }

    /** 3x3 inverse, row-major. */
    static void invert(double[] m, double[] out) {
        double a = m[0], b = m[1], c = m[2], d = m[3], e = m[4], f = m[5], g = m[6], h = m[7], i = m[8];
        // Determinant by cofactor expansion along the first row.
        double det = a * (e * i - f * h) - b * (d * i - f * g) + c * (d * h - e * g);
        // Near-singular: leave the inverse zeroed rather than produce huge values.
        if (Math.abs(det) < 1e-18) {
            Arrays.fill(out, 0);
            return;
        }
        det = 1.0 / det;
        // Each entry is a cofactor of the transposed matrix (the adjugate) times 1/det.
        out[0] = (e * i - f * h) * det;
        out[1] = (c * h - b * i) * det;
        out[2] = (b * f - c * e) * det;
        out[3] = (f * g - d * i) * det;
        out[4] = (a * i - c * g) * det;
        out[5] = (c * d - a * f) * det;
        out[6] = (d * h - e * g) * det;
        out[7] = (b * g - a * h) * det;
        out[8] = (a * e - b * d) * det;
    }

    /** Flat index of a cell. */
    public int cell(int x, int y, int z) {
        // z varies fastest; with nx = ny = nz = 4, cell(1, 2, 3) = (1*4 + 2)*4 + 3 = 27.
        return (x * ny + y) * nz + z;
    }

    /** Centre of a cell in sim space. */
    public void centre(int x, int y, int z, double[] out) {
        // Adds half a cell on each axis, then maps box to sim the same way as the constructor's
        // corners.
        double bx = x + 0.5, by = y + 0.5, bz = z + 0.5;
        out[0] = ox + inv[0] * bx + inv[1] * by + inv[2] * bz;
        out[1] = oy + inv[3] * bx + inv[4] * by + inv[5] * bz;
        out[2] = oz + inv[6] * bx + inv[7] * by + inv[8] * bz;
    }

    @Override
    public boolean push(SandSim sim, int i) {
        // Offset from the origin, then lin, gives the position in cell units, where cell (x, y, z)
        // spans [x, x+1) on each axis.
        double bx = sim.x[i] - ox, by = sim.y[i] - oy, bz = sim.z[i] - oz;
        double px = lin[0] * bx + lin[1] * by + lin[2] * bz;
        double py = lin[3] * bx + lin[4] * by + lin[5] * bz;
        double pz = lin[6] * bx + lin[7] * by + lin[8] * bz;
        double h = sim.half[i];
        // The particle's half-extent along each box axis, shaved slightly below the full size.
        double rx = h * Math.sqrt(lin[0] * lin[0] + lin[1] * lin[1] + lin[2] * lin[2]) * 0.96;
        double ry = h * Math.sqrt(lin[3] * lin[3] + lin[4] * lin[4] + lin[5] * lin[5]) * 0.96;
        double rz = h * Math.sqrt(lin[6] * lin[6] + lin[7] * lin[7] + lin[8] * lin[8]) * 0.96;

        boolean any = false;
        // At most three passes, one escape each, because a push can leave the particle overlapping
        // another cell. Any overlap left after the third pass stays until the next call.
        for (int it = 0; it < 3; it++) {
            // Range of cells the particle's extent covers, clipped to the lattice.
            int x0 = Math.max(0, (int) Math.floor(px - rx)), x1 = Math.min(nx - 1, (int) Math.floor(px + rx));
            int y0 = Math.max(0, (int) Math.floor(py - ry)), y1 = Math.min(ny - 1, (int) Math.floor(py + ry));
            int z0 = Math.max(0, (int) Math.floor(pz - rz)), z1 = Math.min(nz - 1, (int) Math.floor(pz + rz));
            // An empty range means the particle lies wholly outside the lattice on some axis.
            if (x0 > x1 || y0 > y1 || z0 > z1) break;

            // For each overlapped solid cell, the shallowest escape through a face whose neighbour
            // is not solid; the deepest of those over all cells is applied this pass.
            double bestD = 0;
            int bestA = -1;
            double bestV = 0;
            int bestC = -1;
            for (int xz = x0; xz <= x1; xz++)
                for (int yz = y0; yz <= y1; yz++)
                    for (int zz = z0; zz <= z1; zz++) {
                        int c = cell(xz, yz, zz);
                        if (!solid.at(c)) continue;
                        // Overlap depth on each axis between the particle interval [p - r, p + r]
                        // and the cell [x, x + 1], taken from whichever side is shallower.
                        double ox1 = Math.min(px + rx - xz, xz + 1 - (px - rx));
                        double oy1 = Math.min(py + ry - yz, yz + 1 - (py - ry));
                        double oz1 = Math.min(pz + rz - zz, zz + 1 - (pz - rz));
                        // An overlap of 1e-6 or less counts as touching, not overlapping, so the
                        // cell is skipped.
                        if (ox1 <= 1e-6 || oy1 <= 1e-6 || oz1 <= 1e-6) continue;
                        double d = Double.MAX_VALUE;
                        int a = -1;
                        double v = 0;
                        // Faces are tried in the order -x, +x, -y, +y, -z, +z. The strict < keeps
                        // the earlier face on a tie. A low face moves the particle by -d, a high
                        // face by +d.
                        if (!solidAt(xz - 1, yz, zz) && px + rx - xz < d) {
                            d = px + rx - xz;
                            a = 0;
                            v = -d;
                        }
                        if (!solidAt(xz + 1, yz, zz) && xz + 1 - (px - rx) < d) {
                            d = xz + 1 - (px - rx);
                            a = 0;
                            v = d;
                        }
                        if (!solidAt(xz, yz - 1, zz) && py + ry - yz < d) {
                            d = py + ry - yz;
                            a = 1;
                            v = -d;
                        }
                        if (!solidAt(xz, yz + 1, zz) && yz + 1 - (py - ry) < d) {
                            d = yz + 1 - (py - ry);
                            a = 1;
                            v = d;
                        }
                        if (!solidAt(xz, yz, zz - 1) && pz + rz - zz < d) {
                            d = pz + rz - zz;
                            a = 2;
                            v = -d;
                        }
                        if (!solidAt(xz, yz, zz + 1) && zz + 1 - (pz - rz) < d) {
                            d = zz + 1 - (pz - rz);
                            a = 2;
                            v = d;
                        }
                        // Fallback for a cell with no free face. For example, ny = 8 and py - ry =
                        // 3 give v = 5.001 cells upward.
                        if (a < 0) {
                            a = 1;
                            // No free face: lift the particle above the top of the box.
                            v = ny - (py - ry) + 0.001;
                            d = v;
                        }
                        // Every cell that passed the overlap test has d > 0, so it can win here;
                        // bestA stays -1 only when no overlapped solid cell exists.
                        if (d > bestD) {
                            bestD = d;
                            bestA = a;
                            bestV = v;
                            bestC = c;
                        }
                    }
            // Nothing overlaps any more.
            if (bestA < 0) break;

            any = true;
            // Reports the winning cell of this pass, so one call can report up to three different
            // cells.
            report(bestC, sim, i);
            // A breath past exact, so the next pass cannot find the same face alive.
            double eps = Math.signum(bestV) * 1e-4;
            // Only the chosen axis moves.
            double exm = bestA == 0 ? bestV + eps : 0, eym = bestA == 1 ? bestV + eps : 0, ezm = bestA == 2 ? bestV + eps : 0;
            px += exm;
            py += eym;
            pz += ezm;
            // The box-space shift mapped back to sim space.
            sim.nudge(i,
                inv[0] * exm + inv[1] * eym + inv[2] * ezm,
                inv[3] * exm + inv[4] * eym + inv[5] * ezm,
                inv[6] * exm + inv[7] * eym + inv[8] * ezm);
        }
        // True if at least one pass moved the particle.
        return any;
    }

    private boolean solidAt(int x, int y, int z) {
        // Cells outside the lattice count as empty, so every boundary cell has a free face on its
        // outer side.
        return x >= 0 && y >= 0 && z >= 0 && x < nx && y < ny && z < nz && solid.at(cell(x, y, z));
    }

    /** Report each solid cell at most once per sim step. */
    private void report(int c, SandSim sim, int i) {
        // With no Touch, the stamp array is never allocated.
        if (touch == null) return;
        if (stamp == null) {
            // One stamp per cell, allocated on the first report. It is filled with -1 so that no
            // cell starts stamped with a step count of zero or more.
            stamp = new long[nx * ny * nz];
            Arrays.fill(stamp, -1);
        }
        // Already reported during this sim step.
        if (stamp[c] == sim.steps) return;
        stamp[c] = sim.steps;
        touch.touched(this, c, sim, i, sim.stepLength);
    }
}
