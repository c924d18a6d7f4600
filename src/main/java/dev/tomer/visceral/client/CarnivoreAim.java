/*
 * Handles bite aiming for a local carnivore player. tick runs once per game tick and, in idle
 * mode, computes a Ghost holding last tick's and this tick's goal and lunge for a tap bite. It
 * also steps a fade up or down by 0.25. render draws the ghost every frame after translucent
 * blocks, interpolating the goal, lunge and fade by the partial tick. field, target, held and goal
 * work out what a bite would hit and where, and key packs that into a packet. The static ghost,
 * fade and tick stamp are shared state, and clear resets them.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.chem.BiteAim;
import dev.tomer.visceral.chem.BiteTargets;
import dev.tomer.visceral.chem.CarnivoreBite;
import dev.tomer.visceral.chem.CarnivoreLean;
import dev.tomer.visceral.chem.JawMath;
import dev.tomer.visceral.chem.MaterialForms;
import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.hit.HitShapes;
import dev.tomer.visceral.net.CarnivoreKeyPacket;
import dev.tomer.visceral.physics.Pin;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.platform.client.event.RenderLevelStageEvent;
import dev.tomer.visceral.size.BodySize;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Client-side bite aiming for a carnivore player: picks what a bite would land on, works out the goal, and keeps a ghost jaw that is
 * updated once a tick and drawn interpolated every frame.
 */
final class CarnivoreAim {
	private CarnivoreAim() {}

	// The ghost jaw, updated once a tick; the fade is kept for this tick and the last so it can be drawn between them.
	private static long previewAt = -1;
	/**
	 * Null when nothing is shown. It stays set while fading out so the last jaw fades instead of
	 * vanishing.
	 */
	private static Ghost ghost;
	private static float ghostFade;
	private static float ghostFadeO;

	/**
	 * Resets the tick stamp too, so the next tick recomputes even at the same game time.
	 */
	static void clear() {
		previewAt = -1;
		ghost = null;
		ghostFadeO = ghostFade = 0;
	}

	/** The local player is a living carnivore and not a spectator. */
	private static boolean mine(@Nullable LocalPlayer me) {
		return me != null && MaterialForms.carnivore(me) && me.isAlive() && !me.isSpectator();
	}

	/**
	 * Everything a bite may aim at: living mobs, and the bones of corpses close enough to the eye.
	 */
	static BiteTargets.Field field(Player me) {
		// Mobs with a corpse are covered by the corpse's bones below, unless they are lying.
		BiteTargets.Field f = BiteTargets.living(me,
			e -> RagdollManager.get().corpseOf(e) == null || HitShapes.lying(e));
		// Reach is scaled by body size plus 2; corpses whose main body is more than 4 beyond that
		// from the eye are skipped.
		double r = BiteTargets.reach(BodySize.scale(me)) + 2.0;
		Vec3 eye = me.getEyePosition();
		Vector3d e3 = new Vector3d(eye.x, eye.y, eye.z);
		for (Corpse c : RagdollManager.get().corpses()) {
			// Previews, knockdowns and corpses without a rig or entity are never targets.
			if (c.invalid || c.preview || c.knockdown || c.rig == null || c.entity == null) continue;
			RigidBody main = c.mainBody();
			if (main == null || main.pos.distance(e3) > r + 4.0) continue;
			// All bones of one corpse share the owner index of its entity id within the field.
			int owner = f.owner(null, c.entity.getId());
			for (Bone bone : c.rig.bones) {
				RigidBody b = bone.body;
				// Disabled, shattered and detached bones cannot be bitten.
				if (b.disabled || bone.shattered || bone.isDetached()) continue;
				f.parts.add(BiteTargets.part(owner, ClientHitShapes.regionOfBody(c, b),
					new Vector3d(b.pos), new Vector3d(b.halfExtents), new Quaterniond(b.rot),
					new Vector3d(b.vel).div(20.0)));
			}
		}
		return f;
	}

	/** Where a bite would land right now: what is held first of all, else whatever the view is on. Null over nothing. */
	@Nullable
	static BiteTargets.Target target(LocalPlayer me, double angle, double lead) {
		BiteTargets.Target held = held(me);
		// Something in hand always wins over what the view is on.
		return held != null ? held : BiteTargets.choose(me, field(me), lead, angle);
	}

	/** The one thing in hand, as a target: a dragged corpse, or a grabbed living mob. */
	@Nullable
	static BiteTargets.Target held(LocalPlayer me) {
		Corpse c = CorpseDrag.heldCorpse();
		Pin grip = c == null ? null : CorpseDrag.gripOn(c);
		// A dragged corpse is aimed at its grip pin's end, in the region of the gripped body. The
		// entity is passed as the body only for a knockdown that is still alive.
		if (c != null && grip != null && c.entity != null) {
			Vector3d at = grip.end(new Vector3d());
			return new BiteTargets.Target(c.knockdown && c.entity.isAlive() ? c.entity : null,
				c.entity.getId(), ClientHitShapes.regionOfBody(c, grip.body), at, true);
		}
		int id = LivingGrab.targetId();
		Vector3d g = LivingGrab.gripAt();
		// A grabbed mob is aimed at the grip point; when no region is found there, TORSO is used.
		if (id >= 0 && g != null && me.level().getEntity(id) instanceof LivingEntity mob) {
			BodyRegion r = HitShapes.regionAt(mob, new Vec3(g.x, g.y, g.z), false);
			return new BiteTargets.Target(mob, id, r == null ? BodyRegion.TORSO : r, new Vector3d(g), true);
		}
		return null;
	}

	/** The key packet for one action, aimed at the target when there is one. */
	static CarnivoreKeyPacket key(byte action, @Nullable BiteTargets.Target t) {
		if (t == null) return new CarnivoreKeyPacket(action, 0.0f);
		return CarnivoreKeyPacket.aimed(action, t.id(), t.region(), t.point(), t.held());
	}

	/** Last tick's and this tick's goal and lunge: everything the ghost needs to be drawn between the two. */
	record Ghost(boolean hold, int id, @Nullable Vector3d goalO, @Nullable Vector3d goal,
	             Vector3d lungeO, Vector3d lunge, List<BiteAim.Part> blockers) {}

	static void tick() {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer me = mc.player;
		// When the player stops being a carnivore or the level goes, the ghost is dropped at once,
		// with no fade-out.
		if (!mine(me) || mc.level == null) { ghost = null; ghostFadeO = ghostFade = 0; return; }
		long now = mc.level.getGameTime();
		// Guards against a second call within the same game tick.
		if (now == previewAt) return;
		previewAt = now;
		// Last tick's fade is kept so render can blend it with this tick's.
		ghostFadeO = ghostFade;
		double tap = Math.toRadians(70.0);
		JawMath.Mode mode = CarnivoreClient.mode(me);
		Ghost next = null;
		Ghost was = ghost;
		// Only idle mode produces a ghost; any other mode leaves next null, so the ghost fades
		// out.
		if (mode == JawMath.Mode.IDLE) {
			BiteTargets.Target t = target(me, tap, JawMath.tapBiteTicks());
			// Held targets and targets with no reachable goal give no ghost.
			if (t != null && !t.held() && goal(me, t, JawMath.tapBiteTicks()) != null) {
				double lead = JawMath.tapBiteTicks();
				double[] l = CarnivoreBite.lungeFor(me, t, tap, lead);
				// The horizontal lunge the bite would push the body by.
				Vector3d lunge = new Vector3d(l[1] * l[0], 0, l[2] * l[0]);
				BiteTargets.Goal g = t.held() && t.body() == null ? null : goal(me, t, lead);
				Vector3d point = g == null ? null : new Vector3d(g.point());
				// On the same target, start interpolating from last tick's goal and lunge.
				boolean same = was != null && !was.hold() && was.id() == t.id()
					&& (was.goal() == null) == (point == null);
				next = new Ghost(false, t.id(), same && point != null ? was.goal() : point,
					point, same ? was.lunge() : lunge, lunge, g == null ? List.of() : g.blockers());
			}
		}
		// At 0.25 per tick, the ghost takes four ticks to fade fully in or out.
		if (next != null) { ghost = next; ghostFade = Math.min(1f, ghostFade + 0.25f); }
		else { ghostFade = Math.max(0f, ghostFade - 0.25f); if (ghostFade <= 0) ghost = null; }
	}

	/** The ghost's jaw, interpolated between the two ticks it was read from, under the same lean the body plays. */
	@Nullable
	static JawMath.Jaw ghostAt(LocalPlayer me, Ghost g, float partial, double[] lunge) {
		Vec3 e = me.getEyePosition(partial);
		// Takes the larger of the current lean and its target, so the ghost sits where the body is
		// heading.
		double bent = Math.max(CarnivoreLean.of(me, partial), CarnivoreLean.target(me));
		Vector3d eye = CarnivoreLean.leanedEye(new Vector3d(e.x, e.y, e.z), me.getYRot(), BodySize.scale(me), bent);
		double yaw = me.getViewYRot(partial);
		double pitch = me.getViewXRot(partial);
		double s = BodySize.scale(me);
		// lunge[0] defaults to 1 and is replaced by the plan's head steer when a plan is made.
		lunge[0] = 1;
		// In hold mode the jaw is placed directly, opened to at least 30 degrees.
		if (g.hold()) return JawMath.place(eye, yaw, pitch, s,
			Math.max(Math.toRadians(30.0), CarnivoreClient.angle(me, partial)), 1);
		double tap = Math.toRadians(70.0);
		// The goal and lunge are blended between the two ticks by partial; the region passed in is
		// always TORSO.
		BiteTargets.Plan plan = g.goal() == null ? null : BiteTargets.plan(eye, yaw, pitch, s, tap,
			new BiteTargets.Goal(new Vector3d(g.goalO()).lerp(g.goal(), partial), g.blockers(), BodyRegion.TORSO),
			new Vector3d(g.lungeO()).lerp(g.lunge(), partial), CarnivoreLean.reachOf(bent));
		if (plan == null) return null;
		lunge[0] = plan.steer().head();
		return plan.jaw();
	}

	static boolean showing() {
		return ghost != null && !ghost.hold() && ghost.goal() != null && ghostFade > 0;
	}

	/**
	 * The field part the target is in. Null when the target's owner is not in the field at all.
	 */
	@Nullable
	static BiteAim.Part partOf(LocalPlayer me, BiteTargets.Target t) {
		BiteTargets.Field f;
		int owner;
		// A target with a living body gets a one-entry field of its own, with owner 0. Others are
		// looked up by id in the full field, and a missing id gives null.
		if (t.body() != null) {
			f = new BiteTargets.Field();
			f.addLiving(t.body());
			owner = 0;
		} else {
			f = field(me);
			owner = f.ids.indexOf(t.id());
			if (owner < 0) return null;
		}
		return BiteTargets.partNow(t, f, owner);
	}

	/**
	 * Where to lean towards: the goal point of the best target within a range somewhat past bite reach. Null when there is none.
	 */
	@Nullable
	static double[] leanGoal(LocalPlayer me) {
		double s = BodySize.scale(me);
		// The reach is extended past bite reach by body size. For example, at scale 1 it is
		// reach(1) plus 1.203125.
		double far = BiteTargets.reach(s) + 0.703125 * s + 0.5 * s;
		BiteTargets.Target t = BiteTargets.choose(me, field(me), JawMath.tapBiteTicks(),
			Math.toRadians(70.0), -1, null, far);
		if (t == null) return null;
		BiteTargets.Goal g = goal(me, t, JawMath.tapBiteTicks());
		return g == null ? null : new double[]{g.point().x, g.point().y, g.point().z, 0};
	}

	/** Where to aim, as a goal: corpse targets are resolved within the field, everything else directly. */
	@Nullable
	static BiteTargets.Goal goal(Player me, BiteTargets.Target t, double lead) {
		// Living-body and held targets are resolved directly. Corpse bones are resolved within the
		// field, falling back to direct when the id is not in it.
		if (t.body() != null || t.held()) return BiteTargets.goal(me, t, lead);
		BiteTargets.Field f = field(me);
		int owner = f.ids.indexOf(t.id());
		return owner < 0 ? BiteTargets.goal(me, t, lead) : BiteTargets.goalIn(me, t, f, owner, lead);
	}

	/** Draws the ghost jaw after translucent blocks, faded in and out between ticks. */
	static void render(RenderLevelStageEvent e) {
		if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
		Minecraft mc = Minecraft.getInstance();
		Ghost g = ghost;
		LocalPlayer me = mc.player;
		// Hiding the GUI also hides the ghost.
		if (g == null || mc.options.hideGui || !mine(me)) return;
		float partial = e.getPartialTick();
		double[] lunge = new double[1];
		JawMath.Jaw jaw = ghostAt(me, g, partial, lunge);
		if (jaw == null) return;
		Matrix4f view = e.getPoseStack().last().pose();
		// The fade is blended by partial tick. For example, 0.5 last tick, 0.75 now and partial
		// 0.4 draw at 0.6.
		CarnivoreRender.ghost(view, e.getCamera().getPosition(), me, jaw, lunge[0],
			ghostFadeO + (ghostFade - ghostFadeO) * partial);
	}

}
