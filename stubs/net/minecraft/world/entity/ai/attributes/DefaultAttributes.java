/*
 * Stand-in for the host's net.minecraft.world.entity.ai.attributes.DefaultAttributes: only the members the mod calls.
 */
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new ConcurrentHashMap<>();

    public static AttributeSupplier getSupplier(EntityType<?> type) {
        AttributeSupplier s = SUPPLIERS.get(type);
        return s != null ? s : Mob.createMobAttributes().build();
    }
    public static boolean hasSupplier(EntityType<?> type) { return SUPPLIERS.containsKey(type); }
    /** Where the loader puts the attributes of a mod's entity type (the attribute creation event). */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }
}
