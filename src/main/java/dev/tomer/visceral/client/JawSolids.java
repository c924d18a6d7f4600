/*
 * Builds per-frame collision boxes for the jaws of nearby carnivore players, and eases each
 * player's eye height between ticks so the jaw follows a smooth eye. tick() keeps a previous and
 * current eye height per player id in EYES. drawn() reads these through eased() and eye(), then
 * adds head turn, jaw angle and lunge. frame() feeds that jaw into each player's persistent
 * MovingBox array in HEADS and collects every box into BOXES. Within a frame, span() then narrows
 * the boxes to a slice of the tick and stepped() settles them after each step, so the calls run in
 * that order; clear() empties all three stores together.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.chem.CarnivoreLean;
import dev.tomer.visceral.chem.JawMath;
import dev.tomer.visceral.chem.MaterialForms;
import dev.tomer.visceral.physics.MovingBox;
import dev.tomer.visceral.size.BodySize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

import org.joml.Vector3d;

/**
 * The jaw as collision solids. {@link JawMath} computes where each carnivore player's jaw
 * is; this turns that into {@link MovingBox}es.
 */
final class JawSolids {
    /** Distance from the camera beyond which a player's jaw is not made solid. */
    static final double VIEW = 64.0;

    /** Speed limit handed to {@link JawMath#moveBoxes}, scaled up by body size. */
    static final double MOST_SPEED = 3.0;

    /** Jaw boxes kept per player id. */
    private static final Map<Integer, MovingBox[]> HEADS = new HashMap<>();

    /**
     * Flat list of the boxes in HEADS for jaws solid this frame; frame() rebuilds it and boxes()
     * hands out this same live list.
     */
    private static final List<MovingBox> BOXES = new ArrayList<>();

    /** Boxes per jaw. */
    static final int PIECES = 8;

    private JawSolids() {
    }

    static void clear() {
        HEADS.clear();
        BOXES.clear();
        EYES.clear();
    }

    /** Every carnivore jaw as collision solids. */
    static List<MovingBox> boxes() {
        return BOXES;
    }

    /**
     * Refresh the jaw boxes for this render frame, once per player per frame. Bounded by
     * distance from the camera.
     */
    static void frame() {
        // Cleared first so only players passing the checks below contribute boxes this frame.
        BOXES.clear();
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // With no level every stored jaw is dropped; EYES is left for tick() to clear.
        if (level == null) {
            HEADS.clear();
            return;
        }
        float partial = RenderState.partialTick;
        Set<Integer> seen = new HashSet<>();
        for (Player p : level.players()) {
            // Squared distances avoid a square root: VIEW of 64 gives a limit of 4096.
            if (!solid(p) || p.distanceToSqr(RenderState.cam.x, RenderState.cam.y, RenderState.cam.z) > VIEW * VIEW) {
                continue;
            }
            JawMath.Jaw jaw = drawn(p, partial);
            MovingBox[] head = HEADS.get(p.getId());
            // A new player gets PIECES fresh boxes, which are kept across frames so later frames
            // move the same boxes on from where they were.
            boolean fresh = head == null;
            if (fresh) {
                head = new MovingBox[PIECES];
                for (int i = 0; i < head.length; i++) {
                    head[i] = new MovingBox();
                }
                HEADS.put(p.getId(), head);
            }
            // The speed limit grows with body size but never drops below the base: scale 0.5 gives
            // 3.0, scale 2 gives 6.0.
            JawMath.moveBoxes(jaw, head, MOST_SPEED * Math.max(1, BodySize.scale(p)));
            for (MovingBox box : head) {
                // Boxes created this frame are settled right after their first placement, the same
                // call stepped() makes after a step.
                if (fresh) {
                    box.still();
                }
                // The span starts as the whole frame; span() may narrow it for each step.
                box.span(0, 1);
                BOXES.add(box);
            }
            seen.add(p.getId());
        }
        // Forgets jaws of players who were not solid and in range this frame, so a returning
        // player starts with fresh boxes.
        HEADS.keySet().retainAll(seen);
    }

    /** Mark how far through the tick the caller is (0 = tick start, 1 = now). */
    static void span(int i, int n) {
        // An n below 1 is treated as 1; step i of n covers i/n to (i+1)/n, both capped at 1, so
        // i=1, n=4 gives 0.25 to 0.5.
        int all = Math.max(1, n);
        for (MovingBox b : BOXES) {
            b.span(Math.min(1.0, (double) i / all), Math.min(1.0, (double) (i + 1) / all));
        }
    }

    /** Settle the boxes after a step. */
    static void stepped() {
        for (MovingBox b : BOXES) {
            b.still();
        }
    }

    /**
     * Whether a player's jaw is solid: a living, visible, awake carnivore that is neither a
     * corpse nor an active ragdoll.
     */
    static boolean solid(Player p) {
        return MaterialForms.carnivore(p) && p.isAlive() && !p.isSpectator() && !p.isInvisible()
            && !p.isSleeping() && RagdollManager.get().corpseOf(p) == null
            && !ActiveRagdolls.has(p);
    }

    /** The jaw as drawn on a player: their render position, lean, size, and lunge. */
    static JawMath.Jaw drawn(Player p, float partial) {
        return drawn(p, partial, false);
    }

    /** Eye heights last seen per player, eased between ticks. */
    private static final Map<Integer, double[]> EYES = new HashMap<>();

    /** Run once per client tick: eases each player's eye height. */
    static void tick() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            EYES.clear();
            return;
        }
        Set<Integer> seen = new HashSet<>();
        for (Player p : level.players()) {
            double to = p.getEyeHeight();
            // A first sighting fills both slots with the current height, so easing never starts
            // from zero.
            double[] h = EYES.computeIfAbsent(p.getId(), k -> new double[]{to, to});
            // Slot 0 keeps last tick's eased value and slot 1 the new one, for eased() to lerp
            // between.
            h[0] = h[1];
            h[1] = easeEye(h[1], to, BodySize.scale(p));
            seen.add(p.getId());
        }
        EYES.keySet().retainAll(seen);
    }

    /**
     * Halves the gap to the target eye height; a large jump or a tiny gap goes straight
     * to the target.
     */
    static double easeEye(double h, double to, double scale) {
        double left = to - h;
        // The jump limit scales with body size but is never below 0.6. At scale 1, moving from
        // 1.62 toward 1.27 gives a gap of 0.35, which is halved to 1.445, while a gap of 1.0 goes
        // straight to the target.
        if (Math.abs(left) > 0.6 * Math.max(1, scale) || Math.abs(left) < 0.001) {
            return to;
        }
        return h + left * 0.5;
    }

    /** Eased eye height relative to the current one. */
    static double eased(Player p, float partial) {
        // Returns the eased height minus the current one, so the result is 0 for unseen players
        // and non-zero only while easing is in progress.
        double[] h = EYES.isEmpty() ? null : EYES.get(p.getId());
        return h == null ? 0.0 : Mth.lerp(partial, h[0], h[1]) - p.getEyeHeight();
    }

    /** The eye the jaw is placed from, with the eased eye height. */
    static Vector3d eye(Player p, float partial) {
        return CarnivoreLean.eye(p, partial).add(0, eased(p, partial), 0);
    }

    /**
     * Places the jaw from the eased eye with the plain interpolated head yaw and view pitch. It
     * adds no turn, passes zero for the last two arguments and applies no lunge, unlike drawn.
     */
    static JawMath.Jaw head(Player p, float partial) {
        return JawMath.place(
            eye(p, partial),
            Mth.lerp(partial, p.yHeadRotO, p.yHeadRot),
            p.getViewXRot(partial),
            BodySize.scale(p), 0, 0
        );
    }

    /** {@code open} lets a snapping jaw take its snap angle; the solids pass false. */
    static JawMath.Jaw drawn(Player p, float partial, boolean open) {
        Vector3d eye = eye(p, partial);
        double[] turn = CarnivoreClient.turn(p, partial);
        // The turn adds a yaw offset from slot 0 and a pitch offset from slot 1 on top of the head
        // direction.
        double yaw = Mth.lerp(partial, p.yHeadRotO, p.yHeadRot) + turn[0];
        double pitch = p.getViewXRot(partial) + turn[1];
        double scale = BodySize.scale(p);
        JawMath.Jaw jaw;
        // A snapping jaw takes its snap angle, with no lunge, only when the caller asks for open;
        // the solids always take the else path.
        if (open && CarnivoreClient.snapping(p)) {
            // The eye is copied so the returned jaw does not share the vector computed above.
            jaw = JawMath.place(new Vector3d(eye), yaw, pitch, scale, CarnivoreClient.snapFrom(p), 0);
        } else {
            jaw = JawMath.place(
                new Vector3d(eye), yaw, pitch, scale, CarnivoreClient.angle(p, partial), 0
            );
            // Push the jaw forward by the lunge
            double lunge = JawPose.shareOf(CarnivoreClient.lunge(p, partial)) * 4.0 * (jaw.radius() / 8.0);
            // The lunge scales with jaw radius, taking radius 8 as the base: a share of 0.5 at
            // radius 8 pushes 0.5 * 4 * 1 = 2 along forward, and only 1 at radius 4.
            jaw = jaw.moved(jaw.forward().x * lunge, jaw.forward().y * lunge, jaw.forward().z * lunge);
        }
        return jaw;
    }
}
