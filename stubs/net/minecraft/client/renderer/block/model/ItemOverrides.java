/*
 * Stand-in for the host's net.minecraft.client.renderer.block.model.ItemOverrides: only the members the mod calls.
 */
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class ItemOverrides {
    public static final ItemOverrides EMPTY = new ItemOverrides();

    public BakedModel resolve(BakedModel model, ItemStack stack, ClientLevel level, LivingEntity entity, int seed) { return model; }
}
