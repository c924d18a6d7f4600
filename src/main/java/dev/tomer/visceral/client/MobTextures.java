/*
 * Records, per living entity, the texture and the living renderer that its body draw used, and
 * answers later questions about a mob's skin and renderer from that record. noteBaseDraw runs
 * during a body draw and relies on PoseRestore.currentEntity() to say which mob is being drawn.
 * of, drawnWith and rendererFor read the DRAWN map and fall back to the dispatcher's registered
 * renderer and its getTextureLocation. The texture is pulled out of a RenderType by reflection
 * that init sets up once, and each RenderType's answer is cached in TEXTURES, a missing texture
 * included.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.platform.ObfuscationReflectionHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * The texture a mob is drawn with, read from the {@link RenderType} of its body draw, and the
 * renderer that drew it. Falls back to the renderer's {@code getTextureLocation} for a body not
 * seen being drawn.
 */
public final class MobTextures {
    /** What a body draw used: the texture and the renderer doing it. */
    private record Drawn(@Nullable ResourceLocation texture, @Nullable LivingEntityRenderer renderer) {}

    /** The last texture and renderer each entity's body was drawn with. */
    private static final Map<LivingEntity, Drawn> DRAWN = EntityKeys.weakMap();

    /** Every RenderType's texture, read once. */
    private static final Map<RenderType, Optional<ResourceLocation>> TEXTURES =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Reflective handles that init fills together. cutoutTexture is assigned last, so once it is
     * non-null all four are set and readTexture may use them.
     */
    private static Field compositeState;
    private static Field textureState;
    private static Method cutoutTexture;
    private static Class<?> compositeType;
    /** The reflection was tried and failed: do not try again. */
    private static boolean broken;

    private MobTextures() {}

    /** Forget everything. */
    public static void clear() {
        DRAWN.clear();
        // Cached RenderType answers go too, so a type whose texture could not be read is read
        // again when next seen.
        TEXTURES.clear();
    }

    /**
     * A body is being drawn: remember its texture and, while it stands alive in a normal level
     * pass, the living renderer drawing it. A draw with no readable texture keeps the texture
     * already recorded.
     */
    public static void noteBaseDraw(Object renderer, @Nullable RenderType type) {
        LivingEntity entity = PoseRestore.currentEntity();
        // With no entity, no mob draw is in progress; with no type, there is no texture to read.
        if (entity == null || type == null) return;
        ResourceLocation texture = textureOf(type);
        // A renderer is taken from a draw only in a NORMAL-mode level pass on a living mob; other
        // draws, such as one of a dead body, keep whatever renderer was recorded before.
        boolean standing = RenderState.mode == RenderState.Mode.NORMAL && RenderState.inLevelPass
                && entity.isAlive();
        Drawn before = DRAWN.get(entity);
        LivingEntityRenderer by = standing && renderer instanceof LivingEntityRenderer living
                ? living : (before != null ? before.renderer() : null);
        // Neither a texture nor a renderer is known, so there is nothing worth recording.
        if (texture == null && by == null) return;
        // Writes only on a change: a first entry, a different renderer, or a new readable texture.
        // A null texture keeps the old one, so with (A, R) recorded, a draw giving (null, R)
        // writes nothing and (B, R) stores (B, R).
        if (before == null || before.renderer() != by
                || texture != null && !texture.equals(before.texture())) {
            DRAWN.put(entity, new Drawn(texture != null ? texture
                    : before == null ? null : before.texture(), by));
        }
    }

    /**
     * The observed skin, falling back to the renderer's lookup for a body with no recorded
     * texture.
     */
    @Nullable
    public static ResourceLocation of(LivingEntity entity) {
        Drawn d = DRAWN.get(entity);
        // A recorded texture wins; otherwise the renderer is asked, using the recorded renderer
        // when there is one and the registered one when not.
        if (d != null && d.texture() != null) return d.texture();
        return textureLocation(rendererFor(entity), entity);
    }

    /** The skin the wounds sit on: the body's texture as {@link StatueTextures} gives it. */
    @Nullable
    public static ResourceLocation drawnWith(LivingEntity entity) {
        return StatueTextures.forBody(entity, of(entity));
    }

    /** The renderer last seen drawing this mob, or else its registered renderer. */
    public static EntityRenderer rendererFor(LivingEntity entity) {
        EntityRenderer own = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity);
        Drawn d = DRAWN.get(entity);
        // The registered renderer is looked up on every call but is used only when no renderer was
        // recorded.
        return (d != null && d.renderer() != null) ? d.renderer() : own;
    }

    @Nullable
    public static ResourceLocation textureLocation(EntityRenderer renderer, LivingEntity entity) {
        return renderer.getTextureLocation(entity);
    }

    /** The texture a RenderType draws with, read when it is first seen and cached. */
    @Nullable
    public static ResourceLocation textureOf(RenderType type) {
        // A null from the map means the type was never seen. Optional.empty marks a type with no
        // readable texture, so readTexture runs once per type until clear, and the weak keys let
        // unused types drop out.
        Optional<ResourceLocation> known = TEXTURES.get(type);
        if (known == null) {
            known = Optional.ofNullable(readTexture(type));
            TEXTURES.put(type, known);
        }
        return known.orElse(null);
    }

    /** The texture of a composite RenderType, or null when it has none or cannot be read. */
    @Nullable
    private static ResourceLocation readTexture(RenderType type) {
        // Only composite RenderTypes carry a texture shard; any other type, or failed reflection,
        // gives null.
        if (!init() || !compositeType.isInstance(type)) return null;
        try {
            // Follows composite state to texture shard to the shard method's result, which must be
            // an Optional holding a ResourceLocation; a null at any step or any other shape gives
            // null.
            Object state = compositeState.get(type);
            Object shard = state == null ? null : textureState.get(state);
            Object texture = shard == null ? null : cutoutTexture.invoke(shard);
            return texture instanceof Optional<?> o && o.orElse(null) instanceof ResourceLocation r ? r : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A failed access gives null, which textureOf caches as empty for that type.
            return null;
        }
    }

    /**
     * Synchronized, so concurrent first calls do the lookup only once.
     */
    private static synchronized boolean init() {
        if (cutoutTexture != null) return true;
        // After one failure reflection is never retried, even after clear, and the warning is
        // logged only that once.
        if (broken) return false;
        try {
            // The classes below RenderType are not public: reach them by reflection.
            compositeType = ObfuscationReflectionHelper.findClass(
                    "net.minecraft.client.renderer.RenderType$CompositeRenderType");
            Class<?> shard = ObfuscationReflectionHelper.findClass(
                    "net.minecraft.client.renderer.RenderStateShard$EmptyTextureStateShard");
            compositeState = ObfuscationReflectionHelper.findField(compositeType, "f_110511_");
            textureState = ObfuscationReflectionHelper.findField(
                    net.minecraft.client.renderer.RenderType.CompositeState.class, "f_110576_");
            cutoutTexture = ObfuscationReflectionHelper.findMethod(shard, "m_142706_");
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            broken = true;
            Visceral.LOGGER.warn("Visceral: cannot read the texture a mob is drawn with; wounds use its type's texture ({})",
                    e.toString());
            return false;
        }
    }
}
