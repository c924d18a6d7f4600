/*
 * Keeps a server-side sand state for each living entity: its voxel body, whether it is dispersed,
 * and the game-time clocks that gate heat, scatters, toggles and blasts. The state is loaded from
 * persistent NBT on begin and saved after every change to the body. A second map holds an easing
 * Shape per entity; its loose share drives the player's size in onSize, and the player tick refits
 * her size until the share settles at zero. Damage enters through onAttack or onHurt into struck,
 * which sends heat to vitrify and other blows to blow, blowOn, scatter and loseControl. Explosions
 * go through onDetonate and blast, and upkeep runs regrowth, the lost-control timer and heat
 * scans. The interaction handlers cancel actions while the body is loose or has lost control.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.adapt.AdjustmentStore;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.BrainCase;
import dev.tomer.visceral.hit.Dying;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.HitResolver;
import dev.tomer.visceral.hit.HitShapes;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.hit.PartHint;
import dev.tomer.visceral.net.SandControlPacket;
import dev.tomer.visceral.net.SandPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.AttributeMods;
import dev.tomer.visceral.platform.Dims;
import dev.tomer.visceral.platform.Enchants;
import dev.tomer.visceral.platform.Explosions;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.entity.EntityEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingAttackEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingHurtEvent;
import dev.tomer.visceral.platform.event.entity.player.AttackEntityEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerInteractEvent;
import dev.tomer.visceral.platform.event.level.ExplosionEvent;
import dev.tomer.visceral.size.BodySize;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** The sand form: per-entity state, its upkeep, the toggle between held and loose, and how heat, blows and blasts act on it. */
public final class SandForm {

	/**
	 * The NBT key for the coarse glass levels, written by save as an int array and read back by
	 * load.
	 */
	static final String NBT = "visceral_sand_glass";
	/** The voxel grid of the body, saved beside the coarse glass levels. */
	static final String NBT_VOXELS = "visceral_sand_voxels";

	/** The damage that kills a body turned to glass. */
	public static final ResourceKey<DamageType> VITRIFIED = ResourceKey.create(Registries.DAMAGE_TYPE,
		Visceral.id("vitrified"));
	/** Damage types that turn sand to glass. */
	public static final TagKey<DamageType> VITRIFIES = TagKey.create(Registries.DAMAGE_TYPE, Visceral.id("vitrifies"));

	/**
	 * Clocks are in game-time ticks and start at -1000, so the first heat, scatter, toggle or
	 * blast is never held back by its gate. For example, with TOGGLE_TICKS at 10, now minus -1000
	 * is at least 10 for any game time from -990 on.
	 */
	static final class State {
		final SandBody body;
		/**
		 * True while the body is loose, and also while she has lost control, since loseControl
		 * sets it along with lostAt.
		 */
		boolean dispersed;

		/** The last time heat from the ground counted. */
		long lastGroundHeat = -1000L;
		/** The last time heat from a blow or beam counted. */
		long lastBlowHeat = -1000L;

		/** The last scatter, for its rate gate. */
		long lastScatter = -1000L;
		/** The last toggle, so toggles cannot follow each other too quickly. */
		long toggledAt = -1000L;

		/**
		 * The game time control was lost, or -1 while she has control; lostUpkeep re-forms her
		 * once reformTicks have passed since this time.
		 */
		long lostAt = -1L;
		/** The last scan for hot blocks around a loose body. */
		long lastHeatScan;
		/** Until when she stays frozen after losing control; -1 when not frozen. */
		long holdUntil = -1L;

		/** The blows she has taken, which decide how she answers the next one. See {@link SandControl}. */
		final SandControl.Tally tally = new SandControl.Tally();
		/** The last time a blow knocked a glass limb off her. */
		long lastLimbGib = -1000L;
		/** The last blast that reached her. */
		long lastBlast = -1000L;
		/** Set once a blast has blown her apart. */
		boolean blownApart;

		/**
		 * A fresh state starts held, not frozen and not lost, around the given body.
		 */
		State(SandBody body) {
			this.body = body;
		}
	}

	/** The live per-entity sand state. */
	private static final Map<Entity, State> STATES = Collections.synchronizedMap(EntityKeys.weakMap());

	/** The body's loose share eases rather than snaps: each turn records the share it left off at and when, and the share moves from there toward loose or held at the given speed. */
	static final class Shape {
		/**
		 * The game time the current turn began; looseShare measures the elapsed seconds from here.
		 */
		long at;
		/**
		 * The side this turn eases toward: true for loose, false for held.
		 */
		boolean loose;
		/**
		 * The loose share at the moment the turn began, so a turn reversed halfway continues from
		 * where it was.
		 */
		double from;
		/** A multiplier on how fast the turn runs; 1 is the normal pace. */
		double speed = 1.0;
	}

	/**
	 * Kept apart from STATES. onPlayerTick drops a player's entry once her share is back to zero
	 * and she is not dispersed; forget and clearAll clear it outright.
	 */
	private static final Map<Entity, Shape> SHAPES = Collections.synchronizedMap(EntityKeys.weakMap());

	/**
	 * Never built; every member is static.
	 */
	private SandForm() {
	}

	/** Begin — load, or make fresh, this entity's sand body. */
	static void begin(LivingEntity e) {
		// computeIfAbsent keeps a live state, so a second begin never reloads from NBT over
		// changes not yet saved.
		STATES.computeIfAbsent(e, SandForm::load);
	}

	/**
	 * Builds a state from the entity's persistent data.
	 */
	private static State load(Entity e) {
		CompoundTag data = e.getPersistentData();
		int[] saved = data.getIntArray(NBT);
		// Tag type 12 is the NBT long-array type, so a voxel entry of any other type is treated as
		// absent.
		long[] bits = data.contains(NBT_VOXELS, 12) ? data.getLongArray(NBT_VOXELS) : null;
		// With neither glass levels nor voxel bits saved, the body starts fresh; otherwise
		// SandBody.load gets the levels and possibly null bits.
		return new State(saved.length > 0 || bits != null ? SandBody.load(saved, bits) : new SandBody());
	}

	/**
	 * Called after each change to the body, so a reload or dimension change finds the same glass.
	 */
	private static void save(Entity e, State s) {
		e.getPersistentData().putIntArray(NBT, s.body.save());
		e.getPersistentData().putLongArray(NBT_VOXELS, s.body.bits());
	}

	/** The server-side state of this entity; null on the client or when it has none. Never begins one. */
	@Nullable
	private static State state(Entity e) {
		// Returning null on the client makes every query built on this report no state there, so
		// client-side callers see false, null or empty values.
		return e.level().isClientSide() ? null : STATES.get(e);
	}

	/** True if this entity already has a sand body loaded. */
	static boolean known(Entity e) {
		// Unlike state, this does not check the side; it only looks the entity up in STATES.
		return STATES.containsKey(e);
	}

	/** True if this entity is presently dispersed into loose sand. */
	public static boolean dispersed(Entity e) {
		State s = state(e);
		return s != null && s.dispersed;
	}

	/** This entity's sand body, or null if it has none. */
	@Nullable
	public static SandBody body(Entity e) {
		State s = state(e);
		return s == null ? null : s.body;
	}

	/** How much of this body is glass, as bytes; all zero when it has no sand body. */
	static byte[] glassBytes(Entity e) {
		State s = state(e);
		// A fixed six-byte array is returned when there is no state, so the result always has six
		// entries.
		return s == null ? new byte[6] : s.body.glassBytes();
	}

	/** A packet of this body's glass voxels, placed at {@code at} or else at mid-body. */
	public static SandPacket glassPacket(LivingEntity e, @Nullable Vec3 at) {
		State s = state(e);
		// Mid-body is the feet plus half the box height; for example, a 1.8-tall player at y 64
		// gives y 64.9.
		Vec3 p = at != null ? at : e.position().add(0.0, e.getBbHeight() * 0.5, 0.0);
		// With no state, an empty array of ALL_LONGS longs is sent, so receivers always get a grid
		// of full length.
		return SandPacket.glass(e.getId(), s == null ? new long[SandBody.ALL_LONGS] : s.body.bits(), p.x, p.y, p.z);
	}

	/** Send her glass to everyone tracking her. */
	static void syncGlass(LivingEntity e, @Nullable Vec3 at) {
		VisceralNetwork.sendToTrackers(e, glassPacket(e, at));
	}

	/** End — a loose body re-forms first, then the state and saved glass are dropped. */
	static void end(LivingEntity e) {
		// The loose body re-forms while its state still exists, because reform needs it; tell is
		// false, so no form sync goes out.
		State s = STATES.get(e);
		if (s != null && s.dispersed) reform(e, s, false);
		STATES.remove(e);
		e.getPersistentData().remove(NBT);
		e.getPersistentData().remove(NBT_VOXELS);
		// Both modifiers are lifted even when there was no state, so a stale speed or freeze never
		// lingers.
		looseSpeed(e, false);
		freeze(e, false);
	}

	/** Forget this entity's sand, telling every watcher to clear what they draw of it. */
	static void forget(LivingEntity e) {
		// Only an entity that had a state gets the clear packet; forgetting one that never had
		// sand sends nothing.
		if (STATES.containsKey(e)) {
			Vec3 at = e.position();
			// A kind-2 control packet at her position, carrying fixed direction and strength
			// values.
			VisceralNetwork.sendToTrackers(e, new SandControlPacket(e.getId(), (byte) 2,
				(float) at.x, (float) at.y, (float) at.z, 0.0F, 1.0F, 0.0F, 1.0F, (byte) 0));
		}
		STATES.remove(e);
		SHAPES.remove(e);
		e.getPersistentData().remove(NBT);
		e.getPersistentData().remove(NBT_VOXELS);
		looseSpeed(e, false);
		freeze(e, false);
	}

	/** Re-key on move, so a dimension change or respawn carries the body. */
	static void moved(Entity from, Entity to) {
		// Only STATES is re-keyed here.
		EntityKeys.move(STATES, from, to);
	}

	/** Drop all (a full reset). */
	static void clearAll() {
		STATES.clear();
		SHAPES.clear();
		// With every server shape gone, anyLoose falls back to whether any client shape remains.
		SandPass.anyLoose = MaterialForms.anyClientShape();
	}

	/** How loose this body is, 0..1. */
	public static double looseShare(Entity e) {
		// The client keeps its own shares in MaterialForms, since SHAPES is filled on the server.
		if (e.level().isClientSide()) return MaterialForms.clientShare(e);
		Shape sh = SHAPES.isEmpty() ? null : SHAPES.get(e);
		// Elapsed ticks are turned into seconds and multiplied by the speed; for example, 30 ticks
		// at speed 2 feed 3.0 seconds to SandMath.looseShare.
		return sh == null ? 0.0 : SandMath.looseShare(sh.loose, (e.level().getGameTime() - sh.at) / 20.0 * sh.speed, sh.from);
	}

	private static void turn(LivingEntity e, boolean loose) {
		turn(e, loose, 1.0);
	}

	/**
	 * The current share is read before the shape is overwritten, so a reversed turn eases on from
	 * the present share instead of snapping.
	 */
	private static void turn(LivingEntity e, boolean loose, double speed) {
		double from = looseShare(e);
		Shape sh = SHAPES.computeIfAbsent(e, k -> new Shape());
		sh.from = from;
		sh.loose = loose;
		sh.speed = speed;
		sh.at = e.level().getGameTime();
		// Only a loose turn raises anyLoose; it is lowered again by the player tick or clearAll.
		if (loose) SandPass.anyLoose = true;
	}

	/* A sand block, a copied morph or a loose share sets the player's size and eye height. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onSize(EntityEvent.Size event) {
		// Runs at LOWEST priority so it rewrites the size after other handlers have set theirs;
		// only players are resized.
		if (!(event.getEntity() instanceof Player p)) return;
		if (SandKit.isBlock(p)) {
			// A sand block is a fixed 1 by 1 cube with its eye at the middle.
			event.setNewSize(EntityDimensions.fixed(1.0F, 1.0F), false);
			event.setNewEyeHeight(0.5F);
			return;
		}
		double share = looseShare(p);
		EntityType<?> morph = SandKit.morphType(p);
		boolean upright = p.getPose() == Pose.STANDING || p.getPose() == Pose.CROUCHING;
		// A held body with no upright morph keeps whatever size the event already has.
		if (share <= 0 && (morph == null || !upright)) return;
		EntityDimensions size = event.getNewSize();
		float height = Dims.height(size), width = Dims.width(size);
		float eye = event.getNewEyeHeight();
		// A morph is copied only while standing or crouching. The copied array is read as width,
		// height and eye, and each entry is used only when positive. The eye defaults to 0.85 of
		// the height, so a 1.95-tall morph gets an eye at 1.6575.
		if (morph != null && upright) {
			float[] copied = SandKit.morphSize(p);
			EntityDimensions d = morph.getDimensions();
			height = copied != null && copied[1] > 0 ? copied[1] : Dims.height(d);
			width = copied != null && copied[0] > 0 ? copied[0] : Dims.width(d);
			eye = copied != null && copied[2] > 0 ? Math.min(height, copied[2]) : height * 0.85F;
		}
		// The loose blend starts from the event's own size, not the morph's, so any loose share
		// overrides the morph dimensions.
		if (share > 0) {
			double scale = BodySize.scale(p);
			height = SandMath.height(Dims.height(size), SerumRules.looseSize(0.55F, scale), share);
			width = SandMath.height(Dims.width(size), SerumRules.looseSize(0.5F, scale), share);
			// The eye is capped at the larger of half the height and the height minus 0.05; for a
			// blended height of 1.0, that cap is 0.95.
			eye = Math.min(Math.max(height * 0.5F, height - 0.05F), SandMath.height(eye, SerumRules.looseSize(0.42F, scale), share));
		}
		// scalable rather than fixed, so the size follows other scaling.
		event.setNewSize(EntityDimensions.scalable(width, height), false);
		event.setNewEyeHeight(eye);
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Runs once per tick, in the END phase.
		if (event.phase != TickEvent.Phase.END) return;
		Player p = event.player;
		boolean client = p.level().isClientSide();
		// On the server a dispersed body has its fall distance cleared every tick, so falling
		// builds up no distance while loose.
		if (!client && MaterialForms.dispersed(p)) p.fallDistance = 0;
		// Inside a burrow, motion is damped each tick: horizontal by 0.55 and vertical by 0.7.
		if (SandPass.inBurrow(p)) {
			p.setDeltaMovement(p.getDeltaMovement().multiply(0.55, 0.7, 0.55));
			p.fallDistance = 0;
		}
		/* While a turn is running, refit her size every tick; drop the shape once she is fully held again. */
		if (client ? MaterialForms.hasClientShape(p) : !SHAPES.isEmpty() && SHAPES.containsKey(p)) {
			double share = looseShare(p);
			// Refreshing the dimensions fires the size event, so onSize applies the new share.
			p.refreshDimensions();
			// The shape is dropped only when the share has reached zero and she is not dispersed,
			// so a held turn still easing keeps being refitted.
			if (share <= 0 && !MaterialForms.dispersed(p)) {
				if (client) {
					MaterialForms.dropClientShape(p);
				} else {
					SHAPES.remove(p);
					// When the last server shape goes, anyLoose falls back to the client shapes.
					if (SHAPES.isEmpty()) SandPass.anyLoose = MaterialForms.anyClientShape();
				}
			}
		}
	}

	/** Whether there is room for her body where she is — standing, or crawling if she crawls. */
	public static boolean roomToStand(Player p) {
		// A crawling player is measured with the SWIMMING pose box, which is the low crawl box.
		Pose pose = Knockdowns.crawlingPlayer(p) ? Pose.SWIMMING : Pose.STANDING;
		// Deflating by 1e-6 keeps a box that only touches a wall from counting as a collision.
		AABB box = p.getDimensions(pose).makeBoundingBox(p.position()).deflate(1.0e-6);
		return p.level().noCollision(box);
	}

	/** Lift her out of a burrow to the nearest open spot she can stand in. */
	static boolean surface(Player p) {
		EntityDimensions standing = p.getDimensions(Pose.STANDING);
		// The 0.01 lift makes feet resting on a block top count as the block above it.
		BlockPos start = BlockPos.containing(p.getX(), p.getY() + 0.01, p.getZ());
		// Searches from her position through burrow blocks for the nearest spot with room for a
		// standing box, giving nearestOpen a search limit of 6000.
		BlockPos spot = SandKitRules.nearestOpen(start,
			q -> p.level().getBlockState(q).is(SandPass.BURROW),
			q -> p.level().noCollision(standing.makeBoundingBox(Vec3.atBottomCenterOf(q)).deflate(1.0e-6)),
			6000);
		if (spot == null) return false;
		// Centres her on the found block, with her feet on its floor.
		p.teleportTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
		// Motion and fall distance are cleared so she does not keep the burrow's momentum or take
		// fall damage on surfacing.
		p.setDeltaMovement(Vec3.ZERO);
		p.fallDistance = 0;
		sound(p, SoundEvents.SAND_BREAK, 1.0F, 0.6F);
		return true;
	}

	/** Move her to the nearest nearby spot with room to stand and ground beneath; false if there is none. */
	private static boolean moveToRoom(Player p) {
		// If there is already room where she is, nothing moves.
		if (roomToStand(p)) return true;
		Vec3 at = p.position();
		List<BlockPos> tries = new ArrayList<>();
		BlockPos base = p.blockPosition();
		// Candidates span -4..4 on x and z and -2..3 on y, which is 486 blocks; immutable is
		// needed because betweenClosed reuses one mutable position.
		for (BlockPos q : BlockPos.betweenClosed(base.offset(-4, -2, -4), base.offset(4, 3, 4))) tries.add(q.immutable());
		// The candidates are tried nearest first, measured from block centre to her current
		// position.
		tries.sort(Comparator.comparingDouble(pos -> pos.distToCenterSqr(at.x, at.y, at.z)));
		EntityDimensions standing = p.getDimensions(Pose.STANDING);
		for (BlockPos q : tries) {
			Vec3 spot = Vec3.atBottomCenterOf(q);
			if (!p.level().noCollision(standing.makeBoundingBox(spot).deflate(1.0e-6))) continue;
			/* Needs ground under her. */
			if (p.level().noCollision(standing.makeBoundingBox(spot).move(0, -0.1, 0))) continue;
			p.teleportTo(spot.x, spot.y, spot.z);
			return true;
		}
		// With no spot found she stays where she is; callers decide what that means.
		return false;
	}

	/** The per-tick upkeep of this entity's sand body. */
	static void upkeep(LivingEntity e) {
		// Has no effect on the client or for an entity without a state.
		State s = state(e);
		if (s == null) return;
		/* A limb that grew back since its glass was applied clears that glass. */
		for (BodyRegion r : BodyRegion.values()) {
			// The cut level rising above the applied glass level, while that level is below 16,
			// means the limb grew back past the glass. The glass is cleared, then saved and synced
			// to watchers.
			if (r.isLimb() && s.body.appliedLevel(r) < 16 && Combat.cutLevel(e, r) > s.body.appliedLevel(r)) {
				s.body.regrown(r);
				save(e, s);
				MaterialForms.sync(e, (byte) 0, null, null, -1, 0);
				syncGlass(e, null);
			}
		}
		// Losing control takes precedence. Otherwise a loose body that may no longer be loose is
		// forced to re-form. Otherwise a loose body scans for heat every HEAT_SCAN_TICKS.
		if (s.lostAt >= 0L) {
			lostUpkeep(e, s);
		} else if (s.dispersed && !mayBeLoose(e)) {
			reform(e, s, true);
		} else if (s.dispersed && e.level().getGameTime() - s.lastHeatScan >= HEAT_SCAN_TICKS) {
			s.lastHeatScan = e.level().getGameTime();
			// A loose body feels heat within LOOSE_REACH, a smaller reach than the lost-control
			// scan uses.
			scatteredHeat(e, s, LOOSE_REACH);
		}
		/* The freeze after losing control ends on its own clock. */
		if (s.holdUntil >= 0L && e.level().getGameTime() >= s.holdUntil) {
			s.holdUntil = -1L;
			// Lifting the freeze here lets a body that re-formed early stay frozen until holdUntil
			// has passed.
			freeze(e, false);
		}
	}

	/* Whether she may be loose at all: alive, not spectating, downed, dying or riding. */
	static boolean mayBeLoose(LivingEntity e) {
		// A loose body that stops meeting these is made to re-form by upkeep.
		return e.isAlive() && !(e instanceof Player p && p.isSpectator()) && !Knockdowns.isDowned(e) && !Dying.isDying(e) && !e.isPassenger();
	}

	/**
	 * Toggle this body between held and loose. Refused too soon after the last toggle, while she has lost control, when she may not be loose, or with no room to stand.
	 */
	public static boolean toggle(ServerPlayer p) {
		// Only a body whose material form is sand may toggle; anyone else gets a message and a
		// refusal.
		if (MaterialForms.of(p) != MaterialForm.SAND) {
			p.displayClientMessage(Component.translatable("visceral.form.sand.none"), true);
			return false;
		}
		State s = state(p);
		// The state is begun lazily on the first toggle.
		if (s == null) { begin(p); s = state(p); }
		long now = p.level().getGameTime();
		// A dispersed body may always try to re-form, even when mayBeLoose fails, for example
		// while riding. Toggles are spaced TOGGLE_TICKS apart: a toggle at 100 refuses another at
		// 105.
		if (s == null || now - s.toggledAt < TOGGLE_TICKS || !(s.dispersed || mayBeLoose(p)) || lostControl(s, now))
			return false;
		// When there is no room and she is in a burrow, surfacing is tried first; it may make
		// room.
		if (s.dispersed && !roomToStand(p) && SandPass.inBurrow(p)) surface(p);
		// When room is still lacking, the refusal leaves toggledAt untouched, so she can try again
		// at once.
		if (s.dispersed && !roomToStand(p)) {
			p.displayClientMessage(Component.translatable("visceral.form.sand.no_room"), true);
			return false;
		}
		// The time is stamped only once the toggle will go ahead.
		s.toggledAt = now;
		if (s.dispersed) reform(p, s, true);
		else disperse(p, s);
		return true;
	}

	/**
	 * Makes the body loose: starts the loose turn, drops any item in use, clears fall distance and
	 * turns on loose flight and speed.
	 */
	private static void disperse(LivingEntity e, State s) {
		s.dispersed = true;
		turn(e, true);
		e.stopUsingItem();
		e.fallDistance = 0;
		looseSpeed(e, true);
		sound(e, SoundEvents.SAND_BREAK, 1.0F, 0.7F);
		// Kind 3 is the form sync sent when the body disperses; reform sends kind 4.
		MaterialForms.sync(e, (byte) 3, null, null, -1, 0);
		// A server player's morph ends when she disperses.
		if (e instanceof ServerPlayer p) SandKit.endMorph(p);
	}

	private static void reform(LivingEntity e, State s, boolean tell) {
		s.dispersed = false;
		// Re-forming ends a loss of control and any knockdown it caused.
		if (s.lostAt >= 0L) {
			s.lostAt = -1L;
			getUp(e);
		}
		// The freeze is lifted only when no hold timer runs, so a reform during the hold keeps her
		// frozen until upkeep clears holdUntil.
		if (s.holdUntil < 0L) freeze(e, false);
		turn(e, false);
		// A player is moved to room if she can be; a failed move is ignored here.
		if (e instanceof Player p) moveToRoom(p);
		looseSpeed(e, false);
		sound(e, SoundEvents.SAND_PLACE, 1.0F, 0.8F);
		if (tell) MaterialForms.sync(e, (byte) 4, null, null, -1, 0);
		// The limbs glass took are cut before the fatal check, so a body both maimed and killed
		// loses its limbs first.
		cutGlass(e, s);
		if (s.body.fatal()) die(e);
	}

	/** Turn the loose-sand flight and speed bonus on or off. */
	private static void looseSpeed(LivingEntity e, boolean on) {
		// The flight and speed always change together.
		SandFlight.set(e, on);
		AttributeInstance speed = e.getAttribute(Attributes.MOVEMENT_SPEED);
		if (speed == null) return;
		// Removing the modifier first means repeated calls never stack a second copy.
		AttributeMods.remove(speed, SandForm.LOOSE_SPEED);
		// MULTIPLY_BASE at 0.45 adds 45% of the base speed; a base of 0.1 gains 0.045.
		if (on)
			speed.addTransientModifier(AttributeMods.make(SandForm.LOOSE_SPEED, "visceral loose sand", SandForm.LOOSE_SPEED_SHARE, AttributeMods.MULTIPLY_BASE));
	}

	/**
	 * The UUID is built from a fixed name, so it is the same in every session and a modifier left
	 * from before can still be found and removed.
	 */
	static final UUID LOOSE_SPEED = UUID.nameUUIDFromBytes("visceral:sand_form:loose".getBytes(StandardCharsets.UTF_8));
	/**
	 * The share of base speed added while loose.
	 */
	static final double LOOSE_SPEED_SHARE = 0.45;

	/** How long a toggle waits after the last one. */
	static final int TOGGLE_TICKS = 10;
	/** The least time between two scatters. */
	static final int SCATTER_TICKS = 2;
	/** The speed modifier that freezes her after losing control. */
	static final UUID BURST_FREEZE = UUID.nameUUIDFromBytes("visceral:sand_form:burst".getBytes(StandardCharsets.UTF_8));
	/** How far heat reaches a body that has lost control. */
	static final int SCATTER_REACH = 3;
	/** How far heat reaches a loose body. */
	static final double LOOSE_REACH = 1.5;
	/**
	 * The time between heat scans of a loose or lost body: 10 ticks, half a second at 20 ticks per
	 * second.
	 */
	static final int HEAT_SCAN_TICKS = 10;
	/** Voxels one hot block turns to glass per scan. */
	static final int HEAT_PER_BLOCK = 4;
	/**
	 * The glass budget of one scan; at HEAT_PER_BLOCK each, at most six hot blocks count per scan.
	 */
	static final int HEAT_PER_SCAN = 24;

	/** Whether a body has lost control: scattered and down, or still frozen after it. */
	public static boolean lostControl(Entity e) {
		State s = state(e);
		return s != null && lostControl(s, e.level().getGameTime());
	}

	/**
	 * True while scattered, and also while the hold after re-forming still runs.
	 */
	private static boolean lostControl(State s, long now) {
		return s.lostAt >= 0L || s.holdUntil >= 0L && now < s.holdUntil;
	}

	/** Same as {@link #lostControl(Entity)}. */
	public static boolean bursting(Entity e) {
		// Another name for lostControl, with the same result.
		return lostControl(e);
	}

	/** Freeze her movement, or lift the freeze. */
	private static void freeze(LivingEntity e, boolean on) {
		// Entities without a movement speed attribute cannot be frozen.
		AttributeInstance speed = e.getAttribute(Attributes.MOVEMENT_SPEED);
		if (speed == null) return;
		// Removing the modifier first means repeated calls never stack a second copy.
		AttributeMods.remove(speed, BURST_FREEZE);
		// MULTIPLY_TOTAL at -1.0 multiplies the final speed by zero.
		if (on)
			speed.addTransientModifier(AttributeMods.make(BURST_FREEZE, "visceral sand lost control", -1.0, AttributeMods.MULTIPLY_TOTAL));
	}

	/**
	 * HIGHEST priority so the sand body answers the attack before other handlers.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onAttack(LivingAttackEvent event) {
		LivingEntity t = event.getEntity();
		// Exits early for the client, when no sand bodies exist, or when the target has none.
		if (t.level().isClientSide() || STATES.isEmpty() || !STATES.containsKey(t)) return;
		LogOnce.guard("a blow on sand", () -> {
			// Cancelling here stops the attack before any damage is dealt.
			if (struck(t, event.getSource(), event.getAmount())) event.setCanceled(true);
		});
	}

	/**
	 * Tries struck again at the hurt stage; when it does not cancel, heat harm scaling may still
	 * apply.
	 */
	static void onHurt(LivingHurtEvent event) {
		LivingEntity t = event.getEntity();
		if (STATES.containsKey(t) && struck(t, event.getSource(), event.getAmount())) {
			event.setCanceled(true);
			return;
		}
		// Remaining heat damage on a sand body is scaled by heatHarm; VITRIFIED damage is never
		// scaled, so the glass death keeps its full amount.
		float harm = FormRules.heatHarm(event.getSource().is(Combat.HERO_BEAM));
		if (harm > 0.0F && STATES.containsKey(t) && !event.getSource().is(VITRIFIED)) event.setAmount(event.getAmount() * harm);
	}

	/** A non-heat blow on a loose body, a body that has lost control, or (through {@link #blowOn}) a held one. */
	private static void blow(LivingEntity t, State s, DamageSource source, float amount) {
		// Damage with no attacker, direct entity or source position is ignored entirely.
		if (source.getEntity() == null && source.getDirectEntity() == null && source.getSourcePosition() == null) return;
		HitInfo hit = HitResolver.resolve(t, source, amount);
		// An explosion becomes a blast. Without a source position, the blast centre is taken one
		// step back along the hit direction from the hit point.
		if (source.is(DamageTypeTags.IS_EXPLOSION)) {
			Vec3 at = source.getSourcePosition() != null ? source.getSourcePosition() : hit.point().subtract(hit.direction());
			blast(t, at);
			return;
		}
		// Only a held, in-control body is answered region by region.
		if (s.lostAt < 0L && !s.dispersed) {
			BodyRegion region = BodyRegion.classify(t, hit);
			/* A limb that is not fully gone counts as the torso. */
			if (region == null || (region.isLimb() && (s.body.appliedLevel(region) < 16 || Combat.cutLevel(t, region) < 16))) region = BodyRegion.TORSO;
			// The brain counts only for a head hit that BrainCase says reaches it.
			boolean brain = region == BodyRegion.HEAD && BrainCase.reached(t, hit);
			blowOn(t, s, hit, region, brain, amount);
			return;
		}
		// A loose body, or one that has lost control, is only scattered.
		scatter(t, s, hit, amount);
	}

	/** A blow on a held body, answered by the tally: knocked over, a glass limb knocked off, or a scatter. */
	private static void blowOn(LivingEntity t, State s, HitInfo hit, BodyRegion region, boolean brain, float amount) {
		long now = t.level().getGameTime();
		// The tally records this blow and gives a verdict, which decides the response below.
		SandControl.Verdict v = s.tally.blow(now, region, brain, amount);
		// A floored verdict knocks her over with a strength scaled from the damage, then also
		// scatters.
		if (SandControl.response(v) == SandControl.Response.FLOORED) {
			knockOver(t, hit, SandControl.strength(amount));
			scatter(t, s, hit, amount);
			return;
		}
		// A LIMB verdict knocks off only a limb region; the same verdict on another region returns
		// here without scattering.
		if (v == SandControl.Verdict.LIMB && region.isLimb()) {
			// At most one limb packet every 2 ticks; a blow inside that gap still returns without
			// scattering.
			if (now - s.lastLimbGib >= 2L) {
				s.lastLimbGib = now;
				sound(t, SoundEvents.SAND_BREAK, 1.2F, 0.75F);
				Vec3 p = hit.point();
				// A zero direction falls back to straight up.
				Vec3 d = hit.direction().lengthSqr() < 1.0e-8 ? new Vec3(0, 1, 0) : hit.direction().normalize();
				// A kind-1 control packet carrying the hit point, direction, strength and region
				// bit.
				VisceralNetwork.sendToTrackers(t, new SandControlPacket(t.getId(), (byte) 1,
					(float) p.x, (float) p.y, (float) p.z, (float) d.x, (float) d.y, (float) d.z,
					SandControl.strength(amount), (byte) region.bit()));
			}
			return;
		}
		scatter(t, s, hit, amount);
	}

	/** A blow on one region of a held body, coming along {@code dir}. */
	public static void blowOn(LivingEntity t, BodyRegion region, boolean brain, float amount, Vec3 dir) {
		// Builds a synthetic melee hit at the middle of the region and passes it to the tally
		// path.
		State s = state(t);
		if (s == null) return;
		Vec3 at = regionPoint(t, region);
		// A zero direction falls back to +z; the hit's origin is one unit back along the
		// direction.
		Vec3 d = dir.lengthSqr() < 1.0e-8 ? new Vec3(0, 0, 1) : dir.normalize();
		HitInfo hit = new HitInfo(at, d, at.subtract(d), HitKind.MELEE, PartHint.NONE, amount, 0.0F, 0.0F);
		blowOn(t, s, hit, region, brain, amount);
	}

	/** She loses control: scattered, frozen and knocked down until she re-forms. False if she cannot. */
	static boolean loseControl(LivingEntity e, State s, Vec3 from, Vec3 dir, float strength) {
		// The dead, spectators and the dying cannot lose control.
		if (!e.isAlive() || e instanceof Player p && p.isSpectator() || Dying.isDying(e)) return false;
		// When control is already lost, this returns true without restarting any clock.
		if (s.lostAt >= 0L) return true;
		long now = e.level().getGameTime();
		// Riding is ended, since a body that has lost control may not stay mounted.
		if (e.isPassenger()) e.stopRiding();
		// lostAt starts the reform timer, lastHeatScan delays the first heat scan by a full
		// interval, and holdUntil sets when the freeze ends.
		s.lostAt = now;
		s.lastHeatScan = now;
		s.holdUntil = now + SandControl.endTicks();
		s.dispersed = true;
		// The tally is cleared so the next held blow starts counting afresh.
		s.tally.clear();
		// The loose turn runs at the burst speed, not the normal pace.
		turn(e, true, SandMath.burstDropSpeed());
		e.stopUsingItem();
		e.fallDistance = 0;
		// Loose speed is off and the freeze is on: she is scattered but cannot move.
		looseSpeed(e, false);
		freeze(e, true);
		sound(e, SoundEvents.SAND_BREAK, 1.5F, 0.55F);
		sound(e, SoundEvents.SAND_FALL, 1.0F, 0.7F);
		Vec3 d = dir.lengthSqr() < 1.0e-8 ? new Vec3(0, 1, 0) : dir.normalize();
		// A kind-0 control packet carrying the blow's origin, direction and strength.
		VisceralNetwork.sendToTrackers(e, new SandControlPacket(e.getId(), (byte) 0,
			(float) from.x, (float) from.y, (float) from.z, (float) d.x, (float) d.y, (float) d.z, strength, (byte) 0));
		MaterialForms.sync(e, (byte) 0, null, null, -1, 0);
		// The knockdown uses the same normalized direction that was sent to watchers.
		knockDown(e, from, d, strength, false);
		return true;
	}

	/** Knock her down for the reform time; a player is also thrown by a strong hit or an explosion. */
	private static void knockDown(LivingEntity e, Vec3 from, Vec3 d, float strength, boolean explosion) {
		// The knockdown lasts as long as the reform wait.
		int ticks = SandControl.reformTicks();
		if (e instanceof ServerPlayer p) {
			// Creative players are neither thrown nor held down.
			if (p.isCreative()) return;
			Vec3 flat = new Vec3(d.x, 0, d.z);
			// The horizontal push is 0.15 plus 0.15 times the strength; strength 2 gives 0.45.
			flat = flat.lengthSqr() < 1.0e-6 ? Vec3.ZERO : flat.normalize().scale(0.15 + 0.15 * strength);
			// A throw happens only on an explosion or a strength above 1; its upward speed is 0.15
			// plus 0.1 times the strength, so 0.35 at strength 2.
			if (explosion || strength > 1.0F) {
				p.setDeltaMovement(flat.x, 0.15 + 0.1 * strength, flat.z);
				// The motion packet goes to the player and to those tracking her, so every client
				// sees the throw.
				var flight = new ClientboundSetEntityMotionPacket(p);
				if (p.connection != null) p.connection.send(flight);
				p.serverLevel().getChunkSource().broadcast(p, flight);
			}
			// Every non-creative player is held down, thrown or not.
			Knockdowns.holdDown(p, ticks);
		} else if (e instanceof Mob mob && Knockdowns.canKnockDown(mob) && Knockdowns.mayGoDown(mob)) {
			/* An already downed mob only stays down longer. */
			if (Knockdowns.isDowned(mob)) {
				Knockdowns.holdDown(mob, ticks);
			} else {
				Vec3 mid = mob.position().add(0.0, mob.getBbHeight() * 0.5, 0.0);
				HitInfo hit = new HitInfo(mid, d, from, explosion ? HitKind.EXPLOSION : HitKind.MELEE,
					PartHint.NONE, strength * 10.0F, 0.0F, 0.0F);
				// Mobs get a synthetic hit at mid-body whose damage is ten times the strength.
				Knockdowns.down(mob, ticks, hit, 3.0 + strength * 4.0);
			}
		}
	}

	/** Knock over a body still standing, for a time scaled by the blow's strength between the configured limits. */
	static void knockOver(LivingEntity e, HitInfo hit, float strength) {
		// Does nothing to the dead, the dying or the already downed.
		if (!e.isAlive() || Dying.isDying(e) || Knockdowns.isDowned(e)) return;
		VisceralConfig.Common cfg = VisceralConfig.COMMON;
		// The share runs from 0 at strength 0.8 to 1 at strength 2.5 and is clamped between;
		// strength 1.65 gives 0.5.
		double over = Math.max(0.0, Math.min(1.0, (strength - 0.8) / 1.7));
		double min, max;
		try {
			// Knockdowns switched off in the config mean no knockdown at all.
			if (!(Boolean) cfg.knockdowns.get()) return;
			min = (Double) cfg.knockdownMinSeconds.get();
			// max is never below min.
			max = Math.max(min, (Double) cfg.knockdownMaxSeconds.get());
		} catch (IllegalStateException notLoaded) {
			/* Config not loaded yet: use the defaults. */
			min = 1.5;
			max = 4.0;
		}
		// With limits of 1.5 and 4.0 seconds and a share of 0.5, that is 2.75 seconds, or 55
		// ticks; never fewer than 10 ticks.
		int ticks = Math.max(10, (int) Math.round((min + (max - min) * over) * 20.0));
		if (e instanceof ServerPlayer p) {
			// Players are held down for 60 ticks longer than mobs.
			Knockdowns.downPlayerFor(p, ticks + 60);
		} else if (e instanceof Mob mob && Knockdowns.canKnockDown(mob) && Knockdowns.mayGoDown(mob)) {
			Knockdowns.down(mob, ticks, hit, 3.0 + strength * 4.0);
		}
	}

	/** Cut the limbs a blast took for good, counting glass and holes together; a fatal loss blows her apart. */
	static void blastLosses(LivingEntity e, SandBody body, SandHoles holes) {
		// Does nothing without a state or once she is dead.
		State s = state(e);
		if (s == null || !e.isAlive()) return;
		long[] glass = body.bits();
		long[] gone = holes.forGoodBits();
		// Glass and holes lost for good are joined bit by bit over the shorter of the two arrays.
		long[] both = new long[Math.min(glass.length, gone.length)];
		for (int i = 0; i < both.length; i++) both[i] = glass[i] | gone[i];
		// The joined bits are read as a body with no glass levels, only to measure limb levels and
		// fatality.
		SandBody lost = SandBody.load(null, both);
		for (BodyRegion r : BodyRegion.values()) {
			if (!r.isLimb()) continue;
			/* Only cut deeper than already cut. */
			int level = lost.limbLevel(r);
			// Levels of 16 or more cut nothing.
			if (level < Combat.cutLevel(e, r) && level < 16) Combat.cutLimb(e, r, level);
		}
		// A joined loss that is fatal blows her apart.
		if (lost.fatal()) blownApart(e, s);
	}

	/** Killed by an explosion that took too much of her. */
	private static void blownApart(LivingEntity e, State s) {
		if (!e.isAlive()) return;
		// Setting blownApart makes struck let all later damage through untouched.
		s.blownApart = true;
		DamageSource boom = e.damageSources().explosion(null, null);
		// Clearing invulnerableTime keeps the hurt from being swallowed by recent-damage immunity.
		e.invulnerableTime = 0;
		e.hurt(boom, Float.MAX_VALUE);
		// If she survives the hurt and is not creative, spectating or invulnerable, death is
		// forced.
		if (e.isAlive() && !(e instanceof Player p && (p.isCreative() || p.isSpectator())) && !e.isInvulnerable()) {
			e.setHealth(0.0F);
			e.die(boom);
		}
	}

	/** End a knockdown now. */
	private static void getUp(LivingEntity e) {
		// Has no effect if she is not downed.
		if (!Knockdowns.isDowned(e)) return;
		if (e instanceof Player p) Knockdowns.releasePlayer(p);
		else Knockdowns.shorten(e, 0L);
	}

	/** Sand bodies answer explosions themselves; those that fully handle it are removed from the affected entities. */
	@SubscribeEvent
	public static void onDetonate(ExplosionEvent.Detonate event) {
		// Nothing is done on the client or when no sand bodies exist.
		if (event.getLevel().isClientSide() || STATES.isEmpty()) return;
		Vec3 at = Explosions.center(event.getExplosion());
		LogOnce.guard("a blast on sand", () ->
			event.getAffectedEntities().removeIf(en -> en instanceof LivingEntity l && STATES.containsKey(l) && blast(l, at)));
	}

	/**
	 * A blast on a sand body. A held body takes it as usual (a non-player also loses voxels for good) and false is returned; a loose body or one that has lost control scatters and true is returned.
	 */
	public static boolean blast(LivingEntity e, Vec3 at) {
		State s = state(e);
		// Without a state the explosion is handled as usual.
		if (s == null) return false;
		long now = e.level().getGameTime();
		/* One blast per half second. */
		if (now - s.lastBlast < 10L) return true;
		s.lastBlast = now;
		Vec3 mid = e.position().add(0.0, e.getBbHeight() * 0.5, 0.0);
		Vec3 away = mid.subtract(at);
		double d = away.length();
		// The strength depends only on the distance from the blast centre to mid-body.
		float strength = SandControl.blastStrength(d);
		sound(e, SoundEvents.SAND_BREAK, 1.4F, 0.6F);
		// A held body takes normal explosion damage; only non-players also lose voxels for good.
		if (!s.dispersed && s.lostAt < 0L) {
			if (!(e instanceof Player)) SandPower.blastForGood(e, s.body, at, strength);
			return false;
		}
		if (s.dispersed || s.lostAt >= 0L) {
			// A centre at mid-body has no direction, so straight up is used.
			Vec3 dir = d < 1.0e-6 ? new Vec3(0, 1, 0) : away.scale(1.0 / d);
			HitInfo hit = new HitInfo(at, dir, at, HitKind.EXPLOSION, PartHint.NONE, strength * 10.0F, 0.0F, 0.0F);
			// A wound packet at the blast centre shows the scatter to watchers.
			VisceralNetwork.sendToTrackers(e, SandPacket.wound(e.getId(), hit));
		}
		return true;
	}

	/** The world point at the middle of a region's model box, turned with the body. */
	static Vec3 regionPoint(LivingEntity e, BodyRegion r) {
		// The box is read as min then max corners in model pixels; the midpoint is taken on each
		// axis.
		float[] b = SandBody.BOXES[r.ordinal()];
		double mx = (b[0] + b[3]) / 2.0;
		double my = (b[1] + b[4]) / 2.0;
		double mz = (b[2] + b[5]) / 2.0;
		boolean player = e instanceof Player;
		// For players the scale is 0.9375 times the height over 1.8, and for others the height
		// over 1.95, never below 0.2; a 1.8-tall player gives 0.9375.
		double scale = (player ? 0.9375 : 1.0) * Math.max(0.2, e.getBbHeight() / (player ? 1.8 : 1.95));
		double qx = -mx / 16.0 * scale;
		// Model y runs downward from 1.501 units; a pixel y of 0 lands 1.501 times 0.9375, about
		// 1.407, above the feet of a standard player.
		double dy = (1.501 - my / 16.0) * scale;
		double qz = mz / 16.0 * scale;
		// The offset is turned by the body's yaw, not the head's.
		double angle = Math.toRadians(-(180.0 - e.yBodyRot));
		double cos = Math.cos(angle);
		double sin = Math.sin(angle);
		// restPoint undoes this same turn and scale.
		return new Vec3(e.getX() + qx * cos - qz * sin, e.getY() + dy, e.getZ() + qx * sin + qz * cos);
	}

	/** Upkeep while she has lost control: re-form once the time is up, and feel heat around her meanwhile. */
	private static void lostUpkeep(LivingEntity e, State s) {
		long now = e.level().getGameTime();
		// Once the reform time has passed since control was lost, she gets up and re-forms.
		if (now - s.lostAt >= SandControl.reformTicks()) {
			getUp(e);
			// A player with nowhere to stand keeps her loose form but gets control back, with
			// loose speed instead of the freeze.
			if (e instanceof Player p && !moveToRoom(p)) {
				/* No room to stand: she gets control back but stays loose. */
				s.lostAt = -1L;
				s.holdUntil = -1L;
				freeze(e, false);
				looseSpeed(e, true);
				// The form is synced because the state changed without going through reform.
				MaterialForms.sync(e, (byte) 0, null, null, -1, 0);
				return;
			}
			reform(e, s, true);
			return;
		}
		// Until then, heat is felt every HEAT_SCAN_TICKS within the wider SCATTER_REACH.
		if (now - s.lastHeatScan >= HEAT_SCAN_TICKS) {
			s.lastHeatScan = now;
			scatteredHeat(e, s, SCATTER_REACH);
		}
	}

	/** Hot blocks within {@code reach} turn some of a scattered body to glass, up to a budget per scan. */
	private static void scatteredHeat(LivingEntity e, State s, double reach) {
		Vec3 c = e.position();
		Level level = e.level();
		BlockPos base = BlockPos.containing(c);
		RandomSource random = e.getRandom();
		int budget = HEAT_PER_SCAN;
		boolean any = false;
		// The box reaches ceil(reach) blocks sideways and one block up and down; reach 1.5 gives a
		// 5 by 3 by 5 box, trimmed to a horizontal circle of radius reach.
		int r = (int) Math.ceil(reach);
		for (BlockPos q : BlockPos.betweenClosed(base.offset(-r, -1, -r), base.offset(r, 1, r))) {
			if (budget <= 0) break;
			double dx = q.getX() + 0.5 - c.x;
			double dz = q.getZ() + 0.5 - c.z;
			if (dx * dx + dz * dz > reach * reach || !hot(level, q)) continue;
			// A null part means no sand is left to pick, so scanning stops.
			BodyRegion part = s.body.pickByLeft(random.nextDouble());
			if (part == null) break;
			// The budget is spent per hot block even when vitrify turns nothing.
			budget -= HEAT_PER_BLOCK;
			if (s.body.vitrify(part, HEAT_PER_BLOCK, surface(random), SandBody.EVENLY, random.nextInt()).length > 0) {
				any = true;
				save(e, s);
				// Each block that turned glass syncs the sand from that block's centre.
				MaterialForms.syncSand(e, Vec3.atCenterOf(q));
			}
		}
		if (any) {
			// One sound per scan, and the fatal check runs only when something turned.
			sound(e, SoundEvents.FIRE_EXTINGUISH, 0.4F, 1.7F);
			if (s.body.fatal()) die(e);
		}
	}

	/** Whether a block is hot enough to melt sand: burning, magma, or a lit campfire. */
	static boolean hot(Level level, BlockPos q) {
		BlockState st = level.getBlockState(q);
		// Air is checked first and is never hot.
		if (st.isAir()) return false;
		return st.isBurning(level, q) || st.is(Blocks.MAGMA_BLOCK)
			|| st.getBlock() instanceof CampfireBlock && CampfireBlock.isLitCampfire(st);
	}

	/** A held body feels a hard landing. */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onFallHurt(LivingHurtEvent event) {
		LivingEntity t = event.getEntity();
		// Only server-side fall damage on an entity with a sand body is considered.
		if (t.level().isClientSide() || STATES.isEmpty() || !STATES.containsKey(t) || !event.getSource().is(DamageTypeTags.IS_FALL)) return;
		State s = state(t);
		// Only a held body in control feels the landing; a loose or lost body does not.
		if (s != null && !s.dispersed && s.lostAt < 0L)
			LogOnce.guard("a sand body landing", () -> SandPower.landed(t, s.body, event.getAmount()));
	}

	/**
	 * Damage on a sand body: heat turns it to glass, other blows on a loose body or one that has lost control scatter it. Returns true if the damage should be cancelled.
	 */
	public static boolean struck(LivingEntity t, DamageSource source, float amount) {
		State s = state(t);
		// VITRIFIED damage and bodies already blown apart pass through untouched, so the glass
		// death and the blast kill are not intercepted.
		if (s == null || source.is(VITRIFIED) || s.blownApart) return false;
		FormRules.Heat heat = heatOf(source);
		FormRules.SandVerdict v = FormRules.sand(source.is(DamageTypeTags.BYPASSES_INVULNERABILITY), FormRules.vitrifies(heat));
		// THROUGH lets the damage proceed as normal.
		if (v == FormRules.SandVerdict.THROUGH) return false;
		if (v == FormRules.SandVerdict.VITRIFY) {
			// Heat that SerumRules says does not reach the sand is still cancelled; it turns no
			// glass.
			if (!SerumRules.heatReachesSand(source.is(DamageTypeTags.IS_FIRE), t.hasEffect(MobEffects.FIRE_RESISTANCE))) return true;
			vitrify(t, s, source, amount);
			// A positive heat harm lets the damage go on, where onHurt scales it; otherwise it is
			// cancelled.
			return FormRules.heatHarm(source.is(Combat.HERO_BEAM)) <= 0.0F;
		}
		// A non-heat blow on a held body in control is ordinary damage.
		if (!s.dispersed && s.lostAt < 0L) return false;
		blow(t, s, source, amount);
		return true;
	}

	/** What heat a damage source carries: fire, lightning, hot damage types, burning attackers or projectiles, fire aspect, hot fields and hot-named items. */
	static FormRules.Heat heatOf(DamageSource source) {
		Entity direct = source.getDirectEntity();
		Entity cause = source.getEntity();
		// Melee means the living attacker is also the direct entity.
		boolean melee = cause instanceof LivingEntity && direct == cause;
		// The type id is the registry key when there is one, otherwise the message id.
		String typeId = source.typeHolder().unwrapKey().map(key -> key.location().toString()).orElse(source.getMsgId());
		// The held item counts only in melee, and only by the path of its registry key.
		boolean hotItem = melee && FormRules.hotWord(BuiltInRegistries.ITEM.getKey(((LivingEntity) cause).getMainHandItem().getItem()).getPath());
		// Burning and hot-field checks apply to the direct entity only when it differs from the
		// cause, as with a projectile.
		return new FormRules.Heat(source.is(DamageTypeTags.IS_FIRE), source.is(DamageTypeTags.IS_LIGHTNING),
			source.is(VITRIFIES) || source.is(Combat.HERO_BEAM) || FormRules.hotWord(typeId),
			direct != null && direct != cause && direct.isOnFire(),
			melee && cause.isOnFire(),
			melee && Enchants.fireAspect((LivingEntity) cause) > 0,
			(direct != null && direct != cause) && HotFields.hot(direct),
			hotItem);
	}

	/** Where the heat of a damage source comes from. */
	private static FormRules.HeatSource heatSource(DamageSource source) {
		// The checks run in order, so a hero beam is BEAM even if it also matches a later type;
		// anything unmatched is a BLOW.
		if (source.is(Combat.HERO_BEAM)) return FormRules.HeatSource.BEAM;
		if (source.is(DamageTypes.LAVA)) return FormRules.HeatSource.LAVA;
		if (source.is(DamageTypes.IN_FIRE) || source.is(DamageTypes.HOT_FLOOR)) return FormRules.HeatSource.GROUND;
		if (source.is(DamageTypes.ON_FIRE)) return FormRules.HeatSource.BURNING;
		return FormRules.HeatSource.BLOW;
	}

	/** Turn part of the body to glass where the heat reached it: the legs from below, a random spot when burning, the struck spot for a blow. */
	private static void vitrify(LivingEntity t, State s, DamageSource source, float amount) {
		// Does nothing when heatCounts says too little time has passed on the matching clock.
		long now = t.level().getGameTime();
		FormRules.HeatSource from = heatSource(source);
		/* Blows and ground heat keep separate clocks. */
		boolean blow = from == FormRules.HeatSource.BLOW || from == FormRules.HeatSource.BEAM;
		if (!FormRules.heatCounts(from, now - (blow ? s.lastBlowHeat : s.lastGroundHeat))) return;
		if (blow) s.lastBlowHeat = now; else s.lastGroundHeat = now;
		// Fire aspect adds only to direct melee by a living attacker.
		int fireLevel = source.getEntity() instanceof LivingEntity living && source.getDirectEntity() == living ? Enchants.fireAspect(living) : 0;
		// The grain count is turned into the number of voxels to vitrify.
		int n = FormRules.voxels(FormRules.grains(from, amount, fireLevel));
		float[] weights = SandBody.EVENLY;
		RandomSource random = t.getRandom();
		BodyRegion part;
		Vec3 at;
		float[] on;
		switch (from) {
			case GROUND, LAVA -> {
				// Ground heat and lava reach the leg with more sand left, with ties going to the
				// left leg, and spread upward from below.
				part = s.body.sand(BodyRegion.LEFT_LEG) >= s.body.sand(BodyRegion.RIGHT_LEG) ? BodyRegion.LEFT_LEG : BodyRegion.RIGHT_LEG;
				at = t.position().add(0.0, 0.1, 0.0);
				on = SandBody.FROM_BELOW;
				weights = SandBody.BELOW_WEIGHTS;
			}
			case BURNING -> {
				part = s.body.pickByLeft(random.nextDouble());
				// Burning picks a random point near her box, within a 0.6-wide spread.
				at = new Vec3(t.getRandomX(0.6), t.getRandomY(), t.getRandomZ(0.6));
				on = surface(random);
			}
			default -> {
				HitInfo hit = HitResolver.resolve(t, source, amount);
				at = hit.point();
				// A dispersed body has no standing shape, so any part and a random surface point
				// are used.
				if (s.dispersed) {
					part = s.body.pickByLeft(random.nextDouble());
					on = surface(random);
				} else {
					part = BodyRegion.classify(t, hit);
					on = part == null ? null : onPart(t, part, at);
				}
			}
		}
		// Unresolved parts fall back to the torso, and a missing point is read off the part.
		if (part == null) part = BodyRegion.TORSO;
		if (on == null) on = onPart(t, part, at);
		int turned = s.body.vitrify(part, n, on, weights, random.nextInt()).length;
		// When nothing turned, nothing is saved, sounded or synced.
		if (turned <= 0) return;
		save(t, s);
		sound(t, SoundEvents.FIRE_EXTINGUISH, 0.5F, 1.6F);
		MaterialForms.syncSand(t, at);
		// Limbs are cut only on a held body; the glass of a loose body is applied when it
		// re-forms.
		if (!s.dispersed) cutGlass(t, s);
		if (s.body.fatal()) die(t);
	}

	/** A random point on the surface of the unit box. */
	private static float[] surface(RandomSource random) {
		// One of the three axes is pinned to 0 or 1, so the point lies on a face of the unit box.
		float[] at = {random.nextFloat(), random.nextFloat(), random.nextFloat()};
		at[random.nextInt(3)] = random.nextBoolean() ? 0.0F : 1.0F;
		return at;
	}

	/** A world point in model space, read off the nearest hit box, or off the resting model when there are no boxes. */
	static double[] modelPoint(LivingEntity e, Vec3 p) {
		List<HitShapes.WorldBox> boxes = HitShapes.boxes(e);
		// The nearest box from any region is used, and the point is mapped onto that region's
		// model.
		HitShapes.WorldBox near = boxes == null ? null : nearestBox(boxes, p, null);
		if (near != null) return SandAim.onMan(near.region(), SandAim.share(near.center(), near.half(), near.rot(), p.x, p.y, p.z));
		return restPoint(e, p);
	}

	/** Where on this part a world point falls, as shares of the part's box. */
	static float[] onPart(LivingEntity e, BodyRegion r, Vec3 p) {
		List<HitShapes.WorldBox> boxes = HitShapes.boxes(e);
		HitShapes.WorldBox box = boxes == null ? null : nearestBox(boxes, p, r);
		// The shares are clamped, so points outside the box land on its edge.
		if (box != null) return SandAim.clamped(SandAim.share(box.center(), box.half(), box.rot(), p.x, p.y, p.z));
		double[] rest = restPoint(e, p);
		// Without hit boxes, the resting pose is used.
		return SandBody.onPart(r, rest[0], rest[1], rest[2]);
	}

	/** The box nearest a point, optionally only of one region; ties go to the larger box. */
	@Nullable
	static HitShapes.WorldBox nearestBox(List<HitShapes.WorldBox> boxes, Vec3 p, @Nullable BodyRegion only) {
		HitShapes.WorldBox best = null;
		double bestD = Double.MAX_VALUE;
		double bestV = -1.0;
		for (HitShapes.WorldBox b : boxes) {
			if (only != null && b.region() != only) continue;
			// Distance is floored at 0.05, so every box the point is inside or near ties, and the
			// larger volume wins.
			double d = Math.max(0.05, SandAim.outside(b.center(), b.half(), b.rot(), p.x, p.y, p.z));
			double v = b.half().x * b.half().y * b.half().z;
			// Distances within 1e-6 of each other count as equal.
			if (d < bestD - 1e-6 || Math.abs(d - bestD) <= 1e-6 && v > bestV) { best = b; bestD = d; bestV = v; }
		}
		return best;
	}

	/** A world point in model pixel space of the resting body, turned with the body and scaled by its height. */
	static double[] restPoint(LivingEntity e, Vec3 p) {
		// The inverse of regionPoint: the offset is turned back by the body's yaw, then divided by
		// the same scale and expressed in pixels.
		double dx = p.x - e.getX();
		double dy = p.y - e.getY();
		double dz = p.z - e.getZ();
		double angle = Math.toRadians(-(180.0 - e.yBodyRot));
		double cos = Math.cos(angle);
		double sin = Math.sin(angle);
		double qx = dx * cos + dz * sin;
		double qz = -dx * sin + dz * cos;
		boolean player = e instanceof Player;
		double scale = (player ? 0.9375 : 1.0) * Math.max(0.2, e.getBbHeight() / (player ? 1.8 : 1.95));
		return new double[]{-qx / scale * 16.0, (1.501 - dy / scale) * 16.0, qz / scale * 16.0};
	}

	/** A wound scattering sand, shown to every watcher; a held body may answer it itself instead. */
	private static void scatter(LivingEntity t, State s, HitInfo hit, float amount) {
		long now = t.level().getGameTime();
		// At most one scatter every SCATTER_TICKS ticks; extra blows in that gap do nothing.
		if (now - s.lastScatter < SCATTER_TICKS) return;
		s.lastScatter = now;
		sound(t, SoundEvents.SAND_HIT, 0.8F, 0.9F + t.getRandom().nextFloat() * 0.3F);
		// A held body in control may absorb the wound through SandPower; when it does, no wound
		// packet is sent.
		if (!s.dispersed && s.lostAt < 0L && SandPower.struck(t, s.body, hit, amount)) return;
		VisceralNetwork.sendToTrackers(t, SandPacket.wound(t.getId(), hit));
	}

	/** Turn up to {@code n} voxels of an arm to glass, from its end. */
	static void hammerGlass(LivingEntity e, BodyRegion arm, int n) {
		State s = state(e);
		if (s == null || n <= 0) return;
		// Glass is aimed at the arm's box point at the middle of x and z with y at 1, weighted by
		// BELOW_WEIGHTS.
		int turned = s.body.vitrify(arm, n, new float[]{0.5F, 1.0F, 0.5F}, SandBody.BELOW_WEIGHTS, e.getRandom().nextInt()).length;
		if (turned <= 0) return;
		save(e, s);
		sound(e, SoundEvents.FIRE_EXTINGUISH, 0.4F, 1.7F);
		MaterialForms.sync(e, (byte) 0, null, null, -1, 0);
		// Limbs are cut only while held, as in vitrify.
		if (!s.dispersed) cutGlass(e, s);
		if (s.body.fatal()) die(e);
	}

	/** Mend up to {@code n} glass voxels back to sand; returns how many were mended. */
	static int mendGlass(LivingEntity e, int n) {
		State s = state(e);
		if (s == null || n <= 0) return 0;
		// Saves and syncs only when something was mended.
		int mended = s.body.mend(n);
		if (mended > 0) {
			save(e, s);
			MaterialForms.sync(e, (byte) 0, null, null, -1, 0);
		}
		return mended;
	}

	/** Cut every limb the glass has newly taken, when limb loss is on. */
	private static void cutGlass(LivingEntity e, State s) {
		// Needs both the per-entity adjustment and the common config to allow limb loss.
		if (!AdjustmentStore.limbLoss(e) || !VisceralConfig.setting(VisceralConfig.COMMON.limbLoss)) return;
		boolean cut = false;
		for (BodyRegion r : s.body.newCuts()) {
			int level = s.body.limbLevel(r);
			Combat.cutLimb(e, r, level);
			// Recording the applied level lets newCuts skip this limb next time, and lets upkeep
			// notice regrowth.
			s.body.applied(r, level);
			cut = true;
		}
		if (cut) save(e, s);
	}

	/** Die of being turned to glass, unless immortal; forced through unless a totem was used or she cannot die. */
	private static void die(LivingEntity e) {
		if (!e.isAlive()) return;
		// Nothing happens when SerumRules says the loss does not kill, which depends on
		// immortality.
		if (!SerumRules.lossKills(true, Chemistry.immortal(e))) return;
		// Kind 5 tells watchers of the glass death at mid-body.
		MaterialForms.sync(e, (byte) 5, e.position().add(0.0, e.getBbHeight() * 0.5, 0.0), null, -1, 0);
		if (e instanceof ServerPlayer p) Dying.finalBlow(p);
		// Uses the VITRIFIED type when it is registered, otherwise a generic kill.
		DamageSource glass = e.level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
			.getHolder(VITRIFIED).map(DamageSource::new).orElseGet(() -> e.damageSources().genericKill());
		// Totems are counted before the hurt; a drop afterwards means one was used, and death is
		// then not forced.
		int totems = totems(e);
		e.invulnerableTime = 0;
		e.hurt(glass, Float.MAX_VALUE);
		// A survivor who used no totem and is not creative, spectating or invulnerable is killed
		// outright.
		if (e.isAlive() && totems(e) == totems && !(e instanceof Player p && (p.isCreative() || p.isSpectator())) && !e.isInvulnerable()) {
			e.setHealth(0.0F);
			e.die(glass);
		}
	}

	private static int totems(LivingEntity e) {
		int n = 0;
		for (InteractionHand hand : InteractionHand.values())
			if (e.getItemInHand(hand).is(Items.TOTEM_OF_UNDYING)) n += e.getItemInHand(hand).getCount();
		return n;
	}

	private static void sound(LivingEntity e, SoundEvent sound, float volume, float pitch) {
		// A null player means everyone nearby hears it, including her.
		e.level().playSound(null, e.getX(), e.getY(), e.getZ(), sound, SoundSource.PLAYERS, volume, pitch);
	}

	/** A loose body, or one that has lost control, cannot attack, use, interact or break blocks. */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onAttackEntity(AttackEntityEvent event) {
		// MaterialForms.dispersed also answers on the client, while lostControl is only true on
		// the server.
		if (MaterialForms.dispersed(event.getEntity()) || lostControl(event.getEntity()))
			event.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
		if (MaterialForms.dispersed(event.getEntity()) || lostControl(event.getEntity()))
			event.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
		if (MaterialForms.dispersed(event.getEntity()) || lostControl(event.getEntity()))
			event.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
		if (MaterialForms.dispersed(event.getEntity()) || lostControl(event.getEntity()))
			event.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
		if (MaterialForms.dispersed(event.getEntity()) || lostControl(event.getEntity()))
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
		// Breaking is stopped by setting the speed to zero rather than by cancelling.
		if (MaterialForms.dispersed(event.getEntity()) || lostControl(event.getEntity())) event.setNewSpeed(0.0F);
	}

	/** Non-static boolean fields with a hot-sounding name on non-vanilla entity classes, found by reflection and cached per class. */
	static final class HotFields {

		/**
		 * The fields are found once per class and cached.
		 */
		private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

		private HotFields() {
		}

		static boolean hot(Entity e) {
			// True as soon as any cached field is set on this entity.
			for (Field f : FIELDS.computeIfAbsent(e.getClass(), HotFields::find)) {
				try {
					// A field that cannot be read counts as not hot.
					if (f.getBoolean(e)) return true;
				} catch (IllegalAccessException | RuntimeException ignored) {
				}
			}
			return false;
		}

		private static List<Field> find(Class<?> type) {
			List<Field> out = new ArrayList<>();
			/* Walk up the class chain, stopping at Object or the first vanilla class. */
			for (Class<?> c = type; c != null && c != Object.class && !c.getName().startsWith("net.minecraft."); c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					// Kept only when the field is a non-static primitive boolean whose name
					// hotWord accepts.
					if (f.getType() != boolean.class || Modifier.isStatic(f.getModifiers()) || !FormRules.hotWord(f.getName())) continue;
					try {
						// setAccessible can throw a runtime exception for a field that cannot be
						// opened; such a field is skipped.
						f.setAccessible(true);
						out.add(f);
					} catch (RuntimeException ignored) {
						// not accessible; skip it
					}
				}
			}
			return out;
		}
	}
}
