/*
 * Stand-in for the host's net.minecraft.world.level.material.MapColor: the colour a block shows on a map.
 */
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor STONE = new MapColor(0x707070);
    public final int col;

    public MapColor(int col) { this.col = col; }
}
