/*
 * Stand-in for the host's net.minecraft.core.registries.BuiltInRegistries: the registries that code fills, holding
 * what is registered by id; only those the mod names, and REGISTRY, which holds them all.
 */
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BuiltInRegistries {
    public static final Registry<Registry<?>> REGISTRY = new Registry<>(ResourceKey.createRegistryKey(Registry.ROOT));
    public static final Registry<Block> BLOCK = add(Registries.BLOCK);
    public static final Registry<Item> ITEM = add(Registries.ITEM);
    public static final Registry<EntityType<?>> ENTITY_TYPE = add(Registries.ENTITY_TYPE);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = add(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<SoundEvent> SOUND_EVENT = add(Registries.SOUND_EVENT);
    public static final Registry<MobEffect> MOB_EFFECT = add(Registries.MOB_EFFECT);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = add(Registries.CREATIVE_MODE_TAB);

    static {
        // The host's vanilla content is registered as soon as any registry is first read; Blocks brings in Items.
        for (String c : new String[] {"world.level.block.Blocks", "sounds.SoundEvents"}) {
            try { Class.forName("net.minecraft." + c, true, BuiltInRegistries.class.getClassLoader()); }
            catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
        }
    }

    private static <T> Registry<T> add(ResourceKey<Registry<T>> key) {
        Registry<T> r = new Registry<>(key);
        Registry.register(REGISTRY, key.location(), r);
        return r;
    }
}
