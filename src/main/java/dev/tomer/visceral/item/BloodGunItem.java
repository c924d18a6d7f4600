/*
 * Drives the blood gun through client hooks. A sneaking right-click opens its screen, while a
 * plain right-click fires an initial burst and starts a use that lasts until released. onUseTick
 * then fires a held pulse every HOSE_EVERY ticks after the first; the server only starts and
 * tracks the use.
 */
package dev.tomer.visceral.item;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.Uses;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * Holding right-click sprays blood, one pulse every {@link #HOSE_EVERY}
 * ticks, with a burst on the initial press so it feels instant.
 * Shift-right-click opens the blood gun screen.
 */
public final class BloodGunItem extends Item {

    /** Ticks between bursts while held. */
    public static final int HOSE_EVERY = 2;

    public BloodGunItem(Item.Properties props) { super(props); }

    @Override
    public InteractionResultHolder<ItemStack> use(Level world, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (world.isClientSide()) {
            if (player.isShiftKeyDown()) {
                VisceralHooks.client().openBloodGun();
                // Returns without startUsingItem, so opening the screen starts no hold and no
                // pulses.
                return Uses.success(stack);
            }
            VisceralHooks.client().onBloodGun(player);
        } else if (player.isShiftKeyDown()) {
            return Uses.success(stack);
        }
        player.startUsingItem(hand);
        return Uses.consume(stack);
    }

    @Override
    public void onUseTick(Level world, LivingEntity user, ItemStack stack, int remaining) {
        if (!world.isClientSide() || !(user instanceof Player player)) return;
        // Sneaking in the middle of a hold pauses the pulses without ending the use.
        if (player.isShiftKeyDown()) return;
        // Elapsed counts up from 0: with HOSE_EVERY at 2, remaining 71998 gives elapsed 2 and a
        // pulse, while 71999 gives 1 and none.
        int elapsed = getUseDuration(stack, user) - remaining;
        // The first tick is skipped: use() already fired the initial burst.
        if (elapsed % HOSE_EVERY == 0 && getUseDuration(stack, user) != remaining) {
            VisceralHooks.client().onBloodGunHeld(player);
        }
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // 72000 ticks is an hour at 20 ticks per second, so in practice the use ends only on
        // release.
        return 72_000;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.NONE;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> out, TooltipFlag flag) {
        out.add(Component.translatable("item.visceral.blood_gun.desc")
                .withStyle(ChatFormatting.GRAY));
    }
}
