/*
 * Stand-in for the host's net.minecraft.world.item.SwordItem: only the members the mod calls.
 */
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.component.ItemAttributeModifiers;

public class SwordItem extends TieredItem {
    public SwordItem(Tier tier, Properties properties) { super(tier, properties); }

    /** The main-hand damage and speed a sword of this tier adds to its wielder's base values. */
    public static ItemAttributeModifiers createAttributes(Tier tier, int damage, float speed) {
        return ItemAttributeModifiers.builder()
            .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(BASE_ATTACK_DAMAGE_ID, damage + tier.getAttackDamageBonus(), AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
            .add(Attributes.ATTACK_SPEED, new AttributeModifier(BASE_ATTACK_SPEED_ID, speed, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
            .build();
    }
}
