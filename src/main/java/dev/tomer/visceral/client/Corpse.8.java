/*
 * Keeps the client-side physics corpse of a living entity: its ragdoll, an optional skeletal rig,
 * and the wounds, gibs and stumps on its bodies. Hits and blasts come in through shockwave or
 * applyExplosion. A knocked-down corpse is thrown whole through blownOver and throwWhole, a frozen
 * one shatters, and otherwise each body takes its own impulse before each bone may shatter, be
 * crushed or detach. splitOff and shrinkToRemaining cut a bone's carved pieces away and then refit
 * the remaining box. Everything held in a body's local frame is shifted to match, so it stays put
 * in the world. The lastBlast, lastBlastStandIn and blastThrown fields carry state across calls,
 * so the same explosion is never counted twice.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.Humans;
import dev.tomer.visceral.client.gore.Gibs;
import dev.tomer.visceral.client.gore.GoreEffects;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.gore.VoxelCarver;
import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.client.skeleton.Rig;
import dev.tomer.visceral.client.skeleton.SkeletonBuilder;
import dev.tomer.visceral.combat.material.CreatureMaterial;
import dev.tomer.visceral.combat.material.DamageKind;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.WeaponType;
import dev.tomer.visceral.loot.Butchery;
import dev.tomer.visceral.loot.CarcassMath;
import dev.tomer.visceral.physics.Joint;
import dev.tomer.visceral.physics.Pin;
import dev.tomer.visceral.physics.Ragdoll;
import dev.tomer.visceral.physics.RagdollSplit;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.size.BodySize;
import dev.tomer.visceral.size.GiantBlasts;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;

public final class Corpse {

    /**
     * One generator shared by every corpse, used for sever rolls, blast jitter and random
     * headings.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    public final LivingEntity entity; //the entity this corpse came from
    public final CreatureMaterial mat; //the creature's material: shapes how this body takes hits and dismemberment
    @Nullable
    public final Rig rig; //skeletal rig, or null
    public final Ragdoll ragdoll; //the physics bodies, joints and pins of this corpse
    public GoreMaterial gore; //gore material for the particle bursts
    public boolean knockdown; //whether it has been knocked down
    public boolean crippled;
    public boolean flung;
    @Nullable
    private Pin tether;
    private double lastHitTime = -1.0; //when it was last struck
    int light = -1;

    public final List<Wound> wounds = new ArrayList<>();
    public final List<Gibs.Gib> gibs = new ArrayList<>();
    public final List<Stump> stumps = new ArrayList<>();
    //scales blast impulses
    final double blastPush;
    public boolean iced; //frozen: a blast shatters it instead of pushing it

    //the last blast taken, kept so a repeat of the same boom isn't taken twice
    @Nullable
    private RagdollManager.Blast lastBlast;
    private boolean lastBlastStandIn;
    /**
     * Speed already given by the last blast that struck while knocked down; a repeat of that blast
     * only adds the difference.
     */
    private double blastThrown;

    /**
     * Splits the carved {@code pieces} of {@code bone} off the body: the heaviest piece leads, the rest are welded to it,
     * the {@code far} bones are rehung on it, and what remains of the bone is shrunk to fit.
     */
    void splitOff(Bone bone, List<Gibs.Gib> pieces, List<Bone> far, Vector3d push, double now) {
        // Does nothing without a rig, once knocked down, or when no pieces were carved.
        if (rig == null || knockdown || pieces.isEmpty()) return;
        RigidBody b = bone.body;

        List<Gibs.Gib> sorted = new ArrayList<>(pieces);
        // The comparator is reversed (y before x), so the list runs heaviest first and
        // sorted.get(0) is the heaviest piece.
        sorted.sort((x, y) -> Double.compare(y.body.mass, x.body.mass));
        RigidBody main = sorted.get(0).body;
        // The push direction, or straight down when the push is near zero (squared length under
        // 1e-8).
        Vector3d n = push.lengthSquared() > 1.0E-8 ? new Vector3d(push).normalize() : new Vector3d(0, -1, 0);

        List<RigidBody> fresh = new ArrayList<>();
        for (Gibs.Gib piece : sorted) {
            Vector3d r = new Vector3d(piece.body.pos).sub(b.pos);
            // Each piece inherits the bone's rigid motion at its offset (v + ω×r) plus 0.8 along
            // n; for example, a bone at rest with n = (1,0,0) gives every piece a velocity of
            // (0.8,0,0).
            piece.body.vel.set(b.angVel).cross(r).add(b.vel).fma(0.8, n);
            piece.body.angVel.set(b.angVel);
            gibs.add(piece);
            fresh.add(piece.body);
            //the other pieces are welded to the heaviest one
            if (piece.body != main) ragdoll.addJoint(weld(main, piece.body));
        }
        // The rest of the bone recoils at half that rate against the push.
        b.vel.fma(-0.4, n);

        //bones beyond the cut now hang off the split-off piece
        for (Bone child : far) {
            // Children whose joint is already gone or broken are left as they are.
            if (child.joint == null || child.joint.broken) continue;
            child.joint = RagdollSplit.rehang(ragdoll, child.joint, main, child.body);
            child.parent = null;
        }
        // A copy of the position before the shrink is passed, because shrinkToRemaining moves
        // b.pos.
        shrinkToRemaining(bone, new Vector3d(b.pos));
        keepApart(fresh);
        ragdoll.wake();
        HitFeel.onBreak(entity);
        cutApartFx(new Vector3d(main.pos), n, now, VoxelDamage.searing());
    }

    /** Detaches {@code child} without a push and unparents it. */
    void loosen(Bone child, double now) {
        // Same guards as splitOff, and the child's joint must still be intact.
        if (rig == null || knockdown || child.joint == null || child.joint.broken) return;
        detach(child, new Vector3d(), now);
        child.parent = null;
    }

    /**
     * Counts parent links, so the root is 0 and its direct child is 1.
     */
    private static int depthOf(Bone b) {
        int d = 0;
        for (Bone p = b.parent; p != null; p = p.parent) {
            d++;
        }
        return d;
    }

    /**
     * Returns +1 when x lies on or in front of the plane through p with normal n, and -1 behind
     * it; a point exactly on the plane counts as +1.
     */
    private static int side(Vector3d x, Vector3d p, Vector3d n) {
        return new Vector3d(x).sub(p).dot(n) >= 0 ? 1 : -1;
    }

    private static boolean crosses(RigidBody b, Vector3d p, Vector3d n) {
        // n is taken into the body's frame, so reach is the box's half-width along n.
        Vector3d ln = b.rot.transformInverse(new Vector3d(n));
        double reach = Math.abs(ln.x) * b.halfExtents.x + Math.abs(ln.y) * b.halfExtents.y + Math.abs(ln.z) * b.halfExtents.z;
        double d = new Vector3d(b.pos).sub(p).dot(n);
        // True only if the plane passes within 85% of that half-width of the centre; with half
        // extents of 0.5 and n along x, that means |d| < 0.425, so a plane that only grazes a
        // corner does not count.
        return Math.abs(d) < reach * 0.85;
    }

    private static Joint rejoint(Joint j, RigidBody a, RigidBody b) {
        return RagdollSplit.rejoint(j, a, b);
    }

    /** A near-rigid weld between two bodies at their midpoint. */
    private static Joint weld(RigidBody a, RigidBody b) {
        // The anchor is the midpoint w, stored in each body's local frame, and the rest rotation
        // is b.rot⁻¹·a.rot, so the weld holds the pose the two bodies have now, within ±1 degree.
        Vector3d w = new Vector3d(a.pos).add(b.pos).mul(0.5);
        Joint out = new Joint(a, b, a.worldToLocal(w, new Vector3d()), b.worldToLocal(w, new Vector3d()),
                new Quaterniond(), new Quaterniond(b.rot).conjugate().mul(a.rot));
        out.swingLimit = Math.toRadians(1);
        out.twistMin = Math.toRadians(-1);
        out.twistMax = Math.toRadians(1);
        return out;
    }

    /**
     * Shrinks the bone's body to the bounds of what is left of its parts.
     *
     * <p>Everything held in the body's frame (model bindings, joint anchors, pins, wounds and stumps) is shifted to match.</p>
     */
    private void shrinkToRemaining(Bone bone, Vector3d origin) {
        RigidBody b = bone.body;
        // The frame is built around origin, the position from before the shrink.
        Matrix4f bodyWorld = SkeletonBuilder.bodyMatrix(b, origin);
        //bounds are gathered in the body's own frame
        Vector3f min = null, max = null;
        for (Map.Entry<Object, Rig.Binding> e : rig.bindings.entrySet()) {
            // Parts on other bodies and follower parts add nothing to the bounds.
            if (e.getValue().body() != b || (rig.info.followerOf.containsKey(e.getKey()))) continue;
            Matrix4f partWorld = new Matrix4f(bodyWorld).mul(e.getValue().rel());
            Vector3f[] box = VoxelDamage.remainingBounds(entity, e.getKey(), partWorld, bodyWorld);
            if (box == null) continue;
            if (min == null) {
                min = new Vector3f(box[0]);
                max = new Vector3f(box[1]);
            } else {
                min.min(box[0]);
                max.max(box[1]);
            }
        }
        if (min == null) return; //no part bounds
        // The centre of the new box in the body's frame; everything below moves by this amount.
        Vector3d shift = new Vector3d((min.x + max.x) * 0.5, (min.y + max.y) * 0.5, (min.z + max.z) * 0.5);
        double before = b.halfExtents.x * b.halfExtents.y * b.halfExtents.z;
        // Each half extent is floored at 0.02, so the box never collapses to zero.
        b.halfExtents.set(Math.max(0.02, (max.x - min.x) * 0.5), Math.max(0.02, (max.y - min.y) * 0.5), Math.max(0.02, (max.z - min.z) * 0.5));
        double after = b.halfExtents.x * b.halfExtents.y * b.halfExtents.z;
        //mass follows the volume ratio
        b.refit(b.mass * Math.max(0.05, Math.min(1.0, after / Math.max(1e-9, before))));
        // The centre moves in world space by the shift turned through the body's rotation, so the
        // box sits over the remaining parts.
        b.pos.add(b.rot.transform(new Vector3d(shift)));
        b.snapshotForRender();
        //the model parts move by the same shift inside the body's frame
        for (Rig.Binding binding : rig.bindings.values()) {
            // The body's origin moved by +shift, so the bindings move by -shift to keep their
            // world placement.
            if (binding.body() == b) binding.rel().translateLocal((float) -shift.x, (float) -shift.y, (float) -shift.z);
        }
        //joint anchors, pins, wounds and stumps move with the box
        for (Joint j : ragdoll.joints) {
            // Anchors move by -shift so each joint still attaches at the same world point.
            if (j.a == b) j.anchorA.sub(shift);
            if (j.b == b) j.anchorB.sub(shift);
        }
        for (Pin pin : ragdoll.pins) {
            if (pin.body == b) {
                pin.local.sub(shift);
                // A rope pin is clamped into the smaller box, because its old local point may now
                // lie outside it.
                if (pin.rope) pin.local.set(PickMath.clampInto(pin.local, b.halfExtents));
            }
        }
        for (int i = 0; i < wounds.size(); i++) {
            Wound w = wounds.get(i);
            // Wound is an immutable record, so the entry is replaced rather than changed.
            if (w.body() == b) wounds.set(i, new Wound(b, new Vector3d(w.local()).sub(shift), w.normal(), w.size()));
        }
        for (int i = 0; i < stumps.size(); i++) {
            Stump s = stumps.get(i);
            if (s.body() == b) stumps.set(i, new Stump(b, new Vector3d(s.local()).sub(shift), s.normal(), s.uAxis(), s.halfU(), s.halfV(), s.bony()));
        }
    }

    /**
     * False when there is no rig, or the body belongs to no bone.
     */
    private boolean isHead(RigidBody body) {
        Bone b = rig != null ? rig.boneOf(body) : null;
        return b != null && b.role == Bone.Role.HEAD;
    }

    /** How readily this bone comes off: the config setting, scaled by the bone's ease and the material's. */
    private float detachEase(Bone bone) {
        // For example, a config value of 1.0, a bone ease of 0.5 and a material severEase of 2
        // give an ease of 1.0.
        return (float) ((double) VisceralConfig.CLIENT.dismemberEase.get() * bone.detachEase) * mat.severEase;
    }

    private boolean butchered(HitInfo hit) {
        // Only chop or blade hits on a Mob that is neither a Slime nor human, and only while
        // Butchery is on.
        return (hit.weapon() == WeaponType.CHOP || hit.weapon() == WeaponType.BLADE)
            && entity instanceof Mob && !(entity instanceof Slime) && !Humans.isHuman(entity) && Butchery.on();
    }

    private boolean shouldSever(Bone bone, HitInfo hit, double deltaV, boolean killing, double total) {
        //a piercing hit never severs
        if (pierces(hit)) return false;

        //the bone's and the material's ease scale the damage
        float ease = detachEase(bone) * mat.effect(DamageKind.of(hit));
        // The 4 floor keeps the thresholds from shrinking toward zero on very weak creatures.
        float maxHealth = Math.max(4.0F, entity.getMaxHealth());

        total *= ease;
        deltaV *= ease;

        boolean ranged = hit.kind() == HitKind.PROJECTILE || hit.kind() == HitKind.HITSCAN;

        if (ranged) {
            //ranged hits sever only on a kill, judged by damage alone
            if (!killing) return false;
            // With maxHealth 20, a head needs max(10, 10) = 10 eased damage and any other bone
            // max(16, 15) = 16.
            float need = bone.role == Bone.Role.HEAD ? Math.max(10.0F, maxHealth * 0.50F) : Math.max(16.0F, maxHealth * 0.75F);
            return hit.damage() * ease >= need;
        }

        if (hit.kind() == HitKind.MELEE) {
            //a butchered carcass can lose limbs before it dies, once the accumulated damage reaches the sever threshold
            if (!killing && butchered(hit) && total / Math.min(1.0, Math.max(0.01, (double) VisceralConfig.CLIENT.dismemberEase.get()))
                >= CarcassMath.severAt(maxHealth, hit.weapon() == WeaponType.CHOP)) return true;
            //a killing blow rolls a chance; otherwise enough accumulated damage severs
            switch (hit.weapon()) {
                // Switch arrows don't fall through: if a killing hit misses its damage bar,
                // control goes on to return false.
                case CHOP -> {
                    if (killing) {
                        // With maxHealth 20, the bar is max(6, 7) = 7 eased damage, and then the
                        // chance is 0.75 × ease, capped at 1.
                        if (hit.damage() * ease >= Math.max(6.0F, maxHealth * 0.35F))
                            return RANDOM.nextFloat() < Math.min(1.0F, 0.75F * ease);
                    } else if (total >= Math.max(14.0F, maxHealth)) return true;
                }
                case BLADE -> {
                    if (killing) {
                        // With maxHealth 20, a kill needs 10 eased damage for a 0.40 × ease
                        // chance; without a kill, total must reach 28.
                        if (hit.damage() * ease >= Math.max(8.0F, maxHealth * 0.50F))
                            return RANDOM.nextFloat() < Math.min(1.0F, 0.40F * ease);
                    } else if (total >= Math.max(20.0F, maxHealth * 1.4F)) return true;
                }
                case BLUNT -> {
                    if (!mat.bluntSevers) return false; //this material doesn't sever from blunt hits
                    if (killing) {
                        if (hit.damage() * ease >= Math.max(6.0F, maxHealth * 0.35F)) return RANDOM.nextFloat() < Math.min(1.0F, 0.60F * ease);
                    } else if (total >= Math.max(14.0F, maxHealth)) return true;
                }
                default -> {
                    // Any other weapon has the highest bars: with maxHealth 20, 12 eased damage on
                    // a kill, or a total of 40 otherwise.
                    if (killing && hit.damage() * ease >= Math.max(12.0F, maxHealth * 0.60F))
                        return RANDOM.nextFloat() < Math.min(1.0F, 0.45F * ease);
                    else if (!killing && total >= Math.max(30.0F, maxHealth * 2.0F)) {
                        return true;
                    }
                }
            }

            return false;
        }

        //other hits sever only on a kill with enough impact
        return deltaV >= 11.0 && killing;
    }

    /** Throws the whole body away from the blast as one piece, with some spin. */
    private void blownOver(Vector3d center, double power, double radius, double minDv, boolean topUp, double now) {
        Vector3d com = centreOfMass();
        // Distance is taken from the centre of mass, less a 0.5 margin.
        double f = falloff(Math.max(0.0, com.distance(center) - 0.5), radius);
        // The speed is 6 × power × falloff, raised to at least minDv and capped at 11, then varied
        // by ±10% and scaled by blastPush. For example, power 2 at falloff 0.5 gives 6.
        double dv = Math.min(11.0, Math.max(6.0 * power * f, minDv)) * (0.9 + RANDOM.nextDouble() * 0.2) * blastPush;
        if (topUp) { //top up to how far this shot flings it, never stacking the same explosion
            double extra = dv - blastThrown;
            // A top-up under 0.5 is ignored; a first throw of 6 followed by a repeat that gives 8
            // adds only 2.
            if (extra < 0.5) return;
            blastThrown = dv;
            dv = extra;
        } else blastThrown = dv;
        // Speeds below 0.3 are dropped, but blastThrown has already been updated.
        if (dv < 0.3) return;

        //launched away from the blast and somewhat upward
        Vector3d away = new Vector3d(com).sub(center);
        if (away.lengthSquared() < 1.0E-6) away.set(0, 1, 0);
        away.normalize();
        Vector3d dir = new Vector3d(away.x, 0, away.z);
        // A blast directly above or below gives no horizontal heading, so a random one is used.
        if (dir.lengthSquared() < 1.0E-6) dir.set(RANDOM.nextGaussian(), 0, RANDOM.nextGaussian());
        // The heading is the horizontal unit vector plus the full away vector plus 0.45 up,
        // normalised, so the throw leans outward and upward.
        dir.normalize().add(away).add(0, 0.45, 0).normalize();

        //a close enough blast tears out the nails
        if (f > 0.25) ragdoll.tearNails(null, tether);

        //spin about the horizontal axis across the launch, pitching it end over end
        Vector3d axis = new Vector3d(0, 1, 0).cross(dir);
        if (axis.lengthSquared() < 1.0E-6) axis.set(1, 0, 0);
        axis.normalize();

        // The tumble rate is 0.6 × dv capped at 7, plus a small random yaw.
        Vector3d spin = new Vector3d(axis).mul(Math.min(7.0, 0.6 * dv)).add(0, RANDOM.nextGaussian() * 0.8, 0);
        throwWhole(new Vector3d(dir).mul(dv), spin, com);
        lastHitTime = now;
        // A crippled corpse that isn't flung, hit below 2, is only woken; anything else starts a
        // flight.
        if (crippled && !flung && dv < 2.0) {
            ragdoll.wake();
        } else {
            startFlight(now);
        }
        // Gore bursts only on a blast's first throw, never on a top-up.
        if (!topUp) GoreEffects.burst(new Vec3(com.x, com.y, com.z), gore, (int) (8 + 20 * f), 0.25 + power * f * 0.06, bodyScale());
    }

    /** Gives every enabled body the same {@code velocity} and angular {@code spin} about their common centre of mass {@code com}. */
    private void throwWhole(Vector3d velocity, Vector3d spin, Vector3d com) {
        Vector3d arm = new Vector3d();
        for (RigidBody b : ragdoll.bodies) {
            if (b.disabled) continue;
            arm.set(b.pos).sub(com);
            // Adding ω×arm makes the enabled bodies turn rigidly about com instead of each
            // spinning in place.
            b.vel.add(velocity).add(new Vector3d(spin).cross(arm));
            b.angVel.add(spin);
        }
    }

    /**
     * Damps each body's velocity relative to the mass-weighted mean, and its spin, down to a fifth.
     */
    void calmStart() {
        Vector3d mean = new Vector3d();
        double mass = 0;
        // The mean counts only enabled bodies, but the damping below applies to every body.
        for (RigidBody b : ragdoll.bodies) if (!b.disabled) { mean.fma(b.mass, b.vel); mass += b.mass; }
        // With no enabled mass, no velocity is changed.
        if (mass <= 0) return;
        mean.div(mass);
        for (RigidBody b : ragdoll.bodies) {
            b.vel.sub(mean).mul(0.2).add(mean); //keep only a fifth of each limb's own motion
            b.angVel.mul(0.2);                  //and a fifth of its spin
        }
    }

    /** Mass-weighted mean linear velocity of the enabled bodies. */
    private Vector3d meanVelocity() {
        Vector3d sum = new Vector3d();
        double mass = 0;
        for (RigidBody b : ragdoll.bodies) if (!b.disabled) { sum.fma(b.mass, b.vel); mass += b.mass; }
        // Returns the zero vector when no enabled body has mass.
        return mass > 0 ? sum.div(mass) : sum;
    }

    /**
     * Mass-weighted mean squared distance of the enabled bodies from {@code axis} through {@code com}.
     */
    private double gyration2(Vector3d com, Vector3d axis) {
        double sum = 0, mass = 0;
        Vector3d d = new Vector3d();
        for (RigidBody b : ragdoll.bodies) {
            if (b.disabled) continue;
            d.set(b.pos).sub(com);
            double along = d.dot(axis);
            //each box's own extent counts too
            sum += b.mass * (d.lengthSquared() - along * along + 2.0 / 9.0 * b.halfExtents.lengthSquared());
            mass += b.mass;
        }
        return mass > 0 ? sum / mass : 0.0;
    }

    private Vector3d centreOfMass() {
        Vector3d sum = new Vector3d();
        double mass = 0;
        for (RigidBody b : ragdoll.bodies) {
            if (b.disabled) continue;
            sum.fma(b.mass, b.pos);
            mass += b.mass;
        }
        // Falls back to the main body's position when no enabled body has mass.
        return mass > 0 ? sum.div(mass) : new Vector3d(mainBody().pos);
    }

    /** Takes an explosion at {@code center}: the manager's matching blast if there is one, otherwise a stand-in sized from {@code deltaV}. */
    private void applyExplosion(Vector3d center, double deltaV, double now) {
        //prefer the instance the manager stored, so the same blast isn't taken twice; otherwise make one from the impulse
        RagdollManager.Blast blast = RagdollManager.get().blastNear(center, now);
        boolean standIn = blast == null;
        if (standIn) blast = new RagdollManager.Blast(new Vec3(center.x, center.y, center.z), (float) Math.max(1.0, deltaV / 2.5), now);
        // minDv is used only when already knocked down.
        shockwave(blast, now, knockdown ? deltaV : 0.0, standIn);
    }

    /**
     * Pushes every body away from the blast by its falloff, then lets bones near it shatter, crush or come off.
     */
    void shockwave(RagdollManager.Blast b, double now) { shockwave(b, now, 0.0, false); }

    /**
     * @param minDv the least speed a knocked-down corpse is thrown at
     * @param standIn whether {@code blast} was made up here rather than taken from the manager
     */
    private void shockwave(RagdollManager.Blast blast, double now, double minDv, boolean standIn) {
        //the same blast, or a stand-in for it close in time and place, counts as a repeat
        boolean repeat = blast == lastBlast
            || lastBlast != null && standIn != lastBlastStandIn && Math.abs(blast.time() - lastBlast.time()) < 1.5
            && blast.center().distanceToSqr(lastBlast.center()) < 0.25;
        Vector3d center = new Vector3d(blast.center().x, blast.center().y, blast.center().z);
        // The radius is twice the power but at least 2, so power 3 reaches 6.
        double power = blast.power(), radius = Math.max(2.0, blast.power() * 2.0);

        //a knocked-down corpse is thrown whole; a repeat only tops up its speed
        if (knockdown) {
            // The blast is recorded even when it is a repeat, so blownOver can top up against
            // blastThrown.
            lastBlast = blast;
            lastBlastStandIn = standIn;
            blownOver(center, power, radius, minDv, repeat, now);
            return;
        }
        if (repeat) return;
        lastBlast = blast;
        lastBlastStandIn = standIn;
        //a frozen corpse doesn't get pushed: it shatters
        if (iced) {
            // Shatter happens only if the blast reaches the nearest point on the main body's box,
            // with strength 5 + power.
            Vector3d nearest = mainBody().clampToBox(center, new Vector3d());
            if (falloff(nearest.distance(center), radius) > 0) {
                Vector3d out = new Vector3d(mainBody().pos).sub(center);
                shatterAll(out.lengthSquared() < 1.0E-6 ? new Vector3d(0, 1, 0) : out, 5.0 + power, now);
            }
            return;
        }

        //lighter parts get pushed harder
        double maxMass = 0;
        // The heaviest mass counts disabled bodies too.
        for (RigidBody b : ragdoll.bodies) maxMass = Math.max(maxMass, b.mass);

        double strongest = 0;
        for (RigidBody b : ragdoll.bodies) {
            if (b.disabled) continue;
            Vector3d near = b.clampToBox(center, new Vector3d());
            double f = falloff(near.distance(center), radius);
            if (f <= 0) continue;
            Vector3d dir = new Vector3d(b.pos).sub(center);
            if (dir.lengthSquared() < 1.0E-6) dir.set(0, 1, 0);
            dir.normalize().add(0, 0.35, 0).normalize();
            // The factor is 1 for the heaviest body and nears 1.6 for a very light one; a body
            // with half the heaviest mass gets 1.3.
            double light = 1.0 + 0.6 * (1.0 - b.mass / Math.max(maxMass, 1.0E-6));
            // Capped at 28 and varied by ±15%; the impulse is multiplied by the body's mass and
            // applied off-centre, so it also adds spin.
            double dv = Math.min(28.0, 7.0 * power * f * light) * (0.85 + RANDOM.nextDouble() * 0.3);
            b.applyImpulse(near, dir.mul(dv * b.mass * blastPush)); //applied at the point nearest the blast
            strongest = Math.max(strongest, f);
        }
        // If no body was reached, there is no wake, no gore and no bone damage.
        if (strongest <= 0) return;
        ragdoll.wake();
        lastHitTime = now;
        //a close enough blast tears out the nails
        if (strongest > 0.25) ragdoll.tearNails(null, null);
        Vector3d mid = mainBody().pos;
        double scale = entity == null ? 1.0 : BodySize.scale(entity);
        GoreEffects.burst(new Vec3(mid.x, mid.y, mid.z), gore, (int) (10 + 30 * strongest), 0.3 + power * strongest * 0.08, scale);

        //then each bone near enough may shatter, be crushed or come off
        if (rig == null || knockdown) return;
        double destruction = (Double) VisceralConfig.CLIENT.destruction.get();
        // The loop runs over a copy, so changes to rig.bones during it don't affect the loop.
        for (Bone bone : new ArrayList<>(rig.bones)) {
            if (bone.shattered) continue; //already shattered
            //a big body takes only part of the blast on each part
            Vector3d he = bone.body.halfExtents;
            // Scales the intensity by the part's share of the blast, given the body scale, the
            // radius and the part's largest size.
            double giant = GiantBlasts.partShare(scale, radius, 2.0 * Math.max(he.x, Math.max(he.y, he.z)));
            Vector3d near = bone.body.clampToBox(center, new Vector3d());
            //the blast's effect falls off with distance
            double intensity = power * falloff(near.distance(center), radius) * destruction * giant * mat.effect(DamageKind.BLAST);
            Vector3d out = new Vector3d(bone.body.pos).sub(center);
            if (out.lengthSquared() < 1.0E-6) out.set(0, 1, 0);
            out.normalize();

            //the root takes a stronger blast to crush
            double burstAt = bone == rig.root ? 3.4 : 2.6;
            // The order is: shatter first at intensity 6.5 or more, then crush at 80% of burstAt
            // (2.08 for limbs, 2.72 for the root), and only then a roll to detach.
            if (intensity >= 6.5 && gibsAllowed() && shatter(bone, new Vector3d(out).mul(intensity * 3.0), 3.0 + intensity * 2.0, now)) continue;
            if (intensity >= burstAt * 0.8) {
                if (crush(bone, near, new Vector3d(out), new Vector3d(out), intensity * 7.0, VoxelCarver.Tool.BLAST, now)) continue;
            }

            double easy = intensity * detachEase(bone);
            if (bone.detachable && !bone.isDetached() && dismemberAllowed() && easy >= 1.2
                && RANDOM.nextDouble() < (easy - 1.2) / 1.2) {
                detach(bone, new Vector3d(out).mul(4.0 + intensity * 3.0), now);
            }
        }
    }

    /**
     * A mark fixed to a body: its position in that body's frame, its normal and its size;
     * shrinkToRemaining rebuilds these when the box moves.
     */
    public record Wound(RigidBody body, Vector3d local, Vector3d normal, float size) {}
}
