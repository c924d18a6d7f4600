/*
 * Holds two sorted maps of adjustment records, one for mobs and one for weapons, keyed by registry
 * id, and moves them between JSON text and objects. fromJson reads each entry on its own: it
 * clamps numbers into fixed ranges, lowercases ids and drops entries that throw. toJson writes
 * only the fields that are set and skips empty records. Layers are combined by merge, where
 * non-null fields of the overlay replace those beneath, and copy builds new records and maps, so
 * merging into a copy leaves the source untouched. serverPart cuts a set down to selected fields,
 * and setRole with roleOf resolve one part's role across layers.
 */
package dev.tomer.visceral.adapt;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

/**
 * Per-mob and per-weapon adjustments, keyed by registry id.
 *
 * <p>Two kinds of knowledge:
 * <ul>
 *   <li><b>Mobs</b> — material, blood tint, gore and ragdoll settings, and per-part roles and materials;</li>
 *   <li><b>Weapons</b> — what kind of weapon an item is and how it should hurt.</li>
 * </ul>
 *
 * <p>Several sets can be layered with {@link #merge(Adjustments)}: set fields of the overlay win.
 * The JSON form is pretty-printed.
 */
public final class Adjustments {
    /**
     * Written as the "version" field of every document toJson produces; fromJson does not read it
     * back.
     */
    public static final int VERSION = 1;

    /**
     * Used only by toJson; with HTML escaping off, characters such as < or = in ids and material
     * names are written as they are instead of as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    /** What we know about one mob type. Null fields are unset and inherit from lower layers. */
    public static final class Mob {
        /** Override of the resolved body material (a material id). */
        public @Nullable String material;
        /** Override of the blood tint, 24-bit RGB (the #RRGGBB in the file). */
        public @Nullable Integer blood;
        /** Whether limbs may be severed from this creature; null = inherit. */
        public @Nullable Boolean limbLoss;
        /** Whether this death ragdolls; null = inherit. */
        public @Nullable Boolean ragdoll;
        /** Ragdoll stiffness override, clamped to 0.1..5.0 when read. */
        public @Nullable Double stiffness;
        /** Ragdoll weight override, clamped to 0.1..10.0 when read. */
        public @Nullable Double weight;
        /** Own-death override; null = inherit. */
        public @Nullable Boolean ownDeath;
        /** Part path → role overrides. */
        public final Map<String, PartRole> parts = new LinkedHashMap<>();
        /** Per-region overrides of the body's resolved material. Region → material id. */
        public final Map<String, String> partMaterials = new TreeMap<>();
        /** Marked as reviewed by a person. */
        public boolean reviewed;

        /**
         * Copies every field into a fresh Mob; the two maps are new containers filled from this
         * one, so later puts or merges on the copy do not change this record.
         */
        public Mob copy() {
            Mob m = new Mob();
            m.material = this.material;
            m.blood = this.blood;
            m.limbLoss = this.limbLoss;
            m.ragdoll = this.ragdoll;
            m.stiffness = this.stiffness;
            m.weight = this.weight;
            m.ownDeath = this.ownDeath;
            m.parts.putAll(this.parts);
            m.partMaterials.putAll(this.partMaterials);
            m.reviewed = this.reviewed;
            return m;
        }

        /** Overlay {@code over} on this: its set fields win, its parts add/override. */
        void mergeFrom(Mob over) {
            // Each nullable field takes the overlay's value only when that value is set, so an
            // overlay with blood null keeps the lower tint while one with blood 0xFF0000 replaces
            // it.
            this.material = over.material != null ? over.material : this.material;
            this.blood = over.blood != null ? over.blood : this.blood;
            this.limbLoss = over.limbLoss != null ? over.limbLoss : this.limbLoss;
            this.ragdoll = over.ragdoll != null ? over.ragdoll : this.ragdoll;
            this.stiffness = over.stiffness != null ? over.stiffness : this.stiffness;
            this.weight = over.weight != null ? over.weight : this.weight;
            this.ownDeath = over.ownDeath != null ? over.ownDeath : this.ownDeath;
            // Part maps merge key by key: an overlay path replaces the lower one, paths only in
            // the lower layer stay, and an overlay can never remove an entry.
            this.parts.putAll(over.parts);
            this.partMaterials.putAll(over.partMaterials);
            // OR-ed rather than replaced: once any layer marks the mob reviewed, later layers
            // cannot clear it.
            this.reviewed |= over.reviewed;
        }

        /**
         * True when the record carries nothing; toJson skips such records, so blank records
         * created by merge are not written out as empty objects.
         */
        boolean empty() {
            return material == null && blood == null && limbLoss == null && ragdoll == null
                    && stiffness == null && weight == null && ownDeath == null
                    && parts.isEmpty() && partMaterials.isEmpty() && !reviewed;
        }
    }

    /**
     * Follows the same null-means-inherit rule as Mob; fromJson clamps edge to 0..1, power to
     * 0.1..8.0 and reach to 0.2..12.0.
     */
    public static final class Weapon {
        public @Nullable WeaponKind kind;
        public @Nullable WeaponKind.Cut cut;
        public @Nullable Double edge, power, reach;
        public boolean reviewed;

        /**
         * Field-by-field copy into a fresh Weapon, used by Adjustments.copy and serverPart so the
         * result can be merged into without touching this record.
         */
        public Weapon copy() {
            Weapon w = new Weapon();
            w.kind = this.kind;
            w.cut = this.cut;
            w.edge = this.edge;
            w.power = this.power;
            w.reach = this.reach;
            w.reviewed = this.reviewed;
            return w;
        }

        /**
         * Same overlay rule as Mob.mergeFrom: set fields of over win and reviewed is OR-ed.
         */
        void mergeFrom(Weapon over) {
            this.kind = over.kind != null ? over.kind : this.kind;
            this.cut = over.cut != null ? over.cut : this.cut;
            this.edge = over.edge != null ? over.edge : this.edge;
            this.power = over.power != null ? over.power : this.power;
            this.reach = over.reach != null ? over.reach : this.reach;
            this.reviewed |= over.reviewed;
        }

        boolean empty() {
            return kind == null && cut == null && edge == null && power == null && reach == null && !reviewed;
        }
    }

    /**
     * TreeMaps, so ids iterate and serialize in sorted order; fromJson lowercases the keys it
     * stores, but entries put directly keep their case, and mob and weapon look ids up exactly as
     * given.
     */
    public final Map<String, Mob> mobs = new TreeMap<>();
    public final Map<String, Weapon> weapons = new TreeMap<>();

    public @Nullable Mob mob(String id) {
        return mobs.get(id);
    }

    public @Nullable Weapon weapon(String id) {
        return weapons.get(id);
    }

    /**
     * Each record is copied with its own copy method, so the result shares no Mob or Weapon
     * objects with this set.
     */
    public Adjustments copy() {
        Adjustments a = new Adjustments();
        this.mobs.forEach((k, v) -> a.mobs.put(k, v.copy()));
        this.weapons.forEach((k, v) -> a.weapons.put(k, v.copy()));
        return a;
    }

    /** Overlay {@code over} on this: per id, its set fields win. */
    public void merge(Adjustments over) {
        // An id missing here first gets a blank record, so afterwards it holds exactly the
        // overlay's set fields; the overlay's records are only read, never stored, so later
        // changes to them do not reach this set.
        over.mobs.forEach((k, v) -> this.mobs.computeIfAbsent(k, x -> new Mob()).mergeFrom(v));
        over.weapons.forEach((k, v) -> this.weapons.computeIfAbsent(k, x -> new Weapon()).mergeFrom(v));
    }

    /**
     * The server-side subset: per mob only material, limb loss, parts and part materials;
     * every non-empty weapon entry.
     */
    public Adjustments serverPart() {
        // Builds fresh records rather than copies, so blood, ragdoll, stiffness, weight, own death
        // and the reviewed mark never reach the result; a mob with only blood set, for example,
        // gets no entry at all.
        Adjustments a = new Adjustments();
        this.mobs.forEach((k, v) -> {
            // mobs with none of the server-side keys are left out
            if (v.material != null || v.limbLoss != null
                    || !v.parts.isEmpty() || !v.partMaterials.isEmpty()) {
                Mob m = new Mob();
                m.material = v.material;
                m.limbLoss = v.limbLoss;
                m.parts.putAll(v.parts);
                m.partMaterials.putAll(v.partMaterials);
                a.mobs.put(k, m);
            }
        });
        // Weapons keep every field, reviewed included, as long as the record is not empty.
        this.weapons.forEach((k, v) -> {
            if (!v.empty()) {
                a.weapons.put(k, v.copy());
            }
        });
        return a;
    }

    // ---- JSON ----

    public String toJson() {
        // The document is built by hand: version first, then mobs and weapons in the maps' sorted
        // id order, each field written only when set.
        JsonObject root = new JsonObject();
        root.addProperty("version", VERSION);

        JsonObject mobsJson = new JsonObject();
        this.mobs.forEach((id, m) -> {
            if (m.empty()) return;
            JsonObject o = new JsonObject();
            if (m.material != null) o.addProperty("material", m.material);
            // Masks to the low 24 bits and pads to six upper-case hex digits, so 0xFF8800 becomes
            // "#FF8800" and 0x00000A becomes "#00000A"; parseColor reads this form back.
            if (m.blood != null) o.addProperty("blood", String.format(Locale.ROOT, "#%06X", m.blood & 0xFFFFFF));
            if (m.limbLoss != null) o.addProperty("limb_loss", m.limbLoss);
            if (m.ragdoll != null) o.addProperty("ragdoll", m.ragdoll);
            if (m.stiffness != null) o.addProperty("stiffness", m.stiffness);
            if (m.weight != null) o.addProperty("weight", m.weight);
            if (m.ownDeath != null) o.addProperty("own_death", m.ownDeath);
            if (!m.parts.isEmpty()) {
                JsonObject parts = new JsonObject();
                // Parts keep the insertion order of the LinkedHashMap and are written as role ids,
                // the same strings fromJson hands to PartRole.byId.
                m.parts.forEach((p, role) -> parts.addProperty(p, role.id()));
                o.add("parts", parts);
            }
            if (!m.partMaterials.isEmpty()) {
                JsonObject pm = new JsonObject();
                // Walks REGIONS rather than the map, so regions come out from head to right_leg; a
                // key that is not one of the six regions is not written.
                for (String r : REGIONS) {
                    String mat = m.partMaterials.get(r);
                    if (mat != null) pm.addProperty(r, mat);
                }
                o.add("part_materials", pm);
            }
            // Written only when true, because a missing key reads back as false.
            if (m.reviewed) o.addProperty("reviewed", true);
            mobsJson.add(id, o);
        });
        root.add("mobs", mobsJson);

        JsonObject weaponsJson = new JsonObject();
        this.weapons.forEach((id, w) -> {
            if (w.empty()) return;
            JsonObject o = new JsonObject();
            if (w.kind != null) o.addProperty("kind", w.kind.id());
            if (w.cut != null) o.addProperty("cut", w.cut.id());
            if (w.edge != null) o.addProperty("edge", w.edge);
            if (w.power != null) o.addProperty("power", w.power);
            if (w.reach != null) o.addProperty("reach", w.reach);
            if (w.reviewed) o.addProperty("reviewed", true);
            weaponsJson.add(id, o);
        });
        root.add("weapons", weaponsJson);

        return GSON.toJson(root);
    }

    /**
     * A top level that is not a JSON object yields an empty set; text that is not JSON at all
     * makes JsonParser.parseString throw, and that exception is not caught here.
     */
    public static Adjustments fromJson(String json) {
        Adjustments a = new Adjustments();
        JsonElement parsed = JsonParser.parseString(json);
        if (!parsed.isJsonObject()) {
            return a;
        }
        JsonObject root = parsed.getAsJsonObject();

        // A missing or non-object "mobs" section is ignored; each entry is parsed inside its own
        // try, so an entry that throws, such as one whose value is not an object or whose
        // stiffness is a non-numeric string, is dropped alone.
        if (root.has("mobs") && root.get("mobs").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("mobs").entrySet()) {
                try {
                    JsonObject o = e.getValue().getAsJsonObject();
                    Mob m = new Mob();
                    m.material = string(o, "material");
                    String blood = string(o, "blood");
                    // A blood string that is not a color leaves the field unset instead of failing
                    // the entry.
                    m.blood = blood == null ? null : parseColor(blood);
                    m.limbLoss = bool(o, "limb_loss");
                    m.ragdoll = bool(o, "ragdoll");
                    // Out-of-range numbers are pulled to the nearest bound, so stiffness 7 becomes
                    // 5.0 and weight 0 becomes 0.1; a missing, non-primitive or non-finite value
                    // stays null.
                    m.stiffness = clamp(number(o, "stiffness"), 0.1, 5.0);
                    m.weight = clamp(number(o, "weight"), 0.1, 10.0);
                    m.ownDeath = bool(o, "own_death");
                    if (o.has("parts") && o.get("parts").isJsonObject()) {
                        for (Map.Entry<String, JsonElement> p : o.getAsJsonObject("parts").entrySet()) {
                            // Only primitive values are looked up, and a role id for which
                            // PartRole.byId gives null is skipped.
                            PartRole r = p.getValue().isJsonPrimitive()
                                    ? PartRole.byId(p.getValue().getAsString()) : null;
                            if (r != null) {
                                m.parts.put(p.getKey(), r);
                            }
                        }
                    }
                    if (o.has("part_materials") && o.get("part_materials").isJsonObject()) {
                        for (Map.Entry<String, JsonElement> p : o.getAsJsonObject("part_materials").entrySet()) {
                            // a group key ("arms", "legs") fills every region it names
                            String mat = (p.getValue().isJsonPrimitive()
                                    && p.getValue().getAsJsonPrimitive().isString())
                                    ? p.getValue().getAsString().trim().toLowerCase(Locale.ROOT) : "";
                            if (mat.isEmpty()) {
                                continue;
                            }
                            for (String r : regionsOf(p.getKey())) {
                                m.partMaterials.put(r, mat);
                            }
                        }
                    }
                    // Only a value that reads as true marks the mob reviewed; a missing key gives
                    // null, which counts as false.
                    m.reviewed = Boolean.TRUE.equals(bool(o, "reviewed"));
                    // Ids are lowercased on the way in, so "Foo:Bar" and "foo:bar" land on the
                    // same key and the later entry in the file replaces the earlier.
                    a.mobs.put(e.getKey().toLowerCase(Locale.ROOT), m);
                } catch (RuntimeException ignored) {
                    // a malformed entry must not sink the rest of the file
                }
            }
        }

        // Weapons follow the same per-entry rules as mobs, including lowercased ids and dropping
        // an entry that throws.
        if (root.has("weapons") && root.get("weapons").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("weapons").entrySet()) {
                try {
                    JsonObject o = e.getValue().getAsJsonObject();
                    Weapon w = new Weapon();
                    w.kind = WeaponKind.byId(string(o, "kind"));
                    w.cut = WeaponKind.Cut.byId(string(o, "cut"));
                    // Clamped like the mob values: an edge of 1.5 is stored as 1.0 and a reach of
                    // 0 as 0.2.
                    w.edge = clamp(number(o, "edge"), 0, 1);
                    w.power = clamp(number(o, "power"), 0.1, 8.0);
                    w.reach = clamp(number(o, "reach"), 0.2, 12.0);
                    w.reviewed = Boolean.TRUE.equals(bool(o, "reviewed"));
                    a.weapons.put(e.getKey().toLowerCase(Locale.ROOT), w);
                } catch (RuntimeException ignored) {
                }
            }
        }
        return a;
    }

    /** The six body regions, in output order. */
    public static final List<String> REGIONS = List.of("head", "torso", "left_arm", "right_arm", "left_leg", "right_leg");

    /**
     * Expand a region key to the regions it names: a single region, or "arms"/"legs" for both sides.
     * Unknown keys name nothing.
     */
    public static List<String> regionsOf(@Nullable String key) {
        // A null key names nothing.
        if (key == null) {
            return List.of();
        }
        // Trimmed and lowercased first, so " Arms " expands like "arms"; "left_arm" gives just
        // itself and "tail" gives an empty list.
        String k = key.trim().toLowerCase(Locale.ROOT);
        return switch (k) {
            case "arms" -> List.of("left_arm", "right_arm");
            case "legs" -> List.of("left_leg", "right_leg");
            default -> REGIONS.contains(k) ? List.of(k) : List.of();
        };
    }

    /**
     * Any primitive is read as text, so the number 5 gives "5"; a missing key, JSON null, array or
     * object gives null.
     */
    private static @Nullable String string(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }

    private static @Nullable Boolean bool(JsonObject o, String key) {
        // Gson reads a primitive that is not a boolean through its string form with
        // Boolean.parseBoolean, so "yes" or 1 becomes false rather than null.
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsBoolean() : null;
    }

    private static @Nullable Double number(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonPrimitive()) return null;
        // A string primitive that does not parse as a number throws here, which drops the whole
        // entry in fromJson; infinite or NaN values read as unset.
        double v = o.get(key).getAsDouble();
        return Double.isFinite(v) ? v : null;
    }

    private static @Nullable Double clamp(@Nullable Double v, double lo, double hi) {
        // Null passes through so unset fields stay unset; otherwise min then max, so clamp(12.0,
        // 0.2, 12.0) stays 12.0 and clamp(-3.0, 0.1, 5.0) becomes 0.1.
        return v == null ? null : Math.max(lo, Math.min(hi, v));
    }

    /** "#RRGGBB", "0xRRGGBB" or "RRGGBB" → 24-bit RGB; null when it is not a color. */
    public static @Nullable Integer parseColor(String s) {
        // Strips one prefix, then requires exactly six hex digits: "#ff8800" gives 0xFF8800, while
        // "#fff" or "#ff88001" give null.
        String t = s.trim();
        if (t.startsWith("#")) {
            t = t.substring(1);
        } else if (t.startsWith("0x") || t.startsWith("0X")) {
            t = t.substring(2);
        }
        if (t.length() != 6) {
            return null;
        }
        try {
            return Integer.parseInt(t, 16);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The role set for {@code path}: the server's choice first, the own one next, then null.
     */
    public static @Nullable PartRole setRole(@Nullable Mob server, @Nullable Mob own, String path) {
        // The server layer wins even when own sets the same path; own is consulted only when
        // server is null or has no entry for the path.
        PartRole r = server == null ? null : server.parts.get(path);
        if (r == null && own != null) {
            r = own.parts.get(path);
        }
        return r;
    }

    /**
     * The resolved role of one part: the set role, else the detected one, else {@link PartRole#ATTACHED}.
     */
    public static PartRole roleOf(@Nullable PartRole set, @Nullable PartRole detected) {
        // A part with neither a set nor a detected role is always treated as ATTACHED, so this
        // method never returns null.
        return set != null ? set : (detected != null ? detected : PartRole.ATTACHED);
    }
}
