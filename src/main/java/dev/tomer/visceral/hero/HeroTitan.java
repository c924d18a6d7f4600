/*
 * Pure arithmetic for a hero of another size: how the size the hero's powers see comes from the
 * body scale, and how reach, flight, throws, damage, the beam, the dig and the landing grow with
 * it. At size 1 every factor is 1 and every figure the unscaled one.
 */
package dev.tomer.visceral.hero;

import dev.tomer.visceral.size.SizeMath;

/**
 * The size-scaled hero figures.
 */
public final class HeroTitan {

    /** The fastest a scaled flight may go, blocks a second. */
    public static final double MOST_FLIGHT = 60.0;
    /** The most blocks a hero may break in one tick, however big. */
    public static final int MOST_BREAKS = 4096;
    /** What a slam of strength 1 adds to a landing's speed, blocks a second. */
    public static final double SLAM_SPEED = 10.0;

    private HeroTitan() {
    }

    /** The size the powers see: a shrunk hero keeps full power, so nothing under 1 counts. */
    public static double size(double scale) {
        return scale > 1.0 && Double.isFinite(scale) ? scale : 1.0;
    }

    /** Radii and reaches grow with the size. */
    public static double reach(double size) {
        return size;
    }

    /** Damage grows with the size. */
    public static double damage(double size) {
        return size;
    }

    /** The beam is as wide as the size. */
    public static double beamWidth(double size) {
        return size;
    }

    /** The pierce charge grows with the cross-section, the size squared. */
    public static double pierce(double size) {
        return size * size;
    }

    /** Blocks broken a tick: {@code base} times the size squared, 64 at size 1 and 256 at size 2. */
    public static int breaks(double size, int base) {
        return (int) Math.min(MOST_BREAKS, base * size * size);
    }

    /**
     * Flight speeds grow with the square root of the size, but never take the dash past
     * MOST_FLIGHT: a dash of 48 at size 4 flies at 60, not 96.
     */
    public static double flight(double size, double dash) {
        return Math.max(1.0, Math.min(Math.sqrt(size), MOST_FLIGHT / Math.max(1.0, dash)));
    }

    /** A bigger hero flings faster, by the square root of the size, up to 60. */
    public static double flung(double speed, double size) {
        return Math.min(HeroMath.MOST_SPEED, speed * Math.sqrt(size));
    }

    /** A bigger hero throws faster, as any big body does. */
    public static double throwFactor(double size) {
        return SizeMath.throwFactor(size);
    }

    /** A heavy body is as light as it is in a bigger hand: the claimed heft times the size, up to 1. */
    public static double heft(double claimed, double size) {
        return Math.min(1.0, claimed * size);
    }

    /** The speed a landing strikes the ground with: the sink, and a slam's strength on top. */
    public static double landingSpeed(double drop, double strength) {
        return Math.max(0.0, drop) + SLAM_SPEED * Math.max(0.0, strength);
    }
}
