/*
 * Server-side state and handlers for a sand-form player's shape actions: forming a spear in the
 * main hand, throwing it and forming it again when it comes home, copying a looked-at creature's
 * type and size, freezing in place as a block, and holding other creatures pinned. Per-entity
 * state lives in a Kit in KITS. kit() creates one lazily and existing() reads one without creating
 * it, while PINNED maps each creature to a game-time expiry. choose() is the entry point from the
 * menu, and the server tick's upkeep() and pins() undo each effect once its conditions lapse. The
 * tracking, death, clone and stopping handlers keep viewers and the maps in step, and on the
 * client the morph and block state are read from the CLIENT_ collections keyed by entity id
 * instead of from kits.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.combat.LimbCut;
import dev.tomer.visceral.item.SandSpearItem;
import dev.tomer.visceral.item.VisceralItems;
import dev.tomer.visceral.net.SandKitPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.AttributeMods;
import dev.tomer.visceral.platform.ItemData;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingChangeTargetEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDeathEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;
import dev.tomer.visceral.platform.event.server.ServerStoppingEvent;
import dev.tomer.visceral.size.BodySize;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The sand form's shape menu: the sand spear, morphing into a creature and standing
 * still as a block, plus pinning creatures in place.
 */
public final class SandKit {
  /**
   * TAG names the compound stored on each kit stack; OWNER and SIZE are keys inside it, written by
   * form() and read back by owner() and size().
   */
  static final String TAG = "visceral_sand_kit";
  static final String OWNER = "owner";
  static final String SIZE = "size";
  /**
   * A fixed UUID built from a constant string, so pin() can tell whether its speed modifier is
   * already present and pins() can remove exactly that one.
   */
  static final UUID PIN = UUID.nameUUIDFromBytes("visceral:sand_kit:pin".getBytes(StandardCharsets.UTF_8));

  static final class Kit {
    /** the weapon currently formed in hand, or -1 */
    byte weapon = -1;
    /**
     * Entity id of the thrown spear while it is in flight, or -1; spearHome() acts only on a spear
     * whose id matches, and choose() will not form a second spear while this is set.
     */
    int spearOut = -1;
    /** the weapon last asked for, or -1 */
    byte chosen = -1;
    /**
     * Registry id of the copied entity type, or null when not morphed; onTarget() compares it with
     * a mob's own type id.
     */
    @Nullable ResourceLocation morph;
    /** width, height, eye height and scale of the morph */
    @Nullable float[] morphSize;
    /**
     * The block-centre position the player is held at while standing as a block, or null; upkeep()
     * pulls the player back to it every tick.
     */
    @Nullable Vec3 block;
  }

  /**
   * Both maps are locked on explicitly while they are iterated, in onServerTick() and pins();
   * PINNED values are the absolute game time at which each pin ends.
   */
  private static final Map<Entity, Kit> KITS = EntityKeys.weakMap();
  private static final Map<LivingEntity, Long> PINNED = EntityKeys.weakMap();

  /**
   * Distance in blocks along the look direction that morph() searches for a creature to copy.
   */
  static final double MORPH_REACH = 12.0;

  private SandKit() {}

  /**
   * Stores a fresh Kit on first use, so code that only reads state should call existing() and
   * leave no empty kit behind.
   */
  static Kit kit(Entity e) {
    return KITS.computeIfAbsent(e, k -> new Kit());
  }
  @Nullable
  static Kit existing(Entity e) {
    // The isEmpty check skips the lookup when no one has a kit; unlike kit(), a missing entry
    // gives null rather than a new Kit.
    return KITS.isEmpty() ? null : KITS.get(e);
  }

  // --------------------------------------------------------------- the menu

  public static boolean choose(ServerPlayer p, byte kind) {
    // Kind 0 asks for the hammer, 1 toggles the spear, 3 morphs and 4 toggles the block; any other
    // value returns false. A player not in sand form gets a message and nothing changes.
    if (MaterialForms.of(p) != MaterialForm.SAND) {
      p.displayClientMessage(Component.translatable("visceral.form.sand.none"), true); return false;
    }
    // A sand player without a body yet has one begun before any shape is taken.
    if (SandForm.body(p) == null) SandForm.begin(p);
    // the shape verbs are answered before the body is checked for a free shape
    if (kind == 3) return morph(p);
    if (kind == 4) return block(p);
    // Weapons need the whole body gathered: a dispersed body, a partly loose one, or one not
    // allowed loose refuses without a message.
    if (SandForm.dispersed(p) || SandForm.looseShare(p) > 0 || !SandForm.mayBeLoose(p)) return false;
    Kit k = kit(p);
    SandPower.Power pw = SandPower.power(p);
    if (kind == 0) {
      // Asking for the hammer drops a formed spear first, since both use the main hand; the hammer
      // request's answer becomes the result.
      if (k.weapon >= 0) letGo(p, k, true);
      k.chosen = 0;
      return SandHammer.ask(p);
    }
    if (kind != 1) return false;               // nothing else answers here
    // Example: with the spear formed (weapon 1), kind 1 again clears it and still reports true;
    // chosen stays 1.
    if (k.weapon == kind) {                    // the same prompt again: put it back
      letGo(p, k, true); return true;
    }
    // while the spear is out, only remember the choice so it forms again when it comes home
    if (kind == 1 && k.spearOut >= 0) {
      // Returning false here still leaves chosen at 1, which spearHome() checks before forming the
      // spear again on its return.
      k.chosen = 1; return false;
    }
    // the hammer and the spear share the main hand
    if (pw.hammer >= 0) SandHammer.dissolve(p, pw, true);
    if (k.weapon >= 0) letGo(p, k, true);
    // chosen is set before form() so the request is remembered even when form() refuses for a lost
    // or full hand.
    k.chosen = kind;
    return form(p, k, kind);
  }

  private static boolean form(ServerPlayer p, Kit k, byte kind) {
    // the weapon needs the main arm's hand
    BodyRegion arm = SandHammer.mainArm(p);
    // A lost main arm or a hand cut past use refuses, as does an occupied main-hand slot; each
    // shows a message and leaves the kit unchanged.
    if ((Combat.lostLimbs(p) & arm.bit()) != 0 || LimbCut.handGone(Combat.cutLevel(p, arm))) {
      p.displayClientMessage(Component.translatable("visceral.form.sand.hammer.no_hand"), true); return false;
    }
    if (!SandHammer.freeMainHand(p)) {
      p.displayClientMessage(Component.translatable("visceral.form.sand.hammer.hand_full"), true); return false;
    }
    ItemStack s = new ItemStack(VisceralItems.SAND_SPEAR.get());
    // mark the stack with its owner and size
    ItemData.update(s, t -> {
      CompoundTag tag = new CompoundTag();
      tag.putUUID(OWNER, p.getUUID());
      tag.putFloat(SIZE, (float) weaponScale(p));
      t.put(TAG, tag);
    });
    // Attack damage is 6 times the stored size; with weaponScale() fixed at 1, size() yields 1,
    // giving 6.0 damage and a -2.9 speed value.
    AttributeMods.mainHand(s, 6.0 * size(s), -2.9);
    // Written straight into the selected slot, which freeMainHand() has just reported as usable.
    p.getInventory().items.set(p.getInventory().selected, s);
    k.weapon = kind;
    VisceralNetwork.sendToTrackers(p, SandKitPacket.formed(p.getId(), kind, true));
    p.level().playSound(null, p.getX(), p.getY() + 1, p.getZ(), SoundEvents.SAND_PLACE, SoundSource.PLAYERS, 0.7f, 1.1f);
    return true;
  }

  /** Drops the formed weapon and removes every kit item from the player. */
  static void letGo(ServerPlayer p, Kit k, boolean tell) {
    // Remembered before the reset so the packet and sound go out only when a weapon was formed;
    // removeAll() runs either way, so stray kit stacks are cleared even with nothing formed.
    byte was = k.weapon;
    k.weapon = -1;
    removeAll(p);
    if (was >= 0 && tell) {
      VisceralNetwork.sendToTrackers(p, SandKitPacket.formed(p.getId(), was, false));
      p.level().playSound(null, p.getX(), p.getY() + 1, p.getZ(), SoundEvents.SAND_BREAK, SoundSource.PLAYERS, 0.5f, 1.0f);
    }
  }

  /** removes every kit item from the inventory and the cursor; returns how many were removed */
  static int removeAll(Player p) {
    int n = 0;
    // Every slot of the inventory container is scanned, then the stack held on the cursor of an
    // open menu, so no kit stack is left in either place.
    for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
      if (isKit(p.getInventory().getItem(i))) {
        p.getInventory().setItem(i, ItemStack.EMPTY); n++;
      }
    }
    if (isKit(p.containerMenu.getCarried())) {
      p.containerMenu.setCarried(ItemStack.EMPTY); n++;
    }
    return n;
  }

  public static boolean isKit(ItemStack s) {
    // Both the spear and the whip count as kit items, whoever formed them.
    return !s.isEmpty() && (s.getItem() instanceof SandSpearItem || s.getItem() == VisceralItems.SAND_WHIP.get());
  }

  // ----------------------------------------------------------------- stack data

  /** who formed it, or null if the stack carries no owner */
  @Nullable
  static UUID owner(ItemStack s) {
    // The compound is read only when the stack has it; a missing tag or UUID gives null, which
    // keeps() treats as not this player's.
    CompoundTag tag = ItemData.has(s, TAG) ? ItemData.read(s).getCompound(TAG) : null;
    return tag != null && tag.hasUUID(OWNER) ? tag.getUUID(OWNER) : null;
  }

  /** The size stored on the stack, at least 1; a stack without one reads as 1. */
  public static double size(ItemStack s) {
    CompoundTag tag = ItemData.has(s, TAG) ? ItemData.read(s).getCompound(TAG) : null;
    // Clamped from below: a stored 0.5 reads as 1, a stored 2.5 as 2.5.
    return tag != null && tag.contains(SIZE) ? Math.max(1, tag.getFloat(SIZE)) : 1;
  }

  // ------------------------------------------------------------------- holding on

  /**
   * Whether the player may keep this kit stack. A formed spear that may not be kept
   * is let go.
   */
  public static boolean keeps(Player p, ItemStack stack) {
    // formed is true only for the spear this player currently has formed; the other flags come
    // from the inventory and the sand body.
    Kit k = existing(p);
    boolean formed = k != null && k.weapon == 1 && stack.getItem() instanceof SandSpearItem;
    boolean mainHand = stack == p.getInventory().getSelected();
    boolean sand = MaterialForms.of(p) == MaterialForm.SAND;
    boolean shape = sand && !SandForm.dispersed(p) && SandForm.mayBeLoose(p);
    // The shared rule in SandHammerRules decides, and the shape condition must also hold, so a
    // dispersed or not-loose sand body never keeps a kit stack.
    boolean keep = SandHammerRules.keeps(formed, p.getUUID().equals(owner(stack)), mainHand, sand,
        SandForm.dispersed(p), p.isAlive()) && shape;
    // Only on the server does a refusal also dissolve the formed spear, with its packet and sound.
    if (!keep && formed && p instanceof ServerPlayer sp) letGo(sp, k, true);
    return keep;
  }

  /**
   * Every caller gets 1, so the stored stack size and the thrown spear's scale never vary.
   */
  public static double weaponScale(net.minecraft.world.entity.LivingEntity p) {
    // weapons keep their base size
    return 1;
  }

  // ------------------------------------------------------------------ the thrown

  public static boolean holdingSpear(Player p) {
    Kit k = existing(p);
    // True only when the kit says the spear is formed and the main hand really holds a spear item.
    return k != null && k.weapon == 1 && p.getMainHandItem().getItem() instanceof SandSpearItem;
  }

  @Nullable
  public static SandSpear throwSpear(ServerPlayer p, int drawn) {
    // Only a formed spear can be thrown; otherwise null is returned and nothing changes.
    Kit k = existing(p);
    if (k == null || k.weapon != 1) return null;
    double scale = weaponScale(p);
    SandSpear spear = new SandSpear(p.level(), p, scale);
    Vec3 look = p.getLookAngle();
    // Launch speed comes from SandKitRules for the draw time; the spear starts just below eye
    // height along the look vector with an inaccuracy of 0.5.
    double speed = SandKitRules.spearSpeed(drawn);
    spear.setPos(p.getX(), p.getEyeY() - 0.1, p.getZ());
    spear.shoot(look.x, look.y, look.z, (float) speed, 0.5f);
    p.level().addFreshEntity(spear);
    // The kit moves from formed to in flight: weapon is cleared and the new entity's id is kept so
    // its return can be matched.
    k.weapon = -1;
    k.spearOut = spear.getId();
    // the thrown spear leaves the inventory
    removeAll(p);
    p.level().playSound(null, p.getX(), p.getEyeY(), p.getZ(), SoundEvents.TRIDENT_THROW, SoundSource.PLAYERS, 1, 0.8f);
    return spear;
  }

  /** Handles a thrown spear coming home. */
  static void spearHome(@Nullable Entity owner, SandSpear spear) {
    // Trackers hear of the return even without an owner, with -1 as the owner id.
    VisceralNetwork.sendToTrackers(spear, SandKitPacket.spearHome(
        spear.getId(), owner == null ? -1 : owner.getId(), spear.position(),
        spear.getYRot(), spear.getXRot()));
    if (!(owner instanceof ServerPlayer p)) {
      return;
    }
    Kit k = existing(p);
    // A spear that is not this player's current throw is ignored, so an older spear coming home
    // changes nothing.
    if (k == null || k.spearOut != spear.getId()) return;
    k.spearOut = -1;
    // form the spear again if it is still the chosen weapon and the hand is free
    if (k.chosen != 1 || k.weapon >= 0 || !p.getMainHandItem().isEmpty() || !p.isAlive()) return;
    if (MaterialForms.of(p) != MaterialForm.SAND || SandForm.dispersed(p) || !SandForm.mayBeLoose(p)) return;
    SandPower.Power pw = SandPower.existing(p);
    if (pw != null && pw.hammer >= 0) return;
    form(p, k, (byte) 1);
  }

  /** whether a thrown spear is still out */
  public static boolean spearOut(Player p) {
    Kit k = existing(p);
    return k != null && k.spearOut >= 0;
  }

  // ----------------------------------------------------------------------------------- pin

  /** Holds a creature in place for the given number of ticks. */
  public static void pin(LivingEntity e, int ticks) {
    // Expiry is absolute game time, and merge keeps the later one: pinned until 100, then pinned
    // at time 90 for 5 more ticks, it still ends at 100.
    long until = e.level().getGameTime() + ticks;
    PINNED.merge(e, until, Math::max);
    AttributeInstance speed = e.getAttribute(Attributes.MOVEMENT_SPEED);
    // The fixed PIN id keeps a second pin from stacking another speed modifier; pins() removes it
    // when the pin ends.
    if (speed != null && AttributeMods.get(speed, PIN) == null) {
      speed.addTransientModifier(AttributeMods.make(PIN, "visceral sand spear pin", -1, AttributeMods.MULTIPLY_TOTAL));
    }
    // A mob's current path stops at once, and pins() stops it again every tick.
    if (e instanceof Mob m) m.getNavigation().stop();
  }

  public static boolean pinned(LivingEntity e) {
    // No entry means not pinned; the comparison of expiry with the current time is left to
    // SandKitRules.pinned.
    Long until = PINNED.isEmpty() ? null : PINNED.get(e);
    return until != null && SandKitRules.pinned(until, e.level().getGameTime());
  }

  /** Takes up to {@code n} whole units out of the stored bonus; returns how many were taken. */
  static int spend(net.minecraft.world.entity.LivingEntity p, int n) {
    SandPower.Power pw = SandPower.existing(p);
    if (pw == null || n <= 0) return 0;
    // Only whole units are taken: with bonus 2.7 and n 5, done is 2 and 0.7 remains; with bonus
    // 0.4 nothing is taken.
    int done = (int) Math.min(n, Math.floor(pw.bonus));
    pw.bonus = Math.max(0, pw.bonus - done);
    return done;
  }

  /** the stored bonus */
  public static double stored(net.minecraft.world.entity.LivingEntity p) {
    SandPower.Power pw = SandPower.existing(p);
    // Zero when the entity has no power record.
    return pw == null ? 0 : pw.bonus;
  }

  /** test access to {@link #spend} */
  public static int spendForTests(net.minecraft.world.entity.LivingEntity p, int n) {
    return spend(p, n);
  }

  // -------------------------------------------------------------------------------- morph

  static boolean morph(ServerPlayer p) {
    Kit k = kit(p);
    Vec3 eye = p.getEyePosition();
    Vec3 end = eye.add(p.getLookAngle().scale(MORPH_REACH));
    // stop at the first wall
    BlockHitResult wall = p.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
    if (wall.getType() != HitResult.Type.MISS) end = wall.getLocation();
    AABB box = p.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1);
    // While already morphed no search is made, so asking again always gives up the current shape;
    // players, armor stands and dead entities are never copied.
    EntityHitResult hit = k.morph != null ? null : ProjectileUtil.getEntityHitResult(p.level(), p, eye, end, box,
        e -> e instanceof LivingEntity && !(e instanceof Player) && !(e instanceof ArmorStand) && e.isAlive(), 0.5f);

    ResourceLocation id = hit == null ? null : BuiltInRegistries.ENTITY_TYPE.getKey(hit.getEntity().getType());
    // Example: asking while morphed gives a null hit and null id, so the morph is cleared below
    // and true is returned.
    if (id == null && k.morph == null) return false;   // nothing to look at, nothing to give up
    if (id != null && SandForm.dispersed(p)) return false;  // a dispersed body cannot take a shape

    k.morph = id;
    // Width, height, eye height and a combined scale come from the copied creature; giving the
    // shape up stores null.
    k.morphSize = hit != null && hit.getEntity() instanceof LivingEntity l
        ? new float[]{l.getBbWidth(), l.getBbHeight(), l.getEyeHeight(),
            (float) (BodySize.scale(l) * l.getScale())} : null;
    // Dimensions are refreshed after the kit changes so the new size applies; an empty id string
    // in the packet means no morph.
    p.refreshDimensions();
    VisceralNetwork.sendToTrackers(p, SandKitPacket.morph(p.getId(), id == null ? "" : id.toString(), k.morphSize));
    // The pitch is lower when taking a shape and higher when giving one up.
    p.level().playSound(null, p.getX(), p.getY() + 1, p.getZ(), SoundEvents.SAND_BREAK, SoundSource.PLAYERS, 1, id == null ? 1.1f : 0.7f);
    if (hit != null) {
      // mobs of the copied type stop targeting you unless you hurt them
      EntityType<?> type = hit.getEntity().getType();
      // Within 32 blocks, mobs of the copied type already targeting this player drop the target
      // unless this player hurt them last; onTarget() blocks new targeting.
      for (Mob m : p.level().getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(32),
          other -> other.getType() == type && other.getTarget() == p)) {
        if (m.getLastHurtByMob() != p) m.setTarget(null);
      }
    }
    return true;
  }

  static void endMorph(ServerPlayer p) {
    Kit k = existing(p);
    // Does nothing when not morphed; otherwise clears shape and size, refreshes dimensions and
    // tells trackers.
    if (k == null || k.morph == null) return;
    k.morph = null;
    k.morphSize = null;
    p.refreshDimensions();
    VisceralNetwork.sendToTrackers(p, SandKitPacket.morph(p.getId(), ""));
  }

  /** The dimensions the current morph wears, or null. */
  @Nullable
  public static float[] morphSize(Entity e) {
    // The client reads the size received for the entity's id; the server reads the kit and returns
    // a size only while a morph is set.
    if (e.level().isClientSide()) {
      return CLIENT_MORPH_SIZE.isEmpty() ? null : CLIENT_MORPH_SIZE.get(e.getId());
    }
    Kit k = existing(e);
    return k != null && k.morph != null ? k.morphSize : null;
  }

  /**
   * Client-side sizes keyed by entity id; this class only reads them.
   */
  public static final Map<Integer, float[]> CLIENT_MORPH_SIZE = new ConcurrentHashMap<>();

  @Nullable
  public static ResourceLocation morphOf(Entity e) {
    Kit k = existing(e);
    return k == null ? null : k.morph;
  }

  /**
   * Client-side morph ids keyed by entity id; morphType() reads them on the client side.
   */
  public static final Map<Integer, ResourceLocation> CLIENT_MORPH = new ConcurrentHashMap<>();

  @Nullable
  public static EntityType<?> morphType(Entity e) {
    ResourceLocation id;
    if (e.level().isClientSide()) {
      id = CLIENT_MORPH.isEmpty() ? null : CLIENT_MORPH.get(e.getId());
    } else {
      id = morphOf(e);
    }
    // The id is resolved through the entity type registry on both sides.
    return id == null ? null : BuiltInRegistries.ENTITY_TYPE.get(id);
  }

  /**
   * A mob does not pick as target a player standing as a block or morphed into its own
   * type, unless that player hurt it.
   */
  @SubscribeEvent
  public static void onTarget(LivingChangeTargetEvent event) {
    // Only a server player as the new target matters, and only while some kit exists.
    if (!(event.getNewTarget() instanceof ServerPlayer p)) return;
    if (KITS.isEmpty()) return;
    if (!(event.getEntity() instanceof Mob m)) return;
    ResourceLocation look = morphOf(p);
    // A mob whose last attacker was this player may always target it.
    if (m.getLastHurtByMob() != p && (isBlock(p) || look != null && look.equals(BuiltInRegistries.ENTITY_TYPE.getKey(m.getType())))) {
      event.setCanceled(true);
    }
  }

  // -------------------------------------------------------------------------------- block

  static final UUID BLOCK_FREEZE = UUID.nameUUIDFromBytes("visceral:sand_kit:block".getBytes(StandardCharsets.UTF_8));

  /** Freezes the player in place as a block; asking again releases it. */
  static boolean block(ServerPlayer p) {
    // A second request while standing as a block releases it, even when the body is dispersed.
    Kit k = kit(p);
    if (k.block != null) {
      unblock(p, k);
      return true;
    }
    // The same gathered-body checks as choose(); taking block form dissolves the hammer and lets
    // go of any formed weapon first.
    if (SandForm.dispersed(p) || SandForm.looseShare(p) > 0 || !SandForm.mayBeLoose(p)) return false;
    SandPower.Power pw = SandPower.existing(p);
    if (pw != null && pw.hammer >= 0) SandHammer.dissolve(p, pw, true);
    if (k.weapon >= 0) letGo(p, k, true);
    // The position snaps to the centre of its block column; the small lift makes a y a hair below
    // a whole number, such as 63.995, floor to 64, while x 10.7 and z -3.2 become 10.5 and -3.5.
    Vec3 at = new Vec3(Math.floor(p.getX()) + 0.5, Math.floor(p.getY() + 0.01), Math.floor(p.getZ()) + 0.5);
    k.block = at;
    p.teleportTo(at.x, at.y, at.z);
    p.setDeltaMovement(Vec3.ZERO);
    AttributeInstance speed = p.getAttribute(Attributes.MOVEMENT_SPEED);
    // The fixed BLOCK_FREEZE id keeps the slowdown from stacking and lets unblock() remove it.
    if (speed != null && AttributeMods.get(speed, BLOCK_FREEZE) == null) {
      speed.addTransientModifier(AttributeMods.make(BLOCK_FREEZE, "visceral sand block", -1, AttributeMods.MULTIPLY_TOTAL));
    }
    p.refreshDimensions();
    VisceralNetwork.sendToTrackers(p, SandKitPacket.block(p.getId(), true));
    p.level().playSound(null, p.getX(), p.getY() + 0.5, p.getZ(), SoundEvents.SAND_PLACE, SoundSource.PLAYERS, 1, 0.8f);
    // Within 48 blocks every mob targeting the player loses its target and stops; onTarget() then
    // keeps them from taking the player again unless the player hurts them.
    for (Mob m : p.level().getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(48), other -> other.getTarget() == p)) {
      m.setTarget(null);
      m.getNavigation().stop();
    }
    return true;
  }

  static void unblock(ServerPlayer p, Kit k) {
    // Returns at once when not standing as a block, so a second call does nothing more.
    if (k.block == null) return;
    k.block = null;
    AttributeInstance speed = p.getAttribute(Attributes.MOVEMENT_SPEED);
    if (speed != null) AttributeMods.remove(speed, BLOCK_FREEZE);
    p.refreshDimensions();
    VisceralNetwork.sendToTrackers(p, SandKitPacket.block(p.getId(), false));
    p.level().playSound(null, p.getX(), p.getY() + 0.5, p.getZ(), SoundEvents.SAND_BREAK, SoundSource.PLAYERS, 1, 1);
  }

  /** Whether the entity is standing as a block. */
  public static boolean isBlock(Entity e) {
    if (e.level().isClientSide()) {
      // The client checks the set of ids it received; the server asks the kit.
      return !CLIENT_BLOCK.isEmpty() && CLIENT_BLOCK.contains(e.getId());
    }
    Kit k = existing(e);
    return k != null && k.block != null;
  }

  public static final Set<Integer> CLIENT_BLOCK = ConcurrentHashMap.newKeySet();

  // ------------------------------------------------------------------------- housekeeping

  @SubscribeEvent
  public static void onServerTick(TickEvent.ServerTickEvent event) {
    // The work runs once per tick, in the END phase.
    if (event.phase != TickEvent.Phase.END) {
      return;
    }
    LogOnce.guard("sand kit", () -> {
    // Pins are handled before the kit check because they do not depend on any kit.
    pins();
    if (KITS.isEmpty()) {
      return;
    }
    // walk a snapshot taken under the map's lock
    List<Map.Entry<Entity, Kit>> all;
    // Working on a copy lets upkeep() run, and change kits, without holding the map's lock.
    synchronized (KITS) { all = new ArrayList<>(KITS.entrySet()); }
    for (var e : all) {
      if (!(e.getKey() instanceof ServerPlayer p)) continue;
      upkeep(p, e.getValue());
    }
    });
  }

  private static void upkeep(ServerPlayer p, Kit k) {
    // the block, morph and weapon end once the player is no longer living sand
    boolean sand = MaterialForms.of(p) == MaterialForm.SAND && p.isAlive() && !p.isRemoved();
    if (k.block != null) {
      if (sand && !SandForm.dispersed(p)) {
        p.setDeltaMovement(Vec3.ZERO);
        // Drift of more than 0.1 blocks (0.01 squared) snaps the player back to the block spot,
        // and motion is zeroed each tick.
        if (p.position().distanceToSqr(k.block) > 0.01) p.teleportTo(k.block.x, k.block.y, k.block.z);
      } else {
        unblock(p, k);
      }
    }
    if (k.morph != null && !sand) {
      k.morph = null;
      p.refreshDimensions();
      VisceralNetwork.sendToTrackers(p, SandKitPacket.morph(p.getId(), ""));
    }
    // The same conditions choose() requires for forming; once any fails, the weapon is dissolved.
    if (k.weapon >= 0 && (!sand || SandForm.dispersed(p) || !SandForm.mayBeLoose(p))) letGo(p, k, true);
  }

  private static void pins() {
    if (PINNED.isEmpty()) return;
    // iterating the synchronized map needs its lock
    synchronized (PINNED) {
      Iterator<Map.Entry<LivingEntity, Long>> it = PINNED.entrySet().iterator();
      while (it.hasNext()) {
        var e = it.next();
        LivingEntity l = e.getKey();
        // Dead, removed or expired entries are dropped with their speed modifier, through the
        // iterator so the map stays consistent during the loop.
        if (!l.isAlive() || l.isRemoved() || !SandKitRules.pinned(e.getValue(), l.level().getGameTime())) {
          AttributeInstance speed = l.getAttribute(Attributes.MOVEMENT_SPEED);
          if (speed != null) AttributeMods.remove(speed, PIN);
          it.remove();
          continue;
        }
        // no sideways or upward motion; falling still goes on
        Vec3 v = l.getDeltaMovement();
        l.setDeltaMovement(0, Math.min(0, v.y), 0);
        // hurtMarked flags the changed velocity so it is sent to clients.
        l.hurtMarked = true;
        if (l instanceof Mob m) m.getNavigation().stop();
      }
    }
  }

  @SubscribeEvent
  public static void onStartTracking(PlayerEvent.StartTracking event) {
    // When a player starts seeing someone, that viewer alone is sent the current morph and block
    // state, so late viewers match the others.
    if (!(event.getEntity() instanceof ServerPlayer viewer) || KITS.isEmpty()) return;
    Kit k = existing(event.getTarget());
    if (k == null) return;
    if (k.morph != null) VisceralNetwork.sendTo(viewer, SandKitPacket.morph(event.getTarget().getId(), k.morph.toString(), k.morphSize));
    if (k.block != null) VisceralNetwork.sendTo(viewer, SandKitPacket.block(event.getTarget().getId(), true));
  }

  @SubscribeEvent
  public static void onDeath(LivingDeathEvent event) {
    if (event.getEntity().level().isClientSide()) return;
    // The kit is removed first so nothing of it outlives the death; a non-player entity's kit is
    // simply discarded.
    Kit k = KITS.remove(event.getEntity());
    if (k == null || !(event.getEntity() instanceof ServerPlayer p)) return;
    removeAll(p);  // no made-from-yourself weapon outlives its maker
    // Only the packet is sent for the morph since the kit is gone; the block goes through
    // unblock() so its speed modifier is removed too.
    if (k.morph != null) VisceralNetwork.sendToTrackers(p, SandKitPacket.morph(p.getId(), ""));
    if (k.block != null) unblock(p, k);
  }

  @SubscribeEvent
  public static void onClone(PlayerEvent.Clone event) {
    // Only clones that do not come from death carry the kit to the new player entity; after a
    // death onDeath() has already discarded it.
    if (!event.isWasDeath()) EntityKeys.move(KITS, event.getOriginal(), event.getEntity());
  }

  @SubscribeEvent
  public static void onStopping(ServerStoppingEvent event) {
    // All kit and pin state is dropped, then Quicksand.restoreAll runs on every level.
    KITS.clear();
    PINNED.clear();
      for (ServerLevel level : event.getServer().getAllLevels()) Quicksand.restoreAll(level);
  }

  // ----------------------------------------------------------------------------------------

  /**
   * The first block at or below {@code at}, within {@code depth}, that has collision
   * and open space above it; null if there is none.
   */
  @Nullable
  static BlockPos ground(Level level, BlockPos at, int depth) {
    // Depth is inclusive: depth 2 checks at, one below and two below, returning the first solid
    // block whose block above has no collision.
    for (int d = 0; d <= depth; d++) {
      BlockPos q = at.below(d);
      if (!level.getBlockState(q).getCollisionShape(level, q).isEmpty()
          && level.getBlockState(q.above()).getCollisionShape(level, q.above()).isEmpty()) return q;
    }
    return null;
  }
}
