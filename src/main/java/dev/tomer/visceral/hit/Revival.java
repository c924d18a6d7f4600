/*
 * Keeps a server-side memory of recent mob deaths (each mob's saved entity tag), player deaths
 * (profile, name and wound data) and healing splashes, and uses those records to respawn a body on
 * request. A killing blow can mark a body as ruined, and onDeath reads that mark only if the death
 * comes within a tick. onDrops then re-saves the tag in the same tick. A later request, injection
 * or reanimation passes through raise or raisePlayerBody, which check the record again, spawn the
 * mob, and forget the record only after the spawn succeeds. DEATHS, PLAYER_BODIES and SPLASHES are
 * guarded by synchronizing on each collection, and RUINED is a synchronized map.
 */
package dev.tomer.visceral.hit;

import com.mojang.authlib.GameProfile;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.VisceralAdvancements;
import dev.tomer.visceral.api.ReanimatedEvent;
import dev.tomer.visceral.chem.Chemistry;
import dev.tomer.visceral.chem.Liquid;
import dev.tomer.visceral.chem.Reanimated;
import dev.tomer.visceral.chem.ReanimatedMark;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.GibRule;
import dev.tomer.visceral.combat.RestlessUndead;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.dummy.ReanimatedPlayer;
import dev.tomer.visceral.dummy.VisceralEntities;
import dev.tomer.visceral.net.ReviveSplashPacket;
import dev.tomer.visceral.net.RevivedPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.Entities;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.platform.Stacks;
import dev.tomer.visceral.platform.Tags;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.ProjectileImpactEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDeathEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDropsEvent;
import dev.tomer.visceral.platform.event.server.ServerStoppingEvent;
import dev.tomer.visceral.remains.Remains;
import dev.tomer.visceral.sync.SharedBodies;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Revivable corpses: a mob's death is remembered for a while, and a healing potion splashed near its body or used on
 * it brings that same mob back. The healing level (amplifier) decides how much health it rises with.
 *
 * <p>Bodies the killing blow gibbed or beheaded stay dead. Player deaths are remembered too and can be raised as
 * zombies.
 */
public final class Revival {
	/** How long a body stays revivable, in ticks. */
	private static final long WINDOW = 20 * 60 * 10;
	/** Most mob deaths remembered at once. */
	private static final int MAX_DEATHS = 512;
	/** How far a splash may land from its body. */
	private static final double SPLASH_RADIUS = 4.5;
	/** How far the resurrection may drift from the death point. */
	private static final double DRIFT = 16.0;

	/** How far a revival is announced. */
	private static final double NEWS_RADIUS = 96.0;
	/** Whether revival is turned on in the config. */
	static boolean enabled() { return VisceralConfig.COMMON.revive.get(); }

	/**
	 * A mob death: tag is the entity saved without its id, time is the game time of death, and
	 * ruined is fixed when the record is made.
	 */
	private record Death(EntityType<?> type, CompoundTag tag, Vec3 pos, float yaw, ResourceKey<Level> level, long time, boolean ruined) {}
	/**
	 * For potions, strong means a healing amplifier above 0. A non-null liquid makes a request
	 * inject that liquid instead of reviving, and by is the thrower.
	 */
	private record Splash(Vec3 pos, ResourceKey<Level> level, long time, boolean strong, @Nullable Liquid liquid,
			@Nullable UUID by) {}

	/**
	 * Bodies too disfigured to revive, with the tick they were marked. Weak keys, so an entity the world drops leaves
	 * no entry behind.
	 */
	private static final Map<LivingEntity, Long> RUINED = Collections.synchronizedMap(EntityKeys.weakMap());

	/**
	 * Static holder only, never instantiated.
	 */
	private Revival() {}

	/** Marks the target as unrevivable when the killing blow took its head or gibbed it. */
	public static void onFinalBlow(LivingEntity target, HitInfo hit, @Nullable BodyRegion region, boolean headGone) {
		// The blow counts as a head hit when either the resolved region or the hit's own hint says
		// head, and GibRule gets it together with the damage and max health.
		boolean head = region == BodyRegion.HEAD || hit.hint() == PartHint.HEAD;
		// Only the game time is stored; ruined() later honours the mark just when the death
		// follows within one tick.
		if (headGone || GibRule.gibs(true, hit.kind(), hit.weapon(), hit.projectileSpeed(), head, hit.damage(), target.getMaxHealth())) RUINED.put(target, target.level().getGameTime());
	}

	/** Marks a body as unrevivable. */
	public static void ruin(LivingEntity target) {
		// Same one-tick rule as onFinalBlow: the mark counts only if the death is recorded within
		// a tick of this call.
		RUINED.put(target, target.level().getGameTime());
	}

	/** The body is gone: its death record and any player body there are forgotten. */
	public static void bodyGone(ServerLevel level, int deadId, Vec3 at) {
		// Mob records are keyed by entity id, so removing them is direct.
		synchronized (DEATHS) { DEATHS.remove(deadId); }
		// Player bodies are keyed by death order, so the nearest matching body within 40 blocks of
		// at is found first and then removed by its key.
		synchronized (PLAYER_BODIES) { var which = playerBody(level, deadId, at); if (which != null) PLAYER_BODIES.remove(which); }
	}

	/**
	 * Consumes the mark with remove, so each mark is read at most once. Marked at tick 1000 and
	 * dying at 1001 means ruined; dying at 1003 does not, unless the body is headless.
	 */
	private static boolean ruined(LivingEntity e) {
		Long at = RUINED.remove(e);
		return (at != null && e.level().getGameTime() - at <= 1) || RestlessUndead.isHeadless(e);
	}

	// ================= death memory =================

	/**
	 * Remembers a dying player's body and wounds, or a dying mob's full entity tag, so the body can be revived later.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onDeath(LivingDeathEvent event) {
		LivingEntity e = event.getEntity();
		// The player branch ignores the enabled flag, so player bodies are remembered even while
		// revival is off.
		if (!event.isCanceled() && !e.level().isClientSide() && e instanceof Player p) {
			long now = e.level().getGameTime();
			synchronized (PLAYER_BODIES) {
				// Drops expired bodies and bodies stamped later than now. It also drops a body of
				// this same player from this very tick, so a death handled twice in one tick
				// leaves one record.
				PLAYER_BODIES.values().removeIf(b -> now - b.time() > WINDOW || now < b.time() || b.playerId() == p.getId() && b.time() == now);
				CompoundTag wounds = new CompoundTag();
				// Each present wound tag is copied, so the record does not follow later changes to
				// the player's persistent data.
				for (String key : PLAYER_WOUND_KEYS) { var t = p.getPersistentData().get(key); if (t != null) wounds.put(key, t.copy()); }
				// The pre-increment makes keys start at 1 and rise with each death. The player's
				// entity id is stored so lookups by deadId match it.
				PLAYER_BODIES.put(++deathCount, new PlayerBody(p.getId(), p.position(), p.yBodyRot, p.getName(), p.level().dimension(), now, p.getGameProfile(), wounds));
			}
			return;
		}
		// From here on, only enabled, uncanceled, server-side mob deaths go on.
		if (event.isCanceled() || e.level().isClientSide() || !enabled() || !(e instanceof Mob) || e instanceof Player) return;
		// Bosses and entities that leave no body are never remembered.
		if (e.getType().is(Tags.EntityTypes.BOSSES) || !SharedBodies.leavesBody(e)) return;

		CompoundTag tag = new CompoundTag();
		// If the save fails, it is logged once and the death is not remembered.
		try { e.saveWithoutId(tag); } catch (RuntimeException ex) { LogOnce.warn("saving a dying mob for revival", ex); return; }
		long now = e.level().getGameTime();
		synchronized (DEATHS) {
			// Pruning on each death keeps only records within WINDOW (12000 ticks, ten minutes).
			DEATHS.values().removeIf(d -> now - d.time() > WINDOW || now < d.time());
			// At 512 records, the single oldest one is evicted before the new one is put in.
			if (DEATHS.size() >= MAX_DEATHS) DEATHS.entrySet().stream()
					.min(Comparator.comparingLong(x -> x.getValue().time())).map(Map.Entry::getKey).ifPresent(DEATHS::remove);
			// ruined(e) consumes any mark from the final blow here. A later death under the same
			// entity id replaces this record.
			DEATHS.put(e.getId(), new Death(e.getType(), tag, e.position(), e.getYRot(), e.level().dimension(), now, ruined(e)));
		}
	}

	/**
	 * Follow-up of {@link #onDeath}: once the drops are out, in the same tick, the mob's tag is saved again so the
	 * remembered body matches what it still carries.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
	public static void onDrops(LivingDropsEvent event) {
		LivingEntity e = event.getEntity();
		// This runs even for canceled drops events and skips the enabled check, but it can only
		// update a record that already exists.
		if (e.level().isClientSide() || !(e instanceof Mob)) return;
		synchronized (DEATHS) {
			Death d = DEATHS.get(e.getId());
			// The re-save happens only for a record made this tick for the same type, so a stale
			// record under a reused id is left alone.
			if (d == null || d.time() != e.level().getGameTime() || d.type() != e.getType()) return;
			CompoundTag tag = new CompoundTag();
			try { e.saveWithoutId(tag); } catch (RuntimeException ex) { LogOnce.warn("saving a dead mob after its drops", ex); return; }
			// Position, yaw, time and the ruined flag are kept from the first record; only the tag
			// is replaced.
			DEATHS.put(e.getId(), new Death(d.type(), tag, d.pos(), d.yaw(), d.level(), d.time(), d.ruined()));
		}
	}

	// ================= the splash anyone can see =================

	/** Remembered player bodies, keyed by the order of death. */
	private static final Map<Long, PlayerBody> PLAYER_BODIES = new HashMap<>();

	/** Remembered mob deaths, keyed by entity id. */
	private static final Map<Integer, Death> DEATHS = new HashMap<>();
	/** Recent healing splashes. */
	private static final List<Splash> SPLASHES = new ArrayList<>();

	/**
	 * Remembers where healing potions land so revive requests in the next 60 ticks can find them.
	 */
	@SubscribeEvent
	public static void onImpact(ProjectileImpactEvent event) {
		if (!(event.getProjectile() instanceof ThrownPotion potion)) return;
		if (potion.level().isClientSide() || !enabled()) return;
		int heal = healLevel(potion.getItem());
		if (heal < 0) return;

		Vec3 at = event.getRayTraceResult().getLocation();
		long now = potion.level().getGameTime();
		synchronized (SPLASHES) {
			// Splashes older than 60 ticks, or stamped in the future, are pruned each time a new
			// one is added.
			SPLASHES.removeIf(s -> now - s.time() > 60 || now < s.time());
			// Healing II or higher (amplifier 1 and up) makes a strong splash.
			SPLASHES.add(new Splash(at, potion.level().dimension(), now, heal > 0, null, null));
		}
		/* Show the splash to every player tracking the potion. */
		VisceralNetwork.sendToTrackers(potion, new ReviveSplashPacket(at.x, at.y, at.z));
	}

	/**
	 * A vial splash: remembered like a potion's, but carrying its liquid and who threw it.
	 */
	public static void vialSplash(ServerLevel level, Vec3 at, Liquid liquid, @Nullable UUID by) {
		if (!enabled()) return;
		long now = level.getGameTime();
		synchronized (SPLASHES) {
			SPLASHES.removeIf(s -> now - s.time() > 60 || now < s.time());
			// Vial splashes always count as strong, and their liquid turns a later request into an
			// injection.
			SPLASHES.add(new Splash(at, level.dimension(), now, true, liquid, by));
		}
		// Unlike a potion splash, this is announced to players within 64 blocks of the point
		// rather than to the potion's trackers.
		VisceralNetwork.sendNear(level, at, 64.0, new ReviveSplashPacket(at.x, at.y, at.z));
	}

	/** The instant health amplifier of a potion, or -1 when it is no potion or holds no instant health. */
	static int healLevel(ItemStack stack) {
		// Drinkable, splash and lingering potions all count here; request itself then narrows held
		// potions to drinkable ones.
		if (!stack.is(Items.POTION) && !stack.is(Items.SPLASH_POTION) && !stack.is(Items.LINGERING_POTION)) return -1;
		int best = -1;
		// The highest instant-health amplifier wins, so effects at 0 and 1 give 1.
		for (var effect : Stacks.potionEffects(stack)) if (effect.getEffect() == MobEffects.HEAL) best = Math.max(best, effect.getAmplifier());
		return best;
	}

	// ================= bringing the body back =================

	/**
	 * A player asks to revive a body, either through a recent splash near it or with a healing potion held in hand.
	 * A vial splash injects its liquid into the corpse instead.
	 */
	public static void request(ServerPlayer player, int deadId, Vec3 pos, boolean splash, InteractionHand hand) {
		if (!enabled() || !(player.level() instanceof ServerLevel level)) return;
		// Summing the coordinates rejects NaN and infinite values with one test.
		if (!Double.isFinite(pos.x + pos.y + pos.z)) return;
		long now = level.getGameTime();
		Death death;
		synchronized (DEATHS) {
			death = DEATHS.get(deadId);
			// raise repeats these checks. They are done here as well so the splash search and
			// distance checks work on a valid, clamped spot.
			if (death == null || death.ruined() || death.level() != level.dimension()) return;
			if (now - death.time() > WINDOW) return;
		}
		// The requested spot is pulled to within DRIFT blocks of where the mob died.
		pos = clamp(death.pos(), pos);

		ItemStack potion = ItemStack.EMPTY;
		boolean strong;
		if (splash) {
			Splash near = null;
			synchronized (SPLASHES) {
				// If several match, the last one in the list wins, which is the most recently
				// added splash within 4.5 blocks and 60 ticks.
				for (var s : SPLASHES)
					if (s.level() == level.dimension() && now - s.time() <= 60 && s.pos().distanceToSqr(pos) <= SPLASH_RADIUS * SPLASH_RADIUS) near = s;
			}
			// A splash needs the requester within 64 blocks of the clamped spot.
			if (near == null || player.distanceToSqr(pos) > 64 * 64) return;
			if (near.liquid() != null) {
				// Injection replaces revival. The thrower, not the requester, gets the award, and
				// only when injection succeeds and the thrower is a player in this level.
				if (Chemistry.injectCorpse(level, deadId, pos, near.liquid(), near.by()) && near.by() != null && level.getPlayerByUUID(near.by()) instanceof ServerPlayer thrower)
					VisceralAdvancements.award(thrower, "bring_someone_back");
				return;
			}
			// The splash is not used up, so it can serve more bodies within its 60 ticks.
			strong = near.strong();
		} else {
			ItemStack held = player.getItemInHand(hand);
			int heal = healLevel(held);
			// Only a drinkable potion held in the hand works; splash and lingering potions in hand
			// are refused.
			if (heal < 0 || !held.is(Items.POTION)) return;
			// A held potion needs the player within 6 blocks.
			if (player.distanceToSqr(pos) > 6 * 6) return;
			strong = heal > 0;
			potion = held;
		}

		// A strong potion raises the mob at 80% of max health, a weak one at 40%. The potion is
		// spent only if this succeeds.
		if (!revive(level, deadId, pos, strong ? 0.8f : 0.4f, null)) return;
		VisceralAdvancements.award(player, "bring_someone_back");
		// Players with instabuild keep their potion.
		if (!potion.isEmpty() && !player.getAbilities().instabuild) {
			potion.shrink(1);
			ItemStack bottle = new ItemStack(Items.GLASS_BOTTLE);
			// If that was the last potion, the bottle takes its place in the hand; otherwise it
			// goes to the inventory, or drops when the inventory is full.
			if (potion.isEmpty()) player.setItemInHand(hand, bottle);
			else if (!player.getInventory().add(bottle)) player.drop(bottle, false);
		}
	}

	/**
	 * Brings back the mob that died, from its saved entity tag. If that fails, nothing is done.
	 */
	public static boolean revive(ServerLevel level, int deadId, Vec3 pos, float health,
			@Nullable Function<EntityType<?>, EntityType<?>> turnInto) {
		return revive(level, deadId, pos, health, turnInto, null);
	}

	/** Same, letting the caller adjust the mob before it is added to the world. */
	public static boolean revive(ServerLevel level, int deadId, Vec3 pos, float health,
			@Nullable Function<EntityType<?>, EntityType<?>> turnInto, @Nullable Consumer<Mob> prepare) {
		// Plain revival never keeps wound data.
		return raise(level, deadId, pos, health, turnInto, prepare, false) != null;
	}

	/**
	 * Gets a dead mob back up with a new UUID, its wounds kept and a reanimation mark on it.
	 */
	@Nullable public static Mob reanimate(ServerLevel level, int deadId, Vec3 pos, @Nullable UUID by) {
		// The dead mob's type is looked up under the lock so its registry id can go into the mark.
		EntityType<?>[] was = new EntityType<?>[1];
		synchronized (DEATHS) { Death d = DEATHS.get(deadId); was[0] = d == null ? null : d.type(); }
		if (was[0] == null) return null;
		// The mark holds the game time, the type's registry id, who reanimated it, an empty name
		// and an empty tag.
		var mark = new ReanimatedMark(level.getGameTime(),
				String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(was[0])), by, "", new CompoundTag());
		// Reanimation rises at full health with its wounds kept. The mark is applied through
		// prepare, before the mob enters the world.
		Mob risen = raise(level, deadId, pos, 1f, null, m -> Reanimated.mark(m, mark), true);
		// The event is posted only for a mob that was actually added. The false flag sets it apart
		// from player bodies, which post true.
		if (risen != null) Platform.services().postApiEvent(new ReanimatedEvent(risen, mark, false));
		return risen;
	}

	/**
	 * Returns null on any failure before the mob is added. The death record then stays, so another
	 * attempt can still succeed.
	 */
	@Nullable private static Mob raise(ServerLevel level, int deadId, Vec3 pos, float health,
			@Nullable Function<EntityType<?>, EntityType<?>> turnInto, @Nullable Consumer<Mob> prepare, boolean keepWounds) {
		if (!enabled() || !Double.isFinite(pos.x + pos.y + pos.z)) return null;
		long now = level.getGameTime();
		Death death;
		synchronized (DEATHS) {
			death = DEATHS.get(deadId);
			if (death == null || death.ruined() || death.level() != level.dimension()) return null;
			if (now - death.time() > WINDOW) return null;
		}
		pos = clamp(death.pos(), pos);

		/* The caller may change what kind comes back; giving no kind cancels the revival. */
		EntityType<?> kind = death.type();
		// Example: a function mapping a zombie type to another type spawns that type instead, and
		// returning null cancels the revival.
		if (turnInto != null) {
			var other = turnInto.apply(kind);
			if (other == null) return null;
			kind = other;
		}
		Entity back = Entities.create(kind, level);
		// If the kind does not create a Mob, the revival fails.
		if (!(back instanceof Mob mob)) return null;

		/* The saved tag is loaded whole, except where the kind differs: then only name, gear and persistence stay. */
		CompoundTag tag = death.tag().copy();
		// The UUID is dropped so the new entity gets a fresh one, and passengers are dropped so
		// riders are not carried over.
		tag.remove("UUID");
		tag.remove("Passengers");
		// Dropped gear is stripped before the kind filter below, so a changed kind keeps only gear
		// that did not drop.
		stripDroppedItems(tag);
		freshBody(tag, keepWounds);
		// When the kind changes, the rest of the tag is discarded, because it was written for
		// another type.
		if (kind != death.type()) {
			CompoundTag keep = new CompoundTag();
			for (String key : new String[] {"CustomName", "CustomNameVisible", "HandItems", "ArmorItems",
					"HandDropChances", "ArmorDropChances", "PersistenceRequired", "LeftHanded"})
				if (tag.contains(key)) keep.put(key, tag.get(key));
			tag = keep;
		}
		// A load failure is logged once and leaves all records untouched.
		try { mob.load(tag); } catch (RuntimeException ex) { LogOnce.warn("loading a revived mob", ex); return null; }

		/* Find a spot where the mob does not collide. */
		Vec3 spot = freeSpot(level, mob, pos);
		// The mob faces the way it died, with pitch reset to 0.
		mob.moveTo(spot.x, spot.y, spot.z, death.yaw(), 0);
		mob.setYHeadRot(death.yaw());
		mob.yBodyRot = death.yaw();
		mob.setDeltaMovement(Vec3.ZERO);
		// This resets live state even when the tag lacked the matching keys, so nothing from the
		// dying moment comes back.
		mob.deathTime = 0;
		mob.hurtTime = 0;
		mob.clearFire();
		mob.removeAllEffects();
		mob.setAirSupply(mob.getMaxAirSupply());
		mob.setTicksFrozen(0);
		mob.setAbsorptionAmount(0);
		mob.fallDistance = 0;
		/* Clear any target and anger. */
		mob.setTarget(null);
		if (mob instanceof NeutralMob angry) angry.stopBeingAngry();
		// The fraction is of max health after load: a mob with 20 max health at 0.4 rises with 8.
		mob.setHealth(mob.getMaxHealth() * health);
		// prepare runs after all resets, so whatever it sets is kept.
		if (prepare != null) prepare.accept(mob);
		// If the world refuses the mob, the record stays and null is returned.
		if (!level.addFreshEntity(mob)) return null;

		/* The revived mob takes the body's place. */
		synchronized (DEATHS) { DEATHS.remove(deadId); }
		Remains.forgetBody(level, deadId, pos);
		// Nearby clients are told which new entity id replaces the dead one.
		VisceralNetwork.sendNear(level, pos, NEWS_RADIUS, new RevivedPacket(deadId, mob.getId()));
		SharedBodies.dropRecord(level, deadId);
		/* Gets up knocked down. */
		if (Knockdowns.canKnockDown(mob)) Knockdowns.down(mob, 30, null, 0);
		return mob;
	}

	/**
	 * Example: died at (0,0,0) and asked for (32,0,0) gives a length of 32, so the offset is
	 * scaled by 0.5 to (16,0,0). A zero offset returns at without any division.
	 */
	static Vec3 clamp(Vec3 died, Vec3 at) {
		Vec3 off = at.subtract(died);
		double len = off.length();
		return len <= DRIFT ? at : died.add(off.scale(DRIFT / len));
	}

	// ================= a body keeps what it died with =================

	/** Wound data kept when a body is reanimated. */
	private static final Set<String> WOUND_KEYS = Set.of("visceral_limb_cuts", "visceral_lost_limbs", "visceral_pickup_was", "visceral_body");
	/** All mod data cleared from a revived body. */
	private static final String[] VISCERAL_KEYS = {"visceral_limb_cuts", "visceral_lost_limbs", "visceral_pickup_was", "visceral_body",
			"visceral_headless", "visceral_transform", "visceral_curer"};

	/**
	 * Cleans the mod's data and the stale live state out of a copied tag before load.
	 */
	private static void freshBody(CompoundTag tag, boolean keepWounds) {
		String key = Platform.services().persistentDataKey();
		// Tag type 10 is a compound; bodies without one skip the mod cleanup.
		if (tag.contains(key, 10)) {
			CompoundTag forge = tag.getCompound(key);
			/* Give back loot pickup if the body was recorded as having had it. */
			if (!keepWounds && forge.getBoolean("visceral_pickup_was")) tag.putBoolean("CanPickUpLoot", true);
			// With keepWounds, the four wound keys stay, but the headless, transform and curer
			// keys are still removed.
			for (String k : VISCERAL_KEYS) if (!keepWounds || !WOUND_KEYS.contains(k)) forge.remove(k);
			// The reanimation marker is always removed, so only a mark applied through prepare can
			// be present.
			forge.remove("visceral_reanimated");
		}
		for (String k : new String[] {"ActiveEffects", "Air", "TicksFrozen", "AbsorptionAmount", "FallDistance",
				"FallFlying", "Fire", "HurtTime", "HurtByTimestamp", "DeathTime", "AngerTime", "AngryAt", "Brain"}) tag.remove(k);
	}

	/**
	 * A copy of the entity tag saved for this body, or null when none is remembered.
	 */
	@Nullable public static CompoundTag savedBody(int deadId) {
		// A copy, so callers cannot change the stored record.
		synchronized (DEATHS) { Death d = DEATHS.get(deadId); return d == null ? null : d.tag().copy(); }
	}

	/**
	 * Strips what was dropped at the death: equipment with a drop chance above 1, and the mob's containers.
	 */
	private static void stripDroppedItems(CompoundTag tag) {
		/* Emptied slots keep their place in the list, so the drop chances still line up. */
		for (String[] slots : new String[][] {{"HandItems", "HandDropChances"}, {"ArmorItems", "ArmorDropChances"}}) {
			// Type 10 is compound and 5 is float. A missing list reads as empty, so no slots are
			// touched.
			ListTag items = tag.getList(slots[0], 10);
			ListTag chances = tag.getList(slots[1], 5);
			for (int i = 0; i < items.size(); i++) {
				// A slot with no recorded chance defaults to 0.085 and stays.
				float chance = i < chances.size() ? chances.getFloat(i) : 0.085f;
				// Only chances above 1 count as dropped. With chances [2.0, 0.085], slot 0 is
				// emptied and slot 1 stays.
				if (chance > 1) items.set(i, new CompoundTag());
			}
		}
		// Containers, saddles, decor and leash are removed outright.
		for (String k : new String[] {"Items", "SaddleItem", "ArmorItem", "DecorItem", "Leash", "Inventory", "Saddle"})
			tag.remove(k);
		/* The chest came off with the drops. */
		tag.putBoolean("ChestedHorse", false);
		// The VisceralHuman inventory is also emptied, when present.
		if (tag.contains("VisceralHuman")) tag.getCompound("VisceralHuman").remove("inv");
	}

	/** Moves up in quarter blocks until the mob fits, or falls back to the given spot. */
	private static Vec3 freeSpot(ServerLevel level, Mob mob, Vec3 pos) {
		// Nine tries from 0 to 2 blocks up; i = 3 tests 0.75 above pos.
		for (int i = 0; i <= 8; i++) {
			Vec3 p = pos.add(0, i * 0.25, 0);
			mob.setPos(p.x, p.y, p.z);
			if (level.noCollision(mob)) return p;
		}
		// When nothing fits, the original spot is used even though it collides.
		return pos;
	}

	/**
	 * A remembered player death. The profile may be null, and wounds holds copies of the tags in
	 * PLAYER_WOUND_KEYS.
	 */
	private record PlayerBody(int playerId, Vec3 pos, float yaw, Component name, ResourceKey<Level> level, long time,
			@Nullable GameProfile profile, CompoundTag wounds) {}

	/** the persistent-data tags that describe a battered player: exactly what rides into the zombie that lifts them. */
	private static final String[] PLAYER_WOUND_KEYS = {"visceral_limb_cuts", "visceral_lost_limbs",
			"visceral_pickup_was", "visceral_legs_ruined"};
	/**
	 * Read and written only under the PLAYER_BODIES lock; it supplies the rising keys.
	 */
	private static long deathCount;

	/** Whether a remembered player body lies near this spot. */
	public static boolean isPlayerBody(ServerLevel level, int deadId, Vec3 pos) {
		return playerBody(level, deadId, pos) != null;
	}

	/** The key of the nearest matching player body within 40 blocks, or null. */
	@Nullable private static Long playerBody(ServerLevel level, int deadId, Vec3 pos) {
		synchronized (PLAYER_BODIES) {
			Long best = null;
			// Starting at 40 squared limits matches to 40 blocks. Because of the <= test, a later
			// body at an equal distance replaces an earlier one.
			double bestD = 40 * 40;
			for (var e : PLAYER_BODIES.entrySet()) {
				PlayerBody b = e.getValue();
				double d = b.pos().distanceToSqr(pos);
				// Expired bodies are skipped here but not removed; onDeath prunes them.
				if (b.playerId() == deadId && b.level() == level.dimension() && level.getGameTime() - b.time() <= WINDOW && d <= bestD) { best = e.getKey(); bestD = d; }
			}
			return best;
		}
	}

	public static boolean raisePlayerBody(ServerLevel level, int deadId, Vec3 pos) {
		return raisePlayerBody(level, deadId, pos, null);
	}

	/** Raises a player's body as a zombie, or as a reanimated player wearing their skin when configured so. */
	public static boolean raisePlayerBody(ServerLevel level, int deadId, Vec3 pos, @Nullable UUID by) {
		// A body stays in the map while spawning and is removed only after the spawn succeeds.
		if (!enabled() || !Double.isFinite(pos.x + pos.y + pos.z)) return false;
		PlayerBody body;
		Long which;
		synchronized (PLAYER_BODIES) {
			which = playerBody(level, deadId, pos);
			body = which == null ? null : PLAYER_BODIES.get(which);
			if (body == null) return false;
		}
		pos = clamp(body.pos(), pos);

		// The config chooses between a reanimated player that shows the skin and a plain zombie.
		boolean same = VisceralConfig.COMMON.reanimateSameBody.get();
		Zombie zombie = same ? Entities.create(VisceralEntities.REANIMATED_PLAYER.get(), level)
				: Entities.create(EntityType.ZOMBIE, level);
		// Creation may give null, and then nothing changes.
		if (zombie == null) return false;
		Vec3 spot = freeSpot(level, zombie, pos);
		zombie.moveTo(spot.x, spot.y, spot.z, body.yaw(), 0);
		zombie.setYHeadRot(body.yaw());
		zombie.yBodyRot = body.yaw();
		// Made persistent so the raised body does not despawn.
		zombie.setPersistenceRequired();
		ReanimatedMark mark = null;
		if (zombie instanceof ReanimatedPlayer risen) {
			risen.setProfile(body.profile());
			/* The skin says whose body it is; the name marks it as reanimated. */
			risen.setCustomName(Component.translatable("entity.visceral.reanimated_player.named", body.name()));
			/* The player's wounds carry over. */
			for (String key : body.wounds().getAllKeys()) risen.getPersistentData().put(key, body.wounds().get(key).copy());
			// The mark uses the type id minecraft:player and the dead player's name string.
			mark = new ReanimatedMark(level.getGameTime(), "minecraft:player", by, body.name().getString(), new CompoundTag());
			Reanimated.mark(risen, mark);
		} else zombie.setCustomName(body.name());
		if (!level.addFreshEntity(zombie)) return false;
		if (mark != null) Platform.services().postApiEvent(new ReanimatedEvent(zombie, mark, true));

		// The key found earlier is removed after the spawn.
		synchronized (PLAYER_BODIES) { PLAYER_BODIES.remove(which); }
		Remains.forgetBody(level, deadId, pos);
		VisceralNetwork.sendNear(level, pos, NEWS_RADIUS, new RevivedPacket(deadId, zombie.getId()));
		SharedBodies.dropRecord(level, deadId);
		/* Gets up knocked down. */
		Knockdowns.down(zombie, 30, null, 0);
		return true;
	}

	/** Whether a recent mob death in this dimension lies within 40 blocks of the spot. */
	public static boolean isDead(ServerLevel level, int deadId, Vec3 pos) {
		// Unlike raise, this does not check the ruined flag or the enabled setting.
		long now = level.getGameTime();
		synchronized (DEATHS) {
			Death death = DEATHS.get(deadId);
			return death != null && death.level() == level.dimension()
					&& now - death.time() <= WINDOW && death.pos().distanceToSqr(pos) <= 40 * 40;
		}
	}

	/** Forgets all deaths, player bodies, splashes and ruined marks. */
	public static void clear() {
		// Each collection is cleared under its own lock, so the clear is not atomic across them.
		synchronized (DEATHS) { DEATHS.clear(); }
		synchronized (PLAYER_BODIES) { PLAYER_BODIES.clear(); }
		synchronized (SPLASHES) { SPLASHES.clear(); }
		RUINED.clear();
	}

	/**
	 * Clearing on server stop keeps one server's records out of the next one started in the same
	 * process.
	 */
	@SubscribeEvent
	public static void onStopping(ServerStoppingEvent event) { clear(); }
}
