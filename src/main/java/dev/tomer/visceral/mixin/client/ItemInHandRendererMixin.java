/*
 * Hooks two parts of the held-item renderer. After every renderItem call, the same arguments go to
 * ShieldDraw.afterDraw. In tick, the 0.4 and -0.4 step limits are swapped for GiantHands.equipStep
 * of that limit and the player's own scale. The two tick hooks differ only in which sign of
 * constant they match.
 */
package dev.tomer.visceral.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.client.GiantHands;
import dev.tomer.visceral.client.ShieldDraw;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Slows the hands through {@link GiantHands#equipStep} and draws shield marks after each held item.
 */
@Mixin(ItemInHandRenderer.class)
public abstract class ItemInHandRendererMixin {

    /** Hands every drawn held item to {@link ShieldDraw}. */
    @Inject(method = "renderItem", at = @At("RETURN"))
    private void visceral$shieldMarks(LivingEntity entity, ItemStack stack, ItemDisplayContext ctx,
            boolean leftHand, PoseStack pose, MultiBufferSource buffers, int light, CallbackInfo ci) {
        // Runs at RETURN, after vanilla has drawn the item, with the same pose stack, buffers and
        // light it was given.
        ShieldDraw.afterDraw(entity, stack, ctx, leftHand, pose, buffers, light);
    }

    /*
     * The equip steps for raising and lowering the held item, scaled by the player's own size.
     */
    @ModifyConstant(method = "tick", constant = @Constant(floatValue = 0.4f), require = 0)
    private float visceral$heavyEquip(float vanilla) {
        return GiantHands.equipStep(vanilla,
                GiantHands.ownScale());
    }

    /**
     * ModifyConstant matches the exact value, so the negative step needs its own hook. Here
     * equipStep is handed -0.4 with its sign kept.
     */
    @ModifyConstant(method = "tick", constant = @Constant(floatValue = -0.4f), require = 0)
    private float visceral$heavyEquipDown(float vanilla) {
        return GiantHands.equipStep(vanilla,
                GiantHands.ownScale());
    }
}
