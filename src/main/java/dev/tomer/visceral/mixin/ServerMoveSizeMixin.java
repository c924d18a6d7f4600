/*
 * Swaps the two float limits 100 and 300 inside handleMovePlayer for values scaled by
 * SizeMath.moveSlack of the player's scale. The player is read through the shadowed field, so it
 * is the one this listener handles packets for. Any failure logs and keeps the stock limit.
 */
package dev.tomer.visceral.mixin;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.size.BodySize;
import dev.tomer.visceral.size.SizeMath;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * The server's half of walking as a giant: the speed check.
 *
 * <p>The movement limits in {@code handleMovePlayer} are plain constants, so for a player
 * larger than normal they are scaled by {@link SizeMath#moveSlack}; otherwise they stay as they are.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerMoveSizeMixin {

    @ModifyConstant(method = "handleMovePlayer", require = 0,
            constant = { @Constant(floatValue = 100.0F), @Constant(floatValue = 300.0F) })
    private float visceral$giantStride(float most) {
        try {
            // BodySize.anyone(false) is checked first, so scale is not asked for when it reports
            // no one. Example: with most = 100, s = 2.0 and moveSlack(2.0) giving 4, the limit
            // becomes 400.
            double s = BodySize.anyone(false) ? BodySize.scale(player) : 1.0;
            return s > 1.0 ? (float) (most * SizeMath.moveSlack(s)) : most;
        } catch (RuntimeException e) {
            LogOnce.warn("a giant player's stride", e);
            return most;
        }
    }

    @Shadow public ServerPlayer player;
}
