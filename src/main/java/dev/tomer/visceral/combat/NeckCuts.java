/*
 * Decides whether a melee blow on a mob cuts off its head. `on` gathers the mob's oriented body
 * boxes and the blow's travel direction, and `at` finds a neck among them: either a separate torso
 * part above the main body or the lower end of a long head box. `neck` grades that neck's
 * thickness and how far off its centre the blow passes. `depth` turns the blow's damage into a cut
 * depth, and the boolean `beheads` compares depth and off-centre against fixed shares. The
 * entity-level `beheads` runs config, creature and material gates first, then chains these steps;
 * no state is shared between calls.
 */
package dev.tomer.visceral.combat;

import dev.tomer.visceral.adapt.AdjustmentStore;
import dev.tomer.visceral.client.gore.WeaponWounds;
import dev.tomer.visceral.combat.material.CreatureMaterial;
import dev.tomer.visceral.combat.material.DamageKind;
import dev.tomer.visceral.combat.material.Materials;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.EdgeQuality;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.HitShapes;
import dev.tomer.visceral.hit.WeaponType;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * The decapitating slice: whether a melee blow takes a creature's head.
 *
 * <p>It is decided on depth and place: a blade or chop cut deep enough, landing
 * squarely across the neck, parts the head.
 *
 * <p>The {@link AdjustmentStore#limbLoss} switch covers this path too.
 */
public final class NeckCuts {

    /** How much longer than thick a head box must be along the spine to hold a neck. */
    static final double LONG_HEAD = 1.6;

    /** How many thicknesses from the top of a long head box count as skull, not neck. */
    static final double SKULL = 1.25;

    /** How much of the neck's thickness a cut has to reach to part it. */
    public static final double THROUGH_SHARE = 0.8;

    /** Blows further off the neck's centre than this share of its radius glance off. */
    public static final double GLANCE = 0.5;

    /** How close the blow has to land to a torso part for it to count as the neck. */
    static final double ON_THE_NECK = 0.2;

    private NeckCuts() {}

    /** The neck under a blow: its thickness, and how far off its centre the
     *  strike crosses it (0 dead centre, 1 at its edge or beyond). {@code inHead}
     *  says the neck lies inside a long head box rather than a separate part. */
    public record Neck(double thickness, double offCentre, boolean inHead) {}

    /**
     * The neck struck at {@code point}, or null when the blow is not on one.
     *
     * <p>The spine runs from the nearest point on the largest torso box up to the
     * volume-weighted centre of the head boxes. A blow on another torso box above
     * the body's base is graded on the thickest such box near it; a blow on a head
     * box is graded only when that box is long along the spine and the blow lands
     * below its skull end.
     */
    @Nullable
    public static Neck at(List<HitShapes.WorldBox> boxes, Vec3 point, Vec3 travel) {
        // The body is the torso box with the largest half-extent product, while head collects each
        // head box centre weighted by that product.
        HitShapes.WorldBox body = null;
        Vector3d head = new Vector3d();
        double headVol = 0;
        for (HitShapes.WorldBox b : boxes) {
            // This is the product of half extents, one eighth of the true volume; the factor
            // cancels in both the weighting and the size comparison.
            double v = b.half().x * b.half().y * b.half().z;
            if (b.region() == BodyRegion.HEAD) {
                head.fma(v, b.center());
                headVol += v;
            } else if (b.region() == BodyRegion.TORSO) {
                // A strict comparison, so on equal sizes the earlier torso box stays the body.
                if (body == null || v > body.half().x * body.half().y * body.half().z) body = b;
            }
        }
        // With no torso box, or only zero-sized head boxes, there is nothing to measure a spine
        // against, and dividing by headVol would be undefined.
        if (body == null || headVol <= 0) return null;

        // The head's centroid, weighted by the volume of each head box.
        head.div(headVol);
        Vector3d p = new Vector3d(point.x, point.y, point.z);

        // The spine, from the body up to the head.
        Vector3d foot = nearestOn(body, head);
        Vector3d axis = new Vector3d(head).sub(foot);
        double reach = axis.length();
        // A head centroid within 0.05 blocks of the body gives no usable direction, and this check
        // keeps the division below away from near zero.
        if (reach < 0.05) return null;
        axis.div(reach);

        // And which part is actually under the blade.
        HitShapes.WorldBox hit = nearest(boxes, p);
        if (hit == null) return null;

        // A torso part other than the body: a neck only if it sits above the
        // body's base along the spine and outside the body itself.
        if (hit.region() == BodyRegion.TORSO && hit != body) {
            Vector3d c = new Vector3d(hit.center()).sub(foot);
            // The part's centre must project more than a tenth of the spine length past the foot:
            // with a reach of 1.0, more than 0.1 blocks up. A part centred inside the body counts
            // as the body itself.
            if (c.dot(axis) <= 0.1 * reach || inside(body, hit.center())) return null;

            // Of the such parts close to the blow, the thickest is the neck.
            HitShapes.WorldBox neck = hit;
            // The same filters apply to every torso part. A part replaces the current candidate
            // only if the blow is within 0.2 blocks of its surface and it is thicker, so hit stays
            // the neck when no thicker part is nearby.
            for (HitShapes.WorldBox b : boxes) {
                if (b.region() != BodyRegion.TORSO || b == body || inside(body, b.center()))
                    continue;
                Vector3d cb = new Vector3d(b.center()).sub(foot);
                if (cb.dot(axis) <= 0.1 * reach) continue;
                if (nearestOn(b, p).distance(p) <= ON_THE_NECK && thickness(b) > thickness(neck))
                    neck = b;
            }
            Vector3d[] ax = axes(neck);
            int along = longest(neck);
            // Here the long axis comes from the part's own shape, not from its alignment with the
            // spine as in the head case below.
            return neck(neck, ax[along], along, p, travel, false);
        }
        if (hit.region() != BodyRegion.HEAD) return null;

        // A head box holds a neck only when it is long along the spine, and only
        // below its skull end.
        Vector3d[] ax = axes(hit);
        int along = 0;
        double best = -1;
        // Picks the box axis most parallel to the spine by absolute dot product, so a box pointing
        // either way along it matches.
        for (int i = 0; i < 3; i++) {
            double d = Math.abs(ax[i].dot(axis));
            if (d > best) {
                best = d;
                along = i;
            }
        }
        double[] h = {hit.half().x, hit.half().y, hit.half().z};
        double thick = 2 * Math.min(h[(along + 1) % 3], h[(along + 2) % 3]);
        double span = 2 * h[along];
        // With half extents 0.25, 0.25 and 0.5 along the spine, thick is 0.5 and span is 1.0,
        // which exceeds 0.8, so the box can hold a neck; a cube of 0.25 halves gives a span of 0.5
        // and returns null.
        if (span <= LONG_HEAD * thick) return null;

        Vector3d dir = new Vector3d(ax[along]);
        // Points dir toward the head end, so a larger t means nearer the skull.
        if (dir.dot(axis) < 0) dir.negate();
        double t = new Vector3d(p).sub(hit.center()).dot(dir);
        // Measured from the box centre. In the example above, 0.5 − 1.25·0.5 = −0.125, so the blow
        // must land more than 0.125 blocks below the centre.
        double skullFrom = h[along] - SKULL * thick;
        if (t >= skullFrom) return null;
        return neck(hit, ax[along], along, p, travel, true);
    }

    /** Grade a neck: its thickness, and how far from its long axis the line of
     *  the blow passes, as a share of the neck's radius. */
    private static Neck neck(HitShapes.WorldBox box, Vector3d longAxis, int along, Vector3d p,
            Vec3 travel, boolean inHead) {
        double[] h = {box.half().x, box.half().y, box.half().z};
        // The radius is the smaller of the two half extents across the long axis.
        double r = Math.min(h[(along + 1) % 3], h[(along + 2) % 3]);
        Vector3d a = new Vector3d(longAxis).normalize();
        Vector3d w = new Vector3d(p).sub(box.center());
        // Removes the component along the axis, leaving the point's position in the neck's
        // cross-section.
        w.fma(-w.dot(a), a); // the point's offset from the long axis

        // The blow's direction across the neck; the distance from the axis to
        // the line of the blow, over the radius, is how glancing it is. A blow
        // with no motion across the neck counts as fully off centre.
        Vector3d d = new Vector3d(travel.x, travel.y, travel.z);
        // Only the part of the travel that crosses the neck counts, so a thrust along the neck's
        // length reduces to nearly nothing.
        d.fma(-d.dot(a), a);
        double offCentre;
        // No crossing motion gives an offCentre of 1, above GLANCE, so such a blow never beheads.
        if (d.lengthSquared() < 1.0e-6) {
            offCentre = 1;
        } else {
            d.normalize();
            // Subtracting w's share along d leaves the perpendicular distance from the neck axis
            // to the blow's line. With r 0.1 and a distance of 0.04, offCentre is 0.4, which
            // passes the 0.5 glance limit.
            Vector3d perp = new Vector3d(w).fma(-w.dot(d), d);
            // A near-zero radius is treated as fully off centre instead of being divided by.
            offCentre = r > 1.0e-4 ? perp.length() / r : 1;
        }
        return new Neck(2 * r, offCentre, inHead);
    }

    /** The decision, on its own: did this blow part the head?
     *
     * <p>Only a fully charged melee blade or chop whose force meets the bar can
     * do it, and only when it lands near the neck's centre and cuts through
     * enough of its thickness.
     *
     * @param depthVoxels the cut's depth into the body, in voxels
     * @param bar         the force the body needs to lose a part
     * @return true when the blow takes the head */
    public static boolean beheads(HitKind kind, WeaponType weapon, float power,
            double force, double bar, double depthVoxels, double thicknessBlocks, double offCentre) {
        // A power below 1 is a blow that is not fully charged, and a force below the bar cannot
        // remove a part.
        if (kind != HitKind.MELEE || (weapon != WeaponType.BLADE && weapon != WeaponType.CHOP)
                || power < 1 || force < bar) return false;

        // A glancing blow does not cross the neck.
        if (offCentre > GLANCE) return false;

        // And the cut has to reach through most of the neck.
        double thickVoxels = thicknessBlocks * 16;
        return depthVoxels >= THROUGH_SHARE * thickVoxels;
    }

    /** The depth the cut drives into the body: the damage's force against the
     *  body's health, graded by the quality of the edge, through
     *  {@link WeaponWounds#sweepDepth}. */
    public static float depth(float damage, float maxHealth, boolean heavy, boolean axe,
            float clean, float power) {
        // The health scale is floored at 4. At 20 max health the divisor is 6, so 12 damage gives
        // a force of 2; at 10 max health, 3 is raised to 4.
        float force = damage / Math.max(4f, maxHealth * 0.30f);
        EdgeQuality.Cut quality = EdgeQuality.cut(clean, axe);
        return WeaponWounds.sweepDepth(damage, force, heavy, false, axe, quality, power);
    }

    /** The neck on this body under the blow, or null when there is none — not a
     *  mob, a zombie-like one, a body without shapes, or a blow off the neck. */
    @Nullable
    public static Neck on(LivingEntity target, HitInfo hit) {
        if (!(target instanceof Mob)) return null;
        if (RestlessUndead.zombieLike(target)) return null;
        List<HitShapes.WorldBox> boxes = HitShapes.boxes(target);
        if (boxes == null || boxes.isEmpty()) return null;
        // Prefers the cut's own travel, then the hit direction. A zero vector reaches `neck` as no
        // crossing motion.
        Vec3 travel = (hit.cut() != null && hit.cut().travel() != null) ? hit.cut().travel() : hit.direction();
        return at(boxes, hit.point(), travel == null ? Vec3.ZERO : travel);
    }

    /**
     * Whether this blow has taken the head: limb loss on, allowed for this
     * creature, not deflected, a severable material, and a deep enough cut
     * landing on the neck.
     */
    public static boolean beheads(LivingEntity target, HitInfo hit) {
        // Each gate below returns false on its own, and the neck geometry is computed only once
        // all of them pass.
        if (!(target instanceof Mob) || hit.kind() != HitKind.MELEE) return false;
        if (!(Boolean) VisceralConfig.setting(VisceralConfig.COMMON.limbLoss)) return false;

        // Limb loss can be switched off for single creatures.
        if (!AdjustmentStore.limbLoss(target)) return false;

        if (Combat.deflected(target)) return false;
        CreatureMaterial mat = Materials.of(target);
        // Materials that cannot be severed, or that have no positive sever ease, never lose a
        // head.
        if (!mat.severable || mat.severEase <= 0) return false;

        Neck neck = on(target, hit);
        if (neck == null) return false;

        // Without cut details the blow counts as full power, not heavy, with a middling clean of
        // 0.5.
        float power = hit.cut() != null ? hit.cut().power() : 1;
        boolean hasForce = hit.cut() != null && hit.cut().heavy();
        float clean = hit.cut() != null ? hit.cut().clean() : 0.5f;
        boolean momentum = hit.weapon() == WeaponType.CHOP;
        double effect = mat.effect(DamageKind.of(hit));
        // The damage used for depth is scaled by the material's carve as well as its effect. The
        // force compared against the bar at the call below is scaled by effect only.
        float damage = (float) (hit.damage() * mat.carve * effect);
        float depth = depth(damage, target.getMaxHealth(), hasForce, momentum, clean, power);
        return beheads(hit.kind(), hit.weapon(), power, hit.damage() * effect,
                mat.limbBar(target.getMaxHealth()), depth, neck.thickness(), neck.offCentre());
    }

    /** A body part's own axes, in world space. */
    private static Vector3d[] axes(HitShapes.WorldBox b) {
        // The quaternion is normalised so the transformed basis vectors stay unit length and can
        // be used directly as projection axes.
        Quaterniond q = new Quaterniond(b.rot()).normalize();
        return new Vector3d[] {
                q.transform(new Vector3d(1, 0, 0)),
                q.transform(new Vector3d(0, 1, 0)),
                q.transform(new Vector3d(0, 0, 1))
        };
    }

    /** Which axis of the part is its long way; ties go to the earlier axis. */
    private static int longest(HitShapes.WorldBox b) {
        double x = b.half().x, y = b.half().y, z = b.half().z;
        // On equal extents x wins over y and z, and y wins over z.
        return x >= y && x >= z ? 0 : y >= z ? 1 : 2;
    }

    /**
     * Returns a half thickness, the smaller cross half extent, and is used only to rank torso
     * parts against each other.
     */
    private static double thickness(HitShapes.WorldBox b) {
        double[] h = {b.half().x, b.half().y, b.half().z};
        int along = longest(b);
        return Math.min(h[(along + 1) % 3], h[(along + 2) % 3]);
    }

    /** The point of an oriented box nearest to {@code p}: project onto each of
     *  the box's axes and clamp to its half extents. */
    private static Vector3d nearestOn(HitShapes.WorldBox b, Vector3d p) {
        Vector3d[] ax = axes(b);
        double[] h = {b.half().x, b.half().y, b.half().z};
        Vector3d d = new Vector3d(p).sub(b.center());
        Vector3d out = new Vector3d(b.center());
        for (int i = 0; i < 3; i++) {
            // Clamping each box-axis coordinate to its half extent gives the closest point of the
            // oriented box.
            double t = Math.max(-h[i], Math.min(h[i], d.dot(ax[i])));
            out.fma(t, ax[i]);
        }
        return out;
    }

    private static boolean inside(HitShapes.WorldBox b, Vector3d p) {
        // Within 1e-4 blocks counts as inside, so points on the surface also qualify.
        return nearestOn(b, p).distanceSquared(p) < 1.0e-8;
    }

    /** The part under the blade: least distance to its surface, with points
     *  inside several parts going to the smallest of them. */
    @Nullable
    private static HitShapes.WorldBox nearest(List<HitShapes.WorldBox> boxes, Vector3d p) {
        HitShapes.WorldBox best = null;
        double bestD = Double.MAX_VALUE;
        for (HitShapes.WorldBox b : boxes) {
            double d = nearestOn(b, p).distanceSquared(p);
            // A box wins when it is closer by more than 1e-9, or when the point is inside or
            // touching it and it is smaller than the current best. The first box always wins
            // because bestD starts at the maximum.
            if (d < bestD - 1.0e-9 || (d <= 1.0e-9 && best != null && volume(b) < volume(best))) {
                bestD = d;
                best = b;
            }
        }
        return best;
    }

    private static double volume(HitShapes.WorldBox b) {
        // The product of half extents, used only for comparisons.
        return b.half().x * b.half().y * b.half().z;
    }
}
