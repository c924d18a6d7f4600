/*
 * Fits slimes and magma cubes, which share the Slime class, into the general bite logic. The
 * cube's bounding box becomes a single axis-aligned TORSO box, its goo colour is picked by type,
 * and verdict upgrades a partial hit to a whole swallow when GelCuts.swallowsGel agrees for that
 * volume, share, jaw and biter scale.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.physics.GelCuts;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.MagmaCube;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.phys.AABB;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Bites on slimes and magma cubes.
 *
 * <p>The whole cube is one torso part, and a bite that the gel rules say
 * swallows the cube takes it whole.
 */
public final class SlimeBite {

    private SlimeBite() {
    }

    /** A magma cube is a slime too: it shares the class. */
    public static boolean is(LivingEntity e) {
        return e instanceof Slime;
    }

    /** Colour of the goo, magma or slime, without alpha. */
    public static int gooColour(LivingEntity e) {
        // The mask drops the top byte, so 0xAARRGGBB becomes 0x00RRGGBB.
        return (e instanceof MagmaCube ? GoreMaterial.MAGMA : GoreMaterial.SLIME).color() & 0xffffff;
    }

    /** The whole bounding box as one torso part. */
    public static List<BiteMath.Box> parts(LivingEntity e) {
        AABB b = e.getBoundingBox();
        // Half extents of the box, with an identity rotation. For example, a 2×2×2 cube gives
        // half-sizes of 1 around its centre.
        return List.of(new BiteMath.Box(BodyRegion.TORSO,
                new Vector3d(b.getCenter().x, b.getCenter().y, b.getCenter().z),
                new Vector3d(b.getXsize() / 2, b.getYsize() / 2, b.getZsize() / 2),
                new Quaterniond(), null));
    }

    /**
     * Turns a partial bite into a whole swallow when the gel rules say the jaw
     * swallows the cube; otherwise the verdict stands.
     */
    public static BiteMath.Verdict verdict(LivingEntity e, JawMath.Jaw jaw, BiteMath.Verdict v, double biterScale) {
        // Misses and verdicts that are already whole pass through unchanged.
        if (!v.hit() || v.whole())
            return v;
        AABB b = e.getBoundingBox();
        // The volume of the box, for example 2 × 2 × 2 = 8.
        double volume = b.getXsize() * b.getYsize() * b.getZsize();
        Vector3d middle = new Vector3d(b.getCenter().x, b.getCenter().y, b.getCenter().z);
        // Whether the jaw contains the box centre is one of the swallow inputs, together with the
        // verdict's share and the biter's scale.
        if (!GelCuts.swallowsGel(volume, v.share(), jaw.contains(middle), biterScale))
            return v;
        // A fresh verdict built from the whole box volume and its centre, in the TORSO region,
        // with an empty list.
        return new BiteMath.Verdict(volume, 1, true, true, false, List.of(), middle, BodyRegion.TORSO);
    }
}
