/*
 * Rewrites the onGround argument at the start of the server player's fall-damage check, so all of
 * vanilla doCheckFallDamage works on DownedFalls.onMove's answer.
 */
package dev.tomer.visceral.mixin;

import dev.tomer.visceral.hit.DownedFalls;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Decides where a downed body lands.
 *
 * <p>The {@code onGround} flag handed to {@code doCheckFallDamage} is replaced by what
 * {@link DownedFalls} reports for this player.
 */
@Mixin(ServerPlayer.class)
public abstract class ServerPlayerMixin {

    /**
     * No ordinal is given, so Mixin picks the parameter by its type. The boolean must therefore be
     * the method's only boolean parameter.
     */
    @ModifyVariable(method = "doCheckFallDamage", argsOnly = true, at = @At("HEAD"))
    private boolean visceral$downedLands(boolean onGround) {
        return DownedFalls.onMove((ServerPlayer) (Object) this, onGround);
    }
}
