/*
 * Simulates a cloud of up to CAP grains kept in parallel per-index arrays. Each grain is in one of
 * three modes: POWER grains are dragged along delayed samples of the power's trail, FREE grains
 * only fall and collide, and HOME grains spring towards their own target point. The caller sets
 * now and the power's state, then calls step, which turns real time into at most three fixed
 * substeps. Each substep integrates velocities, then repeatedly resolves grain overlaps from a
 * grid-built pair list, obstacle pushes and block boxes, and finally rebuilds velocities from the
 * corrected positions. Grains that stay supported and slow fall asleep until speed, pressure, a
 * jolt of the carrying frame or a periodic probe wakes them.
 */
package dev.tomer.visceral.client.gore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SandSim {
    /**
     * Values stored in mode. HOME grains are left out of pair lists, obstacle candidates and block
     * collision, so they pass through everything while springing to tx, ty, tz.
     */
    public static final byte POWER = 0, FREE = 1, HOME = 2;

    public static final double GRAVITY = 16;
    /**
     * Base substep of 1/60 s. step doubles or quadruples it at coarser levels of detail and runs
     * at most MOST_STEPS substeps per call.
     */
    public static final double STEP = 1.0 / 60.0;
    public static final int MOST_STEPS = 3;
    public static final int ITERATIONS = 5;
    /**
     * Contact distance factor: pairs are separated until their centres are (half[i] + half[j]) *
     * SPACING apart, so touching grains still overlap by 4 per cent of their summed half-sizes.
     */
    public static final double SPACING = 0.96;

    public static final double DAMPING = 1.6;
    public static final double FRICTION_REST = 24;
    public static final double FRICTION_SLIDE = 1.5;

    public static final double PULL = 75;
    public static final double PULL_DAMP = 11;
    public static final double MOUND_PULL = 9;
    public static final double SLACK = 0.5;
    public static final double REST_SPEED = 0.3;
    public static final double MOST_GROUND_PULL = 30;
    public static final double LIFT = 55;
    public static final double LIFT_BEARS = 0.85;
    public static final double CLIMB = 40;
    public static final double MOST_PULL = 170;
    public static final double MAX_SPEED = 24;
    public static final double HOME_K = 240;
    public static final double HOME_ZETA = 0.9;

    /**
     * Hard limit on grain count; add returns -1 once n reaches it.
     */
    public static final int CAP = 4096;
    public static final double CENTRE_K = 8;
    public static final double MOST_CENTRE = 4;

    public static final double SETTLE_AFTER = 1.5;
    public static final double SLEEP_SPEED = 0.06;
    public static final int SLEEP_STEPS = 18;
    static final double WAKE_SPEED = 0.25;
    static final double WAKE_PRESS = 0.35;
    static final double IN_MOUND = 1.35;
    public static final double FLOW_LAG = 0.65;
    public static final double BODY_LAG = 0.10;
    public static final double TAIL_POWER = 1.6;
    public static final double TAIL_NARROW = 0.85;
    public static final double FLOW_SLACK = 0.12;

    public static final double BODY_SHARE = 0.55;

    static final double FRAME_JOLT = 0.6;

    static final double SLEEP_PRESS = 0.12;
    static final int PROBE_STEPS = 64;
    static final double STICK = 0.7;
    static final double SLIDE = 0.45;
    static final double POP = 1.0;
    static final double POP_UP = 0.3;
    static final double UP_PREFERENCE = 0.6;
    static final double DOWN_COST = 1.6;

    static final double EPS = 1e-4;

    /**
     * State of the driver that POWER grains follow; substep reads it fresh every time, so the
     * caller may change it between steps.
     */
    public static final class Power {
        public final SandTrail trail = new SandTrail();
        public boolean on;
        /**
         * Blend from ground behaviour (0) to air behaviour (1), clamped to that range where read;
         * at 0.5 or more the ground-only branches (centring, carrying, mound resting, capped
         * springs) switch off.
         */
        public double air;
        /**
         * Radius of the mound around the sampled trail point; each grain's own target distance is
         * coneShare(reach) times this, shrunk by (1 - air).
         */
        public double radius = 0.5;
        /**
         * Longest trail delays, in seconds, for the tail grains on the ground and in the air; tau
         * and sampleTrail blend them by air.
         */
        public double groundLag = 0.65;
        public double airLag = 0.6;
        /**
         * Height above the sampled trail point that airborne grains are sprung towards.
         */
        public double lift = 0.3;
    }

    /**
     * Trail samples taken per substep, spread evenly from now back to lagMax seconds earlier;
     * index 0 is the present.
     */
    static final int LAG_POINTS = 48;
    static final double PAIR_MARGIN = 0.3;
    /**
     * Cell limit for the dense broad-phase grid; above it listPairs falls back to hashed buckets.
     */
    static final int MOST_CELLS = 1 << 17;
    /**
     * Cell limit for the per-step block-box cache; a wider cloud reads blocks directly every time.
     */
    static final int MOST_GRID = 24 * 24 * 24;

    /**
     * Shape the grains collide with besides blocks; the min and max bounds feed around, which
     * rejects grains cheaply before push is called.
     */
    public static abstract class Obstacle {
        public double minX, minY, minZ, maxX, maxY, maxZ;

        /**
         * Receives the simulation and a grain index. nudge is the method here that moves one grain
         * while keeping its sleep and support flags consistent.
         */
        public abstract boolean push(SandSim sim, int i);


        /**
         * Strict overlap test between these bounds and a cube of half-size r centred on the point;
         * boxes that only touch do not count.
         */
        boolean around(double cx, double cy, double cz, double r) {
            return cx + r > minX && cx - r < maxX && cy + r > minY && cy - r < maxY
                    && cz + r > minZ && cz - r < maxZ;
        }
    }

    /**
     * Set of obstacles tested together. gatherCandidates checks grains only against the group's
     * combined bounds, so those must cover every part.
     */
    public static final class Group {
        public final List<Obstacle> parts = new ArrayList<>();
        public double minX, minY, minZ, maxX, maxY, maxZ;


        /**
         * Must be run again after parts or their bounds change. With no parts the bounds stay
         * inverted (min at MAX_VALUE, max at -MAX_VALUE), so no grain ever matches the group.
         */
        public void fit() {
            minX = minY = minZ = Double.MAX_VALUE;
            maxX = maxY = maxZ = -Double.MAX_VALUE;
            for (Obstacle o : parts) {
                minX = Math.min(minX, o.minX);
                minY = Math.min(minY, o.minY);
                minZ = Math.min(minZ, o.minZ);
                maxX = Math.max(maxX, o.maxX);
                maxY = Math.max(maxY, o.maxY);
                maxZ = Math.max(maxZ, o.maxZ);
            }
        }
    }

    public final Power power = new Power();

    /**
     * Terrain source. boxes(bx, by, bz) yields packed boxes, six doubles each, read as min x, y, z
     * then max x, y, z.
     */
    public SandTerrain.Blocks blocks = SandTerrain.EMPTY;

    /**
     * Obstacle groups. An empty list skips candidate gathering, and a non-empty one keeps the
     * contact phase running even when every grain sleeps.
     */
    public List<Group> obstacles = List.of();

    public int owner = -1;

    /**
     * Current time, set by the caller before step. step only stamps substeps backwards from it and
     * puts it back afterwards; it never advances it.
     */
    public double now;
    /**
     * Counts substeps; together with the grain index it staggers the periodic wake probes of
     * sleeping grains.
     */
    public long steps;

    public double stepLength = STEP;
    public int n;
    /**
     * Grain centres and velocities; only indices below n are live, the rest is spare capacity from
     * grow.
     */
    public double[] x = new double[0], y = new double[0], z = new double[0];
    public double[] vx = new double[0], vy = new double[0], vz = new double[0];
    /**
     * Positions at the start of the current substep. Pair friction and the end-of-substep velocity
     * rebuild measure movement against them.
     */
    double[] px = new double[0], py = new double[0], pz = new double[0];
    /**
     * Last position found clear of blocks. It is NaN until the first full block check succeeds,
     * and collideBlocks falls back to it when a grain is stuck.
     */
    double[] lx = new double[0], ly = new double[0], lz = new double[0];
    /**
     * Target points that HOME grains spring towards.
     */
    public double[] tx = new double[0], ty = new double[0], tz = new double[0];
    /**
     * Half-size of each grain, used as a cube half-extent against blocks and obstacles and as a
     * radius in pair contacts.
     */
    public float[] half = new float[0];
    /**
     * Per-grain values in [0, 1] fixed at spawn: lag picks the trail delay (body below BODY_SHARE,
     * tail above) and reach picks the distance from the trail point.
     */
    public float[] lag = new float[0];
    public float[] reach = new float[0];
    public byte[] mode = new byte[0];
    public boolean[] supported = new boolean[0];
    public boolean[] buried = new boolean[0];
    public boolean[] asleep = new boolean[0];
    /**
     * Consecutive quiet substeps; reaching SLEEP_STEPS puts the grain to sleep.
     */
    private short[] still = new short[0];
    /**
     * Set when the last upward push came from a block; such grains take only 15 per cent of a pair
     * correction, so piles resting on the ground move less.
     */
    private boolean[] onBlock = new boolean[0];
    /**
     * Orientation quaternions, four floats per grain as x, y, z, w.
     */
    public float[] rot = new float[0];
    public int[] rgb = new int[0];
    public int[] own = new int[0];
    public float[] skin = new float[0], wet = new float[0], bruise = new float[0];
    public float[] scorch = new float[0], glaze = new float[0];
    public double[] timer = new double[0];
    public Object[] tag = new Object[0];

    /**
     * Grows every per-grain array, scratch ones included, to one common capacity. Example: an
     * empty simulation grows to 64 slots, then 96, then 144; rot always holds four entries per
     * slot.
     */
    private void grow(int need) {
        if (need <= x.length) return;
        int cap = Math.max(need, Math.max(64, x.length * 3 / 2));
        x = Arrays.copyOf(x, cap);
        y = Arrays.copyOf(y, cap);
        z = Arrays.copyOf(z, cap);
        vx = Arrays.copyOf(vx, cap);
        vy = Arrays.copyOf(vy, cap);
        vz = Arrays.copyOf(vz, cap);
        px = Arrays.copyOf(px, cap);
        py = Arrays.copyOf(py, cap);
        pz = Arrays.copyOf(pz, cap);
        lx = Arrays.copyOf(lx, cap);
        ly = Arrays.copyOf(ly, cap);
        lz = Arrays.copyOf(lz, cap);
        tx = Arrays.copyOf(tx, cap);
        ty = Arrays.copyOf(ty, cap);
        tz = Arrays.copyOf(tz, cap);
        half = Arrays.copyOf(half, cap);
        lag = Arrays.copyOf(lag, cap);
        reach = Arrays.copyOf(reach, cap);
        mode = Arrays.copyOf(mode, cap);
        supported = Arrays.copyOf(supported, cap);
        buried = Arrays.copyOf(buried, cap);
        asleep = Arrays.copyOf(asleep, cap);
        still = Arrays.copyOf(still, cap);
        pulled = Arrays.copyOf(pulled, cap);
        press = Arrays.copyOf(press, cap);
        clear = Arrays.copyOf(clear, cap);
        near = Arrays.copyOf(near, cap);
        onBlock = Arrays.copyOf(onBlock, cap);
        rot = Arrays.copyOf(rot, cap * 4);
        rgb = Arrays.copyOf(rgb, cap);
        own = Arrays.copyOf(own, cap);
        skin = Arrays.copyOf(skin, cap);
        wet = Arrays.copyOf(wet, cap);
        bruise = Arrays.copyOf(bruise, cap);
        scorch = Arrays.copyOf(scorch, cap);
        glaze = Arrays.copyOf(glaze, cap);
        timer = Arrays.copyOf(timer, cap);
        tag = Arrays.copyOf(tag, cap);
    }

    /**
     * Appends a grain and returns its index, or -1 when full. All derived state is reset, so a
     * reused slot carries nothing over from a removed grain.
     */
    public int add(double ax, double ay, double az, double avx, double avy, double avz,
                   float h, byte m, int colour, Object t) {
        if (n >= CAP) return -1;
        grow(n + 1);
        int i = n++;
        x[i] = ax;
        y[i] = ay;
        z[i] = az;
        vx[i] = avx;
        vy[i] = avy;
        vz[i] = avz;
        px[i] = ax;
        py[i] = ay;
        pz[i] = az;
        // NaN marks the grain as having no known free position, which keeps markClear from
        // skipping its first full block check.
        lx[i] = Double.NaN;
        ly[i] = lz[i] = 0;
        tx[i] = ax;
        ty[i] = ay;
        tz[i] = az;
        half[i] = h;
        // Per-grain pseudo-random lag and reach derived from index and spawn position
        int key = mix(i * -1640531535 ^ Float.floatToIntBits((float) ax)
                ^ Float.floatToIntBits((float) az) * 31);
        // Low and high 16 bits of the hashed key become two independent fractions in [0, 1], so
        // grains spawned at the same spot still get differing lag and reach.
        lag[i] = (key & 0xFFFF) / 65535f;
        reach[i] = ((key >>> 16) & 0xFFFF) / 65535f;
        mode[i] = m;
        supported[i] = buried[i] = asleep[i] = false;
        still[i] = 0;
        // Identity rotation.
        rot[i * 4] = rot[i * 4 + 1] = rot[i * 4 + 2] = 0;
        rot[i * 4 + 3] = 1;
        rgb[i] = colour;
        own[i] = -1;
        skin[i] = wet[i] = bruise[i] = scorch[i] = glaze[i] = 0;
        timer[i] = 0;
        tag[i] = t;
        return i;
    }

    /**
     * Maps u in [0, 0.999] to a share of the mound radius in [0, 0.9]. Example: u = 0.875 gives 1
     * - cbrt(0.125) = 0.5; u = 0 gives 0.
     */
    static double coneShare(double u) {
        return 1 - Math.cbrt(1 - Math.max(0, Math.min(0.999, u)));
    }

    /**
     * Radius that n grains of the given half-size fill, using each grain's contact spacing cubed
     * as its volume; never below 0.15. Example: n = 100 and half = 0.05 give s = 0.096, volume
     * about 0.0885, radius about 0.53.
     */
    public static double moundRadius(int n, double half) {
        double s = 2 * half * SPACING;
        double volume = Math.max(1, n) * s * s * s;
        return Math.max(0.15, Math.cbrt(3 * volume / 1.8126989611213105));
    }

    /**
     * Integer bit scrambler made of xor-shifts and multiplies; add uses it so that neighbouring
     * indices and positions give unrelated lag and reach.
     */
    static int mix(int h) {
        h ^= h >>> 16;
        h *= 0x7FEB352D;
        h ^= h >>> 15;
        h *= 0x846CA68B;
        h ^= h >>> 16;
        return h;
    }

    /**
     * Swap-removal: the last grain moves into slot i, so the former index n-1 becomes i. Callers
     * that hold grain indices must account for this.
     */
    public void remove(int i) {
        int last = --n;
        if (i != last) copy(last, i);
        // Drops the stale reference from the vacated slot so it can be collected.
        tag[last] = null;
    }

    /**
     * Copies one grain's persistent state, including its four rotation floats, from one slot to
     * another.
     */
    private void copy(int from, int to) {
        x[to] = x[from];
        y[to] = y[from];
        z[to] = z[from];
        vx[to] = vx[from];
        vy[to] = vy[from];
        vz[to] = vz[from];
        px[to] = px[from];
        py[to] = py[from];
        pz[to] = pz[from];
        lx[to] = lx[from];
        ly[to] = ly[from];
        lz[to] = lz[from];
        tx[to] = tx[from];
        ty[to] = ty[from];
        tz[to] = tz[from];
        half[to] = half[from];
        lag[to] = lag[from];
        reach[to] = reach[from];
        mode[to] = mode[from];
        supported[to] = supported[from];
        buried[to] = buried[from];
        asleep[to] = asleep[from];
        still[to] = still[from];
        System.arraycopy(rot, from * 4, rot, to * 4, 4);
        rgb[to] = rgb[from];
        own[to] = own[from];
        skin[to] = skin[from];
        wet[to] = wet[from];
        bruise[to] = bruise[from];
        scorch[to] = scorch[from];
        glaze[to] = glaze[from];
        timer[to] = timer[from];
        tag[to] = tag[from];
    }

    /**
     * Empties the simulation but keeps array capacity; tags are nulled so they can be collected.
     */
    public void clear() {
        Arrays.fill(tag, 0, n, null);
        n = 0;
    }

    public int count(byte m) {
        int c = 0;
        for (int i = 0; i < n; i++) if (mode[i] == m) c++;
        return c;
    }

    /**
     * Also resets the quiet counter, so the grain needs a full SLEEP_STEPS of calm before sleeping
     * again.
     */
    public void wake(int i) {
        asleep[i] = false;
        still[i] = 0;
    }

    public int sleeping() {
        int c = 0;
        for (int i = 0; i < n; i++) if (asleep[i]) c++;
        return c;
    }

    /**
     * Real time not yet simulated, always less than one substep after step returns; usable for
     * blending between the last two positions.
     */
    public double behind() {
        return acc;
    }

    private double acc;

    /**
     * Horizontal velocity of the frame that carries POWER grains, as used in the latest substep.
     */
    public double frameVX() {
        return lastFrameX;
    }

    public double frameVZ() {
        return lastFrameZ;
    }

    /**
     * Fixed-step driver. Example at lod 0 with dt = 0.03: acc becomes 0.03, one substep of 1/60
     * runs and about 0.0133 s is carried to the next call. acc is capped at three substeps, so
     * time beyond that is dropped rather than caught up.
     */
    public void step(double dt, int lod) {
        if (dt <= 0) return;
        // Level of detail trades accuracy for cost: lod 1 runs 1/30 s substeps with 3 solver
        // iterations, lod 2 or more runs 1/15 s with 2.
        double h = lod <= 0 ? STEP : lod == 1 ? STEP * 2 : STEP * 4;
        int iterations = lod <= 0 ? ITERATIONS : lod == 1 ? 3 : 2;
        acc = Math.min(acc + dt, h * MOST_STEPS);
        // The small epsilon keeps rounding error from losing a substep when acc is an exact
        // multiple of h.
        int count = (int) Math.floor(acc / h + 1e-9);
        // The block cache margin grows with the total time about to be simulated, so it covers how
        // far grains can travel this call.
        if (count > 0) fitGrid(h * count);
        double end = now;
        for (int s = 0; s < count; s++) {
            // Substeps are stamped backwards from now so that the last one lands exactly on it;
            // trail sampling reads these times.
            now = end - (count - 1 - s) * h;
            substep(h, iterations);
        }
        now = end;
        acc -= count * h;
        // The block cache is only valid within one call, since blocks may change between calls.
        gridOn = false;
    }

    /**
     * One fixed step: trail sampling, force integration with sleep handling, the contact solve and
     * then velocity rebuild with sleep bookkeeping. Public so a caller can step directly,
     * bypassing the accumulator and the block cache.
     */
    public void substep(double h, int iterations) {
        steps++;
        stepLength = h;
        if (n == 0) return;
        // Trail samples are only needed, and only valid, while the power is on and its trail holds
        // data.
        boolean pulling = power.on && !power.trail.isEmpty();
        if (pulling) sampleTrail();
        int candidates = obstacles.isEmpty() ? 0 : gatherCandidates();
        if (obstacles.isEmpty()) Arrays.fill(near, 0, n, false);
        // Exponential air drag, independent of step size. Example: h = 1/60 keeps about 97.4 per
        // cent of the velocity relative to the frame.
        double damp = Math.exp(-DAMPING * h);
        double air = Math.max(0, Math.min(1, power.air));

        // Extra velocity that drags the grains' centre towards the power's position
        double cvx = 0, cvz = 0;
        // The power counts as moving when its present trail speed is at least REST_SPEED; movedAt
        // then marks when it last moved.
        boolean moving = pulling && lagVX[0] * lagVX[0] + lagVZ[0] * lagVZ[0]
                >= REST_SPEED * REST_SPEED;
        if (moving) movedAt = now;
        // While moving, or for SETTLE_AFTER seconds after stopping, a centring velocity steers the
        // mean position of the POWER grains towards the power. While moving, only body grains are
        // averaged, so a long tail does not drag the centre back.
        if (pulling && air < 0.5 && (moving || now - movedAt < SETTLE_AFTER)) {
            double sx = 0, sz = 0;
            int c = 0;
            for (int i = 0; i < n; i++)
                if (mode[i] == POWER && (!moving || lag[i] < BODY_SHARE)) {
                    sx += x[i];
                    sz += z[i];
                    c++;
                }
            if (c > 0) {
                // Proportional steering. Example: a mean 0.3 behind the power at air 0 gives 8 *
                // 0.3 = 2.4; it is scaled down to MOST_CENTRE (4) when larger.
                cvx = CENTRE_K * (lagX[0] - sx / c) * (1 - air);
                cvz = CENTRE_K * (lagZ[0] - sz / c) * (1 - air);
                double cv = Math.sqrt(cvx * cvx + cvz * cvz);
                if (cv > MOST_CENTRE) {
                    cvx *= MOST_CENTRE / cv;
                    cvz *= MOST_CENTRE / cv;
                }
            }
        }

        // On the ground, POWER grains move within a carrying frame made of the trail velocity plus
        // the centring velocity; damping and friction act relative to it, not to rest.
        boolean carry = pulling && air < 0.5;
        double frameX = carry ? lagVX[0] + cvx : 0;
        double frameZ = carry ? lagVZ[0] + cvz : 0;
        double jx = frameX - lastFrameX, jz = frameZ - lastFrameZ;
        // A jolt (frame speed change above FRAME_JOLT, a vertical power shift above 0.02, or any
        // movement) wakes every sleeping POWER grain.
        boolean jolt = jx * jx + jz * jz > FRAME_JOLT * FRAME_JOLT
                || carry && Math.abs(lagY[0] - lastFrameY) > 0.02 || moving;
        double wake2 = WAKE_SPEED * WAKE_SPEED;
        int awake = 0;
        for (int i = 0; i < n; i++) {
            // HOME grains never sleep and bypass the force model.
            if (mode[i] == HOME) {
                asleep[i] = false;
                home(i, h);
                continue;
            }
            if (asleep[i]) {
                boolean carried = carry && mode[i] == POWER;
                double kx = vx[i] - (mode[i] == POWER ? lastFrameX : 0);
                double kz = vz[i] - (mode[i] == POWER ? lastFrameZ : 0);
                // A sleeper wakes on speed relative to its frame above WAKE_SPEED, on a jolt or a
                // pull it needs while pulling, or on its periodic probe: every PROBE_STEPS
                // substeps, staggered by index.
                if (kx * kx + vy[i] * vy[i] + kz * kz > wake2
                        || pulling && mode[i] == POWER
                        && (jolt || wantsPull(i, air))
                        || (int) ((steps + i) % PROBE_STEPS) == 0) {
                    asleep[i] = false;
                    // Starting the counter at 16 of SLEEP_STEPS (18) lets a probed grain that is
                    // still at rest fall back asleep after two quiet substeps.
                    still[i] = 16;
                } else {
                    // Sleeping grains only ride along with the carrying frame
                    px[i] = x[i];
                    py[i] = y[i];
                    pz[i] = z[i];
                    // Carried sleepers move rigidly with the frame; collideBlocks(true) still
                    // checks them because their x or z changed.
                    if (carried) {
                        vx[i] = frameX;
                        vz[i] = frameZ;
                        x[i] += frameX * h;
                        z[i] += frameZ * h;
                    } else vx[i] = vz[i] = 0;
                    vy[i] = 0;
                    pulled[i] = false;
                    continue;
                }
            }
            awake++;
            double ax = 0;
            double ay = -GRAVITY;
            double az = 0;
            double fx = 0, fz = 0;
            pulled[i] = false;
            // The pull target is the trail point at this grain's delay, linearly interpolated
            // between the two nearest samples.
            if (pulling && mode[i] == POWER) {
                double tau = tau(i, air);
                // Example: tau = 0.1 with lagMax = 0.65 gives f = 0.1 / 0.65 * 47, about 7.23, so
                // samples 7 and 8 are blended with weight 0.23.
                double f = lagMax <= 0 ? 0 : Math.min(LAG_POINTS - 1, tau / lagMax * (LAG_POINTS - 1));
                int a = (int) f, b = Math.min(LAG_POINTS - 1, a + 1);
                double w = f - a;
                double gx = lagX[a] + (lagX[b] - lagX[a]) * w;
                double gy = lagY[a] + (lagY[b] - lagY[a]) * w;
                double gz = lagZ[a] + (lagZ[b] - lagZ[a]) * w;
                double gvx = lagVX[a] + (lagVX[b] - lagVX[a]) * w;
                double gvy = lagVY[a] + (lagVY[b] - lagVY[a]) * w;
                double gvz = lagVZ[a] + (lagVZ[b] - lagVZ[a]) * w;
                fx = gvx + cvx;
                fz = gvz + cvz;
                // Each grain aims for its own distance from the target, so together they form a
                // mound rather than collapsing onto one point.
                double r = coneShare(reach[i]) * power.radius * (1 - air);
                // While moving, tail grains get narrower target distances, down to 15 per cent at
                // lag 1. Example: lag 0.8 scales r by 1 - 0.85 * 0.25 / 0.45, about 0.53.
                if (moving && lag[i] >= BODY_SHARE)
                    r *= 1 - TAIL_NARROW * (lag[i] - BODY_SHARE) / (1 - BODY_SHARE);
                double dx = gx - x[i], dz = gz - z[i];
                double d = Math.sqrt(dx * dx + dz * dz);
                double pxa = 0, pya = 0, pza = 0;
                double rvx = vx[i] - gvx, rvz = vz[i] - gvz;
                // A supported ground grain already close to its target distance, or inside the
                // mound while stopped and away from obstacles, and slow relative to the trail,
                // takes no spring, so a settled heap stays still.
                boolean resting = supported[i] && air < 0.5
                        && (d - r < (moving ? FLOW_SLACK : SLACK)
                        || !moving && d < power.radius * IN_MOUND && !near[i])
                        && rvx * rvx + rvz * rvz < REST_SPEED * REST_SPEED;
                if (d > r && !resting) {
                    // On the ground the spring is capped so that small gaps pull gently. Example:
                    // e = 0.2 gives min(15, 9) = 9; e = 0.6 gives min(45, 16.5) = 16.5; e = 1
                    // gives MOST_GROUND_PULL, 30.
                    double e = d - r, spring = PULL * e;
                    if (air < 0.5)
                        spring = Math.min(spring, Math.min(MOST_GROUND_PULL,
                                MOUND_PULL + PULL * Math.max(0, e - SLACK)));
                    pxa = spring * dx / d + PULL_DAMP * (fx - vx[i]);
                    pza = spring * dz / d + PULL_DAMP * (fz - vz[i]);
                    pulled[i] = true;
                    // When the target is higher than the grain, an extra upward push lets pulled
                    // grains climb steps, capped at 1.5 blocks of height difference.
                    double up = gy + half[i] - y[i];
                    if (up > 0.05) pya += CLIMB * Math.min(1.5, up) * (1 - air);
                }
                // In the air, grains match the trail velocity only once inside their target
                // distance, spring towards power.lift above the target, and have 85 per cent of
                // gravity cancelled.
                if (air > 0) {
                    pxa += air * PULL_DAMP * 0.5 * (gvx - vx[i]) * (d > r ? 0 : 1);
                    pza += air * PULL_DAMP * 0.5 * (gvz - vz[i]) * (d > r ? 0 : 1);
                    pya += air * (LIFT * (gy + power.lift - y[i]) + PULL_DAMP * (gvy - vy[i])
                            + GRAVITY * 0.85);
                    pulled[i] = true;
                }
                double pa = Math.sqrt(pxa * pxa + pya * pya + pza * pza);
                // Total pull acceleration is capped at MOST_PULL while keeping its direction.
                if (pa > MOST_PULL) {
                    double k = MOST_PULL / pa;
                    pxa *= k;
                    pya *= k;
                    pza *= k;
                }
                ax += pxa;
                ay += pya;
                az += pza;
            }
            // fx and fz are the frame velocity for pulled POWER grains and zero otherwise, so
            // damping decays velocity towards the frame.
            vx[i] = fx + (vx[i] + ax * h - fx) * damp;
            vy[i] = (vy[i] + ay * h) * damp;
            vz[i] = fz + (vz[i] + az * h - fz) * damp;
            // Ground friction from the previous contact solve; pulled grains slide (keep about
            // 97.5 per cent at h = 1/60) and others nearly stop (keep about 67 per cent).
            if (supported[i]) {
                double keep = Math.exp(-(pulled[i] ? FRICTION_SLIDE : FRICTION_REST) * h);
                vx[i] = fx + (vx[i] - fx) * keep;
                vz[i] = fz + (vz[i] - fz) * keep;
            }
            clampSpeed(i);
            px[i] = x[i];
            py[i] = y[i];
            pz[i] = z[i];
            x[i] += vx[i] * h;
            y[i] += vy[i] * h;
            z[i] += vz[i] * h;
            // Support and block flags are rebuilt by the contact solve below, so they hold only
            // for contacts found in this substep.
            supported[i] = false;
            onBlock[i] = false;
        }
        // Saved for the next substep's jolt test and for carrying sleepers.
        lastFrameX = frameX;
        lastFrameZ = frameZ;
        lastFrameY = carry ? lagY[0] : lastFrameY;

        boolean moved = frameX != 0 || frameZ != 0;
        // With every grain asleep, no carrying frame and no obstacles, nothing can change, so the
        // contact phase is skipped.
        if (awake == 0 && !moved && obstacles.isEmpty()) return;
        // Must run before pair solving, and the obstacle candidates were gathered earlier, both at
        // the integrated positions.
        markClear(h);
        listPairs();
        // Gauss-Seidel style relaxation: pairs, then obstacles, then blocks, repeated so each fix
        // can settle against the others; blocks go last so that grains end each round outside the
        // terrain.
        for (int it = 0; it < iterations; it++) {
            solvePairs(true);
            if (candidates > 0) collideObstacles(candidates);
            collideBlocks(false);
        }
        // Final pass without friction records how hard each grain is pressed
        pressing = true;
        // The pressure pass runs without friction so that press records plain overlap depth, which
        // the sleep test reads.
        solvePairs(false);
        pressing = false;
        // The last block pass also covers sleepers that the frame carried.
        collideBlocks(true);
        double inv = 1.0 / h;
        double sleep2 = SLEEP_SPEED * SLEEP_SPEED;
        for (int i = 0; i < n; i++) {
            if (mode[i] == HOME || asleep[i]) continue;
            double fx = mode[i] == POWER ? frameX : 0;
            double fz = mode[i] == POWER ? frameZ : 0;
            // Velocity comes from how far contacts moved the grain, but pop limits any speed
            // gained to POP sideways and POP_UP upwards, so pushing out of overlaps does not
            // launch grains.
            vx[i] += pop((x[i] - px[i]) * inv - vx[i], vx[i], POP);
            vy[i] += pop((y[i] - py[i]) * inv - vy[i], vy[i], POP_UP);
            vz[i] += pop((z[i] - pz[i]) * inv - vz[i], vz[i], POP);
            clampSpeed(i);
            tumble(i, h);
            double rx = vx[i] - fx, rz = vz[i] - fz;
            // Sleep needs support, no pull, no burial, no moving power, light pressure (press
            // below 12 per cent of the half-size) and speed relative to the frame under
            // SLEEP_SPEED.
            if (supported[i] && !pulled[i] && !buried[i] && !(moving && mode[i] == POWER)
                    && press[i] < SLEEP_PRESS * half[i]
                    && rx * rx + vy[i] * vy[i] + rz * rz < sleep2) {
                // A sleeper keeps the frame velocity so that it rides along with the carried heap.
                if (++still[i] >= SLEEP_STEPS) {
                    asleep[i] = true;
                    vx[i] = fx;
                    vz[i] = fz;
                    vy[i] = 0;
                }
            } else still[i] = 0;
        }
    }

    /**
     * Decides whether a sleeping POWER grain must wake for the pull. It uses the nearer trail
     * sample without interpolation and mirrors the resting test in substep, so a grain wakes only
     * when that test would let the spring act.
     */
    private boolean wantsPull(int i, double air) {
        if (air >= 0.5) return true;
        double f = lagMax <= 0 ? 0 : Math.min(LAG_POINTS - 1,
                tau(i, air) / lagMax * (LAG_POINTS - 1));
        int a = (int) f;
        double r = coneShare(reach[i]) * power.radius * (1 - air);
        double dx = lagX[a] - x[i];
        double dz = lagZ[a] - z[i];
        double d = Math.sqrt(dx * dx + dz * dz);
        return d - r >= SLACK && (d >= power.radius * IN_MOUND || near[i]);
    }

    /**
     * Trail delay for grain i, blended between the ground curve and a linear air delay. Example:
     * lag 0.5 at air 1 with airLag 0.6 gives 0.3 s.
     */
    private double tau(int i, double air) {
        return groundTau(lag[i], power.groundLag) * (1 - air) + lag[i] * power.airLag * air;
    }

    // Delay behind the power on the ground: the body keeps close, the tail trails off
    public static double groundTau(double l, double most) {
        // Example with most = 0.65: lag 0.275 gives 0.05, lag 0.55 gives 0.1, lag 0.775 gives
        // about 0.1 + 0.55 * 0.33 = 0.28, lag 1 gives 0.65. When most is below BODY_LAG the tail
        // adds nothing.
        if (l < BODY_SHARE) return Math.min(most, BODY_LAG) * l / BODY_SHARE;
        double u = (l - BODY_SHARE) / (1 - BODY_SHARE);
        double body = Math.min(most, BODY_LAG);
        return body + (most - body) * Math.pow(u, TAIL_POWER);
    }

    /**
     * Fills the lag arrays with trail positions and velocities at LAG_POINTS times. lagMax has a
     * floor of 1e-3 s so the sampling never collapses to a single time.
     */
    private void sampleTrail() {
        double air = Math.max(0, Math.min(1, power.air));
        lagMax = Math.max(1e-3, power.groundLag * (1 - air) + power.airLag * air);
        for (int k = 0; k < LAG_POINTS; k++) {
            // Example: lagMax 0.65 spaces the samples about 0.0138 s apart, with sample 47 at now
            // - 0.65.
            double when = now - lagMax * k / (LAG_POINTS - 1);
            power.trail.at(when, scratch);
            lagX[k] = scratch[0];
            lagY[k] = scratch[1];
            lagZ[k] = scratch[2];
            power.trail.velocity(when, scratch);
            lagVX[k] = scratch[0];
            lagVY[k] = scratch[1];
            lagVZ[k] = scratch[2];
        }
    }

    /**
     * Damped spring towards the target, integrated velocity first, then position.
     */
    private void home(int i, double h) {
        // c = 2 * zeta * sqrt(k) is the usual damping form, making HOME_ZETA the damping ratio:
        // 0.9 settles with a slight overshoot. Here c is about 27.9.
        double c = 2 * HOME_ZETA * Math.sqrt(HOME_K);
        vx[i] += ((tx[i] - x[i]) * HOME_K - vx[i] * c) * h;
        vy[i] += ((ty[i] - y[i]) * HOME_K - vy[i] * c) * h;
        vz[i] += ((tz[i] - z[i]) * HOME_K - vz[i] * c) * h;
        clampSpeed(i);
        px[i] = x[i];
        py[i] = y[i];
        pz[i] = z[i];
        x[i] += vx[i] * h;
        y[i] += vy[i] * h;
        z[i] += vz[i] * h;
        supported[i] = buried[i] = false;
        tumble(i, h);
    }

    /**
     * Returns the part of a velocity change dv that may be applied. Cancelling existing velocity
     * is allowed in full, but any excess is capped at most. Example: falling at v = -3 and stopped
     * by the ground (dv = 3) gives 3, so v becomes 0. At rest and pushed up by dv = 5, the result
     * is POP_UP (0.3).
     */
    static double pop(double dv, double v, double most) {
        if (dv == 0) return 0;
        double stop = (dv > 0) == (v < 0) ? Math.min(Math.abs(dv), Math.abs(v)) : 0;
        double rest = Math.min(most, Math.abs(dv) - stop);
        return Math.signum(dv) * (stop + Math.max(0, rest));
    }

    /**
     * Caps the total speed at MAX_SPEED while keeping its direction.
     */
    private void clampSpeed(int i) {
        double s2 = vx[i] * vx[i] + vy[i] * vy[i] + vz[i] * vz[i];
        if (s2 > MAX_SPEED * MAX_SPEED) {
            double f = MAX_SPEED / Math.sqrt(s2);
            vx[i] *= f;
            vy[i] *= f;
            vz[i] *= f;
        }
    }

    /**
     * Rolls the grain about the horizontal axis perpendicular to its horizontal motion, at a rate
     * growing with speed over size. Example: speed 1, half 0.05, h = 1/60 gives an angle of (1/60)
     * * 20 * 0.35, about 0.117 rad.
     */
    private void tumble(int i, double h) {
        double sp = Math.sqrt(vx[i] * vx[i] + vz[i] * vz[i]);
        double total = sp + Math.abs(vy[i]) * 0.5;
        if (total < 0.05) return;
        double angle = h * Math.min(25, total / Math.max(0.01, half[i])) * 0.35;
        double ax = 0, ay = 0, az;
        // With almost no horizontal motion, the x axis is used so that falling grains still turn.
        if (sp > 1e-3) {
            ax = vz[i] / sp;
            az = -vx[i] / sp;
        } else {
            ax = 1;
            az = 0;
        }
        double s = Math.sin(angle * 0.5), c = Math.cos(angle * 0.5);
        double qx = ax * s, qy = ay * s, qz = az * s, qw = c;
        int o = i * 4;
        double rx = rot[o], ry = rot[o + 1], rz = rot[o + 2], rw = rot[o + 3];
        // Hamilton product q * r: the new turn is applied on top of the stored orientation, in
        // world axes.
        double nx = qw * rx + qx * rw + qy * rz - qz * ry;
        double ny = qw * ry - qx * rz + qy * rw + qz * rx;
        double nz = qw * rz + qx * ry - qy * rx + qz * rw;
        double nw = qw * rw - qx * rx - qy * ry - qz * rz;
        // Renormalising each step stops float rounding from drifting the quaternion away from unit
        // length.
        double len = Math.sqrt(nx * nx + ny * ny + nz * nz + nw * nw);
        rot[o] = (float) (nx / len);
        rot[o + 1] = (float) (ny / len);
        rot[o + 2] = (float) (nz / len);
        rot[o + 3] = (float) (nw / len);
    }

    /**
     * Broad-phase scratch: per-grain cell coordinates and bucket, and grain indices sorted by
     * bucket, with start holding each bucket's first slot.
     */
    private int[] bucketOf = new int[0], order = new int[0];
    private int[] start = new int[0];
    private int[] ca = new int[0], cb = new int[0], cc = new int[0];
    private int mask;

    /**
     * Spatial hash of a cell, masked to the power-of-two bucket count of the current hashed pass.
     */
    private int bucket(int a, int b, int c) {
        return (a * 73856093 ^ b * 19349663 ^ c * 83492791) & mask;
    }

    /**
     * Cell edge big enough that any contacting pair lies within adjacent cells, since the pair
     * reach (hi + hj) * SPACING * 1.3 never exceeds it. Example: largest half 0.05 gives about
     * 0.125.
     */
    private double cellSize() {
        float most = 0;
        for (int i = 0; i < n; i++) most = Math.max(most, half[i]);
        return Math.max(1e-3, 2 * most * SPACING * 1.3);
    }

    /**
     * Candidate contact pairs for this substep, with each unordered pair listed once.
     */
    private int[] pairA = new int[0], pairB = new int[0];
    private int pairs;
    private int[] cand = new int[0];
    /**
     * Block-box cache: origin and size in block cells, valid while gridOn.
     */
    private boolean gridOn;
    private int gx0, gy0, gz0, gnx, gny, gnz;
    private double[][] gridBoxes = new double[0][];
    /**
     * A cell's cached boxes are current only when its stamp equals gridGen, so a new step
     * invalidates everything without clearing the arrays.
     */
    private int[] gridStamp = new int[0];
    private int gridGen;
    /**
     * Set only during the last pair pass, which then records the deepest overlap of each grain in
     * press.
     */
    private boolean pressing;

    // Broad phase: dense cell grid when the cloud is compact, hashed buckets otherwise
    private void listPairs() {
        // Cell coordinates are found first so that the cloud's cell bounds decide between a dense
        // array and hashed buckets.
        pairs = 0;
        if (n < 2) return;
        if (bucketOf.length < n) {
            int cap = Math.max(n, bucketOf.length * 3 / 2);
            bucketOf = new int[cap];
            order = new int[cap];
            ca = new int[cap];
            cb = new int[cap];
            cc = new int[cap];
        }
        double cs = cellSize(), inv = 1.0 / cs;
        int amin = Integer.MAX_VALUE, bmin = amin, cmin = amin;
        int amax = Integer.MIN_VALUE, bmax = amax, cmax = amax;
        for (int i = 0; i < n; i++) {
            if (mode[i] == HOME) continue;
            int a = (int) Math.floor(x[i] * inv), b = (int) Math.floor(y[i] * inv),
                    c = (int) Math.floor(z[i] * inv);
            ca[i] = a;
            cb[i] = b;
            cc[i] = c;
            amin = Math.min(amin, a);
            amax = Math.max(amax, a);
            bmin = Math.min(bmin, b);
            bmax = Math.max(bmax, b);
            cmin = Math.min(cmin, c);
            cmax = Math.max(cmax, c);
        }
        // Every grain is in HOME mode, so there is nothing to pair.
        if (amin == Integer.MAX_VALUE) return;
        // Bounds get one padding cell on each side, so the neighbour offsets of -1 and +1 stay
        // inside the dense array.
        long gx = (long) amax - amin + 3, gy = (long) bmax - bmin + 3, gz = (long) cmax - cmin + 3;
        // Example: a cloud spanning 40 by 20 by 40 cells needs 42 * 22 * 42 = 38808 entries and
        // stays dense.
        boolean dense = gx * gy * gz <= MOST_CELLS;
        int ny = (int) gy, nz = (int) gz;
        int size;
        if (dense) {
            size = (int) (gx * gy * gz);
        } else {
            // Hashed size is a power of two of at least twice n, leaving most buckets short.
            // Example: n = 100 gives 256 buckets, mask 255.
            size = Integer.highestOneBit(Math.max(16, n * 2 - 1)) << 1;
            mask = size - 1;
        }
        if (start.length < size + 1) start = new int[Math.max(size + 1, start.length * 3 / 2)];
        Arrays.fill(start, 0, size + 1, 0);
        // Counting sort: bucket sizes are counted, prefix sums turn them into start offsets, and
        // cand serves as the fill cursor that places indices into order.
        for (int i = 0; i < n; i++) {
            if (mode[i] == HOME) {
                bucketOf[i] = -1;
                continue;
            }
            int k = dense ? ((ca[i] - amin + 1) * ny + (cb[i] - bmin + 1)) * nz
                    + (cc[i] - cmin + 1) : bucket(ca[i], cb[i], cc[i]);
            bucketOf[i] = k;
            start[k + 1]++;
        }
        for (int k = 0; k < size; k++) start[k + 1] += start[k];
        if (cand.length < size) cand = new int[Math.max(size, cand.length * 3 / 2)];
        int[] fill = cand;
        System.arraycopy(start, 0, fill, 0, size);
        for (int i = 0; i < n; i++)
            if (bucketOf[i] >= 0) order[fill[bucketOf[i]]++] = i;


        double wakeSpeed2 = WAKE_SPEED * WAKE_SPEED;
        double grow = SPACING * 1.3;
        final int rowStep = nz;
        for (int i = 0; i < n; i++) {
            // Sleepers do not search; an awake grain therefore takes its pairs with sleeping
            // neighbours regardless of index order, while sleeper-sleeper pairs are never listed.
            if (bucketOf[i] < 0 || asleep[i]) continue;
            final double xi = x[i], yi = y[i], zi = z[i];
            final float hi = half[i];
            // Speed relative to the frame, including one substep of gravity, decides whether
            // touching sleepers are woken.
            double fy = vy[i] + GRAVITY * stepLength;
            double fx = vx[i] - (mode[i] == POWER ? lastFrameX : 0);
            double fz = vz[i] - (mode[i] == POWER ? lastFrameZ : 0);
            final boolean fast = fx * fx + fy * fy + fz * fz > wakeSpeed2;
            final int a0 = ca[i], b0 = cb[i], c0 = cc[i];
            for (int oa = -1; oa <= 1; oa++)
                for (int ob = -1; ob <= 1; ob++) {
                    if (dense) {
                        // The three neighbouring cells along z are contiguous in the dense layout
                        int base = (a0 + oa - amin + 1) * ny + (b0 + ob - bmin + 1);
                        // In the dense layout, cells along z are adjacent, so one range from the
                        // cell at c0-1 through c0+1 covers all three.
                        int k = base * rowStep + (c0 - cmin), p = start[k], e = start[k + 3];
                        for (; p < e; p++) {
                            int j = order[p];
                            // Awake pairs are owned by the higher index, so each is tested once.
                            if (j == i || j < i && !asleep[j]) continue;
                            double reach = (hi + half[j]) * grow;
                            double dx = x[j] - xi, dy = y[j] - yi, dz = z[j] - zi;
                            if (dx * dx + dy * dy + dz * dz < reach * reach) addPair(i, j, fast);
                        }
                    } else {
                        for (int oc = -1; oc <= 1; oc++) {
                            // Different cells can share a hash bucket, so each candidate's stored
                            // cell coordinates are checked as well.
                            int a = a0 + oa, b = b0 + ob, c = c0 + oc, k = bucket(a, b, c);
                            int p = start[k], e = start[k + 1];
                            for (; p < e; p++) {
                                int j = order[p];
                                if (j == i || ca[j] != a || cb[j] != b || cc[j] != c
                                        || j < i && !asleep[j]) continue;
                                double reach = (hi + half[j]) * grow;
                                double dx = x[j] - xi, dy = y[j] - yi, dz = z[j] - zi;
                                if (dx * dx + dy * dy + dz * dz < reach * reach) addPair(i, j, fast);
                            }
                        }
                    }
                }
        }
    }

    /**
     * Records a candidate pair, waking a sleeping partner if the searching grain is moving fast.
     * Capacity doubles, starting at 256.
     */
    private void addPair(int i, int j, boolean fast) {
        if (asleep[j] && fast) wake(j);
        if (pairs == pairA.length) {
            int cap = Math.max(256, pairs * 2);
            pairA = Arrays.copyOf(pairA, cap);
            pairB = Arrays.copyOf(pairB, cap);
        }
        pairA[pairs] = i;
        pairB[pairs] = j;
        pairs++;
    }

    /**
     * Position-based contact pass: overlapping pairs are pushed apart along their centre line,
     * optionally with friction, and the lower grain of a stacked pair is marked supported.
     */
    private void solvePairs(boolean friction) {
        if (pressing) Arrays.fill(press, 0, n, 0f);
        for (int p = 0; p < pairs; p++) {
            int i = pairA[p], j = pairB[p];
            double want = (half[i] + half[j]) * SPACING;
            double dx = x[j] - x[i], dy = y[j] - y[i], dz = z[j] - z[i];
            double d2 = dx * dx + dy * dy + dz * dz;
            if (d2 >= want * want) continue;
            double d = Math.sqrt(d2), nxv, nyv, nzv;
            // Coincident grains get one of 64 horizontal directions taken from their indices, so
            // the result repeats and no division by zero occurs.
            if (d < 1e-9) {
                // Coincident grains: pick a stable horizontal direction from the pair
                double ang = ((i * 31 + j * 17) & 63) * (Math.PI / 32);
                nxv = Math.cos(ang);
                nyv = 0;
                nzv = Math.sin(ang);
            } else {
                nxv = dx / d;
                nyv = dy / d;
                nzv = dz / d;
            }
            double pen = want - d;
            if (pressing) {
                press[i] = Math.max(press[i], (float) pen);
                press[j] = Math.max(press[j], (float) pen);
            }
            // A deep overlap (more than 35 per cent of the contact distance) wakes a sleeper,
            // which otherwise acts as immovable.
            if (asleep[i] && pen > WAKE_PRESS * want) wake(i);
            if (asleep[j] && pen > WAKE_PRESS * want) wake(j);
            // Weights share the correction: sleepers take none, grains on blocks take less, and
            // the lower grain of a vertical pair takes 0.35. Example: free grains with j above and
            // pen 0.01 move i down by about 0.0026 and j up by about 0.0074.
            double wi = asleep[i] ? 0 : (onBlock[i] ? 0.15 : 1) * (nyv > 0.5 ? 0.35 : 1);
            double wj = asleep[j] ? 0 : (onBlock[j] ? 0.15 : 1) * (nyv < -0.5 ? 0.35 : 1);
            double sum = wi + wj;
            if (sum <= 0) continue;
            double over = pen / sum;
            x[i] -= nxv * over * wi;
            y[i] -= nyv * over * wi;
            z[i] -= nzv * over * wi;
            x[j] += nxv * over * wj;
            y[j] += nyv * over * wj;
            z[j] += nzv * over * wj;
            // Friction removes sideways slip measured from the start-of-substep positions. Slip
            // below STICK * pen is cancelled in full; otherwise only SLIDE * pen of it is removed.
            if (friction) {
                double rx = x[i] - px[i] - (x[j] - px[j]);
                double ry = y[i] - py[i] - (y[j] - py[j]);
                double rz = z[i] - pz[i] - (z[j] - pz[j]);
                double rn = rx * nxv + ry * nyv + rz * nzv;
                double tx0 = rx - rn * nxv, ty0 = ry - rn * nyv, tz0 = rz - rn * nzv;
                double tl = Math.sqrt(tx0 * tx0 + ty0 * ty0 + tz0 * tz0);
                if (tl > 1e-9) {
                    double f = tl < STICK * pen ? 1 : Math.min(1.0, SLIDE * pen / tl);
                    double share = f / sum;
                    x[i] -= tx0 * share * wi;
                    y[i] -= ty0 * share * wi;
                    z[i] -= tz0 * share * wi;
                    x[j] += tx0 * share * wj;
                    y[j] += ty0 * share * wj;
                    z[j] += tz0 * share * wj;
                }
            }
            // Only a neighbour clearly below (normal more than 60 degrees from horizontal) gives
            // support, to the grain on top.
            if (nyv > 0.5) supported[j] = true;
            else if (nyv < -0.5) supported[i] = true;
        }
    }

    /**
     * One broad phase and one friction pass at the current positions, without blocks or obstacles.
     */
    void separate() {
        listPairs();
        solvePairs(true);
    }

    /**
     * Smallest ratio of centre distance to summed half-sizes over all non-HOME pairs, checked by
     * brute force in O(n squared). Contact solving aims for SPACING; MAX_VALUE means fewer than
     * two grains.
     */
    public double tightest() {
        double best = Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            if (mode[i] == HOME) continue;
            for (int j = i + 1; j < n; j++) {
                if (mode[j] == HOME) continue;
                double dx = x[j] - x[i], dy = y[j] - y[i], dz = z[j] - z[i];
                best = Math.min(best,
                        Math.sqrt(dx * dx + dy * dy + dz * dz) / (half[i] + half[j]));
            }
        }
        return best;
    }

    private static int fl(double v) {
        return (int) Math.floor(v);
    }

    // Sets up a per-step cache of block boxes around the grains, if small enough
    private void fitGrid(double reach) {
        // The margin allows for travel during the coming substeps, capped at 4 blocks, plus one.
        // Example: one substep of 1/60 gives 24 / 60 + 1 = 1.4.
        gridOn = false;
        if (n == 0) return;
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        boolean any = false;
        for (int i = 0; i < n; i++) {
            if (mode[i] == HOME) continue;
            any = true;
            minX = Math.min(minX, x[i]);
            maxX = Math.max(maxX, x[i]);
            minY = Math.min(minY, y[i]);
            maxY = Math.max(maxY, y[i]);
            minZ = Math.min(minZ, z[i]);
            maxZ = Math.max(maxZ, z[i]);
        }
        if (!any) return;
        double m = Math.min(4.0, MAX_SPEED * reach) + 1;
        // One extra row below matches the collision scans, which also read the cell under the
        // grain.
        int x0 = fl(minX - m), y0 = fl(minY - m) - 1, z0 = fl(minZ - m);
        int nx = fl(maxX + m) - x0 + 1, ny = fl(maxY + m) - y0 + 1,
                nz = fl(maxZ + m) - z0 + 1;
        long cells = (long) nx * ny * nz;
        // Too large a cloud leaves gridOn false, so boxesAt reads blocks directly.
        if (cells > MOST_GRID) return;
        int size = (int) cells;
        if (gridBoxes.length < size) {
            gridBoxes = new double[Math.max(size, gridBoxes.length * 3 / 2)][];
            gridStamp = new int[gridBoxes.length];
            gridGen = 0;
        }
        // On wrap-around the stamps are cleared, so no old stamp can match the restarted
        // generation.
        if (++gridGen == Integer.MAX_VALUE) {
            Arrays.fill(gridStamp, 0);
            gridGen = 1;
        }
        gx0 = x0;
        gy0 = y0;
        gz0 = z0;
        gnx = nx;
        gny = ny;
        gnz = nz;
        gridOn = true;
    }

    /**
     * Returns the boxes of a block cell, filling the cache lazily on first use in a step; cells
     * outside the cache are read directly.
     */
    private double[] boxesAt(int bx, int by, int bz) {
        if (gridOn) {
            int ix = bx - gx0, iy = by - gy0, iz = bz - gz0;
            if (ix >= 0 && iy >= 0 && iz >= 0 && ix < gnx && iy < gny && iz < gnz) {
                int k = (ix * gny + iy) * gnz + iz;
                if (gridStamp[k] != gridGen) {
                    gridStamp[k] = gridGen;
                    gridBoxes[k] = blocks.boxes(bx, by, bz);
                }
                return gridBoxes[k];
            }
        }
        return blocks.boxes(bx, by, bz);
    }

    /**
     * Cube-against-box test with every face shrunk by EPS, so a grain resting exactly on a surface
     * does not count as overlapping.
     */
    private static boolean overlaps(double[] bx, int k, double cx, double cy, double cz,
                                    double h) {
        return cx + h > bx[k] + EPS && cx - h < bx[k + 3] - EPS
                && cy + h > bx[k + 1] + EPS && cy - h < bx[k + 4] - EPS
                && cz + h > bx[k + 2] + EPS && cz - h < bx[k + 5] - EPS;
    }

    /**
     * True if a cube of half-size h at the point overlaps any block box. The cell row below is
     * scanned too, so boxes that reach up from there are still found.
     */
    public boolean inside(double cx, double cy, double cz, double h) {
        for (int bx = fl(cx - h); bx <= fl(cx + h); bx++)
            for (int by = fl(cy - h) - 1; by <= fl(cy + h); by++)
                for (int bz = fl(cz - h); bz <= fl(cz + h); bz++) {
                    double[] boxes = boxesAt(bx, by, bz);
                    for (int k = 0; k + 5 < boxes.length; k += 6)
                        if (overlaps(boxes, k, cx, cy, cz, h)) return true;
                }
        return false;
    }

    void collideBlocks() {
        collideBlocks(true);
    }

    /**
     * Block collision for all grains. Clear grains are skipped; sleepers are checked only in the
     * last pass, and only if the frame moved them sideways.
     */
    void collideBlocks(boolean last) {
        for (int i = 0; i < n; i++) {
            if (mode[i] == HOME || clear[i]) continue;
            if (asleep[i] && (!last || x[i] == px[i] && z[i] == pz[i])) continue;
            collideBlocks(i);
        }
    }

    // Flags grains whose swept box touches no block, so block collision can skip them
    private void markClear(double h) {
        // Uses the swept box from start to current position, padded by 2.5 half-sizes plus 0.02,
        // since it runs before pair and obstacle moves that it cannot see.
        for (int i = 0; i < n; i++) {
            clear[i] = false;
            if (mode[i] == HOME || asleep[i] && x[i] == px[i] && z[i] == pz[i]) continue;
            double m = half[i] * 2.5 + 0.02;
            double x0 = Math.min(x[i], px[i]) - m, x1 = Math.max(x[i], px[i]) + m;
            double y0 = Math.min(y[i], py[i]) - m, y1 = Math.max(y[i], py[i]) + m;
            double z0 = Math.min(z[i], pz[i]) - m, z1 = Math.max(z[i], pz[i]) + m;
            boolean near = false;
            for (int bx = fl(x0); bx <= fl(x1) && !near; bx++)
                for (int by = fl(y0) - 1; by <= fl(y1) && !near; by++)
                    for (int bz = fl(z0); bz <= fl(z1) && !near; bz++) {
                        double[] boxes = boxesAt(bx, by, bz);
                        for (int k = 0; k + 5 < boxes.length; k += 6)
                            if (x1 > boxes[k] && x0 < boxes[k + 3] && y1 > boxes[k + 1]
                                    && y0 < boxes[k + 4] && z1 > boxes[k + 2]
                                    && z0 < boxes[k + 5]) {
                                near = true;
                                break;
                            }
                    }
            // A clear grain's position is also a known free position. Grains without one yet are
            // never marked clear, so their first check is a full one.
            if (!near && !Double.isNaN(lx[i])) {
                clear[i] = true;
                lx[i] = x[i];
                ly[i] = y[i];
                lz[i] = z[i];
                buried[i] = false;
            }
        }
    }

    private boolean[] clear = new boolean[0];

    /**
     * Pushes one grain out of block boxes for up to three passes, recording a free position as
     * soon as a pass finds no overlap. Stuck grains fall back to the last free position, then to a
     * clear spot up to 2 blocks higher, else they are flagged buried.
     */
    private void collideBlocks(int i) {
        double h = half[i];
        for (int pass = 0; pass < 3; pass++) {
            boolean moved = false;
            for (int bx = fl(x[i] - h); bx <= fl(x[i] + h); bx++)
                for (int by = fl(y[i] - h) - 1; by <= fl(y[i] + h); by++)
                    for (int bz = fl(z[i] - h); bz <= fl(z[i] + h); bz++) {
                        double[] boxes = boxesAt(bx, by, bz);
                        for (int k = 0; k + 5 < boxes.length; k += 6)
                            if (overlaps(boxes, k, x[i], y[i], z[i], h)) {
                                pushOut(boxes, k, i);
                                moved = true;
                            }
                    }
            if (!moved) {
                lx[i] = x[i];
                ly[i] = y[i];
                lz[i] = z[i];
                buried[i] = false;
                return;
            }
        }
        if (!inside(x[i], y[i], z[i], h)) {
            lx[i] = x[i];
            ly[i] = y[i];
            lz[i] = z[i];
            buried[i] = false;
            return;
        }
        // Still stuck: fall back to the last free position, then try lifting upwards
        if (!Double.isNaN(lx[i]) && !inside(lx[i], ly[i], lz[i], h)) {
            // Resetting px with the position keeps the jump from being read as velocity when
            // velocities are rebuilt.
            x[i] = lx[i];
            y[i] = ly[i];
            z[i] = lz[i];
            px[i] = x[i];
            py[i] = y[i];
            pz[i] = z[i];
            buried[i] = false;
            return;
        }
        for (double up = h; up <= 2; up += Math.max(0.02, h))
            if (!inside(x[i], y[i] + up, z[i], h)) {
                // Example: half 0.05 tries lifts of 0.05, 0.10 and so on, up to 2.
                y[i] += up;
                px[i] = x[i];
                py[i] = y[i];
                pz[i] = z[i];
                lx[i] = x[i];
                ly[i] = y[i];
                lz[i] = z[i];
                buried[i] = false;
                return;
            }
        // Buried grains cannot fall asleep and keep trying every substep.
        buried[i] = true;
    }

    /**
     * Moves the grain out of one box along the cheapest axis, waking it first.
     */
    private void pushOut(double[] bx, int k, int i) {
        if (asleep[i]) wake(i);
        double h = half[i];
        // Each value is how far the grain must move in that direction to leave the box.
        double west = x[i] + h - bx[k];
        double east = bx[k + 3] - (x[i] - h);
        double down = y[i] + h - bx[k + 1];
        double up = bx[k + 4] - (y[i] - h);
        double north = z[i] + h - bx[k + 2];
        double south = bx[k + 5] - (z[i] - h);
        // Pushing up is favoured, pushing down is penalised
        double best = up * UP_PREFERENCE;
        // Lifting costs 0.6 of its depth and pushing down 1.6, so grains prefer landing on top.
        // Example: up 0.05 (cost 0.03) beats west 0.04.
        int axis = 1, sign = 1;
        if (down * DOWN_COST < best) {
            best = down * DOWN_COST;
            sign = -1;
        }
        if (west < best) {
            best = west;
            axis = 0;
            sign = -1;
        }
        if (east < best) {
            best = east;
            axis = 0;
            sign = 1;
        }
        if (north < best) {
            best = north;
            axis = 2;
            sign = -1;
        }
        if (south < best) {
            axis = 2;
            sign = 1;
        }
        switch (axis) {
            // The extra 2e-4 exceeds the EPS shrink in overlaps, so the same box no longer
            // overlaps afterwards.
            case 0 -> x[i] += sign * ((sign > 0 ? east : west) + 2e-4);
            case 1 -> {
                y[i] += sign * ((sign > 0 ? up : down) + 2e-4);
                // Only an upward push from a block gives support and sets onBlock.
                if (sign > 0) {
                    supported[i] = true;
                    onBlock[i] = true;
                }
            }
            default -> z[i] += sign * ((sign > 0 ? south : north) + 2e-4);
        }
    }

    /**
     * Per-substep scratch per grain: pulled marks grains given pull forces, press holds overlap
     * depth from the pressure pass, and near marks grains within reach of an obstacle group.
     */
    private boolean[] pulled = new boolean[0];
    private float[] press = new float[0];
    private boolean[] near = new boolean[0];
    /**
     * Obstacle candidates packed as repeated runs of group index, count, then grain indices, up to
     * obstEnd.
     */
    private int[] obst = new int[0];
    private int obstEnd;

    // Packs, per obstacle group, [group index, count, grain indices...] into obst
    private int gatherCandidates() {
        // Test against the group bounds padded by each grain's half-size plus 0.15; this is what
        // gives near its meaning.
        Arrays.fill(near, 0, n, false);
        int need = 0, groups = obstacles.size();
        // Capacity covers every grain in up to two groups; beyond that the array doubles when
        // needed.
        if (obst.length < groups * 2 + n * 2) obst = new int[groups * 2 + n * 2 + 64];
        int at = 0;
        for (int g = 0; g < groups; g++) {
            Group gr = obstacles.get(g);
            int countAt = at + 1, begin = at + 2, c = 0;
            for (int i = 0; i < n; i++) {
                if (mode[i] == HOME) continue;
                double r = half[i] + 0.15;
                if (x[i] + r > gr.minX && x[i] - r < gr.maxX && y[i] + r > gr.minY
                        && y[i] - r < gr.maxY && z[i] + r > gr.minZ && z[i] - r < gr.maxZ) {
                    if (begin + c >= obst.length) obst = Arrays.copyOf(obst, obst.length * 2);
                    obst[begin + c++] = i;
                    near[i] = true;
                }
            }
            // A group with no candidates writes nothing, so the next group reuses the same slot.
            if (c == 0) continue;
            obst[at] = g;
            obst[countAt] = c;
            at = begin + c;
            need += c;
        }
        obstEnd = at;
        return need;
    }

    /**
     * Walks the packed runs and lets every obstacle part that overlaps a candidate's cube push it.
     */
    private void collideObstacles(int total) {
        for (int at = 0; at < obstEnd; ) {
            Group gr = obstacles.get(obst[at]);
            int c = obst[at + 1], begin = at + 2;
            for (int a = 0; a < c; a++) {
                int i = obst[begin + a];
                double r = half[i];
                for (Obstacle o : gr.parts) if (o.around(x[i], y[i], z[i], r)) o.push(this, i);
            }
            at = begin + c;
        }
    }

    /**
     * Moves one grain by the given offset. A move over 1e-3 wakes it, and a mostly upward move
     * (more than 60 degrees above horizontal) marks it supported like a block landing.
     */
    public void nudge(int i, double dx, double dy, double dz) {
        x[i] += dx;
        y[i] += dy;
        z[i] += dz;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (asleep[i] && d > 1e-3) wake(i);
        if (d > 1e-9 && dy / d > 0.5) supported[i] = true;
    }

    /**
     * Writes the mean position of the grains in mode m to out and returns true; with none it
     * returns false and leaves out untouched.
     */
    public boolean centre(byte m, double[] out) {
        double sx = 0, sy = 0, sz = 0;
        int c = 0;
        for (int i = 0; i < n; i++) {
            if (mode[i] != m) continue;
            sx += x[i];
            sy += y[i];
            sz += z[i];
            c++;
        }
        if (c == 0) return false;
        out[0] = sx / c;
        out[1] = sy / c;
        out[2] = sz / c;
        return true;
    }

    /**
     * Carrying frame velocity and power height from the previous substep, for jolt detection and
     * carrying sleepers.
     */
    private double lastFrameX, lastFrameZ, lastFrameY;
    /**
     * Time the power last moved; starting at negative infinity keeps centring off until it first
     * moves.
     */
    private double movedAt = Double.NEGATIVE_INFINITY;
    /**
     * Trail samples from sampleTrail, valid only during a substep in which pulling holds.
     */
    private final double[] lagX = new double[LAG_POINTS], lagY = new double[LAG_POINTS],
            lagZ = new double[LAG_POINTS];
    private final double[] lagVX = new double[LAG_POINTS], lagVY = new double[LAG_POINTS],
            lagVZ = new double[LAG_POINTS];
    /**
     * Delay covered by the samples, also used to turn a grain's tau into a sample position.
     */
    private double lagMax;
    private final double[] scratch = new double[3];
}
