/*
 * Changes the padding argument that the server passes to canReachRaw while it handles an entity
 * interaction, adding HitShapes.reachPastBox for living targets. Priority 500 is below the default
 * of 1000, so this mixin is applied before default-priority mixins on the same class.
 */
package dev.tomer.visceral.mixin;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.hit.HitShapes;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Lets a blow reach what it can see.
 *
 * <p>The server's reach check measures from the entity's box; a living target's parts may lie
 * past that box, so the padding is widened by {@link HitShapes#reachPastBox}.
 */
@Mixin(value = ServerGamePacketListenerImpl.class, priority = 500)
public abstract class ServerInteractReachMixin {

    @ModifyArg(method = "handleInteract", require = 0, index = 1,
            at = @At(value = "INVOKE", remap = false,
                    target = "Lnet/minecraft/server/level/ServerPlayer;canReachRaw(Lnet/minecraft/world/entity/Entity;D)Z"))
    private double visceral$partsReach(Entity target, double padding) {
        // Non-living targets keep the vanilla padding.
        if (!(target instanceof LivingEntity living)) return padding;
        try {
            return padding + HitShapes.reachPastBox(living);
        } catch (RuntimeException e) {
            // If reachPastBox throws, the warning goes through LogOnce and the reach check uses
            // the stock padding.
            LogOnce.warn("a blow's reach to a mob's parts", e);
            return padding;
        }
    }
}
