/*
 * Keeps a bounded pool of dynamic textures, each owned by a living entity or by one of its worn
 * pieces, and paints that owner's blood drops into it at a scaled-down copy of the skin's layout.
 * Both entry points follow the same path: read the skin through SkinTexels, divide its size by
 * SkinPaint.step, take a slot, compare what the slot was last painted from, then resolve drops,
 * paint them with SkinPaint.paint and upload the pixels. Skin drops are anchored per texel map in
 * ANCHORS, and armour drops per equipment slot in ARMOUR_ANCHORS. tick advances the shared tick
 * count that marks slot use and releases idle slots, and clear empties every store.
 */
package dev.tomer.visceral.client.blood;

import com.mojang.blaze3d.platform.NativeImage;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.blood.SkinBlood;
import dev.tomer.visceral.blood.SplatMath;
import dev.tomer.visceral.client.RenderState;
import dev.tomer.visceral.client.gore.BloodStyle;
import dev.tomer.visceral.client.gore.GoreMaterials;
import dev.tomer.visceral.config.VisceralConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The blood on a living thing, painted into a dynamic texture laid out like its skin (or like a worn
 * armour piece's texture), one slot texture per entity or per worn piece.
 *
 * The skin's alpha says which texels are shown, and its colours are sampled at the painted resolution.
 * Each drop is anchored once on the model's texel map and kept until the map changes; armour pieces
 * keep their own anchors per slot.
 */
final class BloodSkins {
    /** How many slot textures may exist at once. */
    static final int SLOTS = 96;
    /** Ticks between repaints of a slot whose blood no longer moves. */
    static final int REPAINT_TICKS = 40;
    /** At most this many repaints a frame for slots that have already been painted; the rest are
     *  drawn as last painted. A fresh paint always goes. */
    static final int PAINTS_A_FRAME = 6;
    /** A slot idle this long is released. */
    static final int IDLE_TICKS = 100;
    /** Ticks between repaints while a run on the skin still moves. */
    static final int RUNNING_TICKS = 10;

    /**
     * A pooled render target whose index fixes its texture location for life; w and h describe the
     * current DynamicTexture, and used holds the tick count of its last request, which tick
     * compares against IDLE_TICKS.
     */
    private static final class Slot {
        final int index;
        final ResourceLocation loc;
        @Nullable DynamicTexture texture;
        int w;
        int h;
        long used;
        /**
         * Starts far in the past so the first timed check always passes; a quarter of
         * Long.MIN_VALUE keeps now - paintedAt from overflowing for any ordinary non-negative now.
         */
        long paintedAt = Long.MIN_VALUE / 4;
        // What the slot was last painted from - the coat and its version, the laid drops, the texel
        // map and the skin: any change forces a repaint.
        @Nullable Object coatSeen;
        int versionSeen = -1;
        int laidSeen = -1;
        @Nullable Object mapSeen;
        @Nullable Object skinSeen;
        /**
         * Texels painted last time, as returned by SkinPaint.paint; zero makes the entry points
         * return null, and budget never refuses such a slot.
         */
        int painted;
        /** Something on it still moves, so it is repainted more often. */
        boolean running;
        /** The drops resolved on the model when the coat was last told. */
        List<SkinPaint.Resolved> resolved = List.of();

        Slot(int index) {
            this.index = index;
            // The location depends only on the index, so a slot taken back from FREE keeps the
            // same location and its registered texture.
            this.loc = Visceral.id("dynamic/blood_paint_" + index);
        }
    }

    /**
     * Keys are the LivingEntity itself for skins and ArmourKey records for worn pieces; record
     * equality lets a newly built ArmourKey find the same slot.
     */
    private static final Map<Object, Slot> BY_KEY = new HashMap<>();
    /**
     * Released slots waiting for reuse; made counts every slot ever built and is never reset, so
     * at most SLOTS slots exist.
     */
    private static final ArrayDeque<Slot> FREE = new ArrayDeque<>();
    private static int made;
    /**
     * Advanced only by tick, and separate from the now argument callers pass; it marks slot use
     * and is handed to SkinTexels.of.
     */
    private static long ticks;
    /** The frame the paint budget was spent in, and how much of it. */
    private static long paintFrame = -1;
    private static int paintsThisFrame;

    private BloodSkins() {}

    /** The configured override colour for the blood, or null if none is set. */
    @Nullable
    static Integer forced() {
        return GoreMaterials.parseColor(VisceralConfig.CLIENT.bloodColorOverride.get());
    }

    /**
     * The blood painted on a living thing's own skin, as a second texture drawn over it. Returns the
     * texture if anything is painted, null otherwise.
     */
    @Nullable
    static ResourceLocation skin(LivingEntity entity, EntityModel<?> model, ResourceLocation skin,
            SplatMath.Coat coat, long now, SkinPaint.TexelMap map) {
        // No posed casting, a single copy, and "drawn" as the label in debug notes.
        return skin(entity, model, skin, coat, now, map, false, "drawn");
    }

    /**
     * One record per living thing: the map the anchors sit on, the anchor of each kept drop, and the
     * trail each anchored drop carries.
     */
    private static final class Anchors {
        Object map;
        final Map<Long, SkinPaint.Anchor> byDrop = new HashMap<>();
        /** The trail each anchored drop carries; one per kept drop. */
        final Map<Long, SkinRun.Trail> trails = new HashMap<>();
    }

    // weakly held, like every per-entity store
    private static final Map<LivingEntity, Anchors> ANCHORS = EntityKeys.weakMap();

    /** The key an anchor is kept under for its drop. */
    static long dropKey(SplatMath.Splat s) {
        return ArmourAnchors.key(s);
    }

    /**
     * As {@link #skin(LivingEntity, EntityModel, ResourceLocation, SplatMath.Coat, long, SkinPaint.TexelMap)},
     * optionally casting new drops onto the model as it is posed now, unless the body is laid down.
     */
    @Nullable
    static ResourceLocation skin(LivingEntity entity, EntityModel<?> model, ResourceLocation skin,
            SplatMath.Coat coat, long now, SkinPaint.TexelMap map, boolean posed, String how) {
        // One copy of the skin, so the map must match the scaled skin exactly.
        return skin(entity, model, skin, coat, now, map, posed, how, 1);
    }

    /**
     * As {@link #skin}, on a texture that repeats the skin downward once per copy; the map must be
     * sized to the scaled skin with its height times the copies.
     */
    @Nullable
    static ResourceLocation skin(LivingEntity entity, EntityModel<?> model, ResourceLocation skin,
            SplatMath.Coat coat, long now, SkinPaint.TexelMap map, boolean posed, String how, int copies) {
        SkinTexels.Skin s = SkinTexels.of(skin, ticks);
        if (s == null) return null;
        // Example: for a 64x64 skin, if step returns 2 the paint size is 32x32, and with copies 3
        // the map must be 32 wide and 96 high, or the call returns null before any slot is taken.
        int k = SkinPaint.step(s.w(), s.h());
        int bw = Math.max(1, s.w() / k);
        int bh = Math.max(1, s.h() / k);
        copies = Math.max(1, copies);
        if (map.w != bw || map.h != bh * copies) return null;

        // Returns null when all SLOTS slots are held by other owners, so no blood is drawn for
        // this entity.
        Slot slot = slot(entity, bw, bh * copies);
        if (slot == null) return null;

        // Coat and map are compared by identity, so an equal but distinct coat or map still counts
        // as a change and re-resolves every drop.
        boolean told = slot.coatSeen != coat || slot.versionSeen != coat.version || slot.mapSeen != map;
        if (told) {
            // Anchors are kept per drop while the map stays the same; a new map drops them all.
            Anchors anchors = ANCHORS.computeIfAbsent(entity, e -> new Anchors());
            if (anchors.map != map) {
                anchors.map = map;
                anchors.byDrop.clear();
                anchors.trails.clear();
            }
            // the posed quads are built lazily, only when a new drop needs casting
            List<SkinPaint.Quad> posedQuads = null;
            Matrix4f[] back = null;
            Matrix4f frame = BodyFrame.of(entity, map);
            int nearest = 0;
            boolean castPosed = posed && !SkinBlood.laidDown(entity);
            // rebuilt every time it is told: drops no longer in the coat lose their anchors and trails
            Map<Long, SkinPaint.Anchor> kept = new HashMap<>();
            List<SkinPaint.Resolved> found = new ArrayList<>();
            int missed = 0, atPose = 0;
            for (SplatMath.Splat sp : coat.splats) {
                long key = dropKey(sp);
                SkinPaint.Anchor a = anchors.byDrop.get(key);
                if (a == null) {
                    // Built at most once per tell; if partMoves returns null, posedQuads stays
                    // null and the next new drop tries again.
                    if (castPosed && posedQuads == null) {
                        Matrix4f[] moves = TexelMaps.partMoves(model);
                        if (moves != null) {
                            back = new Matrix4f[map.quads.size()];
                            posedQuads = SkinPaint.posed(map, moves, back);
                        }
                    }
                    float[] box = BodyFrame.size(entity);
                    // Drops that already have an anchor skip this, so an anchor found once stays
                    // put as the model moves.
                    a = SkinPaint.anchor(map, posedQuads, back, sp, box[0], box[1], null, frame);
                    // These counters only feed the debug note below.
                    atPose += a != null && posedQuads != null ? 1 : 0;
                    nearest += a != null && SkinPaint.lastNearest ? 1 : 0;
                    if (BloodDebug.on()) landed(entity, "skin", map, a, sp, bw, bh * copies);
                }
                // A missed drop gets no entry in kept, so it is cast again the next time the coat
                // changes.
                if (a == null) { missed++; continue; }
                kept.put(key, a);
                // lay builds a new Resolved on every tell, while the trail comes from
                // anchors.trails so its progress survives; drops with no run get no trail at all.
                SkinPaint.Resolved laid = a.lay(map, sp);
                // the trail belongs to the anchor and persists across repaints
                laid.trail = laid.runMax > 0 ? anchors.trails.computeIfAbsent(key, x -> new SkinRun.Trail()) : null;
                found.add(laid);
            }
            // Replacing byDrop with kept drops the anchors of splats no longer in the coat, and
            // retainAll removes their trails.
            anchors.byDrop.clear();
            anchors.byDrop.putAll(kept);
            anchors.trails.keySet().retainAll(kept.keySet());
            slot.resolved = found;
            if (BloodDebug.on()) BloodDebug.note(entity, "skin", coat.splats.size() + " drops told, " + found.size()
                    + " found on its model (" + atPose + " new, as it stands now; " + nearest + " by the nearest face), "
                    + missed + " missed it; frame " + BodyFrame.how(entity) + "; drawn by " + how);
        }

        // Drops laid by SkinBloodClient carry their own version; a change there forces a fresh
        // paint without re-telling the coat.
        int laidVersion = SkinBloodClient.laidVersion(entity);
        boolean fresh = told || slot.laidSeen != laidVersion || slot.skinSeen != s;
        // repainted sooner while a run still moves, otherwise on the slower clock
        int every = slot.running ? RUNNING_TICKS : REPAINT_TICKS;
        // now < paintedAt catches a clock that went backwards; for example paintedAt 500 and now
        // 120 repaints at once instead of waiting 380 ticks.
        if (fresh || now - slot.paintedAt >= every || now < slot.paintedAt) {
            // a fresh paint always goes; a timed repaint waits for the frame's budget
            if (!fresh && !budget(slot)) return slot.painted > 0 ? slot.loc : null;
            // Laid drops are appended to a copy, so slot.resolved only ever holds the drops
            // resolved from the coat.
            List<SkinPaint.Resolved> all = slot.resolved, laid = SkinBloodClient.laid(entity, map);
            if (!laid.isEmpty()) {
                all = new ArrayList<>(slot.resolved);
                all.addAll(laid);
            }
            // Trails advance before painting so this paint shows their new length; the result
            // picks the next repaint interval.
            slot.running = run(model, map, all, now, posed);
            int[] px = new int[bw * bh * copies];
            // The alpha mask and colours are built at one copy's size and then repeated copies
            // times down the texture.
            boolean[] shows = shows(s, bw * 1, bh);
            int[] colours = colours(s, bw, bh);
            if (copies > 1) {
                shows = shows == null ? null : SkinPaint.tiled(shows, copies);
                colours = colours == null ? null : SkinPaint.tiled(colours, copies);
            }
            slot.painted = SkinPaint.paint(map, shows, colours, all, now, forced(), BloodStyle.drag(), px);
            upload(slot, px);
            if (fresh && BloodDebug.on()) BloodDebug.note(entity, "skin", slot.painted + " texels painted of "
                    + all.size() + " drops (" + bw + "x" + bh + ")");
            // Recorded only after a paint, so a refused repaint leaves the old values and is tried
            // again on the next call.
            slot.coatSeen = coat;
            slot.versionSeen = coat.version;
            slot.laidSeen = laidVersion;
            slot.mapSeen = map;
            slot.skinSeen = s;
            slot.paintedAt = now;
        }
        return slot.painted > 0 ? slot.loc : null;
    }

    /**
     * The blood that struck an armour piece, painted onto a texture laid out like the piece's own.
     * Anchors are kept per entity and slot.
     *
     * @param drops   the drops struck on this slot
     * @param written when the drops were last written; part of the version that forces a repaint
     * @param parts   which model parts the piece's texture covers
     */
    @Nullable
    static ResourceLocation armour(LivingEntity entity, EquipmentSlot slot, EntityModel<?> model,
            ResourceLocation texture, SplatMath.Coat drops, long written, IntPredicate parts, long now) {
        // Labels debug notes as "armour layer".
        return armour(entity, slot, model, texture, drops, written, parts, now, "armour layer");
    }

    @Nullable
    static ResourceLocation armour(LivingEntity entity, EquipmentSlot slot, EntityModel<?> model,
            ResourceLocation texture, SplatMath.Coat drops, long written, IntPredicate parts, long now, String how) {
        SkinTexels.Skin s = SkinTexels.of(texture, ticks);
        if (s == null) return null;
        int k = SkinPaint.step(s.w(), s.h());
        int bw = Math.max(1, s.w() / k);
        int bh = Math.max(1, s.h() / k);
        // Unlike skin, the texel map is looked up here from the model at the scaled size; null
        // means no map fits and nothing is drawn.
        SkinPaint.TexelMap map = TexelMaps.get(model, bw, bh);
        if (map == null) return null;

        Slot sl = slot(new ArmourKey(entity, slot), bw, bh);
        if (sl == null) return null;

        // Folds the 64-bit time into an int by xor of its halves, then mixes in the drop count;
        // written 5 with 3 drops gives 5 * 31 + 3 = 158.
        int version = (int) (written ^ (written >>> 32)) * 31 + drops.splats.size();
        boolean fresh = sl.skinSeen != s || sl.mapSeen != map || sl.versionSeen != version;
        // a fresh paint never waits for the clock
        if (!fresh && now - sl.paintedAt < REPAINT_TICKS && now >= sl.paintedAt) {
            return sl.painted > 0 ? sl.loc : null;
        }
        if (!fresh && !budget(sl)) return sl.painted > 0 ? sl.loc : null;

        List<SkinPaint.Resolved> found = new ArrayList<>();
        // debugging only: which drops have already been reported for this piece
        if (SEEN_ON_ARMOUR.size() > 256) SEEN_ON_ARMOUR.clear();
        Set<Long> seen = BloodDebug.on() ? SEEN_ON_ARMOUR.computeIfAbsent(new ArmourKey(entity, slot),
                x -> new HashSet<>()) : null;
        Matrix4f frame = BodyFrame.of(entity, map);
        float[] box = BodyFrame.size(entity);
        // Anchors live per entity and then per equipment slot, so each worn piece keeps its own.
        ArmourAnchors.Kept kept = ARMOUR_ANCHORS.computeIfAbsent(entity, e -> new EnumMap<>(EquipmentSlot.class))
                .computeIfAbsent(slot, x -> new ArmourAnchors.Kept());
        // ArmourAnchors.found resolves the drops against the kept anchors, limited to the parts
        // the piece's texture covers.
        found.addAll(ArmourAnchors.found(kept, map, drops, box[0], box[1], parts, frame));
        for (SplatMath.Splat sp : drops.splats) {
            // add returns true only the first time, so each drop is reported once until the set is
            // cleared above 64 entries.
            if (seen != null && seen.add(dropKey(sp))) {
                landed(entity, "armour " + slot.getName(), map, kept.byDrop.get(dropKey(sp)), sp, bw, bh);
            }
        }
        if (seen != null && seen.size() > 64) seen.clear();

        // Armour paints one copy and never advances trails; there is no run step here.
        int[] px = new int[bw * bh];
        sl.painted = SkinPaint.paint(map, shows(s, bw, bh), colours(s, bw, bh), found, now, forced(),
                BloodStyle.drag(), px);
        upload(sl, px);
        if (fresh && BloodDebug.on()) BloodDebug.note(entity, "armour " + slot.getName(),
                drops.splats.size() + " drops on the piece, " + found.size() + " found on its parts, " + sl.painted
                        + " texels painted; drawn by " + how);
        sl.skinSeen = s;
        sl.mapSeen = map;
        sl.versionSeen = version;
        sl.paintedAt = now;
        return sl.painted > 0 ? sl.loc : null;
    }

    /** The anchors each worn piece keeps, weakly held with the entity, one per slot. */
    private static final Map<LivingEntity, EnumMap<EquipmentSlot, ArmourAnchors.Kept>> ARMOUR_ANCHORS =
            EntityKeys.weakMap();

    /** The drops already reported per worn piece, for debugging. */
    private static final Map<ArmourKey, Set<Long>> SEEN_ON_ARMOUR = new HashMap<>();

    /**
     * Equality comes from the entity and the slot, so two keys built for the same piece match in
     * BY_KEY and SEEN_ON_ARMOUR.
     */
    private record ArmourKey(LivingEntity entity, EquipmentSlot slot) {}

    /** What was found of one drop: the part, face and texel it lands on, or the miss with the drop's
     *  position. */
    static void landed(LivingEntity entity, String what, SkinPaint.TexelMap map, @Nullable SkinPaint.Anchor a,
            SplatMath.Splat sp, int bw, int bh) {
        String at = String.format("h %.2f side %.2f depth %.2f", sp.h, sp.side, sp.depth);
        if (a == null) {
            BloodDebug.note(entity, what, "a drop landed (" + at + ") but meets no part of the model: not drawn");
            return;
        }
        SkinPaint.Hit hit = a.hit();
        // An anchor whose quad index lies outside the map reports part -1.
        int part = hit.quad() >= 0 && hit.quad() < map.quads.size() ? map.quads.get(hit.quad()).part : -1;
        BloodDebug.note(entity, what, "a drop landed (" + at + "): part " + part
                + ", face " + face(hit) + ", texel " + hit.texelX(bw) + "," + hit.texelY(bh));
    }

    /** The face the drop hit, named by the dominant axis of its normal in the model's frame. */
    private static String face(SkinPaint.Hit h) {
        // Ties go to the y axis and then to x; a normal of (0.5, -0.5, 0.2) has ay equal to ax, so
        // it names "top".
        float ax = Math.abs(h.nx()), ay = Math.abs(h.ny()), az = Math.abs(h.nz());
        if (ay >= ax && ay >= az) return h.ny() < 0 ? "top" : "bottom";
        if (ax >= az) return h.nx() < 0 ? "its right" : "its left";
        return h.nz() < 0 ? "front" : "back";
    }

    /** The size of a skin's picture after scaling down for painting; null while the skin is not read. */
    @Nullable
    static int[] pictureSize(ResourceLocation skin) {
        // Uses the same scaling as skin and armour, so the size returned matches the size those
        // methods need.
        SkinTexels.Skin s = SkinTexels.of(skin, ticks);
        if (s == null) return null;
        int k = SkinPaint.step(s.w(), s.h());
        return new int[]{Math.max(1, s.w() / k), Math.max(1, s.h() / k)};
    }

    /** The skin's alpha at the slot's resolution, cached per skin. */
    @Nullable
    private static boolean[] shows(SkinTexels.Skin s, int bw, int bh) {
        // A skin with no alpha yields null, and painting then has no mask.
        if (s.alpha() == null) return null;
        boolean[] b = SHOWS.get(s);
        // The cache is keyed by identity and rebuilt when the stored mask's length no longer
        // matches the requested size.
        if (b == null || b.length != bw * bh) {
            b = SkinPaint.shows(s.alpha(), s.w(), s.h(), bw, bh);
            // Past 512 skins the whole cache is emptied instead of evicting one entry.
            if (SHOWS.size() > 512) SHOWS.clear();
            SHOWS.put(s, b);
        }
        return b;
    }

    /** Cached alpha masks, keyed by the skin instance. */
    private static final Map<SkinTexels.Skin, boolean[]> SHOWS = new IdentityHashMap<>();

    /** The skin's own colours at the slot's resolution, nearest sample, cached per skin. */
    @Nullable
    private static int[] colours(SkinTexels.Skin s, int bw, int bh) {
        int[] rgb = s.rgb();
        if (rgb == null) return null;
        int[] c = COLOURS.get(s);
        if (c == null || c.length != bw * bh) {
            // Nearest sampling by stride: a 64-wide skin at bw 32 gives kx 2, so x 31 reads source
            // column 62; the min clamps rounding at the edge.
            int kx = Math.max(1, s.w() / bw), ky = Math.max(1, s.h() / bh);
            c = new int[bw * bh];
            for (int y = 0; y < bh; y++) {
                for (int x = 0; x < bw; x++) {
                    int sx = Math.min(s.w() - 1, x * kx), sy = Math.min(s.h() - 1, y * ky);
                    c[y * bw + x] = rgb[sy * s.w() + sx];
                }
            }
            // The same 512-entry reset as the alpha cache.
            if (COLOURS.size() > 512) COLOURS.clear();
            COLOURS.put(s, c);
        }
        return c;
    }

    private static final Map<SkinTexels.Skin, int[]> COLOURS = new IdentityHashMap<>();

    /** Advances every visible trail on the skin along the current downward direction of its part.
     *  Returns whether anything still moved. */
    private static boolean run(EntityModel<?> model, SkinPaint.TexelMap map,
            List<SkinPaint.Resolved> all, long now, boolean posed) {
        // Part moves are fetched at most once per call, and only when a trail needs posed
        // directions.
        Matrix4f[] moves = null;
        boolean looked = false, moved = false;
        Vector3f down = new Vector3f();
        for (SkinPaint.Resolved r : all) {
            // Pooled trails and drops not visible at now are skipped and do not count as moving.
            if (r.trail == null || r.trail.pooled()) continue;
            if (r.visible(now) <= 0) continue;
            float dx = r.downX, dy = r.downY, dz = r.downZ;
            // A drop's own downNow supplier overrides both the stored and the posed direction.
            float[] d = r.downNow != null ? r.downNow.get() : null;
            if (d != null) {
                dx = d[0];
                dy = d[1];
                dz = d[2];
            } else if (posed) {
                // down in the frame of the part the drop's quad belongs to; straight down without one
                if (!looked) {
                    looked = true;
                    moves = TexelMaps.partMoves(model);
                }
                int part = r.quad >= 0 && r.quad < map.quads.size() ? map.quads.get(r.quad).part : -1;
                Matrix4f m = moves != null && part >= 0 && part < moves.length ? moves[part] : null;
                // The inverse of the part's move carries (0, 1, 0) into the part's frame; if the
                // result is not finite or almost zero, the drop's stored direction is kept.
                if (m == null) { dx = 0; dy = 1; dz = 0; } else {
                    new Matrix4f(m).invert().transformDirection(down.set(0, 1, 0));
                    if (down.isFinite() && down.lengthSquared() > 1.0e-8f) {
                        dx = down.x;
                        dy = down.y;
                        dz = down.z;
                    }
                }
            }
            // Lets SkinRun ask for the down direction of any part index, by the same inverse rule;
            // it returns null for a degenerate direction.
            IntFunction<float[]> downOf = null;
            if (d == null && posed) {
                final Matrix4f[] mv = moves;
                downOf = p -> {
                    Matrix4f pm = mv != null && p >= 0 && p < mv.length ? mv[p] : null;
                    if (pm == null) return new float[]{0, 1, 0};
                    Vector3f v = new Matrix4f(pm).invert().transformDirection(new Vector3f(0, 1, 0));
                    return v.isFinite() && v.lengthSquared() > 1.0e-8f ? new float[]{v.x, v.y, v.z} : null;
                };
            }
            // One moving trail is enough to keep the slot on the faster RUNNING_TICKS clock.
            moved |= SkinRun.advance(map, r, dx, dy, dz, now, downOf);
        }
        return moved;
    }

    /** Spends this frame's paint allowance for a slot, or refuses it. A slot with nothing painted
     *  is never refused, though it still counts against the allowance. */
    private static boolean budget(Slot slot) {
        // The count resets when RenderState.frame changes, so the allowance is per frame and not
        // per tick.
        if (paintFrame != RenderState.frame) {
            paintFrame = RenderState.frame;
            paintsThisFrame = 0;
        }
        if (slot.painted <= 0 || paintsThisFrame < PAINTS_A_FRAME) {
            paintsThisFrame++;
            return true;
        }
        return false;
    }

    // ----- slots

    @Nullable
    private static Slot slot(Object key, int w, int h) {
        // An owner keeps its slot until tick releases it; a new owner takes a free slot before a
        // new one is built.
        Slot s = BY_KEY.get(key);
        if (s == null) {
            s = FREE.poll();
            if (s == null) {
                if (made >= SLOTS) return null; // all slots in use
                s = new Slot(made++);
            }
            // Clears whatever the reused slot remembers from its last owner, so its first paint is
            // fresh.
            forget(s);
            BY_KEY.put(key, s);
        }
        s.used = ticks;
        // The texture is rebuilt whenever the paint size changes and registered again under the
        // same location.
        if (s.texture == null || s.w != w || s.h != h) {
            s.texture = new DynamicTexture(new NativeImage(w, h, true));
            s.w = w;
            s.h = h;
            forget(s);
            Minecraft.getInstance().getTextureManager().register(s.loc, s.texture);
        }
        return s;
    }

    /**
     * Resetting every seen field and painted makes the next call fresh; painted 0 also exempts the
     * slot from budget.
     */
    private static void forget(Slot s) {
        s.coatSeen = null;
        s.versionSeen = -1;
        s.laidSeen = -1;
        s.mapSeen = null;
        s.skinSeen = null;
        s.painted = 0;
        s.running = false;
        s.resolved = List.of();
        s.paintedAt = Long.MIN_VALUE / 4;
    }

    private static void upload(Slot slot, int[] px) {
        DynamicTexture t = slot.texture;
        // Without a texture or pixels nothing is uploaded, and painted drops to zero so the slot
        // returns null.
        NativeImage image = t == null ? null : t.getPixels();
        if (image == null) {
            slot.painted = 0;
            return;
        }
        for (int y = 0; y < slot.h; y++) {
            // px is row-major with w pixels per row, matching how SkinPaint.paint filled it.
            for (int x = 0; x < slot.w; x++) image.setPixelRGBA(x, y, px[y * slot.w + x]);
        }
        t.upload();
    }

    /**
     * Sweeps only once every 20 ticks; for example a slot last used at 300 is released at 420,
     * since 120 exceeds IDLE_TICKS.
     */
    static void tick() {
        ticks++;
        if (ticks % 20 != 0 || BY_KEY.isEmpty()) return;
        Iterator<Map.Entry<Object, Slot>> it = BY_KEY.entrySet().iterator();
        while (it.hasNext()) {
            Slot s = it.next().getValue();
            if (ticks - s.used > IDLE_TICKS) {
                // Removal goes through the iterator so the map can be changed while the sweep
                // runs.
                it.remove();
                release(s);
                FREE.add(s);
            }
        }
    }

    /**
     * Only resets state; the slot is then returned to FREE by the caller.
     */
    private static void release(Slot s) {
        // the texture stays registered, so a reused slot keeps it
        forget(s);
    }

    static int held() {
        return BY_KEY.size();
    }

    /**
     * Every held slot returns to FREE with its texture still registered; made is not reset, so no
     * further slots are built beyond SLOTS.
     */
    static void clear() {
        for (Slot s : BY_KEY.values()) {
            release(s);
            FREE.add(s);
        }
        BY_KEY.clear();
        SHOWS.clear();
        COLOURS.clear();
        ANCHORS.clear();
        ARMOUR_ANCHORS.clear();
        BodyFrame.clear();
        SkinTexels.clear();
    }
}
