/*
 * Stand-in for the host's net.minecraft.world.entity.monster.warden.Warden: only the members the mod calls.
 */
package net.minecraft.world.entity.monster.warden;

public class Warden {
}
