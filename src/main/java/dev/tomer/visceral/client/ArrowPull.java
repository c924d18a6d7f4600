/*
 * Lets the local player grab an arrow that is stuck in a body or lodged in a block, and pull it
 * out by holding a key and drawing back. tryPull aims a ray through find, stores the result in the
 * single static grip and sends an ArrowGripPacket. tick runs each client tick: it re-resolves the
 * arrow through again, drops the grip when holding stops being possible, and adds hold time and
 * draw distance. When out is satisfied it clears the grip and sends an ArrowPullPacket. render
 * draws the outline for the held arrow or, with no grip, for whatever find would pick.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.ArrowAim;
import dev.tomer.visceral.net.ArrowGripPacket;
import dev.tomer.visceral.net.ArrowPullPacket;
import dev.tomer.visceral.platform.ObfuscationReflectionHelper;
import dev.tomer.visceral.platform.Reach;

import java.lang.reflect.Field;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/// Client half of pulling a stuck arrow out of a body or a block: grabbing the shaft, holding
/// and drawing back until it comes out, and the outline that shows how far the pull has got.
final class ArrowPull {

	/// Hold time and draw distance that each fill the whole meter on their own. FLESH applies
	/// when the arrow sits in a living host, LOOSE otherwise.
	static final double FLESH_HOLD = 1.2;
	/**
	 * Since tick adds 0.05 per call, hold alone fills a loose meter after about nine ticks and a
	 * flesh meter after about twenty-four; any draw shortens that.
	 */
	static final double LOOSE_HOLD = 0.45;
	static final double FLESH_DRAW = 0.5;
	static final double LOOSE_DRAW = 0.25;
	/// Minimum hold time before the arrow may come out.
	static final double LEAST_HOLD = 0.15;
	/// Slack allowed when comparing a ray distance against something in front of it.
	private static final double IN_FRONT = 0.05;
	/// How far the outline slides back toward the tail at full progress.
	private static final double OUTLINE_DRAWN = 0.12;

	/// Meter fill: hold time plus draw distance, each over its own full-meter amount.
	static double progress(double held, double drawn, boolean flesh) {
		// Negative draw counts as zero. Example, flesh with held 0.6 and drawn 0.25: 0.6/1.2 +
		// 0.25/0.5 = 1.0, a full meter.
		return held / (flesh ? FLESH_HOLD : LOOSE_HOLD) + Math.max(0, drawn) / (flesh ? FLESH_DRAW : LOOSE_DRAW);
	}

	/// Whether the arrow comes out: held long enough and the meter is full.
	static boolean out(double held, double progress) {
		// A large draw alone can fill the meter, but the arrow still stays in until 0.15 has been
		// held, which is three of tick's 0.05 steps.
		return held >= LEAST_HOLD && progress >= 1.0;
	}

	static boolean gripping() {
		return grip != null;
	}

	/// What a pull may aim at: an arrow stuck in a body, or one lodged in a block.
	private record Target(@Nullable StuckProjectiles.Aim stuck,
						  @Nullable AbstractArrow inBlock,
						  double t,
						  Vector3d at,
						  Vector3d tail,
						  Vector3d end,
						  Vector3d wound,
						  int hostId) {
		Entity projectile() {
			return stuck != null ? stuck.projectile() : inBlock;
		}
	}

	/// The arrow being held: where along its shaft it was grabbed and from how far away.
	private static final class Grip {
		final KeyMapping key;
		Target target;
		/**
		 * share is the grabbed point's fraction along the shaft, 0 at the tail and 1 at the end.
		 * reach is the ray distance at grab time, kept fixed so drawn measures against the
		 * original hand point.
		 */
		final double share;
		final double reach;
		final boolean flesh;
		double held;

		Grip(KeyMapping key, Target target, double share, boolean flesh) {
			this.key = key;
			this.target = target;
			this.share = share;
			this.reach = target.t();
			this.flesh = flesh;
		}
	}

	/**
	 * At most one grip exists; null means nothing is held.
	 */
	@Nullable
	private static Grip grip;

	private ArrowPull() {
	}

	/// Starts a grip on the aimed arrow and tells the server; true while a grip is active.
	static boolean tryPull(KeyMapping key) {
		// An existing grip already counts as handled, so a repeat press never starts a second one.
		if (grip != null) return true;
		var mc = Minecraft.getInstance();
		var player = mc.player;
		// Any key other than the use key is a dedicated key and skips the free-hand check in
		// mayPull.
		if (!mayPull(player, key != mc.options.keyUse)) return false;
		var target = find(mc, player, RenderState.partialTick);
		if (target == null) return false;
		var axis = new Vector3d(target.end()).sub(target.tail());
		var length = axis.lengthSquared();
		// This projects the grabbed point onto tail→end and clamps it to 0..1. With tail at 0, end
		// at 1 and the grab at 0.3 along the axis, share is 0.3. A near-zero shaft falls back to
		// the middle.
		double share = length < 1e-8
			? 0.5
			: Math.max(0, Math.min(
				1.0,
				new Vector3d(target.at()).sub(target.tail()).dot(axis) / length
			));
		var in = target.stuck();
		var host = in == null
			? null
			: in.living() != null ? in.living() : in.corpse() != null ? in.corpse().entity : null;
		// Only a living host uses the slower FLESH constants; dead hosts, corpses and block arrows
		// use LOOSE.
		boolean flesh = host != null && host.isAlive();
		grip = new Grip(key, target, share, flesh);
		ClientNet.send(new ArrowGripPacket(
			target.projectile().getId(),
			target.hostId(),
			new Vec3(target.at().x, target.at().y, target.at().z),
			new Vec3(target.wound().x, target.wound().y, target.wound().z)
		));
		player.swing(InteractionHand.MAIN_HAND);
		CorpseDrag.latchUse();
		return true;
	}

	/// Advances the held grip each tick: pulls the arrow once the meter is full, and drops the
	/// grip as soon as it can no longer be held.
	static void tick() {
		var g = grip;
		if (g == null) return;
		var mc = Minecraft.getInstance();
		var player = mc.player;
		// again is skipped when the target is null, and a null result drops the grip below.
		var now = g.target == null ? null : again(g);
		if (player == null || mc.screen != null || (!g.key.isDown() && !ThrowCharge.held(mc, g.key))
			|| now == null || !CorpseDrag.canHold(player) || CorpseDrag.isHolding()
			|| LivingGrab.active() || ForeignGrab.active()) {
			grip = null;
			return;
		}
		g.target = now;
		// The grip is cleared before the local pull and the packet, so the finished grip is never
		// seen again by render or tryPull.
		g.held += 0.05;
		if (!out(g.held, progress(g.held, drawn(g, player, 1), g.flesh))) return;
		grip = null;
		// Only body-stuck arrows are pulled locally; a block-lodged arrow is left to the server
		// packet.
		if (now.stuck() != null) StuckProjectiles.pull(now.stuck());
		ClientNet.send(new ArrowPullPacket(
			now.projectile().getId(),
			now.hostId(),
			new Vec3(now.at().x, now.at().y, now.at().z),
			new Vec3(now.wound().x, now.wound().y, now.wound().z)
		));
		player.swing(InteractionHand.MAIN_HAND);
		CorpseDrag.latchUse();
	}

	/**
	 * Capped at 1 so the outline's slide and colour stop at full.
	 */
	private static double heldProgress(Grip g, LocalPlayer player, float partial) {
		return Math.min(1, progress(g.held, drawn(g, player, partial), g.flesh));
	}

	private static double drawn(Grip g, LocalPlayer player, float partial) {
		var e = player.getEyePosition(partial);
		var l = player.getViewVector(partial);
		var look = new Vector3d(l.x, l.y, l.z).normalize();
		// The hand point is reach along the current look, so off is the grabbed point minus the
		// hand point.
		var off = new Vector3d(g.target.at()).sub(e.x, e.y, e.z).fma(-g.reach, look);
		return drawnBy(off, look);
	}

	/// Draw distance from the hand point to the grabbed point: the sideways offset in full, the
	/// part along the look only where the grabbed point lies beyond the hand point.
	static double drawnBy(Vector3d off, Vector3d look) {
		// Example: along 0.3 and side 0.4 give 0.5. Along -0.3 (the grabbed point before the hand)
		// and side 0.4 give 0.4, because only the sideways part counts.
		double along = off.dot(look);
		double side = Math.sqrt(Math.max(0, off.lengthSquared() - along * along));
		return Math.hypot(side, Math.max(0, along));
	}

	/// Re-resolves the grabbed arrow: a stuck arrow through [StuckProjectiles], a block-lodged
	/// arrow from its own position; null once it is gone.
	@Nullable
	private static Target again(Grip g) {
		var t = g.target;
		if (t.stuck() != null) {
			// The original ray distance t is kept, so reach and later comparisons stay on the
			// grab-time scale.
			var a = StuckProjectiles.again(t.stuck(), g.share);
			return a == null ? null : new Target(a, null, t.t(), a.at(), a.tail(), a.end(), a.wound(), a.hostId());
		}
		var arrow = t.inBlock();
		if (arrow == null || arrow.isRemoved() || StuckProjectiles.isHidden(arrow)) return null;
		// Uses the tick position rather than a partial-tick one, since this runs from tick.
		var p = arrow.position();
		var pos = new Vector3d(p.x, p.y, p.z);
		var d = ArrowAim.direction(arrow.getYRot(), arrow.getXRot());
		// The tail sits 1.6 back along the facing for a trident and 0.675 for other arrows,
		// matching find so share maps to the same shaft.
		var tail = new Vector3d(pos).fma(-(arrow instanceof ThrownTrident ? 1.6 : 0.675), d);
		var end = new Vector3d(pos).fma(0.05, d);
		// Block arrows have no wound or host, so wound repeats the end and hostId is -1, as in
		// find.
		return new Target(null, arrow, t.t(), new Vector3d(tail).lerp(end, g.share), tail, end, end, -1);
	}

	/// Drops the current grip.
	static void clear() {
		grip = null;
	}

	private static boolean mayPull(@Nullable LocalPlayer player, boolean byKey) {
		// These checks are repeated each tick in tick's drop conditions, apart from the config
		// flag, the use-up wait and the hand check.
		return player != null && Minecraft.getInstance().screen == null
			&& VisceralConfig.CLIENT.corpseDragging.get() && CorpseDrag.canHold(player)
			&& !CorpseDrag.isHolding() && !LivingGrab.active() && !ForeignGrab.active()
			&& !CorpseDrag.waitingForUseUp()
			&& (byKey || CorpseDrag.handFree(player.getMainHandItem(), player.isShiftKeyDown()));
	}

	private static boolean couldPull(@Nullable LocalPlayer player) {
		// Both can be true when one of DRAG or GRAB is bound, so the preview shows if either way
		// of pulling could start.
		boolean useGrabs = !BodyKeys.bound(BodyKeys.DRAG) || !BodyKeys.bound(BodyKeys.GRAB);
		boolean ownKey = BodyKeys.bound(BodyKeys.DRAG) || BodyKeys.bound(BodyKeys.GRAB);
		return (ownKey && mayPull(player, true)) || (useGrabs && mayPull(player, false));
	}

	@Nullable
	private static Target find(Minecraft mc, LocalPlayer player, float partial) {
		if (mc.level == null) return null;
		boolean online = ClientNet.serverHasMod();
		var eye = player.getEyePosition(partial);
		var look = player.getViewVector(partial);
		var origin = new Vector3d(eye.x, eye.y, eye.z);
		var dir = new Vector3d(look.x, look.y, look.z).normalize();
		double reach = Reach.block(player);
		var hr = mc.hitResult;
		// The ray stops just past the block under the crosshair, so arrows behind that block are
		// never picked.
		double limit = hr != null && hr.getType() == HitResult.Type.BLOCK
			? Math.min(reach, hr.getLocation().distanceTo(eye) + 0.1)
			: reach;
		// Arrows in bodies get the entity reach plus 0.5, never more than the block limit.
		double livingLimit = Math.min(limit, Reach.entity(player) + 0.5);
		Entity front = hr instanceof EntityHitResult ehr ? ehr.getEntity() : null;
		double frontT = front == null ? Double.MAX_VALUE : hr.getLocation().distanceTo(eye);
		Target best = null;
		var a = StuckProjectiles.aimed(origin, dir, limit, livingLimit);
		// Arrows in living hosts are only offered when the server has the mod; corpse-stuck arrows
		// are offered either way.
		if (a != null && (online || a.living() == null)) {
			var host = a.living() != null ? a.living() : a.corpse() != null ? a.corpse().entity : null;
			if (seen(a.t(), host, front, frontT, origin, dir, a.corpse())) {
				best = new Target(a, null, a.t(), a.at(), a.tail(), a.end(), a.wound(), a.hostId());
			}
		}
		// Without the mod on the server, block-lodged arrows are never scanned.
		if (!online) return best;
		// The box is widened by 1.6, the longest tail offset, so an arrow whose shaft reaches into
		// range counts even when its position lies beyond it.
		var around = new AABB(eye, eye).inflate(reach + 1.6);
		for (var arrow : mc.level.getEntitiesOfClass(AbstractArrow.class, around, x -> !x.isRemoved() && !StuckProjectiles.isHidden(x) && inGround(x))) {
			var p = arrow.getPosition(partial);
			var pos = new Vector3d(p.x, p.y, p.z);
			var d = ArrowAim.direction(arrow.getYRot(), arrow.getXRot());
			var tail = new Vector3d(pos).fma(-(arrow instanceof ThrownTrident ? 1.6 : 0.675), d);
			var end = new Vector3d(pos).fma(0.05, d);
			double t = ArrowAim.onShaft(origin, dir, tail, end, limit);
			// The nearest hit wins, including against the stuck-arrow candidate.
			if (t >= 0 && (best == null || t < best.t())
				&& seen(t, null, front, frontT, origin, dir, null)) {
				best = new Target(null, arrow, t, new Vector3d(origin).fma(t, dir), tail, end, end, -1);
			}
		}
		return best;
	}

	/// Whether nothing sits between the eye and the point `t` along the ray: neither the entity
	/// under the crosshair (unless it is the host) nor a body of another corpse.
	private static boolean seen(double t, @Nullable LivingEntity host, @Nullable Entity front, double frontT, Vector3d origin, Vector3d dir, @Nullable Corpse own) {
		// The crosshair entity blocks only when the point lies more than IN_FRONT past it, and
		// never when it is the arrow's own host.
		if (front != null && front != host && t > frontT + IN_FRONT) return false;
		for (var c : RagdollManager.get().corpses()) {
			if (c.invalid || c == own) continue;
			for (var b : c.ragdoll.bodies) {
				// Bodies farther than t+2 from the eye are skipped before the costlier entry test.
				if (b.disabled || b.pos.distanceSquared(origin) > (t + 2) * (t + 2)) continue;
				double bt = PickMath.enter(origin, dir, b.pos, b.rot, b.halfExtents, 0);
				if (bt >= 0 && bt + IN_FRONT < t) return false;
			}
		}
		return true;
	}

	/// The arrow's own in-ground flag, read by reflection; when it cannot be read, an arrow with
	/// physics that is at rest counts as lodged.
	@Nullable
	private static Field inGroundField;
	private static boolean inGroundTried;

	private static boolean inGround(AbstractArrow arrow) {
		// The lookup is tried only once; on failure the field stays null and the fallback below is
		// used.
		if (!inGroundTried) {
			inGroundTried = true;
			try {
				inGroundField = ObfuscationReflectionHelper.findField(AbstractArrow.class, "f_36703_");
			} catch (RuntimeException e) {
				LogOnce.warn("whether an arrow is stuck in a block", e);
			}
		}
		if (inGroundField != null) {
			try {
				return inGroundField.getBoolean(arrow);
			} catch (IllegalAccessException | RuntimeException e) {
				// A failed read drops the field, so every later call uses the fallback.
				inGroundField = null;
			}
		}
		return !arrow.isNoPhysics() && arrow.getDeltaMovement().lengthSqr() < 1.0E-6;
	}

	/// Draws an outline around the held or aimed arrow; while held it changes colour and slides
	/// back toward the tail as the pull progresses.
	static void render(PoseStack poseStack, MultiBufferSource buffers) {
		var mc = Minecraft.getInstance();
		var player = mc.player;
		if (player == null || mc.options.hideGui) return;
		var g = grip;
		double pulled = 0;
		Target target;
		if (g != null && g.target != null) {
			target = g.target;
			pulled = heldProgress(g, player, RenderState.partialTick);
		} else {
			// With no grip, the preview appears only when a pull could start from some key.
			if (!couldPull(player)) return;
			target = find(mc, player, RenderState.partialTick);
		}
		if (target == null) return;
		var axis = new Vector3d(target.end()).sub(target.tail());
		double len = axis.length();
		// A near-zero shaft has no direction to orient the box, so nothing is drawn.
		if (len < 1e-4) return;
		axis.div(len);
		// The outline slides back toward the tail as the pull fills
		var centre = new Vector3d(target.tail()).fma(len * 0.5 - OUTLINE_DRAWN * pulled, axis);
		// Rotates the box's x axis onto the shaft so its long half-extent runs along the arrow.
		var q = new Quaterniond().rotationTo(1, 0, 0, axis.x, axis.y, axis.z);
		float p = (float) pulled;
		// The colour fades from (1, 0.95, 0.6) at zero progress to (1, 0.35, 0.15) at full.
		DebugRenderer.box(
			buffers.getBuffer(RenderType.lines()),
			poseStack.last(),
			centre,
			q,
			new Vector3d(len * 0.5 + 0.03, 0.045, 0.045),
			1.0F,
			0.95F - 0.6F * p,
			0.6F - 0.45F * p
		);
	}
}
