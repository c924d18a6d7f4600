/*
 * Multiplies the yaw and pitch deltas at the start of Entity.turn by one factor from share(). That
 * factor is 1.0 unless the entity is the local player and BodySize.anyone(true) holds.
 */
package dev.tomer.visceral.mixin.client;

import dev.tomer.visceral.size.BodySize;
import dev.tomer.visceral.size.SizeMath;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Damps the local player's turning by body size.
 *
 * <p>Both inputs of {@link Entity#turn} are multiplied by {@link SizeMath#turnShare} of the
 * local player's scale; every other entity turns as usual.
 */
@Mixin(Entity.class)
public abstract class EntityTurnSizeMixin {

    /** yaw */
    @ModifyVariable(method = "turn", at = @At("HEAD"), ordinal = 0, argsOnly = true, require = 0)
    private double visceral$heavyYaw(double yRot) {
        return yRot * share();
    }

    /** pitch */
    @ModifyVariable(method = "turn", at = @At("HEAD"), ordinal = 1, argsOnly = true, require = 0)
    private double visceral$heavyPitch(double xRot) {
        return xRot * share();
    }

    /**
     * Worked out anew for yaw and again for pitch from the same scale, so the two stay in
     * proportion. Example: if turnShare gave 0.5, a delta of 10 yaw and 4 pitch would turn as 5
     * and 2.
     */
    private double share() {
        Entity self = (Entity) (Object) this;
        if (!(self instanceof LocalPlayer p) || !BodySize.anyone(true)) return 1.0;
        return SizeMath.turnShare(BodySize.scale(p));
    }
}
