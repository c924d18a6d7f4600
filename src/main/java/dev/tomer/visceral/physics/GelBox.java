/*
 * Couples a rigid box to a gel lattice in both directions. carry pushes the box's velocity change
 * since the last handoff, and its spin, into the lattice. sync copies the lattice's pose and
 * velocity back onto the box, and enter clips a ray against the lattice's padded rest box in the
 * lattice's rotated frame. The caller keeps one synced vector per pair and passes it to both carry
 * and sync, so each velocity change is delivered once.
 */
package dev.tomer.visceral.physics;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * A rigid box sharing its place with a gel lattice: carries the box's impacts into the gel, tests
 * rays against the gel's rest box, and drives the box from the gel's state.
 *
 * <p>Stateless; the caller threads its own running {@code synced} velocity through.</p>
 */
public final class GelBox {

    /** Smallest velocity change passed on to the gel. */
    static final double MIN_KICK = 0.05;
    /** Smallest angular velocity passed on to the gel. */
    static final double MIN_SPIN = 0.01;

    private GelBox() {}

    /**
     * Carry the box's accrued velocity change and spin into the gel. Returns true if it injected
     * anything. The box's angular velocity is zeroed afterwards.
     *
     * <p>The velocity difference is taken against what was already delivered ({@code synced}).</p>
     */
    public static boolean carry(RigidBody box, Vector3d synced, GelLattice g) {
        boolean injected = false;
        // dv is the velocity the box gained since synced was last set, by either a carry or a
        // sync.
        Vector3d dv = new Vector3d(box.vel).sub(synced);
        // A change at or below 0.05 (for example 0.04) is not passed on, and synced is left
        // unchanged, so small changes add up across calls until they exceed the threshold.
        if (dv.lengthSquared() > MIN_KICK * MIN_KICK && dv.isFinite()) {
            g.addVelocity(dv.x, dv.y, dv.z);
            synced.set(box.vel);
            injected = true;
        }
        Vector3d w = box.angVel;
        if (w.lengthSquared() > MIN_SPIN * MIN_SPIN && w.isFinite()) {
            Vector3d c = g.centre;
            // Adds the rigid-rotation velocity w × r about the lattice centre to every node, so
            // the gel turns as the box was spinning.
            for (int i = 0; i < g.n; i++) {
                double rx = g.x[i] - c.x, ry = g.y[i] - c.y, rz = g.z[i] - c.z;
                g.vx[i] += w.y * rz - w.z * ry;
                g.vy[i] += w.z * rx - w.x * rz;
                g.vz[i] += w.x * ry - w.y * rx;
            }
            g.wake();
            injected = true;
        }
        // Spin is cleared even when it was below MIN_SPIN, so unlike velocity, small spins are
        // dropped rather than added up.
        box.angVel.zero();
        return injected;
    }

    /**
     * Distance along {@code dir} (in 0..rate) at which a ray from {@code pos} enters the gel's rest
     * box, padded by {@code eps} and turned with the gel; -1 if it misses within that range.
     */
    public static double enter(GelLattice g, Vector3d pos, Vector3d dir, double rate, double eps) {
        double[] r = g.restBounds();
        Vector3d rc = g.restCentre(new Vector3d());
        Quaterniond back = new Quaterniond(g.rotation).conjugate();
        // Offset of the rest box's middle from the rest centre, so the test works about the box's
        // own middle.
        Vector3d mid = new Vector3d((r[0] + r[3]) * 0.5, (r[1] + r[4]) * 0.5, (r[2] + r[5]) * 0.5)
                .sub(rc);
        // Moves the ray origin into the lattice's unrotated frame about its centre, then relative
        // to the box middle. The direction only needs the rotation.
        Vector3d o = back.transform(new Vector3d(pos).sub(g.centre)).sub(mid);
        Vector3d d = back.transform(new Vector3d(dir));
        // Padded half extents of the rest box.
        double[] half = {
                (r[3] - r[0]) * 0.5 + eps, (r[4] - r[1]) * 0.5 + eps, (r[5] - r[2]) * 0.5 + eps};
        double[] oa = {o.x, o.y, o.z}, da = {d.x, d.y, d.z};
        // Slab test clipped to [0, rate]: a ray that starts inside the box returns 0, and the
        // result is measured in multiples of dir, since rotating dir keeps its length.
        double tenter = 0.0, texit = rate;
        for (int a = 0; a < 3; a++) {
            // A ray parallel to this axis can only hit if its origin already lies within this
            // slab.
            if (Math.abs(da[a]) < 1e-12) {
                if (Math.abs(oa[a]) > half[a]) return -1;
                continue;
            }
            // Example: half 1, origin −3, direction 1 gives t1 = 2 and t2 = 4, so the ray enters
            // this slab at 2.
            double t1 = (-half[a] - oa[a]) / da[a];
            double t2 = (half[a] - oa[a]) / da[a];
            tenter = Math.max(tenter, Math.min(t1, t2));
            texit = Math.min(texit, Math.max(t1, t2));
            // Once the latest entry passes the earliest exit, no overlap of the slabs is left
            // within range.
            if (tenter > texit) return -1;
        }
        return tenter;
    }

    /**
     * Drive the box from the gel's state: position from {@code pos}, rotation and velocity from the
     * gel, kinematic pose set to match, spin cleared.
     *
     * @param synced the running synced velocity, updated in place so the next {@link #carry} does
     *               not re-inject it
     */
    public static void sync(RigidBody box, GelLattice g, Vector3d pos, Vector3d synced) {
        box.pos.set(pos);
        box.rot.set(g.rotation);
        // The kinematic pose copies the pose just set, so both describe the same place.
        box.kinPos.set(box.pos);
        box.kinRot.set(box.rot);
        g.velocity(box.vel);
        box.angVel.zero();
        // synced matches the new box velocity, so the next carry sees no difference unless the box
        // is pushed again.
        synced.set(box.vel);
    }
}
