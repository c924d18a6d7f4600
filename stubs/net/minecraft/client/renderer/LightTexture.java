/*
 * Stand-in for the host's net.minecraft.client.renderer.LightTexture: only the members the mod calls.
 */
package net.minecraft.client.renderer;

public class LightTexture {
    public static final int FULL_BRIGHT = 15728880;

    public static int pack(int block, int sky) { return block << 4 | sky << 20; }
    public static int block(int packed) { return packed >>> 4 & 15; }
    public static int sky(int packed) { return packed >>> 20 & 15; }
}
