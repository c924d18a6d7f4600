/*
 * The serum's surge: the first seconds of a fresh dose, in which the hero's own client roots them
 * where the dose found them while the power builds. begin stamps the surge's end and moves the serum's end past
 * it, so the surge takes nothing from the dose. tick, run each server tick before anything else,
 * beats the heart every SURGE_BEAT ticks while the surge draws and, once it has drawn, releases
 * it once: a blast around the hero that every watcher sees. When the surge is over it clears
 * surgeEnds and tells the trackers, and from then on the rest of the serum runs.
 */
package dev.tomer.visceral.hero;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * The surge that opens a dose of the Hero serum.
 */
final class HeroSurge {

    /** Ticks the surge lasts; the clients count the same. */
    static final int SURGE_TICKS = 48;
    /** The beat at which the surge is released, after the heartbeats before it. */
    private static final int RELEASE = (int) HeroMath.SURGE_DRAW / HeroMath.SURGE_BEAT;

    private HeroSurge() {
    }

    /** Starts the surge for a fresh dose, from where the hero stands. */
    static void begin(ServerPlayer player, HeroSerum.State s) {
        long now = player.level().getGameTime();
        s.surgeEnds = now + SURGE_TICKS;
        s.ends = s.surgeEnds + HeroSerum.seconds() * 20L;
        s.last = player.position();
        s.root = player.position();
        HeroSerum.sound(player, "hero.inject", 1.0F, 1.0F);
    }

    /** One tick of the surge. @return true while it runs, so nothing else of the serum does */
    static boolean tick(ServerPlayer player, HeroSerum.State s) {
        if (s.surgeEnds <= 0L) return false;
        long now = player.level().getGameTime();
        long in = SURGE_TICKS - (s.surgeEnds - now);
        // Each beat is due at its multiple of SURGE_BEAT; a skipped tick plays the late ones at once.
        while (s.beats <= RELEASE && in >= (long) s.beats * HeroMath.SURGE_BEAT) {
            if (s.beats < RELEASE) {
                HeroSerum.sound(player, "hero.heartbeat", 1.0F + 0.2F * s.beats, 0.8F + 0.1F * s.beats);
            } else {
                release(player);
            }
            s.beats++;
        }
        player.resetFallDistance();
        if (now < s.surgeEnds) return true;
        s.surgeEnds = 0L;
        // Flight measures from here, not from where the surge began.
        s.last = player.position();
        HeroSerum.tell(player, s);
        return false;
    }

    /** The drawn surge goes off: bodies close by are thrown, those farther off flinch. */
    private static void release(ServerPlayer player) {
        HeroBlast.surge(player);
        HeroSerum.sound(player, "hero.thunder", 2.0F, 0.9F);
        HeroSerum.sound(player, "hero.crack", 2.0F, 0.8F);
        HeroSerum.fx(player, (byte) 6, Vec3.ZERO, 1.0);
    }
}
