/*
 * Decides whether a blow burned a body, and so whether its wounds look charred or bloody. fire
 * reads three facts from a DamageSource: its registry id string and its fire and explosion tags.
 * It hands them to charred, which tests only plain values. For an untagged source, fireName judges
 * the id's path against an exclusion list first and then a fire word list. look maps the resulting
 * flag, or a HitInfo's burning flag, to the two-value Look enum. No state is kept.
 */
package dev.tomer.visceral.hit;

import java.util.Locale;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;

/** Whether a blow burned the body, which decides whether its wounds are
 *  painted as blood or char. Fire-tagged damage always counts; otherwise the
 *  damage type's id decides by its words, unless the damage is tagged as an
 *  explosion. A plain word list, no config and no reflection. */
public final class FireWounds {

    /** How a body's wounds are painted. */
    public enum Look { BLOOD, CHAR }

    /** Lowercase words that mark a damage type id's path as fire. */
    private static final String[] FIRE_WORDS = {
            "fire", "flame", "burn", "lava", "scorch", "incinerat", "inferno",
            "blaze", "magma", "ember", "pyro", "hellfire", "immolat"
    };

    /** Words that rule a path out as fire even though it contains a fire
     *  word; checked first. */
    private static final String[] NOT_FIRE = { "firework", "fire_resist", "fireproof", "fire_immun" };

    private FireWounds() {}

    /** Did fire take the body? Reads the damage type's id and its fire and
     *  explosion tags. */
    public static boolean fire(DamageSource source) {
        if (source == null) return false;
        // An unregistered holder has no key and gives no id, so only the tags can decide for it.
        String id = source.typeHolder().unwrapKey()
                .map(k -> k.location().toString()).orElse("");
        return charred(id, source.is(DamageTypeTags.IS_FIRE), source.is(DamageTypeTags.IS_EXPLOSION));
    }

    /** The verdict, over plain facts so no test ever mocks a DamageSource:
     *  a fire tag chars; otherwise the id's words decide, unless the damage
     *  is tagged as an explosion. */
    public static boolean charred(String id, boolean taggedFire, boolean taggedBlast) {
        // && binds tighter than ||, so a fire tag wins even on an explosion. The id's words are
        // consulted only when the explosion tag is absent.
        return taggedFire || !taggedBlast && fireName(id);
    }

    /** Does the damage type id itself speak of burning? Only the path after
     *  the namespace is judged. */
    public static boolean fireName(String id) {
        if (id == null || id.isEmpty()) return false;
        // Lowercased with the root locale so matching does not depend on the host's language
        // rules.
        String path = id.toLowerCase(Locale.ROOT);
        int colon = path.indexOf(':');
        // Only the first colon splits off the namespace. For example, "minecraft:in_fire" is
        // judged as "in_fire".
        if (colon >= 0) path = path.substring(colon + 1);
        // Exclusions win over fire words.
        for (String not : NOT_FIRE) {
            // For example, "firework_rocket" contains "fire" but is rejected here first.
            if (path.contains(not)) return false;
        }
        for (String word : FIRE_WORDS) {
            // Matching is by substring, so word stems such as "incinerat" also catch longer forms
            // like "incineration".
            if (path.contains(word)) return true;
        }
        return false;
    }

    /** One flag into the look a body's wounds take: the testable core. */
    public static Look look(boolean burning) {
        return burning ? Look.CHAR : Look.BLOOD;
    }

    /** CHAR for a burning hit, BLOOD otherwise or when there is no hit. */
    public static Look look(HitInfo hit) {
        // A null hit reads as not burning and gives BLOOD.
        return look(hit != null && hit.burning());
    }
}
