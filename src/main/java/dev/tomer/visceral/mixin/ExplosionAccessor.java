/*
 * Reads the private damage source and radius of an Explosion. Callers cast an Explosion to this
 * interface, and Mixin supplies the getters.
 */
package dev.tomer.visceral.mixin;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Explosion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Explosion.class)
public interface ExplosionAccessor {

    @Accessor("damageSource")
    DamageSource visceral$damageSource();

    @Accessor("radius")
    float visceral$radius();
}
