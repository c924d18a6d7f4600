/*
 * Decides what wound a projectile hit leaves and rebuilds the hit to match. Config rule lines are
 * parsed into exact ids, tags and globs, and pick asks them in that order before falling back to a
 * cut for slash-named projectiles. of reads the live rules, which are cached and parsed again only
 * when the list object changes or a test override is set, and resolves the entity type's id and
 * tags. apply and flyer work out the flight direction and the body's extent, then as reshapes the
 * HitInfo for the wound, drawing a slash BladeCut along slashPath for a cut.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.config.VisceralConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * What a projectile hit does to a body, decided by configurable rules keyed on the projectile's entity type id,
 * its tags or globs over its id.
 */
public final class ProjectileWounds {

    /** What a projectile hit does to the body it hits. */
    public enum Wound {
        /** A slit drawn along the line of flight. */
        CUT,
        /** A hole; the hit is left as it is. */
        PIERCE,
        /** A crushing impact. */
        BLUNT,
        /** A projectile hit that burns. */
        BURN,
        /** No wound; the hit only pushes. */
        NONE;

        /**
         * The wound a config word names. Matched loosely, ignoring case and surrounding spaces.
         *
         * @param word a name such as {@code cut}, {@code slash}, {@code pierce}, {@code burn} or {@code none}
         * @return the wound, or {@code null} for a word that names none
         */
        @Nullable
        public static Wound named(@Nullable final String word) {
            if (word == null) {
                return null;
            }
            // The word is trimmed and lowercased before matching, so " Slash " reads as CUT and
            // "DEFAULT" reads as PIERCE; an empty or unknown word falls to null, which parse
            // treats as a line to skip.
            return switch (word.trim().toLowerCase(Locale.ROOT)) {
                case "cut", "slash", "slice", "blade" -> CUT;
                case "pierce", "stab", "hole", "dot", "default" -> PIERCE;
                case "blunt", "bruise", "crush" -> BLUNT;
                case "burn", "fire", "char", "sear" -> BURN;
                case "none", "nothing", "off" -> NONE;
                default -> null;
            };
        }
    }

    /** The default rule lines: projectiles from other mods that should cut. */
    public static final List<String> DEFAULTS = List.of(
            "irons_spellbooks:blood_slash=cut",
            "jujutsucraft:projectile_slash=cut",
            "jujutsucraft:entity_slash=cut",
            "jujutsucraft:entity_attack_slash=cut",
            "jujutsucraft:slicing_exorcism=cut");

    /** Words that mark a cutting projectile. Matched against the part of the id after the namespace. */
    static final String[] SLASH_WORDS = {"slash", "blade", "cleave"};

    /** The narrowest a cut is drawn, in blocks. */
    static final double MIN_WIDTH = 0.6;
    /** The widest a cut is drawn, in blocks. */
    static final double MAX_WIDTH = 4;
    /** The edge value given to a projectile's slash cut. */
    static final float SLASH_EDGE = 0.8F;

    /**
     * Not instantiable; every member is static.
     */
    private ProjectileWounds() {
    }

    /**
     * Parsed rules, each mapped to the wound it leaves.
     *
     * @param ids a full id, or a bare path, straight to the wound it leaves
     * @param tags a tag (namespaced, without the {@code #}) and the wound it leaves
     * @param globs globs over the id, asked in written order after ids and tags
     */
    public record Rules(Map<String, Wound> ids, Map<String, Wound> tags, List<Glob> globs) {

        /** The rules that name nothing. */
        public static final Rules EMPTY = new Rules(Map.of(), Map.of(), List.of());

        /** The wound for an id: its full form first, then its bare path. */
        @Nullable
        Wound byId(final String id) {
            // Keys were lowercased by parse, and pick lowercases the id before asking. For
            // "irons_spellbooks:blood_slash", a rule written as the bare "blood_slash" is found by
            // the second lookup; an id with no colon gets only the first lookup.
            Wound w = ids.get(id);
            if (w == null) {
                final int colon = id.indexOf(':');
                w = colon >= 0 ? ids.get(id.substring(colon + 1)) : null;
            }
            return w;
        }

        /** The wound of the first glob, in written order, that matches the id. */
        @Nullable
        Wound byGlob(final String id) {
            // Globs sit in a list rather than a map, so duplicates are kept and the earliest
            // written glob that matches decides.
            for (final Glob g : globs) {
                if (g.matches(id)) {
                    return g.wound();
                }
            }

            return null;
        }
    }

    /**
     * One glob rule: what it asks of the id, and the wound it leaves.
     *
     * @param pattern the compiled glob
     * @param pathOnly the glob has no namespace, so it is matched against the id's path only; otherwise the whole id
     * @param wound the wound it leaves
     */
    public record Glob(java.util.regex.Pattern pattern, boolean pathOnly, Wound wound) {

        /** Whether the glob matches the id. */
        boolean matches(final String id) {
            final String what;
            if (pathOnly) {
                // For a path-only glob the namespace is dropped, so "*slash" is tested against
                // "big_slash" for the id "mod:big_slash".
                final int colon = id.indexOf(':');
                what = colon >= 0 ? id.substring(colon + 1) : id;
            } else {
                what = id;
            }
            // matches needs the whole string to fit, so "slash*" does not match "big_slash"; only
            // a leading star lets text come before the literal.
            return pattern.matcher(what).matches();
        }
    }

    /**
     * Reads the rule lines. A line without a known wound or without a key is skipped; for the same key the first
     * line wins.
     *
     * @param entries lines of the form {@code <id, #tag or glob>=<wound>}
     * @return the rules, or {@link Rules#EMPTY} for no entries
     */
    public static Rules parse(@Nullable final List<? extends String> entries) {
        // Both null and an empty list give the shared EMPTY instance without building any maps.
        if (entries == null || entries.isEmpty()) {
            return Rules.EMPTY;
        }

        final Map<String, Wound> ids = new HashMap<>();
        final Map<String, Wound> tags = new HashMap<>();
        final List<Glob> globs = new ArrayList<>();
        Wound w;

        for (final String e : entries) {
            // The last '=' splits key from wound, so a key containing '=' keeps all of it. A null
            // entry yields -1, and eq <= 0 short-circuits before e.length() is reached; the same
            // test drops lines with no '=' or an empty key, and the second test drops lines with
            // nothing after '='.
            final int eq = e == null ? -1 : e.lastIndexOf('=');
            if (eq <= 0 || eq == e.length() - 1) {
                continue;
            }

            w = Wound.named(e.substring(eq + 1));
            // A key of only spaces passes the test above but trims to empty here and is skipped
            // below.
            final String key = e.substring(0, eq).trim().toLowerCase(Locale.ROOT);
            if (w == null || key.isEmpty()) {
                continue;
            }

            // A '#' key is always a tag, even if it contains a star; a bare "#" is dropped, and
            // the first line for a tag wins.
            if (key.startsWith("#")) {
                final String tag = key.substring(1);
                if (!tag.isEmpty()) {
                    tags.putIfAbsent(tag, w);
                }
                continue;
            }

            // Any star makes a glob. "jujutsucraft:*" keeps its namespace and is matched against
            // the whole id; "*slash*" has none and is matched against the path alone.
            if (key.indexOf('*') >= 0) {
                // A glob without a namespace is matched against the path only.
                globs.add(new Glob(glob(key), key.indexOf(':') < 0, w));
                continue;
            }

            // A plain key may be a full id or a bare path; byId tries both forms when it looks one
            // up.
            ids.putIfAbsent(key, w);
        }

        // The maps and list are copied into immutable collections, so a Rules value cannot change
        // after parsing.
        return new Rules(Map.copyOf(ids), Map.copyOf(tags), List.copyOf(globs));
    }

    /**
     * The pattern a glob reads as: the literal pieces quoted, and each star matching anything.
     *
     * @param key the glob, already lowercase
     * @return the pattern
     */
    private static java.util.regex.Pattern glob(final String key) {
        final StringBuilder re = new StringBuilder();
        // The limit of -1 keeps leading and trailing empty pieces, so "*slash*" splits into "",
        // "slash", "" and becomes .* then the quoted "slash" then .*; two stars in a row just give
        // .*.* with nothing between.
        final String[] parts = key.split("\\*", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                re.append(".*");
            }
            if (!parts[i].isEmpty()) {
                re.append(java.util.regex.Pattern.quote(parts[i]));
            }
        }

        return java.util.regex.Pattern.compile(re.toString());
    }

    /**
     * Whether an id's path contains one of {@link #SLASH_WORDS}.
     *
     * @param id the entity type id
     * @return whether its path names a cutting thing
     */
    public static boolean slashName(@Nullable final String id) {
        // A null or empty id never counts as slash-like.
        if (id == null || id.isEmpty()) {
            return false;
        }

        // Only the path is searched and it is lowercased first, so "mod:Bladestorm" counts through
        // "blade", while "blademod:arrow" does not, because its namespace is dropped.
        String path = id.toLowerCase(Locale.ROOT);
        final int colon = path.indexOf(':');
        if (colon >= 0) {
            path = path.substring(colon + 1);
        }
        for (final String word : SLASH_WORDS) {
            if (path.contains(word)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Picks the wound for an id: exact id, then tags, then globs, then a cut for a projectile with a slash-like
     * name when the name rule is on.
     *
     * @param id the entity type id
     * @param tagged whether the entity type is in a tag
     * @param rules the rules to ask
     * @param defaultSlash whether a slash-like name makes a projectile cut
     * @param projectile whether it arrived as a projectile
     * @return the wound, or {@code null} for none
     */
    @Nullable
    public static Wound pick(@Nullable final String id, final java.util.function.Predicate<String> tagged,
            final Rules rules, final boolean defaultSlash, final boolean projectile) {
        // A null or empty id returns null before the tag predicate is ever called.
        if (id == null || id.isEmpty()) {
            return null;
        }

        // Lowercased to match the keys parse stored.
        final String key = id.toLowerCase(Locale.ROOT);
        Wound w = rules.byId(key);
        if (w != null) {
            return w;
        }

        // Each tag key is offered to the predicate and the first one it accepts wins; the
        // immutable map's iteration order is unspecified, so written order does not choose between
        // two matching tags.
        for (final Map.Entry<String, Wound> t : rules.tags().entrySet()) {
            if (tagged.test(t.getKey())) {
                return t.getValue();
            }
        }

        w = rules.byGlob(key);
        if (w != null) {
            return w;
        }

        // Explicit rules apply to any id, but the name fallback needs both a projectile and the
        // rule switched on. null here means no wound was decided, which is different from
        // Wound.NONE.
        return projectile && defaultSlash && slashName(key) ? Wound.CUT : null;
    }

    /**
     * The path a slash cut is drawn along: three sample points from just behind the hit point forward along the
     * flight.
     *
     * @param point where the hit landed
     * @param direction which way it was flying
     * @param spellWidth the width of the cut, clamped to {@link #MIN_WIDTH} and {@link #MAX_WIDTH}
     * @param length how far forward the cut runs, at least half a block
     * @return the base points, then the tip points, three each
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<Vec3>[] slashPath(final Vec3 point, final Vec3 direction, final double spellWidth,
            final double length) {
        // A zero direction falls back to +Z. side is the cross product with straight up; when
        // flight is near vertical it collapses toward zero, so +X is used instead.
        Vec3 way = direction.lengthSqr() < 1.0e-8 ? new Vec3(0, 0, 1) : direction.normalize();
        Vec3 side = way.cross(new Vec3(0, 1, 0));
        side = side.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : side.normalize();

        // The cut's width lies sideways across the direction of flight.
        final Vec3 half = side.scale(Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, spellWidth)) * 0.5);

        // Starts just behind the hit point.
        final Vec3 start = point.subtract(way.scale(0.25));
        // The path runs from a quarter block behind the hit to at least half a block ahead; a
        // length of 0.2 becomes 0.5, so the path spans 0.75 blocks.
        final Vec3 end = point.add(way.scale(Math.max(0.5, length)));

        // Width is clamped before halving: a spellWidth of 0.3 becomes 0.6 with points 0.3 either
        // side of the line, and 10 becomes 4 with points 2 either side.
        final List<Vec3> bases = new ArrayList<>(3);
        final List<Vec3> tips = new ArrayList<>(3);
        // t takes the values 0, 0.5 and 1, giving start, midpoint and end; the base and tip at the
        // same index sit on opposite sides of the line.
        for (int i = 0; i < 3; i++) {
            final Vec3 c = start.lerp(end, i / 2.0);
            bases.add(c.subtract(half));
            tips.add(c.add(half));
        }

        // Java cannot create a generic array, so a raw array is used, hence the suppressed
        // warnings; index 0 holds the bases and index 1 the tips.
        return new List[]{List.copyOf(bases), List.copyOf(tips)};
    }

    /**
     * A slash {@link BladeCut} along {@link #slashPath}.
     *
     * @param by the id of the entity making the cut
     * @param body the anchor position of the cut
     * @param point where the hit landed
     * @param direction which way it was flying
     * @param spellWidth the width of the cut
     * @param length how far forward the cut runs
     * @return the cut
     */
    public static BladeCut slashCut(final int by, final Vec3 body, final Vec3 point, final Vec3 direction,
            final double spellWidth, final double length) {
        final List<Vec3>[] path = slashPath(point, direction, spellWidth, length);

        // path[0] supplies the base points and path[1] the tip points.
        return new BladeCut(BladeCut.Kind.SLASH, false, by, body, path[0], path[1], SLASH_EDGE, 1.0F);
    }

    /**
     * Turns a projectile hit into the hit its wound calls for.
     *
     * @param shot the projectile hit
     * @param wound the wound it leaves
     * @param by the projectile's id
     * @param body the anchor position of a cut
     * @param spellWidth the width of a cut
     * @param across how far forward a cut runs
     * @return the hit with its wound
     */
    public static HitInfo as(final HitInfo shot, final Wound wound, final int by, final Vec3 body,
            final double spellWidth, final double across) {
        // The switch covers every constant without a default, so adding a Wound constant will not
        // compile until it gets a case. Every branch keeps the point, direction, ray origin, hint,
        // damage, knockback and speed; CUT turns the hit into a MELEE hit with a BLADE weapon and
        // the drawn cut, and PIERCE returns the very same instance.
        return switch (wound) {
            case CUT -> new HitInfo(shot.point(), shot.direction(), shot.rayOrigin(), HitKind.MELEE, shot.hint(),
                    shot.damage(), shot.knockback(), shot.projectileSpeed(),
                    WeaponType.BLADE, false, slashCut(by, body, shot.point(), shot.direction(), spellWidth,
                            across));
            case PIERCE -> shot;
            case BLUNT -> new HitInfo(shot.point(), shot.direction(), shot.rayOrigin(), HitKind.CRUSH, shot.hint(),
                    shot.damage(), shot.knockback(), shot.projectileSpeed());
            case BURN -> new HitInfo(shot.point(), shot.direction(), shot.rayOrigin(), HitKind.PROJECTILE, shot.hint(),
                    shot.damage(), shot.knockback(), shot.projectileSpeed(),
                    WeaponType.NONE, true);
            // Still pushes the body; no wound.
            case NONE -> new HitInfo(shot.point(), shot.direction(), shot.rayOrigin(), HitKind.PUSH, shot.hint(),
                    shot.damage(), shot.knockback(), shot.projectileSpeed());
        };
    }

    // ---- the live rules ----

    /** A rule list set by a test in place of the config. */
    @Nullable
    private static volatile List<? extends String> testList;

    /** A name rule set by a test in place of the config. */
    @Nullable
    private static volatile Boolean testNameRule;

    /**
     * Overrides the live rules for a test. {@code null} for either goes back to reading the config.
     *
     * @param list the rule list to answer with
     * @param defaultSlash whether a slash-like name makes a projectile cut
     */
    public static void overrideForTests(@Nullable final List<? extends String> list, @Nullable final Boolean defaultSlash) {
        // The next call to rules() sees a list reference that differs from the cached one and
        // parses it again; passing null goes back to the config list.
        testList = list;
        testNameRule = defaultSlash;
    }

    /**
     * Cached parse result, paired with readFrom below.
     */
    private static Rules rules = Rules.EMPTY;

    /**
     * The live rules, parsed again only when the config hands over a different list object.
     *
     * @return the rules, or {@link Rules#EMPTY} before the config is bound
     */
    private static Rules rules() {
        // A test list takes precedence over the config.
        List<? extends String> raw = testList;
        if (raw == null) {
            try {
                // Before binding, the failure returns EMPTY without touching the cache, so the
                // first call after binding still parses.
                raw = VisceralConfig.setting(VisceralConfig.COMMON.projectileWounds);
            } catch (final IllegalStateException e) {
                // Queried before the config was bound.
                return Rules.EMPTY;
            }
        }

        // The lists are compared by reference: handing over the same object reuses the cache,
        // while an equal but new list is parsed again. readFrom starts null, so a null list
        // returns the cached EMPTY.
        if (raw != readFrom) {
            final Rules r = parse(raw);
            rules = r;
            readFrom = raw;
            return r;
        }

        return rules;
    }

    /** The list the rules were last parsed from, compared by reference. */
    private static List<? extends String> readFrom;

    /** Whether a slash-like name makes a projectile cut, from a test override or the config. */
    private static boolean nameRule() {
        // A test override takes precedence over the config.
        final Boolean forced = testNameRule;
        if (forced != null) {
            return forced;
        }
        try {
            return VisceralConfig.setting((ForgeConfigSpec.ConfigValue<Boolean>) VisceralConfig.COMMON.slashProjectilesCut);
        } catch (final IllegalStateException e) {
            // Asked before the config was bound; defaults to on.
            return true;
        }
    }

    /**
     * Whether the direct entity is a projectile: present, not the cause itself, and not a living entity.
     *
     * @param direct the entity doing the hitting
     * @param cause the entity that caused it
     * @return whether it is a projectile
     */
    public static boolean projectile(@Nullable final Entity direct, @Nullable final Entity cause) {
        // An arrow shot by a skeleton counts: the arrow is direct and the skeleton is the cause. A
        // melee hit, where direct is the cause, or any living direct entity, does not.
        return direct != null && direct != cause && !(direct instanceof LivingEntity);
    }

    /**
     * The wound a hit from {@code direct} leaves, by the live rules. Players and unregistered types leave none.
     *
     * @param direct the entity doing the hitting
     * @param cause the entity that caused it
     * @return its wound, or {@code null} for none
     */
    @Nullable
    public static Wound of(@Nullable final Entity direct, @Nullable final Entity cause) {
        // A player hitting directly never gets a projectile wound, even if a rule names the
        // player's type.
        if (direct == null || direct instanceof net.minecraft.world.entity.player.Player) {
            return null;
        }

        // A type with no registry key leaves no wound.
        final ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(direct.getType());
        if (id == null) {
            return null;
        }

        final Rules r = rules();

        // Each tag key is parsed as a resource location; one that fails to parse simply does not
        // match instead of throwing.
        return pick(id.toString(), tag -> {
            final ResourceLocation at = ResourceLocation.tryParse(tag);

            return at != null && direct.getType().is(TagKey.create(Registries.ENTITY_TYPE, at));
        }, r, nameRule(), projectile(direct, cause));
    }

    // ---- the wound itself ----

    /**
     * Which way a projectile is flying: its motion, else its look direction, else the line to the target.
     */
    static Vec3 flight(final Entity thing, final LivingEntity target) {
        // Motion is used first when its speed exceeds 0.01 blocks per tick (squared length above
        // 1e-4); after that comes the look direction, then the line between box centers, and
        // centers that coincide fall back to +Z.
        final Vec3 vel = thing.getDeltaMovement();
        if (vel.lengthSqr() > 1.0e-4) {
            return vel.normalize();
        }

        final Vec3 look = thing.getLookAngle();
        if (look.lengthSqr() > 1.0e-6) {
            return look.normalize();
        }

        final Vec3 at = target.getBoundingBox().getCenter().subtract(thing.getBoundingBox().getCenter());
        return at.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : at.normalize();
    }

    /**
     * Puts {@code wound} on a hit against {@code target}.
     *
     * @param shot the projectile hit
     * @param wound the wound it leaves
     * @param thing the projectile
     * @param target the body hit
     * @return the hit with its wound
     */
    public static HitInfo apply(final HitInfo shot, final Wound wound, final Entity thing, final LivingEntity target) {
        final AABB box = target.getBoundingBox();
        // The hit's own direction is used when it is non-zero; otherwise the flyer's motion
        // decides.
        final Vec3 d = shot.direction().lengthSqr() < 1.0e-8 ? flight(thing, target) : shot.direction().normalize();

        // The extent of the body along the direction of flight, plus a margin.
        final double across = Math.abs(d.x) * box.getXsize()
                        + Math.abs(d.y) * box.getYsize()
                        + Math.abs(d.z) * box.getZsize()
                        + 0.5;

        // across is the body's depth along the flight plus half a block: flying along +X into a
        // box 0.6 wide gives 1.1, while diagonally in XZ it gives about 0.707*0.6*2+0.5, or 1.35.
        // The cut's width is the projectile's bounding width.
        return as(shot, wound, thing.getId(), target.position(), thing.getBbWidth(), across);
    }

    /**
     * Builds a projectile hit from a flyer's position and motion, then puts {@code wound} on it.
     *
     * @param target the body hit
     * @param thing the flyer
     * @param wound the wound it leaves
     * @param damage the damage it deals
     * @param knockback its knockback
     * @return the hit with its wound
     */
    public static HitInfo flyer(final LivingEntity target, final Entity thing, final Wound wound, final float damage,
            final float knockback) {
        final Vec3 dir = flight(thing, target);
        final AABB box = target.getBoundingBox();
        final Vec3 from = thing.getBoundingBox().getCenter();

        // The segment runs from two blocks behind the flyer's center to four ahead, so a flyer
        // already inside or just past the box still crosses it; the inflated box lets a graze
        // count. If the segment misses, the flyer's center is clamped into the box.
        final Vec3 origin = from.subtract(dir.scale(2));
        // Where the line of flight meets the target's box, else the nearest point of the box to the flyer.
        final Vec3 point = box.inflate(0.1).clip(origin, from.add(dir.scale(4)))
                .orElseGet(() -> new Vec3(clamp(from.x, box.minX, box.maxX), clamp(from.y, box.minY, box.maxY),
                        clamp(from.z, box.minZ, box.maxZ)));

        // Motion is in blocks per tick and a second has 20 ticks, so 1.5 blocks per tick becomes
        // 30.
        final float speed = (float) (thing.getDeltaMovement().length() * 20); // Blocks per second.

        // The ray origin is set a block and a half back along the flight from the hit point, and
        // no body part is hinted.
        HitInfo shot = new HitInfo(point, dir, point.subtract(dir.scale(1.5)), HitKind.PROJECTILE, PartHint.NONE,
                damage, knockback, speed);

        return apply(shot, wound, thing, target);
    }

    /** Clamps a coordinate into a range. */
    private static double clamp(final double v, final double lo, final double hi) {
        // Below the range gives lo and above gives hi: clamp(-2, 0, 1) is 0 and clamp(5, 0, 1) is
        // 1.
        return v < lo ? lo : Math.min(v, hi);
    }
}
