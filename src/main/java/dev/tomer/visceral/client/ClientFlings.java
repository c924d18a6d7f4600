/*
 * Keeps up to MAX cosmetic item flings in one shared list: spawn and drop add them, tick removes
 * expired ones, and render both advances the physics and draws each item. Physics moves only from
 * render, using the time since lastStep capped at 0.05 s, and skips paused frames. Free flings
 * expire after LIFE and shrink over the last FADE seconds, while owned ones stay at full size
 * until their corpse is invalid or no longer among the tracked corpses. clear empties the list and
 * resets the step clock.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.tomer.visceral.platform.client.event.RenderLevelStageEvent;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Flung items: a stack tumbles under gravity and settles on the floor.
 *
 * Purely cosmetic: copied items are rendered as an item model against a couple
 * of block-collision samples, never a real
 * {@link net.minecraft.world.entity.item.ItemEntity}.
 */
final class ClientFlings {
	private static final RandomSource RANDOM = RandomSource.create();
	/** Seconds an ownerless fling lives. */
	private static final double LIFE = 2.5;
	/** Seconds it shrinks away at the end of its life. */
	private static final double FADE = 0.6;
	private static final double GRAVITY = 16.0;
	/** Most flings alive at once. */
	private static final int MAX = 16;

	private static final class Fling {
		final ItemStack stack;
		final Vector3d pos = new Vector3d(), vel = new Vector3d(), axis;
		double angle, spin;
		final double born;
		/**
		 * Resting flings skip physics but are still rendered and expired as usual.
		 */
		boolean resting;
		/** The body this belongs to, or null for a free fling. Owned flings
		 *  live as long as the body does. */
		final @Nullable Corpse owner;

		Fling(ItemStack stack, double born, @Nullable Corpse owner) {
			this.stack = stack;
			this.born = born;
			this.owner = owner;
			// Spin axis: mostly horizontal, so the item tumbles rather than
			// twirling like a top.
			axis = new Vector3d(RANDOM.nextGaussian(), RANDOM.nextGaussian() * 0.4, RANDOM.nextGaussian()).normalize();
		}
	}

	private static final List<Fling> LIVE = new ArrayList<>();
	private static double lastStep = -1;

	private ClientFlings() {
	}

	/** A free fling with the given motion. */
	static void spawn(Vec3 pos, Vec3 velocity, ItemStack stack) {
		if (Minecraft.getInstance().level == null || stack.isEmpty()) return;
		add(pos, velocity, stack, null);
	}

	/** A fling owned by a corpse. */
	static void drop(Vec3 pos, Vec3 velocity, ItemStack stack, Corpse owner) {
		if (Minecraft.getInstance().level == null || stack.isEmpty()) return;
		add(pos, velocity, stack, owner);
	}

	private static void add(Vec3 pos, Vec3 velocity, ItemStack stack, @Nullable Corpse owner) {
		// On overflow evict the first free fling, or the first one if all are owned.
		if (LIVE.size() >= MAX) {
			int oldest = 0;
			for (int i = 0; i < LIVE.size(); i++) {
				if (LIVE.get(i).owner == null) { oldest = i; break; }
			}
			LIVE.remove(oldest);
		}
		// The stack is copied so later changes to the caller's stack don't change the flung item.
		var f = new Fling(stack.copy(), RenderState.now(), owner);
		f.pos.set(pos.x, pos.y, pos.z);
		// Velocity is blocks/tick; these integrate per second.
		f.vel.set(velocity.x * 20, velocity.y * 20, velocity.z * 20);
		// Random spin direction, faster for faster flings.
		f.spin = (9 + RANDOM.nextDouble() * 6) * (RANDOM.nextBoolean() ? 1 : -1)
				* Math.min(1.5, 0.5 + f.vel.length() / 8);
		LIVE.add(f);
	}

	/** Pure expiry rule: free flings live up to LIFE; owned ones wait on the body. */
	static boolean expired(double age, boolean owned, boolean ownerGone) {
		// Owned flings ignore age entirely, and free ones ignore the owner test.
		return owned ? ownerGone : age >= LIFE;
	}

	static void tick(double now) {
		if (Minecraft.getInstance().level == null) {
			LIVE.clear();
			return;
		}
		// A body that is invalid or no longer tracked takes its items with it.
		var bodies = RagdollManager.get().corpses();
		LIVE.removeIf(f -> expired(now - f.born, f.owner != null,
				f.owner != null && (f.owner.invalid || !bodies.contains(f.owner))));
	}

	private static void step(ClientLevel level, double now) {
		// The first call only seeds the clock with dt 0; the 0.05 cap keeps a long frame gap from
		// moving an item through a floor in one step.
		double dt = lastStep < 0 ? 0 : Math.min(0.05, now - lastStep);
		lastStep = now;
		// lastStep is updated even while paused, so time spent paused is never applied afterwards.
		if (dt <= 0 || Minecraft.getInstance().isPaused()) return;
		for (var f : LIVE) {
			if (f.resting) continue;
			f.vel.y -= GRAVITY * dt;
			// Air drag of 40% per second, scaled by dt.
			f.vel.mul(1 - 0.4 * dt);
			var next = new Vector3d(f.pos).fma(dt, f.vel);
			// The floor is sampled at the new x,z but from the current height, so a floor above
			// the item is not picked up.
			double floor = floorUnder(level, next.x, f.pos.y + 0.05, next.z);
			// 0.12 keeps the item's centre above the surface; only a falling item bounces.
			if (next.y - 0.12 < floor && f.vel.y < 0) {
				next.y = floor + 0.12;
				// Example: landing at -5 blocks/s bounces up at 1.5, with horizontal speed cut to
				// 60% and spin halved.
				f.vel.y = -f.vel.y * 0.3;
				f.vel.x *= 0.6;
				f.vel.z *= 0.6;
				f.spin *= 0.5;
				// Settles when vertical speed is under 0.8 and horizontal speed under about 0.55,
				// since 0.55 squared is near 0.3.
				if (Math.abs(f.vel.y) < 0.8 && f.vel.x * f.vel.x + f.vel.z * f.vel.z < 0.3) {
					// Settled: lie flat on the spot.
					f.resting = true;
					f.vel.zero();
					// Snaps the angle to the nearest multiple of pi, e.g. 4.0 becomes pi.
					f.angle = Math.round(f.angle / Math.PI) * Math.PI;
				}
			}
			f.pos.set(next);
			f.angle += f.spin * dt;
		}
	}

	/** Highest solid top at or just below {@code y} at (x,z), sampling two
	 *  blocks. NEGATIVE_INFINITY = open air. */
	private static double floorUnder(ClientLevel level, double x, double y, double z) {
		// Checks the item's own block, then the one below, and returns the first top no higher
		// than y + 0.05.
		for (int dy = 0; dy >= -1; dy--) {
			var p = BlockPos.containing(x, y + dy, z);
			var shape = level.getBlockState(p).getCollisionShape(level, p);
			if (!shape.isEmpty()) {
				double top = p.getY() + shape.max(Direction.Axis.Y);
				if (top <= y + 0.05) return top;
			}
		}
		return Double.NEGATIVE_INFINITY;
	}

	static void render(RenderLevelStageEvent e) {
		if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || LIVE.isEmpty()) return;
		var mc = Minecraft.getInstance();
		var level = mc.level;
		if (level == null) return;
		double now = RenderState.now();
		step(level, now);
		var cam = e.getCamera().getPosition();
		var ps = e.getPoseStack();
		var buffers = mc.renderBuffers().bufferSource();
		for (var f : LIVE) {
			double age = now - f.born;
			// Ownerless: full size, then shrink toward nothing at the end of LIFE.
			// Owned: full size for as long as the body lies there.
			double shrink = f.owner != null ? 1 : Math.max(0, Math.min(1, (LIFE - age) / FADE));
			// Nearly vanished items are not drawn at all.
			if (shrink <= 0.01) continue;
			ps.pushPose();
			// A shrinking item also sinks up to 0.1 blocks as it fades.
			ps.translate(f.pos.x - cam.x, f.pos.y - cam.y - 0.1 * (1 - shrink), f.pos.z - cam.z);
			ps.mulPose(Axis.of(new Vector3f((float) f.axis.x, (float) f.axis.y, (float) f.axis.z)).rotation((float) f.angle));
			float s = (float) (0.55 * shrink);
			ps.scale(s, s, s);
			// Light the fling from where it is.
			int light = BodyLight.at(level, f.pos.x, f.pos.y + 0.2, f.pos.z);
			mc.getItemRenderer().renderStatic(f.stack, ItemDisplayContext.FIXED, light,
					OverlayTexture.NO_OVERLAY, ps, buffers, level, 0);
			ps.popPose();
		}
		// Flushes the batched item draws for this stage.
		buffers.endBatch();
	}

	/** Disconnect / join a fresh world. */
	static void clear() {
		LIVE.clear();
		lastStep = -1;
	}
}
