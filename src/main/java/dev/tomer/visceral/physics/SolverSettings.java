/*
 * Plain mutable holder of the solver's tuning values and their defaults. Nothing here checks the
 * ranges of these fields, so any value written to them is used as given.
 */
package dev.tomer.visceral.physics;

/**
 * The solver's tunables.
 */
public final class SolverSettings {
    public double gravity = 16.0;

    public int substeps = 4;

    // Damping
    public double linearDamping = 0.3;
    public double angularDamping = 0.6;
    public double rollingDamping = 3.0;
    public double jointDamping = 2.0;

    // Velocity limits
    public double maxLinearSpeed = 30.0;
    public double maxAngularSpeed = 40.0;

    public boolean selfCollision = true;

    // Fluid: buoyancy and drag
    public double buoyancy = 1.12;
    public double fluidDrag = 4.0;

    // Sleeping thresholds
    public double sleepDistance = 0.015;
    public double sleepAngle = 0.04;
    public int sleepSteps = 45;
    public double sleepSpeed = 0.06;
    public double sleepSpin = 0.25;
    public double friction = 1.0;

    public double muscleTime = 1.0;
}
