/*
 * Quicksand pools are kept per level in a saved record, where each pool pairs its cells with the
 * block states they replaced and a game time at which it expires. `Pools` holds the pool list and
 * a packed-position-to-owner index, and `add` keeps the two in step. `onLevelTick` sweeps every
 * fifth tick and hands expired pools to `restore`, which puts back the original blocks, drops the
 * cells from the index and lifts living entities caught inside. `restoreAll` does the same for
 * every pool at once.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.block.VisceralBlocks;
import dev.tomer.visceral.platform.Saves;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TickEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;

/**
 * Quicksand pools: groups of cells turned into quicksand that go back to the blocks they replaced once
 * their time is up. The pools are remembered per level, so they are restored even across restarts; each
 * cell stores which block state it was.
 */
public final class Quicksand {
   /** The {@link Saves} record id. */
   static final String DATA = "visceral_quicksand";

   /** One active pool: who put it there, the game time it goes back ({@code until}), and every cell in
    * it paired with the block state it replaced. */
   public static final class Pool {
      UUID owner;
      /**
       * Compared against the level's game time; a pool expires on the first sweep where the time
       * is at or past this value, so it can last up to four ticks longer.
       */
      long until;
      /**
       * Parallel to `was`: index i of `at` is the cell, and index i of `was` is the state it had
       * before. Both lists must stay the same length.
       */
      final List<BlockPos> at = new ArrayList<>();
      final List<BlockState> was = new ArrayList<>();
   }

   /** The saved record (one per level). */
   static final class Pools extends SavedData {
      /**
       * Every pool goes in through `add` so that `owners` also covers its cells.
       */
      final List<Pool> pools = new ArrayList<>();
      /** The owner of each pooled cell, by packed position. */
      final Map<Long, UUID> owners = new HashMap<>();

      /**
       * Rebuilds the record from NBT, reading the block states through the level's block registry
       * lookup. Each pool goes through `add`, so the `owners` index is rebuilt from the saved
       * cells rather than saved on its own.
       */
      static Pools load(CompoundTag tag, ServerLevel level) {
         Pools result = new Pools();
         for (Tag t : tag.getList("pools", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            Pool pool = new Pool();
            pool.owner = c.hasUUID("owner") ? c.getUUID("owner") : new UUID(0, 0); // no saved owner → nil UUID
            pool.until = c.getLong("until");
            long[] at = c.getLongArray("at");
            ListTag was = c.getList("was", Tag.TAG_COMPOUND);
            // Stops at the shorter of the two saved lists; for example, 3 positions with 2 states
            // load as a 2-cell pool, and the extra position is dropped.
            for (int i = 0; i < at.length && i < was.size(); i++) {
               pool.at.add(BlockPos.of(at[i]));
               pool.was.add(NbtUtils.readBlockState(level.holderLookup(Registries.BLOCK), was.getCompound(i)));
            }
            result.add(pool);
         }
         return result;
      }

      /**
       * Later pools overwrite earlier owners for a shared cell, since the map holds one UUID per
       * packed position.
       */
      void add(Pool pool) {
         pools.add(pool);
         for (BlockPos q : pool.at) owners.put(q.asLong(), pool.owner);
      }

      @Override
      public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
         ListTag list = new ListTag();
         for (Pool pool : pools) {
            CompoundTag c = new CompoundTag();
            // `owners` is never written here; `load` rebuilds it from the pools' cells.
            c.putUUID("owner", pool.owner);
            c.putLong("until", pool.until);
            long[] at = new long[pool.at.size()];
            ListTag was = new ListTag();
            // Writes the positions as packed longs and the states as a list in the same order,
            // which is the pairing `load` relies on.
            for (int i = 0; i < at.length; i++) {
               at[i] = pool.at.get(i).asLong();
               was.add(NbtUtils.writeBlockState(pool.was.get(i)));
            }
            c.putLongArray("at", at);
            c.put("was", was);
            list.add(c);
         }
         tag.put("pools", list);
         return tag;
      }
   }

   private Quicksand() {}

   static Pools pools(ServerLevel level) {
      // Unlike the `find` calls in the tick and `restoreAll`, this passes `Pools::new` as a
      // factory, so callers such as `inPool` receive a record even when none was saved.
      return Saves.get(level.getDataStorage(), t -> Pools.load(t, level), Pools::new, DATA);
   }

   /** Whether the entity's material form is sand. */
   public static boolean madeBy(Level level, BlockPos pos, Entity e) {
      // The level and position are not read; the result depends only on the entity's material
      // form.
      return MaterialForms.of(e) == MaterialForm.SAND;
   }

   /** Is this cell part of a live quicksand pool. */
   public static boolean inPool(ServerLevel level, BlockPos pos) {
      // This is only a key lookup in the owners index, not a scan of the pools.
      return pools(level).owners.containsKey(pos.asLong());
   }

   @SubscribeEvent
   public static void onLevelTick(TickEvent.LevelTickEvent event) {
      // Runs once per tick, at the end phase only, and only on server levels.
      if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
      // For example, ticks at game time 100 and 105 sweep, and ticks 101 through 104 return here.
      if (level.getGameTime() % 5L != 0L) return; // sweep every quarter second, not every tick
      // A null result means no record is stored, and nothing is swept.
      Pools pools = Saves.find(level.getDataStorage(), t -> Pools.load(t, level), DATA);
      if (pools == null || pools.pools.isEmpty()) return;
      long now = level.getGameTime();
      // Restore and drop every pool whose time is up.
      LogOnce.guard("quicksand", () -> {
         Iterator<Pool> it = pools.pools.iterator();
         boolean any = false;
         while (it.hasNext()) {
            Pool pool = it.next();
            // Removing through the iterator drops the pool while the loop is still walking the
            // list.
            if (now >= pool.until) { restore(level, pools, pool); it.remove(); any = true; }
         }
         // Marks the record for saving only when at least one pool was removed.
         if (any) pools.setDirty();
      });
   }

   /** Restore every pool in this level now. */
   static void restoreAll(ServerLevel level) {
      Pools pools = Saves.find(level.getDataStorage(), t -> Pools.load(t, level), DATA);
      if (pools == null || pools.pools.isEmpty()) return;
      // Restores from a copy of the list, then clears the whole list in one step and marks the
      // record for saving.
      for (Pool pool : new ArrayList<>(pools.pools)) restore(level, pools, pool);
      pools.pools.clear();
      pools.owners.clear();
      pools.setDirty();
   }

   /** Turn a pool back into the blocks it replaced and lift the living entities caught in it. */
   static void restore(ServerLevel level, Pools pools, Pool pool) {
      // Grows one box over all cells, so a 2×1 pool at x=0 and x=1 gives a box spanning x 0 to 2.
      AABB box = null;
      for (BlockPos q : pool.at) {
         AABB b = new AABB(q);
         box = box == null ? b : box.minmax(b);
      }
      // Collects the entities before any block is changed, taking living entities within a 0.1
      // margin around the pool's box so that ones touching its faces count too. An empty pool
      // yields no entities.
      List<LivingEntity> sunk = box == null ? List.of() : level.getEntitiesOfClass(LivingEntity.class, box.inflate(0.1));
      BlockState sand = VisceralBlocks.QUICKSAND.get().defaultBlockState();
      // Put back the block that was there, but only where the quicksand still is.
      for (int i = 0; i < pool.at.size(); i++) {
         BlockPos q = pool.at.get(i);
         // A cell whose block is no longer quicksand keeps its current block. Flags send the
         // change to clients without neighbor updates.
         if (level.getBlockState(q).is(sand.getBlock())) level.setBlock(q, pool.was.get(i), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
         // The cell leaves the owners index whether or not its block was restored, unless another
         // pool still holds it.
         UUID still = heldBy(pools, pool, q);
         if (still == null) pools.owners.remove(q.asLong()); else pools.owners.put(q.asLong(), still);
      }
      // Stand the sunk on the ground found above them.
      for (LivingEntity e : sunk) {
         BlockPos at = e.blockPosition();
         // Searches for ground from three blocks above the entity's block position, passing 6 as
         // the search limit.
         BlockPos top = SandKit.ground(level, at.above(3), 6);
         // Only ever moves an entity up: with ground found at y=64 and the entity at y=63.4, it
         // goes to y=65.0, but an entity already at 65.2 stays put.
         if (top != null && top.getY() + 1 > e.getY()) e.teleportTo(e.getX(), top.getY() + 1.0, e.getZ());
      }
   }

   /** The owner of the latest other pool that still holds this cell, or null if none does. */
   private static UUID heldBy(Pools pools, Pool gone, BlockPos q) {
      UUID owner = null;
      for (Pool p : pools.pools) if (p != gone && p.at.contains(q)) owner = p.owner;
      return owner;
   }
}
