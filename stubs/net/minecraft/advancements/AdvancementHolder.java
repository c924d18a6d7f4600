/*
 * Stand-in for the host's net.minecraft.advancements.AdvancementHolder: only the members the mod calls.
 */
package net.minecraft.advancements;

import java.util.List;
import net.minecraft.resources.ResourceLocation;

public record AdvancementHolder(ResourceLocation id, List<String> criteria) {
}
