/*
 * Clears blood on request. byPlayer applies a per-player cooldown, decides whether the player may
 * clear everywhere, clears shared bodies, then either walks every level through all and level or
 * only the player through own. Both paths funnel into entity and stack, which add their counts
 * into a two-slot array of coats and stacks. A full clear also empties in-flight drops and falling
 * blood and stamps the time on BloodCleared.
 */
package dev.tomer.visceral.blood;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.combat.WeaponBlood;
import dev.tomer.visceral.loot.LootBag;
import dev.tomer.visceral.net.NetGuard;
import dev.tomer.visceral.platform.ItemData;
import dev.tomer.visceral.remains.Remains;
import dev.tomer.visceral.sync.BodyRecord;
import dev.tomer.visceral.sync.SharedBodies;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Clears blood: skin coats on living entities, stains on item stacks in inventories,
 * world items, loot bags and shared bodies, the blood pools, and in-flight drops.
 * A full clear is noted on a small saved record.
 */
public final class BloodClear {
    /**
     * coats counts skin coats wiped; stacks counts item stacks that lost any blood.
     */
    public record Cleared(int coats, int stacks) {
        Cleared plus(Cleared o) { return new Cleared(coats + o.coats, stacks + o.stacks); }
    }

    /** Minimum time between two clears by the same player, in milliseconds. */
    static final long COOLDOWN_MS = 1_000L;

    /**
     * Wall-clock time of each player's last clear, by UUID; entries are only removed by the test
     * reset.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();

    private BloodClear() {}

    /** Clear on behalf of a player: everything when {@link NetGuard} trusts them, otherwise only
     * their own blood. Returns null while the player is inside the cooldown. */
    @Nullable public static Cleared byPlayer(ServerPlayer p) {
        long now = System.currentTimeMillis();
        Long last = LAST.get(p.getUUID());
        // A clock that went backwards does not block: with last 5000, now 5400 returns null, but
        // now 4000 lets the clear run.
        if (last != null && now - last < COOLDOWN_MS && now >= last) return null;
        // The time is stored before any work, so a clear that fails still starts the cooldown.
        LAST.put(p.getUUID(), now);
        MinecraftServer server = p.getServer();
        // Without a server there is no level list, so only the player's own blood is cleared.
        boolean everywhere = server != null && NetGuard.trusted(p);
        LogOnce.guard("clearing bodies", () -> bodies(p, everywhere));
        return everywhere ? all(server) : own(p);
    }

    /** Clear shared bodies: the player's own, or all of them plus remains when everywhere.
     * @return the number of records cleared */
    public static int bodies(ServerPlayer p, boolean everywhere) {
        MinecraftServer server = p.getServer();
        if (server == null) return 0;
        if (everywhere) {
            return SharedBodies.clearEverywhere(server) + Remains.clearAll(server);
        }
        return SharedBodies.clearFor(p);
    }

    /** Clear blood in every level of the server. */
    public static Cleared all(MinecraftServer server) {
        Cleared total = new Cleared(0, 0);
        // Sums the per-level counts; pools are dropped per level but not counted.
        for (ServerLevel level : server.getAllLevels()) total = total.plus(level(level));
        DropFlight.clearAll();
        FallingBlood.clearAll();
        // Note the moment of the clear.
        LogOnce.guard("noting blood cleared", () -> BloodCleared.mark(server));
        return total;
    }

    /** Clear blood in one level: every entity, the gear of every shared body here, and the pools. */
    public static Cleared level(ServerLevel level) {
        // Index 0 counts coats and index 1 stacks; an array lets entity add into the caller's
        // totals.
        int[] n = new int[2];
        for (Entity e : level.getAllEntities()) entity(e, n);
        // Gear held on shared body records in this level is cleaned in place and counted as
        // stacks.
        for (BodyRecord r : SharedBodies.recordsIn(level))
            for (ItemStack g : r.gear) n[1] += stack(g) ? 1 : 0;
        BloodPools.clear(level);
        return new Cleared(n[0], n[1]);
    }

    /** Clear the blood of a single player. */
    public static Cleared own(ServerPlayer p) {
        int[] n = new int[2];
        entity(p, n);
        return new Cleared(n[0], n[1]);
    }

    static void entity(Entity e, int[] n) {
        // Every living entity has its equipment slots cleaned; players also have every inventory
        // slot and the stack held on the cursor cleaned.
        if (e instanceof LivingEntity living) {
            n[0] += SkinBlood.wipe(living) ? 1 : 0;
            for (EquipmentSlot slot : EquipmentSlot.values())
                n[1] += stack(living.getItemBySlot(slot)) ? 1 : 0;
            if (living instanceof Player player) {
                Inventory inventory = player.getInventory();
                for (int i = 0; i < inventory.getContainerSize(); i++)
                    n[1] += stack(inventory.getItem(i)) ? 1 : 0;
                n[1] += stack(player.containerMenu.getCarried()) ? 1 : 0;
                // Marks the inventory changed after edits made directly on its stacks.
                inventory.setChanged();
            }
        } else if (e instanceof ItemEntity item) {
            // Cleans a copy and sets it back only when something was removed, so the item entity
            // receives a new stack through setItem.
            ItemStack copy = item.getItem().copy();
            if (stack(copy)) { item.setItem(copy); n[1]++; }
        } else if (e instanceof LootBag bag) {
            Container c = bag.contents();
            for (int i = 0; i < c.getContainerSize(); i++)
                n[1] += stack(c.getItem(i)) ? 1 : 0;
        }
    }

    /** Strip weapon blood and armour or barding stains from one stack.
     * @return true if something was removed, false otherwise
     */
    public static boolean stack(ItemStack stack) {
        // Stacks without item data carry no blood, so they return false untouched.
        if (stack == null || stack.isEmpty() || ItemData.read(stack) == null) return false;
        boolean any = false;

        if (WeaponBlood.marked(stack)) {
            WeaponBlood.clear(stack);
            any = true;
        }
        CompoundTag read = ItemData.read(stack);
        boolean stained = false;
        // A read-only pass comes first, so update runs only when at least one armour or barding
        // compound has a non-empty stains list.
        for (String key : new String[] { "VisceralArmor", "VisceralBarding" })
            if (read != null && read.contains(key, Tag.TAG_COMPOUND)
                    && !read.getCompound(key).getList("stains", Tag.TAG_COMPOUND).isEmpty())
                stained = true;
        if (stained) {
            ItemData.update(stack, tag -> {
                for (String key : new String[] { "VisceralArmor", "VisceralBarding" }) {
                    if (tag.contains(key, Tag.TAG_COMPOUND)) {
                        CompoundTag cells = tag.getCompound(key);
                        // Only the stains list is replaced by an empty one; the other keys of the
                        // compound stay.
                        if (!cells.getList("stains", Tag.TAG_COMPOUND).isEmpty())
                            cells.put("stains", new ListTag());
                    }
                }
            });
            any = true;
        }
        return any;
    }

    /** Forget all cooldowns; tests only. */
    public static void resetCooldownForTests() { LAST.clear(); }

}
