/*
 * Stand-in for the host's net.minecraft.client.renderer.block.BlockModelShaper: only the members the mod calls.
 */
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelShaper {
    private final TextureAtlas atlas = new TextureAtlas(TextureAtlas.LOCATION_BLOCKS);

    /** The stand-in loads no block models: each state gets the atlas's blank sprite under the name of its block. */
    public TextureAtlasSprite getParticleIcon(BlockState state) { return atlas.getSprite(ResourceLocation.withDefaultNamespace("block/" + state)); }
}
