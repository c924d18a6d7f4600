/*
 * Stand-in for the host's net.minecraft.world.entity.boss.enderdragon.EnderDragon: only the members the mod calls.
 */
package net.minecraft.world.entity.boss.enderdragon;

public class EnderDragon {
}
