/*
 * Steps a ragdoll with extended position-based dynamics. Each step gathers the world's boxes once,
 * then runs its substeps: integrate gravity, fluid lift and damping; correct positions for joints,
 * drives, pins and contacts (world boxes, moving boxes and the ragdoll's own parts); derive the
 * velocities from the moved poses; and then apply friction, restitution and damping at velocity
 * level. A ragdoll that stays slow and still falls asleep and is skipped until something wakes it
 * or the boxes around it change.
 */
package dev.tomer.visceral.physics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * The XPBD solve that every corpse, debris pile, live rig and the preview body is stepped with.
 * One instance may step many ragdolls in turn; its scratch state lasts one step.
 */
public final class XpbdSolver {
    /** How much harder a slow contact on flat ground grips than a fast slide. */
    static final double HOLD = 0.5;
    /** The sliding speed, in m/s, at which that extra grip has faded out. */
    static final double GRIP_SPEED = 1.5;
    /** Seconds a full drive takes to close its error, per unit of muscle time. */
    static final double MUSCLE = 0.05;
    /** Drive damping per unit of damping and drive strength. */
    static final double DRIVE_DAMPING = 8.0;
    /** Speed in m/s at which overlaps are pushed apart while a ragdoll calms. */
    static final double CALM_PUSH = 2.0;
    /** Steps a sleeping ragdoll lets pass between looks at the boxes around it; moving boxes it checks every step. */
    static final int LOOK_EVERY = 20;
    /** Steps a body keeps its carrier after losing touch with it. */
    static final int CARRIER_GRACE = 3;
    /** Margin in metres around the ragdoll when gathering boxes. */
    static final double MARGIN = 0.1;
    /** Grip of a contact with the box that caught the body: no sliding at all. */
    static final double CAUGHT_GRIP = 100.0;

    private final List<double[]> boxes = new ArrayList<>();
    private final List<double[]> look = new ArrayList<>();
    private final List<Contact> contacts = new ArrayList<>();
    private int contactCount;

    // The step being solved.
    private Ragdoll ragdoll;
    private CollisionWorld world;
    private SolverSettings settings;
    private double h;
    private double depth;
    private RigidBody solving;

    // Scratch.
    private final Matrix3d ident = new Matrix3d();
    private final Matrix3d ma = new Matrix3d(), mb = new Matrix3d(), mb0 = new Matrix3d();
    private final Vector3d boxCenter = new Vector3d(), boxHalf = new Vector3d();
    private final Vector3d corner = new Vector3d(), p = new Vector3d(), q = new Vector3d();
    private final Vector3d l = new Vector3d(), lp = new Vector3d(), n = new Vector3d();
    private final Vector3d ra = new Vector3d(), rb = new Vector3d(), va = new Vector3d(), vb = new Vector3d();
    private final Vector3d t = new Vector3d(), j = new Vector3d(), d = new Vector3d(), surf = new Vector3d();
    private final Quaterniond qa = new Quaterniond(), qb = new Quaterniond();
    private final Vector3d pa = new Vector3d(), pb = new Vector3d(), dir = new Vector3d();
    private final Vector3d xa = new Vector3d(), xb = new Vector3d(), delta = new Vector3d(), axis = new Vector3d();

    /** One touching point found in a substep, kept for its velocity pass. */
    private static final class Contact {
        RigidBody a;
        @Nullable RigidBody b;
        final Vector3d localA = new Vector3d(), localB = new Vector3d();
        final Vector3d normal = new Vector3d(), surface = new Vector3d();
        double lambda, approach, grip;
    }

    /** Substeps for a step of {@code dt} when {@code base} substeps serve a step of {@code stepDt}. */
    public static int substepsFor(int base, double dt, double stepDt) {
        if (!(stepDt > 0) || !(dt > stepDt)) return base;
        return Math.max(base, (int) Math.ceil(base * dt / stepDt - 1e-9));
    }

    /**
     * The confinement factor of a ground contact: a slow contact on a surface whose normal has
     * the vertical cosine {@code cos} grips up to {@code 1 + HOLD} times harder, the flatter the
     * surface; from {@link #GRIP_SPEED} on, a slide keeps the plain grip.
     */
    public static double slopeGrip(double cos, double speed) {
        double slow = Math.max(0.0, 1.0 - Math.abs(speed) / GRIP_SPEED);
        return 1.0 + HOLD * Math.max(0.0, cos) * slow;
    }

    /** For a sleeping ragdoll: wake it if a box near it moves or the boxes around it changed. */
    public void lookAround(Ragdoll r, CollisionWorld world) {
        if (!r.sleeping || r.bodies.isEmpty()) return;
        if (moverNear(r, world) || boxesHash(r, world) != r.sleepBoxesHash) r.wake();
    }

    /** Whether a moving box comes near the ragdoll this step. */
    private static boolean moverNear(Ragdoll r, CollisionWorld world) {
        List<MovingBox> movers = world.movingBoxes();
        if (movers.isEmpty()) return false;
        double[] bb = r.bounds();
        for (MovingBox box : movers) {
            double reach = box.half.length() + MARGIN;
            if (box.moves() && box.toCenter.x > bb[0] - reach && box.toCenter.x < bb[3] + reach
                    && box.toCenter.y > bb[1] - reach && box.toCenter.y < bb[4] + reach
                    && box.toCenter.z > bb[2] - reach && box.toCenter.z < bb[5] + reach) return true;
        }
        return false;
    }

    /** Advance the ragdoll by {@code dt} seconds in {@code settings.substeps} substeps. */
    public void step(Ragdoll r, CollisionWorld world, double dt, SolverSettings settings) {
        if (r.bodies.isEmpty() || !(dt > 0)) return;
        for (Joint joint : r.joints) joint.easeLimits(dt);
        if (r.sleeping && !r.neverSleep) {
            if (++r.sleepTicks % LOOK_EVERY == 0 || moverNear(r, world)) lookAround(r, world);
            if (r.sleeping) {
                r.snapshotForRender();
                return;
            }
        }
        r.sleeping = false;
        double[] bb = r.bounds();
        double fastest = 0;
        for (RigidBody b : r.bodies) fastest = Math.max(fastest, b.vel.length());
        double reach = MARGIN + Math.min(fastest, settings.maxLinearSpeed) * dt;
        // A ragdoll in a region that is not loaded waits where it is.
        if (!world.isRegionLoaded(bb[0] - reach, bb[1] - reach, bb[2] - reach,
                bb[3] + reach, bb[4] + reach, bb[5] + reach)) {
            r.snapshotForRender();
            return;
        }
        this.ragdoll = r;
        this.world = world;
        this.settings = settings;
        boxes.clear();
        world.collectBoxes(bb[0] - reach, bb[1] - reach, bb[2] - reach,
                bb[3] + reach, bb[4] + reach, bb[5] + reach, boxes);
        List<MovingBox> movers = world.movingBoxes();
        double size = Math.max(bb[3] - bb[0], Math.max(bb[4] - bb[1], bb[5] - bb[2]));
        boolean[] ghost = r.ghostParts();
        for (RigidBody b : r.bodies) {
            b.snapshotForRender();
            b.touching = false;
            b.carrierFresh = false;
            b.caughtBy = null;
            b.kinStartPos.set(b.pos);
            b.kinStartRot.set(b.rot);
            b.preSolveVel.set(b.vel);
            b.preSolveAngVel.set(b.angVel);
            if (!b.disabled) sampleFluid(b, world);
        }
        int steps = Math.max(1, settings.substeps);
        h = dt / steps;
        for (int i = 1; i <= steps; i++) {
            integrate(r, (double) i / steps);
            contactCount = 0;
            solveJoints(r);
            solveDrives(r);
            solvePins(r);
            for (RigidBody b : r.bodies) {
                if (b.disabled || b.fixed() || (ghost != null && Ragdoll.in(ghost, b))) continue;
                for (double[] box : boxes) collideBox(b, box);
            }
            for (MovingBox box : movers) collideMover(r, box, ghost, size, (double) i / steps, 1.0 / steps);
            if (settings.selfCollision) collideSelf(r);
            deriveVelocities(r);
            velocityPass(r);
        }
        for (RigidBody b : r.bodies) {
            if (b.carrierFresh) {
                b.carrierLost = 0;
            } else if (b.carrier != null && ++b.carrierLost > CARRIER_GRACE) {
                b.carrier = null;
                b.carryVel.zero();
                b.carryAng.zero();
            }
        }
        if (r.calmOverlapSteps > 0) r.calmOverlapSteps--;
        updateSleep(r, world);
        this.ragdoll = null;
        this.world = null;
    }

    /** Submerged share, lava and flow at the body, read once a step. */
    private void sampleFluid(RigidBody b, CollisionWorld world) {
        b.rot.get(ma);
        double up = Math.abs(ma.m01) * b.halfExtents.x + Math.abs(ma.m11) * b.halfExtents.y
                + Math.abs(ma.m21) * b.halfExtents.z;
        double bottom = b.pos.y - up;
        double surface = world.fluidSurface(b.pos.x, bottom, b.pos.z);
        b.submerged = Double.isNaN(surface) ? 0 : Math.max(0, Math.min(1, (surface - bottom) / (2 * up)));
        b.inLava = b.submerged > 0 && world.isLava(b.pos.x, bottom, b.pos.z);
        if (b.submerged > 0) world.fluidFlow(b.pos.x, b.pos.y, b.pos.z, b.flow);
        else b.flow.zero();
    }

    /** Moves kinematic bodies along their path and free bodies by their velocities. */
    private void integrate(Ragdoll r, double along) {
        SolverSettings s = settings;
        for (RigidBody b : r.bodies) {
            if (b.disabled) continue;
            b.prevPos.set(b.pos);
            b.prevRot.set(b.rot);
            if (b.kinematic) {
                b.kinStartPos.lerp(b.kinPos, along, b.pos);
                b.kinStartRot.slerp(b.kinRot, along, b.rot);
                continue;
            }
            if (b.frozen) continue;
            b.vel.y -= s.gravity * h;
            if (b.submerged > 0) {
                b.vel.y += Buoyancy.lift(s.gravity, s.buoyancy, b.buoyancyScale, b.partFloat,
                        b.submerged, b.inLava, b.charred) * h;
                double drag = Math.min(1, s.fluidDrag * b.submerged * h);
                b.vel.lerp(b.flow, drag);
                b.angVel.mul(1 - drag);
            }
            b.vel.mul(Math.exp(-s.linearDamping * h));
            b.angVel.mul(Math.exp(-s.angularDamping * h));
            cap(b.vel, s.maxLinearSpeed);
            cap(b.angVel, s.maxAngularSpeed);
            b.pos.fma(h, b.vel);
            spin(b.rot, b.angVel, h);
        }
    }

    private static void cap(Vector3d v, double most) {
        double len = v.length();
        if (len > most) v.mul(most / len);
    }

    /** Turns {@code q} by the angular velocity {@code w} over {@code dt}. */
    private static void spin(Quaterniond q, Vector3d w, double dt) {
        double x = q.x, y = q.y, z = q.z, qw = q.w, k = 0.5 * dt;
        q.x = x + k * (w.x * qw + w.y * z - w.z * y);
        q.y = y + k * (w.y * qw + w.z * x - w.x * z);
        q.z = z + k * (w.z * qw + w.x * y - w.y * x);
        q.w = qw - k * (w.x * x + w.y * y + w.z * z);
        q.normalize();
    }

    /** The rotation vector (axis times angle, the short way round) of {@code q}. */
    private static Vector3d rotationVector(Quaterniond q, Vector3d out) {
        double x = q.x, y = q.y, z = q.z, w = q.w;
        if (w < 0) {
            x = -x; y = -y; z = -z; w = -w;
        }
        double s = Math.sqrt(x * x + y * y + z * z);
        if (s < 1e-12) return out.set(2 * x, 2 * y, 2 * z);
        double k = 2 * Math.atan2(s, w) / s;
        return out.set(x * k, y * k, z * k);
    }

    /**
     * Turns {@code b} by {@code share} of the rotation vector {@code delta} relative to {@code a}
     * (the world when null), split by their angular inverse masses.
     */
    private void turn(@Nullable RigidBody a, RigidBody b, Vector3d delta, double share) {
        double angle = delta.length();
        if (angle < 1e-9) return;
        axis.set(delta).div(angle);
        double w = b.angularInvMass(axis) + (a == null ? 0 : a.angularInvMass(axis));
        if (w <= 0) return;
        axis.mul(angle * share / w);
        b.applyRotationCorrection(axis, 1);
        if (a != null) a.applyRotationCorrection(axis, -1);
    }

    /** Moves the point {@code pa} of {@code a} toward the point {@code pb} of {@code b} (or a fixed point) by {@code c}. */
    private double pull(RigidBody a, Vector3d pa, @Nullable RigidBody b, Vector3d pb, Vector3d dir, double c,
                        double compliance) {
        ra.set(pa).sub(a.pos);
        double w = a.generalizedInvMass(ra, dir) + compliance / (h * h);
        if (b != null) {
            rb.set(pb).sub(b.pos);
            w += b.generalizedInvMass(rb, dir);
        }
        if (w <= 0) return 0;
        double lambda = c / w;
        j.set(dir).mul(lambda);
        a.applyPositionCorrection(j, ra, 1);
        if (b != null) b.applyPositionCorrection(j, rb, -1);
        return lambda;
    }

    private void solveJoints(Ragdoll r) {
        Quaterniond fa = qa, fb = qb;
        for (Joint joint : r.joints) {
            RigidBody a = joint.a, b = joint.b;
            if (joint.broken || a.disabled || b.disabled) continue;
            // The anchors meet.
            joint.worldAnchorA(pa);
            joint.worldAnchorB(pb);
            dir.set(pb).sub(pa);
            double gap = dir.length();
            if (gap > 1e-9) pull(a, pa, b, pb, dir.div(gap), gap, 0);
            if (joint.locked) {
                a.rot.mul(joint.lockRel, fa);
                turn(a, b, rotationVector(fa.mul(b.rot.conjugate(fb)), delta), 1);
                continue;
            }
            if (joint.type == Joint.Type.HINGE) {
                joint.worldFrameA(fa).transform(xa.set(0, 0, 1));
                joint.worldFrameB(fb).transform(xb.set(0, 0, 1));
                double off = xb.angle(xa);
                delta.set(xb).cross(xa);
                if (off > 1e-9 && delta.lengthSquared() > 1e-18) turn(a, b, delta.normalize(off), 1);
                double angle = joint.currentHingeAngle();
                double limit = Math.max(joint.hingeMin, Math.min(joint.hingeMax, angle));
                if (limit != angle) {
                    joint.worldFrameA(fa).transform(xa.set(0, 0, 1));
                    turn(a, b, xa.mul(limit - angle), 1);
                }
                continue;
            }
            double swing = joint.currentSwing();
            if (swing > joint.swingLimit) {
                joint.worldFrameA(fa).transform(xa.set(1, 0, 0));
                joint.worldFrameB(fb).transform(xb.set(1, 0, 0));
                delta.set(xa).cross(xb);
                if (delta.lengthSquared() > 1e-18) turn(a, b, delta.normalize(joint.swingLimit - swing), 1);
            }
            double twist = joint.currentTwist();
            double limit = Math.max(joint.twistMin, Math.min(joint.twistMax, twist));
            if (limit != twist) {
                joint.worldFrameA(fa).transform(xa.set(1, 0, 0));
                joint.worldFrameB(fb).transform(xb.set(1, 0, 0));
                xa.add(xb);
                if (xa.lengthSquared() > 1e-9) turn(a, b, xa.normalize(limit - twist), 1);
            }
        }
    }

    /** Each driven body turns a share of the way toward its drive target, relative to its drive parent. */
    private void solveDrives(Ragdoll r) {
        Quaterniond target = qa, inverse = qb;
        for (RigidBody b : r.bodies) {
            if (b.disabled || b.fixed() || !(b.driveStrength > 0)) continue;
            RigidBody parent = b.driveParent;
            if (parent != null) parent.rot.mul(b.driveRel, target);
            else target.set(b.driveRot);
            double share = Math.min(1, b.driveStrength * h / (MUSCLE * Math.max(1e-6, settings.muscleTime)));
            rotationVector(target.mul(b.rot.conjugate(inverse)), delta);
            turn(parent == null || parent.disabled ? null : parent, b, delta, share);
        }
    }

    /** Nails hold their point, tearing out past their tear distance; ropes hold it within their slack. */
    private void solvePins(Ragdoll r) {
        for (Pin pin : r.pins) {
            if (pin.broken || pin.body.disabled) continue;
            RigidBody mate = pin.mate != null && !pin.mate.disabled ? pin.mate : null;
            pin.end(pa);
            if (mate != null) mate.localToWorld(pin.mateLocal, pb);
            else pb.set(pin.world);
            dir.set(pb).sub(pa);
            double len = dir.length();
            if (!pin.rope && len > pin.tearDistance) {
                pin.broken = true;
                continue;
            }
            double c = pin.rope ? len - pin.slack : len;
            if (c <= 0 || len < 1e-9) continue;
            pull(pin.body, pa, mate, pb, dir.div(len), c, pin.compliance);
        }
    }

    /** Whether the body was marked to pass through this box. */
    private static boolean passes(RigidBody b, double[] box) {
        if (b.passThrough == null) return false;
        for (double[] through : b.passThrough) if (Arrays.equals(through, box)) return true;
        return false;
    }

    private void collideBox(RigidBody b, double[] box) {
        if (box.length < 6) return;
        double r = b.boundingRadius;
        if (b.pos.x + r < box[0] || b.pos.x - r > box[3] || b.pos.y + r < box[1] || b.pos.y - r > box[4]
                || b.pos.z + r < box[2] || b.pos.z - r > box[5] || passes(b, box)) return;
        boxCenter.set(box[0] + box[3], box[1] + box[4], box[2] + box[5]).mul(0.5);
        boxHalf.set(box[3] - box[0], box[4] - box[1], box[5] - box[2]).mul(0.5);
        ident.identity();
        solving = b;
        overlap(b, null, boxCenter, ident, boxCenter, ident, boxHalf, -1, 0, box, null, Double.MAX_VALUE);
    }

    private void collideMover(Ragdoll r, MovingBox box, @Nullable boolean[] ghost, double size, double along,
                              double part) {
        if ((box.owner != null && box.owner == r.solidOwner) || size > box.mostSize) return;
        double span = box.stepTo - box.stepFrom;
        box.poseAt(box.stepFrom + span * along, span * part);
        for (RigidBody b : r.bodies) {
            if (b.disabled || b.fixed() || (ghost != null && Ragdoll.in(ghost, b))) continue;
            if (b.pos.distance(box.c) > b.boundingRadius + box.radius) continue;
            overlap(b, null, box.c, box.m, box.c0, box.m0, box.half, box.preferFace, box.preferWithin, null, box,
                    box.mostSpeed * h);
        }
    }

    private void collideSelf(Ragdoll r) {
        for (int i = 0; i < r.bodies.size(); i++) {
            RigidBody a = r.bodies.get(i);
            if (a.disabled) continue;
            for (int k = i + 1; k < r.bodies.size(); k++) {
                RigidBody b = r.bodies.get(k);
                if (b.disabled || (a.fixed() && b.fixed()) || r.areJointed(a, b)
                        || a.pos.distance(b.pos) > a.boundingRadius + b.boundingRadius) continue;
                b.rot.get(mb);
                b.prevRot.get(mb0);
                overlap(a, b, b.pos, mb, b.prevPos, mb0, b.halfExtents, -1, 0, null, null, Double.MAX_VALUE);
            }
        }
    }

    /**
     * Pushes {@code a} out of a box (centre {@code c}, axes {@code m}, half-size {@code half};
     * {@code c0}, {@code m0} a substep earlier), which is the body {@code b} when given: first
     * a's corners inside the box, then the box's corners inside a.
     */
    private void overlap(RigidBody a, @Nullable RigidBody b, Vector3d c, Matrix3d m, Vector3d c0, Matrix3d m0,
                         Vector3d half, int prefer, double within, @Nullable double[] box,
                         @Nullable MovingBox mover, double most) {
        for (int k = 0; k < 8; k++) {
            corner.set((k & 1) == 0 ? -a.halfExtents.x : a.halfExtents.x,
                    (k & 2) == 0 ? -a.halfExtents.y : a.halfExtents.y,
                    (k & 4) == 0 ? -a.halfExtents.z : a.halfExtents.z);
            a.localToWorld(corner, p);
            a.prevRot.transform(corner, q).add(a.prevPos);
            m.transformTranspose(l.set(p).sub(c));
            m0.transformTranspose(lp.set(q).sub(c0));
            int face = exit(l, lp, half, prefer, within, box);
            if (face < 0) continue;
            m.getColumn(face >> 1, n).mul((face & 1) == 1 ? 1 : -1);
            touch(a, b, p, n, depth, c, m, c0, m0, box, mover, most);
        }
        for (int k = 0; k < 8; k++) {
            corner.set((k & 1) == 0 ? -half.x : half.x, (k & 2) == 0 ? -half.y : half.y,
                    (k & 4) == 0 ? -half.z : half.z);
            m.transform(corner, p).add(c);
            m0.transform(corner, q).add(c0);
            a.worldToLocal(p, l);
            a.prevRot.transformInverse(lp.set(q).sub(a.prevPos));
            int face = exit(l, lp, a.halfExtents, -1, 0, null);
            if (face < 0) continue;
            n.set(0, 0, 0).setComponent(face >> 1, (face & 1) == 1 ? -1 : 1);
            a.rot.transform(n);
            touch(a, b, p, n, depth, c, m, c0, m0, box, mover, most);
        }
    }

    /**
     * The face (axis × 2, plus 1 on the positive side) by which a point inside a box leaves it,
     * or -1 when the point is outside; its depth goes to {@link #depth}. The face the point
     * crossed since {@code prev} wins over a shallower one, and {@code prefer} wins when it is
     * within {@code within} of the chosen depth. For a world {@code box}, faces that lead into a
     * neighbouring box are left out while any other face is open.
     */
    private int exit(Vector3d at, Vector3d prev, Vector3d half, int prefer, double within, @Nullable double[] box) {
        for (int f = 0; f < 6; f++) if (faceDepth(at, half, f) <= 0) return -1;
        int best = -1, crossed = -1;
        for (int pass = box == null ? 1 : 0; pass < 2 && best < 0; pass++) {
            double bestDepth = Double.MAX_VALUE, crossedDepth = Double.MAX_VALUE;
            for (int f = 0; f < 6; f++) {
                if (pass == 0 && !open(box, at, f)) continue;
                double deep = faceDepth(at, half, f);
                if (deep < bestDepth) {
                    bestDepth = deep;
                    best = f;
                }
                if (faceDepth(prev, half, f) <= 0 && deep < crossedDepth) {
                    crossedDepth = deep;
                    crossed = f;
                }
            }
        }
        int face = crossed >= 0 ? crossed : best;
        if (prefer >= 0 && prefer < 6 && faceDepth(at, half, prefer) <= faceDepth(at, half, face) + within) {
            face = prefer;
        }
        depth = faceDepth(at, half, face);
        return face;
    }

    /** Whether a point (relative to the box centre) leaving a world box by this face comes out clear of the other boxes. */
    private boolean open(double[] box, Vector3d at, int face) {
        d.set(at).add(boxCenter);
        int axis = face >> 1;
        d.setComponent(axis, (face & 1) == 1 ? box[axis + 3] + 1e-4 : box[axis] - 1e-4);
        for (double[] other : boxes) {
            if (other != box && other.length >= 6 && d.x > other[0] && d.x < other[3] && d.y > other[1]
                    && d.y < other[4] && d.z > other[2] && d.z < other[5] && !passes(solving, other)) return false;
        }
        return true;
    }

    private static double faceDepth(Vector3d at, Vector3d half, int face) {
        double v = at.get(face >> 1);
        return half.get(face >> 1) + ((face & 1) == 1 ? -v : v);
    }

    /** Resolves one contact at the world point {@code at} along {@code normal} and keeps it for the velocity pass. */
    private void touch(RigidBody a, @Nullable RigidBody b, Vector3d at, Vector3d normal, double deep,
                       Vector3d c, Matrix3d m, Vector3d c0, Matrix3d m0, @Nullable double[] box,
                       @Nullable MovingBox mover, double most) {
        if (ragdoll.calmOverlapSteps > 0) deep = Math.min(deep, CALM_PUSH * h);
        deep = Math.min(deep, most);
        // The surface's own velocity at the point: a moving box's sweep, or the world's.
        surf.zero();
        if (mover != null) {
            m.transformTranspose(d.set(at).sub(c));
            m0.transform(d).add(c0);
            surf.set(at).sub(d).div(h);
        } else if (box != null && !world.surfaceVelocity(box, surf)) {
            surf.zero();
        }
        ra.set(at).sub(a.pos);
        a.pointVelocity(ra, va);
        if (b != null) {
            rb.set(at).sub(b.pos);
            va.sub(b.pointVelocity(rb, vb));
        }
        double approach = va.sub(surf).dot(normal);
        double lambda = pull(a, at, b, at, normal, deep, 0);
        if (lambda <= 0) return;
        Contact k = contactCount < contacts.size() ? contacts.get(contactCount) : null;
        if (k == null) contacts.add(k = new Contact());
        contactCount++;
        k.a = a;
        k.b = b;
        k.normal.set(normal);
        k.surface.set(surf);
        k.lambda = lambda;
        k.approach = approach;
        a.worldToLocal(at, k.localA);
        if (b != null) b.worldToLocal(at, k.localB);
        if (b == null) {
            a.touching = true;
            if (-approach > a.maxImpact) {
                a.maxImpact = -approach;
                a.impactPoint.set(at);
                a.impactNormal.set(normal);
            }
        }
        if (mover != null && mover.catches) a.caughtBy = mover.head != null ? mover.head : mover;
        if (mover != null && normal.y > 0.5) {
            a.carrier = mover;
            a.carrierFresh = true;
            a.carryVel.set(surf);
            qa.setFromNormalized(m).mul(qb.setFromNormalized(m0).conjugate());
            rotationVector(qa, a.carryAng).div(h);
        }
        // Static friction: undo the point's sideways drift this substep while the grip can hold it.
        a.localToWorld(k.localA, d);
        a.prevRot.transform(k.localA, t).add(a.prevPos);
        d.sub(t);
        if (b != null) {
            b.localToWorld(k.localB, t);
            d.sub(t);
            b.prevRot.transform(k.localB, t).add(b.prevPos);
            d.add(t);
        } else {
            d.fma(-h, surf);
        }
        d.fma(-d.dot(normal), normal);
        double drift = d.length();
        k.grip = grip(k, box, mover, drift / h);
        if (drift > 1e-12) {
            a.localToWorld(k.localA, p);
            t.set(d).div(-drift);
            ra.set(p).sub(a.pos);
            double w = a.generalizedInvMass(ra, t);
            if (b != null) w += b.generalizedInvMass(rb.set(p).sub(b.pos), t);
            if (w > 0 && drift / w < k.grip * lambda) pull(a, p, b, p, t, drift, 0);
        }
    }

    /** The friction coefficient of a contact sliding at {@code speed}. */
    private double grip(Contact k, @Nullable double[] box, @Nullable MovingBox mover, double speed) {
        if (k.b != null) return settings.friction * 0.5 * (k.a.friction + k.b.friction);
        if (mover != null && k.a.caughtBy != null && k.a.caughtBy == (mover.head != null ? mover.head : mover)) {
            return CAUGHT_GRIP;
        }
        double surface = box != null ? world.surfaceGrip(box) : 1.0;
        return k.a.friction * settings.friction * surface * slopeGrip(k.normal.y, speed);
    }

    /** Velocities from the moved poses. */
    private void deriveVelocities(Ragdoll r) {
        for (RigidBody b : r.bodies) {
            if (b.disabled || b.fixed()) continue;
            b.vel.set(b.pos).sub(b.prevPos).div(h);
            b.rot.mul(b.prevRot.conjugate(qa), qb);
            rotationVector(qb, b.angVel).div(h);
        }
    }

    /** Friction, restitution, rolling damping and joint and drive damping at velocity level. */
    private void velocityPass(Ragdoll r) {
        SolverSettings s = settings;
        for (int i = 0; i < contactCount; i++) {
            Contact k = contacts.get(i);
            RigidBody a = k.a, b = k.b;
            a.localToWorld(k.localA, p);
            ra.set(p).sub(a.pos);
            a.pointVelocity(ra, va);
            if (b != null) {
                b.localToWorld(k.localB, q);
                rb.set(q).sub(b.pos);
                va.sub(b.pointVelocity(rb, vb));
            } else {
                va.sub(k.surface);
            }
            Vector3d normal = k.normal;
            double vn = va.dot(normal);
            t.set(va).fma(-vn, normal);
            double slide = t.length();
            if (slide > 1e-9) {
                t.div(slide);
                double w = a.generalizedInvMass(ra, t) + (b == null ? 0 : b.generalizedInvMass(rb, t));
                if (w > 0) {
                    j.set(t).mul(-Math.min(k.grip * k.lambda / h, slide) / w);
                    a.applyImpulse(p, j);
                    if (b != null) b.applyImpulse(q, j.negate());
                }
            }
            // A slow approach (what gravity adds in two substeps) does not bounce.
            double e = -k.approach > 2 * s.gravity * h
                    ? (b == null ? a.restitution : 0.5 * (a.restitution + b.restitution)) : 0;
            double w = a.generalizedInvMass(ra, normal) + (b == null ? 0 : b.generalizedInvMass(rb, normal));
            double dvn = -vn + Math.max(-e * k.approach, 0);
            if (w > 0 && dvn > 0) {
                j.set(normal).mul(dvn / w);
                a.applyImpulse(p, j);
                if (b != null) b.applyImpulse(q, j.negate());
            }
        }
        for (RigidBody b : r.bodies) {
            if (b.disabled || b.fixed() || !b.touching) continue;
            b.angVel.mul(Math.exp(-(b.rollingDamping >= 0 ? b.rollingDamping : s.rollingDamping) * h));
        }
        for (Joint joint : r.joints) {
            if (!joint.broken && !joint.a.disabled && !joint.b.disabled) {
                damp(joint.a, joint.b, Math.min(1, s.jointDamping * h));
            }
        }
        for (RigidBody b : r.bodies) {
            if (b.disabled || b.fixed() || !(b.driveStrength > 0)) continue;
            double rate = (b.driveDamping >= 0 ? b.driveDamping : s.jointDamping) * DRIVE_DAMPING
                    * Math.min(1, b.driveStrength) / Math.max(1e-6, s.muscleTime);
            RigidBody parent = b.driveParent;
            damp(parent == null || parent.disabled ? null : parent, b, Math.min(1, rate * h));
        }
    }

    /** Takes {@code share} of the spin of {@code b} relative to {@code a} (or the world) away. */
    private void damp(@Nullable RigidBody a, RigidBody b, double share) {
        d.set(b.angVel);
        if (a != null) d.sub(a.angVel);
        double spin = d.length();
        if (spin < 1e-9) return;
        d.div(spin);
        double w = b.angularInvMass(d) + (a == null ? 0 : a.angularInvMass(d));
        if (w <= 0) return;
        j.set(d).mul(spin * share / w);
        b.angVel.sub(b.applyInvInertia(j, t));
        if (a != null) a.angVel.add(a.applyInvInertia(j, t));
    }

    /**
     * Counts calm and slow steps and puts the ragdoll to sleep once it has been slow this step and
     * calm for {@code sleepSteps} steps in a row; a ragdoll slow for four times that long (or told
     * to {@linkplain Ragdoll#sleepSoon sleep soon}) needs one calm step.
     */
    private void updateSleep(Ragdoll r, CollisionWorld world) {
        if (r.neverSleep) return;
        SolverSettings s = settings;
        boolean slow = true, calm = true;
        for (RigidBody b : r.bodies) {
            if (b.disabled || b.fixed()) continue;
            if (b.vel.length() > s.sleepSpeed || b.angVel.length() > s.sleepSpin
                    || (b.carrier != null && b.carrier.moves())) slow = false;
            if (b.pos.distance(b.sleepRefPos) > s.sleepDistance
                    || 2 * Math.acos(Math.min(1, Math.abs(b.rot.dot(b.sleepRefRot)))) > s.sleepAngle) calm = false;
        }
        if (slow && r.slowSteps < Integer.MAX_VALUE) r.slowSteps++;
        if (calm) {
            r.calmSteps++;
        } else {
            r.calmSteps = 0;
            for (RigidBody b : r.bodies) {
                b.sleepRefPos.set(b.pos);
                b.sleepRefRot.set(b.rot);
            }
        }
        int need = r.slowSteps >= s.sleepSteps * 4 ? 1 : s.sleepSteps;
        if (slow && r.calmSteps >= need) {
            r.sleeping = true;
            r.sleepTicks = 0;
            for (RigidBody b : r.bodies) {
                b.vel.zero();
                b.angVel.zero();
            }
            r.sleepBoxesHash = boxesHash(r, world);
        }
    }

    /** An order-free hash of the boxes around the ragdoll. */
    private long boxesHash(Ragdoll r, CollisionWorld world) {
        double[] bb = r.bounds();
        look.clear();
        world.collectBoxes(bb[0] - MARGIN, bb[1] - MARGIN, bb[2] - MARGIN,
                bb[3] + MARGIN, bb[4] + MARGIN, bb[5] + MARGIN, look);
        long hash = look.size();
        for (double[] box : look) hash += Arrays.hashCode(box);
        return hash;
    }
}
