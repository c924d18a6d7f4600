/*
 * Tracks one held throw on the client through a single shared start time. begin stamps that time
 * on the first held frame, and charging, windUp and charge measure elapsed time against a
 * full-charge span. poll turns a release into a power value and resets, while cancel and clear
 * reset without producing power. held and attackHeld read the physical button state from GLFW, and
 * callers feed it to poll.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.tomer.visceral.config.VisceralConfig;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/**
 * The client-side held throw: the wind-up scale, the charge gauge, and the hold timer.
 */
final class ThrowCharge {
    /** When the held throw started, or -1 when not charging. */
    private static double start = -1.0;

    private ThrowCharge() {}

    /** Whether the held throw is available; being own-bound allows it with this flag off. */
    static boolean enabled() {
        return VisceralConfig.CLIENT.throwCharging.get() || HeroHold.ownBound();
    }

    /** Full-charge seconds; longer while own-bound. */
    private static double seconds() {
        // The own-bound span is five times longer, so every fraction built on seconds() fills five
        // times slower.
        return HeroHold.ownBound() ? 3.0 : 0.6;
    }

    /** Starts charging on the first held frame; later frames keep the timer running. */
    static void begin(double now) {
        // Repeated calls while held keep the first stamp, so the elapsed time always counts from
        // the press.
        if (start < 0.0) start = now;
    }

    /** Whether a throw is charging, which holds the wind-up pose. */
    static boolean charging() {
        return start >= 0.0;
    }

    /** The charged power when the button comes up, or -1 when nothing was charging. */
    static double poll(double now, boolean attackHeld) {
        // While the button is still down, nothing is returned and the timer keeps running; -1 also
        // means no throw.
        if (start < 0.0 || attackHeld) return -1.0;
        double power = GrabMath.chargePower(now - start);
        // Resetting after the power is read makes each charge yield exactly one throw; a second
        // poll returns -1.
        start = -1.0;
        return power;
    }

    /**
     * The wind-up scale over the charge: full at press, eased down by a quarter over the charge
     * span, so the pose winds up while the button is held.
     */
    static double windUp(double now) {
        // Elapsed time is divided by the full-charge span before easing. With nothing charging,
        // the scale stays at 1.
        return start < 0.0 ? 1.0 : 1.0 - 0.25 * GetUpStages.ease((now - start) / seconds());
    }

    /** The charge fraction 0..1 for the in-hand gauge, 0 when not charging. */
    static double charge(double now) {
        // Example: 0.3 s into a 0.6 s span gives 0.5; anything past the span clamps to 1.
        return start < 0.0 ? 0.0 : Math.min(1.0, (now - start) / seconds());
    }

    /** Drops charging without a release, as when rolling or dropping the grabbed mob. */
    static void cancel() {
        start = -1.0;
    }

    /** Drops charging on a cleanup pass. */
    static void clear() {
        start = -1.0;
    }

    /** Whether the attack button is down; an extra binding, when given, counts as the button too. */
    static boolean attackHeld(Minecraft mc, @Nullable KeyMapping extra) {
        return held(mc, mc.options.keyAttack) || (extra != null && held(mc, extra));
    }

    /** Whether a binding is physically down, read straight from GLFW. */
    static boolean held(Minecraft mc, KeyMapping binding) {
        com.mojang.blaze3d.platform.InputConstants.Key key = binding.getKey();
        long window = mc.getWindow().getWindow();
        if (key.getType() == com.mojang.blaze3d.platform.InputConstants.Type.MOUSE) {
            // Mouse bindings are read with glfwGetMouseButton, because key lookups cover keyboard
            // keys only.
            return GLFW.glfwGetMouseButton(window, key.getValue()) == GLFW.GLFW_PRESS;
        }
        // A keyboard binding counts only when it is a real key. The UNKNOWN key used for unbound
        // bindings, and other types such as scancodes, always report not held.
        return key.getType() == com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM
                && key.getValue() != com.mojang.blaze3d.platform.InputConstants.UNKNOWN.getValue()
                && com.mojang.blaze3d.platform.InputConstants.isKeyDown(window, key.getValue());
    }
}
