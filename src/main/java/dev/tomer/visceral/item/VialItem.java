/*
 * Makes splash vials: use() checks retirement and the global switch, then throws a ThrownVial
 * carrying this stack and takes one from the stack outside creative. The name and tooltip reuse
 * the syringe translation keys for the same liquid, so both items read alike.
 */
package dev.tomer.visceral.item;

import dev.tomer.visceral.chem.Liquid;
import dev.tomer.visceral.chem.SyringeSwitch;
import dev.tomer.visceral.platform.Uses;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A glass vial of a {@link Liquid} that is thrown like a splash potion and bursts where it lands.
 */
public final class VialItem extends Item {
    public final Liquid liquid;

    public VialItem(Liquid liquid, Properties props) {
        super(props);
        this.liquid = liquid;
    }

    @Override
    public Component getName(ItemStack stack) {
        // Wraps the syringe's name for this liquid in the splash vial name pattern.
        return Component.translatable("item.visceral.splash_vial",
                Component.translatable("item.visceral.syringe_" + liquid.id));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        if (Experimental.is(liquid)) tooltip.add(Experimental.line());
        if (liquid.lethal()) {
            tooltip.add(Component.translatable("item.visceral.syringe.lethal").withStyle(ChatFormatting.RED));
        }
        tooltip.add(Component.translatable("item.visceral.syringe_" + liquid.id + ".desc").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable(liquid.worksOnCorpses
                ? "item.visceral.syringe.corpse_yes" : "item.visceral.syringe.corpse_no").withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("item.visceral.splash_vial.desc").withStyle(ChatFormatting.DARK_GRAY));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // Retired vials are turned into empty syringes through SyringeItem.emptied, not thrown.
        if (liquid.retired()) {
            return Uses.sidedSuccess(SyringeItem.emptied(player, hand), level.isClientSide());
        }
        if (!SyringeSwitch.on()) {
            if (!level.isClientSide()) {
                player.displayClientMessage(Component.translatable("visceral.chem.refused.off"), true);
            }
            return Uses.fail(stack);
        }

        // Played on both sides, with no excluded player; the random float in 0 to 1 gives a pitch
        // between 0.4/1.2, about 0.33, and 0.4/0.8, which is 0.5.
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.SPLASH_POTION_THROW, SoundSource.PLAYERS, 0.5F, 0.4F / (level.getRandom().nextFloat() * 0.4F + 0.8F));

        if (!level.isClientSide()) {
            ThrownVial vial = new ThrownVial(level, player);
            // The projectile is given the stack before it shrinks, so it still carries this vial's
            // item.
            vial.setItem(stack);
            // Aimed 20 degrees above the player's view, at speed 0.5 with a spread of 1.0.
            vial.shootFromRotation(player, player.getXRot(), player.getYRot(), -20.0F, 0.5F, 1.0F);
            level.addFreshEntity(vial);
        }

        player.awardStat(Stats.ITEM_USED.get(this));
        // In creative the vial is thrown without being used up.
        if (!player.getAbilities().instabuild) stack.shrink(1);
        return Uses.sidedSuccess(stack, level.isClientSide());
    }
}
