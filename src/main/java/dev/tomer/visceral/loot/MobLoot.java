/*
 * Gathers an eligible mob's gear and carried inventory into a loot bag entity left at its body.
 * The hooks must run in order around one death: beforeDeathLoot snapshots each slot and, when all
 * gear should drop, raises the drop chances. afterDeathLoot puts the chances back and records the
 * slots that emptied in GIVEN. gearDropped records the captured drops, minus Butchery's rolled
 * ones, in GEAR. onDrops consumes GEAR, fills the bag, edits the event's drop list and stores an
 * Open record, which takeLate uses to take items dropped later in the same game tick. All state is
 * in static synchronized maps keyed by entity.
 */
package dev.tomer.visceral.loot;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.Humans;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.dummy.TestDummy;
import dev.tomer.visceral.dummy.VisceralEntities;
import dev.tomer.visceral.mixin.MobAccessor;
import dev.tomer.visceral.platform.Enchants;
import dev.tomer.visceral.platform.event.entity.living.LivingDropsEvent;
import dev.tomer.visceral.sync.SharedBodies;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.InventoryCarrier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * When an eligible mob dies, its gear and carried inventory go into a {@link LootBag} left at the body instead of
 * dropping as loose items. Players, humans, test dummies and bosses are never eligible.
 *
 * <p>Items are copied into the bag, not moved, so if the bag can't be added to the world the mob still drops
 * its loot normally.
 */
public final class MobLoot {

    // The gear each dying mob dropped, as captured from its death drops (without Butchery's rolled items).
    private static final Map<LivingEntity, Set<ItemEntity>> GEAR = Collections.synchronizedMap(EntityKeys.weakMap());

    /** A death that was handled this tick: the bag it left (if any), the game tick, and what the mob wore. */
    private static final class Open {
        // Null when the mob carried nothing; takeLate creates the bag on the first late item.
        @Nullable LootBag bag;
        /**
         * Game time of the death; takeLate accepts late items only while the current game time
         * still equals it.
         */
        final long tick;
        /**
         * Passed to LootBag.setup both here and when takeLate creates the bag later, so a bag made
         * late gets the same worn items.
         */
        @Nullable final ItemStack[] worn;

        Open(@Nullable LootBag bag, long tick, @Nullable ItemStack[] worn) {
            this.bag = bag;
            this.tick = tick;
            this.worn = worn;
        }
    }

    /**
     * One record per death that onDrops got past its checks for, with or without a bag; bagOf
     * reads it and takeLate may fill in its bag.
     */
    private static final Map<Entity, Open> OPEN = Collections.synchronizedMap(EntityKeys.weakMap());

    private MobLoot() {
    }

    /** Main switch; false if the config can't be read. */
    public static boolean on() {
        // Any RuntimeException while reading the setting, including a failed cast, switches the
        // feature off instead of failing the caller.
        try { return (Boolean) VisceralConfig.setting((ForgeConfigSpec.ConfigValue) VisceralConfig.COMMON.mobLootBags); }
        catch (RuntimeException e) { return false; }
    }

    /** Whether ordinary loot-table drops go into the bag too, not just gear ({@code mobBodyLoot}). */
    static boolean ordinaryLoot() {
        // Unlike on(), nothing is caught here, so a failure propagates out of onDrops.
        return (Boolean) VisceralConfig.setting((ForgeConfigSpec.ConfigValue) VisceralConfig.COMMON.mobBodyLoot);
    }

    /** Whether {@code dead} is the kind of body that can leave a loot bag; does not read the config. */
    public static boolean eligible(LivingEntity dead) {
        // Cheap type checks come first; the config is not read here, so dropsAll and onDrops pair
        // this with on().
        return dead instanceof Mob
                && !(dead instanceof Player)
                && !Humans.isHuman(dead)
                && !(dead instanceof TestDummy)
                && !dead.getType().is(dev.tomer.visceral.platform.Tags.EntityTypes.BOSSES)
                && SharedBodies.leavesBody(dead)
                && !Butchery.overHopper(dead);
    }

    // RAISED: drop chances raised for the death roll, kept to restore them afterwards.
    // GIVEN: equipment that left the mob during the death roll, claimable by takeLate in the same tick.

    private static final Map<LivingEntity, Raised> RAISED = Collections.synchronizedMap(EntityKeys.weakMap());

    /**
     * An entry is written only by afterDeathLoot and read by takeLate, which honours it only while
     * its tick matches the current game time.
     */
    private static final Map<Entity, Given> GIVEN = Collections.synchronizedMap(EntityKeys.weakMap());

    /** Per slot: the original drop chance (NaN if untouched) and a copy of the item held before death. */
    private record Raised(float[] was, ItemStack[] before) {
    }

    /** Equipment stacks given out by a death and the tick it happened. Removal is by {@code matches}, not identity. */
    private static final class Given {
        final long tick;
        final List<ItemStack> stacks;

        Given(long tick, List<ItemStack> stacks) {
            this.tick = tick;
            this.stacks = stacks;
        }

        /** Removes one matching stack; {@code false} if none matched. */
        boolean take(ItemStack stack) {
            // Linear scan using ItemStack.matches, which compares item, count and data rather than
            // identity; removing only the first match means two equal stacks given out by one
            // death can each be claimed once.
            for (int i = 0; i < stacks.size(); i++) {
                if (ItemStack.matches(stacks.get(i), stack)) {
                    stacks.remove(i);
                    return true;
                }
            }
            return false;
        }
    }

    /** Server side, switched on, and an eligible body: all of its gear drops into the bag. */
    public static boolean dropsAll(LivingEntity dead) {
        // The client check comes first, so on() and eligible are evaluated only on the server.
        return !dead.level().isClientSide() && on() && eligible(dead);
    }

    /** Whether the worn {@code stack} in {@code slot} drops: always when {@link #dropsAll}, otherwise by the slot's drop chance. */
    public static boolean dropsWorn(Mob mob, net.minecraft.world.entity.EquipmentSlot slot, ItemStack stack) {
        // Empty and vanishing stacks never drop, even when dropsAll holds.
        if (stack.isEmpty() || Enchants.vanishes(stack)) {
            return false;
        }
        if (dropsAll(mob)) {
            return true;
        }
        float chance = ((MobAccessor) mob).visceral$dropChance(slot);
        // A chance above 1 drops without drawing a random number. Example: 0.085 drops when
        // nextFloat is below 0.085, and the 2.0 set by beforeDeathLoot always drops.
        return chance > 1.0F || mob.getRandom().nextFloat() < chance;
    }

    /** Before the death loot: remember what the mob held and, if all gear drops, raise its drop chances so every piece drops. */
    public static void beforeDeathLoot(LivingEntity dying) {
        if (!(dying instanceof Mob mob) || dying.level().isClientSide() || !eligible(mob)) {
            return;
        }
        boolean raise = dropsAll(mob);
        var slots = net.minecraft.world.entity.EquipmentSlot.values();
        float[] was = new float[slots.length];
        ItemStack[] before = new ItemStack[slots.length];
        boolean any = false;
        for (var slot : slots) {
            int i = slot.ordinal();
            // NaN marks slots whose chance was left alone, so afterDeathLoot restores only the
            // slots changed here.
            was[i] = Float.NaN;
            var s = mob.getItemBySlot(slot);
            // A copy, so the snapshot keeps what was worn even after the slot is emptied or the
            // stack is changed during the death roll.
            before[i] = s.isEmpty() ? ItemStack.EMPTY : s.copy();
            if (raise && !s.isEmpty() && !Enchants.vanishes(s)) {
                float chance = ((MobAccessor) mob).visceral$dropChance(slot);
                // Chances above 1 already always drop
                if (!(chance > 1.0F)) {
                    was[i] = chance;
                    // 2.0 is above 1, which dropsWorn and the check above treat as always
                    // dropping.
                    mob.setDropChance(slot, 2.0F);
                }
            }
            any |= !s.isEmpty();
        }
        // A mob with all slots empty gets no entry, so afterDeathLoot returns at once for it.
        if (any) {
            RAISED.put(mob, new Raised(was, before));
        }
    }

    /** After the death loot: restore the drop chances and record the equipment that left the mob's slots. */
    public static void afterDeathLoot(LivingEntity dying) {
        // Removed rather than read, so a snapshot is used for only one death roll.
        var r = RAISED.remove(dying);
        if (r == null || !(dying instanceof Mob mob)) {
            return;
        }
        List<ItemStack> given = new java.util.ArrayList<>();
        for (var slot : net.minecraft.world.entity.EquipmentSlot.values()) {
            int i = slot.ordinal();
            if (!Float.isNaN(r.was[i])) {
                mob.setDropChance(slot, r.was[i]);
            }
            // Held before, empty now: it was dropped
            if (!r.before[i].isEmpty() && mob.getItemBySlot(slot).isEmpty()) {
                // The pre-death copy is recorded, so takeLate later matches the stack as it was
                // worn.
                given.add(r.before[i]);
            }
        }
        if (!given.isEmpty()) {
            // Stamped with the current game time; takeLate ignores the entry once the tick has
            // passed.
            GIVEN.put(dying, new Given(dying.level().getGameTime(), given));
        }
    }

    /** Records {@code dying}'s captured drops as its gear, leaving out the items Butchery rolled ({@link Butchery#rolledOf}). */
    public static void gearDropped(LivingEntity dying) {
        if (dying.level().isClientSide() || !(dying instanceof Mob) || !on()) {
            return;
        }
        // captureDrops() is null when drops are not being captured; then there is nothing to
        // record.
        Collection<ItemEntity> captured = dying.captureDrops();
        if (captured == null || captured.isEmpty()) {
            return;
        }
        var rolled = dev.tomer.visceral.loot.Butchery.rolledOf(dying);
        // An identity set, so onDrops recognises exactly these ItemEntity objects among the
        // event's drops.
        Set<ItemEntity> gear = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (var drop : captured) {
            // When Butchery rolled nothing for this mob (null), every captured drop counts as
            // gear.
            if (rolled == null || !rolled.contains(drop)) {
                gear.add(drop);
            }
        }
        if (!gear.isEmpty()) {
            GEAR.put(dying, gear);
        }
    }

    /** Fills a loot bag with the mob's gear (and, with {@link #ordinaryLoot}, its other drops) plus its inventory,
     * and removes what the bag took from {@code event}. No-op unless switched on and {@code eligible}. */
    static void onDrops(Mob dead, LivingDropsEvent event, @Nullable ItemStack[] worn) {
        // GEAR is removed before the on/eligible check, so its entry never outlives this call,
        // even when the feature is off.
        var gear = GEAR.remove(dead);
        if (!on() || !eligible(dead)) {
            return;
        }
        var level = dead.level();
        // With doMobLoot off, neither the carried inventory nor a platform inventory is bagged,
        // but captured gear still is.
        boolean mobLoot = level.getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_DOMOBLOOT);
        // The inventory itself, not a copy; it is only cleared after the bag is placed.
        var carried = mobLoot && dead instanceof InventoryCarrier c ? c.getInventory() : null;
        boolean carries = (gear != null && !gear.isEmpty())
                || (carried != null && !carried.isEmpty())
                // A modded mob with an inventory only the platform knows about
                || (mobLoot && ownInventory(dead));
        // A record with no bag still opens the same-tick window for takeLate.
        if (!carries) {
            // No bag yet, but takeLate may still make one for items dropped later this tick.
            var open = new Open(null, dead.level().getGameTime(), worn);
            OPEN.put(dead, open);
            return;
        }
        // Items Butchery keeps stay out of the bag.
        boolean butcher = Butchery.on()
                && rolled(dead) != null
                && Butchery.keepsLoot(dead, event.getSource());
        // The butcher flag is true only when Butchery is on, rolled items exist and Butchery keeps
        // loot for this damage source; rolled is then used in the loop to leave those drops out.
        var rolled = Butchery.rolledOf(dead);
        boolean all = ordinaryLoot();
        // If the entity cannot be created, nothing changes and no Open is stored, so takeLate
        // ignores this death's later items.
        var bag = (LootBag) VisceralEntities.LOOT_BAG.get().create(level);
        if (bag == null) {
            return;
        }
        bag.setup(dead, dead.position(), worn);
        bag.setMobBody();

        var taken = new java.util.ArrayList<ItemEntity>();
        var leftovers = new java.util.ArrayList<ItemStack>();
        // Only copies go into the bag here; drop entities are left untouched until the bag is
        // placed, and leftovers keeps the same index as taken.
        for (var drop : event.getDrops()) {
            boolean isGear = gear != null && gear.contains(drop);
            boolean held = butcher && rolled.contains(drop);
            if (!drop.getItem().isEmpty() && !held && (isGear || all)) {
                taken.add(drop);
                // bag.add returns the part of the stack that did not fit, which is empty when it
                // all fit.
                leftovers.add(bag.add(drop.getItem().copy()));
            }
        }

        // The inventory is copied first so it stays intact if the bag cannot be placed.
        var carriedCopy = new java.util.ArrayList<ItemStack>();
        if (carried != null) {
            for (int i = 0; i < carried.getContainerSize(); i++) {
                if (!carried.getItem(i).isEmpty()) {
                    carriedCopy.add(carried.getItem(i).copy());
                }
            }
        }
        // What doesn't fit in the bag spills as ordinary drops
        var overflow = new java.util.ArrayList<ItemStack>();
        for (var stack : carriedCopy) {
            var left = bag.add(stack);
            if (!left.isEmpty()) {
                overflow.add(left);
            }
        }

        // Returning here leaves both the inventory and the event unchanged, so everything drops as
        // usual; no Open is stored either.
        if (!level.addFreshEntity(bag)) {
            return; // unplaceable: the drops stay as they were
        }
        if (carried != null) {
            // Overflow spawns half a block above the mob's feet and joins the event's drops, so it
            // drops like any other loot.
            carried.clearContent();
            for (var left : overflow) {
                event.getDrops().add(new ItemEntity(level, dead.getX(), dead.getY() + 0.5, dead.getZ(), left));
            }
        }
        // Remove what the bag took fully; shrink what it took partly
        for (int i = 0; i < taken.size(); i++) {
            var drop = taken.get(i);
            var left = leftovers.get(i);
            // Example: a drop of 16 arrows where the bag took 10 leaves 6, so the entity is shrunk
            // to 6; an empty remainder removes the entity from the drops.
            if (left.isEmpty()) {
                event.getDrops().remove(drop);
            } else {
                drop.setItem(left);
            }
        }
        // The bag is recorded with this tick so takeLate can add later items to it.
        OPEN.put(dead, new Open(bag, dead.level().getGameTime(), worn));
    }

    private static Set<ItemEntity> rolled(Mob dead) {
        return Butchery.rolledOf(dead);
    }

    // Whether the platform reports an inventory of the mob's own
    static boolean ownInventory(Mob mob) {
        // Delegates to the platform service; used only to decide whether a mob with nothing else
        // still gets a bag.
        return dev.tomer.visceral.platform.Platform.services().hasOwnInventory(mob);
    }

    /** Puts {@code stack}, dropped by a dead entity after its drops were handled, into that death's bag, in the same
     * game tick only. {@code true} if the stack was taken whole; otherwise {@code stack} is shrunk to what is left. */
    public static boolean takeLate(Entity entity, ItemStack stack) {
        // A non-null captureDrops() means this death's drops are still being collected for the
        // event, which onDrops handles instead.
        if (stack.isEmpty() || entity.level().isClientSide() || entity.isAlive()
                || !(entity instanceof LivingEntity living)
                || living.captureDrops() != null) { // drops are still being captured
            return false;
        }
        // Equipment this death already gave out
        var given = GIVEN.get(entity);
        // A stack matching equipment that afterDeathLoot recorded this tick counts as taken whole
        // without entering the bag; each recorded stack absorbs one such drop.
        if (given != null && given.tick == entity.level().getGameTime() && given.take(stack)) {
            return true;
        }
        var open = OPEN.get(entity);
        // The item is refused when there was no handled death, when the tick has moved on, or when
        // the bag entity is no longer alive.
        if (open == null || open.tick != entity.level().getGameTime()
                || open.bag != null && !open.bag.isAlive()) {
            return false; // no death this tick, or its bag is gone
        }
        if (open.bag == null) { // first late item: create the bag now
            var bag = (LootBag) VisceralEntities.LOOT_BAG.get().create(entity.level());
            if (bag == null) {
                return false;
            }
            bag.setup(entity, entity.position(), open.worn);
            bag.setMobBody();
            // A copy is added before placing the bag, so if placement fails the caller's stack is
            // untouched and drops loose.
            var left = bag.add(stack.copy());
            if (!entity.level().addFreshEntity(bag)) {
                return false; // unplaceable: the item drops loose
            }
            // Stored so later late items in this tick go into the same bag instead of making
            // another.
            open.bag = bag;
            // The caller's stack is shrunk to the remainder; for example, 5 left of 12 leaves a
            // stack of 5 and returns false.
            stack.setCount(left.getCount());
            return left.isEmpty();
        }
        var left = open.bag.add(stack.copy());
        if (left.isEmpty()) {
            // Emptied so the caller sees nothing left to drop.
            stack.setCount(0);
            return true;
        }
        stack.setCount(left.getCount()); // partly taken: only the rest drops
        return false;
    }

    /** The bag this death left, if any. Whether it is still alive is for the caller to check. */
    @Nullable
    public static LootBag bagOf(Entity dead) {
        // Null both when there is no record and when the record has no bag yet.
        var open = OPEN.get(dead);
        return open == null ? null : open.bag;
    }
}
