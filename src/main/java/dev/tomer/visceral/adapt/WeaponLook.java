/*
 * Builds and caches a WeaponReading for each Item by gathering its evidence: the facts AutoDetect
 * supplies, the combat mod's strike data, the parsed weaponHeads overrides and a shape read from
 * the item's model assets. reading() always refreshes the overrides first, because a changed
 * override list flushes the cached readings; it then reads a bare stack of the item once and
 * stores the verdict. look() resolves the item's model JSON through asset() and readModel(),
 * following up to three non-vanilla parents, and fromModel() tries an OBJ mesh, element boxes,
 * nested objects and finally the layer0 sprite's alpha mask. Any failing source becomes missing
 * evidence rather than an exception.
 */
package dev.tomer.visceral.adapt;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.BluntBlows;
import dev.tomer.visceral.hit.EpicFightSweeps;
import dev.tomer.visceral.hit.WeaponType;
import dev.tomer.visceral.platform.ModList;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;
import javax.imageio.ImageIO;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Gathers the facts about an item and hands them to {@link WeaponReading}: the item's
 * class, name, tags and numbers, Epic Fight's strike data, the configured head overrides
 * and the shape of its model (an OBJ mesh, the model's elements, or its layer0 sprite),
 * parsed via {@link ModelShape}. Readings and model shapes are cached per item.
 */
public final class WeaponLook {
    /** Item → the reading the pipeline voted (a per-Item constant; see {@link #reading}). */
    private static final Map<Item, WeaponReading.Reading> READINGS = new ConcurrentHashMap<>();
    /** The memoised model-shape fallback, with a null shape for no usable geometry. */
    private static final Map<Item, Seen> LOOKS = new ConcurrentHashMap<>();

    /**
     * Wraps the shape so that a null result can still be stored, since ConcurrentHashMap rejects
     * null values; a cached Seen with a null shape means the item was already tried and had no
     * geometry.
     */
    private record Seen(@Nullable ModelShape.Shape shape) {}

    private WeaponLook() {}

    /** Discard the readings and the blunt profiles. */
    public static void clear() {
        // LOOKS is not touched here, so model shapes survive a clear and only the verdicts are
        // recomputed.
        READINGS.clear();
        BluntBlows.forgetProfiles();
    }

    /**
     * The weapon type this item is read as, through the full evidence pipeline
     * ({@link #reading}).
     */
    public static WeaponType type(ItemStack stack) {
        // Any runtime failure or linkage failure in the whole pipeline is caught here, so callers
        // always get a type.
        try {
            return reading(stack).type();
        } catch (RuntimeException | LinkageError e) {
            // A broken reader falls back to the item's own vote (LinkageError included —
            // it is what a missing optional dependency throws).
            LogOnce.warn("the weapon reader (read as before instead)", e);
            return WeaponType.itemVote(stack).type();
        }
    }

    /**
     * The full evidence pipeline's verdict over {@link WeaponReading}'s layers, memoised per Item.
     */
    public static WeaponReading.Reading reading(ItemStack stack) {
        // Must run before the cache lookup: a changed override list clears READINGS, and reading
        // the cache first would return a verdict made with the old overrides.
        refreshHeads();
        Item item = stack.getItem();
        WeaponReading.Reading r = READINGS.get(item);
        if (r == null) { // per-Item constant; a benign read race computes an identical value
            // The cache is keyed only by Item, so the reading is made from a bare stack; one
            // stack's components must not decide the verdict for every stack of that item.
            List<WeaponReading.HeadSetting> used = heads;
            r = read(new ItemStack(item)); // never persist the live stack's data components
            READINGS.put(item, r);
            // Overrides swapped while reading: this verdict may rest on the old list, so drop it.
            if (heads != used) READINGS.remove(item, r);
        }
        return r;
    }

    /** One read-through of the evidence pipeline. */
    private static WeaponReading.Reading read(ItemStack stack) {
        Item item = stack.getItem();
        WeaponClassifier.Facts f = AutoDetect.facts(item);
        EpicFightSweeps.Strike strike = null;
        try {
            strike = EpicFightSweeps.strike(stack);
        } catch (RuntimeException | LinkageError ignored) {
            // A combat mod's changed internals just mean no combat-mod data.
        }
        // A missing strike becomes a null blunt flag, an empty hit text and a NaN impact, the
        // values Facts treats as no combat-mod data.
        WeaponReading.Facts facts = new WeaponReading.Facts(f.id(), f.classes(), f.tags(),
            f.category(), f.damage(), f.speed(),
            strike == null ? null : strike.blunt(),
            strike == null ? "" : strike.hit(),
            strike == null ? Double.NaN : strike.impact(),
            look(item));
        // The built-in table is searched by id and category; a null entry simply adds no table
        // vote in WeaponReading.votes.
        WeaponTable.Entry table = WeaponTable.builtIn().find(f.id(), f.category());
        // The config vote, the table entry and the item's own vote go in separately because
        // votes() places them at fixed positions, and earlier positions win confidence ties.
        return WeaponReading.read(facts, configVote(stack, f), table, WeaponType.itemVote(stack));
    }

    /**
     * The pack's head overrides, parsed from the config strings (id keys, tag keys with the
     * leading #, category keys). A changed list flushes the cached readings.
     */
    @Nullable private static List<? extends String> seenHeads;
    private static volatile List<WeaponReading.HeadSetting> heads = List.of();

    /**
     * Synchronized so that only one thread compares, parses and swaps seenHeads and heads at a
     * time.
     */
    private static synchronized void refreshHeads() {
        List<? extends String> raw;
        try { raw = VisceralConfig.setting(VisceralConfig.COMMON.weaponHeads); }
        catch (RuntimeException e) { raw = List.of(); } // class-load ordering: an empty table, not a dead read
        // An identity check, not equals: parsing and flushing happen only when the config hands
        // back a different list object, and a new object with the same entries still triggers
        // both.
        if (raw == seenHeads) return;
        seenHeads = raw;
        List<WeaponReading.HeadSetting> parsed = new ArrayList<>();
        for (String entry : raw) {
            WeaponReading.HeadSetting s = WeaponReading.parseHead(entry);
            // Malformed entries, for which parseHead returns null, are dropped without a warning.
            if (s != null) parsed.add(s);
        }
        heads = List.copyOf(parsed);
        // Runs after heads is swapped, so every reading computed from now on sees the new
        // overrides.
        clear(); // edited overrides get fresh readings
    }

    /** The highest-priority matching override's vote — by priority, not by list order. */
    @Nullable
    private static WeaponReading.Vote configVote(ItemStack stack, WeaponClassifier.Facts f) {
        // With no overrides configured, the three scans below are skipped entirely.
        if (heads.isEmpty()) return null;
        // Priority by specificity, not list order: an exact id beats a tag beats a category.
        for (WeaponReading.HeadSetting s : heads)
            if (s.key().equals(f.id())) return WeaponReading.vote(s);
        // A tag key such as "#c:hammers" is checked by stripping the # and testing the stack
        // against that item tag; a key that is not a valid resource location is skipped.
        for (WeaponReading.HeadSetting s : heads) {
            if (!s.key().startsWith("#")) continue;
            ResourceLocation tag = ResourceLocation.tryParse(s.key().substring(1));
            if (tag != null && stack.is(TagKey.create(Registries.ITEM, tag)))
                return WeaponReading.vote(s);
        }
        // Categories are compared in lower case because parseHead lowercases every key; for a
        // category "Mace" only an entry keyed "category:mace" matches.
        String cat = f.category() == null ? null : f.category().toLowerCase(Locale.ROOT);
        for (WeaponReading.HeadSetting s : heads)
            if (cat != null && s.key().equals("category:" + cat)) return WeaponReading.vote(s);
        return null;
    }

    /** The item's model shape, memoised forever (null cached too, so a bail runs once). */
    @Nullable
    public static ModelShape.Shape look(Item item) {
        // A cached Seen is returned even when its shape is null, so a failed or empty model read
        // is never repeated.
        Seen known = LOOKS.get(item);
        if (known != null) return known.shape();

        ModelShape.Shape shape = null;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        // Vanilla items never get a shape read; they are cached with a null shape like any
        // failure.
        if (id != null && !id.getNamespace().equals("minecraft")) {
            try {
                // The item model lives at models/item/<path>.json in the item's own namespace; the
                // depth starts at 0 for the parent chain.
                shape = readModel(id.getNamespace(), "models/item/" + id.getPath() + ".json", 0);
            } catch (Exception | LinkageError ignored) {
                // A missing or odd model just means no shape for this item.
            }
        }
        // Reached on success, on a caught failure and for vanilla items alike, so every item is
        // read at most once.
        LOOKS.put(item, new Seen(shape));
        return shape;
    }

    /** One asset's bytes from the mod's resources, or null if it has none. */
    @Nullable
    private static byte[] asset(String namespace, String path) throws IOException {
        // The path is looked up inside the namespace's mod resources as assets/<namespace>/<path>;
        // a missing mod or file yields null rather than an exception.
        Path p = ModList.get().findResource(namespace, "assets/" + namespace + "/" + path);
        if (p != null && Files.exists(p)) {
            try (InputStream in = Files.newInputStream(p)) { return in.readAllBytes(); }
        }
        return null;
    }

    /** One model JSON's shape, else its parent's (at most three parents deep). */
    @Nullable
    private static ModelShape.Shape readModel(String namespace, String path, int depth) throws IOException {
        byte[] bytes = asset(namespace, path);
        // The depth check comes after the read, so depths 0 to 3 are parsed: the item model plus
        // at most three parents; a fourth parent returns null.
        if (bytes == null || depth > 3) return null;

        // A JSON root that is not an object throws here, and look() turns that into a null shape.
        JsonObject model = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        ModelShape.Shape shape = fromModel(namespace, model, 0);
        if (shape != null) return shape;

        // No shape here: follow a non-vanilla, non-builtin parent.
        JsonElement parent = model.get("parent");
        if (parent != null && parent.isJsonPrimitive()) {
            ResourceLocation p = ResourceLocation.tryParse(parent.getAsString());
            // A parent written without a namespace, such as "item/handheld", parses into the
            // minecraft namespace and is not followed, and neither are builtin/ parents.
            if (p != null && !p.getNamespace().equals("minecraft") && !p.getPath().startsWith("builtin/"))
                return readModel(p.getNamespace(), "models/" + p.getPath() + ".json", depth + 1);
        }
        return null;
    }

    /**
     * A model JSON's shape, first found of: an {@code .obj} mesh, the model's elements,
     * a nested object's shape (other than {@code display} and {@code textures}), and
     * last the {@code layer0} sprite.
     */
    @Nullable
    private static ModelShape.Shape fromModel(String namespace, JsonObject model, int depth) throws IOException {
        // This depth bounds the nested-object recursion below and is separate from readModel's
        // parent depth.
        if (depth > 4) return null;

        JsonElement obj = model.get("model");
        // The referenced mesh is loaded by its resource location's path as written, without a
        // models/ prefix, and goes to ofPoints with the flag true, whereas element boxes pass
        // false.
        if (obj != null && obj.isJsonPrimitive() && obj.getAsString().endsWith(".obj")) {
            ResourceLocation r = ResourceLocation.tryParse(obj.getAsString());
            byte[] bytes = r == null ? null : asset(r.getNamespace(), r.getPath());
            if (bytes != null)
                return ModelShape.ofPoints(ModelShape.objPoints(new String(bytes, StandardCharsets.UTF_8)), true);
        }

        JsonElement elements = model.get("elements");
        // An empty elements array is treated like no elements and the search moves on to nested
        // objects.
        if (elements != null && elements.isJsonArray() && !elements.getAsJsonArray().isEmpty()) {
            // Every box's points go in, rotated boxes included.
            List<double[]> points = new ArrayList<>();
            for (JsonElement e : elements.getAsJsonArray()) {
                if (!e.isJsonObject()) continue;
                JsonObject box = e.getAsJsonObject();
                // A box missing either corner, or with fewer than three numbers in one, is skipped
                // while the other boxes still count.
                double[] from = vec(box.get("from")), to = vec(box.get("to"));
                if (from == null || to == null) continue;
                String axis = null; double angle = 0; double[] origin = null;
                // Rotation fields are optional: a missing axis is null, a missing angle is 0 and a
                // missing origin is null, and all are passed to boxPoints as they are.
                if (box.get("rotation") instanceof JsonObject rot) {
                    axis = rot.has("axis") ? rot.get("axis").getAsString() : null;
                    angle = rot.has("angle") ? rot.get("angle").getAsDouble() : 0;
                    origin = vec(rot.get("origin"));
                }
                ModelShape.boxPoints(from, to, axis, angle, origin, points);
            }
            // If the boxes give no shape, the search continues with nested objects and then the
            // sprite instead of returning.
            ModelShape.Shape s = ModelShape.ofPoints(points, false);
            if (s != null) return s;
        }

        // Nested objects may hold the geometry; display transforms and textures do not.
        for (Map.Entry<String, JsonElement> e : model.entrySet()) {
            if (!e.getValue().isJsonObject() || e.getKey().equals("display") || e.getKey().equals("textures")) continue;
            ModelShape.Shape s = fromModel(namespace, e.getValue().getAsJsonObject(), depth + 1);
            if (s != null) return s;
        }

        // Last, the inventory icon's silhouette.
        if (model.get("textures") instanceof JsonObject textures
            && textures.get("layer0") != null && textures.get("layer0").isJsonPrimitive()) {
            // The layer0 location becomes textures/<path>.png in its own namespace, for example
            // mymod:item/mace becomes assets/mymod/textures/item/mace.png.
            ResourceLocation t = ResourceLocation.tryParse(textures.get("layer0").getAsString());
            byte[] png = t == null ? null : asset(t.getNamespace(), "textures/" + t.getPath() + ".png");
            if (png != null) {
                boolean[][] mask = mask(png);
                // A sprite the mask rejects ends the search with null, because the sprite is the
                // last source tried.
                return mask == null ? null : ModelShape.ofSprite(mask);
            }
        }
        return null;
    }

    @Nullable
    private static double[] vec(@Nullable JsonElement e) {
        // Extra array elements are ignored; a non-numeric element throws, and look() catches it.
        if (e == null || !e.isJsonArray()) return null;
        JsonArray a = e.getAsJsonArray();
        if (a.size() < 3) return null;
        return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()};
    }

    /** A sprite's alpha footprint, or null for unreadable art or a width outside 4..256. */
    @Nullable
    static boolean[][] mask(byte[] png) throws IOException {
        // ImageIO.read returns null when no installed reader recognises the bytes, which gives a
        // null mask.
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
        if (img == null) return null;
        // The height is capped at the width, so a 16x64 animation strip is read as its top 16x16
        // frame.
        int w = img.getWidth(), h = Math.min(img.getHeight(), w); // animated strips: the first frame
        if (w > 256 || w < 4) return null;
        boolean[][] m = new boolean[h][w];
        boolean alpha = img.getColorModel().hasAlpha();
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int argb = img.getRGB(x, y);
                // A pixel counts when its alpha exceeds 16 of 255; an image without an alpha
                // channel marks every pixel, giving a full rectangle.
                m[y][x] = alpha ? (argb >>> 24) > 16 : true;
            }
        return m;
    }
}
