/*
 * Stand-in for the Create mod's com.simibubi.create.content.kinetics.deployer.DeployerBlockEntity:
 * only the members the mod calls. A deployer saves its mode and the item it holds; the stand-in has
 * no fake player of its own, so getPlayer gives null and the held item is read from the save.
 */
package com.simibubi.create.content.kinetics.deployer;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class DeployerBlockEntity extends KineticBlockEntity {
    public enum Mode { PUNCH, USE }

    protected Mode mode = Mode.USE;
    protected ItemStack heldItem = ItemStack.EMPTY;

    public DeployerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    public Player getPlayer() { return null; }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putString("Mode", mode.name());
        if (!heldItem.isEmpty()) tag.put("HeldItem", heldItem.save(registries));
    }
}
