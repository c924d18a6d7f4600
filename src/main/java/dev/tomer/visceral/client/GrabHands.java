/*
 * The arm math of a grip, shared by the first-person hands (FirstPersonGrab), the third-person
 * arms (GrabArms) and the flight pose (HeroPose). Hands names which arms take part and packs into
 * the low two bits of a GrabArmPacket's flags. The eases run on plain numbers and a time step;
 * firstPerson gives an arm's place in front of the camera, which placeArm applies through the
 * Pose callbacks, and thirdPerson gives model arm angles toward a grip point.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.combat.BodyRegion;

import org.joml.Quaternionf;

/**
 * Which hands grip, and how the arms move while they do.
 */
final class GrabHands {
    private GrabHands() {}

    /** Which arms take part; the bits are RIGHT 1 and LEFT 2, as sent on the wire. */
    enum Hands {
        NONE, RIGHT, LEFT, BOTH;

        int bits() { return ordinal(); }

        boolean right() { return (bits() & 1) != 0; }

        boolean left() { return (bits() & 2) != 0; }

        boolean any() { return this != NONE; }

        /** The arms both sets share. */
        Hands and(Hands other) { return ofBits(bits() & other.bits()); }

        /** The hands in the low two bits of a flag byte. */
        static Hands ofBits(int flags) { return values()[flags & 3]; }
    }

    /** What placeArm moves: the caller's pose stack. */
    interface Pose {
        void translate(double x, double y, double z);

        void rotate(Quaternionf q);
    }

    /** Per second, how fast the grip pose comes on and goes off. */
    static final double EASE_RATE = 5.0;
    /** Seconds the push of a throw lasts. */
    static final double THROW_SECONDS = 0.35;

    /** The arms still there, from the lost-limb bits. */
    static Hands arms(int lostLimbs) {
        boolean right = (lostLimbs & BodyRegion.RIGHT_ARM.bit()) == 0;
        boolean left = (lostLimbs & BodyRegion.LEFT_ARM.bit()) == 0;
        return right ? (left ? Hands.BOTH : Hands.RIGHT) : (left ? Hands.LEFT : Hands.NONE);
    }

    /** The one hand to use: the main hand while it is there, else the other. */
    static Hands oneHand(boolean mainRight, Hands has) {
        Hands main = mainRight ? Hands.RIGHT : Hands.LEFT;
        Hands off = mainRight ? Hands.LEFT : Hands.RIGHT;
        return has.and(main).any() ? main : has.and(off);
    }

    /** The hand a rope goes to: the main hand when free, else the off hand when free, else none. */
    static Hands ropeHand(boolean mainRight, boolean mainFree, boolean offFree) {
        if (mainFree) return mainRight ? Hands.RIGHT : Hands.LEFT;
        if (offFree) return mainRight ? Hands.LEFT : Hands.RIGHT;
        return Hands.NONE;
    }

    /** Steps an amount linearly toward 1 while on, toward 0 while off. */
    static double ease(double amount, boolean on, double dt) {
        double step = EASE_RATE * dt;
        return on ? Math.min(1, amount + step) : Math.max(0, amount - step);
    }

    /** The smooth curve of an amount, clamped to 0..1. */
    static double eased(double amount) {
        double x = Math.max(0, Math.min(1, amount));
        return x * x * (3 - 2 * x);
    }

    /** Follows a target at a rate per second, framerate-independent. */
    static double follow(double value, double target, double rate, double dt) {
        return value + (target - value) * (1 - Math.exp(-rate * dt));
    }

    /** The throw's wind-up: it cocks back slowly and springs forward fast. */
    static double windStep(double wind, double want, double dt) {
        return follow(wind, want, want > wind ? 6.0 : 14.0, dt);
    }

    /** The push of a throw, seconds after the hands let go: a pulse up and back down, 0 outside it. */
    static double throwPush(double since) {
        if (since < 0 || since >= THROW_SECONDS) return 0;
        return Math.sin(Math.PI * since / THROW_SECONDS);
    }

    /** How fast the sway's lag catches the aim: loose hands follow quickly, a heavy load slowly. */
    static double swayRate(double strain) {
        return 10.0 - 6.0 * Math.max(0, Math.min(1, strain));
    }

    /** The sway: the hands hang behind the aim by the lag's gap, more so under strain. */
    static double sway(double aim, double lag, double strain) {
        return (lag - aim) * (0.6 + 0.6 * Math.max(0, Math.min(1, strain)));
    }

    /** How far the hands tremble: not at all with reduced motion, growing with the square of the strain. */
    static double tremble(double strain, boolean reducedMotion) {
        if (reducedMotion) return 0;
        double s = Math.max(0, Math.min(1, strain));
        return 0.006 * s * s;
    }

    /**
     * Splits a grip offset into ahead and up in the body's own frame, for a body pitched forward
     * by {@code pitch} radians.
     */
    static double[] tilt(double ahead, double up, double pitch) {
        double c = Math.cos(pitch), s = Math.sin(pitch);
        return new double[] {ahead * c - up * s, ahead * s + up * c};
    }

    /**
     * An arm's place in front of the camera: {x, y, z, pitch, yaw, roll}, the angles in radians.
     * It starts at the vanilla hand's place, leans with the aim and sway, draws in toward the
     * middle while both hands hold, lowers under strain, cocks back with the wind-up and goes
     * forward with the throw's push; k scales how far the grip pose has come.
     */
    static float[] firstPerson(boolean right, Hands arms, double k, double aimX, double aimY,
            double swayX, double swayY, double wind, double push, double strain) {
        double s = right ? 1 : -1;
        double both = arms == Hands.BOTH ? 1 : 0;
        double x = s * 0.64 + (aimX + swayX - s * 0.14 * both) * k;
        double y = -0.6 + (aimY + swayY - 0.05 * strain + 0.08 * wind) * k;
        double z = -0.72 + (0.25 * wind - 0.3 * push) * k;
        double pitch = (0.6 * wind - 0.4 * push - 0.2 * strain) * k;
        double yaw = s * (Math.toRadians(45) - 0.3 * both * k);
        return new float[] {(float) x, (float) y, (float) z, (float) pitch, (float) yaw, 0f};
    }

    /**
     * Moves the pose to the arm's place and turns it as the game's own hand is turned, so the
     * arm model is drawn from the shoulder toward the view.
     */
    static void placeArm(Pose pose, boolean right, float[] o) {
        float s = right ? 1 : -1;
        pose.translate(o[0], o[1], o[2]);
        pose.rotate(new Quaternionf().rotationYXZ(o[4], o[3], o[5]));
        pose.translate(-s, 3.6, 3.5);
        pose.rotate(new Quaternionf().rotationZ((float) Math.toRadians(120) * s));
        pose.rotate(new Quaternionf().rotationX((float) Math.toRadians(200)));
        pose.rotate(new Quaternionf().rotationY((float) Math.toRadians(-135) * s));
        pose.translate(s * 5.6, 0, 0);
    }

    /** Half the shoulder span, in blocks, from the chest's middle. */
    static final double SHOULDER = 0.3125;

    /**
     * Model arm angles {xRot, yRot, zRot} for the right (row 0) and left (row 1) arm reaching a
     * point ahead, up and to the right of the chest; a row is null for an arm not in the grip.
     * The wind-up swings the arm back over the shoulder and the push throws it forward.
     */
    static float[][] thirdPerson(double ahead, double up, double right, Hands hands, double wind, double push) {
        float[][] out = new float[2][];
        for (int i = 0; i < 2; i++) {
            boolean isRight = i == 0;
            if (!(isRight ? hands.right() : hands.left())) continue;
            float[] a = GrabArms.armAngles(ahead, up, right - (isRight ? SHOULDER : -SHOULDER));
            double x = a[0] + (-2.6 - a[0]) * 0.7 * wind;
            x += (-1.5 - x) * push;
            out[i] = new float[] {(float) x, a[1], 0f};
        }
        return out;
    }
}
