/*
 * Stand-in for the host's net.minecraft.tags.EntityTypeTags: the tags the mod names. Their members come from the packs' tag data, the game's own in stubs/data among them.
 */
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

public class EntityTypeTags {
    public static final TagKey<EntityType<?>> ARTHROPOD = create("arthropod");
    public static final TagKey<EntityType<?>> UNDEAD = create("undead");

    private static TagKey<EntityType<?>> create(String name) { return TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name)); }
}
