/*
 * Getters for private LivingEntity fields: the last player who hurt it (which may be null), the
 * last hurt amount, the client's interpolation target with its remaining steps, and the dead flag.
 */
package dev.tomer.visceral.mixin;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntity.class)
public interface LivingEntityAccessor {

    @Accessor("lastHurtByPlayer")
    @Nullable
    Player visceral$lastHurtByPlayer();

    @Accessor("lastHurt")
    float visceral$lastHurt();

    @Accessor("lerpSteps")
    int visceral$lerpSteps();

    @Accessor("lerpX")
    double visceral$lerpX();

    @Accessor("lerpY")
    double visceral$lerpY();

    @Accessor("lerpZ")
    double visceral$lerpZ();

    @Accessor("dead")
    boolean visceral$dead();
}
