/*
 * Holds one weapon attack and derives its swing, whether it thrusts, and its cone. swing asks
 * SwingDirection for the animation's swing and, if that gives nothing, falls back to the hitbox
 * shape name. The offhand mirrors the lateral part. thrust is built on swing, and halfAngle comes
 * from the stated angle.
 */
package dev.tomer.visceral.hit;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * One attack of a Better Combat weapon: the swing it plays and its hitbox.
 *
 * @param animation the Better Combat animation id; {@code null} when absent
 * @param hitbox    the hitbox shape name; {@code null} if none
 * @param angle     the hitbox angle in degrees, or {@code 0} when unstated
 * @param range     the attack range, or {@code 0} when unstated
 */
public record BcAttack(boolean offHand,
                       @Nullable String animation,
                       @Nullable String hitbox,
                       double angle,
                       double range,
                       int combo) {

    /**
     * The half-angle used when the attack states no angle of its own.
     */
    static final double DEFAULT_HALF_ANGLE = 50.0;

    /**
     * The swing this attack plays, read from its animation first, then from its hitbox shape. The offhand mirrors its
     * lateral. A thrust returns zeros.
     */
    public SwingDirection.Swing swing() {
        // A null result means the animation gave no swing, so the hitbox shape decides.
        SwingDirection.Swing s = SwingDirection.fromBetterCombat(animation, false);
        if (s == null) {
            // Locale.ROOT keeps the upper-casing independent of the system locale. A missing
            // hitbox becomes the empty string and falls to a side cut.
            final String shape = hitbox == null ? "" : hitbox.toUpperCase(Locale.ROOT);
            s = switch (shape) {
                // A vertical plane: a downward cut.
                case "VERTICAL_PLANE" -> new SwingDirection.Swing(0.0, -1.0);
                // A box straight ahead: a thrust.
                case "FORWARD_BOX" -> new SwingDirection.Swing(0.0, 0.0);
                // Anything else is treated as a side cut.
                default -> new SwingDirection.Swing(-1.0, -0.1);
            };
        }
        // For example, the default side cut (-1, -0.1) becomes (1, -0.1) in the offhand.
        return offHand ? new SwingDirection.Swing(-s.lateral(), s.vertical()) : s;
    }

    /**
     * Whether this attack thrusts straight ahead: its swing has no lateral or vertical component.
     */
    public boolean thrust() {
        final SwingDirection.Swing s = swing();
        // Both components must stay below 1e-3 in size, which holds for the FORWARD_BOX zero
        // swing.
        return Math.abs(s.lateral()) < 1.0E-3 && Math.abs(s.vertical()) < 1.0E-3;
    }

    /**
     * How wide a cone this strikes inside, in degrees: half the stated angle, clamped to 20..85.
     */
    public double halfAngle() {
        // Examples: angle 120 gives 60; angle 30 halves to 15 and is raised to 20; angle 200
        // halves to 100 and is capped at 85. An angle of 0 or less gives 50.
        return angle > 0.0 ? Math.max(20.0, Math.min(85.0, angle * 0.5)) : DEFAULT_HALF_ANGLE;
    }
}
