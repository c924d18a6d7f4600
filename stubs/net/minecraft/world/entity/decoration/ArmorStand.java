/*
 * Stand-in for the host's net.minecraft.world.entity.decoration.ArmorStand: only the members the mod calls.
 */
package net.minecraft.world.entity.decoration;

public class ArmorStand {
}
