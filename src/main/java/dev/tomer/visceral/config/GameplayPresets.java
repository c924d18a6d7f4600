/*
 * Keeps a set of config knobs in step with a chosen gameplay preset, through a caller-supplied
 * Store keyed by dotted config path. apply writes a preset's values and, while a preset is active,
 * keeps the user's own values as name=value text. edited drops back to Custom when a governed knob
 * moves off the preset's value, and matches checks agreement with a preset. encode, decode and
 * named convert that text, and same lets boxed numbers of different types compare equal.
 */
package dev.tomer.visceral.config;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Gameplay presets: Realism and Fantasy each set the knobs listed in {@link #ENTRIES}; Custom leaves them
 * alone. Editing a governed knob away from the active preset's value drops back to Custom.
 *
 * <p>Leaving Custom stores the governed knobs' current values as a compact {@code name=value;} snapshot;
 * choosing Custom again restores that snapshot and clears it.
 */
public final class GameplayPresets {

    /** Config path of the preset choice. */
    public static final String PRESET = "presets.gameplayPreset";

    /** Config path of the snapshot of the user's own knob values, restored when Custom is chosen again. */
    public static final String SNAPSHOT = "presets.presetSnapshot";

    public enum Preset { CUSTOM, REALISM, FANTASY }

    /** A config knob the preset governs, with its Realism and Fantasy values. */
    public record Entry(String key, Object realism, Object fantasy) {
        /**
         * Any non-Realism choice, Custom included, yields the Fantasy value; every call in this
         * class passes Realism or Fantasy, since Custom is handled before value is reached.
         */
        public Object value(Preset p) { return p == Preset.REALISM ? realism : fantasy; }
    }

    /** The value store the presets read from and write to. */
    public interface Store {
        Object get(String key);
        void set(String key, Object value);
    }

    /** The governed knobs, by dotted config path. */
    public static final List<Entry> ENTRIES = List.of(
            // Fantasy drops slow player healing and the need to treat wounds.
            new Entry("damage.slowPlayerHealing", true, false),
            new Entry("damage.woundsNeedTreatment", true, false),
            new Entry("server.knockdowns", true, true),
            new Entry("server.playerKnockdowns", true, true),
            new Entry("server.knockdownThreshold", 4.0D, 6.5D),
            new Entry("server.playerKnockdownOwnThreshold", false, true),
            new Entry("server.playerKnockdownThreshold", 8.0D, 9.0D),
            new Entry("server.legKnockdownBonus", 2.5D, 1.0D),
            // Bleeding stays on in Fantasy, but bleeds slower, clots faster and is less often deep.
            new Entry("bleeding.bleeding", true, true),
            new Entry("bleeding.bleedRate", 0.06D, 0.02D),
            new Entry("bleeding.clotSeconds", 30, 8),
            new Entry("bleeding.deepWound", 0.3D, 0.6D),
            new Entry("limbs.limpSeconds", 15, 4),
            new Entry("gore.partialDamageAmount", 0.7D, 0.4D));

    private GameplayPresets() {}

    /** Leaf {@code ConfigValue} of the common spec for a dotted config path, or {@code null}. */
    @Nullable
    public static ForgeConfigSpec.ConfigValue<?> common(String key) {
        // The dotted path is split into segments for the spec's nested lookup, e.g.
        // bleeding.bleedRate becomes [bleeding, bleedRate]; a path naming a section or nothing is
        // not a ConfigValue, hence null.
        Object v = VisceralConfig.COMMON_SPEC.getValues().get(List.of(key.split("\\.")));
        return v instanceof ForgeConfigSpec.ConfigValue<?> cv ? cv : null;
    }

    /** The entry for a dotted config path, or {@code null} when it isn't one the preset governs. */
    public static @Nullable Entry entry(String key) {
        for (Entry e : ENTRIES) if (e.key.equals(key)) return e;
        return null;
    }

    /** The stored choice, or {@link Preset#CUSTOM} when absent or not a preset. */
    public static Preset current(Store s) { return s.get(PRESET) instanceof Preset p ? p : Preset.CUSTOM; }

    /**
     * Applies a choice. Leaving Custom first snapshots the user's values, then writes the target preset's
     * values; switching back to Custom restores the snapshot and clears it.
     */
    public static void apply(Store s, Preset to) {
        // Read before anything is written, because PRESET is only updated at the end; from decides
        // whether a snapshot is taken or restored.
        Preset from = current(s);
        if (to == Preset.CUSTOM) {
            if (from != Preset.CUSTOM) {
                // A missing or non-text snapshot decodes as an empty map, so nothing is restored;
                // unknown names and unparsable values are dropped by decode.
                decode(s.get(SNAPSHOT) instanceof String s2 ? s2 : "").forEach(s::set);
                s.set(SNAPSHOT, "");
            }
        } else {
            // Only snapshot when leaving Custom; switching between presets keeps the existing snapshot.
            if (from == Preset.CUSTOM) {
                Map<String, Object> own = new LinkedHashMap<>();
                // Taken before the preset values are written below, otherwise the snapshot would
                // hold the preset's values rather than the user's; null values from the store are
                // skipped by encode.
                for (Entry e : ENTRIES) own.put(e.key, s.get(e.key));
                s.set(SNAPSHOT, encode(own));
            }
            // Example: Custom to Realism snapshots all fourteen knobs and then sets
            // bleeding.clotSeconds to 30; a later Realism to Fantasy sets it to 8.
            for (Entry e : ENTRIES) s.set(e.key, e.value(to));
        }
        s.set(PRESET, to);
    }

    /**
     * If the edited path is one the active preset governs and the new value isn't the preset's, the
     * preset collapses to Custom and the snapshot is cleared. Returns true if it collapsed.
     */
    public static boolean edited(Store s, String key, Object committedValue) {
        Preset p = current(s);
        Entry e = entry(key);
        // With Realism active, committing 0.06 to bleeding.bleedRate keeps the preset while 0.1
        // collapses it; edits to ungoverned paths, or while Custom is active, never collapse
        // anything.
        if (p == Preset.CUSTOM || e == null || same(e.value(p), committedValue)) return false;
        // The snapshot is discarded rather than restored, so the edited values stay and a later
        // apply to Custom, now from Custom, restores nothing.
        s.set(SNAPSHOT, "");
        s.set(PRESET, Preset.CUSTOM);
        return true;
    }

    /** Whether every governed knob currently holds {@code mode}'s value; always true for Custom. */
    public static boolean matches(Store s, Preset mode) {
        if (mode == Preset.CUSTOM) return true;
        for (Entry e : ENTRIES) if (!same(e.value(mode), s.get(e.key))) return false;
        return true;
    }

    static boolean same(@Nullable Object a, @Nullable Object b) {
        // Numbers compare as doubles within 1e-9, so an Integer 30 equals a Double 30.0;
        // everything else, two nulls included, goes through Objects.equals.
        if (a instanceof Number x && b instanceof Number y) return Math.abs(x.doubleValue() - y.doubleValue()) < 1.0e-9;
        return Objects.equals(a, b);
    }

    /** Encodes boolean and numeric values as {@code "name=value;..."} using the last path segment as name. */
    public static String encode(Map<String, Object> values) {
        StringBuilder out = new StringBuilder();
        values.forEach((k, v) -> {
            if (v instanceof Boolean || v instanceof Number) {
                // A separator goes only between items, so bleedRate 0.06 then clotSeconds 30
                // encode as bleedRate=0.06;clotSeconds=30; other types and nulls are left out.
                if (!out.isEmpty()) out.append(';');
                out.append(k.substring(k.lastIndexOf('.') + 1)).append('=').append(v);
            }
        });
        return out.toString();
    }

    private static @Nullable Entry named(String name) {
        Entry e = entry(name);
        if (e != null) return e;
        // The leading dot limits suffix matches to whole segments: bleeding finds
        // bleeding.bleeding, but knockdownThreshold does not match
        // server.playerKnockdownThreshold; the first entry in list order wins.
        for (Entry x : ENTRIES) if (x.key.endsWith("." + name)) return x;
        return null;
    }

    /**
     * Decodes {@link #encode} output back into config path → value, typed after the entry's values;
     * unknown names and bad values are dropped.
     */
    public static Map<String, Object> decode(String line) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String part : line.split(";")) {
            int eq = part.indexOf('=');
            if (eq <= 0) continue;
            String raw = part.substring(eq + 1).strip();
            Entry e = named(part.substring(0, eq).strip());
            if (e == null) continue;
            String key = e.key;
            try {
                // The Realism value fixes the type; each entry's two values share one type.
                Object type = e.realism;
                if (type instanceof Boolean) {
                    // Only exact lowercase true or false is kept, since parseBoolean would turn
                    // any other text into false.
                    if (raw.equals("true") || raw.equals("false")) out.put(key, Boolean.parseBoolean(raw));
                } else if (type instanceof Integer) {
                    // Parsed as a double and rounded, so 7.6 gives 8 and 30.0 gives 30.
                    out.put(key, (int) Math.round(Double.parseDouble(raw)));
                } else if (type instanceof Double) {
                    double d = Double.parseDouble(raw);
                    // Infinite and NaN results are dropped; text that isn't a number throws and
                    // drops only that part.
                    if (Double.isFinite(d)) out.put(key, d);
                }
            } catch (NumberFormatException ignored) {}
        }
        return out;
    }
}
