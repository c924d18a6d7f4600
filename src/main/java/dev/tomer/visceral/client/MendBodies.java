/*
 * Handles mend packets on the client by kind: 0 wrecks an entity's head and torso, 1 regrows
 * parts, and 2 reports where a lost head or brain piece should be. STATE remembers which parts are
 * wrecked, CORES holds the flying piece, and EYES_AT holds the time until regrown eyes count.
 * tick() moves following pieces toward their reported position and drops pieces whose entity died
 * or whose brain outlived its head. When a core packet says the piece has landed, the head piece
 * is dropped, while a brain is pinned in place. clear() empties all three maps.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.client.data.RagdollProfiles;
import dev.tomer.visceral.client.gore.Gibs;
import dev.tomer.visceral.client.gore.GoreEffects;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.gore.GoreMaterials;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.RestlessUndead;
import dev.tomer.visceral.net.MendBodyPacket;

import java.util.ArrayList;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Client side of {@link MendBodyPacket}: which of an entity's head and torso
 * are wrecked, the head or brain piece that follows the body while it mends,
 * and the short time regrown eyes take to count as back.
 */
final class MendBodies {
	// head: 0 whole, 1 head lost, 2 head lost with a brain piece.
	private record State(byte head, boolean torso) {
	}

	/**
	 * No entry means the entity is whole, and regrow removes the entry once head and torso are
	 * both intact.
	 */
	private static final Map<Entity, State> STATE = EntityMaps.weakIdentity();

	/** A lost head or brain piece that follows the body's reported position. */
	private static final class Core {
		/**
		 * Taken from the lying corpse's head piece, or spawned by brainPiece, and either may be
		 * null.
		 */
		@Nullable Gibs.Gib gib;
		@Nullable RagdollManager.Loose loose;
		boolean brain;
		// Offset from the followed position, eased toward zero.
		final Vector3d offset = new Vector3d();
		final Vector3d at = new Vector3d();
		// Rotation applied each tick until the piece lands.
		final Vector3d spin = new Vector3d();
		/**
		 * following is set by the first core packet that makes the piece kinematic. landed is set
		 * by the first core packet marked now.
		 */
		boolean following, landed;
		// When the head grew back, or -1.
		double headFrom = -1;
	}

	private static final Map<Entity, Core> CORES = EntityMaps.weakIdentity();
	// Until when regrown eyes still count as gone.
	private static final Map<Entity, Double> EYES_AT = EntityMaps.weakIdentity();
	static final double EYES_SECONDS = 2.0;
	static final double BRAIN_SECONDS = 3.0;

	private MendBodies() {
	}

	/** Whether the entity has lost its head. */
	static boolean headless(Entity e) {
		State s = STATE.get(e);
		return s != null && s.head() != 0;
	}

	/** Whether the entity's eyes are gone: headless, or still regrowing. */
	static boolean eyesGone(Entity e) {
		if (headless(e)) return true;
		Double at = EYES_AT.get(e);
		if (at == null) return false;
		// An expired timer is removed when queried, so expiry needs no separate sweep.
		if (RenderState.now() >= at) { EYES_AT.remove(e); return false; }
		return true;
	}

	static void on(MendBodyPacket p) {
		Minecraft mc = Minecraft.getInstance();
		// The packet is ignored when there is no level or the id is not a living entity.
		if (!(mc.level != null && mc.level.getEntity(p.entityId()) instanceof LivingEntity e)) return;
		// Kinds other than 0, 1 and 2 do nothing.
		if (p.kind() == 0) {
			wreck(e, p.head(), p.torso(), p.now(), p.left(),
					new Vector3d(p.x(), p.y(), p.z()));
		} else if (p.kind() == 1) {
			regrow(e, p.parts());
		} else if (p.kind() == 2) {
			core(e, p);
		}
	}

	private static void wreck(LivingEntity e, byte head, boolean torso, boolean now,
			boolean left, Vector3d thrown) {
		// The earlier state is read before it is overwritten, so effects fire only on a change
		// from whole to wrecked. A repeated packet only restores the stored state.
		State was = STATE.get(e);
		boolean headWas = was != null && was.head() != 0;
		boolean torsoWas = was != null && was.torso();
		STATE.put(e, new State(head, torso));
		double t = RenderState.now();

		Corpse body = RagdollManager.get().corpseOf(e);
		// A lying body needs a valid knocked-down corpse with a rig. Only such bodies lose their
		// head through the corpse or have their trunk wrecked.
		boolean lying = body != null && body.knockdown && !body.invalid && body.rig != null;
		GoreMaterial gore = GoreMaterials.forEntity(e, RagdollProfiles.forType(e.getType()));
		Vec3 neck = new Vec3(e.getX(), e.getY() + e.getBbHeight() * 0.85, e.getZ());

		if (head != 0 && !headWas) {
			// A given throw direction is scaled up; otherwise the piece pops
			// up with a random sideways drift, only when this is the hit.
			Vector3d push = thrown.lengthSquared() > 1e-8
					? new Vector3d(thrown).mul(20)
					: new Vector3d(Math.random() - 0.5, 1.6, Math.random() - 0.5).mul(now ? 3 : 0);
			Core c = new Core();
			c.brain = head == 2;

			// The corpse's piece fields are cleared first, so what is read back after loseHead is
			// what that call set, or null.
			if (lying) {
				body.headPiece = null;
				body.headPieceLoose = null;
				body.loseHead(head == 2, push, t, now);
				RestlessUndead.setClientHeadless(e, true);
				c.gib = body.headPiece;
				c.loose = body.headPieceLoose;
			} else if (head == 1) {
				// A standing body losing only its head gets no piece here, so the Core has no gib.
				LostLimbs.onHeadless(e, now);
			} else if (now) {
				// Standing body losing its brain: burst at the neck and throw
				// a brain piece.
				RestlessUndead.setClientHeadless(e, true);
				GoreEffects.burst(neck, gore, 40, 0.4);
				double half = Math.max(0.06, e.getBbWidth() * 0.18);
				Gibs.Gib[] made = new Gibs.Gib[1];
				c.loose = brainPiece(gore, new Vector3d(neck.x, neck.y, neck.z),
						new Vector3d(half, half * 0.85, half * 1.1), push, t, made);
				c.gib = made[0];
			} else {
				RestlessUndead.setClientHeadless(e, true);
			}

			// A Core is kept only when this packet is the hit itself. Its per-tick spin is 5% of
			// the gib's angular velocity.
			if (now) {
				if (c.gib != null) c.spin.set(c.gib.body.angVel).mul(0.05);
				CORES.put(e, c);
			}
		}

		// Torso damage shows only on a lying body. When the trunk is left behind as the hit, the
		// trunk wreck is not applied.
		if (torso && !torsoWas && lying) {
			if (left && now) {
				body.leaveBehind(t);
			} else {
				body.wreckTrunk(new Vector3d(0, now ? 1.5 : 0.0, 0), t, now);
			}
		}

		// Local player only, and only when this is the hit.
		if (now && e == Minecraft.getInstance().player) HitFeel.onBreak(e);
	}

	/** Spawns a loose brain gib; the gib itself is handed back through {@code made[0]}. */
	static RagdollManager.Loose brainPiece(GoreMaterial gore,
			Vector3d at, Vector3d half, Vector3d push,
			double now, Gibs.Gib[] made) {
		RagdollManager.Loose loose = new RagdollManager.Loose(now);
		loose.blood = Gibs.bloodOf(gore);
		// Two palettes, chosen by whether the gore bleeds.
		int[] colors = gore.bleeds() ? new int[] {0xFFC6C6, 0xEF9A9A, 0xFFADAD, 0xE38080, 0xFFC0C0, 0xEF7070}
				: new int[] {0x9A9A9A, 0x8A8A8A, 0xA5A5A5, 0x7E7E7E, 0x949494, 0x888888};
		Gibs.Gib brain = Gibs.lump(loose.debris, half, colors, at);
		brain.body.vel.set(push);
		brain.body.angVel.set(Math.random() * 8 - 4, Math.random() * 8 - 4, Math.random() * 8 - 4);
		loose.gibs.add(brain);
		loose.life = 60;
		loose.debris.wake();
		RagdollManager.get().addLoose(loose);
		// The gib is handed back through the array because the return value is the loose group.
		made[0] = brain;
		return loose;
	}

	/**
	 * A core packet can arrive with no Core recorded. A brain piece is then spawned at the
	 * reported spot with no push, but a head piece is not rebuilt, so nothing follows.
	 */
	private static void core(LivingEntity e, MendBodyPacket p) {
		Core c = CORES.get(e);
		if (c == null) {
			c = new Core();
			c.brain = p.head() == 2;
			if (c.brain) {
				GoreMaterial gore = GoreMaterials.forEntity(e, RagdollProfiles.forType(e.getType()));
				double half = Math.max(0.06, e.getBbWidth() * 0.18);
				Gibs.Gib[] made = new Gibs.Gib[1];
				c.loose = brainPiece(gore, new Vector3d(p.x(), p.y(), p.z()),
						new Vector3d(half, half * 0.85, half * 1.1),
						new Vector3d(), RenderState.now(), made);
				c.gib = made[0];
			}
			CORES.put(e, c);
		}
		c.at.set(p.x(), p.y(), p.z());
		// Runs once per Core: the live gib becomes kinematic at its current pose and from then on
		// tracks the reported position.
		if (c.gib != null && !c.gib.body.disabled && !c.following) {
			// From here the piece is kinematic and follows the reported position.
			c.following = true;
			c.offset.set(c.gib.body.pos).sub(c.at);
			// A piece far from the target starts at the target instead.
			if (!c.offset.isFinite() || c.offset.lengthSquared() > 9.0) c.offset.zero();
			c.gib.body.kinematic = true;
			c.gib.body.kinPos.set(c.gib.body.pos);
			c.gib.body.kinRot.set(c.gib.body.rot);
			// The spin is taken here only when the wreck packet left none.
			if (c.spin.lengthSquared() < 1e-8) c.spin.set(c.gib.body.angVel).mul(0.05);
		}
		// The first packet marked now lands the piece. Later ones marked now only move the target,
		// and packets not marked now just store the reported state.
		if (p.now() && !c.landed) {
			landed(e, c, p);
		} else if (!p.now()) {
			STATE.put(e, new State(p.head(), p.torso()));
		}
	}

	private static void landed(LivingEntity e, Core c, MendBodyPacket p) {
		c.landed = true;
		c.offset.zero();
		// Read before the overwrite, so a head going from lost to whole can be detected.
		byte was = STATE.containsKey(e) ? STATE.get(e).head() : 0;
		STATE.put(e, new State(p.head(), p.torso()));
		Corpse old = RagdollManager.get().corpseOf(e);
		boolean lying = old != null && old.knockdown && !old.invalid;
		if (p.head() == 0 && was != 0) {
			RestlessUndead.setClientHeadless(e, false);
			DeathCamera.forgetHeadPiece(e);
		}
		// Unlike wreck, the lying test here does not require a rig.
		if (lying) RagdollManager.get().regrowAt(e, new Vector3d(c.at), p.torso());
		// A head piece is dropped on landing; a brain stays and is pinned at
		// the landing spot.
		if (!c.brain) {
			// The head piece is parked and its Core removed. A brain Core stays until tick drops
			// it.
			dropPiece(c);
			CORES.remove(e);
		} else {
			if (c.gib != null) c.gib.body.kinPos.set(c.at);
		}
	}

	/**
	 * Returns at once if there is no gib. Otherwise the gib is left disabled and frozen, and
	 * nulling it makes any later call return early.
	 */
	private static void dropPiece(Core c) {
		if (c.gib == null) return;
		// Take the piece out of its loose group and park it.
		if (c.loose != null) c.loose.gibs.remove(c.gib);
		c.gib.body.kinematic = false;
		c.gib.body.disabled = true;
		c.gib.body.frozen = true;
		c.gib = null;
	}

	static void tick() {
		if (CORES.isEmpty()) return;
		double now = RenderState.now();
		// Iterates over a copy because entries are removed inside the loop.
		for (var en : new ArrayList<>(CORES.entrySet())) {
			Entity e = en.getKey();
			Core c = en.getValue();
			// A brain is kept for a while after the head grows back.
			boolean keep = e.isAlive() && !e.isRemoved()
					&& (!c.brain || c.headFrom < 0 || now - c.headFrom <= BRAIN_SECONDS);
			if (!keep) {
				dropPiece(c);
				CORES.remove(e);
				continue;
			}
			if (c.gib != null && c.following && !c.gib.body.disabled) {
				// The offset shrinks to 75% each tick, so after 4 ticks about 32% of it remains.
				c.offset.mul(0.75);
				c.gib.body.kinPos.set(c.at).add(c.offset);
				if (!c.landed && c.spin.lengthSquared() > 1e-10) {
					// The piece tumbles only until it lands.
					c.gib.body.kinRot.rotateXYZ(c.spin.x, c.spin.y, c.spin.z);
				}
				if (c.loose != null) c.loose.debris.wake();
			}
		}
	}

	private static void regrow(LivingEntity e, byte parts) {
		State was = STATE.get(e);
		byte head = was == null ? (byte) 0 : was.head();
		boolean torso = was != null && was.torso();
		int regions = 0;
		// Bit 1 of parts regrows the torso and bit 2 the head. Each sets that region's ordinal bit
		// in the mask handed to VoxelDamage, so parts 3 regrows both.
		if ((parts & 1) != 0) {
			torso = false;
			regions |= 1 << BodyRegion.TORSO.ordinal();
		}
		if ((parts & 2) != 0) {
			boolean grows = head != 0;
			head = 0;
			regions |= 1 << BodyRegion.HEAD.ordinal();
			RestlessUndead.setClientHeadless(e, false);
			DeathCamera.forgetHeadPiece(e);
			Core c = CORES.get(e);
			if (c != null && c.brain) c.headFrom = RenderState.now();
			// A regrown head keeps its eyes gone for a short while.
			if (grows) EYES_AT.put(e, RenderState.now() + EYES_SECONDS);
		}
		// The entry is removed once everything is whole, so headless reports false without a
		// stored State.
		if (head == 0 && !torso) {
			STATE.remove(e);
		} else {
			STATE.put(e, new State(head, torso));
		}
		RagdollManager.get().regrowInPlace(e);
		VoxelDamage.regrowFromNothing(e, regions);
	}

	/**
	 * Empties all mend state; any piece still held in a Core is left as it is.
	 */
	static void clear() {
		STATE.clear();
		CORES.clear();
		EYES_AT.clear();
	}
}
