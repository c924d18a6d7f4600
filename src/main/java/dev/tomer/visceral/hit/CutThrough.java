/*
 * Decides when edged blows cut a creature clean through its trunk. The trunk is the largest torso
 * hit box, or an estimate from the bounding box, and its long axis is split into BANDS bands. blow
 * finds the mean band where the blade's swept path crosses the trunk, adds the stroke's bite to
 * nearby bands of a per-entity Wound, first shrinking the gash by any health regained since the
 * last blow, and returns the world point of the band that reached the bar. parted then rewrites
 * the hit to that point, with its cut marked as going through.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.adapt.AdjustmentStore;
import dev.tomer.visceral.client.gore.WeaponWounds;
import dev.tomer.visceral.combat.Armor;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.combat.NeckCuts;
import dev.tomer.visceral.combat.armour.ArmourCells;
import dev.tomer.visceral.combat.material.CreatureMaterial;
import dev.tomer.visceral.combat.material.DamageKind;
import dev.tomer.visceral.combat.material.Materials;
import dev.tomer.visceral.platform.Tags;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Cutting a creature clean through the trunk. Each edged blow adds depth to a gash kept in bands along the trunk's
 * long axis; healing closes it again. Once a band's depth reaches the bar for the trunk's thickness, the body is cut
 * through at that band.
 */
public final class CutThrough {
    private CutThrough() {
    }

    /** The bands the trunk is divided into along its long axis. */
    static final int BANDS = 12;

    /** How far, in bands, from the crossing point a bite still deepens a band. */
    static final float NEAR = BANDS * 2.5f / BANDS;

    /** Scales the bar a gash must reach to cut through a trunk of a given thickness. */
    static final float THICKNESSES = 5.3f;

    /** Bite multiplier for an axe, and again for a heavy swing. */
    static final float HEAVY_BITE = 1.5f;

    /** Max health above which the bar grows with the body. */
    static final float BIG_BODY = 50f;

    /** Samples per segment, along the path and along the blade. */
    private static final int STEPS = 6;

    /** Slack around the trunk box within which a sampled point still counts as inside. */
    private static final double TOUCH = 0.0625;

    /* =========================== The trunk =========================== */

    /** The trunk's box and its thickness. */
    record Trunk(HitShapes.WorldBox box, double thickness) {

        /** The local axis the bands run along: the longest of the three. */
        int longest() {
            Vector3d h = box.half();
            // Ties go to x, then y: a box with half sizes 0.3, 0.3, 0.2 uses x.
            return h.x >= h.y && h.x >= h.z ? 0 : h.y >= h.z ? 1 : 2;
        }

        /** The band of a point inside the box (with {@code slack}), or NaN if it lies outside. */
        double bandOf(Vec3 p, double slack) {
            Vector3d l = local(p);
            Vector3d h = box.half();
            // Each axis is compared in the box's own frame, so a rotated box is tested exactly.
            if (Math.abs(l.x) > h.x + slack || Math.abs(l.y) > h.y + slack || Math.abs(l.z) > h.z + slack) return Double.NaN;
            return bandAt(l);
        }

        /** The band nearest a point, clamped to the trunk. */
        double nearestBand(Vec3 p) {
            // Points off the trunk still map to a band, clamped to 0..12.
            return Math.max(0, Math.min(BANDS, bandAt(local(p))));
        }

        /** The world point at a band position along the long axis. */
        Vec3 at(double band) {
            int along = longest();
            double half = box.half().get(along);
            Vector3d d = new Vector3d();
            // Maps band 0 to one end of the long axis, BANDS to the other and 6 to the center;
            // callers add 0.5 to land on a band's middle.
            d.setComponent(along, (band / BANDS * 2 - 1) * half);
            box.rot().transform(d).add(box.center());
            return new Vec3(d.x, d.y, d.z);
        }

        private double bandAt(Vector3d local) {
            int along = longest();
            // The long-axis coordinate -half..+half becomes 0..BANDS; the half size is floored at
            // 1e-6 to avoid dividing by zero on a flat box.
            return (local.get(along) / Math.max(1e-6, box.half().get(along)) + 1) * 0.5 * BANDS;
        }

        private Vector3d local(Vec3 p) {
            Vector3d l = new Vector3d(p.x, p.y, p.z).sub(box.center());
            // The conjugate undoes the box's rotation, turning a world offset into box-local axes.
            return new Quaterniond(box.rot()).conjugate().transform(l);
        }
    }

    /** The gash of each wounded entity. */
    private static final Map<LivingEntity, Wound> WOUNDS = Collections.synchronizedMap(EntityKeys.weakMap());

    /* =========================== The bite =========================== */

    /**
     * The depth a stroke adds: the {@link NeckCuts} depth capped by the weapon's max wound depth, raised for an axe
     * and for a heavy swing. Strokes with power below 1 bite nothing.
     */
    public static float bite(float force, float maxHealth, boolean heavy, boolean axe, float clean, float power) {
        if (power < 1f) return 0f;
        // An axe and a heavy swing each multiply by 1.5, so both together give 2.25 times the
        // capped depth.
        float depth = Math.min(NeckCuts.depth(force, maxHealth, heavy, axe, clean, power), WeaponWounds.maxDepth(power));
        return depth * (axe ? HEAVY_BITE : 1f) * (heavy ? HEAVY_BITE : 1f);
    }

    /** The depth a band must reach to cut through a trunk of this thickness; larger bodies need more. */
    public static float bar(double thickness, float maxHealth) {
        // A trunk 0.5 thick on a 20-health body needs 8 × 5.3 = 42.4; at 100 health the factor 2
        // doubles it to 84.8.
        return (float) (thickness * 16) * THICKNESSES * Math.max(1f, maxHealth / BIG_BODY);
    }

    /* =========================== The path's crossing =========================== */

    /** The mean band where the blade's swept path passes through the trunk, or NaN if it never does. */
    static double crossing(BladeCut cut, Trunk trunk) {
        // Needs a followed path; fewer than two recorded bases leave no segments and also give
        // NaN.
        if (!cut.followed()) return Double.NaN;
        double sum = 0;
        int inside = 0;
        // Each step between two base/tip pairs is sampled on a 7 × 7 grid, along the path and from
        // base to tip; tips must have as many entries as bases.
        for (int i = 0; i + 1 < cut.bases().size(); i++)
            for (int s = 0; s <= STEPS; s++) {
                double t = s / (double) STEPS;
                Vec3 base = cut.bases().get(i).lerp(cut.bases().get(i + 1), t);
                Vec3 tip = cut.tips().get(i).lerp(cut.tips().get(i + 1), t);
                for (int u = 0; u <= STEPS; u++) {
                    double band = trunk.bandOf(base.lerp(tip, u / (double) STEPS), TOUCH);
                    if (Double.isNaN(band)) continue;
                    // Inside samples are clamped into 0..12 and averaged, so samples at bands 5
                    // and 7 give 6.
                    sum += Math.max(0, Math.min(BANDS, band));
                    inside++;
                }
            }
        return inside == 0 ? Double.NaN : sum / inside;
    }

    /** The trunk: the largest torso hit box, or an estimate from the bounding box when there is none. */
    static Trunk trunkOf(LivingEntity e) {
        List<HitShapes.WorldBox> boxes = HitShapes.boxes(e);
        HitShapes.WorldBox best = null;
        if (boxes != null) for (HitShapes.WorldBox b : boxes) {
            if (b.region() != BodyRegion.TORSO) continue;
            // With several torso boxes the one of largest volume wins.
            if (best == null || volume(b) > volume(best)) best = b;
        }
        if (best != null) {
            Vector3d h = best.half();
            // Thickness is the box's smallest full extent.
            return new Trunk(best, 2 * Math.min(h.x, Math.min(h.y, h.z)));
        }
        double height = e.getBbHeight(), width = e.getBbWidth();
        double side = width * 0.5;
        // The fallback box spans from 0.375 to 0.75 of the height and the full width; thickness is
        // height / 1.95 × 0.25 for a humanoid (0.25 when 1.95 tall), else 0.6 of the smaller of
        // width and height.
        return new Trunk(new HitShapes.WorldBox(BodyRegion.TORSO,
                new Vector3d(e.getX(), e.getY() + height * 0.5625, e.getZ()),
                new Vector3d(side, height * 0.1875, side), new Quaterniond()),
                BodyRegion.isHumanoid(e) ? height / 1.95 * 0.25 : Math.min(width, height) * 0.6);
    }

    private static double volume(HitShapes.WorldBox b) {
        return b.half().x * b.half().y * b.half().z;
    }

    /** The trunk box of an entity. */
    public static HitShapes.WorldBox trunkBox(LivingEntity e) {
        return trunkOf(e).box();
    }

    /* =========================== The opening =========================== */

    /** Whether the hit is an edged cut that may part this target. */
    static boolean cuts(LivingEntity target, HitInfo hit, CreatureMaterial mat) {
        // All conditions must hold; a missing cut stops the check before anything else is read.
        return hit.cut() != null && Halving.edged(hit) && mayPart(target)
                && !Combat.deflected(target)
                // Armour that blocks gore stops the cut.
                && Armor.gore(target) == ArmourCells.Gore.FULL;
    }

    /** Whether this body can be cut through at the trunk at all. */
    public static boolean mayPart(LivingEntity target) {
        CreatureMaterial mat = Materials.of(target);
        // A body fails if it is not a Mob, is a Slime, its material cannot be severed or has no
        // sever ease, it is a boss, or AdjustmentStore.limbLoss is false for it.
        return target instanceof Mob && !(target instanceof Slime)
                && mat.severable && mat.severEase > 0
                && !target.getType().is(Tags.EntityTypes.BOSSES)
                && AdjustmentStore.limbLoss(target);
    }

    /**
     * Lays a blow on the trunk's gash.
     *
     * @return the point where the body is cut through, or null if it holds
     */
    @Nullable
    public static Vec3 blow(LivingEntity target, HitInfo hit, @Nullable BodyRegion region, float amount) {
        // The torso's material sets force, carve and sever ease, since the cut is through the
        // trunk.
        CreatureMaterial mat = Materials.of(target, BodyRegion.TORSO);
        if (!cuts(target, hit, mat)) return null;
        BladeCut cut = hit.cut();
        boolean axe = hit.weapon() == WeaponType.CHOP;
        float force = hit.damage() * mat.carve * mat.effect(DamageKind.of(hit));
        // Sever ease scales the bite, so zero ease would bite nothing; mayPart already rejects
        // that.
        float bite = bite(force, target.getMaxHealth(), cut.heavy(), axe, cut.clean(), cut.power()) * mat.severEase;
        if (bite <= 0f) return null;
        Trunk trunk = trunkOf(target);
        double at = crossing(cut, trunk);
        if (Double.isNaN(at)) {
            // Without a path through the trunk only a torso hit counts, at its nearest band.
            if (region != BodyRegion.TORSO) return null;
            at = trunk.nearestBand(hit.point());
        }
        Wound wound = WOUNDS.computeIfAbsent(target, t -> new Wound());
        float health = target.getHealth();
        // The first blow never closes anything, since a new Wound starts at Float.MAX_VALUE
        // health.
        if (health > wound.health) {
            // Health regained since the last blow closes the gash.
            wound.close((health - wound.health) / Math.max(1f, target.getMaxHealth()) * 3f);
        }
        // Records the health expected after this blow, so later healing is measured from it.
        wound.health = health - amount;
        int through = wound.cut(at, bite, bar(trunk.thickness(), target.getMaxHealth()));
        // Returns the middle of the band cut through.
        return through < 0 ? null : trunk.at(through + 0.5);
    }

    /** The hit moved to the point where the body parts, with its cut marked as going through. */
    public static HitInfo parted(HitInfo hit, Vec3 point) {
        // Needs a hit whose cut is present, as blow requires before it returns a point.
        return new HitInfo(point, hit.direction(), hit.rayOrigin(), hit.kind(), hit.hint(), hit.damage(),
                hit.knockback(), hit.projectileSpeed(), hit.weapon(), hit.burning(), hit.cut().withThrough(true),
                hit.calibre(), hit.woundSize());
    }

    /**
     * Gash state for one entity, kept in WOUNDS and changed only through cut and close.
     */
    static final class Wound {

        /** Gash depth per band. */
        final float[] depth = new float[BANDS];

        /** Health left after the last blow, to tell how much has healed since. */
        float health = Float.MAX_VALUE;

        /**
         * Adds a bite to every band within {@link #NEAR} of {@code at}.
         *
         * @return the band cut through: the deepest at or past the bar, ties to the one nearest {@code at}; -1 if none
         */
        int cut(double at, float bite, float bar) {
            int through = -1;
            for (int i = 0; i < BANDS; i++) {
                // Only bands whose middle is within 2.5 of at are deepened: at 6.0 that is bands 3
                // through 8.
                if (Math.abs(i + 0.5 - at) > NEAR) continue;
                depth[i] += bite;
                // Among bands at or past the bar the deepest wins, and a tie goes to the band
                // nearer the crossing.
                if (depth[i] >= bar && (through < 0 || depth[i] > depth[through]
                        || depth[i] == depth[through] && Math.abs(i + 0.5 - at) < Math.abs(through + 0.5 - at)))
                    through = i;
            }
            return through;
        }

        /** Closes every band by the given share, clamped to 0..1. */
        void close(float share) {
            // A share of 0.3 keeps 70% of each depth; shares outside 0..1 are clamped, so a full
            // close empties the gash.
            float keep = 1f - Math.max(0f, Math.min(1f, share));
            for (int i = 0; i < BANDS; i++) depth[i] *= keep;
        }
    }
}
