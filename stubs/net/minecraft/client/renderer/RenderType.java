/*
 * Stand-in for the host's net.minecraft.client.renderer.RenderType: only the members the mod calls.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                      boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    private static RenderType named(String name, VertexFormat format, VertexFormat.Mode mode, ResourceLocation texture) {
        String key = texture == null ? name : name + "[" + texture + "]";
        // Every type made here holds only a texture shard, so types differ only in name, format
        // and mode; the game also gives each type its own shader, transparency, cull, lightmap and
        // overlay states, and it keeps the affectsCrumbling and sortOnUpload flags, which this
        // stub drops.
        return CACHE.computeIfAbsent(key, k -> create(k, format, mode, 1536, true, false,
                CompositeState.builder().setTextureState(texture == null ? null : new TextureStateShard(texture, false, false)).createCompositeState(true)));
    }

    public static RenderType entitySolid(ResourceLocation texture) { return named("entity_solid", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, texture); }
    public static RenderType entityCutout(ResourceLocation texture) { return named("entity_cutout", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, texture); }
    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return named("entity_cutout_no_cull", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, texture); }
    public static RenderType entityTranslucent(ResourceLocation texture) { return named("entity_translucent", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, texture); }
    public static RenderType entityTranslucentCull(ResourceLocation texture) { return named("entity_translucent_cull", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, texture); }
    public static RenderType armorCutoutNoCull(ResourceLocation texture) { return named("armor_cutout_no_cull", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, texture); }
    public static RenderType eyes(ResourceLocation texture) { return named("eyes", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, texture); }
    public static RenderType text(ResourceLocation texture) { return named("text", DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP, VertexFormat.Mode.QUADS, texture); }
    public static RenderType armorEntityGlint() { return named("armor_entity_glint", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, null); }
    public static RenderType lightning() { return named("lightning", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, null); }
    public static RenderType lines() { return named("lines", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.LINES, null); }
    public static RenderType leash() { return named("leash", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLE_STRIP, null); }

    public VertexFormat format() { return format; }
    public VertexFormat.Mode mode() { return mode; }

    private static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                            boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> state.shards.forEach(RenderStateShard::setupRenderState),
                    () -> state.shards.forEach(RenderStateShard::clearRenderState));
            this.state = state;
        }
    }

    public static final class CompositeState {
        final java.util.List<RenderStateShard> shards;
        private final EmptyTextureStateShard textureState;

        private CompositeState(java.util.List<RenderStateShard> shards, EmptyTextureStateShard textureState) { this.shards = shards; this.textureState = textureState; }

        public static Builder builder() { return new Builder(); }

        public static final class Builder {
            private final java.util.List<RenderStateShard> shards = new java.util.ArrayList<>();

            /**
             * Shards are appended in call order, so calling one setter twice keeps both shards;
             * the game's builder holds one slot per kind, and a later call replaces the earlier
             * one.
             */
            private Builder add(RenderStateShard shard) { if (shard != null) shards.add(shard); return this; }
            public Builder setShaderState(ShaderStateShard shard) { return add(shard); }
            private EmptyTextureStateShard textureState = new EmptyTextureStateShard("no_texture");

            public Builder setTextureState(TextureStateShard shard) { textureState = shard == null ? textureState : shard; return add(shard); }
            public Builder setTransparencyState(TransparencyStateShard shard) { return add(shard); }
            public Builder setWriteMaskState(WriteMaskStateShard shard) { return add(shard); }
            public Builder setCullState(CullStateShard shard) { return add(shard); }
            public Builder setLightmapState(LightmapStateShard shard) { return add(shard); }
            public Builder setOverlayState(OverlayStateShard shard) { return add(shard); }
            public Builder setLayeringState(LayeringStateShard shard) { return add(shard); }
            /**
             * The outline flag is ignored here; the game stores it in the state.
             */
            public CompositeState createCompositeState(boolean outline) { return new CompositeState(java.util.List.copyOf(shards), textureState); }
        }
    }
}
