/*
 * Stand-in for the host's net.minecraft.advancements.AdvancementProgress: only the members the mod calls.
 */
package net.minecraft.advancements;

public class AdvancementProgress {
}
