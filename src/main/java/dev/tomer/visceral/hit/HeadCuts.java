/*
 * Decides whether a blade stroke to the head severs it, and builds the hit that carves the
 * detached head along the blow. blow rejects strokes that are not on the head, do not cut through,
 * are disabled by config, or land on an already headless body. It then turns the stroke's force
 * into a bite and adds it to a per-body Wound. Before each bite, regained health shrinks the
 * wound. When through finds the depth has reached the bar set by neck thickness and maximum
 * health, the record is dropped, the counter rises and the neck point from neckOf is returned,
 * which callers can pass to off.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.combat.RestlessUndead;
import dev.tomer.visceral.combat.material.CreatureMaterial;
import dev.tomer.visceral.combat.material.DamageKind;
import dev.tomer.visceral.combat.material.Materials;
import dev.tomer.visceral.config.VisceralConfig;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/// The killing cut at the neck. A cut that reaches the head deepens a running
/// wound across the neck that connects it; the head comes off once that wound
/// runs all the way through.
///
/// The neck is found from the actual limb pose (the point on the head box
/// toward the torso box, at its true rotated extents), and each hit adds its
/// cutting bite to a per-entity wound until the depth reaches the bar set by the
/// neck's thickness and the body's maximum health.
public final class HeadCuts {

    /// The fraction of its bite a stroke that only finds the face still adds to
    /// the neck wound.
    static final float FACE_BITE = 0.25f;

    private HeadCuts() {}

    /// How far above the neck joint the detached head's hit is anchored, so the
    /// head does not spawn straddling the joint.
    static final double INTO_HEAD = 0.05;

    /**
     * One body's running neck cut, changed in place after the map lookup; it lives until a
     * severing stroke removes it or the body is collected.
     */
    private static final class Wound {
        /**
         * Accumulated bite, compared against CutThrough.bar in through; it only grows in blow,
         * apart from the healing scale-down there.
         */
        float depth;
        // The body's health after the last hit on this wound. When health climbs
        // back above it, the wound partly knits before the next bite is added.
        float health = Float.MAX_VALUE;
    }

    /// Running neck wounds, keyed weakly on the body so an entity that leaves the
    /// world without dying cannot keep a record alive.
    private static final Map<LivingEntity, Wound> WOUNDS =
            Collections.synchronizedMap(EntityKeys.<LivingEntity, Wound>weakMap());

    /**
     * Severings counted since class load; only blow increments it, and the atomic type lets taken
     * read it from any thread.
     */
    private static final AtomicInteger TAKEN = new AtomicInteger();

    /// Cut the head off by accumulating depth across the neck. Returns the neck
    /// point the head parts from, or null if this stroke did not finish the wound.
    @Nullable
    public static Vec3 blow(LivingEntity target, HitInfo hit,
                            @Nullable BodyRegion region, float amount) {
        // The head's material is fetched before the region test because CutThrough.cuts needs it;
        // the checks short-circuit, so a non-head region never consults the config or headless
        // state.
        CreatureMaterial mat = Materials.of(target, BodyRegion.HEAD);
        if (region != BodyRegion.HEAD || !CutThrough.cuts(target, hit, mat)
                || !VisceralConfig.setting(VisceralConfig.COMMON.limbLoss)
                || RestlessUndead.isHeadless(target)) {
            return null;
        }
        BladeCut cut = hit.cut();
        boolean axe = hit.weapon() == WeaponType.CHOP;
        // Force is the hit's damage scaled by how well the material carves and how it answers this
        // damage kind; damage 8, carve 0.5 and effect 1.0 give 4.
        float force = hit.damage() * mat.carve
                * mat.effect(DamageKind.of(hit));
        // CutThrough.bite weighs that force against maximum health and the blade's heaviness, axe
        // chop, cleanliness and power, then severEase scales the result for this material.
        float bite = CutThrough.bite(force, target.getMaxHealth(),
                cut.heavy(), axe, cut.clean(), cut.power()) * mat.severEase;
        // A stroke that only finds the face still marks the neck, but with a
        // fraction of its bite.
        if (Combat.faceOnly(target, hit)) {
            bite *= FACE_BITE;
        }
        // A zero or negative bite returns before computeIfAbsent, so a stroke that cannot bite
        // never creates a wound record.
        if (bite <= 0f) {
            return null;
        }

        Neck neck = neckOf(target);
        Wound wound = WOUNDS.computeIfAbsent(target, t -> new Wound());
        float health = target.getHealth();
        // A fresh Wound holds Float.MAX_VALUE as health, so the first bite never triggers
        // knitting.
        if (health > wound.health) {
            // Healing lets the neck knit, scaling with the health regained: a third
            // of the maximum health or more closes the wound completely.
            float share = (health - wound.health) / Math.max(1f, target.getMaxHealth()) * 3f;
            wound.depth *= 1f - Math.max(0f, Math.min(1f, share));
        }
        // Stores the health expected after this hit lands (current minus incoming amount), so only
        // healing beyond that point knits the wound on the next bite.
        wound.health = health - amount;
        wound.depth += bite;

        // Short of the bar, the wound is kept for the next stroke and nothing is returned.
        if (!through(wound.depth, neck.thickness(), target.getMaxHealth())) {
            return null;
        }
        // Dropping the record means any later stroke on this body starts again from zero depth.
        WOUNDS.remove(target);
        TAKEN.incrementAndGet();
        return neck.point();
    }

    /// Whether the accrued depth has severed through the neck of the given
    /// thickness.
    public static boolean through(float depth, double thickness, float maxHealth) {
        return depth >= CutThrough.bar(thickness, maxHealth);
    }

    /// Heads taken with a killing cut.
    public static int taken() {
        return TAKEN.get();
    }

    /// The accrued neck depth for a body.
    public static float depth(LivingEntity target) {
        // Reads without creating a record; a body never bitten reports 0.
        Wound w = WOUNDS.get(target);
        return w == null ? 0f : w.depth;
    }

    /// The hit delivered to the *detached head* itself: a copy of the body's hit
    /// re-anchored just above the neck, carrying a horizontal cutting plane across
    /// it, so the head is carved off along the line of the blow.
    public static HitInfo off(HitInfo hit, LivingEntity target, Vec3 neck) {
        Vec3 d = hit.direction();
        // Only the horizontal part of the blow orients the cutting plane, so a rising or falling
        // swing still makes a level cut.
        Vec3 flat = new Vec3(d.x, 0.0, d.z);
        // A straight-down blow has no horizontal direction; fall back to +Z.
        flat = flat.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : flat.normalize();
        // The horizontal perpendicular to the blow, (x, z) to (z, -x); a flat direction of +Z
        // gives a side of +X.
        Vec3 side = new Vec3(flat.z, 0.0, -flat.x);
        // The plane's half-width is the body's width, but never below 0.3, so thin bodies still
        // get a plane that crosses the neck.
        double reach = Math.max(0.3, target.getBbWidth());
        Vec3 at = neck.add(0.0, INTO_HEAD, 0.0);
        // A horizontal cutting plane through the anchor point, spanning the body's
        // width across the blow and reaching along it.
        List<Vec3> bases = List.of(
                at.subtract(side.scale(reach)).subtract(flat.scale(reach * 0.5)),
                at.add(side.scale(reach)).subtract(flat.scale(reach * 0.5)));
        // Tips lie one reach forward of the bases, so the quad is 2·reach wide and reach long,
        // centred on the anchor; reach 0.6 spans 1.2 across and 0.3 either side along the blow.
        List<Vec3> tips = List.of(
                bases.get(0).add(flat.scale(reach)),
                bases.get(1).add(flat.scale(reach)));
        BladeCut cut = hit.cut();
        // Copies the body cut's blade properties, but re-anchors it on the target's position and
        // swaps in the level quad as its bases and tips.
        BladeCut level = new BladeCut(cut.kind(), cut.heavy(), cut.attacker(),
                target.position(), bases, tips, cut.clean(), cut.power(), cut.animated(), true);
        // The head hit starts at the anchor above the neck, keeps the original blow direction and
        // is tagged PartHint.HEAD; every other field is carried over unchanged.
        return new HitInfo(at, hit.direction(),
                hit.rayOrigin(), hit.kind(),
                PartHint.HEAD, hit.damage(), hit.knockback(), hit.projectileSpeed(),
                hit.weapon(), hit.burning(), level, hit.calibre(), hit.woundSize());
    }

    // ---- the neck segment ----------------------------------------------------

    /// A neck: where the head meets the torso (so the carve severs it there) and
    /// the thickness of the connecting column, which depth must cross to sever it.
    record Neck(Vec3 point, double thickness) {}

    /// Find the neck from the real limb pose: the point on the largest head box
    /// toward the largest torso box, using the true rotated extents, with
    /// thickness twice the smallest half-extent of the two boxes.
    static Neck neckOf(LivingEntity e) {
        // Posed boxes may be absent; null and a list lacking a head or torso box both end in the
        // bounding-box estimate.
        List<HitShapes.WorldBox> boxes = HitShapes.boxes(e);
        HitShapes.WorldBox head = null;
        HitShapes.WorldBox trunk = null;
        if (boxes != null) {
            // Keeps the largest head and the largest torso box by volume; on equal volume the
            // first seen wins.
            for (HitShapes.WorldBox b : boxes) {
                if (b.region() == BodyRegion.HEAD
                        && (head == null || volume(b) > volume(head))) {
                    head = b;
                } else if (b.region() == BodyRegion.TORSO
                        && (trunk == null || volume(b) > volume(trunk))) {
                    trunk = b;
                }
            }
        }

        if (head != null && trunk != null) {
            Vector3d c = head.center();
            // The direction from the head's centre to the closest point of the torso box; when
            // that centre lies inside the torso, the vector is zero and the fallback is used.
            Vector3d toward = nearestOn(trunk, c).sub(c);
            if (toward.lengthSquared() > 1e-8) {
                toward.normalize();
                Quaterniond q = new Quaterniond(head.rot()).normalize();
                Vector3d h = head.half();
                // The head box's extent along that direction: each local axis half-extent weighted
                // by how far it lines up with it. An unrotated head with half-height 0.25 and a
                // straight-down direction gives 0.25, putting the point on the bottom face.
                double reach =
                        Math.abs(toward.dot(q.transform(new Vector3d(1, 0, 0)))) * h.x
                      + Math.abs(toward.dot(q.transform(new Vector3d(0, 1, 0)))) * h.y
                      + Math.abs(toward.dot(q.transform(new Vector3d(0, 0, 1)))) * h.z;
                Vector3d p = new Vector3d(c).fma(reach, toward);
                // Twice the smallest half-extent of either box; a head of halves 0.25 and a torso
                // of halves (0.25, 0.375, 0.125) give 0.25.
                double thick = 2.0 * Math.min(minHalf(head), minHalf(trunk));
                return new Neck(new Vec3(p.x, p.y, p.z), thick);
            }
        }

        // Fall back to the bounding box when a head or torso box is missing: a neck
        // below the eyes, at a thickness scaled off the body's proportions.
        double height = e.getBbHeight();
        double eye = e.getEyeHeight();
        // Neck height is the higher of mid-body and the eyes lowered by 1.2 times the gap above
        // them; height 1.8 and eye 1.62 give 1.62 − 0.216 = 1.404.
        double neckY = e.getY() + Math.max(height * 0.5,
                eye - (height - eye) * 1.2);
        // Humanoids take a quarter of their height scaled to a 1.95 frame (height 1.8 gives about
        // 0.231); others take 0.3 of the smaller of width and height.
        double thick = BodyRegion.isHumanoid(e)
                ? (height / 1.95) * 0.25
                : Math.min(e.getBbWidth(), height) * 0.3;
        return new Neck(new Vec3(e.getX(), neckY, e.getZ()), thick);
    }

    /**
     * The product of half-extents, an eighth of the true volume, which is enough for comparing
     * boxes.
     */
    private static double volume(HitShapes.WorldBox b) {
        return b.half().x * b.half().y * b.half().z;
    }

    private static double minHalf(HitShapes.WorldBox b) {
        return Math.min(b.half().x, Math.min(b.half().y, b.half().z));
    }

    /// The point on a (possibly rotated) box closest to a world point: transform
    /// into the box's local frame, clamp to the half-extents, transform back.
    private static Vector3d nearestOn(HitShapes.WorldBox b, Vector3d p) {
        // A normalised copy, so the box's stored rotation is left untouched.
        Quaterniond q = new Quaterniond(b.rot()).normalize();
        // The conjugate of the unit quaternion undoes the box's rotation, bringing the point into
        // the box's axes.
        Vector3d local = new Quaterniond(q).conjugate().transform(
                new Vector3d(p).sub(b.center()));
        Vector3d h = b.half();
        // Clamping to the half-extents moves an outside point to the surface; a point already
        // inside comes back as itself.
        local.set(Math.max(-h.x, Math.min(h.x, local.x)),
                  Math.max(-h.y, Math.min(h.y, local.y)),
                  Math.max(-h.z, Math.min(h.z, local.z)));
        return q.transform(local).add(b.center());
    }
}
