/*
 * Runs a short slow-motion beat with closing letterbox bars when a headshot or bone break comes
 * from the local player. onKill and onBreak decide whether a hit qualifies. begin then checks the
 * config, a cooldown and whether the hit is ours, records the start time and plays a sound.
 * timeScale and render read that single shared start time each frame to shape time and the bars.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.PartHint;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * The kill moment: on a headshot or a break dealt by the local player, time slows and
 * black bars close in for a second.
 */
final class KillMoment {
    /**
     * Moment length and minimum gap between starts, in the same time units as the now values
     * passed in.
     */
    private static final double LENGTH = 1.0;
    private static final double COOLDOWN = 4.0;

    /** When the last moment started; far in the past at first. */
    private static double start = -100.0;

    private KillMoment() {
    }

    /** A kill: only a headshot starts the moment. */
    static void onKill(HitInfo hit, boolean ourProjectile, double now) {
        if (hit.hint() == PartHint.HEAD) {
            begin(hit, ourProjectile, now);
        }
    }

    /** Bones broke away: always a candidate for the moment. */
    static void onBreak(HitInfo hit, boolean ourProjectile, double now) {
        begin(hit, ourProjectile, now);
    }

    private static void begin(HitInfo hit, boolean ourProjectile, double now) {
        Minecraft mc = Minecraft.getInstance();
        if (!VisceralConfig.CLIENT.killMoment.get() || mc.player == null) {
            return;
        }
        // The cooldown is measured from the last start, not its end: a moment at 10 blocks new
        // ones until 14.
        if (now - start < COOLDOWN) {
            return; // cooldown between moments
        }
        boolean fromUs;
        // A full cut's attacker names the blade directly.
        if (hit.cut() != null) {
            // With a cut, either the projectile flag or an attacker id matching the local player
            // is enough.
            fromUs = ourProjectile || hit.cut().attacker() == mc.player.getId();
        } else if (hit.kind() == HitKind.PROJECTILE) {
            // Projectile hits without a cut count only through the flag.
            fromUs = ourProjectile;
        } else {
            // Other hits count when their ray started within 0.6 of the local player's eye.
            fromUs = ourProjectile
                || hit.rayOrigin() != null && hit.rayOrigin().distanceTo(mc.player.getEyePosition()) < 0.6;
        }
        if (!fromUs) {
            return;
        }
        // The start is set only after every check passes, so rejected hits do not restart the
        // cooldown.
        start = now;
        Vec3 at = hit.point();
        // The pitch varies randomly between 0.9 and 1.1.
        Sounds.play(new Vector3d(at.x, at.y, at.z), "kill.whoosh", 0.8F, 0.9F + (float) Math.random() * 0.2F);
        SoundDip.dip(0.45, 1.0);
    }

    /** The time scale for this frame: 1 outside the moment, 0.3 inside, easing back to 1 at its end. */
    static double timeScale(double now) {
        double t = now - start;
        if (t < 0 || t > LENGTH) {
            return 1;
        }
        // Holds 0.3 for the first 0.6, then rises linearly to 1 over the last 0.4: at t 0.8 the
        // scale is 0.3 + 0.7 * 0.5 = 0.65.
        return t < 0.6 ? 0.3 : 0.3 + 0.7 * (t - 0.6) / 0.4;
    }

    /** Black bars, cinematic: fast in, slow out. */
    static void render(GuiGraphics graphics, int width, int height) {
        double t = RenderState.now() - start;
        if (t < 0 || t > LENGTH) {
            return;
        }
        // Bars grow over the first 0.12 and shrink over the last 0.25, peaking at 9% of the height
        // each; at t 0.06 on a 480-high screen a bar is 21 pixels.
        double in = Math.min(1, t / 0.12) * Math.min(1, (LENGTH - t) / 0.25);
        int bar = (int) (height * 0.09 * in);
        graphics.fill(0, 0, width, bar, 0xFF000000);
        graphics.fill(0, height - bar, width, height, 0xFF000000);
    }
}
