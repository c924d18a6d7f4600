/*
 * Answers whether camera motion effects may play. Each answer is read fresh from the mod config
 * and the vanilla options on every call, and the reduced-motion flag forces false or 0.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.config.VisceralConfig;

import net.minecraft.client.Minecraft;

/**
 * The camera motion settings this mod respects, asked in one place. With reduced motion
 * on, all of them turn off.
 */
final class Comfort {

    private Comfort() {}

    static boolean reduced() {
        return VisceralConfig.CLIENT.reducedMotion.get();
    }

    /** the bob the player configured, or none of it when asked for less. */
    static boolean bobbing() {
        return !reduced() && Minecraft.getInstance().options.bobView().get();
    }

    /** how much of the damage camera tilt survives. */
    static double tilt() {
        // the vanilla slider value, unchanged when motion is not reduced.
        return reduced() ? 0 : Minecraft.getInstance().options.damageTiltStrength().get();
    }

    /** how much screen distortion is allowed, following the vanilla screen effect slider. */
    static double distortion() {
        return reduced() ? 0 : Minecraft.getInstance().options.screenEffectScale().get();
    }
}
