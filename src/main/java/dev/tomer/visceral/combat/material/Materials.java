/*
 * Keeps the table of creature materials: a fixed set of built-ins and material forms made once in
 * the static initializer, with datapack JSON layered on top. Two reload listeners collect material
 * files and creature-assignment files, and the second one builds the server's State from both. The
 * same raw strings go into a sync packet, and each client runs them through the same build to get
 * its own State. Entity lookups go through resolve, in this order: a material form, then the
 * player and config checks, then the State's cached assignment scan, then any Adjuster override.
 * Server and client States are separate volatile fields, picked by the entity level's side.
 */
package dev.tomer.visceral.combat.material;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.adapt.AdjustmentStore;
import dev.tomer.visceral.adapt.Adjustments;
import dev.tomer.visceral.adapt.AutoDetect;
import dev.tomer.visceral.chem.MaterialForm;
import dev.tomer.visceral.chem.MaterialForms;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.combat.material.CreatureMaterial.Crippling;
import dev.tomer.visceral.combat.material.CreatureMaterial.WoundStyle;
import dev.tomer.visceral.compat.Prosthetics;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.net.MaterialSyncPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.Ids;
import dev.tomer.visceral.platform.event.AddReloadListenerEvent;
import dev.tomer.visceral.platform.event.OnDatapackSyncEvent;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TagsUpdatedEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Creature materials: the built-ins, datapack-defined materials and creature
 * assignments, material forms, and their sync to clients.
 */
public final class Materials {

    /**
     * A plain Gson with no custom adapters; the reload listener base class needs one to read the
     * JSON files.
     */
    static final Gson GSON = new GsonBuilder().create();

    /** Directory under data/ for material definitions. */
    public static final String MATERIALS_DIR = "visceral_materials";

    /** Directory under data/ for creature → material assignments. */
    public static final String CREATURES_DIR = "visceral_creatures";

    /** A creature's material, and whether it has limbs. */
    public record Resolved(CreatureMaterial material, boolean hasLimbs) {}

    /** One creature assignment: the types and tags it matches, and the material it gives them. */
    record Assignment(
            List<ResourceLocation> types,
            List<TagKey<EntityType<?>>> tags,
            String material,
            /** null counts as no limbs. */
            @Nullable Boolean hasLimbs,
            @Nullable JsonObject overrides,
            /** The material with its overrides applied, built once. */
            @Nullable CreatureMaterial built
    ) {
        /**
         * Tries the exact registry id first, then each listed tag. Tag checks depend on the
         * current tag bindings, which is why a tag update clears every cache.
         */
        boolean matches(EntityType<?> type) {
            ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            if (types.contains(key)) return true;
            for (TagKey<EntityType<?>> tag : tags) if (type.is(tag)) return true;
            return false;
        }
    }

    /** Materials and assignments for one side, with a per-type cache. The
     *  server's comes from datapacks, a client's from the server's sync packet. */
    static final class State {
        /**
         * Material id to material, seeded with the built-ins, so a datapack file with a built-in's
         * id replaces it on this side.
         */
        final Map<String, CreatureMaterial> materials;
        /**
         * Built-ins first, then datapack entries in load order; compute scans from the end, so the
         * last match wins.
         */
        final List<Assignment> assignments;
        /**
         * Entity type to result. It is filled lazily and only emptied by invalidate.
         */
        final Map<EntityType<?>, Resolved> cache = new HashMap<>();

        State(Map<String, CreatureMaterial> materials, List<Assignment> assignments) {
            this.materials = materials;
            this.assignments = assignments;
        }

        /**
         * The lock guards the plain HashMap. The first lookup for a type computes and stores the
         * result, and later lookups return the same Resolved until invalidate runs.
         */
        synchronized Resolved resolve(EntityType<?> type) {
            Resolved cached = cache.get(type);
            if (cached == null) {
                cached = compute(type);
                cache.put(type, cached);
            }
            return cached;
        }

        private Resolved compute(EntityType<?> type) {
            // Last match wins, so later assignments override earlier ones.
            for (int i = assignments.size() - 1; i >= 0; i--) {
                Assignment assignment = assignments.get(i);
                if (assignment.matches(type)) {
                    // An assignment with overrides uses its prebuilt material. Otherwise it uses
                    // the named material, or flesh when this side has no material with that id.
                    CreatureMaterial base = assignment.built != null ? assignment.built
                            : materials.getOrDefault(assignment.material, materials.get("flesh"));
                    // A null or false has_limbs both give false.
                    return new Resolved(base, assignment.hasLimbs != null && assignment.hasLimbs);
                }
            }
            // Unassigned modded creatures get a guessed material, if it exists.
            if (AutoDetect.modded(type)) {
                // AutoDetect's guess is only an id; if this side has no material by that id, the
                // guess is dropped and flesh is used.
                CreatureMaterial guessed = materials.get(AutoDetect.creature(type).material());
                if (guessed != null) return new Resolved(guessed, false);
            }
            // Any type that no assignment or guess covers is flesh without limbs.
            return new Resolved(materials.get("flesh"), false);
        }

        synchronized void invalidate() {
            // Only the cache is cleared; materials and assignments stay, so later lookups
            // recompute against the current tags.
            cache.clear();
        }
    }

    // ---- Built-ins -----------------------------------------------------------

    /** Every built-in material by id; prostheses resolve against these. */
    static final Map<String, CreatureMaterial> BUILTIN = new LinkedHashMap<>();
    /**
     * Kept at the front of every State's assignment list, so a datapack assignment for the same
     * type always overrides these.
     */
    static final List<Assignment> BUILTIN_ASSIGNMENTS = new ArrayList<>();
    /** Material forms by id, built on top of flesh. */
    static final Map<String, CreatureMaterial> FORMS;

    static {
        // Built-in materials first, then the creatures they are assigned to.
        CreatureMaterial flesh = new CreatureMaterial("flesh");
        // Registered under its id in BUILTIN; the materials below copy from local variables, not
        // from the map.
        put(flesh);

        // The undead: somewhat easier to sever and to shatter.
        CreatureMaterial undead = flesh.copy("undead")
                .tough(1f, 1f, 1f, 1f, 1f, 0.8f, 1f);
        // Undead skips construct, so it keeps flesh's bleeding, organs, pain and stances.
        undead.severEase = 1.2f;
        undead.shatterEase = 1.1f;
        put(undead);

        CreatureMaterial bone = flesh.copy("bone").tough(1.5f, 1.0f, 3.0f, 0.5f, 0.8f, 2.0f, 1.5f);
        // construct is called before the per-material fields, so any of those fields could still
        // override its settings.
        construct(bone, Crippling.LEGS_ONLY);
        bone.gore = "bone";
        bone.severEase = 1.5f;
        bone.shatterEase = 1.8f;
        bone.woundStyle = WoundStyle.CRACK;
        bone.bluntSevers = true;
        bone.limbBreakShare = 0.30f;
        bone.blastBreaksLimbs = true;
        put(bone);

        CreatureMaterial metal = flesh.copy("metal").tough(3.0f, 2.0f, 2.5f, 1.2f, 1.0f, 5.0f, 0.8f);
        construct(metal, Crippling.LEGS_ONLY);
        metal.gore = "metal";
        metal.shatterEase = 0.5f;
        metal.woundStyle = WoundStyle.DENT;
        metal.carve = 0.6f;
        metal.bluntSevers = true;
        metal.blastBreaksLimbs = true;
        metal.headScale = 1.25f;
        metal.limbScale = 0.20f;
        metal.limbBreakShare = 0.22f;
        metal.limbBreakMin = 10.0f;
        metal.headBreakShare = 0.35f;
        metal.knockdownResistance = 2.5f; // heavy, rigid frames take knockback far less readily
        put(metal);

        // Golem: metal that cracks rather than dents.
        CreatureMaterial golem = metal.copy("golem");
        golem.gore = "golem";
        golem.woundStyle = WoundStyle.CRACK;
        golem.shatterEase = 0.7f;
        put(golem);

        CreatureMaterial stone = flesh.copy("stone").tough(4.0f, 2.5f, 3.0f, 0.9f, 0.9f, 5.0f, 1.0f);
        construct(stone, Crippling.LEGS_ONLY);
        stone.severEase = 0.8f;
        stone.shatterEase = 1.3f;
        stone.woundStyle = WoundStyle.CRACK;
        stone.bluntSevers = true;
        stone.knockdownResistance = 2.5f; // dense stone; you push it, it doesn't reel
        put(stone);

        CreatureMaterial wood = flesh.copy("wood").tough(2.0f, 0.8f, 1.5f, 1.2f, 1.0f, 0.5f, 1.0f);
        construct(wood, Crippling.LEGS_ONLY);
        wood.woundStyle = WoundStyle.SPLINTER;
        put(wood);

        // Slime squishes rather than being cut.
        CreatureMaterial slime = flesh.copy("slime").tough(0.7f, 0.7f, 4.0f, 3.0f, 0.6f, 1.0f, 0.6f);
        construct(slime, Crippling.NONE);
        slime.gore = "slime";
        slime.severEase = 0.0f;        // nothing to sever
        slime.shatterEase = 0.8f;
        slime.carve = 1.5f;
        slime.woundStyle = WoundStyle.SQUISH;
        slime.severable = false;
        put(slime);

        // Magma cube: a slime variant.
        CreatureMaterial magma = slime.copy("magma").tough(0.7f, 0.7f, 4.0f, 3.0f, 0.6f, 10.0f, 0.6f);
        magma.gore = "magma";
        put(magma);

        // Ash, for blazes.
        CreatureMaterial ash = flesh.copy("ash").tough(1.0f, 1.0f, 1.0f, 0.8f, 0.7f, 10.0f, 1.0f);
        construct(ash, Crippling.NONE);
        ash.gore = "ash";
        ash.severEase = 0.5f;
        ash.shatterEase = 1.5f;
        ash.severable = false;
        put(ash);

        // Snow: brittle.
        CreatureMaterial snow = flesh.copy("snow").tough(0.5f, 0.5f, 0.8f, 0.5f, 0.4f, 0.2f, 0.5f);
        construct(snow, Crippling.NONE);
        snow.gore = "snow";
        snow.shatterEase = 2.5f;
        snow.woundStyle = WoundStyle.CRACK;
        snow.severable = false;
        put(snow);

        // The same values as flesh under another id, so the enderman assignment can name it.
        CreatureMaterial ender = flesh.copy("ender");
        put(ender);

        // Spirit: no gore and nothing to cut.
        CreatureMaterial spirit = flesh.copy("spirit");
        construct(spirit, Crippling.NONE);
        spirit.gore = "none";
        spirit.carve = 0;
        spirit.severable = false;
        spirit.severEase = 0;
        put(spirit);

        CreatureMaterial insect = flesh.copy("insect");
        insect.gore = "insect";
        put(insect);

        // Built-in creature assignments.
        assign("ender", "enderman", "endermite");
        assign("bone", "skeleton", "stray", "wither_skeleton", "skeleton_horse", "wither");
        // Written out in full because assign cannot set hasLimbs. This is the only built-in
        // assignment that gives its creature limbs.
        BUILTIN_ASSIGNMENTS.add(new Assignment(List.of(mc("iron_golem")), List.of(),
                "golem", Boolean.TRUE, null, null));
        assign("snow", "snow_golem");
        assign("ash", "blaze");
        assign("slime", "slime");
        assign("magma", "magma_cube");
        assign("spirit", "vex", "allay", "armor_stand");
        // Flesh that doesn't bleed.
        JsonObject dry = new JsonObject();
        dry.addProperty("bleeds", false);
        BUILTIN_ASSIGNMENTS.add(new Assignment(List.of(
                mc("ghast"), mc("ender_dragon"), mc("shulker")),
                List.of(), "flesh", null, dry, flesh.with("flesh", dry)));

        // Material forms, built once on top of flesh so a form swap is a lookup.
        FORMS = new LinkedHashMap<>();
        // The same object as the local flesh above; each form starts from a copy of it.
        CreatureMaterial fleshBase = BUILTIN.get("flesh");
        CreatureMaterial iron = fleshBase.copy("iron_form").tough(3.0f, 2.0f, 2.5f, 1.5f, 1.2f, 2.0f, 0.8f);
        construct(iron, Crippling.LEGS_ONLY);
        iron.gore = "iron_form";
        iron.woundStyle = WoundStyle.DENT;
        iron.carve = 0.5f;
        iron.severEase = 0.4f;
        iron.shatterEase = 0.4f;
        iron.knockdownResistance = 2.5f; // a solid frame holds its footing
        FORMS.put(iron.id, iron);

        CreatureMaterial diamond = fleshBase.copy("diamond_form").tough(6.0f, 4.0f, 4.0f, 2.0f, 2.0f, 2.0f, 2.5f);
        construct(diamond, Crippling.LEGS_ONLY);
        diamond.gore = "diamond_form";
        diamond.woundStyle = WoundStyle.CRACK;
        diamond.carve = 0.3f;
        diamond.severEase = 0.25f;
        diamond.shatterEase = 0.7f;
        diamond.knockdownResistance = 2.0f;
        FORMS.put(diamond.id, diamond);

        CreatureMaterial stoneForm = fleshBase.copy("stone_form").tough(2.5f, 2.0f, 2.2f, 1.2f, 1.4f, 3.0f, 1.1f);
        construct(stoneForm, Crippling.LEGS_ONLY);
        stoneForm.gore = "stone_form";
        stoneForm.woundStyle = WoundStyle.CRACK;
        stoneForm.carve = 0.6f;
        stoneForm.severEase = 0.6f;
        stoneForm.shatterEase = 1.3f;
        stoneForm.bluntSevers = true;
        stoneForm.knockdownResistance = 3.0f; // a stone frame plants its feet
        FORMS.put(stoneForm.id, stoneForm);

        CreatureMaterial sand = fleshBase.copy("sand_form");
        construct(sand, Crippling.LEGS_ONLY);
        sand.gore = "sand_form";
        sand.carve = 1.4f;
        sand.knockdownResistance = 4.0f;
        FORMS.put(sand.id, sand);

        // Both sides start from the built-ins, so lookups work before any reload or sync. This
        // must come after BUILTIN and BUILTIN_ASSIGNMENTS are filled, because builtIn copies them.
        // The empty JSON fields mean a sync packet sent before any reload carries nothing.
        server = builtIn();
        client = builtIn();
        serverMaterialJson = Map.of();
        serverCreatureJson = List.of();
        pendingMaterials = Map.of();
        pendingCreatures = List.of();
    }

    /** A material form by id; null if there is none. */
    @Nullable
    public static CreatureMaterial form(String id) {
        // Looks only in FORMS, never among ordinary materials.
        return FORMS.get(id);
    }

    /**
     * Turns off bleeding, organs, pain and stances, and sets the crippling mode.
     */
    private static void construct(CreatureMaterial m, Crippling crippling) {
        m.bleeds = false;
        m.organs = false;
        m.feelsPain = false;
        m.stances = false;
        m.crippling = crippling;
    }

    private static void put(CreatureMaterial m) {
        BUILTIN.put(m.id, m);
    }

    /**
     * Vanilla ids only, with no tags, no limbs and no overrides.
     */
    private static void assign(String material, String... types) {
        List<ResourceLocation> ids = new ArrayList<>();
        for (String type : types) ids.add(mc(type));
        BUILTIN_ASSIGNMENTS.add(new Assignment(ids, List.of(), material, null, null, null));
    }

    private static ResourceLocation mc(String path) {
        // Every built-in assignment targets the minecraft namespace.
        return Ids.of("minecraft", path);
    }

    private Materials() {}

    // ---- Resolution ---------------------------------------------------------

    /** A fresh resolved state seeded from the built-ins: what both the server
     *  reload and the client sync build on. */
    static State builtIn() {
        // New containers each time, so changes one State makes to its map or list never reach the
        // built-ins; the material objects themselves are shared.
        return new State(new LinkedHashMap<>(BUILTIN), new ArrayList<>(BUILTIN_ASSIGNMENTS));
    }

    public static CreatureMaterial flesh() {
        // Always the built-in flesh, even on a side where a datapack has redefined "flesh".
        return BUILTIN.get("flesh");
    }

    public static CreatureMaterial of(Entity entity) {
        // The whole body's material; body regions and prostheses are not consulted.
        return resolve(entity).material();
    }

    /** What entity is made of, and whether it has limbs. */
    public static Resolved resolve(Entity entity) {
        // A material form takes precedence over everything else.
        MaterialForm serum = MaterialForms.of(entity);
        // A form wins even for players and even when the materials config is off, because this
        // check comes before both.
        if (serum != null) {
            CreatureMaterial made = FORMS.get(serum.id);
            // A form id with no FORMS entry falls through to normal resolution.
            if (made != null) {
                // Limbs still come from the creature's own resolution; players never have them.
                boolean limbs = !(entity instanceof Player)
                        && VisceralConfig.COMMON.materials.get()
                        && (entity.level().isClientSide() ? client : server)
                                .resolve(entity.getType()).hasLimbs();
                // For example, an iron golem in iron_form on the server gets iron_form with limbs
                // true from its built-in assignment. A player in the same form gets false.
                return new Resolved(made, limbs);
            }
        }
        // Players, and every entity when the config switch is off, are flesh without limbs.
        if (entity instanceof Player || !VisceralConfig.COMMON.materials.get()) {
            return new Resolved(flesh(), false);
        }
        boolean clientSide = entity.level().isClientSide();
        State state = clientSide ? client : server;
        Resolved found = state.resolve(entity.getType());
        // A whole-body material set in the Adjuster replaces the resolved one.
        String set = AdjustmentStore.material(entity.getType(), clientSide);
        CreatureMaterial chosen = set == null ? null : state.materials.get(set);
        return chosen != null ? new Resolved(chosen, found.hasLimbs()) : found;
    }

    // ---- Per-part materials ---------------------------------------------------

    /** What {@code region} of entity is made of: the part's own material if it
     *  has one, the whole body's otherwise. */
    public static CreatureMaterial of(Entity entity, @Nullable BodyRegion region) {
        // The region's constant name is looked up in lower case, matching the keys partOwn
        // expects.
        CreatureMaterial part = region == null ? null : partOwn(entity, region.name().toLowerCase(Locale.ROOT));
        return part != null ? part : of(entity);
    }

    /** A region's own material, by name, or null when it's the creature's own:
     *  a prosthesis, or the Adjuster's part swap for mobs. */
    @Nullable
    public static CreatureMaterial partOwn(Entity entity, String region) {
        // Prostheses are checked before the player and config tests, so they apply to players too.
        // They are resolved only against BUILTIN, so datapack materials never serve as prosthesis
        // materials.
        if (entity instanceof LivingEntity living) {
            String prosthesis = Prosthetics.material(living, region);
            CreatureMaterial made = prosthesis == null ? null : BUILTIN.get(prosthesis);
            if (made != null) return made;
        }
        // Apart from prostheses, players and config-off entities have no part materials.
        if (entity instanceof Player || !VisceralConfig.COMMON.materials.get()) return null;
        // A mob in a material form ignores part swaps.
        if (MaterialForms.of(entity) != null) return null;
        boolean clientSide = entity.level().isClientSide();
        // The part swap is resolved against this side's materials, so a swap naming a material the
        // client never received yields null.
        return partOwn(AdjustmentStore.mob(entity.getType(), true, clientSide), region,
                (clientSide ? client : server).materials);
    }

    /** The part swap {@code region} of {@code set} names, resolved against
     *  {@code known} — or null when there is none, or its material isn't available. */
    @Nullable
    static CreatureMaterial partOwn(@Nullable Adjustments.Mob set, String region,
                                    Map<String, CreatureMaterial> known) {
        // A null set, no entry for the region, or an unknown id all give null, and the caller then
        // falls back to the whole-body material.
        String id = set == null ? null : set.partMaterials.get(region);
        return id == null ? null : known.get(id);
    }

    /** A built-in material by id. */
    @Nullable
    public static CreatureMaterial builtIn(String id) {
        return BUILTIN.get(id);
    }

    /** Whether {@code region} of entity bleeds; types tagged NO_BLEED never do. */
    public static boolean bleeds(Entity entity, @Nullable BodyRegion region) {
        // A region with its own non-bleeding material makes this false even when the body bleeds.
        return of(entity, region).bleeds && !entity.getType().is(Combat.NO_BLEED);
    }

    /** Whether the struck region of target has its own material that doesn't bleed. */
    public static boolean dryPartStruck(LivingEntity target) {
        BodyRegion region = Combat.regionOf(target);
        // No struck region counts as not dry.
        if (region == null) return false;
        CreatureMaterial part = partOwn(target, region.name().toLowerCase(Locale.ROOT));
        return part != null && !part.bleeds;
    }

    /** What a type resolves to, ignoring any material set in the Adjuster. */
    public static String detectedMaterial(EntityType<?> type, boolean clientSide) {
        // Only the type's State resolution is used: no form, player, config or Adjuster check, and
        // forms are never returned.
        return (clientSide ? client : server).resolve(type).material().id;
    }

    /** Every material id available on this side, for the Adjuster's subject pages. */
    public static List<String> materialIds(boolean clientSide) {
        // A copy, in insertion order: built-ins first, then new datapack ids. Forms are never
        // included.
        return new ArrayList<>((clientSide ? client : server).materials.keySet());
    }

    /** Whether entity bleeds; types tagged NO_BLEED never do. */
    public static boolean bleeds(Entity entity) {
        return of(entity).bleeds && !entity.getType().is(Combat.NO_BLEED);
    }

    /** Clears the cached resolutions on both sides. */
    public static void invalidate() {
        // Both caches are cleared together; a State replaced by a reload or sync already starts
        // with an empty cache.
        server.invalidate();
        client.invalidate();
    }

    /** Builds a complete state from the built-ins plus material files (sorted by
     *  name) and then assignment files, in the given order. Used both for a
     *  server reload and for a client's sync packet.
     *  @param materialJson name → raw material JSON
     *  @param creatureJson assignment JSON, in final load order */
    static State build(Map<String, String> materialJson, List<String> creatureJson) {
        // Seeded with the built-ins, so datapack files can name them as parents or redefine them.
        Map<String, CreatureMaterial> materials = new LinkedHashMap<>(BUILTIN);
        // Files are sorted by name, so a parent defined in another file is seen only if its name
        // sorts earlier. For example, b_child with parent a_base gets the datapack's a_base, but
        // a_child with parent z_base finds nothing and falls back to flesh.
        for (Map.Entry<String, String> entry : new TreeMap<>(materialJson).entrySet()) {
            try {
                JsonObject obj = JsonParser.parseString(entry.getValue()).getAsJsonObject();
                String parent = obj.has("parent") ? obj.get("parent").getAsString() : null;
                // Without a parent, the base is the material already under this id, so a file
                // named bone starts from the built-in bone rather than from flesh.
                CreatureMaterial base = parent != null ? materials.get(parent) : materials.get(entry.getKey());
                if (base == null) base = materials.get("flesh");
                materials.put(entry.getKey(), base.with(entry.getKey(), obj));
            } catch (RuntimeException ex) {
                Visceral.LOGGER.warn("Visceral: skipping material '{}': {}", entry.getKey(), ex.toString());
            }
        }

        // Datapack assignments follow the built-ins, so they take precedence.
        List<Assignment> assignments = new ArrayList<>(BUILTIN_ASSIGNMENTS);
        for (String json : creatureJson) {
            try {
                // Checked against the materials built above, including the datapack ones.
                assignments.add(parseAssignment(JsonParser.parseString(json).getAsJsonObject(), materials));
            } catch (RuntimeException ex) {
                Visceral.LOGGER.warn("Visceral: skipping creature material entry: {}", ex.toString());
            }
        }
        return new State(materials, assignments);
    }

    static Assignment parseAssignment(JsonObject obj, Map<String, CreatureMaterial> materials) {
        List<ResourceLocation> types = new ArrayList<>();
        List<TagKey<EntityType<?>>> tags = new ArrayList<>();
        // A missing targets array makes this loop throw; build catches that and skips the entry.
        for (JsonElement target : obj.getAsJsonArray("targets")) {
            String value = target.getAsString();
            // A leading # marks an entity-type tag, and the rest is parsed as the tag's id.
            if (value.startsWith("#")) {
                tags.add(TagKey.create(Registries.ENTITY_TYPE, Ids.parse(value.substring(1))));
            } else {
                types.add(Ids.parse(value));
            }
        }
        // The material defaults to flesh. An unknown id throws, so the whole entry is skipped
        // rather than falling back at lookup time.
        String material = obj.has("material") ? obj.get("material").getAsString() : "flesh";
        if (!materials.containsKey(material)) {
            throw new IllegalArgumentException("unknown material '" + material + "'");
        }
        // has_limbs is optional; when absent it stays null, which compute treats as false.
        Boolean hasLimbs = obj.has("has_limbs") ? obj.get("has_limbs").getAsBoolean() : null;
        JsonObject overrides = obj.has("overrides") ? obj.getAsJsonObject("overrides") : null;

        // An empty overrides object is treated like none. Otherwise the material is built once
        // here rather than on every lookup.
        CreatureMaterial built = overrides == null || overrides.size() == 0 ? null
                : materials.get(material).with(material, overrides);
        return new Assignment(types, tags, material, hasLimbs, overrides, built);
    }

    // ---- Reload listeners -----------------------------------------------------

    /**
     * Two listeners: the materials one only collects its files, and the
     * creatures one, registered after it, builds the server state from both.
     */
    public static final class Loader extends SimpleJsonResourceReloadListener {
        /**
         * True for the creatures directory, false for materials.
         */
        private final boolean creatures;

        public Loader(boolean creatures) {
            super(GSON, creatures ? CREATURES_DIR : MATERIALS_DIR);
            this.creatures = creatures;
        }

        @Override
        protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
            // Creature files are sorted by ResourceLocation, so their load order is namespace,
            // then path. This branch reads pendingMaterials, so it depends on the materials
            // listener applying first, which the registration order in Events arranges.
            if (creatures) {
                List<String> list = new ArrayList<>();
                for (Map.Entry<ResourceLocation, JsonElement> entry : new TreeMap<>(files).entrySet()) {
                    list.add(entry.getValue().toString());
                }
                pendingCreatures = list;
                serverMaterialJson = pendingMaterials;
                serverCreatureJson = Collections.unmodifiableList(pendingCreatures);
                // The JSON fields are set before the new State is published in a single volatile
                // write, so readers see either the old State or the new one.
                server = build(serverMaterialJson, serverCreatureJson);
            } else {
                Map<String, String> map = new LinkedHashMap<>();
                for (Map.Entry<ResourceLocation, JsonElement> entry : files.entrySet()) {
                    // A material's id is its file path without the namespace; for example, a file
                    // at data/x/visceral_materials/bone.json gives the id bone.
                    map.put(entry.getKey().getPath(), entry.getValue().toString());
                }
                // Held until the creatures listener runs and builds from it.
                pendingMaterials = Collections.unmodifiableMap(map);
            }
        }
    }

    // ---- Client synchronization ----------------------------------------------

    // The server's own documents from the last reload, sent to clients on sync.

    private static Map<String, String> serverMaterialJson;
    private static List<String> serverCreatureJson;

    // Files from the reload in progress: the creatures listener needs the
    // materials listener's files before it can build anything.
    private static Map<String, String> pendingMaterials;
    private static List<String> pendingCreatures;

    // The server's state, built from datapacks, and the client's, built from
    // the last sync packet.

    private static volatile State server;
    /**
     * Volatile so a State built on one thread is seen whole by readers on another.
     */
    private static volatile State client;

    /** Total size budget for a sync packet, and the cap on any single file. */
    private static final int SYNC_BUDGET = 600_000;
    /**
     * Both limits count Java string characters, not encoded bytes.
     */
    private static final int SYNC_FILE_MAX = 256 * 1024;

    /** This server's own documents for the clients; anything that doesn't fit
     *  is left out with a warning. */
    public static MaterialSyncPacket syncPacket() {
        // Materials draw on the budget first, paying key plus value; creature files pay their
        // length only. For example, a 300000-character material is over the 262144 cap and
        // skipped, while two 250000-character ones both fit and leave about 100000 for creature
        // files.
        int budget = SYNC_BUDGET;
        Map<String, String> materials = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : serverMaterialJson.entrySet()) {
            int size = entry.getValue().length() + entry.getKey().length();
            // A skipped entry uses no budget, so smaller entries after it can still fit. Each list
            // is also capped at 512 entries.
            if (entry.getValue().length() > SYNC_FILE_MAX || size > budget || materials.size() >= 512) {
                Visceral.LOGGER.warn("Visceral: material '{}' is too big to send to clients; they won't see it", entry.getKey());
                continue;
            }
            budget -= size;
            materials.put(entry.getKey(), entry.getValue());
        }
        List<String> creatures = new ArrayList<>();
        for (String creature : serverCreatureJson) {
            // On the client, an assignment whose material was left out fails validation in build
            // and is skipped as well.
            if (creature.length() > SYNC_FILE_MAX || creature.length() > budget || creatures.size() >= 512) {
                Visceral.LOGGER.warn("Visceral: a creature material file is too big to send to clients; they won't see it");
                continue;
            }
            budget -= creature.length();
            creatures.add(creature);
        }
        return new MaterialSyncPacket(materials, creatures);
    }

    /** Replaces everything the joined server said. */
    public static void applySync(Map<String, String> materialJson, List<String> creatureJson) {
        // Built the same way as the server's State, so both resolve alike for what was sent. The
        // whole client State is replaced, with an empty cache.
        client = build(materialJson, creatureJson);
    }

    /** Back to the built-ins, for leaving a world. */
    public static void resetClient() {
        // Also drops any cached client resolutions.
        client = builtIn();
    }

    public static final class Events {
        private Events() {}

        @SubscribeEvent
        public static void onReloadListeners(AddReloadListenerEvent event) {
            // The materials listener must be registered first; the creatures listener reads what
            // it collected.
            event.addListener(new Loader(false));
            event.addListener(new Loader(true));
        }

        @SubscribeEvent
        public static void onDatapackSync(OnDatapackSyncEvent event) {
            MaterialSyncPacket packet = syncPacket();
            // A single player means one player is joining; otherwise it is a reload, and every
            // online player gets the same packet.
            if (event.getPlayer() != null) {
                VisceralNetwork.sendTo(event.getPlayer(), packet);
            } else {
                for (ServerPlayer player : event.getPlayerList().getPlayers()) {
                    VisceralNetwork.sendTo(player, packet);
                }
            }
        }

        @SubscribeEvent
        public static void onTagsUpdated(TagsUpdatedEvent event) {
            // Tag membership changed: drop everything resolved through tags.
            AutoDetect.invalidate();
            // AutoDetect's guesses are cleared first, then both State caches, so the next lookups
            // re-match tags.
            invalidate();
        }
    }
}
