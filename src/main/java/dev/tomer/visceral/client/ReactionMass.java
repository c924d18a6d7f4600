/*
 * Resolves the mass used for hit reactions. An installed whole-entity mass source wins whenever it
 * returns a finite positive number; otherwise the hitbox estimate from MobGrabs is used. The
 * source is a volatile static, so any thread can swap it and every call sees the latest value.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.hit.MobGrabs;

import java.util.function.ToDoubleFunction;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;

/**
 * How heavy an entity counts as for hit reactions.
 *
 * Unset, the answer is the hitbox estimate; another mod may install its own whole-entity mass source
 * through {@link #use}.
 */
public final class ReactionMass {
    /** The installed mass source; null when none is installed. */
    @Nullable
    private static volatile ToDoubleFunction<LivingEntity> source;

    private ReactionMass() {}

    /** Install or remove (null) the whole-entity mass source. */
    public static synchronized void use(@Nullable ToDoubleFunction<LivingEntity> factor) {
        source = factor;
    }

    /** The mass an entity should push and shove at. */
    public static double of(LivingEntity e) {
        // Read into a local once, so a concurrent use() call or the reset below cannot change it
        // partway through the call.
        ToDoubleFunction<LivingEntity> s = source;
        if (s != null) {
            try {
                double m = s.applyAsDouble(e);
                // NaN, infinite, zero or negative results fall through to the hitbox estimate but
                // leave the source installed. Only a thrown exception removes it.
                if (Double.isFinite(m) && m > 0) return m;
            } catch (RuntimeException ex) {
                // A broken source is reported and dropped; the hitbox estimate takes over.
                LogOnce.warn("the mass factor for hit reactions (using the hitbox instead)", ex);
                synchronized (ReactionMass.class) {
                    if (source == s) source = null;
                }
            }
        }
        return MobGrabs.reactionMass(e);
    }
}
