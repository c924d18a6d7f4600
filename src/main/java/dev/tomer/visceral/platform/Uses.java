/*
 * The answers an item or entity gives to a use, built in one place so the common code names them
 * the same way whatever the game version's factories are. The sided forms succeed on the client
 * and consume on the server, so only the client swings the arm.
 */
package dev.tomer.visceral.platform;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Results of using items and entities, and item cooldowns. */
public final class Uses {
  private Uses() {}

  public static InteractionResult sidedSuccess(boolean clientSide) {
    return InteractionResult.sidedSuccess(clientSide);
  }

  public static InteractionResultHolder<ItemStack> sidedSuccess(ItemStack stack, boolean clientSide) {
    return InteractionResultHolder.sidedSuccess(stack, clientSide);
  }

  public static InteractionResultHolder<ItemStack> success(ItemStack stack) {
    return InteractionResultHolder.success(stack);
  }

  public static InteractionResultHolder<ItemStack> consume(ItemStack stack) {
    return InteractionResultHolder.consume(stack);
  }

  public static InteractionResultHolder<ItemStack> pass(ItemStack stack) {
    return InteractionResultHolder.pass(stack);
  }

  public static InteractionResultHolder<ItemStack> fail(ItemStack stack) {
    return InteractionResultHolder.fail(stack);
  }

  /** Puts the stack's item on cooldown for the player, for this many ticks. */
  public static void cooldown(Player player, ItemStack stack, int ticks) {
    player.getCooldowns().addCooldown(stack.getItem(), ticks);
  }
}
