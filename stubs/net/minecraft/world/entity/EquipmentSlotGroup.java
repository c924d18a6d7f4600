/*
 * Stand-in for the host's net.minecraft.world.entity.EquipmentSlotGroup: only the members the mod calls.
 */
package net.minecraft.world.entity;

public enum EquipmentSlotGroup {
    ANY, MAINHAND, OFFHAND, HAND, FEET, LEGS, CHEST, HEAD, ARMOR, BODY;
}
