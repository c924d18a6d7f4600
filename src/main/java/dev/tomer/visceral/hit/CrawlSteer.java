/*
 * Turns a crawling body's yaw by at most MAX_TURN degrees a tick and cuts its forward speed with
 * the heading error still left, so the body swings round before it moves. steer chooses the target
 * heading from the movement input, the body yaw and an optional goal heading, then turns with
 * turnToward and measures the error with wrap.
 */
package dev.tomer.visceral.hit;

/**
 * Steering for a crawling body: the body turns a limited amount per tick toward the heading it
 * wants, and crawls forward only as far as that heading lies ahead of it.
 */
public final class CrawlSteer {

    /** Most degrees the body turns per tick. */
    public static final float MAX_TURN = 9.0f;

    /** Heading error, in degrees, at or past which the body only turns and does not crawl. */
    public static final float TURN_FIRST = 60.0f;

    private CrawlSteer() {
    }

    /**
     * The yaw after this tick's turn and the forward speed left over, which falls off with the
     * remaining heading error and is zero from {@link #TURN_FIRST} on.
     */
    public record Steer(float yaw, float forward) {
    }

    /**
     * One tick's steering. {@code wish} is the goal's chosen heading when it had one, else
     * {@code NaN}. With no movement input the body turns toward {@code wish}, or toward
     * {@code bodyYaw} without one; with sideways or backward input and a {@code wish} it turns
     * toward {@code wish} without crawling; otherwise it crawls along the input's direction.
     */
    public static Steer steer(float yaw, float bodyYaw, float strafe, float forward, float wish) {
        double mag = Math.sqrt(strafe * strafe + forward * forward);
        float heading;
        boolean wants;
        if (mag < 1e-6) {
            // No input: face the goal's heading if it has one, else the body's own.
            heading = Float.isNaN(wish) ? bodyYaw : wish;
            wants = false;
        } else if ((forward <= 0.0f || Math.abs(strafe) > forward) && !Float.isNaN(wish)) {
            // Sideways or backward input: come round to the goal's heading first.
            heading = wish;
            wants = false;
        } else {
            // Heading relative to the body: strafe 1 with forward 1 gives atan2(-1,1) = -45°.
            // Backward or sideways input lands here only when there is no wish, so a reversed
            // heading such as bodyYaw + 180 gives zero speed until the error falls below 60°.
            heading = bodyYaw + (float) Math.toDegrees(Math.atan2(-strafe, forward));
            wants = true;
        }

        yaw = turnToward(yaw, heading, MAX_TURN);
        if (!wants) {
            return new Steer(yaw, 0.0f);
        }
        double off = Math.abs(wrap(heading - yaw));
        double cosOff = Math.cos(Math.toRadians(off));
        double cosLimit = Math.cos(Math.toRadians(TURN_FIRST));
        // Cosine falloff scaled to 1 at no error and 0 at TURN_FIRST: an error of 30° gives (0.866
        // - 0.5) / 0.5 ≈ 0.73 of mag.
        double keep = off >= TURN_FIRST ? 0.0 : (cosOff - cosLimit) / (1.0 - cosLimit);
        return new Steer(yaw, (float) (mag * keep));
    }

    /** {@code from} turned {@code most} degrees toward {@code to}, the short way round. */
    public static float turnToward(float from, float to, float most) {
        float d = wrap(to - from);
        // The result is not wrapped: from 175 toward -170 the short way is +15, so the body turns
        // by 9 and the result is 184.
        return from + Math.max(-most, Math.min(most, d));
    }

    /** The yaw a body at ({@code x},{@code z}) wears for looking at ({@code tx},{@code tz}). */
    public static float yawToward(double x, double z, double tx, double tz) {
        return (float) (Math.toDegrees(Math.atan2(tz - z, tx - x)) - 90.0);
    }

    /** Wraps an angle into [-180, 180). */
    public static float wrap(float degrees) {
        float d = degrees % 360.0f;
        if (d >= 180.0f) {
            d -= 360.0f;
        }
        if (d < -180.0f) {
            d += 360.0f;
        }
        return d;
    }
}
