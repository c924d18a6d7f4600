/*
 * Cleans up after a removed feature in two ways: missing registry ids that belonged to it are
 * reported as ignorable, and the keys it saved in entity persistent data are removed. Non-player
 * living entities lose those keys when they join a level. Players are settled once at login: the
 * keys are stripped, gravity is restored if they were clung, nine name-derived modifier ids are
 * removed from three attributes, and the player is moved to free ground if needed. roomNear finds
 * that ground by first tracing straight down, then searching nearby blocks nearest first.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.platform.AttributeMods;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.EntityJoinLevelEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Cleans up after the removed Blood Serum: its saved ids are ignored, and any state it
 * left on entities is taken out as if the effect had simply ended.
 */
public final class RemovedSerum {

	/** The serum's saved footprint — stripped on load, nothing else. */
	public static final String BAR = "visceral_blood_bar";
	public static final String CLUNG = "visceral_blood_clung";
	public static final String BLOOD_LEFT = "visceral_blood_left";
	/** Every key it ever wrote. */
	public static final List<String> KEYS = List.of(BAR, CLUNG, BLOOD_LEFT);

	/** Saved IDs this removal owns. */
	public static final List<String> ITEMS = List.of("syringe_blood_serum");

	/** Matches the ids the serum's trip stamped on the player. */
	private static final String FORM_ID = "blood_form";

	public static final List<String> EFFECTS = List.of(FORM_ID);

	/** The blood sounds it made. */
	public static final List<String> SOUNDS = List.of(
			"blood.melt",
			"blood.rise",
			"blood.slide",
			"blood.slurp",
			"blood.stream",
			"blood.mark",
			"blood.swell",
			"blood.burst",
			"blood.spikes"
	);

	private RemovedSerum() {
	}

	/**
	 * Only the item, mob_effect and sound_event registries can match, and any other registry name
	 * gives false. For example, ("item", "syringe_blood_serum") is true, but the same path under
	 * "block" is false.
	 */
	public static boolean removedId(String registry, String path) {
		return switch (registry) {
			case "item" -> ITEMS.contains(path);
			case "mob_effect" -> EFFECTS.contains(path);
			case "sound_event" -> SOUNDS.contains(path);
			default -> false;
		};
	}

	/** Register what this removal owns. */
	public static void ignoreMissing() {
		// Passes removedId as the predicate for the "visceral" namespace, so the platform asks it
		// about each id in that namespace.
		Platform.services().ignoreMissingIds("visceral", RemovedSerum::removedId);
	}

	/** Did whatever wrote this tag carry the serum? */
	public static boolean has(CompoundTag data) {
		// A single key is enough to count. An empty tag gives false.
		for (String k : KEYS) {
			if (data.contains(k)) {
				return true;
			}
		}
		return false;
	}

	/** Take the saved state out. Returns whether it was clung to a wall. */
	public static boolean strip(CompoundTag data) {
		// The flag is read before the loop removes it. An absent key reads as false, so a tag
		// without CLUNG reports not clung.
		boolean clung = data.getBoolean(CLUNG);
		for (String k : KEYS) {
			data.remove(k);
		}
		return clung;
	}

	/** Non-player living entities drop the serum's saved state when they join a level. */
	@SubscribeEvent
	public static void onJoin(EntityJoinLevelEvent event) {
		// Players are skipped here because settle handles them at login, where position, gravity
		// and attributes also need work. Client-side joins and non-living entities are ignored.
		if (event.getLevel().isClientSide()
				|| !(event.getEntity() instanceof LivingEntity e)
				|| e instanceof ServerPlayer) {
			return;
		}
		CompoundTag data = e.getPersistentData();
		// The clung result is dropped for non-players: only the saved keys are removed, and
		// nothing is moved or changed.
		if (has(data)) {
			strip(data);
		}
	}

	/** Players saved with the serum are settled on login. */
	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer p) {
			LogOnce.guard("a player saved with the Blood Serum", () -> settle(p));
		}
	}

	/** Players settled so far. */
	public static int SETTLED;

	/** Settle one returning player. True when there was something to take out. */
	public static boolean settle(ServerPlayer p) {
		// Players with none of the keys return false before anything changes, so ordinary logins
		// leave SETTLED alone.
		CompoundTag data = p.getPersistentData();
		if (!has(data)) {
			return false;
		}
		boolean clung = strip(data);
		if (clung) {
			p.setNoGravity(false);
		}
		// Each of the nine ids from uuid("speed"), uuid("knockback") and uuid("attack") is removed
		// from all three attributes. A modifier is therefore cleared whichever attribute it sits
		// on. An attribute the player lacks is skipped.
		for (Holder<Attribute> attr : List.of(Attributes.MOVEMENT_SPEED, Attributes.KNOCKBACK_RESISTANCE, Attributes.ATTACK_DAMAGE)) {
			AttributeInstance inst = p.getAttribute(attr);
			if (inst != null) {
				for (String what : List.of("speed", "knockback", "attack")) {
					AttributeMods.remove(inst, uuid(what));
				}
			}
		}
		// The size is recomputed before the collision test below, so the box that is checked
		// matches the player's current dimensions.
		p.refreshDimensions();
		// A player that was clung to a wall or is stuck inside blocks is moved to free room nearby.
		if (clung || !p.level().noCollision(p, p.getBoundingBox().deflate(1.0E-6))) {
			Vec3 spot = roomNear(p);
			if (spot != null) {
				// When roomNear finds nothing, the player is left in place.
				p.teleportTo(spot.x, spot.y, spot.z);
			}
		}
		// Clearing the distance fallen so far keeps a teleport or the return of gravity from being
		// counted toward the next landing.
		p.fallDistance = 0f;
		SETTLED++;
		return true;
	}

	/** A standing spot: free, on solid ground, and not in liquid. */
	static boolean room(ServerPlayer p, Vec3 spot) {
		// Spots are tested with the standing-pose box, not the current pose, so the chosen spot
		// fits the player standing.
		EntityDimensions standing = p.getDimensions(Pose.STANDING);
		AABB box = standing.makeBoundingBox(spot);
		// The 1e-6 shrink keeps a box that only touches a block face from counting as a collision.
		// Ground must lie within 0.1 of the feet, because the box lowered by 0.1 has to hit
		// something.
		return p.level().noCollision(box.deflate(1.0E-6))                  // not inside a wall
				&& !p.level().noCollision(box.move(0, -0.1, 0))            // and not standing on air
				&& !p.level().containsAnyLiquid(box);                      // not dropped in liquid
	}

	/**
	 * nameUUIDFromBytes gives a deterministic type-3 UUID, so the same "what" always yields the
	 * same id. Settle can therefore find modifiers without any stored ids.
	 */
	private static UUID uuid(String what) {
		return UUID.nameUUIDFromBytes(("visceral:" + FORM_ID + ':' + what).getBytes(StandardCharsets.UTF_8));
	}

	/** A spot near the player that they actually fit, or null if none is found. */
	@Nullable
	static Vec3 roomNear(ServerPlayer p) {
		Vec3 at = p.position();
		// Down to the floor below, if there is one to find.
		Vec3 from = new Vec3(at.x, at.y + 0.1, at.z);
		BlockHitResult down = p.level().clip(new ClipContext(
				from,
				from.add(0, -48, 0),
				ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE,
				p));
		// On a hit, the first candidate keeps the player's x and z at the floor height. If that
		// fails, the search below takes over.
		if (down.getType() != HitResult.Type.MISS) {
			Vec3 spot = new Vec3(at.x, down.getLocation().y, at.z);
			if (room(p, spot)) {
				return spot;
			}
		}
		// Otherwise look around, nearest first.
		BlockPos base = BlockPos.containing(at.x, down.getType() == HitResult.Type.MISS ? at.y : down.getLocation().y + 0.01, at.z);
		List<BlockPos> tries = new ArrayList<>();
		// The search covers x and z from -4 to 4 and y from -3 to 3, which is 9*7*9 = 567
		// positions. Each is copied with immutable() because betweenClosed reuses one mutable
		// position.
		for (BlockPos q : BlockPos.betweenClosed(base.offset(-4, -3, -4), base.offset(4, 3, 4))) {
			tries.add(q.immutable());
		}
		// Candidates are ordered by squared distance from each block center to the player's real
		// position, not to base. List.sort is stable, so ties keep their scan order.
		tries.sort(Comparator.comparingDouble(q -> q.distToCenterSqr(at.x, at.y, at.z)));
		for (BlockPos q : tries) {
			// The bottom center of block q puts the feet on top of the block below it.
			Vec3 spot = Vec3.atBottomCenterOf(q);
			if (room(p, spot)) {
				return spot;
			}
		}
		// Null is returned only when none of the 567 candidates passes room.
		return null;
	}

}
