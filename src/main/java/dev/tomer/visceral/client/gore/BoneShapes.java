/*
 * Picks the bone structure a ragdoll part gets, computes the cell box of a limb rod inside the
 * part's voxel grid, and picks the bone colour for a gore material. kindFor() applies the head and
 * torso hints first, then the boneless name tokens and substrings, then the part's role. rod()
 * finds the longest axis from cell counts times cell sizes and sizes the rod with across() and
 * span() so that it centres exactly. inRod() then tests the returned bounds cell by cell. color()
 * and skeletonOf() turn a flesh material into the bone material to draw, falling back to the plain
 * BONE whenever no distinct colour applies.
 */
package dev.tomer.visceral.client.gore;

import dev.tomer.visceral.adapt.PartClassifier;
import dev.tomer.visceral.adapt.PartRole;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Decides WHICH skeletal structure a ragdoll part turns into — a skull on the head, a ribcage on
 * the torso, a rod through a limb, or none — together with the pure geometry of that rod: how it
 * is cut, where it sits across the part, and which of the part's cells it occupies.
 */
public final class BoneShapes {

    /** The share of a part's thinner across-axis size that a limb ROD takes. */
    public static final double LIMB_SHARE = 0.35;

    /** The share of a part's thinner across-axis size that a spine takes. */
    public static final double SPINE_SHARE = 0.25;

    /** No bone is wider than this across, in blocks. */
    public static final double MAX_ACROSS = 3.0 / 16.0;

    /**
     * The bone's width across: {@code share} of the part's thinner across-axis size, capped at
     * {@link #MAX_ACROSS}.
     */
    public static double across(final double share, final double thinner) {
        return Math.min(share * thinner, MAX_ACROSS);
    }

    /** The stump bone's half-width for a part of half-width {@code half}, capped at half of {@link #MAX_ACROSS}. */
    public static double stumpBoneHalf(final double half) {
        // Example: a half-width of 0.1 gives 0.04025, while 0.25 gives 0.1006, which is capped to
        // 0.09375.
        return Math.min(0.40249999999999997 * half, MAX_ACROSS / 2.0);
    }

    /** Name tokens that mark a part with no bone inside. */
    private static final List<String> NO_BONE_WORDS = List.of(
            "wing", "wings", "fin", "fins", "tail", "tails", "ear", "ears", "hair", "fur", "mane",
            "feather", "feathers", "plate", "plates", "armor", "armour", "shell", "tentacle",
            "tentacles", "antenna", "antennae", "antennas", "whisker", "whiskers", "cape", "robe",
            "skirt", "cloth", "frill", "quill", "quills", "spike", "spikes", "crest", "tuft",
            "fluff", "beard",
            "tongue", "eye", "eyes", "jacket", "sleeve", "hat", "saddle", "pack", "bag", "flag",
            "sail", "membrane", "gill", "gills", "stinger", "sting");

    /** Substrings that mark a boneless part anywhere in its name, even inside a longer word. */
    private static final List<String> NO_BONE_PARTS = List.of(
            "fur", "mane", "hair", "feather", "tentacle", "antenna", "whisker", "wing", "tail",
            "armor", "armour", "plate", "frill", "quill", "cape");

    private BoneShapes() {
    }

    /**
     * The skeleton a part grows. The head and torso hints win first; then a boneless name
     * rules the bone out; then the part's role decides, and a part without a role gets a rod.
     */
    public static VoxelCarver.Bones kindFor(@Nullable final PartRole role, final String name,
                                            final boolean headHint, final boolean torsoHint) {
        // The hints are checked before any name test, so a hint wins even over a name such as
        // "hair".
        if (headHint) return VoxelCarver.Bones.SKULL;
        if (torsoHint) return VoxelCarver.Bones.RIBCAGE;
        final List<String> tokens = PartClassifier.tokens(name);
        final String lower = name.toLowerCase(Locale.ROOT);
        // Whole-token test: words such as "ear" or "eye" count only when they form a token of
        // their own, not when they sit inside a longer word.
        for (final String token : tokens) {
            if (NO_BONE_WORDS.contains(token)) return VoxelCarver.Bones.NONE;
        }
        // Substring test on the lower-cased name: "leftWingTip" contains "wing", so it gets no
        // bone whatever its tokens are.
        for (final String word : NO_BONE_PARTS) {
            if (lower.contains(word)) return VoxelCarver.Bones.NONE;
        }
        // A part with no role and no boneless word still gets a rod.
        if (role == null) return VoxelCarver.Bones.ROD;
        return switch (role) {
            case HEAD -> VoxelCarver.Bones.SKULL;
            // A neck or a side piece of the torso gets a rod, the trunk itself a ribcage.
            case TORSO -> tokens.contains("neck") || tokens.contains("left") || tokens.contains("right")
                    ? VoxelCarver.Bones.ROD : VoxelCarver.Bones.RIBCAGE;
            case LEFT_ARM, RIGHT_ARM, LEFT_LEG, RIGHT_LEG -> VoxelCarver.Bones.ROD;
            // These roles never get a bone. The switch expression names every role without a
            // default, so a new role must be given a case here.
            case TAIL, WING, ATTACHED, IGNORE -> VoxelCarver.Bones.NONE;
        };
    }

    /**
     * The bone channel for a rod along the part's longest axis, as
     * {@code [axis, lo0, hi0, lo1, hi1, lo2, hi2]} cell bounds. Along the axis one cell is left
     * free at each end when the axis has at least four cells; across, the rod is centred and
     * {@link #across} wide. Null when {@code fleshAround} is asked for and fewer than two cells of
     * flesh would remain across on either side axis.
     */
    @Nullable
    public static int[] rod(final int[] n, final float[] cell, final double share, final boolean fleshAround) {
        final double[] len = {n[0] * cell[0], n[1] * cell[1], n[2] * cell[2]};
        // Ties prefer axis 1, then axis 0. A later axis takes over only when it is longer by more
        // than 1e-6.
        int axis = 1;
        if (len[0] > len[axis] + 1e-6) axis = 0;
        if (len[2] > len[axis] + 1e-6) axis = 2;
        final int a1 = (axis + 1) % 3;
        final int a2 = (axis + 2) % 3;
        // The rod's width comes from the thinner of the two cross axes.
        final double across = across(share, Math.min(len[a1], len[a2]));
        // The 1e-6 floor keeps a zero cell size from dividing by zero.
        final int w1 = span(across / Math.max(1e-6, cell[a1]), n[a1]);
        final int w2 = span(across / Math.max(1e-6, cell[a2]), n[a2]);
        if (fleshAround && (n[a1] - w1 < 2 || n[a2] - w2 < 2)) return null;
        final int[] out = new int[7];
        out[0] = axis;
        // An axis of three or fewer cells is used along its full length.
        final int end = n[axis] >= 4 ? 1 : 0;
        set(out, axis, end, n[axis] - 1 - end);
        set(out, a1, (n[a1] - w1) / 2, (n[a1] - w1) / 2 + w1 - 1);
        set(out, a2, (n[a2] - w2) / 2, (n[a2] - w2) / 2 + w2 - 1);
        return out;
    }

    private static void set(final int[] out, final int axis, final int lo, final int hi) {
        // Bounds are stored by grid axis, not relative to the rod. inRod() therefore compares i, j
        // and k with slots 1-2, 3-4 and 5-6 whatever the rod's axis is.
        out[1 + axis * 2] = lo;
        out[2 + axis * 2] = hi;
    }

    /**
     * The width nearest {@code target} cells with the same parity as {@code n}, so it centres
     * exactly in {@code n}; ties go to the narrower width.
     */
    static int span(final double target, final int n) {
        int best = n;
        double bestOff = Double.MAX_VALUE;
        // Widths step by two from 1 or 2, so n - w is always even and (n - w) / 2 centres the rod
        // exactly.
        for (int w = n % 2 == 0 ? 2 : 1; w <= n; w += 2) {
            final double off = Math.abs(w - target);
            // Only a strict improvement beyond the tolerance counts, so ties keep the earlier,
            // narrower width: target 2 in n = 5 sees 1 and 3 both off by 1 and keeps 1. With n = 0
            // the loop never runs and 0 is returned.
            if (off < bestOff - 1e-9) {
                bestOff = off;
                best = w;
            }
        }
        return best;
    }

    /** Whether cell {@code (i, j, k)} lies inside the rod's bounds. */
    public static boolean inRod(@Nullable final int[] rod, final int i, final int j, final int k) {
        return rod != null && i >= rod[1] && i <= rod[2] && j >= rod[3] && j <= rod[4] && k >= rod[5] && k <= rod[6];
    }

    /**
     * The bone colour for a gore material, read from the material's identity. Insect and ink
     * gore give {@code -1}; an unknown material gets the plain pale bone.
     */
    public static int color(final GoreMaterial gore) {
        // A null material gets the plain pale bone 0xE6DECB.
        if (gore == null) return 0xE6DECB;
        final String id = gore.id();
        // -1 means no bone colour, and skeletonOf() then falls back to the plain BONE.
        if (id.equals("insect") || id.equals("ink") || id.equals("glow_ink")) return -1;
        // Every ENDER-kind material gets this tint, since the check comes before the skeleton case
        // and the id table.
        if (gore.kind() == GoreMaterial.Kind.ENDER) return 0xCDBFD9;
        // A recoloured skeleton keeps its own colour.
        if (gore.kind() == GoreMaterial.Kind.BONE && id.equals(GoreMaterial.BONE.id())
                && gore.color() != GoreMaterial.BONE.color()) return gore.color();
        return switch (id) {
            case "sculk" -> 0xB4CBC4;
            case "lava" -> 0xE9CFAE;
            default -> 0xE6DECB;
        };
    }

    /** Whether the material is the skeleton bone itself (by id, recoloured or not). */
    public static boolean isSkeleton(@Nullable final GoreMaterial gore) {
        return gore != null
                && gore.kind() == GoreMaterial.Kind.BONE
                && GoreMaterial.BONE.id().equals(gore.id());
    }

    /**
     * The skeleton material for a flesh: a skeleton stays itself, a flesh with a distinct bone
     * colour gets a recoloured bone, and everything else the plain bone.
     */
    public static GoreMaterial skeletonOf(final GoreMaterial flesh) {
        // A skeleton, recoloured or not, is returned as it is rather than rebuilt.
        if (isSkeleton(flesh)) return flesh;
        final int colour = color(flesh);
        // Both -1 and the plain colour map to the shared BONE constant instead of a withColor
        // copy.
        return colour < 0 || colour == 0xE6DECB
                ? GoreMaterial.BONE
                : GoreMaterial.BONE.withColor(colour);
    }
}
