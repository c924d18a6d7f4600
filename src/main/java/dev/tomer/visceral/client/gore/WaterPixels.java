/*
 * Holds a 16 by 16 grid of blood levels between 0 and 1 for one water face, and changes it through
 * deposits, random diffusion, whole-face shifts and a fixed fade per tick. Amounts that leave the
 * face through tick or shift go to an Overflow callback, and the receiver decides where they land.
 * The caller accumulates and uses up driftU and driftV. This class never reads them.
 */
package dev.tomer.visceral.client.gore;

import java.util.Random;

/**
 * Blood mixing into a water block, and flowing with the water. Each fluid face holds a small pixel layer; pixel levels stir (or move along the current) and thin out over time.
 */
public final class WaterPixels {

    /**
     * Levels below this are not drawn by shade and not counted by empty, so a grid whose pixels
     * all sit under it is treated as gone.
     */
    public static final float CLEAR = 0.08f;
    /**
     * Subtracted from every positive pixel once per tick. A full pixel at 1.0 reaches CLEAR after
     * (1.0 - 0.08) / 0.00125 = 736 ticks if nothing else moves it.
     */
    static final float FADE = 0.00125f;

    /**
     * Row-major with index v * 16 + u. add and tick keep each entry between 0 and 1.
     */
    public final float[] level = new float[16 * 16];
    public int color;
    /**
     * Fractional flow carried over between ticks, so a slow current still shifts the face once the
     * sum reaches a whole pixel.
     */
    float driftU;
    float driftV;

    /**
     * Out-of-range coordinates are rejected with false rather than wrapped, so a splash at an edge
     * simply loses its off-face neighbour.
     */
    public boolean add(int u, int v, float amount) {
        if (u < 0 || u > 15 || v < 0 || v > 15) {
            return false;
        }
        int i = v * 16 + u;
        // Levels saturate at 1, so repeated hits on one pixel stop adding.
        level[i] = Math.min(1f, level[i] + amount);
        return true;
    }

    public void splash(int u, int v, Random r) {
        add(u, v, 0.9f);
        // each of the four neighbours may catch some of the splash
        for (int k = 0; k < 4; k++) {
            if (r.nextFloat() < 0.6f) {
                add(u + ((k == 0) ? 1 : (k == 1) ? -1 : 0), v + ((k == 2) ? 1 : (k == 3) ? -1 : 0), 0.5f);
            }
        }
    }

    /**
     * Diffusion, and flow with the current. Pixels below 0.3 do not move; every pixel fades a little each tick.
     *
     * @param spill Receives whatever moves past the edge of the face; may be null.
     */
    public void tick(Random r, int steps, float fu, float fv, Overflow spill) {
        for (int n = 0; n < steps; n++) {
            int i = r.nextInt(16 * 16);
            float here = level[i];
            if (here < 0.3f) {
                continue;
            }
            // Recovers the column and row from the random flat index.
            int u = i % 16, v = i / 16;
            int du, dv;
            float pick = r.nextFloat();
            // When the flow is not negligible, half the moves follow its dominant axis and the
            // rest go in a random direction.
            if ((Math.abs(fu) + Math.abs(fv)) > 1.0E-6f && pick < 0.5f) {
                // takes the bigger of the two, in whichever direction the flow points
                if (Math.abs(fu) >= Math.abs(fv)) {
                    du = (fu > 0) ? 1 : -1;
                    dv = 0;
                } else {
                    du = 0;
                    dv = (fv > 0) ? 1 : -1;
                }
            } else {
                int d = r.nextInt(4);
                du = (d == 0) ? 1 : (d == 1) ? -1 : 0;
                dv = (d == 2) ? 1 : (d == 3) ? -1 : 0;
            }
            // Thirty percent leaves the source but only eighty percent of that arrives, so every
            // move loses some blood. For example, here at 0.8 and a neighbour at 0.5 give 0.24,
            // leaving 0.56 and raising the neighbour to 0.692.
            float give = here * 0.3f;
            int nu = u + du, nv = v + dv;
            // At an edge the move always happens, whatever lies beyond. floorMod turns 16 into 0
            // and -1 into 15, so the receiver gets the matching pixel on the near side of the next
            // face.
            if (nu < 0 || nu > 15 || nv < 0 || nv > 15) {
                if (spill != null) {
                    spill.spill(Math.floorMod(nu, 16), Math.floorMod(nv, 16), du, dv, give * 0.8f);
                }
                level[i] -= give;
                continue;
            }
            int j = nv * 16 + nu;
            // Blood only flows downhill by a margin of at least 0.1, which keeps two nearly equal
            // pixels from passing it back and forth.
            if (level[j] < here - 0.1f) {
                level[j] = Math.min(1f, level[j] + give * 0.8f);
                level[i] -= give;
            }
        }
        for (int i = 0; i < level.length; i++) {
            if (level[i] > 0f) {
                level[i] = Math.max(0f, level[i] - FADE);
            }
        }
    }

    /**
     * Moves every pixel of the face by (du, dv).
     *
     * @param out Receives whatever is pushed past the face's edge; may be null.
     */
    public void shift(int du, int dv, Overflow out) {
        // A fresh array keeps values already moved from being read again in the same pass. Cells
        // that nothing moves into end up at 0.
        float[] moved = new float[level.length];
        for (int v = 0; v < 16; v++) {
            for (int u = 0; u < 16; u++) {
                float l = level[v * 16 + u];
                if (l <= 0f) {
                    continue;
                }
                int nu = u + du, nv = v + dv;
                if (nu < 0 || nu > 15 || nv < 0 || nv > 15) {
                    if (out != null) {
                        // Unlike tick, the whole level crosses the edge with no loss.
                        out.spill(Math.floorMod(nu, 16), Math.floorMod(nv, 16), du, dv, l);
                    }
                    continue;
                }
                moved[nv * 16 + nu] = l;
            }
        }
        System.arraycopy(moved, 0, level, 0, moved.length);
    }

    public interface Overflow {
        void spill(int u, int v, int du, int dv, float amount);
    }

    public boolean empty() {
        for (float l : level) {
            // Uses the same threshold as shade 0, so a grid counts as empty exactly when nothing
            // of it would be drawn.
            if (l >= CLEAR) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps a pixel level to one of four shades; 0 is not drawn.
     */
    public static int shade(float level) {
        return (level < CLEAR) ? 0 : (level < 0.3f) ? 1 : (level < 0.6f) ? 2 : 3;
    }
}
