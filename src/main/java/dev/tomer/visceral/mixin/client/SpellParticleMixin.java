/*
 * Extends the vanilla isCloseToScopingPlayer result for spell particles. When vanilla returns
 * false, the particle is also reported as close if it lies within 1.2 blocks of the camera while
 * the local player's eyes are low. The low-eyes answer is cached in static fields keyed by the
 * player object and its tickCount. Every spell particle checked in the same tick reuses that one
 * result.
 */
package dev.tomer.visceral.mixin.client;

import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.hit.Knockdowns;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SpellParticle;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hides spell particles right in front of the camera while the player's eyes
 * are low in first person: small, crawling, downed or prone.
 */
@Mixin(SpellParticle.class)
public abstract class SpellParticleMixin extends TextureSheetParticle {

    /**
     * Compared against squared distance, so the actual threshold is 1.2 × 1.2 = 1.44.
     */
    private static final double HIDE_WITHIN = 1.2D;

    protected SpellParticleMixin(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    @Inject(method = "isCloseToScopingPlayer", at = @At("RETURN"), cancellable = true)
    private void visceral$hideInFrontOfLowEyes(CallbackInfoReturnable<Boolean> cir) {
        // A true result from vanilla is kept as it is.
        if (cir.getReturnValueZ()) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || !visceral$lowEyes(mc, player)) {
            return;
        }

        // Hide the particle when it is within HIDE_WITHIN blocks of the camera.
        Vec3 eye = mc.gameRenderer.getMainCamera().getPosition();
        // Example: a particle 1 block away has a squared distance of 1.0, below 1.44, so it is
        // hidden; one 1.5 blocks away has 2.25 and stays.
        if (eye.distanceToSqr(x, y, z) < HIDE_WITHIN * HIDE_WITHIN) {
            cir.setReturnValue(true);
        }
    }

    /**
     * One answer per player and tick, so every particle does not repeat the
     * checks.
     */
    @Unique
    private static int visceral$lowTick = Integer.MIN_VALUE;
    @Unique
    private static boolean visceral$low;

    @Unique
    private static boolean visceral$lowEyes(Minecraft mc, LocalPlayer player) {
        // The cache is refreshed when the player object or its tickCount changes; the null
        // starting value of visceral$lowFor makes the first call always refresh.
        if (player != visceral$lowFor || player.tickCount != visceral$lowTick) {
            visceral$lowFor = player;
            visceral$lowTick = player.tickCount;
            // Third person never counts as low; in first person, a bounding box under 1 block
            // tall, vanilla visual crawling, a Knockdowns downed state or a Combat crawl each
            // counts.
            visceral$low = mc.options.getCameraType().isFirstPerson()
                && (player.getBbHeight() < 1.0F
                || player.isVisuallyCrawling()
                || Knockdowns.isDowned(player)
                || Combat.isCrawling(player));
        }
        return visceral$low;
    }

    /**
     * Holds only the player that the cached answer belongs to; it is read alongside
     * visceral$lowTick.
     */
    @Unique
    private static LocalPlayer visceral$lowFor;
}
