/*
 * The sand spear as an item. Using it draws it back like a trident, which the client shows as the
 * throwing pose; letting go throws it through SandKit.throwSpear, with the ticks it was drawn
 * deciding the speed. A stack that SandKit.keeps refuses on the server can't be drawn.
 */
package dev.tomer.visceral.item;

import dev.tomer.visceral.chem.SandKit;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * A spear of sand: held back, then thrown.
 */
public final class SandSpearItem extends Item {

    public SandSpearItem(Item.Properties props) { super(props.stacksTo(1)); }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the formed spear in the main hand draws; on the server keeps lets go of any other.
        if (hand != InteractionHand.MAIN_HAND || !level.isClientSide() && !SandKit.keeps(player, stack))
            return InteractionResultHolder.fail(stack);
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int timeLeft) {
        if (user instanceof ServerPlayer p) SandKit.throwSpear(p, getUseDuration(stack, user) - timeLeft);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) { return 72000; }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.SPEAR; }
}
