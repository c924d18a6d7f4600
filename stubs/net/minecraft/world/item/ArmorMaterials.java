/*
 * Stand-in for the host's net.minecraft.world.item.ArmorMaterials: the vanilla armour materials, with the host's numbers.
 */
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public class ArmorMaterials {
    public static final Holder<ArmorMaterial> LEATHER = register("leather", 1, 2, 3, 1, 15, SoundEvents.ARMOR_EQUIP_LEATHER, 0, true);
    public static final Holder<ArmorMaterial> CHAIN = register("chainmail", 1, 4, 5, 2, 12, SoundEvents.ARMOR_EQUIP_CHAIN, 0, false);
    public static final Holder<ArmorMaterial> IRON = register("iron", 2, 5, 6, 2, 9, SoundEvents.ARMOR_EQUIP_IRON, 0, false);
    public static final Holder<ArmorMaterial> GOLD = register("gold", 1, 3, 5, 2, 25, SoundEvents.ARMOR_EQUIP_GOLD, 0, false);
    public static final Holder<ArmorMaterial> DIAMOND = register("diamond", 3, 6, 8, 3, 10, SoundEvents.ARMOR_EQUIP_DIAMOND, 2, false);
    public static final Holder<ArmorMaterial> TURTLE = register("turtle", 2, 5, 6, 2, 9, SoundEvents.ARMOR_EQUIP_TURTLE, 0, false);
    public static final Holder<ArmorMaterial> NETHERITE = register("netherite", 3, 6, 8, 3, 15, SoundEvents.ARMOR_EQUIP_NETHERITE, 3, false);

    private static Holder<ArmorMaterial> register(String name, int boots, int legs, int chest, int helmet, int enchantment, Holder<SoundEvent> sound, float toughness, boolean dyed) {
        // BODY is chest times two plus one here, so iron gets 6*2+1 = 13, whereas the host's iron
        // horse armour has 5.
        Map<ArmorItem.Type, Integer> defense = Map.of(ArmorItem.Type.BOOTS, boots, ArmorItem.Type.LEGGINGS, legs, ArmorItem.Type.CHESTPLATE, chest, ArmorItem.Type.HELMET, helmet, ArmorItem.Type.BODY, chest * 2 + 1);
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        List<ArmorMaterial.Layer> layers = dyed ? List.of(new ArmorMaterial.Layer(id, "", true), new ArmorMaterial.Layer(id, "_overlay", false)) : List.of(new ArmorMaterial.Layer(id));
        return Holder.direct(new ArmorMaterial(defense, enchantment, sound, layers, toughness, name.equals("netherite") ? 0.1F : 0.0F));
    }
}
