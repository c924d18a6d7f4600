/*
 * Ammo item that makes launchers fire a SleepDart, with the dart flag choosing between the dart
 * and arrow entity types. It never counts as infinite, so each shot uses up an item, and its
 * tooltip adds one gray description line.
 */
package dev.tomer.visceral.sleep;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Sleep dart and sleep arrow ammo: fires a {@link SleepDart} and is never
 * infinite.
 */
public final class SleepAmmoItem extends ArrowItem {

    /**
     * Fixed at construction: true fires the dart entity type, false the arrow type.
     */
    private final boolean dart;

    public SleepAmmoItem(Properties properties, boolean dart) {
        super(properties);
        this.dart = dart;
    }

    @Override
    public AbstractArrow createArrow(Level level, ItemStack ammo, LivingEntity shooter, @Nullable ItemStack bow) {
        // One SleepDart class serves both items; only the registered entity type passed in
        // differs.
        return new SleepDart(dart ? SleepRegistry.DART_ENTITY.get() : SleepRegistry.ARROW_ENTITY.get(),
                shooter, level, bow);
    }

    @Override
    public boolean isInfinite(ItemStack ammo, ItemStack bow, LivingEntity shooter) {
        // Always false, so no bow enchantment spares this ammo.
        return false;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        // The key is the item's description id plus ".desc", so each variant needs its own
        // translation entry.
        lines.add(Component.translatable(getDescriptionId() + ".desc").withStyle(ChatFormatting.GRAY));
    }
}
