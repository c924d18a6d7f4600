/*
 * Thin pass-throughs from common code to vanilla entity, level and connection methods, so callers
 * share one place for these calls. Most return vanilla's result as it is, including the null that
 * a failed create, drop, convert or load gives.
 */
package dev.tomer.visceral.platform;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;

/** Entity verbs shared by common code. */
public final class Entities {

  private Entities() {}

  /** Sets the entity on fire for the given seconds. */
  public static void ignite(Entity entity, int seconds) {
    entity.igniteForSeconds(seconds);
  }

  /** Whether the damage was not dealt directly by its causing entity. */
  public static boolean indirect(DamageSource source) {
    // Vanilla counts a source as direct when its direct entity is its causing entity, so an arrow
    // shot by a skeleton is indirect here.
    return !source.isDirect();
  }

  /** A new entity of the type in the level, or null if it cannot be made. */
  @Nullable
  public static <T extends Entity> T create(EntityType<T> type, Level level) {
    return type.create(level);
  }

  public static void kill(Entity entity) {
    entity.kill();
  }

  /** An item stack spawned into the world at the entity, at a vertical offset. */
  @Nullable
  public static ItemEntity drop(Entity entity, ItemStack stack, float yOffset) {
    // Null when nothing was spawned, so callers must check before using the item entity.
    return entity.spawnAtLocation(stack, yOffset);
  }

  /** As {@link #drop}, with no offset. */
  @Nullable
  public static ItemEntity drop(Entity entity, ItemStack stack) {
    return drop(entity, stack, 0.0F);
  }

  public static boolean wantsToPickUp(Mob mob, ItemStack stack) {
    return mob.wantsToPickUp(stack);
  }

  /** The mob converted to another type, or null if the conversion did not happen. */
  @Nullable
  public static <T extends Mob> T convert(Mob mob, EntityType<T> type, boolean keepEquipment) {
    // Vanilla's result is cast without a check; null passes through when the conversion does not
    // take place.
    return (T) mob.convertTo(type, keepEquipment);
  }

  public static boolean hurt(Entity entity, DamageSource source, float amount) {
    // Returns vanilla's verdict on whether the damage was applied.
    return entity.hurt(source, amount);
  }

  public static boolean invulnerableTo(Entity entity, DamageSource source) {
    return entity.isInvulnerableTo(source);
  }

  /** The lowest build height of the level. */
  public static int minY(LevelHeightAccessor level) {
    return level.getMinBuildHeight();
  }

  /** The highest build height of the level. */
  public static int maxY(LevelHeightAccessor level) {
    return level.getMaxBuildHeight();
  }

  public static net.minecraft.world.level.GameRules gameRules(
      net.minecraft.server.level.ServerLevel level) {
    return level.getGameRules();
  }

  /**
   * Moves the player while keeping their view, by teleporting through the connection with
   * both rotations relative.
   */
  public static void teleportKeepView(ServerPlayer player, double x, double y, double z,
                                      float yaw, float pitch) {
    // With both rotations relative, yaw and pitch are offsets added to the current view, so
    // passing 0 and 0 keeps where the player is looking; x, y and z stay absolute.
    player.connection.teleport(x, y, z, yaw, pitch,
        java.util.EnumSet.of(RelativeMovement.X_ROT, RelativeMovement.Y_ROT));
  }

  /** The mob's melee attack on a target. */
  public static boolean hurtTarget(net.minecraft.world.entity.Mob mob, Entity target) {
    return mob.doHurtTarget(target);
  }

  /** An entity and its passengers loaded from saved data into the level, or null if it cannot be loaded. */
  @Nullable
  public static net.minecraft.world.entity.Entity load(CompoundTag saved, net.minecraft.world.level.Level level) {
    // The identity callback returns each loaded entity unchanged, so nothing is added to the level
    // here; placing the result is up to the caller.
    return net.minecraft.world.entity.EntityType.loadEntityRecursive(saved, level,
        entity -> entity);
  }
}
