/*
 * Stand-in for the host's net.minecraftforge.items.wrapper.EntityEquipmentInvWrapper: a living
 * entity's equipment slots of one kind (hands, or armour) as item slots.
 */
package net.minecraftforge.items.wrapper;

import java.util.List;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;

public class EntityEquipmentInvWrapper implements IItemHandlerModifiable {
    protected final LivingEntity entity;
    protected final List<EquipmentSlot> slots;

    public EntityEquipmentInvWrapper(LivingEntity entity, List<EquipmentSlot> slots) {
        this.entity = entity;
        this.slots = slots;
    }

    @Override
    public int getSlots() { return slots.size(); }
    @Override
    public ItemStack getStackInSlot(int slot) { return entity.getItemBySlot(slots.get(slot)); }
    @Override
    public void setStackInSlot(int slot, ItemStack stack) { entity.setItemSlot(slots.get(slot), stack); }
}
