/*
 * Stand-in for the host's net.minecraft.world.item.AnimalArmorItem: armour for a horse or a wolf, only the members the mod calls.
 */
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class AnimalArmorItem extends ArmorItem {
    private final BodyType bodyType;
    private final ResourceLocation texture;

    public AnimalArmorItem(Holder<ArmorMaterial> material, BodyType bodyType, Properties properties) {
        super(material, Type.BODY, properties);
        this.bodyType = bodyType;
        this.texture = material.value().layers().get(0).assetName().withPath(p -> "textures/entity/horse/armor/horse_armor_" + p + ".png");
    }
    public BodyType getBodyType() { return bodyType; }
    public ResourceLocation getTexture() { return texture; }

    public enum BodyType { EQUESTRIAN, CANINE }
}
