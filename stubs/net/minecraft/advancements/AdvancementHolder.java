/*
 * Stand-in for the host's net.minecraft.advancements.AdvancementHolder: only the members the mod calls.
 */
package net.minecraft.advancements;

public class AdvancementHolder {
}
