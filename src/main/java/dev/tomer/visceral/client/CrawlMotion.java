/*
 * Makes a ragdoll rig crawl by setting drive targets and strengths on its rigid bodies every tick.
 * bindAxes derives the torso and head axes the constructor takes. step then rights the whole body
 * toward the heading, steers the neck chain or the widened neck joint and the head toward the
 * gaze, and drives each limb by role: sprawled or trailed legs, and posed or cycling arms. Joint
 * limits widened along the way are saved in maps and neck fields, which release eases back while
 * reconnecting parent drives.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.client.skeleton.PoseModel;
import dev.tomer.visceral.client.skeleton.Rig;
import dev.tomer.visceral.physics.Joint;
import dev.tomer.visceral.physics.Righting;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.physics.Sprawl;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Crawling locomotion for a rig, done by driving its bodies' orientations rather than posing it.
 *
 * <p>Each step rights the torso toward the heading, turns the neck and head toward the look
 * direction, then drives the limbs: legs trail or sprawl, arms either follow a pose or swing
 * in the crawl cycle.
 */
public final class CrawlMotion {
	/**
	 * The rig whose bodies are driven; step reads rig.root.body directly, so the root must exist.
	 */
	final Rig rig;
	/** The torso's and head's axes in their own frames. Null torso axes disable righting. */
	@Nullable
	final Vector3d torsoLead, torsoDorsal, faceFwd, faceUp;
	/** Whether the torso was drawn upright, read once from the bind pose. */
	final boolean torsoUpright;
	/** How long the body has not been spinning fast, for {@link Righting#effort}. */
	double rightingStill;
	/** How fast the body is spinning, eased over ticks. */
	private double rightingSpin;
	private final CrawlLegs legs = new CrawlLegs();
	/** The neck joint widened while the head steers, restored on release. */
	@Nullable private Joint neck;
	/**
	 * The neck's own swing limit from before widening, paired with neck.
	 */
	private double neckOwn;
	/** The neck's own twist range, widened while the head steers and restored on release. */
	private double[] neckTwist;
	/**
	 * The neck twist range is widened to at least plus and minus this while crawling.
	 */
	static final double CRAWL_NECK_TWIST = Math.toRadians(85);
	/** How far the neck may swing while crawling. */
	static final double CRAWL_NECK = Math.toRadians(125);

	/** How strongly the head is driven, scaled by grip. */
	static final double HEAD_TONE = 0.45;
	private final CrawlGaze gaze = new CrawlGaze();

	/**
	 * Without faceUp, the head is turned by the shortest rotation from its face to the look
	 * direction, leaving roll free.
	 */
	public CrawlMotion(Rig rig, @Nullable Vector3d torsoLead, @Nullable Vector3d torsoDorsal, @Nullable Vector3d faceFwd,
	                   boolean torsoUpright) {
		this(rig, torsoLead, torsoDorsal, faceFwd, null, torsoUpright);
	}

	public CrawlMotion(Rig rig, @Nullable Vector3d torsoLead, @Nullable Vector3d torsoDorsal, @Nullable Vector3d faceFwd,
	                   @Nullable Vector3d faceUp, boolean torsoUpright) {
		this.faceUp = faceUp;
		this.rig = rig;
		this.torsoLead = torsoLead;
		this.torsoDorsal = torsoDorsal;
		this.faceFwd = faceFwd;
		this.torsoUpright = torsoUpright;
	}

	/**
	 * What the torso and the head point at, read from the model's bind geometry and expressed
	 * in each part's own frame.
	 */
	public record Axes(Vector3d lead, Vector3d dorsal, @Nullable Vector3d face, @Nullable Vector3d crown, boolean upright) {}

	/**
	 * Returns null when the model keeps its rest pose as drawn, lacks a distinct head, lacks
	 * bounds, or yields a degenerate centre or rotation.
	 */
	@Nullable
	public static Axes bindAxes(Rig rig) {
		PoseModel info = rig.info;
		Bone torso = rig.root;
		Bone head = rig.firstWithRole(Bone.Role.HEAD);
		if (info == null || info.restAsDrawn() || torso == null || head == null || head == torso) return null;

		float[] tb = info.bounds(torso.part), hb = info.bounds(head.part);
		if (tb == null || hb == null) return null;
		Matrix4f tm = info.modelMatrix(torso.part, true, new Matrix4f());
		Matrix4f hm = info.modelMatrix(head.part, true, new Matrix4f());
		// The box centre averages components 0 to 2 with 3 to 5 and is carried into model space by
		// the part's matrix.
		Vector3f tc = tm.transformPosition((tb[0] + tb[3]) / 2, (tb[1] + tb[4]) / 2, (tb[2] + tb[5]) / 2, new Vector3f());
		Vector3f hc = hm.transformPosition((hb[0] + hb[3]) / 2, (hb[1] + hb[4]) / 2, (hb[2] + hb[5]) / 2, new Vector3f());

		Vector3d toHead = new Vector3d(hc.x - tc.x, hc.y - tc.y, hc.z - tc.z);
		if (!toHead.isFinite() || toHead.lengthSquared() < 1.0E-8) return null;
		toHead.normalize();
		// The model's up sign follows yUp; front is always minus z.
		Vector3d up = new Vector3d(0, info.yUp() ? 1 : -1, 0);
		Vector3d front = new Vector3d(0, 0, -1);

		// With the head above the torso the lead runs toward the head and the back faces away
		// from the front; otherwise the torso leads forward and its back faces up.
		boolean upright = toHead.dot(up) > 0.75;
		Vector3d lead = upright ? toHead : front;
		Vector3d dorsal = upright ? new Vector3d(front).negate() : up;

		// Express the axes in each part's own bind frame.
		Quaterniond tq = bindTurn(tm), hq = bindTurn(hm);
		if (tq == null || hq == null) return null;
		// transformInverse turns each world bind direction into the part's own frame: lead and
		// dorsal for the torso, front as face and up as crown for the head.
		return new Axes(tq.transformInverse(new Vector3d(lead)).normalize(), tq.transformInverse(new Vector3d(dorsal)).normalize(), hq.transformInverse(new Vector3d(front)).normalize(), hq.transformInverse(new Vector3d(up)).normalize(), upright);
	}

	@Nullable
	private static Quaterniond bindTurn(Matrix4f m) {
		Quaternionf q = PoseMath.rotationOf(m, new Quaternionf());
		Quaterniond d = new Quaterniond(q.x, q.y, q.z, q.w);
		// A squared length of 0.5 or less marks a rotation that could not be read from the matrix,
		// so the caller gives up.
		return d.isFinite() && d.lengthSquared() > 0.5 ? d.normalize() : null;
	}

	/** Everything {@link #step} reads, for one tick. */
	public static final class Input {
		/** The way the body should go, world axes. */
		public final Vector3d heading = new Vector3d(0, 0, 1);
		/** Where the eyes are pointed, which the head turns toward. */
		public final Vector3d view = new Vector3d(0, 0, 1);
		/**
		 * Chooses the stronger arm drive in the crawl cycle.
		 */
		public boolean moving;
		/** Where in the stride the crawl cycle is, in radians. */
		public double phase;
		/** How much the drive is allowed to help, from 1 down toward 0. */
		public double grip = 1;
		/** Whether a player holds it. */
		public boolean held;
		/** Whether a long body spreads its limbs to the sides instead of trailing them. */
		public boolean sprawls;
		/** Whether an attack swing is in progress; its start triggers a lunge. */
		public boolean swinging;
		/**
		 * When false, the start of a swing does not push the head forward.
		 */
		public boolean lunges = true;
		/** What the arms are posed for, or null to swing them in the crawl cycle. */
		@Nullable
		public CrawlArms.Pose armPose;
	}

	/**
	 * Called once per tick with the tick's duration; it sets drive fields and wakes the ragdoll
	 * but moves nothing directly apart from the lunge impulse.
	 */
	public void step(Input in, double dt) {
		Vector3d heading = in.heading;
		double grip = in.grip;
		RigidBody root = rig.root.body;
		// The root is not driven toward a parent; righting turns it instead.
		root.driveParent = null;
		root.driveStrength = 0;

		Bone head = rig.firstWithRole(Bone.Role.HEAD);
		boolean longBody = !torsoUpright;

		double spin = root.angVel.length();
		// Eases toward the measured spin by min(1, 12 dt): at dt 0.05 the gap shrinks by 60
		// percent, so a jump from 0 to 10 reads 6.
		rightingSpin += (spin - rightingSpin) * Math.min(1.0, dt * 12);
		// Spinning fast resets the stillness time that righting effort builds up with.
		if (rightingSpin > 6) rightingStill = 0;
		else rightingStill += dt;
		// Effort grows with stillness and is scaled down by grip.
		double effort = Righting.effort(rightingStill, in.held) * grip;

		// Count the arms and legs still attached to the root.
		int arms = 0;
		boolean legLeft = false;
		for (Bone b : rig.bones) {
			if (b.shattered || b.isDetached()) continue;
			// Only limbs hanging directly off the root count, so a lost upper arm removes the
			// whole arm from the count.
			if (b.role == Bone.Role.ARM && b.parent == rig.root) arms++;
			legLeft |= b.role == Bone.Role.LEG && b.parent == rig.root;
		}

		// Without a torso lead axis the raw heading stands in for the body's forward.
		Vector3d bodyFwd = torsoLead == null ? heading : Righting.aim(root.rot, torsoLead, heading, new Vector3d());

		if (torsoLead != null && torsoDorsal != null) {
			// An upright body is raised more the more limbs it has left to hold itself up with.
			double raise = longBody ? 0.0 : (arms >= 2 ? 0.22 : arms == 1 ? 0.12 : 0.0) + (legLeft ? 0.1 : 0.0);
			Quaterniond rightTo = Righting.target(torsoLead, torsoDorsal, bodyFwd, raise, new Quaterniond());
			List<RigidBody> parts = new ArrayList<>();
			for (Bone b : rig.bones) if (!b.shattered && !b.isDetached()) parts.add(b.body);
			// Every unbroken, attached body is turned as one toward the righted torso rotation.
			Righting.applyWhole(parts, root, rightTo, effort, dt);
		}
		// A long body turns the chain between the root and the head toward the neck direction.
		if (longBody && head != null && !head.shattered && !head.isDetached()) {
			Vector3d neckTo = Righting.neckDirection(bodyFwd, new Vector3d());
			Bone above = head;
			// Walks from the head's parent up to, but not including, the root, stopping at the
			// first broken, detached or unjointed bone; above trails one bone behind.
			for (Bone b = head.parent; b != null && b != rig.root && !b.shattered && !b.isDetached() && b.joint != null; above = b, b = b.parent) {
				// The segment runs from where b hangs on its parent to where the bone above hangs
				// on b, turned into world space.
				Vector3d along = above.joint == null ? new Vector3d() : b.body.rot.transform(new Vector3d(above.joint.anchorA).sub(b.joint.anchorB));
				if (along.lengthSquared() > 1.0E-8) {
					b.body.driveParent = null;
					// The world rotation carrying that segment onto the neck direction is applied
					// on top of the current rotation.
					b.body.driveRot.set(new Quaterniond().rotationTo(along.normalize(), neckTo)).mul(b.body.rot);
					// Effort is floored at 0.3, so the strength never drops below 0.09.
					b.body.driveStrength = 0.30 * Math.max(0.3, effort);
				}
			}
		}
		if (head != null && !head.shattered) {
			// The neck is widened once per crawl, and only on an upright torso; its limits are
			// saved first so release can restore them.
			if (torsoUpright && head.joint != null && !head.isDetached() && neck == null) {
				neck = head.joint;
				neckOwn = neck.ownSwing();
				neck.stopEasing();
				neck.swingLimit = Math.max(neck.swingLimit, CRAWL_NECK);
				neckTwist = new double[] {neck.twistMin, neck.twistMax};
				neck.twistMin = Math.min(neck.twistMin, -CRAWL_NECK_TWIST);
				neck.twistMax = Math.max(neck.twistMax, CRAWL_NECK_TWIST);
			}
			// Grip is floored at 0.3, so the head keeps a strength of at least 0.135.
			head.body.driveStrength = HEAD_TONE * Math.max(0.3, grip);
			if (faceFwd != null && !head.isDetached()) {
				Vector3d face = head.body.rot.transform(new Vector3d(faceFwd));
				// The look direction follows the body's forward, steered toward the view.
				Vector3d look = gaze.step(bodyFwd, in.view, dt, new Vector3d());
				if (face.lengthSquared() > 1.0E-8) {
					head.body.driveParent = null;
					if (faceUp != null) {
						// Solve the whole orientation from both head axes.
						CrawlHead.facing(faceFwd, faceUp, look, head.body.driveRot);
					} else {
						// The shortest turn from the current face onto look, applied on top of the
						// current rotation.
						head.body.driveRot.set(new Quaterniond().rotationTo(face.normalize(), look)).mul(head.body.rot);
					}
				}
			}
		}

		// Arms can follow a pose only when one is given and both torso axes are known; otherwise
		// posed stays null and the arms cycle.
		CrawlArms.Frame frame = in.armPose != null && torsoLead != null && torsoDorsal != null ? CrawlArms.Frame.of(root.rot, torsoLead, torsoDorsal) : null;
		int armIndex = 0;
		// Only an upright body with an attached arm pulls, which gives trailing legs the stronger
		// tone.
		boolean pulls = !longBody && arms > 0;
		boolean sprawls = longBody && in.sprawls;
		sprawlTime += dt;
		// The legs trail opposite the heading.
		Vector3d legsBack = legs.back(new Vector3d(heading.x, 0, heading.z).negate(), dt);
		for (Bone b : rig.bones) {
			if (b.shattered || b.isDetached()) continue;
			if (b.joint == null) continue;
			// Root-attached legs, and arms on a long body, sprawl when asked; if sprawlLeg cannot,
			// they fall through to trailing.
			if (sprawls && b.parent == rig.root && (b.role == Bone.Role.LEG || (longBody && b.role == Bone.Role.ARM))) {
				if (sprawlLeg(b, grip)) continue;
			}
			// Lower leg segments, and every arm segment on a long body, always trail.
			if (b.role == Bone.Role.LEG || (longBody && b.role == Bone.Role.ARM)) {
				legs.trail(b, pulls, legsBack);
				continue;
			}
			// Past this point only upright-body arms hanging off the root are driven; other bones
			// are left as they are.
			if (b.role != Bone.Role.ARM || b.parent != rig.root) continue;

			// Points from the shoulder joint toward the arm body's origin, which is the direction
			// the arm extends.
			Vector3d along = b.body.rot.transform(new Vector3d(b.joint.anchorB).negate());
			if (along.lengthSquared() < 1.0E-8) {
				// Counted anyway, so the remaining arms keep their half-cycle offsets.
				armIndex++;
				continue;
			}
			along.normalize();

			// The pose picks a direction from the shoulder's world position and the root position;
			// null means this arm cycles instead.
			Vector3d posed = frame == null ? null : in.armPose.armFor(frame, b.parent.body.localToWorld(b.joint.anchorA, new Vector3d()), root.pos);
			if (posed != null) {
				// On first posing, the joint's own swing is saved and the limit raised to at least
				// POSED_SWING, until unpose restores it.
				if (!posedArms.containsKey(b.joint)) {
					posedArms.put(b.joint, b.joint.ownSwing());
					b.joint.stopEasing();
					b.joint.swingLimit = Math.max(b.joint.swingLimit, POSED_SWING);
				}
				b.body.driveParent = null;

				// The side is chosen once per posing, in the parent joint's frame.
				Vector3d side = posedSide.computeIfAbsent(b.joint, k -> {
					Quaterniond onParent = new Quaterniond(b.parent.body.rot).mul(k.frameA);
					Vector3d out = new Vector3d(b.parent.body.localToWorld(k.anchorA, new Vector3d())).sub(root.pos);
					return CrawlArms.firstSide(onParent.transformInverse(new Vector3d(posed)), onParent.transformInverse(out));
				});
				// The body rotation that lays the joint axis along the posed direction, adjusted
				// to be reachable from the chosen side.
				Quaterniond want = swingOnly(b, posed, side, new Quaterniond());
				// Turned toward the wanted rotation at a limited rate, relative to the parent.
				Quaterniond parentRot = b.parent.body.rot;
				Quaterniond wantRel = new Quaterniond(parentRot).conjugate().mul(want);
				Quaterniond held = posedHeld.computeIfAbsent(b.joint, k -> new Quaterniond(parentRot).conjugate().mul(b.body.rot));
				// held starts at the arm's current rotation relative to the parent and moves
				// toward the wanted relative rotation by at most POSED_TURN times dt per step, so
				// the arm follows its parent at once but changes pose at a limited rate.
				CrawlArms.limitTurn(held, wantRel, CrawlArms.POSED_TURN * dt, held);
				b.body.driveRot.set(parentRot).mul(held).normalize();
				// Grip is floored at 0.5 while posed.
				b.body.driveStrength = 1.0 * Math.max(0.5, grip);
				armIndex++;
				continue;
			}
			// Leaving the pose restores the joint's own limits before cycling.
			unpose(b.joint);

			// Each arm is offset by half a cycle so the arms alternate.
			double phase = in.phase + armIndex * Math.PI;
			// At phase 0, theta is 0.15 radians and the arm reaches almost straight along the
			// forward axis; at phase pi it is 1.9, about 109 degrees, so the arm points down and
			// slightly back. A second arm, offset by pi, is at the opposite point of the cycle.
			double theta = 0.15 + 0.875 * (1 - Math.cos(phase));
			Vector3d target = new Vector3d(bodyFwd).mul(Math.cos(theta)).add(0, -Math.sin(theta), 0).normalize();

			b.body.driveParent = null;
			b.body.driveRot.set(new Quaterniond().rotationTo(along, target)).mul(b.body.rot);
			// Strength is 0.55 times grip while moving and 0.3 times grip at rest.
			b.body.driveStrength = (in.moving ? 0.55 : 0.3) * grip;
			armIndex++;
		}

		// A lunge on the first tick of a swing.
		if (in.swinging && !wasSwinging && in.lunges && head != null && !head.shattered) {
			// The impulse is scaled by the head's mass, so heads of any weight get a comparable
			// push.
			head.body.applyImpulse(head.body.pos, new Vector3d(bodyFwd).mul(head.body.mass * 1.5));
		}
		// Updated every step, even when lunges is off, so re-enabling lunges does not fire one
		// mid-swing.
		wasSwinging = in.swinging;

		// Wakes the ragdoll so the new drive targets act even if it had come to rest.
		rig.ragdoll.wake();
	}

	/** Whether the last step saw a swing, so a lunge fires only when one starts. */
	private boolean wasSwinging;

	/** How long the sprawl has been running, for {@link Sprawl#drive}. */
	private double sprawlTime;

	/** Each sprawling leg's target rotation relative to its parent, computed once. */
	private final Map<Bone, Quaterniond> sprawlTurns = new IdentityHashMap<>();

	/** Each sprawling leg's own swing limit from before it was widened, restored on release. */
	private final Map<Joint, Double> sprawlSwing = new IdentityHashMap<>();

	/**
	 * Hold a leg out to the side. Returns false if the leg or the torso axes are missing.
	 */
	private boolean sprawlLeg(Bone b, double grip) {
		// Only called for bones whose parent is the root, so b.parent is non-null below.
		Joint j = b.joint;
		if (j == null || torsoLead == null || torsoDorsal == null) return false;

		Quaterniond turn = sprawlTurns.get(b);
		if (turn == null) {
			// The joint's rest rotation relative to its parent, and the joint x axis in the parent
			// frame, are the starting points for the sprawl turn.
			Quaterniond rest = new Quaterniond(j.frameA).mul(new Quaterniond(j.frameB).conjugate());
			Vector3d restDir = j.frameA.transform(new Vector3d(1, 0, 0));
			// Front and rear legs get different sideways directions, depending on where the joint
			// anchor sits along the torso lead.
			Vector3d dir = Sprawl.legDirection(torsoLead, torsoDorsal, j.anchorA, Sprawl.isFront(torsoLead, j.anchorA), new Vector3d());
			turn = Sprawl.legTurn(rest, restDir, dir, new Quaterniond());
			sprawlTurns.put(b, turn);
		}
		// The limit is widened once per leg, with its own value saved for release.
		if (!sprawlSwing.containsKey(j)) {
			sprawlSwing.put(j, j.ownSwing());
			j.stopEasing();
			j.swingLimit = Math.max(j.swingLimit, Sprawl.SWING);
		}

		// Driven relative to the parent.
		b.body.driveParent = b.parent.body;
		b.body.driveRel.set(turn);
		// Strength follows the sprawl's running time, with grip floored at 0.3.
		b.body.driveStrength = Sprawl.drive(sprawlTime) * Math.max(0.3, grip);
		return true;
	}

	/**
	 * Swing a joint's axis onto a world direction without twisting it.
	 */
	static Quaterniond swingOnly(Bone b, Vector3d dir, Quaterniond dest) {
		return swingOnly(b, dir, null, dest);
	}

	/**
	 * As above, but the direction is first made reachable from the given side
	 * ({@link CrawlArms#reachable}).
	 */
	static Quaterniond swingOnly(Bone b, Vector3d dir, @Nullable Vector3d side, Quaterniond dest) {
		// Needs a jointed bone with a parent; callers check both.
		Joint j = b.joint;
		Quaterniond onParent = new Quaterniond(b.parent.body.rot).mul(j.frameA);
		// The wanted direction is expressed in the frame of the joint on its parent; a zero
		// direction falls back to the joint x axis.
		Vector3d local = onParent.transformInverse(new Vector3d(dir));
		if (local.lengthSquared() < 1.0E-12) local.set(1, 0, 0);
		if (side != null) CrawlArms.reachable(local, side, local);
		Quaterniond swing = new Quaterniond().rotationTo(new Vector3d(1, 0, 0), local);
		// Parent rotation times joint frame times swing gives the joint frame's target;
		// multiplying by the inverse of frameB turns that into the body's own rotation.
		return dest.set(onParent).mul(swing).mul(new Quaterniond(j.frameB).conjugate());
	}

	/** Joints the pose has widened, with their own swing limits from before. */
	private final Map<Joint, Double> posedArms = new IdentityHashMap<>();
	/** Where the drive walked each posed joint to, relative to its parent. */
	private final Map<Joint, Quaterniond> posedHeld = new IdentityHashMap<>();
	/** The side each posed joint reaches from, chosen once ({@link CrawlArms#firstSide}). */
	private final Map<Joint, Vector3d> posedSide = new IdentityHashMap<>();
	/**
	 * Swing limit given to a posed shoulder joint, about 165 degrees.
	 */
	static final double POSED_SWING = Math.toRadians(165);

	/** Give a posed joint its own limits back. */
	private void unpose(Joint j) {
		posedHeld.remove(j);
		posedSide.remove(j);
		Double own = posedArms.remove(j);
		if (own == null) return;
		// Starting from whichever is larger, the own limit or the current swing plus 0.05, keeps
		// the joint inside its limit. For example, with an own limit of 0.8 and a current swing of
		// 1.5 it starts at 1.55 and is then eased down to 0.8.
		j.swingLimit = Math.max(own, j.currentSwing() + 0.05);
		// Eased back rather than set at once.
		j.easeLimitsTo(own, j.twistMin, j.twistMax, j.hingeMin, j.hingeMax, 0.6);
	}

	/** Give back everything this drive took from the limbs. */
	public void release() {
		// Iterates over a copy because unpose removes entries from posedArms.
		for (Joint j : new ArrayList<>(posedArms.keySet())) unpose(j);
		posedHeld.clear();
		posedSide.clear();
		gaze.reset();
		if (neck != null) {
			neck.swingLimit = Math.max(neckOwn, neck.currentSwing() + 0.05);
			// With a current twist of 1.2, t is 1.25, so the range first covers at least plus and
			// minus 1.25 and is then eased back to the saved range.
			double t = Math.abs(neck.currentTwist()) + 0.05;
			neck.twistMin = Math.min(neckTwist[0], -t);
			neck.twistMax = Math.max(neckTwist[1], t);
			neck.easeLimitsTo(neckOwn, neckTwist[0], neckTwist[1], neck.hingeMin, neck.hingeMax, 1.0);
			neck = null;
		}
		// Reconnect each attached body's drive to its parent.
		for (Bone b : rig.bones) if (b.parent != null && !b.isDetached()) b.body.driveParent = b.parent.body;
		// The root has no parent drive, so only its strength is zeroed.
		rig.root.body.driveStrength = 0;
		// Ease each sprawled leg's swing limit back to its own.
		for (java.util.Map.Entry<Joint, Double> e : sprawlSwing.entrySet()) {
			Joint j = e.getKey();
			// Same as unpose: the limit first covers the current swing, then is eased to the leg's
			// own.
			j.swingLimit = Math.max(e.getValue(), j.currentSwing() + 0.05);
			j.easeLimitsTo(e.getValue(), j.twistMin, j.twistMax, j.hingeMin, j.hingeMax, 1.0);
		}
		sprawlSwing.clear();
		sprawlTurns.clear();
		sprawlTime = 0;
		// The leg state is released last; it reconnects trailing limbs as well.
		legs.release(rig);
	}

	/**
	 * Release the drive, and have every body driven against its parent hold the rotation it
	 * already has.
	 */
	public void limp() {
		// After release, the attached bodies are driven relative to their parents again.
		release();
		for (Bone b : rig.bones) {
			if (b.parent != null && b.body.driveParent == b.parent.body) {
				// The target becomes the body's current rotation relative to its parent, so it
				// holds the pose it has.
				b.body.driveRel.set(b.parent.body.rot).conjugate().mul(b.body.rot);
			}
		}
	}
}
