/*
 * The mark is an immutable record of a reanimated body's data with its NBT round trip. `toTag`
 * writes it under field keys and `fromTag` reads it back with defaults for missing keys. `on` and
 * `of` test and read it from an entity's persistent data under `TAG`.
 */
package dev.tomer.visceral.chem;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * The persisted mark of a reanimated mob, stored under {@link #TAG} in its persistent data. The
 * body-facing verbs go through {@link Reanimated}; this record owns the NBT shape:
 *
 * <ul>
 *   <li>{@link #since} — a time stamp;</li>
 *   <li>{@link #was} — what the body was;</li>
 *   <li>{@link #by} — who made it, if known, else null;</li>
 *   <li>{@link #player} — a player name, empty if none;</li>
 *   <li>{@link #infection} — infection data carried along.</li>
 * </ul>
 */
public record ReanimatedMark(
      long since,
      String was,
      @Nullable UUID by,
      String player,
      CompoundTag infection
) {
   public static final String TAG = "visceral_reanimated";

   /**
    * Turns null strings into empty ones and a null infection into an empty tag, so the other
    * methods never need null checks on those three fields.
    */
   public ReanimatedMark {
      was = was == null ? "" : was;
      player = player == null ? "" : player;
      infection = infection == null ? new CompoundTag() : infection;
   }

   public CompoundTag toTag() {
      CompoundTag t = new CompoundTag();
      t.putLong("Since", since);
      t.putString("Was", was);
      // `By` and `Player` are left out when absent; `fromTag` turns them back into null and an
      // empty string.
      if (by != null) t.putUUID("By", by);
      if (!player.isEmpty()) t.putString("Player", player);
      // Stores a copy, so later changes to the record's tag do not reach the written tag.
      t.put("Infection", infection.copy());
      return t;
   }

   public static ReanimatedMark fromTag(CompoundTag t) {
      // Missing `Since` and `Was` read as 0 and the empty string through the usual `CompoundTag`
      // getters.
      return new ReanimatedMark(
            t.getLong("Since"),
            t.getString("Was"),
            t.hasUUID("By") ? t.getUUID("By") : null,
            t.getString("Player"),
            t.contains("Infection", Tag.TAG_COMPOUND) ? t.getCompound("Infection").copy() : new CompoundTag()
      );
   }

   public static boolean on(CompoundTag data) {
      // The key must hold a compound; any other tag type under it does not count as a mark.
      return data.contains(TAG, Tag.TAG_COMPOUND);
   }

   @Nullable
   public static ReanimatedMark of(CompoundTag data) {
      return on(data) ? fromTag(data.getCompound(TAG)) : null;
   }
}
