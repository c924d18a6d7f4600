/*
 * Simulates blood flowing down a model's surface. runLength and speed give the distance flowed as
 * an exponential approach to the full run. advance walks a Trail toward that distance in half-unit
 * steps, sliding along gravity projected onto the current quad, hopping to another quad through
 * nextFace when a step leaves it, wrapping onto an underside below an edge, and pooling when no
 * face is left or the wrap budget is spent. The Trail's points, quad, heading and wrap fields
 * persist between calls, so each advance resumes from the tip. reach then reads a trail to tell
 * how strongly a surface point is painted.
 */
package dev.tomer.visceral.client.blood;

import java.util.function.IntFunction;

import javax.annotation.Nullable;

/**
 * A blood run down a skin surface: how far it has flowed over time, and the polyline it walks
 * across the model's quads, wrapping under edges and pooling where it can go no further.
 */
public final class SkinRun {
    /**
     * Holds only static members and is never instantiated.
     */
    private SkinRun() {
    }

    /** Time scale of a run's flow, in ticks. */
    public static final double RUN_TICKS = 240;

    /** Polyline capacity of a {@link Trail}. */
    public static final int MAX_POINTS = 16;

    /** Minimum length of gravity projected onto a face for the run to keep sliding on it. */
    static final float FLAT = 0.25f;

    /** Dot of a face's normal with down above which the face counts as an underside. */
    static final float UNDERSIDE = 0.7f;

    /** Heading cosine at or above which a step extends the tip instead of adding a point. */
    static final float STRAIGHT = 0.985f;

    /** How far, in units, a run may wrap under an edge before it pools. */
    static final float WRAP = 2.5f;

    /** How far a run of full length {@code run} has flowed after {@code age} ticks. */
    public static float runLength(float run, double age) {
        // The distance nears run with time constant RUN_TICKS: with run 10 and age 240 it is 10 *
        // (1 - e^-1) ≈ 6.32, and by age 720 about 9.5. A non-positive run or age gives zero, and
        // so does NaN, because the comparisons fail.
        if (run > 0f && age > 0) {
            return (float) (run * (1.0 - Math.exp(-age / RUN_TICKS)));
        }
        return 0f;
    }

    /** The rate of {@link #runLength} at {@code age}, in units per tick. */
    public static float speed(float run, double age) {
        // The negated test also sends a NaN run to zero.
        if (!(run > 0f)) {
            return 0f;
        }
        // This is the derivative of runLength. A negative age is clamped to zero, so before the
        // run starts the speed is run / RUN_TICKS, e.g. 10 / 240 ≈ 0.042 units per tick.
        return (float) (run / RUN_TICKS * Math.exp(-Math.max(0.0, age) / RUN_TICKS));
    }

    /**
     * The path a run has walked. Points are stored flat as {@code [x,y,z,nx,ny,nz] * MAX_POINTS};
     * the accessors return copies.
     */
    public static final class Trail {
        /**
         * Only the first n points hold data; the buffer is fixed at MAX_POINTS points.
         */
        final float[] p = new float[6 * MAX_POINTS];
        int n;
        /**
         * The distance flowed so far. On pooling, advance sets it to the target even when the walk
         * stopped short, so pooled runs report their full target length.
         */
        float length;
        /**
         * Once set, advance returns false for every later call, so the trail is frozen.
         */
        boolean pooled;

        /** The quad the tip is on. */
        int quad = -1;

        /** Unit heading of the last added segment. */
        float wx, wy, wz;

        /** Heading while wrapped under an edge; zero when not wrapped. */
        float wrapX, wrapY, wrapZ;
        /** Distance travelled since the run wrapped. */
        float wrapped;
        /** Point and normal of the edge the run wrapped over. */
        @Nullable float[] lip;

        /** Number of kept points. */
        public int points() {
            return n;
        }

        /** How far the run got along the surface, in units. */
        public float length() {
            return length;
        }

        /** True once the run has pooled and stopped. */
        public boolean pooled() {
            return pooled;
        }

        /** One kept point, as a copy. */
        public float[] point(int i) {
            // i is checked only against the buffer, not against n, so indices from n up return
            // stale or zero data.
            float[] out = new float[6];
            System.arraycopy(p, 6 * i, out, 0, 6);
            return out;
        }

        /** The tip of the run, or null before it has begun. */
        public float[] tip() {
            return n == 0 ? null : point(n - 1);
        }

        void add(float x, float y, float z, float nx, float ny, float nz) {
            // With 16 points held, each new point overwrites slot 15. The first 15 points stay
            // fixed and only the newest point moves.
            if (n >= MAX_POINTS) {
                n = MAX_POINTS - 1; // full: the last point is replaced
            }
            int i = 6 * n;
            p[i] = x;
            p[i + 1] = y;
            p[i + 2] = z;
            p[i + 3] = nx;
            p[i + 4] = ny;
            p[i + 5] = nz;
            n++;
        }

        void moveTip(float x, float y, float z) {
            // Keeps the tip's normal and adds no point; it needs n of at least 1.
            int i = 6 * (n - 1);
            p[i] = x;
            p[i + 1] = y;
            p[i + 2] = z;
        }
    }

    /** Advances the run with a single down direction for every part. */
    public static boolean advance(SkinPaint.TexelMap map, SkinPaint.Resolved r,
                                  float dx, float dy, float dz, long now) {
        // A null downOf makes downFor return this down for every part.
        return advance(map, r, dx, dy, dz, now, null);
    }

    /**
     * Walks the run's trail along the surface up to its current length. {@code downOf} may give a
     * part its own down direction; parts without one use {@code (dx, dy, dz)}. Returns whether the
     * trail changed.
     */
    public static boolean advance(SkinPaint.TexelMap map, SkinPaint.Resolved r,
                                  float dx, float dy, float dz, long now,
                                  @Nullable IntFunction<float[]> downOf) {
        Trail t = r.trail;
        // Gives up when there is no trail, when the resolved quad index lies outside map.quads, or
        // when runMax is non-positive or NaN.
        if (t == null || r.quad < 0 || r.quad >= map.quads.size() || !(r.runMax > 0f)) {
            return false;
        }
        // A zero or NaN down direction cannot be normalised, so the run does not move.
        float dl = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (!(dl > 1e-6f)) {
            return false;
        }
        float gx0 = dx / dl, gy0 = dy / dl, gz0 = dz / dl;
        // The home part is where the run started. downFor uses the given down there and may use a
        // part's own down everywhere else.
        int home = map.quads.get(r.quad).part;

        // The first call seeds the trail with the start point and its quad's normal, so the tip()
        // read below is never null.
        if (t.n == 0) {
            t.quad = r.quad;
            SkinPaint.Quad q = map.quads.get(r.quad);
            t.add(r.x, r.y, r.z, q.nx, q.ny, q.nz);
        }
        if (t.pooled) {
            return false;
        }

        // now - r.wet is the run's age. The max keeps the target from dropping below what was
        // already walked.
        float target = Math.max(t.length, runLength(r.runMax, now - r.wet));
        float left = target - t.length;
        // Anything under a twentieth of a unit is left for a later call, which avoids tiny steps.
        if (left < map.unit * 0.05f) {
            return false;
        }

        boolean moved = false;
        // Steps are half a unit, so with unit 1 and 1.3 left the steps are 0.5, 0.5 and 0.3.
        float step = map.unit * 0.5f;

        float[] tip = t.tip();
        float x = tip[0], y = tip[1], z = tip[2];
        SkinPaint.Quad q = map.quads.get(t.quad);
        float[] g = downFor(q.part, home, gx0, gy0, gz0, downOf);
        // Bounds one call at 400 steps, even if left is never used up.
        int guard = 0;
        while (left > 1e-6f && guard++ < 400) {
            // Wrapped runs follow the wrap heading; otherwise gravity projected onto the face.
            boolean under = t.wrapX != 0f || t.wrapY != 0f || t.wrapZ != 0f;
            float tx, ty, tz;
            if (under) {
                tx = t.wrapX;
                ty = t.wrapY;
                tz = t.wrapZ;
            } else {
                // Removes gravity's component along the face normal. On a vertical face dn is 0
                // and the tangent has length 1. If the normal's dot with down is 0.97, the tangent
                // is about 0.24, which is below FLAT, so the run stops.
                float dn = g[0] * q.nx + g[1] * q.ny + g[2] * q.nz;
                tx = g[0] - dn * q.nx;
                ty = g[1] - dn * q.ny;
                tz = g[2] - dn * q.nz;
                float tl = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
                if (tl < FLAT) {
                    break; // too flat to slide on
                }
                tx /= tl;
                ty /= tl;
                tz /= tl;
            }
            float s = Math.min(step, left);
            float nx = x + tx * s, ny = y + ty * s, nz = z + tz * s;
            int hop = -1;
            // off means the tentative end point falls outside the current quad.
            boolean off = SkinPaint.inQuad(q.c, nx, ny, nz, q) == null;
            if (under) {
                t.wrapped += s;
                // While wrapped, the current part's quads are excluded, so only a sloped face of
                // another part can end the wrap.
                hop = nextFace(map, t.quad, nx, ny, nz, g[0], g[1], g[2], false, q.part);
                if (hop < 0 && (off || t.wrapped > WRAP * map.unit + 1e-6f)) {
                    // Nowhere to go off the face or past the wrap budget: pool.
                    t.pooled = true;
                    t.length = target;
                    moved = true;
                    break;
                }
            } else if (off) {
                // On leaving the face, the nearest sloped face of any part at the new point is
                // taken.
                hop = nextFace(map, t.quad, nx, ny, nz, g[0], g[1], g[2], false, -1);
                if (hop < 0) {
                    // No face ahead: try to wrap onto an underside below the edge.
                    hop = nextFace(map, t.quad, nx, ny, nz, g[0], g[1], g[2], true, -1);
                    if (hop < 0) {
                        t.pooled = true;
                        t.length = target;
                        moved = true;
                        break;
                    }
                    SkinPaint.Quad o = map.quads.get(hop);
                    float[] p = onto(o, nx, ny, nz);
                    // Wrap heading: away from the face just left, within the underside's plane.
                    float wx = -q.nx, wy = -q.ny, wz = -q.nz;
                    float wn = wx * o.nx + wy * o.ny + wz * o.nz;
                    wx -= wn * o.nx;
                    wy -= wn * o.ny;
                    wz -= wn * o.nz;
                    float wl = (float) Math.sqrt(wx * wx + wy * wy + wz * wz);
                    // Parallel normals leave no heading within the underside, so the run pools
                    // instead.
                    if (!(wl > 1e-4f)) {
                        t.pooled = true;
                        t.length = target;
                        moved = true;
                        break;
                    }
                    // Records the wrap point and the normal of the face it left; reach draws a
                    // larger blot there once the run has pooled.
                    t.lip = new float[]{p[0], p[1], p[2], q.nx, q.ny, q.nz};
                    t.quad = hop;
                    q = o;
                    g = downFor(q.part, home, gx0, gy0, gz0, downOf);
                    t.add(p[0], p[1], p[2], o.nx, o.ny, o.nz);
                    // Clearing the heading makes the next sliding step add a point rather than
                    // extend one.
                    t.wz = 0f;
                    t.wy = 0f;
                    t.wx = 0f;
                    t.wrapX = wx / wl;
                    t.wrapY = wy / wl;
                    t.wrapZ = wz / wl;
                    t.wrapped = 0f;
                    x = p[0];
                    y = p[1];
                    z = p[2];
                    // The crossing step counts toward the distance flowed even though its end
                    // point was projected onto the new plane.
                    left -= s;
                    t.length += s;
                    moved = true;
                    // The next iteration then moves along the wrap heading set here.
                    continue;
                }
            }
            // A hop projects the point onto the new face's plane and switches q and g, so later
            // steps slide by that face and that part's down.
            if (hop >= 0) {
                SkinPaint.Quad o = map.quads.get(hop);
                float[] p = onto(o, nx, ny, nz);
                nx = p[0];
                ny = p[1];
                nz = p[2];
                t.quad = hop;
                q = o;
                g = downFor(q.part, home, gx0, gy0, gz0, downOf);
                t.add(nx, ny, nz, o.nx, o.ny, o.nz);
                // A new face starts a new stretch and ends any wrap.
                t.wz = 0f;
                t.wy = 0f;
                t.wx = 0f;
                // With the wrap heading zeroed, the next step slides by gravity again. wrapped
                // keeps its value until the next wrap resets it.
                t.wrapZ = 0f;
                t.wrapY = 0f;
                t.wrapX = 0;
            } else if (under) {
                // First wrapped step adds a point; later ones extend it.
                if (t.wrapped <= s + 1e-6f) {
                    t.add(nx, ny, nz, q.nx, q.ny, q.nz);
                } else {
                    t.moveTip(nx, ny, nz);
                }
            } else if (t.n >= 2 && tx * t.wx + ty * t.wy + tz * t.wz >= STRAIGHT) {
                t.moveTip(nx, ny, nz);
            } else {
                // Remembers this segment's heading so the straightness test on the next steps can
                // compare against it.
                t.add(nx, ny, nz, q.nx, q.ny, q.nz);
                t.wx = tx;
                t.wy = ty;
                t.wz = tz;
            }
            x = nx;
            y = ny;
            z = nz;
            left -= s;
            t.length += s;
            moved = true;
        }
        // A wrapped run that reached its full length or its wrap budget pools.
        if (!t.pooled && (t.wrapX != 0f || t.wrapY != 0f || t.wrapZ != 0f)
                && (t.length >= r.runMax - map.unit * 0.05f
                || t.wrapped >= WRAP * map.unit - 1e-6f)) {
            t.pooled = true;
            moved = true;
        }
        return moved;
    }

    /** Projects the point onto {@code o}'s plane. */
    private static float[] onto(SkinPaint.Quad o, float x, float y, float z) {
        // off is the signed distance from the quad's plane, measured from its point c along its
        // normal.
        float off = (x - o.c[0]) * o.nx + (y - o.c[1]) * o.ny + (z - o.c[2]) * o.nz;
        return new float[]{x - off * o.nx, y - off * o.ny, z - off * o.nz};
    }

    /** The down direction for {@code part}: its own from {@code downOf} when it is not the home part
     *  and has a usable one, else the given down. */
    private static float[] downFor(int part, int home, float gx, float gy, float gz,
                                   @Nullable IntFunction<float[]> downOf) {
        // The home part and negative parts always take the given down. A null result from downOf,
        // or one with zero, infinite or NaN length, also falls back to it.
        if (part != home && part >= 0 && downOf != null) {
            float[] d = downOf.apply(part);
            if (d != null) {
                float l = (float) Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
                if (l > 1e-6f && Float.isFinite(l)) {
                    return new float[]{d[0] / l, d[1] / l, d[2] / l};
                }
            }
        }
        return new float[]{gx, gy, gz};
    }

    static int nextFace(SkinPaint.TexelMap map, int from, float x, float y, float z,
                        float dx, float dy, float dz) {
        // Considers non-underside faces of every part.
        return nextFace(map, from, x, y, z, dx, dy, dz, false, -1);
    }

    /**
     * The quad a run at {@code (x, y, z)} moves onto when leaving {@code from}, or -1. With
     * {@code underside} only faces pointing down are considered, otherwise only the rest;
     * {@code skipPart} excludes one part's quads (-1 for none).
     */
    static int nextFace(SkinPaint.TexelMap map, int from, float x, float y, float z,
                        float dx, float dy, float dz, boolean underside, int skipPart) {
        SkinPaint.Quad f = map.quads.get(from);
        // A candidate's plane may lie up to 0.6 unit from the point. When it is nearly coplanar
        // with the current face (turn > 0.9), the limit is 0.1 unit, so a parallel neighbour must
        // sit almost flush.
        float slack = map.unit * 0.6f;
        float borrow = map.unit * 0.1f;
        int best = -1;
        float bestRank = Float.MAX_VALUE;
        for (int i = 0; i < map.quads.size(); i++) {
            if (i == from) {
                continue;
            }
            SkinPaint.Quad o = map.quads.get(i);
            if (skipPart >= 0 && o.part == skipPart) {
                continue;
            }
            // Skip faces turned away from the current one.
            float turn = o.nx * f.nx + o.ny * f.ny + o.nz * f.nz;
            // Faces whose normals are more than 120 degrees from the current face's normal are
            // excluded.
            if (turn < -0.5f) {
                continue;
            }
            float down = o.nx * dx + o.ny * dy + o.nz * dz;
            // A face counts as an underside when its normal lies within about 45 degrees of down
            // (dot > 0.7), and it must match the requested kind.
            if (underside != down > UNDERSIDE) {
                continue;
            }
            // Non-underside faces need enough slope to slide along.
            if (!underside) {
                float dn = dx * o.nx + dy * o.ny + dz * o.nz;
                float tx = dx - dn * o.nx, ty = dy - dn * o.ny, tz = dz - dn * o.nz;
                // 0.0625 is FLAT squared, the same slope test that advance applies on the current
                // face.
                if (tx * tx + ty * ty + tz * tz < 0.0625f) {
                    continue;
                }
            }
            float off = (x - o.c[0]) * o.nx + (y - o.c[1]) * o.ny + (z - o.c[2]) * o.nz;
            if (Math.abs(off) > (turn > 0.9f ? borrow : slack)) {
                continue;
            }
            float fx = x - off * o.nx, fy = y - off * o.ny, fz = z - off * o.nz;
            // The point projected onto the candidate must pass SkinPaint.onFace, called with a
            // tolerance of a tenth of a unit.
            if (!SkinPaint.onFace(o, fx, fy, fz, map.unit * 0.1f)) {
                continue;
            }
            // Nearest plane wins, with a small penalty for changing part.
            float rank = Math.abs(off) + (o.part == f.part ? 0f : map.unit * 0.05f);
            if (rank < bestRank) {
                bestRank = rank;
                best = i;
            }
        }
        return best;
    }

    /**
     * How strongly the trail covers the point {@code (qx, qy, qz)} with surface normal
     * {@code (mx, my, mz)}: checks each segment, the lip of a pooled run, and the tip.
     */
    static float reach(@Nullable Trail t, float unit, float wide, float strength,
                       float qx, float qy, float qz, float mx, float my, float mz) {
        // An absent or empty trail covers nothing.
        if (t == null || t.n == 0) {
            return 0f;
        }
        float best = 0f;
        // The floor keeps the along-run fraction from dividing by zero on a trail that has not
        // moved.
        float total = Math.max(t.length, 1e-4f);
        float along = 0f;
        for (int i = 0; i + 1 < t.n; i++) {
            int a = 6 * i, b = 6 * (i + 1);
            // Each segment uses the normal stored at its end point, which is the face it arrived
            // on.
            float nx = t.p[b + 3], ny = t.p[b + 4], nz = t.p[b + 5];
            float sx = t.p[b] - t.p[a], sy = t.p[b + 1] - t.p[a + 1], sz = t.p[b + 2] - t.p[a + 2];
            float len = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
            if (len < 1e-6f) {
                continue;
            }
            // Only a point facing the same way as the segment's face can be reached.
            if (mx * nx + my * ny + mz * nz >= 0.35f) {
                float rx = qx - t.p[a], ry = qy - t.p[a + 1], rz = qz - t.p[a + 2];
                float dn = rx * nx + ry * ny + rz * nz;
                if (Math.abs(dn) <= unit * 1.25f) {
                    // u is the projection of the point onto the segment, 0 at its start and 1 at
                    // its end; points beyond either end are skipped.
                    float u = (rx * sx + ry * sy + rz * sz) / (len * len);
                    if (u >= 0f && u <= 1f) {
                        float px = rx - u * sx - dn * nx, py = ry - u * sy - dn * ny, pz = rz - u * sz - dn * nz;
                        float d = (float) Math.sqrt(px * px + py * py + pz * pz);
                        // The run narrows and weakens toward its end.
                        float down = (along + u * len) / total;
                        float width = unit * (0.5f + 0.35f * (1f - down)) * wide;
                        if (d < width) {
                            best = Math.max(best, strength * (0.6f + 0.15f * (1f - down)));
                        }
                    }
                }
            }
            // Degenerate segments are skipped above without adding to along.
            along += len;
        }
        // A pooled run also covers the edge it wrapped over.
        if (t.pooled && t.lip != null
                && mx * t.lip[3] + my * t.lip[4] + mz * t.lip[5] >= 0.35f) {
            // The lip blot's radius is unit * 1.15 * max(1, wide * 0.85), so any wide below about
            // 1.18 uses the 1.15-unit floor.
            float rx = qx - t.lip[0], ry = qy - t.lip[1], rz = qz - t.lip[2];
            float dn = rx * t.lip[3] + ry * t.lip[4] + rz * t.lip[5];
            if (Math.abs(dn) <= unit * 1.25f) {
                float px = rx - dn * t.lip[3], py = ry - dn * t.lip[4], pz = rz - dn * t.lip[5];
                if ((float) Math.sqrt(px * px + py * py + pz * pz) < unit * 1.15f * Math.max(1f, wide * 0.85f)) {
                    best = Math.max(best, strength * 1.75f);
                }
            }
        }
        // The tip's drop, larger once pooled.
        int h = 6 * (t.n - 1);
        float nx = t.p[h + 3], ny = t.p[h + 4], nz = t.p[h + 5];
        // No tip drop is drawn until the run has flowed half a unit.
        if (t.length > unit * 0.5f
                && mx * nx + my * ny + mz * nz >= 0.35f) {
            float rx = qx - t.p[h], ry = qy - t.p[h + 1], rz = qz - t.p[h + 2];
            float dn = rx * nx + ry * ny + rz * nz;
            // Nothing follows the tip check, so returning early keeps the segment and lip result.
            if (Math.abs(dn) > unit * 1.25f) {
                return best;
            }
            float px = rx - dn * nx, py = ry - dn * ny, pz = rz - dn * nz;
            float d = (float) Math.sqrt(px * px + py * py + pz * pz);
            // A pooled tip spreads to 1.15 unit instead of 0.8 and paints 1.75 times as strong.
            float radius = unit * (t.pooled ? 1.15f : 0.8f) * Math.max(1f, wide * 0.85f);
            if (d < radius) {
                best = Math.max(best, strength * (t.pooled ? 1.75f : 1f));
            }
        }
        return best;
    }

    /** A new trail for a run of length {@code runMax}, or null when there is no run. */
    @Nullable
    static Trail of(float runMax) {
        // A NaN or non-positive runMax gives no trail, which advance and reach both treat as
        // nothing to do.
        return runMax > 0 ? new Trail() : null;
    }
}
