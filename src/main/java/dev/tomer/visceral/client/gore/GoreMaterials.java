/*
 * Chooses, on the client, the gore material a mob or one of its body parts spills, and the colours
 * its themed flesh cubes take. forEntity walks a priority chain: a save form's material, the
 * ragdoll profile's material, an imported material, the vanilla default table, then a coarse
 * undead, arthropod or red guess. It then applies the bone tone, the pinata theme, streamer dust
 * and colour overrides. forPart and forHit narrow that whole-body result to a part through
 * partLook. The pinata fields are shared static state that refreshTheme sets and forEntity reads,
 * so a theme change applies only after a refresh.
 */
package dev.tomer.visceral.client.gore;

import dev.tomer.visceral.Halloween;
import dev.tomer.visceral.adapt.AdjustmentStore;
import dev.tomer.visceral.chem.MaterialForms;
import dev.tomer.visceral.client.data.RagdollProfile;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.material.CreatureMaterial;
import dev.tomer.visceral.combat.material.Materials;
import dev.tomer.visceral.compat.Prosthetics;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.platform.MobKinds;
import dev.tomer.visceral.sync.PlayerBlood;
import dev.tomer.visceral.sync.Rules;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * What a mob is made of, client-side: picks the gore material a mob (or one
 * of its parts) spills, including the pinata theme and colour overrides.
 */
public final class GoreMaterials {

    /** Vanilla mob path -> its default gore material. */
    private static final Map<String, GoreMaterial> DEFAULTS = new HashMap<>();

    /**
     * Later calls overwrite earlier ones, so a path listed twice keeps the material from its last
     * put.
     */
    private static void put(GoreMaterial material, String... paths) {
        for (var path : paths) DEFAULTS.put(path, material);
    }

    static {
        // Undead.
        put(GoreMaterial.DARK_RED, "zombie", "husk", "drowned", "zombie_villager",
                "zombified_piglin", "zoglin", "zombie_horse", "giant");
        put(GoreMaterial.BONE, "skeleton", "stray", "wither_skeleton", "skeleton_horse", "wither");

        // Constructs, elementals and other odd bodies.
        put(GoreMaterial.GREEN, "creeper");
        put(GoreMaterial.GOLEM, "iron_golem");
        put(GoreMaterial.SNOW, "snow_golem");
        put(GoreMaterial.ASH, "blaze", "ghast");
        put(GoreMaterial.SLIME, "slime");
        put(GoreMaterial.MAGMA, "magma_cube");
        put(GoreMaterial.ENDER, "enderman", "endermite", "ender_dragon");
        put(GoreMaterial.NONE, "vex", "allay", "armor_stand", "shulker");

        // Living specialties.
        put(GoreMaterial.DARK_RED, "phantom", "sniffer", "camel");
        put(GoreMaterial.INSECT, "spider", "cave_spider", "silverfish");
        put(GoreMaterial.AMBER, "bee");
        put(GoreMaterial.SCULK, "warden");

        // Sea creatures.
        put(GoreMaterial.INK, "squid");
        put(GoreMaterial.GLOW_INK, "glow_squid");
        put(GoreMaterial.GUARDIAN, "guardian", "elder_guardian");
        put(GoreMaterial.FISH, "cod", "salmon", "pufferfish", "tropical_fish");

        // Amphibians and lava walkers.
        put(GoreMaterial.PALE, "frog", "axolotl");
        put(GoreMaterial.LAVA, "strider");
    }

    /** The look of a splintering (wooden) part. */
    public static final GoreMaterial WOOD_PART = new GoreMaterial(
            "wood", GoreMaterial.Kind.BONE, 0x9C7448, false, true);

    private GoreMaterials() {}

    /** The gore material for this entity, resource-pack material included. */
    public static GoreMaterial forEntity(LivingEntity entity, RagdollProfile profile) {
        var cfg = VisceralConfig.CLIENT;
        // Streamer mode reads as dust even over an imported material, unless pinata mode is on.
        if ((Boolean) VisceralConfig.look(cfg.streamerSafe) && !pinata) return GoreMaterial.DUST;

        // A save form's material returns at once, skipping the profile colour, the bone tone, the
        // theme, streamer dust and every colour override below.
        var save = MaterialForms.of(entity);
        if (save != null) {
            var material = GoreMaterial.byId(save.id);
            if (material != null) return material;
        }
        GoreMaterial base = null;
        // Each later source is consulted only while base is still null, so an id that byId doesn't
        // resolve falls through to the next source.
        if (profile.goreMaterial != null) base = GoreMaterial.byId(profile.goreMaterial);
        if (base == null) {
            var imported = Materials.of(entity).gore;
            if (imported != null) base = GoreMaterial.byId(imported);
        }
        if (base == null) {
            var type = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            base = defaultFor(type.getNamespace(), type.getPath());
        }
        // As a last resort, undead takes precedence over arthropod, and anything else bleeds plain
        // red.
        if (base == null) base = MobKinds.undead(entity) ? GoreMaterial.DARK_RED
                : (MobKinds.arthropod(entity) ? GoreMaterial.INSECT : GoreMaterial.RED);

        // The resource pack's colour wins; otherwise plain bone takes the entity's bone tone.
        if (profile.bloodColor != null) base = base.withColor(profile.bloodColor);
        else if (base.kind() == GoreMaterial.Kind.BONE && GoreMaterial.BONE.id().equals(base.id())) {
            // Only the plain BONE material is tinted, not other bone-kind materials such as
            // WOOD_PART, and a negative tone leaves it uncoloured.
            var stain = BoneTone.of(entity);
            if (stain >= 0) base = base.withColor(stain);
        }
        // The pinata theme replaces anything that bleeds.
        var theme = theme();
        // Undead mobs don't take the active theme and spill pumpkin instead; a material that
        // doesn't bleed keeps its own look.
        if (theme != null && base.bleeds()) {
            // undead spill pumpkin, everything else the theme
            return MobKinds.undead(entity) ? GoreMaterial.PUMPKIN : theme;
        }
        // The earlier streamer check lets this point be reached in streamer mode only with pinata
        // mode on, so a material the theme left alone still turns to dust here, before any colour
        // override.
        if ((Boolean) VisceralConfig.look(cfg.streamerSafe)) return GoreMaterial.DUST;

        // Colour overrides for bleeding bodies. A configured override wins over
        // a player's own blood colour.
        var forced = parseColor((String) cfg.bloodColorOverride.get());
        // The config override and the player's own colour apply only to bleeding materials, and
        // the override is checked first, so when both are set a player's colour is never used.
        if (forced != null && base.bleeds()) base = base.withColor(forced);
        else if (entity instanceof Player player && base.bleeds()) {
            var own = playerColour(player);
            if (own != -1) base = base.withColor(own);
        }
        return base;
    }

    /** The gore material of one body part. A part may declare its own
     *  {@code "gore"}; otherwise its look follows from whether it bleeds and
     *  its wound style, falling back to the whole creature's gore.
     *  @param region a part name, or null for the creature as a whole */
    public static GoreMaterial forPart(LivingEntity entity, RagdollProfile profile,
                                       @Nullable String region) {
        var whole = forEntity(entity, profile);
        // Dust on the whole body means dust on every part, so a part's own material can't undo
        // streamer mode.
        if (region == null || whole == GoreMaterial.DUST) return whole;
        var part = Materials.partOwn(entity, region);
        return part == null ? whole : partLook(part, whole);
    }

    /** The gore material at the hit's body region, or the whole creature's without a hit. */
    public static GoreMaterial forHit(LivingEntity entity, RagdollProfile profile, @Nullable HitInfo hit) {
        return forPart(entity, profile, hit == null ? null : regionOf(entity, hit));
    }

    /** The lower-case body region a hit landed on, or null when the entity
     *  has no part materials or prosthetics, the hit has no point, or the
     *  region can't be classified. */
    public static @Nullable String regionOf(LivingEntity entity, HitInfo hit) {
        // Regions are classified only for types that carry part materials or for entities with
        // prosthetics; for anything else the hit point is never examined.
        var keeper = AdjustmentStore.hasPartMaterials(entity.getType(), true);
        if (!keeper && Prosthetics.any(entity))
            keeper = true;
        if (!keeper || hit.point() == null) return null;
        try {
            // Locale.ROOT keeps the lower-casing from changing with the system language, and a
            // classification that throws yields no region instead of breaking the gore path.
            return BodyRegion.classify(entity, hit).name().toLowerCase(Locale.ROOT);
        } catch (RuntimeException ignored) {
            // classification failed: no region
            return null;
        }
    }

    /** The look of one part. A part-level "gore" override wins outright;
     *  bleeding parts wear the creature's gore if it bleeds, red otherwise;
     *  everything else follows the part's wound style. */
    public static GoreMaterial partLook(CreatureMaterial part, GoreMaterial whole) {
        if (part.gore != null) {
            var id = GoreMaterial.byId(part.gore);
            // A part-level id that byId doesn't resolve is ignored, and the part falls back to the
            // bleeding and wound-style rules.
            if (id != null) return id;
        }
        // a bleeding part wears the creature's blood, or red if the creature doesn't bleed
        if (part.bleeds) return whole.bleeds() ? whole : GoreMaterial.RED;
        return switch (part.woundStyle) {
            // A fleshy part on a bleeding creature spills nothing of its own, while on a
            // non-bleeding creature it wears the whole creature's material.
            case FLESH -> whole.bleeds() ? GoreMaterial.NONE : whole;
            case SQUISH -> GoreMaterial.SLIME;
            case DENT -> GoreMaterial.METAL;
            case SPLINTER -> WOOD_PART;
            case CRACK -> GoreMaterial.STONE_FORM;
        };
    }

    /** A player's blood colour: the local player's comes from the config,
     *  everyone else's from what has been heard of them. -1 means none. */
    public static int playerColour(Player player) {
        var me = Minecraft.getInstance().player;
        // With no local player, such as before a world is joined, every player's colour comes from
        // heardOf.
        if (me != null && me.getUUID().equals(player.getUUID()))
            return PlayerBlood.parse((String) VisceralConfig.CLIENT.ownBloodColor.get());
        return PlayerBlood.heardOf(player.getUUID());
    }

    // -- Pinata mode ----------------------------------------------------

    @Nullable private static volatile GoreMaterial themed;
    /** Whether pinata mode is on. */
    private static volatile boolean pinata;

    /** The themed gore material, or null when no theme is active. */
    public static @Nullable GoreMaterial theme() { return themed; }
    /** Whether pinata mode is on. */
    public static boolean pinata() { return pinata; }

    /**
     * Both fields derive from the same rule and are volatile, so other threads see the new values;
     * forEntity and pinata() reflect a rule change only after this runs.
     */
    public static void refreshTheme() {
        themed = readTheme();
        pinata = Halloween.on(Rules.pinataMode());
    }

    private static @Nullable GoreMaterial readTheme() {
        return Halloween.on(Rules.pinataMode()) ? GoreMaterial.CANDY : null;
    }

    // -- Pinata: everything is candy ------------------------------------

    /** The candy palette. Stripes key from a half-resolution grid. */
    static final int[] CANDY_COLOURS = {
            0xFF5FA8,
            0xFFE14D,
            0x6FE0A8,
            0x5CC8FF,
            0xFF9A2E,
            0xA66BFF,
            0xFFF4E6,
            0xF2394B
    };

    /** Pumpkin pulp shades, plus the seed and string colours. */
    static final int[] PULP_COLOURS = { 0xF7A63C, 0xEC8A22, 0xDB741A };
    static final int SEED = 0xF4E4B0;
    static final int STRING = 0xC4580E;

    /** A candy colour picked by seed. */
    public static int candyDrop(int seed) {
        // floorMod keeps the index in range for negative seeds: a seed of -1 picks the last
        // colour, index 7.
        return CANDY_COLOURS[Math.floorMod(seed, CANDY_COLOURS.length)];
    }

    /** A themed flesh cube's colour. Pumpkin flesh is mostly pulp with a few
     *  seeds and some string (core cubes are string); candy flesh is
     *  striped on a half-resolution grid, with alternating core colours. */
    public static int pulp(int flesh, int x, int y, int z, int salt, boolean core) {
        // flesh whose green clearly exceeds its blue is pumpkin; anything else is candy
        var pumpkin = ((flesh >> 8) & 0xFF) > (flesh & 0xFF) + 20;
        // Green above blue by more than 20 means pumpkin. The pumpkin tint 0xF2A33A has green 163
        // against blue 58, while the candy tint 0xF7B6D9 has green 182 under blue 217, so it
        // stripes as candy.
        var h = hash(x, y, z, salt);
        if (pumpkin) {
            if ((h & 15) < 2) return SEED;                      // 1 in 8: seeds
            // Of the cubes that aren't seeds, a non-core cube is pulp unless the three bits above
            // the seed test are all zero, 7 times in 8; those cubes and every core cube fall
            // through to string.
            if (!core && ((h >>> 4) & 7) != 0)
                return PULP_COLOURS[((h >>> 8) & 0xFF) % PULP_COLOURS.length];
            return STRING;
        }
        // candy: core cubes alternate, the rest stripe in 2x2x2 blocks
        if (core) return (x + y + z & 2) == 0 ? 0xF2394B : 0xFFF4E6;
        // Halving the coordinates makes all eight cubes of a 2x2x2 block share one stripe hash, so
        // they start from the same colour.
        var stripe = hash(x >> 1, y >> 1, z >> 1, salt);
        var i = (stripe >>> 4) % CANDY_COLOURS.length;
        // One cube in eight steps 1, 3, 5 or 7 places along the palette; an odd step in a palette
        // of eight never lands on the stripe's own colour, so these speckles always differ from
        // it.
        if ((h & 7) == 0) i = (i + 1 + ((h >>> 3) & 3) * 2) % CANDY_COLOURS.length;
        return CANDY_COLOURS[i];
    }

    private static int hash(int x, int y, int z, int salt) {
        // The coordinates and salt are multiplied by fixed constants and XOR-combined, then
        // scrambled by shifts and a multiply so that neighbouring cubes get unrelated values.
        var h = x * 73856093 ^ y * 19349663 ^ z * 83492791 ^ salt * 2654435;
        h ^= h >>> 13;
        h *= 0x5bd1e995;
        h ^= h >>> 15;
        // Masking off the sign bit keeps every hash non-negative, so the % indexing in pulp never
        // produces a negative index.
        return h & 0x7fffffff;
    }

    /** The flat flesh colour for a gore material. */
    public static int fleshTint(GoreMaterial gore) {
        // Ids without a dedicated tint fall to a shared red; the pumpkin and candy tints are the
        // two that pulp's pumpkin test tells apart.
        return switch (gore.id()) {
            case "pumpkin" -> 0xF2A33A;
            case "candy" -> 0xF7B6D9;
            case "fruit" -> 0xC23B6B;
            default -> 0xB83A3A;
        };
    }

    /** The default material for a mob type, or null for non-vanilla
     *  namespaces and unlisted mobs. */
    public static @Nullable GoreMaterial defaultFor(String namespace, String path) {
        // The namespace check keeps a modded mob that shares a vanilla path, such as another mod's
        // zombie, from getting the vanilla entry.
        return "minecraft".equals(namespace) ? DEFAULTS.get(path) : null;
    }

    /** The colour {@link PlayerBlood#parse} reads from the text, or null when
     *  it reads none. */
    public static @Nullable Integer parseColor(@Nullable String text) {
        var colour = PlayerBlood.parse(text);
        // -1 is the parser's no-colour value; turning it into null lets forEntity test the
        // override with a null check.
        return colour == -1 ? null : colour;
    }
}
