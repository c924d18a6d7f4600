/*
 * Draws blood over flat item sprites. wrap is called before an item model is drawn and after after
 * it, and the OPEN stack pairs each after with its wrap. While the model draws, a Catch passes
 * vertices on and notes every quad with its matrices. after checks that the quads form one flat
 * sprite, gets a painted copy of it from a pool of at most SLOTS textures via picture, and redraws
 * the noted quads with that texture. Slots are reused least-recently-used first and repainted at
 * most every REPAINT_TICKS.
 */
package dev.tomer.visceral.client.blood;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.client.WeaponBloodLook;
import dev.tomer.visceral.combat.WeaponBlood;
import dev.tomer.visceral.combat.WeaponBloodMath;
import dev.tomer.visceral.platform.ItemData;
import dev.tomer.visceral.platform.client.VertexHooks;
import dev.tomer.visceral.platform.client.Vx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Blood on an item as it is drawn. The item's quads are noted on their way to
 * the buffer; when they make one flat sprite with a front and a back, a painted
 * copy of that sprite is drawn over them.
 *
 * <p>Painted copies live in a small pool of dynamic textures, keyed by sprite
 * and stain; {@link ClientBloodClear} resets it. Failures are logged once and
 * the item is drawn as it would be without blood.</p>
 */
public final class ItemBloodLook {
    private ItemBloodLook() {}

    /** How many painted textures the pool holds at most. */
    static final int SLOTS = 64;

    /** Ticks before a slot is painted again. */
    static final int REPAINT_TICKS = 40;

    /** Stands for a wrap that caught nothing; OPEN holds the wraps not yet closed, innermost first. */
    private static final Object NONE = new Object();
    /**
     * A stack: wrap pushes to the head and after polls from it, so nested items pair correctly.
     */
    private static final ArrayDeque<Object> OPEN = new ArrayDeque<>();

    /** A paintedAt that means never painted. */
    static final long NEVER = -(1L << 61);

    /**
     * Routes an item's model into a sink that notes its quads, or hands the
     * buffer straight on when the stack shows no blood.
     */
    public static VertexConsumer wrap(
            ItemStack stack, VertexConsumer consumer) {
        Catch c = null;
        try {
            // Refusing an existing Catch keeps a wrap from noting quads inside another wrap's
            // sink.
            if (consumer != null
                && !(consumer instanceof Catch)
                && WeaponBlood.marked(stack)
                && WeaponBloodLook.shown()
                && Minecraft.getInstance().level != null) {
                WeaponBloodMath.Stain s = WeaponBlood.read(stack);
                long now = Minecraft.getInstance().level.getGameTime();
                // A stain with no marks, or one that has fully faded by now, gets no Catch.
                if (!s.marks().isEmpty() && WeaponBloodMath.visible(s, now) > 0f) {
                    c = new Catch(consumer, stack, s);
                }
            }
        } catch (RuntimeException e) {
            LogOnce.warn("noting a bloody item", e);
        }
        // Each wrap is matched by an after; if unmatched pushes pile up, start over.
        if (OPEN.size() > 8) OPEN.clear();
        // NONE is pushed even when nothing is caught, so every after still pops its own wrap.
        OPEN.push(c == null ? NONE : c);
        return c == null ? consumer : c;
    }

    /**
     * Closes the innermost wrap and draws the blood over what it noted. Errors,
     * linkage ones included, are logged rather than thrown into the frame.
     */
    public static void after(MultiBufferSource buffers, int light, int overlay) {
        // poll gives null on an empty stack, which fails the instanceof test below.
        Object top = OPEN.poll();
        if (!(top instanceof Catch c) || c.quads.isEmpty() || buffers == null) {
            return;
        }
        try {
            draw(c, buffers, light, overlay);
        } catch (RuntimeException | LinkageError e) {
            LogOnce.warn("drawing blood on an item", e);
        }
    }

    private static void draw(Catch c, MultiBufferSource buffers, int light, int overlay) {
        TextureAtlasSprite sprite = flatSprite(c.quads);
        if (sprite == null) {
            // Not one flat sprite: nothing is drawn, and the debug report says why.
            if (BloodDebug.on()) {
                BloodDebug.say(
                    String.valueOf(BuiltInRegistries.ITEM.getKey(c.stack.getItem())),
                    c.stain.marks().size() + " marks, but not a flat item model (" + c.quads.size() + " quads): nothing drawn on it");
            }
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Without a level, time 0 is used for painting.
        long now = mc.level == null ? 0L : mc.level.getGameTime();
        ResourceLocation picture = picture(sprite, c.stack, c.stain, now);
        if (picture == null) {
            return;
        }
        VertexConsumer vc = buffers.getBuffer(SkinBloodTypes.onItem(picture));

        float u0 = sprite.getU0(), u1 = sprite.getU1(), v0 = sprite.getV0(), v1 = sprite.getV1();
        // Atlas UVs are remapped to 0..1 of the painted texture. With u0 = 0.25 and u1 = 0.5, a
        // vertex at u = 0.375 maps to 0.5. A zero-width span divides by 1 instead.
        float du = Math.abs(u1 - u0) < 1e-9f ? 1f : (u1 - u0);
        float dv = Math.abs(v1 - v0) < 1e-9f ? 1f : (v1 - v0);

        Vector4f p = new Vector4f();
        Vector3f n = new Vector3f();
        for (Noted q : c.quads) {
            int[] v = q.quad.getVertices();
            // Four vertices of equal stride, whatever the format.
            int stride = v.length / 4;
            Direction dir = q.quad.getDirection();
            n.set(dir.getStepX(), dir.getStepY(), dir.getStepZ());
            // The face direction passes through the noted normal matrix, so lighting matches the
            // original quad.
            q.normal.transform(n);
            for (int k = 0; k < 4; k++) {
                int at = k * stride;
                p.set(Float.intBitsToFloat(v[at]), Float.intBitsToFloat(v[at + 1]),
                      Float.intBitsToFloat(v[at + 2]), 1f);
                // The noted pose puts each vertex exactly where the original quad was drawn.
                q.pose.transform(p);
                float u = (Float.intBitsToFloat(v[at + 4]) - u0) / du;
                float w = (Float.intBitsToFloat(v[at + 5]) - v0) / dv;
                // White at full alpha lets the painted texture's own colours show unchanged.
                Vx.whole(vc, p.x(), p.y(), p.z(), 1f, 1f, 1f, 1f, u, w, overlay, light, n.x(), n.y(), n.z());
            }
        }
    }

    /**
     * The sprite the model is painted on, when every quad uses one sprite and a
     * whole-sprite front and back face are among them; otherwise {@code null}.
     */
    @Nullable
    static TextureAtlasSprite flatSprite(List<Noted> quads) {
        // after returns early on an empty list, so quads holds at least one entry here.
        TextureAtlasSprite sprite = quads.get(0).quad.getSprite();
        if (sprite == null) {
            return null;
        }
        boolean front = false, back = false;
        for (Noted q : quads) {
            // Sprites are compared by identity, so every quad must share the very same sprite
            // object.
            if (q.quad.getSprite() != sprite) {
                return null;
            }
            Direction d = q.quad.getDirection();
            // A SOUTH quad counts as the front and a NORTH quad as the back, but only when it
            // covers the whole sprite and the whole unit square.
            boolean flat = (d == Direction.SOUTH || d == Direction.NORTH) && whole(q.quad, sprite);
            if (flat) {
                if (d == Direction.SOUTH) {
                    front = true;
                } else {
                    back = true;
                }
            }
        }
        return front && back ? sprite : null;
    }

    /**
     * Whether the quad covers the whole sprite in its UVs and the whole unit
     * square in x and y.
     */
    static boolean whole(BakedQuad quad, TextureAtlasSprite sprite) {
        int[] v = quad.getVertices();
        int stride = v.length / 4;
        float minU = Float.MAX_VALUE, maxU = -Float.MAX_VALUE, minV = Float.MAX_VALUE, maxV = -Float.MAX_VALUE;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int k = 0; k < 4; k++) {
            int at = k * stride;
            float x = Float.intBitsToFloat(v[at]);
            float y = Float.intBitsToFloat(v[at + 1]);
            float u = Float.intBitsToFloat(v[at + 4]);
            float w = Float.intBitsToFloat(v[at + 5]);
            minX = Math.min(minX, x); maxX = Math.max(maxX, x);
            minY = Math.min(minY, y); maxY = Math.max(maxY, y);
            minU = Math.min(minU, u); maxU = Math.max(maxU, u);
            minV = Math.min(minV, w); maxV = Math.max(maxV, w);
        }
        // A hair of slack: 2% of the sprite in UV, 0.02 in position.
        float eu = Math.abs(sprite.getU1() - sprite.getU0()) * 0.02f;
        float ev = Math.abs(sprite.getV1() - sprite.getV0()) * 0.02f;
        // Min and max are taken on both ends, so flipped sprite UVs still match. For a sprite 0.01
        // wide in the atlas, each UV edge may be off by 0.0002.
        return near(minU, Math.min(sprite.getU0(), sprite.getU1()), eu)
            && near(maxU, Math.max(sprite.getU0(), sprite.getU1()), eu)
            && near(minV, Math.min(sprite.getV0(), sprite.getV1()), ev)
            && near(maxV, Math.max(sprite.getV0(), sprite.getV1()), ev)
            && near(minX, 0f, 0.02f) && near(maxX, 1f, 0.02f)
            && near(minY, 0f, 0.02f) && near(maxY, 1f, 0.02f);
    }

    private static boolean near(float a, float b, float eps) {
        return Math.abs(a - b) <= eps;
    }

    /** One texture in the pool: which key is painted on it, and how recently. */
    private static final class Slot {
        final ResourceLocation loc;

        @Nullable DynamicTexture texture;
        int w, h;

        /** Use counter; the least recently used slot is the one a new item gets. */
        long used;
        /** The game time it was painted, or {@link #NEVER}. */
        long paintedAt = NEVER;
        /** The key painted on it, if any. */
        @Nullable Object key;
        int painted;

        Slot(int index) {
            loc = Visceral.id("dynamic/item_blood_" + index);
        }
    }

    /**
     * Record equality makes the same sprite name and stain hash find the same slot.
     */
    private record Key(ResourceLocation sprite, int stain) {}

    /**
     * Whether a slot is due for painting: never painted, painted
     * {@link #REPAINT_TICKS} or more ago, or the clock went back.
     */
    static boolean due(long now, long paintedAt) {
        // Painted at 100: at time 139 the slot is not due and at 140 it is. At time 50 it is due
        // because the clock went back.
        return paintedAt == NEVER
            || now - paintedAt >= REPAINT_TICKS
            || now < paintedAt;
    }

    /** Which slot holds which sprite and stain. */
    private static final Map<Key, Slot> BY_KEY = new HashMap<>();
    /** All slots made so far, at most {@link #SLOTS}. */
    private static final List<Slot> ALL = new ArrayList<>();
    /**
     * Opacity per sprite name, computed once and kept until clear.
     */
    private static final Map<ResourceLocation, boolean[]> OPAQUE = new HashMap<>();
    /**
     * Rises by one on every use of any slot, ordering slots for the least-recently-used choice.
     */
    private static long uses;

    /** Which of the sprite's texels, in its first frame, are not transparent. */
    static boolean[] opaque(TextureAtlasSprite sprite) {
        int w = sprite.contents().width(), h = sprite.contents().height();
        boolean[] out = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Only frame 0 is read, so animated sprites are masked by their first frame.
                out[y * w + x] = !sprite.contents().isTransparent(0, x, y);
            }
        }
        return out;
    }

    /** Whatever came from the previous world or reload belongs to nothing now. */
    static void clear() {
        // Slots and their textures are kept for reuse, but with no key and nothing painted.
        // picture therefore returns null for a slot until it is repainted.
        BY_KEY.clear();
        OPAQUE.clear();
        for (Slot s : ALL) {
            s.key = null;
            s.painted = 0;
            s.paintedAt = NEVER;
        }
        OPEN.clear();
    }

    /**
     * Returns the painted dynamic texture for this stack and sprite, repainting
     * it when due. Null when nothing is visibly on it.
     */
    @Nullable
    static ResourceLocation picture(
            TextureAtlasSprite sprite,
            ItemStack stack,
            WeaponBloodMath.Stain stain,
            long now) {
        // Sprites of any size could pin an enormous texture; only up to 512 is painted.
        int w = sprite.contents().width(), h = sprite.contents().height();
        if (w <= 0 || h <= 0 || w > 512 || h > 512) {
            return null;
        }
        // The stain's data is part of the key, so a changed stain gets its own slot.
        CompoundTag tag = ItemData.read(stack);
        // A stack with no data gets the stain key 0.
        int stainKey = tag == null ? 0 : tag.getCompound("VisceralBlood").hashCode();
        Key key = new Key(sprite.contents().name(), stainKey);
        Slot mine = BY_KEY.get(key);
        if (mine == null) {
            // Reusing an evicted slot first removes its old key, so BY_KEY never points two keys
            // at one slot.
            mine = take(w, h);
            if (mine.key != null) {
                BY_KEY.remove(mine.key);
            }
            mine.key = key;
            mine.paintedAt = NEVER;
            mine.painted = 0;
            BY_KEY.put(key, mine);
        }
        Slot slot = mine;
        // Marking the slot as just used keeps it from being the next one evicted.
        slot.used = ++uses;
        // Repaint on its own clock, not every frame.
        if (due(now, slot.paintedAt)) {
            boolean[] opaque = OPAQUE.computeIfAbsent(sprite.contents().name(), k -> opaque(sprite));
            int[] px = new int[w * h];
            // The result from ItemPaint is stored as the painted count, which decides below
            // whether the texture is returned.
            slot.painted = ItemPaint.paint(
                opaque, w, h, stain.marks(), now, BloodSkins.forced(), px);
            NativeImage image =
                slot.texture == null ? null : slot.texture.getPixels();
            if (image != null) {
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        image.setPixelRGBA(x, y, px[y * w + x]);
                    }
                }
                slot.texture.upload();
            } else {
                // With no image to write into, the painted count is zeroed so nothing is drawn.
                slot.painted = 0;
            }
            // Set even when nothing was painted, so a retry waits REPAINT_TICKS.
            slot.paintedAt = now;
            if (BloodDebug.on()) {
                BloodDebug.say(
                    String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem())),
                    stain.marks().size() + " marks, " + slot.painted + " texels painted on its "
                        + w + "x" + h + " picture");
            }
        }
        return slot.painted > 0 ? slot.loc : null;
    }

    /**
     * The slot a new key should be painted on: a new one while the pool is not
     * full, else the least recently used. Its texture is remade at a new size.
     */
    private static Slot take(int w, int h) {
        Slot s;
        // New slots are indexed by their position, giving each its own fixed location.
        if (ALL.size() < SLOTS) {
            s = new Slot(ALL.size());
            ALL.add(s);
        } else {
            // With the pool full, the slot with the smallest used counter is taken.
            s = ALL.get(0);
            for (Slot o : ALL) {
                if (o.used < s.used) {
                    s = o;
                }
            }
        }
        // The texture is remade only when the size changes, and registered again under the slot's
        // fixed location.
        if (s.texture == null || s.w != w || s.h != h) {
            s.texture = new DynamicTexture(
                new NativeImage(w, h, true));
            s.w = w;
            s.h = h;
            Minecraft.getInstance().getTextureManager().register(s.loc, s.texture);
        }
        return s;
    }

    /** A quad of the model, noted: what it was and where it was drawn. */
    record Noted(BakedQuad quad,
                 Matrix4f pose, Matrix3f normal) {}

    /**
     * Passes the model's vertices on to the real buffer and notes each quad with
     * the matrices it was drawn with.
     */
    static final class Catch extends VertexHooks {
        final ItemStack stack;
        final WeaponBloodMath.Stain stain;
        final List<Noted> quads = new ArrayList<>();

        Catch(VertexConsumer inner, ItemStack stack,
              WeaponBloodMath.Stain stain) {
            super(inner);
            this.stack = stack;
            this.stain = stain;
        }

        // At most 2048 quads are noted per item.
        @Override
        protected void onQuad(PoseStack.Pose pose, BakedQuad bakedQuad) {
            // Beyond 2048 quads, further quads are passed on but not noted.
            if (quads.size() < 2048) {
                // The matrices are copied, so later changes to the pose do not reach the noted
                // quad.
                quads.add(new Noted(bakedQuad, new Matrix4f(pose.pose()), new Matrix3f(pose.normal())));
            }
        }
    }
}
