/*
 * Assigns an item one weapon family, with a confidence and a log reason, from its observed facts
 * by trying a fixed ladder of rules and returning at the first that matches. Package prefixes win
 * first. Class words and the use pose come next, then the blunt check, id words, tags and the
 * combat category. Remaining class words follow, and the attack stats come last. Confidence falls
 * as the evidence weakens: 0.95 for a gun package, 0.3 when nothing matches. Because each rule
 * returns, moving a rule up or down changes which family an ambiguous item gets.
 */
package dev.tomer.visceral.adapt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Works out what kind of weapon an item is from its observed facts (its id words,
 * its class names, the packages those classes live in, its tags, its attack numbers
 * and its use pose), together with a confidence and a short plain reason.
 *
 * <p>The rules run strongest first: a known gun mod's package, then class names and
 * the use pose, then the blunt-weapon check, then words in the id, then tags, then
 * the combat mod's category, then class names again, and last the raw stats.
 */
public final class WeaponClassifier {

    private WeaponClassifier() {}

    /** Everything observed about a weapon. */
    public record Facts(
            String id,              // registry id
            List<String> classes,   // the item's class names
            List<String> packages,  // the packages those classes are defined in
            List<String> tags,      // tags it wears
            double damage,
            double speed,           // the raw attack speed modifier
            double reach,
            String useAnim,
            int maxStack,
            /** The combat mod's category for the item, or {@code null} when it doesn't say. */
            @Nullable String category
    ) {
        /** The same facts with no category. */
        public Facts(String id, List<String> classes, List<String> packages, List<String> tags,
                     double damage, double speed, double reach, String useAnim, int maxStack) {
            // A missing category makes byCategory yield null, so that rule is skipped and
            // classification falls through to the later rules.
            this(id, classes, packages, tags, damage, speed, reach, useAnim, maxStack, null);
        }
    }

    /** A kind the classifier is willing to name, with a confidence and a reason for the log. */
    public record Guess(WeaponKind kind, float confidence, String reason) {}

    /** Package prefixes of gun mods; any item whose class lives under one is treated as that mod's. */
    private static final String[] GUN_PACKAGES = {
            "com.tacz",
            "com.mrcrayfish.guns",
            "com.vicmatskiv.pointblank",
            "ttv.migami.jeg",
            "com.paneedah.weaponlib",
    };

    /** Classify with the default blunt words. */
    public static Guess classify(Facts f) {
        // Delegates with the blunt check's default word list; the two overloads differ only in
        // that list.
        return classify(f, BluntWeapons.DEFAULT_WORDS);
    }

    /** {@link #classify(Facts)} with the configurable blunt-word seed supplied, see {@link BluntWeapons}. */
    public static Guess classify(Facts f, List<? extends String> bluntWords) {
        // The id's path, lowercased and split into words.
        String id = f.id().toLowerCase(Locale.ROOT);
        // Only the part after the first colon is kept, so "minecraft:diamond_sword" yields
        // "diamond_sword"; an id with no colon is used whole.
        String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        // Slashes become underscores before tokenising, so a nested path such as "guns/rifle" is
        // split the same way as an underscored one.
        List<String> words = PartClassifier.tokens(path.replace('/', '_'));
        List<String> classes = new ArrayList<>();
        // Words from every class name go into one list, so a rule matches if any class contributes
        // the word.
        for (String c : f.classes()) classes.addAll(PartClassifier.tokens(c));

        // An item from a gun mod: a gun, unless its name says it is thrown or a supply item.
        for (String pkg : f.packages()) {
            // The first package that starts with any listed prefix decides, and the gun check
            // ignores every other fact about the item.
            for (String gun : GUN_PACKAGES) {
                if (pkg.startsWith(gun)) {
                    // Thrown is tested first and supply only when not thrown, so "grenade_ammo" is
                    // a GRENADE, not OTHER.
                    boolean thrown = has(words, "grenade", "bomb", "molotov", "c4", "mine",
                            "dynamite", "explosive", "rocket");
                    // Ammo and attachments are not the weapon itself.
                    boolean supply = !thrown && has(words,
                            "ammo", "bullet", "round", "magazine", "mag",
                            "attachment", "scope", "grip", "muzzle", "stock", "laser");
                    return new Guess(thrown ? WeaponKind.GRENADE
                            : supply ? WeaponKind.OTHER : WeaponKind.GUN, 0.95f,
                            "a gun mod's item (" + pkg + ")");
                }
            }
        }

        // Class words are tested before id words, so a gun class named oddly in its id is still a
        // gun.
        if (classHas(classes, "gun", "firearm", "pistol", "rifle", "shotgun", "revolver", "blaster")) {
            return new Guess(WeaponKind.GUN, 0.9f, "its class is a gun");
        }
        // A thrown explosive read by its class name.
        if (classHas(classes, "grenade", "explosive", "bomb", "dynamite")) {
            return new Guess(WeaponKind.GRENADE, 0.9f, "its class is an explosive");
        }
        // Crossbow is tested before bow because a crossbow's class may also carry a bow word, and
        // an exact "crossbow" pose must not fall to the bow rule.
        if (classHas(classes, "crossbow") || f.useAnim().equals("crossbow")) {
            return new Guess(WeaponKind.CROSSBOW, 0.9f, "drawn and aimed like a crossbow");
        }
        if (classHas(classes, "bow") || f.useAnim().equals("bow")) {
            return new Guess(WeaponKind.BOW, 0.9f, "drawn like a bow");
        }
        if (classHas(classes, "trident", "spear", "lance", "javelin", "polearm", "halberd")
                || f.useAnim().equals("spear")) {
            return new Guess(WeaponKind.SPEAR, 0.85f, "raised like a spear");
        }
        if (classHas(classes, "staff", "wand", "spell", "magic", "scepter", "tome")) {
            return new Guess(WeaponKind.MAGIC, 0.8f, "its class is a magic weapon");
        }
        // Blunt weapons are checked before the name table could turn them into swords.
        String blunt = BluntWeapons.why(f.id(), f.classes(), f.tags(), f.category(), f.maxStack(), bluntWords);
        // A non-null reason string from the blunt check both selects BLUNT and becomes the logged
        // reason.
        if (blunt != null) return new Guess(WeaponKind.BLUNT, 0.85f, blunt);
        // Words in the item's name outrank the stats below, which are only the fallback for an unnamed item.
        if (has(words, "gun", "pistol", "rifle", "revolver", "shotgun", "smg", "sniper", "carbine",
                "musket", "blaster", "minigun", "uzi", "glock", "deagle", "ak47", "ak", "m4a1", "m16", "mp5", "magnum",
                "flintlock", "railgun", "gatling", "lmg")) {
            // Name rules compare whole words through has, so "sword" in "swordfish" would need the
            // tokeniser to emit "sword" separately to match.
            return new Guess(WeaponKind.GUN, 0.8f, "named like a gun");
        }
        if (has(words, "grenade", "bomb", "dynamite", "molotov", "c4", "landmine", "explosive",
                "tnt", "nuke", "missile", "rocket")) {
            return new Guess(WeaponKind.GRENADE, 0.8f, "named like an explosive");
        }
        if (has(words, "crossbow", "arbalest", "ballista")) {
            return new Guess(WeaponKind.CROSSBOW, 0.8f, "named like a crossbow");
        }
        if (has(words, "bow", "longbow", "shortbow", "recurve")) {
            return new Guess(WeaponKind.BOW, 0.8f, "named like a bow");
        }
        // Magic by name, only for weak hitters.
        if (has(words, "staff", "wand", "scepter", "sceptre", "tome", "grimoire")
                && f.damage() <= 4.0) {
            return new Guess(WeaponKind.MAGIC, 0.65f, "named like a magic weapon");
        }
        // Long blades before blades, so the sword rule below cannot claim them first.
        if (has(words, "greatsword", "longsword", "claymore", "zweihander", "flamberge", "nodachi",
                "odachi", "bastard", "greatblade", "buster")
                || (has(words, "great", "long", "big", "giant", "two", "heavy")
                && has(words, "sword", "blade"))) {
            return new Guess(WeaponKind.GREATSWORD, 0.85f, "named like a long sword");
        }
        if (has(words, "dagger", "knife", "dirk", "stiletto", "kunai", "tanto", "shiv", "sai", "karambit", "athame")) {
            return new Guess(WeaponKind.DAGGER, 0.85f, "named like a dagger");
        }
        // Spears and polearms by name, ahead of the stats.
        if (has(words, "spear", "lance", "pike", "javelin", "trident", "halberd", "glaive",
                "partisan", "naginata", "polearm", "pitchfork", "rapier", "estoc")) {
            // Rapier and estoc are grouped with thrusting polearms here, so they become SPEAR
            // rather than SWORD.
            return new Guess(WeaponKind.SPEAR, 0.8f, "named like a spear or polearm");
        }
        // Blunt by name, ahead of the blade.
        if (has(words, "hammer", "warhammer", "mace", "club", "bat", "maul", "flail", "cudgel",
                "morningstar", "morning", "baton", "truncheon", "sledgehammer",
                "quarterstaff", "nunchaku", "tonfa")) {
            // This sits ahead of the sword rule so a name like "sword_hammer" reads as BLUNT.
            return new Guess(WeaponKind.BLUNT, 0.8f, "named like a blunt weapon");
        }
        // Axe by name, also ahead of the blade. "chainsaw" too: a slicing tool that drives like an axe.
        if (has(words, "axe", "battleaxe", "waraxe", "greataxe", "cleaver", "scythe", "sickle",
                "hatchet", "tomahawk", "chainsaw", "machete", "bardiche")) {
            return new Guess(WeaponKind.AXE, 0.8f, "named like an axe");
        }
        // The plain sword rule runs after the greatsword, dagger, spear, blunt and axe rules, so
        // any of those words in the same name overrides it.
        if (has(words, "sword", "blade", "katana", "saber", "sabre", "cutlass", "scimitar", "tachi", "uchigatana", "falchion", "gladius", "longblade", "shortsword", "broadsword", "wakizashi", "kopis", "khopesh")) {
            return new Guess(WeaponKind.SWORD, 0.8f, "named like a sword");
        }
        // Fist weapons, below the real families so a name that also says "dagger" stays a dagger.
        if (has(words, "gauntlet", "gauntlets", "knuckle", "knuckles", "knuckleduster",
                "cestus", "fist", "fists", "glove", "gloves", "claws")) {
            return new Guess(WeaponKind.FIST, 0.75f, "named like a fist weapon");
        }
        // A shared gameplay tag names the family too.
        for (String tag : f.tags()) {
            String t = tag.toLowerCase(Locale.ROOT);
            // Tags are checked in list order and the first tag that fits any family wins; within a
            // tag, swords are tried before axes, spears and so on.
            if (t.endsWith(":swords") || t.endsWith("/swords") || t.endsWith("/sword")) return new Guess(WeaponKind.SWORD, 0.75f, "tagged " + tag);
            if (t.endsWith(":axes") || t.endsWith("/axes") || t.endsWith("/axe")) return new Guess(WeaponKind.AXE, 0.75f, "tagged " + tag);
            if (t.endsWith("/spears") || t.endsWith("/spear") || t.endsWith("/tridents")) return new Guess(WeaponKind.SPEAR, 0.75f, "tagged " + tag);
            if (t.endsWith("/bows") || t.endsWith("/bow")) return new Guess(WeaponKind.BOW, 0.75f, "tagged " + tag);
            if (t.endsWith("/crossbows")) return new Guess(WeaponKind.CROSSBOW, 0.75f, "tagged " + tag);
            // Unlike the other tag tests this one matches "guns" anywhere in the tag, not only at
            // the end.
            if (t.contains("guns") || t.endsWith("/gun")) return new Guess(WeaponKind.GUN, 0.75f, "tagged " + tag);
            if (t.endsWith(":pickaxes") || t.endsWith(":shovels") || t.endsWith(":hoes") || t.endsWith("/pickaxes") || t.endsWith("/shovels")) return new Guess(WeaponKind.TOOL, 0.7f, "tagged " + tag);
        }
        // The combat mod's own category, when it names a weapon kind.
        WeaponKind byCategory = byCategory(f.category());
        if (byCategory != null) {
            // byCategory returns non-null only for a non-blank category, so category() cannot be
            // null when this reason is built.
            return new Guess(byCategory, 0.8f, "its combat mod calls it a " + f.category().toLowerCase(Locale.ROOT));
        }
        if (classHas(classes, "sword")) {
            // Slow and heavy sword classes become long swords: speed −3.0 with damage 9 gives
            // GREATSWORD, while speed −2.4 with damage 9 stays SWORD.
            return new Guess(f.speed() <= -2.95 && f.damage() >= 8 ? WeaponKind.GREATSWORD : WeaponKind.SWORD, 0.8f, "its class is a sword");
        }
        if (classHas(classes, "pickaxe", "shovel", "hoe", "paxel", "drill")) {
            return new Guess(WeaponKind.TOOL, 0.7f, "its class is a tool");
        }
        if (classHas(classes, "axe", "battleaxe", "waraxe")) {
            return new Guess(WeaponKind.AXE, 0.8f, "its class is an axe");
        }
        // The tiered rule needs both class words, so a class carrying only "tool" is not caught
        // here.
        if (classHas(classes, "digger") || (classHas(classes, "tiered") && classHas(classes, "tool"))) {
            return new Guess(WeaponKind.TOOL, 0.7f, "its class is a tool");
        }
        if (classHas(classes, "shield")) {
            // Shields get a low 0.6 confidence, which is exactly at the doubtful threshold and so
            // still counts as not doubtful.
            return new Guess(WeaponKind.BLUNT, 0.6f, "a shield (bashes)");
        }

        // An item that adds reach is a long weapon: heavy or slow ones read as long swords.
        if (f.reach() >= 1.0 && f.damage() >= 3) {
            // With reach at least 1 and damage at least 3: damage 5 at speed −2.4 is a SWORD,
            // while damage 7, or speed −2.9 or slower, makes it a GREATSWORD.
            return new Guess(f.damage() >= 7.0 || f.speed() <= -2.9 ? WeaponKind.GREATSWORD : WeaponKind.SWORD,
                    0.45f, "it adds reach (a long weapon)");
        }
        // A single one-handed weapon-like item with no other tell, by shape: very fast and light
        // is a dagger, very slow and heavy a blunt, a middle one a sword. The lowest shape rung.
        if (f.damage() >= 3 && f.maxStack() == 1) {
            // Speed −1.5 gives DAGGER; exactly −2.0 is not above −2.0, so it falls through to the
            // middle rung.
            if (f.speed() > -2.0) return new Guess(WeaponKind.DAGGER, 0.45f, "a fast, light weapon");
            // At speed −3.0 or slower, damage 10 reads as GREATSWORD and damage 6 as BLUNT; speeds
            // between −3.0 and −2.0 reach the SWORD line below.
            if (f.speed() <= -3.0) return new Guess(f.damage() >= 9 ? WeaponKind.GREATSWORD : WeaponKind.BLUNT, 0.4f, "a slow, heavy weapon");
            return new Guess(WeaponKind.SWORD, 0.4f, "it hits like a sword");
        }
        // This fallback confidence is below the 0.6 threshold, so doubtful() always flags it.
        return new Guess(WeaponKind.OTHER, 0.3f, "nothing marks it as a weapon");
    }

    /** The weapon kind a combat mod's category names, or {@code null} when it names none. */
    @Nullable
    static WeaponKind byCategory(@Nullable String category) {
        // Null and blank both mean the combat mod gave no category.
        if (category == null || category.isBlank()) return null;
        // Punctuation to underscores before splitting into words.
        List<String> d = PartClassifier.tokens(category.toLowerCase(Locale.ROOT)
                .replace(':', '_').replace('/', '_'));
        // Order decides mixed categories: one containing both "spear" and "sword" words is a
        // SPEAR.
        if (has(d, "spear", "lance", "pike", "trident", "halberd", "glaive", "javelin",
                "rapier", "polearm")) return WeaponKind.SPEAR;
        if (has(d, "greatsword", "claymore", "longsword", "zweihander")) return WeaponKind.GREATSWORD;
        // Here "sickle" maps to DAGGER, whereas the name ladder in classify maps it to AXE.
        if (has(d, "dagger", "knife", "sickle")) return WeaponKind.DAGGER;
        if (has(d, "axe", "scythe")) return WeaponKind.AXE;
        if (has(d, "hammer", "mace", "anchor", "club")) return WeaponKind.BLUNT;
        if (has(d, "sword", "katana", "tachi", "uchigatana", "cutlass", "blade", "saber",
                "sabre")) return WeaponKind.SWORD;
        return null;
    }

    /** True when any of the words equals one of {@code any}, or its plural with "s" or "es". */
    private static boolean has(List<String> words, String... any) {
        // An empty word list, or no candidates, returns false; a word "axes" matches candidate
        // "axe" via the "s" form.
        for (String w : words) {
            for (String a : any) {
                if (w.equals(a) || w.equals(a + "s") || w.equals(a + "es")) return true;
            }
        }
        return false;
    }

    /** The same word match, applied to the words of the item's class names. */
    private static boolean classHas(List<String> classWords, String... any) {
        // Kept separate from has only so the call sites read as class-name checks; the matching is
        // identical.
        return has(classWords, any);
    }

    /** Whether the item belongs on the weapon list: any named kind, or an OTHER that hits for at least 3. */
    public static boolean listed(Guess g, Facts f) {
        // An unrecognised item stays listed when it hits for 3 or more, matching the damage floor
        // used by the stat rungs.
        return g.kind() != WeaponKind.OTHER || f.damage() >= 3;
    }

    /** A guess is doubtful when missing or below 0.6 confidence. */
    public static boolean doubtful(@Nullable Guess g) {
        // All stat-based guesses (0.4 and 0.45) and the 0.3 fallback are doubtful; every name,
        // class or tag rule is at 0.6 or above.
        return g == null || g.confidence() < 0.60f;
    }

}
