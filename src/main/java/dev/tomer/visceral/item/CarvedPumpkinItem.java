/*
 * Adds tooltip text and enderman masking to the carved pumpkin block item, and offers two static
 * readers over the stack's components. lit checks the stored block state, and carving rebuilds a
 * CarvingMask from the block-entity data. Both return a default rather than failing when that data
 * is absent.
 */
package dev.tomer.visceral.item;

import dev.tomer.visceral.block.CarvedPumpkinBlock;
import dev.tomer.visceral.block.CarvingMask;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;

/**
 * Item form of the hand-carved pumpkin. The carving and the lit state
 * travel with the stack, so what you carved is what you wear.
 */
public class CarvedPumpkinItem extends BlockItem {
    public CarvedPumpkinItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The tooltip key switches on lit, so the description follows the block state stored on
        // the stack.
        tooltip.add(Component.translatable(lit(stack)
                        ? "block.visceral.hand_carved_pumpkin.desc_lit"
                        : "block.visceral.hand_carved_pumpkin.desc")
                .withStyle(ChatFormatting.GRAY));
    }

    /**
     * Like a carved pumpkin, it blocks an enderman's gaze - with or
     * without a carving on it.
     */
    @Override
    public boolean isEnderMask(ItemStack stack, Player player, EnderMan enderman) {
        // Always true, whatever the stack's carving or lit state.
        return true;
    }

    /** Whether the stack carries a lit block state. */
    public static boolean lit(ItemStack stack) {
        BlockItemStateProperties states = stack.get(DataComponents.BLOCK_STATE);
        // False when the stack has no BLOCK_STATE component, or when LIT is absent or not true;
        // Boolean.TRUE.equals also covers a null value.
        return states != null && Boolean.TRUE.equals(states.get(CarvedPumpkinBlock.LIT));
    }

    /** Carving stored on the item, or null if it has none. */
    @Nullable public static CarvingMask carving(ItemStack stack) {
        CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        CompoundTag be = data == null ? null : data.getUnsafe();
        // Null when there is no block-entity data or it has no "Carving" key; otherwise the byte
        // array under that key goes to CarvingMask.fromBytes.
        return be != null && be.contains("Carving") ? CarvingMask.fromBytes(be.getByteArray("Carving")) : null;
    }
}
