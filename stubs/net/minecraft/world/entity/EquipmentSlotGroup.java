/*
 * Stand-in for the host's net.minecraft.world.entity.EquipmentSlotGroup: only the members the mod calls.
 */
package net.minecraft.world.entity;

public enum EquipmentSlotGroup {
    MAINHAND(EquipmentSlot.MAINHAND), CHEST(EquipmentSlot.CHEST);

    private final EquipmentSlot slot;

    EquipmentSlotGroup(EquipmentSlot slot) { this.slot = slot; }
    public boolean test(EquipmentSlot slot) { return this.slot == slot; }
}
