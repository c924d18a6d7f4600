/*
 * Checks each of the server player list's three system broadcast paths at its start and cancels
 * the whole send when Dying.toldAlready accepts the message, so no player receives it. The three
 * handlers share no state; all the deciding is done in Dying. With require = 0, a handler whose
 * target method is not found is skipped and the load goes on.
 */
package dev.tomer.visceral.mixin;

import dev.tomer.visceral.hit.Dying;

import net.minecraft.network.chat.Component;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Silences system broadcasts that {@link Dying} reports as already told.
 *
 * <p>Overlay messages are never swallowed; chat lines to everyone, to a team or to everyone
 * outside a team are dropped when the same message was already broadcast.
 */
@Mixin(PlayerList.class)
public abstract class PlayerListMixin {

    @Inject(method = "broadcastSystemMessage(Lnet/minecraft/network/chat/Component;Z)V", at = @At("HEAD"),
            cancellable = true, require = 0)
    private void visceral$toldAlready(Component message, boolean overlay, CallbackInfo ci) {
        // The overlay test comes first, so Dying.toldAlready is never called for overlay text.
        if (!overlay && Dying.toldAlready(message)) ci.cancel();
    }

    @Inject(method = "broadcastSystemToTeam", at = @At("HEAD"), cancellable = true, require = 0)
    private void visceral$toldTeamAlready(Player except, Component message, CallbackInfo ci) {
        if (Dying.toldAlready(message)) ci.cancel();
    }

    @Inject(method = "broadcastSystemToAllExceptTeam", at = @At("HEAD"), cancellable = true, require = 0)
    private void visceral$toldOthersAlready(Player except, Component message, CallbackInfo ci) {
        if (Dying.toldAlready(message)) ci.cancel();
    }
}
