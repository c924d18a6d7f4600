/*
 * Simulates a hanging cord as a chain of nodes: lay or string sets the starting shape, then step
 * runs once per tick to place the held ends, integrate the free nodes, shorten over-long links and
 * rest nodes on the floor. kick and shift push or carry the chain between steps. step reports the
 * first overstretched link, and upTo and from split the chain into two independent strands. drawn
 * blends the render snapshot with the live positions for smooth display.
 */
package dev.tomer.visceral.client.gore;

import javax.annotation.Nullable;

/**
 * A chain of point masses joined by links that may not grow past their
 * rest length, integrated with Verlet.
 *
 * Node 0 follows an anchor; the far end is either free, with its own
 * mass, or pinned to a target point. Gravity acts on the free nodes and
 * a floor callback keeps them above the ground.
 *
 * Positions are interleaved xyz in three arrays: live, previous tick, and
 * a render snapshot. {@link #step} copies the live positions into the
 * snapshot before integrating, so callers can lerp between the two at
 * their partial-tick fraction.
 */
public final class OrganStrand {
    /**
     * KEEP is the fraction of velocity kept each tick, so motion loses 1.5% per step; STIFF is the
     * share of a link's excess length removed per constraint pass.
     */
    static final double KEEP = 0.985, STIFF = 0.75;
    // Distance constraint passes per tick.
    static final int PASSES = 8;
    // Fraction of horizontal velocity removed on floor contact.
    static final double STICK = 0.85;

    public final int nodes;
    /**
     * Node i occupies indices 3i to 3i+2 of each array; velocity is implicit as p - q.
     */
    final double[] p, q, r; // live now, previous tick, render buffer
    /**
     * A link counts as torn once it exceeds rest * tear, e.g. 1.5 with rest 1 and tear 1.5.
     */
    public final double rest, tear;

    // Inverse mass of the last node when it is not pinned.
    double endInv;
    final double radius;   // node radius above the floor
    public boolean pinned; // far end is held at the step target
    // Highest downward speed the tip has struck the floor with.
    public double struck;
    /**
     * Whether the tip was resting on the floor at the end of the last
     * {@link #step}.
     */
    public boolean endDown;

    /** Strand of {@code segments} links; {@code weight > 0} sets the mass
     *  of the free end, otherwise it weighs as much as any node. */
    public OrganStrand(int segments, double rest, double tear, double weight, double radius) {
        // At least two nodes, so even zero or negative segments leave one link and nodes - 1 is
        // never zero.
        this.nodes = Math.max(2, segments + 1);
        this.p = new double[this.nodes * 3];
        this.q = new double[this.nodes * 3];
        this.r = new double[this.nodes * 3];
        this.rest = rest;
        this.tear = tear;
        // A heavier end has a smaller inverse mass and takes less of each correction: weight 2
        // gives 0.5, so in the last link the tip moves one third of the pull and its neighbour two
        // thirds.
        this.endInv = weight > 0 ? 1.0 / weight : 1.0;
        this.radius = radius;
    }

    /** Lay it out: anchor at {@code (x,y,z)}, hanging straight along
     *  {@code (dx,dy,dz)}. */
    public OrganStrand lay(double x, double y, double z, double dx, double dy, double dz) {
        // set writes p, q and r together, so every node starts at rest with no velocity.
        for (int i = 0; i < nodes; i++) {
            double s = rest * i * 0.9; // start slightly slack: it settles
            set(i, x + dx * s, y + dy * s, z + dz * s);
        }
        return this;
    }

    /**
     * Lay it out between two fixed points, sagging by half a rest length
     * at the middle, and pin the far end.
     */
    public OrganStrand string(double x0, double y0, double z0, double x1, double y1, double z1) {
        // Pinning also zeroes the end's inverse mass so that links never move it.
        pinned = true;
        endInv = 0;
        for (int i = 0; i < nodes; i++) {
            // t runs from 0 at the anchor to 1 at the far end; nodes >= 2 keeps the divisor
            // positive.
            double t = (double) i / (nodes - 1);
            // sin(t * pi) is 0 at both ends and 1 in the middle, so the drop peaks at rest * 0.5
            // halfway along.
            double sag = Math.sin(t * Math.PI) * rest * 0.5;
            set(i, x0 + (x1-x0)*t, y0 + (y1-y0)*t - sag, z0 + (z1-z0)*t);
        }
        return this;
    }

    /**
     * Writing all three buffers gives the node zero velocity and no render jump.
     */
    private void set(int i, double x, double y, double z) {
        double[] p = this.p, q = this.q;
        r[i*3]=x; q[i*3]=x; p[i*3]=x;
        r[i*3+1]=y; q[i*3+1]=y; p[i*3+1]=y;
        r[i*3+2]=z; q[i*3+2]=z; p[i*3+2]=z;
    }

    /**
     * Add velocity {@code (vx,vy,vz)} over {@code dt}, scaled by each
     * node's distance along the strand; the anchor and a pinned end are
     * left alone.
     */
    public void kick(double vx, double vy, double vz, double dt) {
        for (int i = 1; i < nodes; i++) {
            // A pinned end is the last node, so breaking here skips only that node.
            if (pinned && i == nodes - 1) break;
            // The push grows linearly from the anchor: with 5 nodes, node 2 gets half the velocity
            // and the tip all of it.
            double w = (double) i / (nodes - 1);
            // Lowering q rather than raising p adds v * dt * w to the implied velocity p - q
            // without moving the node this tick.
            q[i*3] -= vx * dt * w; q[i*3+1] -= vy * dt * w; q[i*3+2] -= vz * dt * w;
        }
    }

    /** Move every node, including its previous and render positions, so
     *  the strand is carried without gaining velocity. */
    public void shift(double dx, double dy, double dz) {
        // Moving p, q and r by the same amount leaves p - q and the render interpolation
        // unchanged.
        for (int i = 0; i < nodes; i++) {
            p[i*3]+=dx; q[i*3]+=dx; r[i*3]+=dx;
            p[i*3+1]+=dy; q[i*3+1]+=dy; r[i*3+1]+=dy;
            p[i*3+2]+=dz; q[i*3+2]+=dz; r[i*3+2]+=dz;
        }
    }

    /**
     * One tick: hold node 0 at {@code (ax,ay,az)}, hold a pinned end at
     * {@code (tx,ty,tz)}, integrate, solve links and floor. Returns the
     * first link stretched past {@code rest * tear}, or -1.
     */
    public int step(double dt, double ax, double ay, double az, double tx, double ty, double tz, double gravity, Floor floor) {
        // Snapshot first, so r holds last tick's positions and drawn can interpolate toward this
        // tick's.
        System.arraycopy(p, 0, r, 0, p.length);
        int f = nodes - 1;
        // Held nodes move without touching the render snapshot.
        q[0]=ax; p[0]=ax;
        q[1]=ay; p[1]=ay;
        q[2]=az; p[2]=az;
        if (pinned) {
            q[f*3]=tx; p[f*3]=tx;
            q[f*3+1]=ty; p[f*3+1]=ty;
            q[f*3+2]=tz; p[f*3+2]=tz;
        }
        // last is the highest free node; a pinned end is left out of integration and floor
        // handling.
        int last = pinned ? f - 1 : f;
        // Gravity enters as a position offset of g * dt^2 on y, the Verlet form of a constant
        // downward acceleration.
        double acc = gravity * dt * dt;
        for (int i = 1; i <= last; i++) {
            int o = i*3;
            // Verlet update: q takes the old position, then the damped velocity (p - q) * KEEP is
            // added to p.
            for (int a = 0; a < 3; a++) { double v = (p[o+a]-q[o+a])*KEEP; q[o+a]=p[o+a]; p[o+a]+=v; }
            p[o+1] -= acc;
        }
        // Repeated passes let a correction made at one link spread along the whole chain.
        for (int pass = 0; pass < PASSES; pass++) {
            // inv gives zero for held nodes, so links never move the anchor or a pinned end.
            for (int i = 0; i < f; i++) link(i, inv(i), inv(i + 1));
        }
        // Floor after the length constraints settle; held nodes are skipped.
        for (int i = 1; i <= last; i++) ground(i, dt, floor, i == f);
        // Checked after the floor step, so stretch caused by floor projection also counts; the
        // lowest such link index is returned.
        for (int i = 0; i < f; i++) if (length(i) > rest * tear) return i;
        return -1;
    }

    /**
     * Inverse mass: 0 for the anchor and a pinned end, endInv for a free tip, 1 for every other
     * node.
     */
    private double inv(int i) { return (i == 0 || (pinned && i == nodes - 1)) ? 0.0 : (i == nodes - 1 ? endInv : 1.0); }

    private void link(int i, double wa, double wb) {
        // With both ends held nothing can move, and the division below would be by zero.
        if (wa + wb <= 0) return;
        int a = i*3, b = a+3;
        double dx = p[b]-p[a], dy = p[b+1]-p[a+1], dz = p[b+2]-p[a+2];
        double len = Math.sqrt(dx*dx + dy*dy + dz*dz);
        // Links only pull, never push: a link at or under rest length is slack and left alone; the
        // 1e-9 guard also keeps len out of a zero division.
        if (len <= rest || len < 1e-9) return;
        // Each pass removes STIFF (75%) of the excess, shared by inverse mass. E.g. rest 1, len
        // 1.5, both weights 1: k = 0.125, each node moves 0.1875 toward the other, closing 0.375
        // of the 0.5 excess.
        double k = ((len - rest) / len) * STIFF / (wa + wb);
        p[a]+=dx*k*wa; p[a+1]+=dy*k*wa; p[a+2]+=dz*k*wa;
        p[b]-=dx*k*wb; p[b+1]-=dy*k*wb; p[b+2]-=dz*k*wb;
    }

    private void ground(int i, double dt, Floor up, boolean tip) {
        int o = i * 3;
        // The callback is asked at the node's current position; NaN means there is no floor there.
        double top = up.top(p[o], p[o + 1], p[o + 2]);
        // The node is at least radius above the floor, so there is no contact; an airborne tip
        // clears endDown.
        if (Double.isNaN(top) || p[o + 1] - radius >= top) {
            if (tip) endDown = false;
            return;
        }
        // The tip's fall speed before the projection flattens q; keep the
        // hardest one.
        if (tip) {
            // With y up, q.y - p.y is the drop over this tick, so a falling tip gives a positive
            // speed; step only ever raises struck.
            double down = (q[o + 1] - p[o + 1]) / dt;
            struck = Math.max(struck, down);
            endDown = true;
        }
        // Project onto the surface and set q.y to match, removing all vertical velocity.
        p[o + 1] = top + radius;
        q[o + 1] = p[o + 1];
        // Floor friction: keep only part of the horizontal velocity.
        q[o] = p[o] - (p[o] - q[o]) * (1 - STICK);
        // The same applies on z: a horizontal speed of 1 per tick drops to 0.15.
        q[o + 2] = p[o + 2] - (p[o + 2] - q[o + 2]) * (1 - STICK);
    }

    /** The floor height at {@code (x,y,z)}, or NaN where there is none. */
    public interface Floor { double top(double x, double y, double z); }

    /**
     * Current length of link i, the distance between nodes i and i+1; valid for i from 0 to nodes
     * - 2.
     */
    public double length(int i) {
        int a=i*3, b=a+3;
        double dx=p[b]-p[a], dy=p[b+1]-p[a+1], dz=p[b+2]-p[a+2];
        return Math.sqrt(dx*dx+dy*dy+dz*dz);
    }

    /** Interpolate the position of point {@code k} at {@code alpha}
     *  between the render snapshot and the live position. */
    public void drawn(int k, double alpha, double[] into, int at) {
        int o = k*3;
        // alpha 0 gives the snapshot from the start of the last step, and 1 gives the live
        // position.
        for (int a=0; a<3; a++) into[at+a] = r[o+a] + (p[o+a]-r[o+a])*alpha;
    }

    /** Live position of point {@code k}. */
    public double x(int k) { return p[k*3]; }
    public double y(int k) { return p[k*3+1]; }
    public double z(int k) { return p[k*3+2]; }

    /** Velocity of point {@code k} on axis {@code a} (0=x..2=z) over the
     *  last step of length {@code dt}. */
    public double speed(int k, int a, double dt) {
        // The raw difference p - q, without the KEEP damping that the next step applies.
        return (p[k*3+a] - q[k*3+a]) / dt;
    }

    /** Points {@code [0, k]} as a strand of their own, or null if
     *  {@code k < 1}. */
    @Nullable
    public OrganStrand upTo(int k) {
        if (k < 1) return null;
        // k links means k + 1 nodes, copied from the front; weight 0 gives a free tip of unit
        // mass, and pinned, struck and endDown start cleared.
        OrganStrand a = new OrganStrand(k, rest, tear, 0, radius);
        System.arraycopy(p, 0, a.p, 0, a.nodes * 3);
        System.arraycopy(q, 0, a.q, 0, a.nodes * 3);
        System.arraycopy(r, 0, a.r, 0, a.nodes * 3);
        return a;
    }

    /** Points {@code [k, end]} as a strand of their own, reversed so this
     *  strand's tip becomes its point 0. Null if fewer than two points
     *  remain. */
    @Nullable
    public OrganStrand from(int k) {
        // Counts the nodes from k to the end. Together, upTo(i) and from(i + 1) hold each node
        // exactly once, the two halves on either side of link i.
        int n = nodes - k;
        if (n < 2) return null;
        OrganStrand b = new OrganStrand(n - 1, rest, tear, 0, radius);
        for (int i = 0; i < n; i++) {
            // The source walks backward from the tip while the destination walks forward, which
            // reverses the order: with 5 nodes and k = 2 the new strand holds nodes 4, 3, 2.
            int s = (nodes - 1 - i) * 3, d = i * 3;
            System.arraycopy(p, s, b.p, d, 3);
            System.arraycopy(q, s, b.q, d, 3);
            System.arraycopy(r, s, b.r, d, 3);
        }
        return b;
    }
}
