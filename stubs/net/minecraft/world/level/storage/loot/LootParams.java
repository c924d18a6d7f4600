/*
 * Stand-in for the host's net.minecraft.world.level.storage.loot.LootParams: only the members the mod calls.
 */
package net.minecraft.world.level.storage.loot;

public class LootParams {
}
