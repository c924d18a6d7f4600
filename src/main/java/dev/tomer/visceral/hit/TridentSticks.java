/*
 * Keeps a thrown trident lodged in the living, non-player mob it wounds. afterHit runs on the
 * server after a strike and asks sticks whether the trident lodges. If it does, it appends the
 * item from ArrowPulls.gives to a list in the host's persistent data, records the trident id in
 * SHOWN and discards the entity. pulled removes one matching stored item when a trident is drawn
 * out. onDrops turns every stored item into a drop when the host dies and releases the tracked ids
 * through ArrowPulls.release, and onStopped empties SHOWN when the server stops.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.adapt.MobBlacklist;
import dev.tomer.visceral.combat.HardRicochet;
import dev.tomer.visceral.combat.WeaponBlood;
import dev.tomer.visceral.platform.Enchants;
import dev.tomer.visceral.platform.Stacks;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDropsEvent;
import dev.tomer.visceral.platform.event.server.ServerStoppedEvent;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

/**
 * A trident that wounds a living mob sticks in it: the thrown trident is discarded and
 * its item is kept in the host's persistent NBT under {@link #KEY} until it is pulled
 * out or the host dies and drops it.
 */
public final class TridentSticks {
    /**
     * Persistent-data key for a list of saved item compounds, one per lodged trident; the key is
     * deleted once the list empties or the host drops its tridents.
     */
    public static final String KEY = "visceral_stuck_tridents";
    /** Ids of tridents that stuck in a host and have not been pulled or released yet. */
    private static final Set<Integer> SHOWN = Collections.synchronizedSet(new LinkedHashSet<>());

    private TridentSticks() {
    }

    /**
     * A thrown trident has struck an entity. If it sticks (see {@link #sticks}), its item
     * is stored in the host and the trident itself is discarded.
     */
    public static void afterHit(ThrownTrident trident, EntityHitResult result) {
        // Client copies do nothing, and so do tridents that are already removed, so a discarded
        // trident is not stored a second time.
        if (trident.level().isClientSide() || trident.isRemoved()) return;
        if (!(result.getEntity() instanceof LivingEntity host)) return;
        if (!(trident.level() instanceof ServerLevel)) return;
        ItemStack item = WeaponBlood.tridentItem(trident);
        // item comes from WeaponBlood.tridentItem; sticks accepts a null or empty item and then
        // only skips the loyalty check.
        if (!sticks(host, trident, item)) return;
        // gives is taken before struck is called; an empty gives still marks the trident struck
        // and discards it, but stores nothing in the host.
        ItemStack gives = ArrowPulls.gives(trident);
        ArrowPulls.struck(trident, host);
        if (!gives.isEmpty()) {
            CompoundTag data = host.getPersistentData();
            // getList returns an empty list when the key is absent or holds another tag type, so
            // the first trident starts a new list; put writes it back so that new list is
            // attached.
            ListTag in = data.getList(KEY, Tag.TAG_COMPOUND);
            in.add(Stacks.save(gives));
            data.put(KEY, in);
        }
        // The id is kept so onDrops can release this projectile if the host dies before it is
        // pulled.
        SHOWN.add(trident.getId());
        // discarded only after the item is stored in the host
        trident.discard();
    }

    /** Whether the trident sticks in the host, without any side effects. */
    static boolean sticks(LivingEntity host, ThrownTrident trident, ItemStack item) {
        // Players never hold tridents, and a host that is dead or dying refuses, so a killing
        // throw does not lodge.
        if (host instanceof Player || !host.isAlive() || host.isDeadOrDying()) return false;
        if (MobBlacklist.listed(host)) return false;
        // a ricochet does not bury
        if (HardRicochet.hard(host)) return false;
        // loyalty returns - it does not stick.
        if (item != null && !item.isEmpty() && Enchants.level(item, Enchantments.LOYALTY) > 0) {
            return false;
        }
        // only when the host's last damage came from this very trident
        DamageSource last = host.getLastDamageSource();
        // Identity check: a trident that struck but dealt no damage, or whose damage was followed
        // by another source, does not stick.
        return last != null && last.getDirectEntity() == trident;
    }

    /**
     * A stuck trident was pulled out: the first stored item matching {@code gives} is
     * removed from the host.
     */
    public static void pulled(LivingEntity host, int projectileId, ItemStack gives) {
        // The id leaves SHOWN even when nothing is removed from the host, for example with an
        // empty gives or no stored list.
        SHOWN.remove(projectileId);
        CompoundTag data = host.getPersistentData();
        if (gives.isEmpty() || !data.contains(KEY, Tag.TAG_LIST)) return;
        ListTag in = data.getList(KEY, Tag.TAG_COMPOUND);
        for (int i = 0; i < in.size(); i++) {
            ItemStack kept = Stacks.load(in.getCompound(i));
            // isSameItem compares only the item, not count or tags, and the loop stops at the
            // first match, so with two tridents stuck one pull removes one entry.
            if (ItemStack.isSameItem(kept, gives)) {
                in.remove(i);
                break;
            }
        }
        // An emptied list deletes the key, so the contains checks here and in onDrops find nothing
        // afterwards.
        if (in.isEmpty()) data.remove(KEY);
        else data.put(KEY, in);
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // SHOWN is static, so without this, ids from a stopped server would carry over to the next
        // server started in the same process.
        SHOWN.clear();
    }

    /** How many tridents are stuck in {@code host}. */
    public static int keptIn(LivingEntity host) {
        // Reads without writing; a missing key counts as zero.
        return host.getPersistentData().getList(KEY, Tag.TAG_COMPOUND).size();
    }

    /** Dying: the stuck tridents come out with it. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDrops(LivingDropsEvent event) {
        LivingEntity host = event.getEntity();
        if (host.level().isClientSide()
                || !host.getPersistentData().contains(KEY, Tag.TAG_LIST)) return;
        LogOnce.guard("the tridents in a dead mob", () -> {
            ListTag in = host.getPersistentData().getList(KEY, Tag.TAG_COMPOUND);
            // The key is removed before the drops are built, so the host's data no longer holds
            // items that have become drops.
            host.getPersistentData().remove(KEY);
            for (int i = 0; i < in.size(); i++) {
                ItemStack stack = Stacks.load(in.getCompound(i));
                if (stack.isEmpty()) continue;
                // Each stored stack drops at half the host's height; entries that load empty are
                // skipped.
                ItemEntity drop = new ItemEntity(
                        host.level(), host.getX(), host.getY() + host.getBbHeight() * 0.5, host.getZ(), stack);
                drop.setDefaultPickUpDelay();
                event.getDrops().add(drop);
            }
            // release the stuck projectiles still tied to this host
            Level current = host.level();
            if (current instanceof ServerLevel level) {
                Integer[] ids;
                // Iterating a synchronized set is not covered by its lock, so the ids are copied
                // under it; the loop then runs on the copy, which also lets it remove from SHOWN.
                synchronized (SHOWN) {
                    ids = SHOWN.toArray(new Integer[0]);
                }
                for (int id : ids) {
                    // Every tracked id is offered to ArrowPulls.release with this host's id and
                    // position; only ids it reports as released leave SHOWN, so ids stuck in other
                    // hosts stay tracked.
                    if (ArrowPulls.release(level, id, host.getId(), host.position())) {
                        SHOWN.remove(id);
                    }
                }
            }
        });
    }
}
