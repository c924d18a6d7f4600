/*
 * The Forge form of an effect shown by an item's icon. The shared behaviour (milk, tick hook,
 * extra attributes) lives in IconEffectBase; this class only draws the icon. Forge asks each
 * effect for its client extensions on the client alone, and the extension draws the supplier's
 * stack where the effect's sprite would go, both in the inventory list and on the HUD, so the
 * effect needs no sprite texture of its own.
 */
package dev.tomer.visceral.forge;

import dev.tomer.visceral.platform.IconEffectBase;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;

/**
 * An {@link IconEffectBase} that Forge draws with an item's icon in place of a sprite.
 */
final class ForgeIconEffect extends IconEffectBase {

    /** Asked each time the icon is drawn, so the item may be registered after the effect. */
    private final Supplier<ItemStack> icon;

    ForgeIconEffect(MobEffectCategory category, int color, Supplier<ItemStack> icon, boolean milkCures,
            @Nullable Consumer<LivingEntity> tick) {
        super(category, color, milkCures, tick);
        this.icon = icon;
    }

    @Override
    public void initializeClient(Consumer<IClientMobEffectExtensions> consumer) {
        consumer.accept(new IClientMobEffectExtensions() {
            @Override
            public boolean renderInventoryIcon(MobEffectInstance instance, EffectRenderingInventoryScreen<?> screen,
                    GuiGraphics graphics, int x, int y, int blitOffset) {
                // The 16-pixel item sits inside the 18-pixel sprite square that starts at x, y.
                graphics.renderItem(icon.get(), x + 1, y + 1);
                return true;
            }

            @Override
            public boolean renderGuiIcon(MobEffectInstance instance, Gui gui, GuiGraphics graphics, int x, int y,
                    float z, float alpha) {
                // The HUD box is 24 pixels wide with the 18-pixel sprite 3 in from its corner, so
                // the item goes 4 in.
                graphics.renderItem(icon.get(), x + 4, y + 4);
                return true;
            }
        });
    }
}
