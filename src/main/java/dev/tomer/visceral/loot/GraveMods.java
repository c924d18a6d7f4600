/*
 * Works out whether a known grave mod is loaded, caching the first lookup. A volatile override can
 * replace the answer, and pretend(null) restores it. The other methods are small decisions that
 * take grave-mod presence and loot-bag settings as flags. They settle who keeps a dead player's
 * things and whether a body keeps or wears gear. bodyGear applies them to a real entity.
 */
package dev.tomer.visceral.loot;

import dev.tomer.visceral.platform.ModList;

import java.util.Arrays;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Whether a grave mod is loaded, and how bodies and player items are handled
 * when one is.
 */
public final class GraveMods {

    /** Mod ids of known grave mods. */
    static final String[] IDS = {"gravestone", "corpse", "tombstone", "yigd",
        "graveyard", "corail_tombstone"};

    /**
     * Also listed in IDS, so it counts toward loaded().
     */
    public static final String CORPSE = "corpse";

    /**
     * Null until the first loaded() call, then fixed for the rest of the run.
     */
    private static Boolean loaded;

    /** Overrides the lookup; null restores it. */
    @Nullable
    private static volatile Boolean pretend;

    private GraveMods() {
    }

    public static boolean loaded() {
        // The override is read first, so it wins even after the cache is set; clearing it falls
        // back to the cached answer.
        Boolean p = pretend;
        if (p != null) return p;
        if (loaded == null) {
            var mods = ModList.get();
            // A null mod list counts as no grave mod, and that false is cached too.
            loaded = mods != null && any(mods::isLoaded);
        }
        return loaded;
    }

    /** Forces the answer of {@link #loaded}; null restores the real lookup. */
    public static void pretend(@Nullable Boolean present) {
        pretend = present;
    }

    /** Whether any known grave mod is loaded. */
    public static boolean any(Predicate<String> isLoaded) {
        // Stops at the first id the predicate accepts.
        for (var id : IDS) if (isLoaded.test(id)) return true;
        return false;
    }

    /** Players become ragdolls by default only without a grave mod. */
    public static boolean playerRagdollsByDefault(boolean graveMod) {
        return !graveMod;
    }

    /** Who keeps a dead player's things. */
    public enum Keeper {
        /** The body. */
        BODY,
        /** The grave mod. */
        GRAVE_MOD,
        /** Nobody: they are dropped. */
        DROPPED
    }

    /** A grave mod keeps a player's things; else the body with loot bags, else they drop. */
    public static Keeper playerThings(boolean graveMod, boolean lootBags) {
        // A grave mod takes priority over loot bags.
        if (graveMod) return Keeper.GRAVE_MOD;
        return lootBags ? Keeper.BODY : Keeper.DROPPED;
    }

    /** Bodies wear their gear, except player bodies while a grave mod is loaded. */
    public static boolean bodyWearsGear(boolean player, boolean graveMod) {
        // Only a player body with a grave mod loaded goes without gear.
        return !player || !graveMod;
    }

    /** Mob bodies keep their gear with mob loot bags, whatever the grave mod. */
    public static boolean mobBodyKeepsGear(boolean mobLootBags, boolean graveMod) {
        return mobLootBags;
    }

    /** The gear a dead body wears: the given gear, or all empty when it wears none. */
    public static ItemStack[] bodyGear(LivingEntity dead, ItemStack[] gear) {
        // Returns the very array passed in when gear is worn. Otherwise it returns a new array of
        // the same length filled with EMPTY.
        if (bodyWearsGear(dead instanceof Player, loaded())) return gear;
        var none = new ItemStack[gear.length];
        Arrays.fill(none, ItemStack.EMPTY);
        return none;
    }
}
