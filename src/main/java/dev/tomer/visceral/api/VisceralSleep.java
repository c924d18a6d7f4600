/*
 * Static facade over Drowsy for sleep and knockout queries. Each method first filters out null
 * and, where Drowsy needs a LivingEntity, non-living entities.
 */
package dev.tomer.visceral.api;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Asleep and knocked-out state. */
public final class VisceralSleep {

    public static final int VERSION = 1;

    private VisceralSleep() {}

    /** Is this entity asleep? Mirrors {@link dev.tomer.visceral.sleep.Drowsy#asleep}. */
    public static boolean asleep(@Nullable Entity e) {
        // The pattern match returns false for null or non-living entities without calling Drowsy.
        return e instanceof LivingEntity l && dev.tomer.visceral.sleep.Drowsy.asleep(l);
    }

    /** Is this entity knocked out? Mirrors
     *  {@link dev.tomer.visceral.sleep.Drowsy#knockedOut}. */
    public static boolean knockedOut(@Nullable Entity e) {
        // As with asleep, null and non-living entities return false before Drowsy is called.
        return e instanceof LivingEntity l && dev.tomer.visceral.sleep.Drowsy.knockedOut(l);
    }

    /** Ticks left asleep, or {@code 0} for anything not living. Mirrors
     *  {@link dev.tomer.visceral.sleep.Drowsy#asleepTicksLeft}. */
    public static long ticksLeft(@Nullable Entity e) {
        // Non-living entities and null both report 0 ticks.
        return e instanceof LivingEntity l ? dev.tomer.visceral.sleep.Drowsy.asleepTicksLeft(l) : 0L;
    }

    /** Is this a sleeping body? Mirrors
     *  {@link dev.tomer.visceral.sleep.Drowsy#sleepingBody}. */
    public static boolean sleepingBody(@Nullable Entity e) {
        // Unlike the other methods, this one accepts any non-null Entity, because
        // Drowsy.sleepingBody takes an Entity.
        return e != null && dev.tomer.visceral.sleep.Drowsy.sleepingBody(e);
    }
}
