/*
 * Stops a creeper's explosion on the server while PermaMend is active on it and PermaWreck holds
 * it off against its own blast. The hook runs at the head of explodeCreeper, so cancelling skips
 * the whole explosion. The shadowed swell counters, the swell direction and the ignited flag are
 * then reset, so the creeper calms down instead of reaching explodeCreeper again. A hiss of fire
 * going out and a puff of smoke show this.
 */
package dev.tomer.visceral.mixin;

import dev.tomer.visceral.chem.ChemEffects;
import dev.tomer.visceral.chem.PermaMend;
import dev.tomer.visceral.chem.PermaWreck;
import dev.tomer.visceral.platform.Effects;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.monster.Creeper;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Creeper.class)
public abstract class CreeperMixin {

    @Shadow
    private int swell;

    @Shadow
    private int oldSwell;

    @Shadow
    public abstract void setSwellDir(int dir);

    @Shadow
    @Final
    private static EntityDataAccessor<Boolean> DATA_IS_IGNITED;

    @Inject(method = "explodeCreeper", at = @At("HEAD"), cancellable = true)
    private void visceral$permaMend(CallbackInfo ci) {
        Creeper self = (Creeper) (Object) this;
        // Client worlds are left alone; only the server decides whether the blast happens.
        if (self.level().isClientSide()) return;
        if (!PermaMend.active(self)) return;

        // If PermaWreck says his own blast is not held off, he explodes as usual and
        // the serum is removed.
        if (!PermaWreck.holdsOn(self, self.damageSources().explosion(self, self))) {
            self.removeEffect(Effects.ref(ChemEffects.REGEN_SERUM.get()));
            return;
        }

        ci.cancel();
        // Zeroing both swell and oldSwell and turning the swell direction down starts the fuse
        // again from nothing. If they were left set, a later tick would reach explodeCreeper
        // again.
        this.swell = 0;
        this.oldSwell = 0;
        this.setSwellDir(-1);
        // While this flag is set, the creeper's tick turns the swell direction back up, so it has
        // to be cleared as well.
        self.getEntityData().set(DATA_IS_IGNITED, false);

        self.level().playSound(null, self.getX(), self.getY(), self.getZ(),
                SoundEvents.FIRE_EXTINGUISH, SoundSource.HOSTILE, 0.8F, 1.6F);
        // sendParticles is a ServerLevel method, hence the pattern test.
        if (self.level() instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.LARGE_SMOKE,
                    self.getX(), self.getY() + 1.0, self.getZ(), 12, 0.3, 0.4, 0.3, 0.02);
        }
    }
}
