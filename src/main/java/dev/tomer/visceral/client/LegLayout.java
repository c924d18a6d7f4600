/*
 * Which parts of a model are its legs, found once per model from the part names and kept in
 * CACHE. Each leg is kept by its top part (the highest part whose name places it); a part under it
 * belongs to the same leg. Corners are read twice, once with arms standing for front legs (a
 * quadruped's plan) and once without. The gait (LegLossGait) asks for the drawn plan, the hips'
 * heights and places, and the parts of each corner or leg; LostLimbs and ClientHitShapes ask which
 * parts belong to a limb.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.client.skeleton.PoseModel;
import dev.tomer.visceral.combat.BodyPlan;
import dev.tomer.visceral.combat.BodyRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The legs and wings of one model.
 */
final class LegLayout {
    /** One layout per model, dropped with the model. */
    private static final Map<Object, LegLayout> CACHE = Collections.synchronizedMap(new WeakHashMap<>());

    /** The height the model's origin is drawn at above the feet, as the gait's floor points use. */
    static final double ORIGIN = 1.501;

    /** The top parts of each corner, arms read as front legs. */
    private final Map<BodyPlan.Corner, List<Object>> fourLegged = new EnumMap<>(BodyPlan.Corner.class);
    /** The top parts of each corner, arms read as arms. */
    private final Map<BodyPlan.Corner, List<Object>> upright = new EnumMap<>(BodyPlan.Corner.class);
    /** The parts named as wings. */
    final List<Object> wings = new ArrayList<>();
    /** The names the plan is read from (overlay parts left out). */
    private final List<String> names = new ArrayList<>();
    private final boolean humanoid;

    private LegLayout(PoseModel info) {
        humanoid = info.model instanceof HumanoidModel<?>;
        for (Object p : info.all) {
            if (info.followerOf.containsKey(p)) continue;
            String name = info.nameOf(p);
            names.add(name);
            if (name.toLowerCase(Locale.ROOT).contains("wing")) wings.add(p);
            place(info, p, BodyPlan.cornerOf(name, true), fourLegged);
            place(info, p, BodyPlan.cornerOf(name, false), upright);
        }
    }

    /** Adds a part to its corner unless a part above it already stands for that corner. */
    private static void place(PoseModel info, Object p, @Nullable BodyPlan.Corner c,
            Map<BodyPlan.Corner, List<Object>> into) {
        if (c == null) return;
        List<Object> tops = into.computeIfAbsent(c, k -> new ArrayList<>());
        for (Object up = info.parent.get(p); up != null; up = info.parent.get(up)) {
            if (tops.contains(up)) return;
        }
        // Parts are walked parents first, so a part found here has no child in the list yet.
        tops.add(p);
    }

    static LegLayout of(PoseModel info) {
        return CACHE.computeIfAbsent(info.model, m -> new LegLayout(info));
    }

    /** The body the legs draw: read from the names, with arms as front legs when {@code four}. */
    BodyPlan plan(boolean four) {
        return BodyPlan.fromPartNames(names, humanoid, four);
    }

    /** The top parts of a corner; {@code armsAreLegs} reads arm parts as front legs. */
    List<Object> corner(BodyPlan.Corner c, boolean armsAreLegs) {
        return (armsAreLegs ? fourLegged : upright).getOrDefault(c, List.of());
    }

    /** The top parts of a two-legged body's left or right leg. */
    List<Object> legs(boolean left) {
        return corner(left ? BodyPlan.Corner.LEFT_HIND : BodyPlan.Corner.RIGHT_HIND, true);
    }

    /** A top part and every part under it that carries geometry. */
    List<Object> drawnParts(PoseModel info, Object top) {
        List<Object> out = new ArrayList<>();
        List<Object> open = new ArrayList<>(List.of(top));
        while (!open.isEmpty()) {
            Object p = open.remove(open.size() - 1);
            if (info.bounds(p) != null) out.add(p);
            open.addAll(info.children(p));
        }
        return out;
    }

    /** Where a leg hinges, in its top part's own space: its pivot, kept on its box. */
    Vector3f hipInPart(PoseModel info, Object part) {
        return info.turnPoint(part, new Vector3f());
    }

    /**
     * The hips in the body's space (x to the left, y up from the feet, z back), from the bind
     * pose: the front pair (or, for a two-legged body, the legs themselves) and the hind pair.
     * A pair the model lacks stands at half the standing height, under the middle.
     */
    GaitPose.Legs measure(PoseModel info, boolean four, double standing) {
        List<Object> hindL = four ? corner(BodyPlan.Corner.LEFT_HIND, true) : legs(true);
        List<Object> hindR = four ? corner(BodyPlan.Corner.RIGHT_HIND, true) : legs(false);
        double[] hind = pair(info, hindL, hindR, standing);
        double[] front = four ? pair(info, corner(BodyPlan.Corner.LEFT_FRONT, true),
                corner(BodyPlan.Corner.RIGHT_FRONT, true), standing) : hind;
        return new GaitPose.Legs(front[0], hind[0], front[1], hind[1], Math.max(front[2], hind[2]));
    }

    /** {hip height, z, half width} of a pair of legs. */
    private double[] pair(PoseModel info, List<Object> left, List<Object> right, double standing) {
        double[] l = hip(info, left), r = hip(info, right);
        if (l == null && r == null) return new double[] {standing * 0.5, 0, 0};
        if (l == null) l = r;
        if (r == null) r = l;
        return new double[] {(l[1] + r[1]) / 2, (l[2] + r[2]) / 2, Math.abs(l[0] - r[0]) / 2};
    }

    /** The mean hip of a leg's top parts in the body's space, or null without parts. */
    @Nullable
    private double[] hip(PoseModel info, List<Object> tops) {
        if (tops.isEmpty()) return null;
        double x = 0, y = 0, z = 0;
        Matrix4f m = new Matrix4f();
        for (Object top : tops) {
            Vector3f at = info.modelMatrix(top, true, m).transformPosition(hipInPart(info, top));
            x -= at.x;
            y += ORIGIN - at.y;
            z += at.z;
        }
        int n = tops.size();
        return new double[] {x / n, y / n, z / n};
    }

    /**
     * The parts of a four-legged model that a limb region stands for; null when the model is not
     * drawn four-legged, or for the head and torso, so the caller goes by names.
     */
    @Nullable
    static List<Object> partsFor(PoseModel info, BodyRegion region) {
        if (!region.isLimb()) return null;
        LegLayout layout = of(info);
        if (layout.plan(true) != BodyPlan.QUADRUPED) return null;
        for (BodyPlan.Corner c : BodyPlan.Corner.values()) {
            if (c.region() == region) return layout.corner(c, true);
        }
        return null;
    }

    /** The corner whose leg a part is, or hangs under; null for a part of no leg. */
    @Nullable
    static BodyPlan.Corner cornerOfPart(PoseModel info, Object part) {
        LegLayout layout = of(info);
        for (Object p = part; p != null; p = info.parent.get(p)) {
            for (BodyPlan.Corner c : BodyPlan.Corner.values()) {
                if (layout.corner(c, true).contains(p)) return c;
            }
        }
        return null;
    }
}
