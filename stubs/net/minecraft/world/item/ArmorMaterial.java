/*
 * Stand-in for the host's net.minecraft.world.item.ArmorMaterial: what armour is made of, only the members the mod calls.
 */
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public record ArmorMaterial(Map<ArmorItem.Type, Integer> defense, int enchantmentValue, Holder<SoundEvent> equipSound, List<Layer> layers, float toughness, float knockbackResistance) {
    public int getDefense(ArmorItem.Type type) { return defense.getOrDefault(type, 0); }

    /** One texture layer of the armour, and whether dye tints it. */
    public record Layer(ResourceLocation assetName, String suffix, boolean dyeable) {
        public Layer(ResourceLocation assetName) { this(assetName, "", false); }
        public ResourceLocation texture(boolean innerModel) {
            return assetName.withPath(p -> "textures/models/armor/" + p + "_layer_" + (innerModel ? 2 : 1) + suffix + ".png");
        }
    }
}
