/*
 * Builds client corpses from server body records and drops them again when the server retires
 * their ids. onPacket routes each packet by kind to build, forget or a rules update in BodyStream.
 * build runs a chain of gates and then makes a living entity of the recorded type. It gives that
 * entity the dead one's id, position, gear, limbs and ties, and registers it with RagdollManager
 * as a corpse. It then backdates the corpse by the record's age, lays its bodies from the shipped
 * pose or shifts them into place, and replays held liquid and carvings. BodyStream, keyed by dead
 * id, is the state that build and forget share.
 */
package dev.tomer.visceral.client;

import com.mojang.authlib.GameProfile;

import dev.tomer.visceral.chem.Liquid;
import dev.tomer.visceral.chem.MaterialForms;
import dev.tomer.visceral.client.data.RagdollProfile;
import dev.tomer.visceral.client.data.RagdollProfiles;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.net.BodyRecordPacket;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.platform.Entities;
import dev.tomer.visceral.remains.RemainsPose;
import dev.tomer.visceral.sync.BodyLook;
import dev.tomer.visceral.sync.BodyRecord;
import dev.tomer.visceral.sync.CarveEntry;
import dev.tomer.visceral.tie.Ties;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Turns a {@link BodyRecord} (or a retired body's id) from the server into a {@link Corpse} on this client: a stand-in entity of the
 * recorded type with the body's gear, lost limbs, ties, pose and carvings, its id pinned to the dead one.
 */
final class BodyReplay {
	/** Records older than this are built already pooled and done bleeding. */
	static final double FRESH_SECONDS = 10.0;

	private BodyReplay() {}

	/**
	 * Kind 0 carries a record, 1 a retiring id and 2 new rules. A packet whose payload is null, or
	 * whose kind is unknown, does nothing.
	 */
	static void onPacket(BodyRecordPacket p) {
		switch (p.kind()) {
			case 0 -> {
				if (p.record() != null) build(p.record());
			}
			case 1 -> forget(p.deadId());
			case 2 -> {
				if (p.rules() != null) BodyStream.setRules(p.rules());
			}
			default -> {}
		}
	}

	/**
	 * The body is retiring. A body the client still holds, one that is already turning to bones or remains, and one that has reached its
	 * end of life are left alone; any other is evicted.
	 */
	static void forget(int deadId) {
		// The corpse is looked up before BodyStream forgets the id. The stream entry is dropped
		// even when the corpse itself is kept.
		Corpse c = BodyStream.deadBody(deadId);
		BodyStream.forget(deadId);
		if (c == null || c.held || c.boneStart >= 0.0 || c.remainsId >= 0 || c.reachedEndOfLife()) return;
		c.evict(RenderState.now());
	}

	static void build(BodyRecord r) {
		Minecraft mc = Minecraft.getInstance();
		VisceralConfig.Client cfg = VisceralConfig.CLIENT;
		// A second record for a dead id that already has a body is ignored, so replays never
		// stack.
		if (mc.level == null || !cfg.ragdollsEnabled.get() || BodyStream.deadBody(r.deadId) != null) return;
		LivingEntity body = standIn(mc.level, r);
		if (body == null) return;
		if (body instanceof Player && !cfg.playerRagdolls.get()) return;
		RagdollProfile.Mode mode = RagdollProfiles.forType(body.getType()).mode;
		if (mode == RagdollProfile.Mode.VANILLA || mode == RagdollProfile.Mode.BURST) return;
		if (RagdollManager.ownDeath(body.getType()) || RagdollManager.leftAlone(body)) return;
		// While the real entity is still on this client, of the same type, not a player and still
		// dying, the record is skipped.
		if (mc.level.getEntity(r.deadId) instanceof LivingEntity still && !(still instanceof Player)
			&& !still.isRemoved() && still.getType() == body.getType() && still.isDeadOrDying()) return;

		if (r.baby && body instanceof Mob mob) mob.setBaby(true);
		// The corpse entity carries the dead entity's id, so later packets naming that id refer to
		// it.
		body.setId(r.deadId);
		body.moveTo(r.dx, r.dy, r.dz, r.yaw, 0.0f);
		body.yHeadRotO = body.yHeadRot = r.yaw;
		body.yBodyRotO = body.yBodyRot = r.yaw;

		EquipmentSlot[] slots = EquipmentSlot.values();
		// Gear is matched to slots by EquipmentSlot order; entries past either array's length are
		// ignored.
		for (int i = 0; i < slots.length && i < r.gear.length; i++) body.setItemSlot(slots[i], r.gear[i]);
		LostLimbs.onPacket(body, r.lost, r.cuts);
		Ties.setClient(body, r.ties, -1);

		double now = RenderState.now();
		// A null result means no corpse was made; the limbs and ties set above stay only on the
		// unused entity.
		Corpse c = RagdollManager.get().addRemainsBody(body, now);
		if (c == null) return;
		c.gear = r.gear;
		LostLimbs.applyToCorpse(body, c);
		// The record's age is in ticks and is divided by 20 to get seconds. For example, an age of
		// 400 ticks puts born 20 s in the past, which later counts as not fresh.
		c.born = c.begun = now - r.age(-1L) / 20.0;
		// Built from a record rather than a death, so nothing drops.
		BodyStream.builtFromRecord(c);
		c.lootReported = true;

		// These copies are taken before any pose or shift moves the main body, so carvings keep
		// the standing reference.
		Vector3d standingPos = new Vector3d(c.mainBody().pos);
		Quaterniond standingRot = new Quaterniond(c.mainBody().rot);
		List<RemainsPose.Bone> pose = RemainsPose.decode(r.pose);
		// A pose is used only when it has exactly one bone per rigid body of the ragdoll.
		if (pose == null || pose.size() != c.ragdoll.bodies.size()) {
			c.unlaid = true;
			// No usable settled pose: move the whole body, and the standing reference with it, to where the record places it.
			Vector3d shift = new Vector3d(r.x, r.y, r.z).sub(c.mainBody().pos);
			// Shifts under 0.5, of 64 or more, or non-finite are not applied. A 3-block shift
			// moves every body and the standing reference together.
			if (shift.isFinite() && shift.length() > 0.5 && shift.length() < 64) {
				for (RigidBody b : c.ragdoll.bodies) b.pos.add(shift);
				standingPos.add(shift);
			}
		} else {
			lay(c, new Vector3d(r.px, r.py, r.pz), pose);
		}
		// A held value of 0 or more is a liquid ordinal; the time left is converted from ticks to
		// seconds.
		if (r.held >= 0) ClientChem.onRecord(c, Liquid.byOrdinal(r.held), r.heldLeft(-1L) / 20.0);
		// Carvings are replayed relative to the standing position and rotation of the main body.
		for (CarveEntry e : r.carves) CorpseHits.replay(c, e, standingPos, standingRot);

		// For example, a corpse born 20 s ago exceeds the 10 s limit, so it starts pooled and no
		// longer bleeds.
		if (now - c.born > FRESH_SECONDS) {
			c.pooled = true;
			c.bleedBody = null;
			c.bleedUntil = 0.0;
		}
		// So the corpse renders where it lies from the first frame rather than standing at the origin for one.
		c.ragdoll.snapshotForRender();
	}

	/**
	 * Pose bone i is applied to ragdoll body i, at an offset from the record's root. Both
	 * velocities are zeroed so the body starts at rest where it lay.
	 */
	private static void lay(Corpse c, Vector3d root, List<RemainsPose.Bone> pose) {
		for (int i = 0; i < pose.size(); i++) {
			RigidBody b = c.ragdoll.bodies.get(i);
			RemainsPose.Bone p = pose.get(i);
			b.pos.set(root.x + p.x(), root.y + p.y(), root.z + p.z());
			b.rot.set(p.qx(), p.qy(), p.qz(), p.qw());
			b.vel.zero();
			b.angVel.zero();
		}
	}

	/**
	 * The entity the corpse is built around, created from the registry id the body shipped with. Null when the type is unknown or not
	 * a living entity.
	 */
	@Nullable
	private static LivingEntity standIn(ClientLevel level, BodyRecord r) {
		// A registry id that does not resolve yields null, and build then stops.
		EntityType<?> type = EntityType.byString(r.type).orElse(null);
		if (type == null) return null;
		if (type == EntityType.PLAYER) {
			// Without a profile id the UUID is made from the dead id, so each body still gets its
			// own. An empty name becomes "Body".
			UUID id = r.profileId != null ? r.profileId : new UUID(0, r.deadId);
			RemainsPlayer player = new RemainsPlayer(level, new GameProfile(id, r.name.isEmpty() ? "Body" : r.name));
			// The body keeps the material form it was shipped with.
			MaterialForms.keepClient(player, r.form());
			return player;
		}
		// Any type whose instance is not a LivingEntity gives null.
		net.minecraft.world.entity.Entity e = Entities.create(type, level);
		if (e instanceof LivingEntity living) {
			BodyLook.apply(living, r.look);
			MaterialForms.keepClient(living, r.form());
			return living;
		}
		return null;
	}
}
