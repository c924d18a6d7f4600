/*
 * Loads ragdoll profile JSON at each resource reload and turns it into a resolved RagdollProfile
 * for each entity type on request. apply parses every file in id order into an Entry, logging and
 * skipping any file that throws, then swaps in the new entry list and empties the cache. forType
 * memoizes resolve per type under the class lock. resolve copies the default, layers every
 * matching entry in list order, fills a gore material from auto-detection for modded types, and
 * lets per-mob adjustments have the last word. The cache is emptied on each reload and on every
 * adjustment change, so no resolved profile outlives either.
 */
package dev.tomer.visceral.client.data;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.tomer.visceral.Visceral;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.EntityType;

/**
 * Ragdoll profiles as a data-driven resource: {@code assets/<ns>/visceral_ragdolls/*.json}.
 *
 * <p>Grammar: {@code { "targets": [type-ids and #tags], "mode": "ragdoll
 * | rigid | vanilla | burst | jelly", "mass_scale": 1.0, "gore": "...",
 * "blood_color": "...", "parts": { "body": {...}, "*": {...} } }}
 * ({@code parts} entries: {@code mass}, {@code detachable}, {@code swing},
 * {@code twist} in degrees, {@code ignore}, {@code detach_ease}, {@code loose}).
 * Every matching file applies in order of its id, later files overriding
 * scalars and merging parts.
 */
public final class RagdollProfiles extends SimpleJsonResourceReloadListener {

    public static final RagdollProfiles INSTANCE = new RagdollProfiles();

    /**
     * hasMode and hasMass record whether the file set those keys, since the parsed profile always
     * holds some mode and mass value.
     */
    private record Entry(List<ResourceLocation> types, List<TagKey<EntityType<?>>> tags,
                         RagdollProfile profile, boolean hasMode, boolean hasMass) {}

    /**
     * Each reload replaces the list as a whole and never changes it in place, so a reader always
     * sees one complete list.
     */
    private static volatile List<Entry> entries = List.of();
    /**
     * A plain HashMap, read and written only inside the synchronized forType and invalidate.
     */
    private static final java.util.Map<EntityType<?>, RagdollProfile> CACHE = new HashMap<>();

    /** Drop memoized profiles when the adjustments change. */
    static {
        // Runs once, when this class is first initialized, so the hook exists before any profile
        // is cached.
        dev.tomer.visceral.adapt.AdjustmentStore.onChange(RagdollProfiles::invalidate);
    }

    private RagdollProfiles() {
        super(new Gson(), "visceral_ragdolls");
    }

    /** The resolved profile for a type, computed once per type and then served from cache. */
    public static synchronized RagdollProfile forType(EntityType<?> type) {
        // resolve runs while the class lock is held, so other callers of forType or invalidate
        // wait for it to finish.
        return CACHE.computeIfAbsent(type, RagdollProfiles::resolve);
    }

    /** Reset the memo; call when anything that shapes a profile changes. */
    public static synchronized void invalidate() {
        CACHE.clear();
    }

    /**
     * Every file that matches {@code type}, merged in load order onto the
     * default: later files override individual scalars (only the ones
     * they set) and add parts, tag matches merging exactly like direct
     * targets. Auto-detection and per-mob adjustments are applied after.
     */
    private static RagdollProfile resolve(EntityType<?> type) {
        // Starting from a copy keeps DEFAULT untouched by the layering below.
        RagdollProfile profile = RagdollProfile.DEFAULT.copy();
        net.minecraft.resources.ResourceLocation id =
                net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(type);
        for (Entry e : entries) {
            boolean match = e.types.contains(id);
            for (net.minecraft.tags.TagKey<net.minecraft.world.entity.EntityType<?>> tag : e.tags) {
                // An entry matches if any target id or any tag covers the type, and it is applied
                // once even when several do.
                match |= type.is(tag);
            }
            // Entries are in sorted file-id order, so when two files set the same scalar, the file
            // with the later id wins.
            if (match) profile.apply(e.profile, e.hasMode, e.hasMass);
        }
        // A modded mob with no gore material from the files gets the auto-detected one
        if (dev.tomer.visceral.adapt.AutoDetect.modded(type) && profile.goreMaterial == null) {
            String gore = dev.tomer.visceral.adapt.AutoDetect.creature(type).gore();
            if (gore != null) profile.goreMaterial = gore;
        }
        // Per-mob adjustments come last and win over the files
        var set = dev.tomer.visceral.adapt.AdjustmentStore.mob(
                type, false, true);
        if (set != null) {
            if (set.ragdoll != null) {
                // For example, if the files chose BURST and the adjustment enables ragdolls, BURST
                // stays. If the files chose VANILLA, it becomes RAGDOLL. If the adjustment
                // disables ragdolls, the mode becomes VANILLA whatever the files said.
                profile.mode = !set.ragdoll ? RagdollProfile.Mode.VANILLA
                        // Turning ragdolls on keeps any non-vanilla mode the files chose
                        : profile.mode == RagdollProfile.Mode.VANILLA ? RagdollProfile.Mode.RAGDOLL
                        : profile.mode;
            }
            // Stiffness comes only from adjustments, since neither parse nor RagdollProfile.apply
            // sets it.
            if (set.stiffness != null) profile.stiffness = set.stiffness;
            if (set.blood != null) profile.bloodColor = set.blood;
        }
        return profile;
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager,
                         ProfilerFiller profiler) {
        List<Entry> loaded = new ArrayList<>();
        // Sorting by id gives a fixed layering order, whatever the iteration order of the map.
        files.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(file -> {
            try {
                // Each file is caught on its own, so a malformed one is logged and left out while
                // the rest still load.
                loaded.add(parse(GsonHelper.convertToJsonObject(file.getValue(), "ragdoll profile")));
            } catch (RuntimeException ex) {
                Visceral.LOGGER.error("Visceral: bad ragdoll profile {}: {}", file.getKey(), ex.getMessage());
            }
        });
        // The new list is published before the cache is cleared, so a forType call after the clear
        // can only resolve from the new entries.
        entries = List.copyOf(loaded);
        invalidate();
        Visceral.LOGGER.info("Visceral: loaded {} ragdoll profile file(s)", loaded.size());
    }

    private static Entry parse(JsonObject json) {
        List<ResourceLocation> types = new ArrayList<>();
        List<TagKey<EntityType<?>>> tags = new ArrayList<>();
        // targets is required; without it this call throws and the whole file is rejected.
        JsonArray targets = GsonHelper.getAsJsonArray(json, "targets");
        for (JsonElement t : targets) {
            String s = t.getAsString();
            // A leading # marks a tag, and the rest of the string is parsed as the tag id.
            if (s.startsWith("#")) {
                tags.add(TagKey.create(Registries.ENTITY_TYPE, dev.tomer.visceral.platform.Ids.parse(s.substring(1))));
            } else {
                types.add(dev.tomer.visceral.platform.Ids.parse(s));
            }
        }

        RagdollProfile p = new RagdollProfile();
        boolean hasMode = json.has("mode");
        // An unknown mode name makes valueOf throw, which rejects the file; "Burst" and "burst"
        // both become BURST.
        if (hasMode) p.mode = RagdollProfile.Mode.valueOf(
                GsonHelper.getAsString(json, "mode").toUpperCase(java.util.Locale.ROOT));
        boolean hasMass = json.has("mass_scale");
        if (hasMass) p.massScale = GsonHelper.getAsDouble(json, "mass_scale");
        if (json.has("gore")) p.goreMaterial = GsonHelper.getAsString(json, "gore");
        if (json.has("blood_color")) {
            p.bloodColor = dev.tomer.visceral.client.gore.GoreMaterials.parseColor(
                    GsonHelper.getAsString(json, "blood_color"));
        }
        if (json.has("parts")) {
            for (var part : GsonHelper.getAsJsonObject(json, "parts").entrySet()) {
                // A part value that is not an object, or a key of the wrong type, throws and
                // rejects the whole file. Absent keys become null, so they fall through when this
                // override is merged.
                JsonObject o = part.getValue().getAsJsonObject();
                p.parts.put(part.getKey(), new RagdollProfile.PartOverride(
                        o.has("mass") ? o.get("mass").getAsDouble() : null,
                        o.has("detachable") ? o.get("detachable").getAsBoolean() : null,
                        o.has("swing") ? o.get("swing").getAsDouble() : null,
                        o.has("twist") ? o.get("twist").getAsDouble() : null,
                        o.has("ignore") ? o.get("ignore").getAsBoolean() : null,
                        o.has("detach_ease") ? o.get("detach_ease").getAsDouble() : null,
                        o.has("loose") ? o.get("loose").getAsBoolean() : null));
            }
        }
        return new Entry(types, tags, p, hasMode, hasMass);
    }
}
