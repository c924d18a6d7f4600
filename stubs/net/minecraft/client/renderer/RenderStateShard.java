/*
 * Stand-in for the host's net.minecraft.client.renderer.RenderStateShard: only the members the mod calls.
 */
package net.minecraft.client.renderer;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderStateShard {
    protected static final ShaderStateShard RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER = new ShaderStateShard("rendertype_entity_cutout_no_cull");
    protected static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_SHADER = new ShaderStateShard("rendertype_entity_translucent");
    protected static final ShaderStateShard RENDERTYPE_ARMOR_CUTOUT_NO_CULL_SHADER = new ShaderStateShard("rendertype_armor_cutout_no_cull");
    protected static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency", () -> { }, () -> { });
    protected static final CullStateShard NO_CULL = new CullStateShard(false);
    protected static final LightmapStateShard LIGHTMAP = new LightmapStateShard(true);
    protected static final OverlayStateShard OVERLAY = new OverlayStateShard(true);
    protected static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);
    protected static final LayeringStateShard POLYGON_OFFSET_LAYERING = new LayeringStateShard("polygon_offset_layering", () -> { }, () -> { });

    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void setupRenderState() { setupState.run(); }
    public void clearRenderState() { clearState.run(); }

    @Override
    public String toString() { return name; }

    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(String shader) { super("shader_state[" + shader + "]", () -> { }, () -> { }); }
    }

    /** A texture state; this one binds none. */
    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard(String name) { super(name, () -> { }, () -> { }); }

        protected Optional<ResourceLocation> cutoutTexture() { return Optional.empty(); }
    }

    public static class TextureStateShard extends EmptyTextureStateShard {
        private final ResourceLocation texture;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super("texture_state[" + texture + "]");
            this.texture = texture;
        }

        @Override protected Optional<ResourceLocation> cutoutTexture() { return Optional.of(texture); }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setupState, Runnable clearState) { super(name, setupState, clearState); }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(boolean writeColor, boolean writeDepth) { super("write_mask_state[color=" + writeColor + ", depth=" + writeDepth + "]", () -> { }, () -> { }); }
    }

    public static class CullStateShard extends RenderStateShard {
        public CullStateShard(boolean cull) { super("cull[" + cull + "]", () -> { }, () -> { }); }
    }

    public static class LightmapStateShard extends RenderStateShard {
        public LightmapStateShard(boolean lightmap) { super("lightmap[" + lightmap + "]", () -> { }, () -> { }); }
    }

    public static class OverlayStateShard extends RenderStateShard {
        public OverlayStateShard(boolean overlay) { super("overlay[" + overlay + "]", () -> { }, () -> { }); }
    }

    public static class LayeringStateShard extends RenderStateShard {
        public LayeringStateShard(String name, Runnable setupState, Runnable clearState) { super(name, setupState, clearState); }
    }
}
