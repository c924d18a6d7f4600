/*
 * Stand-in for the host's net.minecraft.client.renderer.Sheets: only the members the mod calls.
 */
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.texture.TextureAtlas;

public class Sheets {
    public static RenderType cutoutBlockSheet() { return RenderType.entityCutout(TextureAtlas.LOCATION_BLOCKS); }
}
