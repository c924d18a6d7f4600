/*
 * Redirects the first-person arm and sleeve textures to a statue texture through a shared static
 * field. A HEAD hook on renderHand stores the player being drawn, and the two ModifyArg hooks pass
 * each skin texture through visceral$statue together with that stored player. A RETURN hook then
 * clears the field. The texture hooks depend on the HEAD hook having run first, because they take
 * the player from the field and not from their own arguments.
 */
package dev.tomer.visceral.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.client.StatueTextures;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Swaps the first-person arm and sleeve textures for the statue texture that
 * {@link StatueTextures#forBody} picks for the player.
 *
 * <p>If that lookup fails, the arm keeps its real texture and the failure is
 * logged once.
 */
@Mixin(PlayerRenderer.class)
public abstract class PlayerRendererStatueMixin {

    private static final String HAND = "renderHand";

    /**
     * The player the current {@code renderHand} call is drawing, or null
     * outside of it.
     */
    private static AbstractClientPlayer visceral$handOf;

    /**
     * Must run before either ModifyArg hook, because those read the player from visceral$handOf.
     */
    @Inject(method = HAND, at = @At("HEAD"), require = 0)
    private void visceral$handStarts(
        PoseStack poseStack, MultiBufferSource buffers, int light,
        AbstractClientPlayer player, ModelPart arm, ModelPart sleeve,
        CallbackInfo ci
    ) {
        visceral$handOf = player;
    }

    /**
     * Resets the field on every normal return, so lookups made outside renderHand see null rather
     * than the last player drawn.
     */
    @Inject(method = HAND, at = @At("RETURN"), require = 0)
    private void visceral$handEnds(
        PoseStack poseStack, MultiBufferSource buffers, int light,
        AbstractClientPlayer player, ModelPart arm, ModelPart sleeve,
        CallbackInfo ci
    ) {
        visceral$handOf = null;
    }

    /**
     * Vanilla looks up the arm's render type with entitySolid; index 0 is the skin texture passed
     * to that call.
     */
    @ModifyArg(
        method = HAND,
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/RenderType;entitySolid(Lnet/minecraft/resources/ResourceLocation;)Lnet/minecraft/client/renderer/RenderType;"),
        index = 0,
        require = 0
    )
    private ResourceLocation visceral$statueArm(ResourceLocation skin) {
        return visceral$statue(skin);
    }

    /**
     * The sleeve is drawn through entityTranslucent, so it gets the same swap as the arm.
     */
    @ModifyArg(
        method = HAND,
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/RenderType;entityTranslucent(Lnet/minecraft/resources/ResourceLocation;)Lnet/minecraft/client/renderer/RenderType;"),
        index = 0,
        require = 0
    )
    private ResourceLocation visceral$statueSleeve(ResourceLocation skin) {
        return visceral$statue(skin);
    }

    /**
     * Catching LinkageError as well as RuntimeException covers StatueTextures failing to load or
     * link, and not just forBody throwing.
     */
    private static ResourceLocation visceral$statue(ResourceLocation skin) {
        try {
            return StatueTextures.forBody(visceral$handOf, skin);
        } catch (RuntimeException | LinkageError e) {
            LogOnce.warn("one's own arm as a statue", e);
            return skin;
        }
    }
}
