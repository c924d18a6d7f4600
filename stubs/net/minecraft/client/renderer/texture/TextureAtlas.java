/*
 * Stand-in for the host's net.minecraft.client.renderer.texture.TextureAtlas: only the members the mod calls.
 */
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    public static final ResourceLocation LOCATION_PARTICLES = ResourceLocation.withDefaultNamespace("textures/atlas/particles.png");

    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> texturesByName = new HashMap<>();

    public TextureAtlas(ResourceLocation location) { this.location = location; }

    public ResourceLocation location() { return location; }

    /** A sprite the atlas holds, or a blank 16 by 16 one for a name it never loaded. */
    public TextureAtlasSprite getSprite(ResourceLocation name) {
        return texturesByName.computeIfAbsent(name, n -> new TextureAtlasSprite(location, new SpriteContents(n, 16, 16), 16, 16, 0, 0));
    }
}
