/*
 * Holds the client-side state of one dead or downed body: the entity, its optional bone rig and
 * the physics ragdoll, plus flags and deadlines for timed effects such as freezing solid, rubber,
 * rocket flight, spasms, dissolving, toppling and stumbling. Each effect stores a deadline against
 * the `now` clock that callers pass in, and the matching update method compares against it.
 * `beforeSolve` must run before a ragdoll step and `afterSolve` after it, because they share
 * `stepMotion` and `energyBefore`. Each body's `maxImpact` is read after a step by the sound and
 * slam methods: `bounced` and `iceLanded` reset it to zero, while `impactSounds` and `reportSlams`
 * only read it.
 */
package dev.tomer.visceral.client;
import dev.tomer.visceral.client.gore.GoreEffects;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.gore.VoxelCarver;
import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.client.skeleton.Rig;
import dev.tomer.visceral.client.skeleton.SkeletonBuilder;
import dev.tomer.visceral.combat.Armor;
import dev.tomer.visceral.combat.BodyPlan;
import dev.tomer.visceral.combat.BodyPlans;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.armour.Barding;
import dev.tomer.visceral.hit.FallWeight;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.net.RagdollImpactPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.physics.Joint;
import dev.tomer.visceral.physics.Pin;
import dev.tomer.visceral.physics.Ragdoll;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.physics.Rubber;
import dev.tomer.visceral.physics.Topple;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Vector3d;

public final class Corpse {
	/**
	 * One random source shared by every corpse, used for sound pitches, particle spread and random
	 * choices.
	 */
	private static final RandomSource RANDOM = RandomSource.create();
	public final LivingEntity entity;
	/**
	 * Null when the body has no rig; most bone-based methods then return early, and `shatterAll`
	 * breaks the body whole instead.
	 */
	@Nullable public final Rig rig;
	public final Ragdoll ragdoll;
	public GoreMaterial gore;
	/**
	 * Time the corpse appeared; `dissolveStep` waits 0.4 s after it and `impactSounds` stays quiet
	 * for the first 0.1 s.
	 */
	public double born;
	public boolean knockdown;
	public boolean crippled;
	public boolean frozen;
	public boolean rattle;
	public boolean dissolve;
	// when the next piece dissolves
	private double nextDissolve;

	/**
	 * Indexed by equipment slot ordinal when `armourAt` asks `CorpseLooks.worn` what the limb
	 * wears.
	 */
	@Nullable ItemStack[] gear;
	/**
	 * Set by `dissolveStep` once no unshattered bone is left.
	 */
	public boolean invalid;
	boolean preview;
	// until when the chem keeps the limbs writhing
	public double spasmUntil = -1;

	// parts that are no longer drawn
	public final Set<Object> hiddenParts = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Scales the impulse in `hitIce` and, as its reciprocal, the landing weight in `impactSounds`.
	 */
	final double push;
	// frozen solid, every joint locked
	public boolean iced;
	// when the frost runs out
	double thawAt = -1;
	/**
	 * `iceLanded` ignores landings within 0.25 s of this time.
	 */
	private double icedAt;
	// what was there, put back after
	private boolean frostBefore;
	@Nullable private GoreMaterial goreBefore;


	/**
	 * Freezes the body solid for the given time: every joint locks and all parts move as one.
	 */
	void freezeSolid(double now, double seconds) {
		// The deadline is moved even when already iced, so refreezing extends the frost, while the
		// early return keeps `frostBefore` and `goreBefore` from being overwritten by the icy
		// state.
		thawAt = now + seconds;
		if (iced) return;
		iced = true;
		icedAt = now;
		frostBefore = frozen;
		goreBefore = gore;
		freeze();
		// Every live body takes the same mean velocity with no spin and no pose drive, so with the
		// joints locked the corpse travels as one rigid block.
		var whole = meanVelocity();
		for (var b : ragdoll.bodies) if (!b.disabled) {
			b.vel.set(whole);
			b.angVel.zero();
			b.driveStrength = 0;
		}
		for (var j : ragdoll.joints) if (!j.broken) j.lock();
		ragdoll.wake();
	}

	/**
	 * Locks every unbroken joint again while the body is iced.
	 */
	void reweld() {
		if (iced) for (var j : ragdoll.joints) if (!j.broken) j.lock();
	}

	/**
	 * Puts back the frozen flag saved in `freezeSolid`, unlocks every joint with 0.6, and holds
	 * the current pose so the thawed limbs don't spring back to an earlier shape.
	 */
	void thaw(double now) {
		if (!iced) return;
		iced = false;
		frozen = frostBefore;
		// A corpse that was already ice stays ice; otherwise it gets its old gore back.
		if (goreBefore != null && !frozen) gore = goreBefore;
		for (var j : ragdoll.joints) j.unlock(0.6);
		holdCurrentPose();
		ragdoll.wake();
		Sounds.play(mainBody().pos, "chem.thaw", 0.7f, 1 + RANDOM.nextFloat() * 0.2f);
	}

	/**
	 * Shatters every part, pushing the pieces along dir.
	 */
	void shatterAll(Vector3d dir, double strength, double now) {
		// The position is copied before the pieces scatter, so the sounds and burst come from
		// where the body stood.
		var at = new Vector3d(mainBody().pos);
		// Unlock first so the pieces can fly apart.
		for (var j : ragdoll.joints) j.locked = false;
		// Clearing `iced` here means a later `thaw` returns at once, while `freeze()` keeps the
		// body marked frozen with ice gore.
		iced = false;
		freeze();
		ragdoll.wake();
		Sounds.play(at, "chem.shatter", 1, 0.9f + RANDOM.nextFloat() * 0.2f);
		// Several pieces, landing at different times — not one.
		for (int i = 0; i < 4; i++) {
			Sounds.later(0.05 + RANDOM.nextDouble() * 0.4, at, "gib.ice",
				0.7f, 1 + RANDOM.nextFloat() * 0.5f);
		}
		// broken glass, not wet
		GoreEffects.burst(
			new Vec3(at.x, at.y, at.z), gore, 40, 0.45, bodyScale());
		HitFeel.onBreak(entity);

		if (rig == null) {
			RagdollManager.get().breakWhole(this, now);
			return;
		}
		// One push shared by every piece.
		var push = new Vector3d(dir).normalize().mul(strength * 0.5);
		// Loops over a copy of the bone list and leaves the root for last, after every other bone
		// has been shattered.
		for (var b : new ArrayList<>(rig.bones)) if (b != rig.root) shatter(b, push, strength, now);
		shatter(rig.root, push, strength, now);
	}

	// energy of the ragdoll before the step, kept while rubber
	private double energyBefore;

	public boolean rubber;

	// mean velocity of the body before the step
	private final Vector3d stepMotion = new Vector3d();

	/**
	 * Rubber needs both the mean velocity and the energy before the step; an iced body only needs
	 * the velocity, which `iceLanded` compares with after the step.
	 */
	void beforeSolve(double gravity) {
		if (iced || rubber) stepMotion.set(meanVelocity());
		if (rubber) energyBefore = Rubber.energy(ragdoll, gravity);
	}

	void afterSolve(double gravity) {
		if (rubber) {
			Rubber.bounceWhole(ragdoll, stepMotion);
			// Energy is topped back up only when nothing pins the body.
			if (ragdoll.pins.isEmpty()) Rubber.keepEnergy(ragdoll, energyBefore, gravity);
		}
	}

	/**
	 * Plays the landing sounds of an iced body and reports a hard landing.
	 */
	private void iceLanded(double now) {
		impactSounds(now);
		double hardest = 0;
		for (var b : ragdoll.bodies) {
			hardest = Math.max(hardest, b.maxImpact);
			b.maxImpact = 0;
		}
		// What the body actually lost — not what it was handed.
		double stopped = meanVelocity().distance(stepMotion);
		// Not the instant it was frozen, and not twice in a heartbeat.
		if (now - icedAt <= 0.25 || now - lastSlam < 0.4) return;
		// Only a hard landing counts, and only where this body moves.
		if (hardest < 3.75 || stopped < 7.5 || !BodyStream.movesHere(this)) return;
		// Shares `lastSlam` with `reportSlams`, so an ice landing and a slam report can't both
		// fire within 0.4 s.
		lastSlam = now;
		ClientChem.landed(this, (float) stopped);
	}

	// when the rubber effect ends
	double rubberUntil = -1;
	// What the bones were before the chem softened them.
	@Nullable private double[] beforeRubber;

	/**
	 * Softens the skeleton so the body bends; what it is struck with bends it.
	 */
	void goRubber(double now, double seconds) {
		// The deadline is extended on every call, but the bone values are saved only on the first,
		// so a second dose can't save the already softened values as the originals.
		rubberUntil = now + seconds;
		if (!rubber) {
			rubber = true;
			// Remember what it was made of, to put it back afterwards.
			beforeRubber = Rubber.apply(ragdoll);
		}
		ragdoll.wake();
	}

	void endRubber() {
		if (rubber) {
			rubber = false;
			if (beforeRubber != null) Rubber.restore(ragdoll, beforeRubber);
			beforeRubber = null;
		}
	}

	/**
	 * Plays only the strongest bounce of the step.
	 */
	private void bounced(double now) {
		RigidBody hardest = null;
		for (var b : ragdoll.bodies) {
			if (!b.disabled && (hardest == null || b.maxImpact > hardest.maxImpact)) hardest = b;
		}
		// Pitch falls as the hit gets harder and volume rises: an impact of 10 gives pitch 1.0 and
		// volume about 0.71, while 16 or more gives pitch 0.7 and full volume.
		if (hardest != null && hardest.maxImpact >= 2.5 && now - lastThud >= 0.12) {
			lastThud = now;
			float pitch = (float) Math.max(0.7, 1.5 - hardest.maxImpact * 0.05);
			Sounds.play(hardest.impactPoint, "chem.bounce",
				(float) Math.min(1, hardest.maxImpact / 14.0), pitch);
		}
		for (var b : ragdoll.bodies) b.maxImpact = 0;
	}

	// Fizz or rocket, not both.
	double fizzUntil = -1;
	double rocketUntil = -1;

	/**
	 * Sends the body flying until the given time.
	 */
	void launch(double now, double until) {
		// Clearing the fizz deadline keeps fizz and rocket from running at once.
		fizzUntil = -1;
		rocketUntil = until;
		if (knockdown) startFlight(now);
		unsettle(now);
		ragdoll.wake();
	}

	/**
	 * Kicks some of the limbs at random.
	 */
	void spasm(double now) {
		// Each non-root, unshattered bone has a one-in-four chance per call of a random spin kick,
		// Gaussian with spread 6 on each axis.
		if (now > spasmUntil || rig == null) return;
		for (var b : rig.bones) {
			if (b != rig.root && !b.shattered && RANDOM.nextInt(4) == 0) {
				b.body.angVel.add(RANDOM.nextGaussian() * 6, RANDOM.nextGaussian() * 6, RANDOM.nextGaussian() * 6);
			}
		}
		ragdoll.wake();
	}

	/**
	 * Makes one random remaining piece vanish, hiding its parts; the body is gone once none are left.
	 */
	void dissolveStep(double now) {
		// Takes one piece every 0.22 s, starting no sooner than 0.4 s after the body appeared.
		if (!dissolve || rig == null || now < nextDissolve || now - born < 0.4) return;
		nextDissolve = now + 0.22;
		// What is left to take.
		var left = new ArrayList<Bone>();
		for (var b : rig.bones) if (!b.shattered) left.add(b);
		var level = Minecraft.getInstance().level;
		// Nothing left to take, so the corpse is marked invalid for removal.
		if (left.isEmpty()) {
			invalid = true;
			return;
		}
		var b = left.get(RANDOM.nextInt(left.size()));

		// Hides every model part bound to the chosen body, then disables it and breaks the joints
		// and pins that touch it, so the rest of the ragdoll no longer hangs on it.
		for (var e : rig.bindings.entrySet())
			if (e.getValue().body() == b.body) hiddenParts.add(e.getKey());
		b.shattered = true;
		b.body.disabled = true;
		b.body.frozen = true;
		for (var j : ragdoll.joints)
			if (j.a == b.body || j.b == b.body) j.broken = true;
		for (var pin : ragdoll.pins)
			if (pin.body == b.body) pin.broken = true;
		// An arrow standing in it should fall, not hang in the air.
		StuckProjectiles.onBodyDestroyed(b.body);

		var p = b.body.pos;
		if (level != null)
			for (int i = 0; i < 18; i++) level.addParticle(ParticleTypes.PORTAL, p.x,
				p.y, p.z, RANDOM.nextGaussian() * 0.6, RANDOM.nextGaussian() * 0.6, RANDOM.nextGaussian() * 0.6);
		// A list of one means this was the last piece, so the closing sound plays once.
		if (left.size() == 1)
			Sounds.play(p, SoundEvents.ENDERMAN_TELEPORT, 0.6f, 0.7f);
	}

	// last impact sound, so one tumble doesn't play it every step
	private double lastThud = -1;

	private static final double STUMBLE_SECONDS = 0.8;
	private double stumbleUntil = -1;
	private double toppleUntil = -1;
	private double toppleStart;
	private final List<Bone> toppleLegs = new ArrayList<>();

	/**
	 * Starts a quadruped toppling over sideways on its legs.
	 */
	boolean startTopple(Vector3d push, double now) {
		// Only quadrupeds with a rig topple; the count of standing legs decides whether the body
		// can stay up on them.
		if (rig == null || BodyPlans.forEntity(entity) != BodyPlan.QUADRUPED) return false;
		var legs = new ArrayList<Bone>();
		int upper = 0;
		for (var b : rig.bones)
			if (b.role == Bone.Role.LEG && !b.shattered && !b.isDetached() && b != rig.root) {
				legs.add(b);
				// Count limbs, not bones: a limb is counted once, not once per joint of it.
				if (b.parent == null || b.parent.role != Bone.Role.LEG) upper++;
			}
		if (!Topple.standsOnItsOwn(upper, false)) return false;
		// Body yaw in degrees becomes radians, then a horizontal facing vector (-sin, 0, cos).
		float yaw = entity.yBodyRot * 0.017453292F;
		var forward = new Vector3d(-Mth.sin(yaw), 0, Mth.cos(yaw));
		var side = Topple.side(forward, push, RANDOM.nextBoolean() ? 1.0 : -1.0);

		var bodies = new ArrayList<RigidBody>();
		for (var b : legs) bodies.add(b.body);
		Topple.begin(bodies, side);

		toppleLegs.clear();
		toppleLegs.addAll(legs);
		toppleStart = now;
		// The topple lasts 1.8 s from now; `updateTopple` clears the leg list once it ends.
		toppleUntil = now + 1.8;
		ragdoll.wake();
		return true;
	}

	void updateTopple(double now) {
		if (toppleLegs.isEmpty() || rig == null) return;
		// A frozen, iced or knocked-down body gets no leg drive, which takes the branch that holds
		// the pose right away.
		double drive = frozen || iced || knockdown ? 0 : Topple.legDrive(now - toppleStart);
		if (drive <= 0) {
			for (var b : toppleLegs) {
				if (b.parent != null && b.body.driveParent == null && !b.shattered && !b.isDetached()) {
					// Once the drive runs out, each leg is held at its current rotation relative
					// to its parent (the parent's inverse rotation times its own), and only if no
					// other drive parent is set.
					b.body.driveParent = b.parent.body;
					b.body.driveRel.set(b.parent.body.rot).conjugate().mul(b.body.rot);
				}
			}
			if (now >= toppleUntil) {
				toppleLegs.clear();
				return;
			}
		} else {
			for (var b : toppleLegs)
				if (!b.shattered && !b.isDetached()) b.body.driveStrength = drive;
		}
		ragdoll.wake();
	}

	private final Vector3d stumbleFrom = new Vector3d();
	private final Vector3d stumbleDir = new Vector3d();
	@Nullable private Pin hips;

	/**
	 * Starts a stumble: the pelvis is led a little way along the given direction.
	 */
	void startStumble(Vector3d along, double now) {
		if (rig == null) return;
		var root = rig.root.body;
		// Only the horizontal part of the direction is kept; one close to zero is replaced by a
		// random horizontal direction so normalising has a length to work with.
		stumbleUntil = now + STUMBLE_SECONDS;
		stumbleFrom.set(root.pos);
		stumbleDir.set(along.x, 0, along.z);
		if (stumbleDir.lengthSquared() < 1e-6) stumbleDir.set(RANDOM.nextGaussian(), 0, RANDOM.nextGaussian());
		stumbleDir.normalize();
	}

	void updateStumble(double now) {
		if (hips == null) return;
		// t runs from 0 to 1 over the stumble, and the hip pin is released at 0.65.
		double t = 1 - (stumbleUntil - now) / STUMBLE_SECONDS;
		if (t >= 0.65) {
			hips.broken = true;
			ragdoll.pins.remove(hips);
			hips = null;
			return;
		}
		// smoothstep: eases in and out
		double e = t * t * (3 - 2 * t);
		// At t = 0.5 the ease is 0.5, so the pin target sits 0.225 along the direction and 0.06
		// below where the pelvis started.
		hips.world.set(stumbleFrom).fma(0.45 * e, stumbleDir).add(0, -0.12 * e, 0);
		ragdoll.wake();
	}

	/**
	 * Whether the armour on the limb nearest the point stops a ray hit; shows sparks if it does.
	 */
	private boolean armourKeepsOut(HitInfo hit, Vector3d point) {
		// Armour only matters for ray hits on a standing, uncrippled body with a rig, and not once
		// the manager has decided on gore.
		if (knockdown || crippled || rig == null || !hit.kind().isRay()) return false;
		if (RagdollManager.get().goreDecided()) return false;
		var near = ragdoll.closestBody(point);
		var bone = near == null ? null : rig.boneOf(near);
		var piece = bone == null ? ItemStack.EMPTY : armourAt(bone);
		if (!Armor.keepsOut(piece, hit)) return false;
		CorpseArmourSparks.show(piece, hit.point(), hit.direction());
		return true;
	}

	/**
	 * Whether the limb is armoured; barding covers everything but the legs.
	 */
	private boolean armouredAt(Bone b) {
		var region = regionOf(b);
		// Because `regionOf` maps every leg to LEFT_LEG, barding counts for every bone except
		// legs.
		if (region != BodyRegion.LEFT_LEG && Barding.worn(entity)) return true;
		return !armourAt(b).isEmpty();
	}

	/**
	 * Folds both sides into the left region, which is enough to pick an armour slot; `reportSlams`
	 * makes its own left/right split from the bone name.
	 */
	private static BodyRegion regionOf(Bone b) {
		return switch (b.role) {
			case HEAD -> BodyRegion.HEAD;
			case ARM -> BodyRegion.LEFT_ARM;
			case LEG -> BodyRegion.LEFT_LEG;
			default -> BodyRegion.TORSO;
		};
	}

	/**
	 * The armour piece covering the limb, or an empty stack.
	 */
	private ItemStack armourAt(Bone b) {
		BodyRegion region = regionOf(b);
		// Barding covers all but the legs.
		if (region != BodyRegion.LEFT_LEG && Barding.worn(entity)) return Barding.of(entity);
		var slot = Armor.slotFor(region);
		var worn = slot == null ? ItemStack.EMPTY
			: CorpseLooks.worn(gear, slot.ordinal(), knockdown, entity.getItemBySlot(slot));
		// Only an actual armour item counts; anything else in the slot is treated as empty.
		return worn.getItem() instanceof ArmorItem ? worn : ItemStack.EMPTY;
	}

	private double lastBruise = -1;

	/**
	 * Dents the limb with a blunt blow, its force scaled from the hit strength.
	 */
	private void bruise(Bone bone, Vector3d point, Vector3d into, double strength) {
		// Strength is divided by 12: a hit of 12 gives force 1, which `carveNow` then receives as
		// 12 and 1.
		bruise(bone, point, into, (float) (strength / 12.0), false);
	}

	private void bruise(Bone bone, Vector3d point, Vector3d into, float force, boolean deep) {
		// A stump can't be dented in.
		if (rig == null || bone.shattered || bone.halved || !gibsAllowed() ||
			!VoxelDamage.enabled() || preview || force <= 0) return;
		final var body = bone.body;
		var origin = new Vector3d(body.pos);
		var base = SkeletonBuilder.bodyMatrix(body, origin);
		// Carves every visible part bound to this bone's body, placing each in the world by the
		// body matrix times that part's offset.
		for (var e : new ArrayList<>(rig.bindings.entrySet())) {
			var part = e.getKey();
			if (e.getValue().body() != body || rig.info.bounds(part) == null || hiddenParts.contains(part)) continue;
			var partWorld = new Matrix4f(base).mul(e.getValue().rel());
			VoxelDamage.carveNow(this, part, partWorld, origin, point, into, new Vector3d(),
				VoxelCarver.Tool.BRUISE, force * 12, force, deep, new Vector3d(), 0);
		}
	}

	private final Map<Bone, Double> slammed = new IdentityHashMap<>();
	double mouthCalmUntil = -1;
	private double lastSlam = -1;

	/**
	 * Reports the hardest slam of the step to the server, with the body region it hit.
	 */
	private void reportSlams(double now) {
		// One landing, one resolution.
		if (now - lastSlam < 0.4) return;
		if (now < mouthCalmUntil) return;
		// One landing, one report: the hardest body carries it.
		Bone hardest = null;
		for (var b : rig.bones) if (!b.body.disabled &&
			(hardest == null || b.body.maxImpact > hardest.body.maxImpact)) hardest = b;
		// Only the single hardest impact above 6 is reported, at most once per 0.4 s and not while
		// the mouth is calm.
		if (hardest == null || hardest.body.maxImpact <= 6) return;
		lastSlam = now;
		for (var b : List.of(hardest)) {
			double impact = b.body.maxImpact;
			slammed.put(b, now);
			String n = b.name.toLowerCase(Locale.ROOT);
			// The side comes from the bone name: anything without "left" in it counts as right.
			boolean left = n.contains("left");
			BodyRegion region = switch (b.role) {
				case HEAD -> BodyRegion.HEAD;
				case ARM -> left ? BodyRegion.LEFT_ARM : BodyRegion.RIGHT_ARM;
				case LEG -> left ? BodyRegion.LEFT_LEG : BodyRegion.RIGHT_LEG;
				default -> BodyRegion.TORSO;
			};
			VisceralNetwork.CHANNEL.sendToServer(new RagdollImpactPacket(
				entity.getId(), region.ordinal(), (float) impact));
		}
	}

	/**
	 * Plays the sound of the hardest impact of the step.
	 */
	private void impactSounds(double now) {
		// Reads `maxImpact` without resetting it; the sound is limited to once per 0.15 s and
		// needs an impact of at least 4.
		if (now - lastThud < 0.15) return;
		// Not right after the body appeared.
		if (now - born < 0.1) return;

		RigidBody hardest = null;
		for (var b : ragdoll.bodies) {
			if (!b.disabled && (hardest == null || b.maxImpact > hardest.maxImpact)) hardest = b;
		}
		if (hardest == null || hardest.maxImpact < 4) return;
		lastThud = now;
		// 4..14 maps to a soft thud through to a hard one
		double speed = hardest.maxImpact;
		// The reciprocal of `push`, with 0.001 as the floor, so a zero push gives 1000 rather than
		// a division by zero.
		double weight = FallWeight.selfScale(1 / Math.max(0.001, push));
		float volume = (float) (Math.min(1, speed / 14) * weight);
		BodyFeel.landed(this, hardest, speed, volume, rattle);
	}

	/**
	 * Marks the body frozen and turns its gore to ice.
	 */
	void freeze() {
		frozen = true;
		gore = GoreMaterial.ICE;
	}

	/**
	 * Pushes a frozen body at the hit point and shatters it when struck hard enough.
	 */
	private void hitIce(Vector3d point, Vector3d dir, double deltaV, double now) {
		var target = ragdoll.closestBody(point);
		if (target == null) return;
		// The impulse is direction × deltaV × push × total mass × 0.5, so heavier bodies get a
		// proportionally larger push.
		ragdoll.applyImpulse(target, point, new Vector3d(dir).mul(deltaV * push * ragdoll.totalMass() * 0.5));
		// An iced body that is knocked down goes flying.
		if (iced && knockdown) startFlight(now);
		var level = Minecraft.getInstance().level;
		if (level != null)
			for (int i = 0; i < 10; i++) level.addParticle(ParticleTypes.SNOWFLAKE,
				point.x, point.y, point.z, RANDOM.nextGaussian() * 0.1, 0.1, RANDOM.nextGaussian() * 0.1);
		// Below deltaV 3, or when knocked down, the hit only pushes and sprinkles frost.
		if (deltaV < 3 || knockdown) return;
		// A frozen burst shatters the whole body.
		if (iced) {
			// The whole iced body bursts, with strength 4 + deltaV/2: deltaV 6 gives 7.
			shatterAll(dir, 4 + deltaV * 0.5, now);
			return;
		}
		var bone = rig.boneOf(target);
		if (bone != null && !bone.shattered && shatterIce(bone, dir, deltaV, now)) {
			// The break may spread to the bones hanging off it.
			for (var near : rig.childrenOf(bone))
				if (RANDOM.nextDouble() < deltaV / 12) shatterIce(near, dir, deltaV * 0.7, now);
		}
	}

	private boolean shatterIce(Bone bone, Vector3d dir, double strength, double now) {
		// Returns false without a sound when `shatter` refuses the bone; otherwise the push is
		// half the strength along dir and the break strength is 2 + strength/2.
		if (!shatter(bone, new Vector3d(dir).mul(strength * 0.5), 2 + strength * 0.5, now)) return false;
		// Glass breaking, not a wet gib.
		var p = bone.body.pos;
		var level = Minecraft.getInstance().level;
		if (level != null) level.playLocalSound(p.x, p.y, p.z, SoundEvents.GLASS_BREAK,
			SoundSource.NEUTRAL, 0.8f, 0.8f + RANDOM.nextFloat() * 0.4f, false);
		return true;
	}
}
