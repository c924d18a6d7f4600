/*
 * Computes a 0..1 edge quality and a break power for the weapon in an attacker's main hand, and
 * turns an edge quality into a cut shape. of and powerOf each check a per-weapon override from the
 * adjustment store first, then a configured material for the item's tier, and only then fall back
 * to the fixed tier tables or the attack-damage curve. damageOf supplies the attack damage that
 * both paths read. clean adds damage, sharpness and category bonuses on top of whichever base was
 * chosen. The GOLD and UNTIERED codes are negative tiers that every switch handles apart from the
 * ordinary 0-and-up tiers.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.adapt.AdjustmentStore;
import dev.tomer.visceral.adapt.Adjustments;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.platform.AttributeMods;
import dev.tomer.visceral.platform.Enchants;
import dev.tomer.visceral.platform.Gear;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;

/** Quality of a weapon's edge, 0..1; an override or material value when set, otherwise derived from
 *  tier and attack damage, plus sharpness and weapon category through {@link #clean}. */
public final class EdgeQuality {
    private EdgeQuality() {}

    /** Shape of a cut for a given edge quality. */
    public record Cut(float thickness, float jitter, float depthScale, int chips, boolean raggedLips, boolean severs) {}

    /**
     * Axe cuts are always ragged and carry at least 2 chips, while other blades chip and rag only
     * at low quality; both sever from 0.70 up. Example: a non-axe blade at c = 0.3 gives thickness
     * 0.55 + 0.2 * 1.5 = 0.85, jitter 0.25 * 0.35 = 0.0875, depth 0.81, chips round(1.75) = 2, and
     * ragged lips because 0.3 < 0.45.
     */
    public static Cut cut(float clean, boolean axe) {
        // Clamping first keeps every derived field inside its intended range, even when a caller
        // passes a value outside 0..1.
        float c = clamp(clean, 0f, 1f);
        if (axe) {
            return new Cut(1f + (1f - c) * 0.30f, 0.30f + (1f - c) * 0.25f, 0.80f + 0.60f * c,
                    Math.max(2, Math.round((1f - c) * 4f)), true, c >= 0.70f);
        }
        return new Cut(0.55f + Math.max(0f, 0.5f - c) * 1.5f, Math.max(0f, 0.55f - c) * 0.35f, 0.60f + 0.70f * c,
                Math.round(Math.max(0f, 0.55f - c) * 7f), c < 0.45f, c >= 0.70f);
    }

    /**
     * Sentinel tier codes that sit next to the ordinary 0-and-up tiers; basePower and baseOf
     * switch on their literal values.
     */
    public static final int UNTIERED = -1;
    public static final int GOLD = -2;

    /** Fixed break power per tier. */
    public static float basePower(int tier) {
        // Tiers 4 and above share 1.50. Any negative tier other than -2, UNTIERED included, gets
        // 1.00.
        return switch (tier) {
            case -2 -> 0.45f;
            case 0 -> 0.30f;
            case 1 -> 0.55f;
            case 2 -> 1.00f;
            case 3 -> 1.30f;
            default -> tier >= 4 ? 1.50f : 1.00f;
        };
    }

    /** Power from attack damage on a piecewise curve (4..8 at 0.30..1.50); above 8 each extra damage
     *  adds 0.1, capped at 2. */
    public static float powerForDamage(float damage) {
        final float[] at = {4f, 5f, 6f, 7f, 8f};
        final float[] power = {0.30f, 0.55f, 1.00f, 1.30f, 1.50f};
        // Between two table points the power is linear: damage 5.5 falls in 5..6 with t = 0.5,
        // giving 0.55 + 0.45 * 0.5 = 0.775. Damage of 4 or less returns 0.30 flat.
        if (damage <= at[0]) return power[0];
        for (int i = 1; i < at.length; i++) {
            if (damage <= at[i]) {
                float t = (damage - at[i - 1]) / (at[i] - at[i - 1]);
                return power[i - 1] + (power[i] - power[i - 1]) * t;
            }
        }
        // Past the table, damage 12 gives 1.50 + 0.4 = 1.90, and damage 13 or more reaches the cap
        // of 2.
        return Math.min(2f, 1.50f + (damage - 8f) * 0.10f);
    }

    /** Base edge for a tier; with no tier, a curve on the item's attack damage. */
    public static float baseOf(int tier, float damage) {
        return switch (tier) {
            case -2 -> 0.30f;                                      // gold
            // Damage of 3 or less floors at 0.10, and the 0.8 cap is reached at damage 8.6, since
            // (8.6 - 3) / 7 = 0.8.
            case -1 -> clamp((damage - 3f) / 7f, 0.10f, 0.8f);     // no material: curve on damage
            case 0 -> 0.15f;
            case 1 -> 0.30f;
            case 2 -> 0.55f;
            case 3 -> 0.75f;
            // Tiers above 4 reuse 0.85, and a negative tier other than -1 or -2 gets 0.30.
            default -> tier >= 4 ? 0.85f : 0.30f;
        };
    }

    /** Edge quality from the tier's base. */
    public static float clean(float damage, int tier, int sharpness,
                              @Nullable String category) {
        // Used when no material is configured, so the base comes only from the tier table or, for
        // untiered items, the damage curve.
        return clean(baseOf(tier, damage), damage, tier, sharpness, category);
    }

    /** Edge quality from a caller-supplied base, plus damage, sharpness and category bonuses. */
    public static float clean(float base, float damage, int tier, int sharpness, @Nullable String category) {
        // Untiered items already read their damage in the base.
        float hit = tier == UNTIERED ? 0f : clamp((damage - 6f) * 0.03f, -0.10f, 0.10f);
        // Sharpness is clamped to 0..5, so it adds at most 0.25. Negative levels add nothing.
        float sharp = Math.max(0, Math.min(5, sharpness)) * 0.05f; // edge enchants add real keenness
        // A null category becomes the empty string and falls to the default. Matching ignores
        // case.
        float kind = switch (category == null ? "" : category.toLowerCase(Locale.ROOT)) {
            case "tachi", "uchigatana" -> 0.08f;                   // purpose-forged draw-cutters
            case "longsword", "dagger" -> 0.05f;
            case "spear", "trident" -> 0.05f;
            default -> 0f;
        };
        // Example: tier 3 base 0.75 with damage 7 gives hit 0.03, sharpness 2 adds 0.10 and a
        // "tachi" adds 0.08, for 0.96. Any larger sum is capped at 1.
        return clamp(base + hit + sharp + kind, 0f, 1f);
    }

    /** Edge quality of whatever the attacker holds in the main hand. */
    public static float of(LivingEntity attacker, @Nullable String category) {
        // An empty hand skips the store lookup, but its item is still read below for tier and
        // damage.
        ItemStack stack = attacker.getMainHandItem();
        // Per-weapon override from the adjustment store.
        Adjustments.Weapon set = stack.isEmpty() ? null
                : AdjustmentStore.weapon(stack.getItem(), attacker.level().isClientSide());
        // An edge override skips the tier, damage, sharpness and category bonuses entirely and is
        // only clamped to 0..1.
        if (set != null && set.edge != null) {
            return clamp(set.edge.floatValue(), 0f, 1f);
        }
        int tier = tierOf(stack.getItem());
        int sharp = Enchants.level(stack, Enchantments.SHARPNESS);
        float dmg = damageOf(stack);
        // The material lookup is keyed by tier; null means no material is configured for that
        // tier.
        var m = VisceralConfig.COMMON.material(tier);
        // The material's own base, else the tier's base; keen still scales either.
        float base = m == null ? baseOf(tier, dmg) : m.edge.get().floatValue();
        // The damage bonus in clean still applies to tiered items when a material base is used.
        return clean(base, dmg, tier, sharp, category);
    }

    /** Tool tier of an item, as the platform reports it. */
    public static int tierOf(Item item) {
        int lvl = Gear.toolLevel(item);
        return lvl == -2 ? -2 : lvl == -1 ? -1 : lvl;
    }

    /** Break power of whatever the attacker holds, above 1.0 harder than tier 2. */
    public static float powerOf(LivingEntity attacker) {
        ItemStack stack = attacker.getMainHandItem();
        Adjustments.Weapon set = stack.isEmpty() ? null
                : AdjustmentStore.weapon(stack.getItem(), attacker.level().isClientSide());
        // A power override is returned as stored, and in that case the held item's damage is never
        // read.
        if (set != null && set.power != null) return set.power.floatValue();
        int tier = tierOf(stack.getItem());
        var m = VisceralConfig.COMMON.material(tier);
        // The material's own power, else the damage curve.
        return m == null ? powerForDamage(damageOf(stack)) : m.power.get().floatValue();
    }

    /** The item's attack damage: a base of 1 plus every attack-damage modifier, floored at 1. */
    public static float damageOf(ItemStack stack) {
        // Adds the sum of the stack's main-hand attack-damage modifiers to a base of 1.0. For
        // example, modifiers totalling 6 give 7; a sum below 0 floors at 1.
        double d = 1.0 + AttributeMods.added(stack, EquipmentSlot.MAINHAND,
                Attributes.ATTACK_DAMAGE);
        return (float) Math.max(1.0, d);
    }


    private static float clamp(float v, float lo, float hi) { return Math.max(lo, Math.min(hi, v)); }
}
