/*
 * Decides from a mob's gore kind and body traits whether its body leaves bones. A known gore kind
 * decides the answer by itself, and only mobs with no gore kind fall back to the bleeding,
 * arthropod and squid flags.
 */
package dev.tomer.visceral.remains;

import java.util.Set;

import javax.annotation.Nullable;

/**
 * Does this body leave a pile of bones?
 *
 * <p>The rule is an exclusion list rather than a whitelist: any gore kind not named here
 * leaves bones.
 */
public final class BonyBodies {

    /** Gore kinds that leave no bones. */
    static final Set<String> NO_BONES = Set.of(
        "metal", "golem", "ash", "slime", "magma", "snow", "ice",
        "none", "dust", "insect", "ink", "glow_ink",
        "iron_form", "diamond_form", "stone_form", "sand_form");

    private BonyBodies() {}

    /**
     * @param gore      the mob's gore kind, or null when it has none
     * @param bleeds    the mob bleeds
     * @param arthropod it is an arthropod
     * @param squid     it is a squid
     */
    public static boolean hasBones(@Nullable String gore, boolean bleeds, boolean arthropod, boolean squid) {
        // The null check must come first, because `Set.of` sets throw on `contains(null)`. With a
        // gore kind present the other flags are ignored, so "slime" gives false and any unlisted
        // kind gives true.
        if (gore != null) return !NO_BONES.contains(gore);

        // No gore kind: only bleeding bodies that are neither arthropods nor squid have bones.
        return bleeds && !arthropod && !squid;
    }
}
