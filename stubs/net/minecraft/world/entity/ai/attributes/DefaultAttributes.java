/*
 * Stand-in for the host's net.minecraft.world.entity.ai.attributes.DefaultAttributes: only the members the mod calls.
 */
package net.minecraft.world.entity.ai.attributes;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;

public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new ConcurrentHashMap<>();

    static {
        SUPPLIERS.put(EntityType.PLAYER, Player.createAttributes().build());
        AttributeSupplier zombie = Zombie.createAttributes().build(), other = Monster.createMonsterAttributes().build();
        for (EntityType<?> type : List.of(EntityType.ZOMBIE, EntityType.HUSK, EntityType.DROWNED, EntityType.ZOMBIE_VILLAGER, EntityType.ZOMBIFIED_PIGLIN)) SUPPLIERS.put(type, zombie);
        // Every listed type shares one generic monster supplier here, while Minecraft gives most
        // of these types their own values.
        for (EntityType<?> type : List.of(EntityType.COW, EntityType.CREEPER, EntityType.DONKEY, EntityType.ENDERMAN, EntityType.EVOKER, EntityType.GIANT, EntityType.HOGLIN,
                EntityType.HORSE, EntityType.ILLUSIONER, EntityType.IRON_GOLEM, EntityType.LLAMA, EntityType.MULE, EntityType.PIG, EntityType.PIGLIN, EntityType.PIGLIN_BRUTE,
                EntityType.PILLAGER, EntityType.SHEEP, EntityType.SKELETON, EntityType.SKELETON_HORSE, EntityType.SPIDER, EntityType.STRAY, EntityType.TRADER_LLAMA,
                EntityType.VILLAGER, EntityType.VINDICATOR, EntityType.WANDERING_TRADER, EntityType.WITCH, EntityType.WITHER_SKELETON, EntityType.WOLF, EntityType.ZOGLIN,
                EntityType.ZOMBIE_HORSE)) SUPPLIERS.put(type, other);
    }

    public static AttributeSupplier getSupplier(EntityType<?> type) {
        AttributeSupplier s = SUPPLIERS.get(type);
        return s != null ? s : Mob.createMobAttributes().build();
    }
    public static boolean hasSupplier(EntityType<?> type) { return SUPPLIERS.containsKey(type); }
    /** Where the loader puts the attributes of a mod's entity type (the attribute creation event). */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }
}
