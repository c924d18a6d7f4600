/*
 * Brackets the bone render of GeckoLib's entity renderer: just before actuallyRender hands the
 * model's bones to GeoRenderer's own actuallyRender, a living entity's model goes to
 * GeoHooks.beforeBones with the pose stack in the entity's frame; just after, GeoHooks.afterBones
 * closes that entity's frame. The target is named only as a string, and @Pseudo with require = 0
 * means nothing is applied when GeckoLib is absent.
 */
package dev.tomer.visceral.mixin.geckolib;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.compat.geckolib.GeoHooks;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.cache.object.BakedGeoModel;

/** GeckoLib mobs draw their bones through their own renderer; the posing rides that draw. */
@Pseudo
@Mixin(targets = "software.bernie.geckolib.renderer.GeoEntityRenderer", remap = false)
public abstract class GeoBoneRenderMixin {

    /** GeoEntityRenderer's override, its animatable erased to Entity. */
    private static final String ACTUALLY_RENDER = "actuallyRender(Lcom/mojang/blaze3d/vertex/PoseStack;"
            + "Lnet/minecraft/world/entity/Entity;Lsoftware/bernie/geckolib/cache/object/BakedGeoModel;"
            + "Lnet/minecraft/client/renderer/RenderType;Lnet/minecraft/client/renderer/MultiBufferSource;"
            + "Lcom/mojang/blaze3d/vertex/VertexConsumer;ZFIII)V";
    /** The call into GeoRenderer's own actuallyRender, which renders the top-level bones. */
    private static final String BONES = "Lsoftware/bernie/geckolib/renderer/GeoRenderer;actuallyRender("
            + "Lcom/mojang/blaze3d/vertex/PoseStack;Lsoftware/bernie/geckolib/animatable/GeoAnimatable;"
            + "Lsoftware/bernie/geckolib/cache/object/BakedGeoModel;Lnet/minecraft/client/renderer/RenderType;"
            + "Lnet/minecraft/client/renderer/MultiBufferSource;Lcom/mojang/blaze3d/vertex/VertexConsumer;ZFIII)V";

    @Inject(method = ACTUALLY_RENDER, at = @At(value = "INVOKE", target = BONES), require = 0, remap = false)
    private void visceral$beforeBones(PoseStack poseStack, Entity animatable, BakedGeoModel model,
            RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
            float partialTick, int light, int overlay, int colour, CallbackInfo ci) {
        try {
            if (animatable instanceof LivingEntity living) GeoHooks.beforeBones(living, model, poseStack, isReRender);
        } catch (RuntimeException e) {
            // A failing pose is logged once and swallowed, so the bones still draw.
            LogOnce.warn("posing a GeckoLib model", e);
        }
    }

    @Inject(method = ACTUALLY_RENDER, at = @At(value = "INVOKE", target = BONES, shift = At.Shift.AFTER),
            require = 0, remap = false)
    private void visceral$afterBones(PoseStack poseStack, Entity animatable, BakedGeoModel model,
            RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
            float partialTick, int light, int overlay, int colour, CallbackInfo ci) {
        try {
            GeoHooks.afterBones(animatable);
        } catch (RuntimeException e) {
            LogOnce.warn("ending a GeckoLib model's frame", e);
        }
    }
}
