/*
 * Stand-in for the host's net.minecraft.world.level.block.SoundType: the sounds a block makes, only the members the
 * mod calls. Each sound is named block.<type>.<action>, as in the host.
 */
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType AMETHYST = new SoundType("amethyst");
    public static final SoundType AZALEA_LEAVES = new SoundType("azalea_leaves");
    public static final SoundType CALCITE = new SoundType("calcite");
    public static final SoundType COPPER = new SoundType("copper");
    public static final SoundType GLASS = new SoundType("glass");
    public static final SoundType GRASS = new SoundType("grass");
    public static final SoundType GRAVEL = new SoundType("gravel");
    public static final SoundType METAL = new SoundType("metal");
    public static final SoundType MOSS = new SoundType("moss");
    public static final SoundType MOSS_CARPET = new SoundType("moss_carpet");
    public static final SoundType MUD = new SoundType("mud");
    public static final SoundType NETHERITE_BLOCK = new SoundType("netherite_block");
    public static final SoundType NYLIUM = new SoundType("nylium");
    public static final SoundType POWDER_SNOW = new SoundType("powder_snow");
    public static final SoundType ROOTED_DIRT = new SoundType("rooted_dirt");
    public static final SoundType SAND = new SoundType("sand");
    public static final SoundType SNOW = new SoundType("snow");
    public static final SoundType SOUL_SAND = new SoundType("soul_sand");
    public static final SoundType SOUL_SOIL = new SoundType("soul_soil");
    public static final SoundType WOOL = new SoundType("wool");
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType BONE_BLOCK = new SoundType("bone_block");

    private final SoundEvent breakSound, stepSound, placeSound, hitSound, fallSound;

    /**
     * The host's constructor takes volume, pitch and the five sound events directly; this one
     * builds all five from a name.
     */
    public SoundType(String name) {
        breakSound = sound(name, "break"); stepSound = sound(name, "step"); placeSound = sound(name, "place");
        hitSound = sound(name, "hit"); fallSound = sound(name, "fall");
    }
    private static SoundEvent sound(String name, String action) { return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("block." + name + "." + action)); }

    public float getVolume() { return 1.0F; }
    public float getPitch() { return 1.0F; }
    public SoundEvent getBreakSound() { return breakSound; }
    public SoundEvent getHitSound() { return hitSound; }
    public SoundEvent getFallSound() { return fallSound; }
}
