/*
 * Mobs become reanimated bodies when a mark is stored in their persistent data; `mark` writes it,
 * and either `mark` itself or the join event later calls `apply`. `apply` runs once per mob: it
 * adds a movement slow and, for walkers that are not enemies, replaces their goals with a hunting
 * set. It records the result in `APPLIED`, which the tick, brain and patch-state queries read.
 * Event handlers then make patched bodies burn in sun, keep undead and other bodies from targeting
 * them, block trading and feeding, and resend the reanimated look to clients that start tracking
 * the body.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.mixin.MobAccessor;
import dev.tomer.visceral.net.TransformPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.AttributeMods;
import dev.tomer.visceral.platform.Entities;
import dev.tomer.visceral.platform.MobKinds;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.EntityJoinLevelEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingChangeTargetEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerInteractEvent;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;

/**
 * Reanimated bodies: mobs carrying a {@link ReanimatedMark}. They are slowed, non-hostile walkers get a
 * hunting brain, they burn in open daylight, undead enemies and other reanimated bodies leave them alone
 * unless provoked, and villagers and animals among them can't be traded with or fed.
 */
public final class Reanimated {
   /** The slow-down we add on top of whatever the body walks at. */
   public static final UUID SLOW_ID = UUID.fromString("5b0c3a4e-6f38-4c5e-9d0e-2f6a7c1b8e75");
   /** Our record of patched mobs (value = whether its goals were swapped): {@code containsKey} is the
    * once-only guard. */
   private static final Map<Entity, Boolean> APPLIED = Collections.synchronizedMap(EntityKeys.weakMap());

   private Reanimated() {}

   /** Is this entity a reanimated body (server side). NBT-backed, so it survives reloads. */
   public static boolean is(@Nullable Entity e) {
      // Always false on the client, and for non-living entities, even if the tag is present.
      return e instanceof LivingEntity && !e.level().isClientSide() && ReanimatedMark.on(e.getPersistentData());
   }

   /** The persisted mark of a reanimated body, if this is one. */
   @Nullable
   public static ReanimatedMark markOf(Entity e) {
      return ReanimatedMark.of(e.getPersistentData());
   }

   /** Store the mark on the mob; if the mob is already in its level, patch it and tell the trackers now. */
   public static void mark(Mob mob, ReanimatedMark mark) {
      // The tag is written before the patch, so a mob not yet in a level is patched later when
      // `onJoin` sees the tag.
      mob.getPersistentData().put(ReanimatedMark.TAG, mark.toTag());
      // Otherwise the join event applies it from the tag.
      if (mob.level().getEntity(mob.getId()) == mob) {
         apply(mob);
         tell(mob);
      }
   }

   /** Add the slow and, for non-enemy walkers, the hunting goals. Runs once per mob. */
   static void apply(Mob mob) {
      // Later calls, for example from both `mark` and `onJoin`, return here and do not stack
      // changes.
      if (APPLIED.containsKey(mob)) return;
      var speed = mob.getAttribute(Attributes.MOVEMENT_SPEED);
      // Adds the modifier only if no modifier with `SLOW_ID` is present, applying the negative of
      // `SLOWER` as a total multiplier.
      if (speed != null && AttributeMods.get(speed, SLOW_ID) == null) {
         speed.addTransientModifier(AttributeMods.make(SLOW_ID, "visceral reanimated", -ReanimatedRules.SLOWER, AttributeMods.MULTIPLY_TOTAL));
      }
      boolean replaced = false;
      // Enemies and non-pathfinding mobs keep their own AI and are recorded as not replaced.
      if (!(mob instanceof Enemy) && mob instanceof PathfinderMob walker) replaced = hunts(walker);
      APPLIED.put(mob, replaced);
   }

   /** Replace the mob's goals with hunting ones: float, strike, wander, look, and target players and prey.
    * True when it actually swapped (a mob with no follow-range attribute keeps its goals). */
   private static boolean hunts(PathfinderMob mob) {
      // Without a follow range the goals are left as they are and false is returned.
      if (mob.getAttribute(Attributes.FOLLOW_RANGE) == null) return false;
      var speed = mob.getAttribute(Attributes.MOVEMENT_SPEED);
      // Reads the speed after `apply` has added the slow. For a base of 0.25 slowed to 0.1875,
      // 0.23 / 0.1875 ≈ 1.23, which is clamped to 1.0.
      double chase = ReanimatedRules.chaseSpeed(speed == null ? 0 : speed.getValue());
      MobAccessor accessor = (MobAccessor) mob;
      // Clears both selectors completely before adding the new goals, so none of the mob's own
      // goals survive.
      accessor.visceral$goalSelector().removeAllGoals(g -> true);
      accessor.visceral$targetSelector().removeAllGoals(g -> true);
      accessor.visceral$goalSelector().addGoal(0, new FloatGoal(mob));
      accessor.visceral$goalSelector().addGoal(2, new Strike(mob, chase));
      // Wandering runs at 80% of the chase modifier, and lower priority numbers win over higher
      // ones.
      accessor.visceral$goalSelector().addGoal(7, new WaterAvoidingRandomStrollGoal(mob, chase * 0.8));
      accessor.visceral$goalSelector().addGoal(8, new LookAtPlayerGoal(mob, Player.class, 8.0f));
      accessor.visceral$goalSelector().addGoal(8, new RandomLookAroundGoal(mob));
      accessor.visceral$targetSelector().addGoal(1, new HurtByTargetGoal(mob));
      accessor.visceral$targetSelector().addGoal(2, new NearestAttackableTargetGoal<>(mob, Player.class, true));
      // Checks mob prey with a random interval of 10 and must-see set, not must-reach, filtered by
      // `prey`. Players and revenge targets come first.
      accessor.visceral$targetSelector().addGoal(3, new NearestAttackableTargetGoal<>(mob, Mob.class, 10, true, false, Reanimated::prey));
      // Stop whatever the mob's brain was running.
      if (mob.level() instanceof ServerLevel level) {
         // Failures while stopping the brain are logged and do not stop the goal swap from being
         // reported.
         try {
            @SuppressWarnings("unchecked")
            Brain<LivingEntity> brain = (Brain<LivingEntity>) mob.getBrain();
            brain.stopAll(level, mob);
         } catch (RuntimeException e) {
            LogOnce.warn("stopping a reanimated body's brain", e);
         }
      }
      // Drops any path the old goals had set.
      mob.getNavigation().stop();
      return true;
   }

   /** Prey: alive, not an enemy, not undead, not reanimated, not an armor stand. */
   static boolean prey(LivingEntity e) {
      // Excluding other reanimated bodies here means bodies never pick each other as prey through
      // this goal.
      return e.isAlive() && !(e instanceof Enemy) && !MobKinds.undead(e) && !is(e) && !(e instanceof ArmorStand);
   }

   /** Whether this body's goals were swapped for the hunting ones (server side). */
   public static boolean brainOff(LivingEntity e) {
      // False for an unpatched mob, where the lookup gives null, and for a patched mob that kept
      // its goals.
      return !e.level().isClientSide() && Boolean.TRUE.equals(APPLIED.get(e));
   }

   /** A mob with an attack-damage attribute attacks normally; one without bites for
    * {@link ReanimatedRules#biteDamage}. */
   static void strike(PathfinderMob mob, LivingEntity target) {
      // With an attack-damage attribute, the vanilla melee hit is used unchanged.
      if (mob.getAttribute(Attributes.ATTACK_DAMAGE) != null) {
         mob.doHurtTarget(target);
         return;
      }
      // `setLastHurtMob` is set only when the hurt actually landed.
      if (target.hurt(mob.damageSources().mobAttack(mob), ReanimatedRules.biteDamage(mob.getMaxHealth()))) {
         mob.setLastHurtMob(target);
      }
   }

   /** A MeleeAttackGoal whose hit goes through {@link Reanimated#strike}. */
   static final class Strike extends MeleeAttackGoal {
      /**
       * The false passed to the parent sets that the goal does not keep following a target it
       * cannot see.
       */
      Strike(PathfinderMob mob, double speed) {
         super(mob, speed, false);
      }

      @Override
      protected void checkAndPerformAttack(LivingEntity enemy) {
         // The cooldown resets before the swing and hit, so a hit that deals no damage still uses
         // up the attack.
         if (canPerformAttack(enemy)) {
            resetAttackCooldown();
            mob.swing(InteractionHand.MAIN_HAND);
            Reanimated.strike(mob, enemy);
         }
      }
   }

   // ── server → client: the reanimated look ──────────────────────────────────────────────────────────
   /** Tell every tracker that this body is reanimated, via {@link TransformPacket}. */
   static void tell(LivingEntity e) {
      VisceralNetwork.sendToTrackers(e, packet(e));
   }

   private static TransformPacket packet(LivingEntity e) {
      // Carries the entity id and the ordinal of the reanimated kind, so the receiving side must
      // share the same `Kind` order.
      return new TransformPacket(e.getId(), Transformations.Kind.REANIMATED.ordinal(), 0, 1);
   }

   /** Patch a marked body when it joins a level. */
   @SubscribeEvent
   public static void onJoin(EntityJoinLevelEvent event) {
      // Only server-side mobs are considered, and only those carrying the mark.
      if (event.getLevel().isClientSide() || !(event.getEntity() instanceof Mob mob)) return;
      if (!ReanimatedMark.on(mob.getPersistentData())) return;
      // Guarded so that a failure while patching one mob is caught instead of ending the join
      // event.
      LogOnce.guard("a reanimated body coming in", () -> apply(mob));
   }

   /** Re-tell whenever a player starts tracking a marked body. */
   @SubscribeEvent
   public static void onStartTracking(PlayerEvent.StartTracking event) {
      // Reads the tag, not `APPLIED`, so a marked body is sent even before it is patched. Only the
      // new viewer gets the packet.
      if (event.getTarget() instanceof Mob mob && event.getEntity() instanceof ServerPlayer viewer
            && ReanimatedMark.on(mob.getPersistentData()))
         VisceralNetwork.sendTo(viewer, packet(mob));
   }

   /** Once a second, set a patched, non-undead body on fire when {@link ReanimatedRules#burnsInSun} says so. */
   @SubscribeEvent
   public static void onTick(LivingEvent.LivingTickEvent event) {
      LivingEntity e = event.getEntity();
      // Runs on the tick where `tickCount % 20` is 11, so once a second. Only living, server-side,
      // patched mobs pass.
      if (e.tickCount % 20 != 11 || e.level().isClientSide() || !(e instanceof Mob mob) || !APPLIED.containsKey(mob) || !mob.isAlive()) return;
      if (MobKinds.undead(mob)) return;
      // Sky visibility is tested at the block holding the eyes, not the feet.
      BlockPos eye = BlockPos.containing(mob.getX(), mob.getEyeY(), mob.getZ());
      // Powder snow, now or on the previous tick, counts as wet along with water, rain and
      // bubbles.
      boolean wet = mob.isInWaterRainOrBubble() || mob.isInPowderSnow || mob.wasInPowderSnow;
      if (ReanimatedRules.burnsInSun(mob.level().isDay(), mob.level().canSeeSky(eye), mob.getLightLevelDependentMagicValue(), wet, !mob.getItemBySlot(EquipmentSlot.HEAD).isEmpty(), mob.fireImmune())) {
         Entities.ignite(mob, 8);
      }
   }

   // ── who may target a reanimated body ──────────────────────────────────────────────────────────────

   /** Undead enemies and other reanimated bodies don't target a reanimated body, unless it was the last
    * mob to hurt them. */
   @SubscribeEvent
   public static void onTarget(LivingChangeTargetEvent event) {
      LivingEntity target = event.getNewTarget();
      LivingEntity seeker = event.getEntity();
      // A cleared target, meaning null, is never cancelled.
      if (target == null || seeker.level().isClientSide()) return;
      if (!is(target)) return;
      // A seeker passes on only if it is an undead `Enemy` or a reanimated body itself.
      if (!((seeker instanceof Enemy && MobKinds.undead(seeker)) || is(seeker))) return;
      // Targeting is allowed only when the seeker's last attacker is this very body.
      if (seeker.getLastHurtByMob() == target) return; // revenge is allowed
      event.setCanceled(true);
   }

   // ── no trading with or feeding a reanimated body ──────────────────────────────────────────────────

   /** Cancel interaction with a reanimated villager, or feeding a reanimated animal its food. */
   @SubscribeEvent
   public static void onInteract(PlayerInteractEvent.EntityInteract event) {
      Entity target = event.getTarget();
      if (event.getLevel().isClientSide() || !is(target)) return;
      // A villager refuses every interaction; an animal refuses only items it counts as food, so
      // other interactions still go through.
      if (target instanceof AbstractVillager || (target instanceof Animal animal && animal.isFood(event.getItemStack()))) {
         event.setCanceled(true);
         // Reports FAIL along with the cancel.
         event.setCancellationResult(InteractionResult.FAIL);
      }
   }

   /** The recorded patch state of this mob: null if not patched, else whether its goals were swapped. */
   @Nullable
   public static Boolean appliedFor(Mob mob) {
      // A null return means the mob was never patched, TRUE means its goals were swapped, and
      // FALSE means it was slowed only.
      return APPLIED.get(mob);
   }

}
