/*
 * At the HEAD of Epic Fight's trail particle render (the game's Particle.render, m_5744_), the
 * particle itself goes to CrawlSwings.hidesTrail, and the render is cancelled when its owner is a
 * body drawn crawling. The target is named by string, so Epic Fight's classes are never pulled in.
 */
package dev.tomer.visceral.mixin.epicfight;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.client.CrawlSwings;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps Epic Fight's weapon trails off bodies drawn crawling. Without Epic Fight the target is
 * missing and nothing is applied.
 */
@Pseudo
@Mixin(targets = "yesman.epicfight.client.particle.TrailParticle", remap = false)
public abstract class EfTrailMixin {

    @Inject(method = "m_5744_(Lcom/mojang/blaze3d/vertex/VertexConsumer;Lnet/minecraft/client/Camera;F)V",
            at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void visceral$noTrailOnCrawler(VertexConsumer buffer, Camera camera, float partialTick, CallbackInfo ci) {
        if (CrawlSwings.hidesTrail(this)) ci.cancel();
    }
}
