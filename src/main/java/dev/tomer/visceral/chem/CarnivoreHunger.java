/*
 * Turns what a carnivore eats into food-bar points and an overflow reserve, runs its per-tick
 * upkeep, and keeps its client informed. The pure math methods take plain numbers, clamp garbage,
 * and return results without touching any entity. The wiring methods read the reserve and sated
 * counters from the entity's PersistentData, apply that math, and write the results back through
 * setReserve and setSated. feed is the shared path for eats and ateFlesh, and tick counts the rest
 * down, refills the bar, shrinks starving grown bodies and hands the drain to the Stomach hooks.
 * lootStart, lootEnd and onDrops must run in that order for one death, so that drops rolled during
 * a carnivore's killing bite are stripped from the drop event by identity.
 */
package dev.tomer.visceral.chem;

import com.mojang.datafixers.util.Pair;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.net.CarnivoreHungerPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.Effects;
import dev.tomer.visceral.platform.Ids;
import dev.tomer.visceral.platform.Stacks;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDropsEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingEntityUseItemEvent;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The carnivore's appetite.
 *
 * <p>Raw meat feeds it well; cooked meat and other food are worth little and make it sick. Food
 * past the twenty-point bar is banked as a reserve that tops the bar back up, and eating while
 * full earns a sated rest that slows the drain. A grown body whose bar and reserve are empty
 * shrinks a notch instead of starving.
 */
public final class CarnivoreHunger {

    /** Key for the stored overflow, on the carnivore's PersistentData. */
    public static final String KEY_RESERVE = "visceral_carnivore_reserve";

    /**
     * Key for the sated rest, on the carnivore's PersistentData. A positive value counts down one
     * per tick and slows the drain while it lasts.
     */
    public static final String KEY_SATED = "visceral_carnivore_sated";

    /** The food bar's maximum. */
    public static final int BAR = 20;
    /** The overflow reserve tops out here. */
    public static final float RESERVE_MOST = 20f;
    /** Base drain at body factor 1. */
    public static final double DRAIN = 4.0;
    /** Extra share of the base drain for each unit of body factor above 1. */
    public static final double GROWN_DRAIN = 0.6;
    /** While sated, the drain is multiplied by this. */
    public static final double SATED_DRAIN = 0.5;

    /** Points a mouthful of raw meat is worth of each point it advertises. */
    public static final double RAW_SHARE = 0.2;
    /** Points a cooked mouthful is worth, of each advertised point. */
    public static final double COOKED_SHARE = 0.03;
    /**
     * Points a mouthful of any other food is worth, of each advertised point; the same cut as
     * cooked meat.
     */
    public static final double OTHER_SHARE = 0.03;

    /** Ticks of Hunger after eating anything but raw meat. */
    public static final int SICK_HUNGER_TICKS = 300;
    /**
     * Ticks of Nausea after eating anything but raw meat: five seconds at twenty ticks per second.
     */
    public static final int SICK_NAUSEA_TICKS = 5 * 20;

    /** Food points per cubic block of body eaten. */
    public static final double FLESH_PER_CUBIC_BLOCK = 27.0;
    /** Share of the flesh points a dead body yields. */
    public static final double DEAD_FLESH_SHARE = 0.5;
    /** Of each mouthful of regained flesh, this fraction becomes saturation. */
    public static final float FLESH_SATURATION = 0.4f;

    /** Sated ticks bought by eating while already full. */
    public static final int SATED_MOUTHFUL = 30 * 20;
    /** Sated ticks each point of overflow buys. */
    public static final int SATED_PER_POINT = 15 * 20;
    /** The most sated ticks that can be banked (5 min). */
    public static final int SATED_MOST = 5 * 60 * 20;

    /** Food points given back per point of stored growth shed when starving. */
    public static final double SHRINK_FOOD = 6.0;

    /** Food points growing costs per unit of body factor above 1. */
    public static final double GROW_COST = 4.0;

    /**
     * A holder of static members only, so it is never instantiated.
     */
    private CarnivoreHunger() {}

    /** What a food is to a carnivore. */
    public enum Kind { RAW_MEAT, COOKED_MEAT, OTHER }

    /** Hooks on the food data that let a carnivore take over its drain. */
    public interface Stomach {
        /**
         * A non-null eater marks the food data as a carnivore's, with this drain; tick and clear
         * pass null and 1 to give it back.
         */
        void visceral$carnivore(@Nullable Player eater, float drain);

        /**
         * tick reads this to tell whether the stomach is still handed over before giving it back.
         */
        @Nullable
        Player visceral$eater();

        float visceral$drain();

        void visceral$eating(@Nullable ItemStack stack);
    }

    // --- pure math (cross-platform) ------------------------------------------------------------

    /** How many points of each advertised point a food of {@code kind} is worth. */
    public static double share(Kind kind) {
        // The switch is exhaustive over Kind, so a new kind won't compile until it is given a
        // share.
        return switch (kind) {
            case RAW_MEAT -> RAW_SHARE;
            case COOKED_MEAT -> COOKED_SHARE;
            case OTHER -> OTHER_SHARE;
        };
    }

    /** Whether eating it sickens: everything but raw meat does. */
    public static boolean sickens(Kind kind) {
        return kind != Kind.RAW_MEAT;
    }

    /** The points a food buys after the cut. */
    public static double foodPoints(int nutrition, Kind kind) {
        // Negative nutrition counts as zero. For example, nutrition 8 gives 1.6 points as raw meat
        // and 0.24 as cooked meat.
        return Math.max(0, nutrition) * share(kind);
    }

    /**
     * The food points from eating a body of {@code volume} cubic blocks ({@link
     * #FLESH_PER_CUBIC_BLOCK} per block); a dead one yields only {@link #DEAD_FLESH_SHARE} of that.
     * Garbage in, none out.
     */
    public static double fleshPoints(double volume, boolean dead) {
        // NaN, infinities and negative volumes all become zero, so the result is never negative or
        // non-finite. For example, volume 2 of a dead body gives 2 * 27 * 0.5 = 27 points.
        double v = Double.isFinite(volume) ? Math.max(0.0, volume) : 0.0;
        return v * FLESH_PER_CUBIC_BLOCK * (dead ? DEAD_FLESH_SHARE : 1.0);
    }

    /** The result of {@link #fill}: the new bar, the new reserve, and the points neither could hold. */
    public record Fill(int food, float reserve, double over) {}

    /** Puts {@code points} into the bar first, then into the reserve; what is left is returned as over. */
    public static Fill fill(int food, float reserve, double points) {
        // All three inputs are clamped first, so a corrupt bar, reserve or point count can't push
        // values out of range.
        double p = Double.isFinite(points) ? Math.max(0.0, points) : 0.0;
        int f = Math.max(0, Math.min(BAR, food));
        float r = Float.isFinite(reserve) ? Math.max(0f, Math.min(RESERVE_MOST, reserve)) : 0f;
        // Only whole points go into the bar. The 1e-9 lets a sum such as 2.9999999999 count as 3.
        int toBar = (int) Math.min(BAR - f, Math.floor(p + 1e-9));
        double rest = Math.max(0.0, p - toBar);
        // The fraction and whatever the bar couldn't take go to the reserve, up to its room.
        // Example: food 18, reserve 19.5 and points 4.6 give toBar 2, rest 2.6, toReserve 0.5, so
        // the result is (20, 20, 2.1).
        double toReserve = Math.min(RESERVE_MOST - r, rest);
        return new Fill(f + toBar, (float) (r + toReserve), Math.max(0.0, rest - toReserve));
    }

    /** How many whole points to move from the reserve into the bar. */
    public static int topUp(int food, float reserve) {
        // Nothing moves while the reserve holds less than one whole point or the bar is already
        // full.
        if (reserve < 1f || food >= BAR) {
            return 0;
        }
        // Only whole points move, with the epsilon absorbing float error such as 2.9999998.
        // Example: food 17 and reserve 5.4 give min(3, 5) = 3.
        return (int) Math.min(BAR - Math.max(0, food), Math.floor(reserve + 1e-6));
    }

    /**
     * The drain at body {@code factor}: it climbs {@link #GROWN_DRAIN} per unit of factor above
     * 1.0 and is scaled by {@link #SATED_DRAIN} while sated.
     */
    public static double drain(double factor, boolean sated) {
        // A non-finite factor counts as 1, and a factor below 1 never lowers the drain under the
        // base. Example: factor 2.5 while sated gives 4 * 1.9 * 0.5 = 3.8.
        double above = Double.isFinite(factor) ? Math.max(0, factor - 1d) : 0;
        return DRAIN * (1 + GROWN_DRAIN * above) * (sated ? SATED_DRAIN : 1);
    }

    /**
     * The sated ticks after a meal: {@link #SATED_MOUTHFUL} for eating while already full, plus
     * {@link #SATED_PER_POINT} for each point of overflow. Capped at {@link #SATED_MOST} either way.
     */
    public static int sate(int sated, double over, boolean full) {
        int s = Math.max(0, sated);
        double o = Double.isFinite(over) ? Math.max(0, over) : 0;
        // A meal that neither overflowed nor was eaten while full earns nothing; the current rest
        // is only clamped.
        if (!full && o <= 1e-9) {
            return Math.min(SATED_MOST, s);
        }
        // The sum is taken in long and capped before narrowing, so a huge overflow can't wrap the
        // int. Example: sated 1000, over 2.1 and full give 600 + 630 more, so the result is 2230.
        long more = (full ? SATED_MOUTHFUL : 0) + Math.round(o * SATED_PER_POINT);
        return (int) Math.min(SATED_MOST, s + more);
    }

    /** Whether both the bar and the reserve are full. */
    public static boolean full(int food, float reserve) {
        // The reserve is a float, so it counts as full within 1e-3 of the cap.
        return food >= BAR && reserve >= RESERVE_MOST - 1e-3;
    }

    /** The stored growth after a starving shrink: one notch below the stored amount rounded up. */
    public static double shrunk(double stored) {
        // The negated comparison also sends NaN to zero, along with zero and negative values.
        if (!(stored > 0)) {
            return 0;
        }
        // Example: 2.3 stored becomes 2, and 2.0 stored becomes 1. The epsilon keeps a value that
        // is a hair above a whole number from counting as the next one.
        return Math.max(0, Math.ceil(stored - 1e-6) - 1);
    }

    /** Food points given back for shedding {@code shed} stored growth; at least one for any shed. */
    public static int shrinkFood(double shed) {
        // Example: shed 0.3 gives round(1.8) = 2, and shed 0.05 rounds to 0 but is raised to 1.
        // NaN sheds nothing and returns 0.
        return shed > 0 ? (int) Math.max(1, Math.round(shed * SHRINK_FOOD)) : 0;
    }

    // --- stored state --------------------------------------------------------------------------

    public static float reserve(Entity e) {
        CompoundTag d = e.getPersistentData();
        // A missing key reads as an empty reserve.
        float r = d.contains(KEY_RESERVE) ? d.getFloat(KEY_RESERVE) : 0f;
        // Whatever is stored is clamped to [0, RESERVE_MOST], and a non-finite value reads as 0.
        return Float.isFinite(r) ? Math.max(0f, Math.min(RESERVE_MOST, r)) : 0f;
    }

    public static int sated(Entity e) {
        // A missing key reads as 0 through getInt, and the result is clamped to [0, SATED_MOST].
        return Math.max(0, Math.min(SATED_MOST, e.getPersistentData().getInt(KEY_SATED)));
    }

    // --- used by other systems ------------------------------------------------------------------

    /** The food points growing to body {@code factor} costs; zero at or below 1 and for garbage. */
    public static double growCost(double factor) {
        // Example: factor 1.5 costs 2 points, and NaN or a factor at or below 1 costs nothing.
        return Double.isFinite(factor) ? GROW_COST * Math.max(0, factor - 1) : 0;
    }

    /**
     * Pay {@code points} out of it — the reserve first, then the bar — or not (false, all untouched)
     * when it can't cover the whole. Creative players and iron carnivores pay nothing.
     */
    public static boolean pay(ServerPlayer p, double points) {
        // Zero, negative and NaN amounts succeed without taking anything.
        if (!(points > 0) || p.getAbilities().instabuild || IronCarnivore.is(p)) {
            return true;
        }
        FoodData fd = p.getFoodData();
        float reserve = reserve(p);
        // The check counts the whole bar plus the reserve, and the epsilon keeps an exact match
        // from being refused for float error.
        if (fd.getFoodLevel() + reserve + 1e-6 < points) {
            return false; // can't afford it
        }
        // The reserve is drained first, and the rest is taken from the bar in whole points rounded
        // up. Example: bar 10, reserve 1.5 and a cost of 3.2 empty the reserve and take ceil(1.7)
        // = 2, leaving the bar at 8.
        float fromReserve = (float) Math.min(reserve, points);
        setReserve(p, reserve - fromReserve);
        int fromBar = (int) Math.ceil(points - fromReserve - 1e-6);
        if (fromBar > 0) {
            fd.setFoodLevel(Math.max(0, fd.getFoodLevel() - fromBar));
            // Saturation is cut down to the new bar, the same bound that feed keeps.
            fd.setSaturation(Math.min(fd.getSaturationLevel(), fd.getFoodLevel()));
        }
        sync(p, true); // a spend is always sent at once
        return true;
    }

    /** Stores the reserve in the entity's PersistentData: clear it at 0, keep it bounded. */
    private static void setReserve(Entity e, float r) {
        // A near-zero reserve removes the key instead of storing dust; reserve() then reads 0.
        if (r <= 1e-4) {
            e.getPersistentData().remove(KEY_RESERVE);
        } else {
            e.getPersistentData().putFloat(KEY_RESERVE, Math.min(RESERVE_MOST, r));
        }
    }

    /** Stores the sated rest in the entity's PersistentData: clear it at 0, cap it at the most. */
    private static void setSated(Entity e, int s) {
        // Zero or less removes the key, so an idle carnivore carries no sated entry.
        if (s <= 0) {
            e.getPersistentData().remove(KEY_SATED);
        } else {
            e.getPersistentData().putInt(KEY_SATED, Math.min(SATED_MOST, s));
        }
    }

    // --- classification ------------------------------------------------------------------------

    /**
     * Classifies a food: the vanilla raw meats and fish and the raw item tags are raw meat; meat
     * foods, the vanilla cooked fish and the cooked item tags are cooked meat; everything else,
     * including an empty or missing stack, is other.
     */
    public static Kind kindOf(@Nullable ItemStack stack) {
        // Null and empty stacks fall through to OTHER, so the callers can pass a missing stack.
        if (stack == null || stack.isEmpty()) {
            return Kind.OTHER;
        }
        Item i = stack.getItem();
        // The vanilla items are compared by identity before the tags are consulted; rotten flesh
        // and tropical fish count as raw.
        if (i == Items.BEEF || i == Items.PORKCHOP || i == Items.MUTTON || i == Items.CHICKEN
                || i == Items.RABBIT || i == Items.COD || i == Items.SALMON
                || i == Items.ROTTEN_FLESH || i == Items.TROPICAL_FISH
                || stack.is(Tags.RAW_MEATS) || stack.is(Tags.RAW_FISHES)) {
            return Kind.RAW_MEAT;
        }
        // Only a stack that has food properties and is judged meat by the Stacks helper takes the
        // cooked branch this way.
        FoodProperties f = Stacks.food(stack, null);
        if ((f != null && Stacks.meat(stack))
                || i == Items.COOKED_COD || i == Items.COOKED_SALMON
                || stack.is(Tags.COOKED_MEATS) || stack.is(Tags.COOKED_FISHES)) {
            return Kind.COOKED_MEAT;
        }
        return Kind.OTHER;
    }

    /** The forge item tags for raw and cooked meat and fish. */
    private static final class Tags {
        /**
         * The keys are built once, when the nested class is first used, under the forge namespace.
         */
        static final TagKey<Item> RAW_MEATS = forgeTag("raw_meats");
        static final TagKey<Item> RAW_FISHES = forgeTag("raw_fishes");
        static final TagKey<Item> COOKED_MEATS = forgeTag("cooked_meats");
        static final TagKey<Item> COOKED_FISHES = forgeTag("cooked_fishes");

        private static TagKey<Item> forgeTag(String path) {
            return ItemTags.create(Ids.of("forge", path));
        }
    }

    // --- wiring (loader hooks re-emit these) ----------------------------------------------------

    /**
     * A carnivore eats a vanilla food: it buys its points after the cut, and anything but raw meat
     * makes it sick. Returns whether the carnivore handled the food.
     */
    public static boolean eats(Player p, int nutrition, float saturationModifier, @Nullable ItemStack stack) {
        // On the client, or for a non-carnivore, it returns false and changes nothing, which tells
        // the caller the carnivore didn't handle the food.
        if (p.level().isClientSide() || !CarnivoreBite.carnivore(p)) {
            return false;
        }
        Kind kind = kindOf(stack);
        double points = foodPoints(nutrition, kind);
        // Saturation is figured from the points after the cut, not the advertised nutrition.
        // Example: raw nutrition 8 with a modifier of 0.3 gives 1.6 points and 0.96 saturation.
        feed(p, points, points * saturationModifier * 2); // vanilla's saturation formula
        // Food with no nutrition never sickens, even when it isn't raw meat.
        if (nutrition > 0 && sickens(kind)) {
            sicken(p);
        }
        return true;
    }

    /** Hunger and nausea for eating anything but raw meat. */
    static void sicken(Player p) {
        // Both effects have amplifier 0 and are ambient, so the harmful-effect sweep in onAte,
        // which spares ambient effects, leaves them alone.
        p.addEffect(new MobEffectInstance(MobEffects.HUNGER, SICK_HUNGER_TICKS, 0, true, false, true));
        p.addEffect(new MobEffectInstance(MobEffects.CONFUSION, SICK_NAUSEA_TICKS, 0, true, false, true));
    }

    /**
     * Raw meat eaten by a carnivore leaves none of the harmful effects the food lists: any such
     * non-ambient effect the player now has is removed.
     */
    @SubscribeEvent
    public static void onAte(LivingEntityUseItemEvent.Finish event) {
        // Only a server-side carnivore finishing raw meat is handled.
        if (!(event.getEntity() instanceof Player p) || p.level().isClientSide()
                || !CarnivoreBite.carnivore(p) || kindOf(event.getItem()) != Kind.RAW_MEAT) {
            return;
        }
        FoodProperties food = Stacks.food(event.getItem(), p);
        if (food == null) {
            return;
        }
        // The probability is carried along but never consulted. Any listed harmful effect the
        // player now has, and which isn't ambient, is removed, whatever gave it.
        for (FoodProperties.PossibleEffect pe : food.effects()) {
            Pair<MobEffectInstance, Float> e = Pair.of(pe.effect(), pe.probability());
            // A null entry in the food's effect list is skipped rather than looked up.
            MobEffectInstance had = e.getFirst() == null ? null : p.getEffect(e.getFirst().getEffect());
            if (had != null && !had.isAmbient()
                    && Effects.of(e.getFirst()).getCategory() == MobEffectCategory.HARMFUL) {
                p.removeEffect(had.getEffect());
            }
        }
    }

    // --- partial regeneration from a kill ------------------------------------------------------

    /** Feeds the player the {@link #fleshPoints flesh} of a body of {@code volume} cubic blocks. */
    public static void ateFlesh(ServerPlayer p, double volume, boolean dead) {
        double points = fleshPoints(volume, dead);
        // A body that yields no points skips feed entirely, so it causes no sync and no change to
        // the sated rest.
        if (points > 0) {
            // FLESH_SATURATION stands in for the food's modifier. Example: 27 points give 21.6
            // saturation, which feed then caps at the bar.
            feed(p, points, points * FLESH_SATURATION * 2); // vanilla's saturation formula
        }
    }

    /**
     * Fills the bar and then the reserve with {@code points}, adds saturation up to the bar, and
     * extends the sated rest by any overflow or by a meal eaten while full.
     */
    static void feed(Player p, double points, double saturation) {
        FoodData fd = p.getFoodData();
        float reserve = reserve(p);
        // Fullness is taken before filling, so the meal that fills the stomach doesn't itself
        // count as eaten while full.
        boolean wasFull = full(fd.getFoodLevel(), reserve);
        Fill f = fill(fd.getFoodLevel(), reserve, points);
        fd.setFoodLevel(f.food()); // bar first, the rest banked
        double sat = Double.isFinite(saturation) ? Math.max(0, saturation) : 0;
        // Saturation is capped at the new bar level, so it never exceeds the food level.
        fd.setSaturation((float) Math.min(f.food(), fd.getSaturationLevel() + sat));
        setReserve(p, f.reserve());
        // The rest grows from the points neither the bar nor the reserve could hold, and from
        // wasFull.
        setSated(p, sate(sated(p), f.over(), wasFull));
        if (p instanceof ServerPlayer sp) {
            // This sync isn't forced, so small changes wait until they pass the send thresholds.
            sync(sp, false);
        }
    }

    /**
     * Whether it would eat now: only a full reserve together with a full sated rest refuses. The
     * client reads the values the server sent.
     */
    public static boolean mayEat(Player p) {
        if (!CarnivoreBite.carnivore(p)) {
            return false;
        }
        // The client can't read the server's stored state, so it uses the values last passed to
        // told.
        float r = p.level().isClientSide() ? clientReserve : reserve(p);
        int s = p.level().isClientSide() ? clientSated : sated(p);
        // It refuses only when the reserve is full and the sated rest is at its cap.
        return r < RESERVE_MOST - 1e-3 || s < SATED_MOST;
    }

    // --- the level's tick -------------------------------------------------------------------

    /** The last reserve and sated values sent to each player. */
    private static final Map<Entity, float[]> SENT = Collections.synchronizedMap(EntityKeys.weakMap());
    /** The smallest reserve change worth sending. */
    private static final float SEND_ABOVE = 0.05f;
    /** The smallest sated change worth sending. */
    private static final float SEND_ABOVE_SAT = 100f;

    /**
     * Sends the reserve and sated rest to the player's client. With {@code now} it always sends;
     * otherwise only when the reserve moved by {@link #SEND_ABOVE}, the sated rest moved by
     * {@link #SEND_ABOVE_SAT}, or it started or ended.
     */
    static void sync(ServerPlayer p, boolean now) {
        float r = reserve(p);
        int s = sated(p);
        float[] last = SENT.get(p);
        // It sends on the first sync for a player, on a forced sync, on a reserve move of 0.05 or
        // more, when the rest starts or ends, or on a rest move of 100 ticks. Example: last sent
        // 550 and now 451 doesn't send, but 450 does.
        boolean changed = last == null || now
                || Math.abs(last[0] - r) >= SEND_ABOVE
                || (last[1] > 0) != (s > 0)
                || Math.abs(last[1] - s) >= SEND_ABOVE_SAT;
        if (!changed) {
            return;
        }
        // The record changes only when a packet is sent, so drift is measured from what the client
        // actually has.
        SENT.put(p, new float[] {r, s});
        VisceralNetwork.sendTo(p, new CarnivoreHungerPacket(r, s));
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the end phase of a server player's tick runs, so the upkeep happens once per tick
        // on the server.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer p) {
            tick(p);
        }
    }

    /**
     * Each tick: count the sated rest down, top the bar up from the reserve, shrink a grown body
     * whose bar and reserve are empty, and hand the drain to the stomach. A player that is no longer
     * a living carnivore gets its stomach back and its stored state cleared.
     */
    public static void tick(ServerPlayer p) {
        // When the food data lacks the Stomach hooks, the upkeep still runs but no drain is handed
        // over.
        Stomach st = p.getFoodData() instanceof Stomach s ? s : null;
        if (CarnivoreBite.carnivore(p) && p.isAlive()) {
            FoodData fd = p.getFoodData();
            int sated = sated(p);
            if (sated > 0) {
                // The value after counting down drives the drain below, so the tick that reaches
                // zero already drains at the full rate.
                sated--;
                setSated(p, sated);
            }
            float reserve = reserve(p);
            // The refill runs before the starvation check, so a reserve holding a whole point
            // refills the bar instead of letting the body shrink.
            int move = topUp(fd.getFoodLevel(), reserve);
            if (move > 0) {
                fd.setFoodLevel(fd.getFoodLevel() + move);
                reserve -= move;
                setReserve(p, reserve);
            }
            boolean iron = IronCarnivore.is(p);
            // Only a grown body has anything to shrink from; never for the iron carnivore.
            if (!iron && fd.getFoodLevel() <= 0 && reserve < 1f && CarnivoreGrowth.big(p)
                    && CarnivoreGrowth.stored(p) > 0) {
                // Never for an invulnerable player.
                if (!p.getAbilities().invulnerable) {
                    // It runs only with an empty bar and less than one point of reserve, for a
                    // grown body that has stored growth.
                    starveGrown(p);
                }
            }
            double factor = CarnivoreGrowth.factor(p);
            if (st != null) {
                // The iron carnivore is handed a drain of zero. Everyone else gets the drain for
                // their body factor, halved while sated.
                st.visceral$carnivore(p, iron ? 0f : (float) drain(factor, sated > 0));
            }
            // This runs every tick but sends only past the thresholds in sync.
            sync(p, false);
        } else {
            // No longer a carnivore: hand the stomach back to vanilla and forget the stored state.
            if (st != null && st.visceral$eater() != null) {
                // The stomach is given back only while it is still handed over, so a player who
                // was never a carnivore isn't touched.
                st.visceral$carnivore(null, 1f);
            }
            // It clears only when something is stored or was sent, so a non-carnivore isn't sent a
            // packet every tick.
            if (p.getPersistentData().contains(KEY_RESERVE)
                    || p.getPersistentData().contains(KEY_SATED)
                    || SENT.containsKey(p)) {
                clear(p);
            }
        }
    }

    /**
     * Shrinks a starving grown body a notch ({@link #shrunk}), gives back food for the growth shed
     * ({@link #shrinkFood}) and tells the player the new body factor.
     */
    static void starveGrown(ServerPlayer p) {
        double was = CarnivoreGrowth.stored(p);
        // Example: 2.3 stored becomes 2, so round(0.3 * 6) = 2 food points are given back.
        double now = shrunk(was);
        CarnivoreGrowth.burn(p, now);
        int back = shrinkFood(was - now);
        // The refund never pushes the bar past twenty.
        p.getFoodData().setFoodLevel(Math.min(BAR, p.getFoodData().getFoodLevel() + back));
        // The factor is formatted with Locale.ROOT, so the message always uses a dot and two
        // decimals.
        p.displayClientMessage(Component.translatable("visceral.form.carnivore.starving_shrink",
                String.format(Locale.ROOT, "%.2f",
                        CarnivoreGrowth.factor(CarnivoreGrowth.stored(p), CarnivoreGrowth.big(p),
                                CarnivoreGrowth.most(p)))), true);
    }

    /**
     * Forgets the reserve and the sated rest, hands the stomach back to vanilla, and tells a server
     * player's client the values are gone.
     */
    public static void clear(Entity e) {
        e.getPersistentData().remove(KEY_RESERVE);
        e.getPersistentData().remove(KEY_SATED);
        // The stomach is given back on both sides, not only on the server.
        if (e instanceof Player p && p.getFoodData() instanceof Stomach st) {
            st.visceral$carnivore(null, 1f);
        }
        // Only a server player has a send record to drop and a client to tell.
        if (e instanceof ServerPlayer p && !p.level().isClientSide()) {
            SENT.remove(p);
            // A zero packet tells the client the reserve and the rest are gone.
            VisceralNetwork.sendTo(p, new CarnivoreHungerPacket(0f, 0));
        }
    }

    // --- drops eaten by a carnivore's bite ------------------------------------------------------

    /** How many drops have been removed because a carnivore's bite ate them. */
    private static int eatenDrops;

    public static int eatenDrops() {
        // It counts only drops that onDrops actually removed.
        return eatenDrops;
    }

    /** Whether the damage is a bite by a carnivore. */
    public static boolean eatenBy(@Nullable DamageSource source) {
        // The bite's attacking entity must itself be a carnivore; a bite with no entity never
        // counts.
        return source != null && source.is(CarnivoreBite.BITE) && source.getEntity() != null
                && CarnivoreBite.carnivore(source.getEntity());
    }

    /** How many drops the dying entity had captured when its loot began to roll. */
    private static final Map<Entity, Integer> LOOT_START = Collections.synchronizedMap(EntityKeys.weakMap());
    /** Drops captured during the loot roll, to be removed from the dying entity's drops by identity. */
    private static final Map<Entity, Set<ItemEntity>> EATEN = Collections.synchronizedMap(EntityKeys.weakMap());

    /** Before the loot rolls for an entity a carnivore bit to death: remember how many drops it had. */
    public static void lootStart(LivingEntity dying, DamageSource source) {
        if (dying.level().isClientSide()) {
            return;
        }
        if (!eatenBy(source)) {
            return;
        }
        // When drops aren't being captured the collection is null, so nothing is recorded and
        // lootEnd finds no start.
        Collection<ItemEntity> captured = dying.captureDrops();
        if (captured != null) {
            LOOT_START.put(dying, captured.size());
        }
    }

    /** After the loot rolled: every drop captured since {@link #lootStart} counts as eaten. */
    public static void lootEnd(LivingEntity dying) {
        // The record is removed as it is read, so it is used once; the isEmpty check skips the
        // lookup when no kill is pending.
        Integer start = LOOT_START.isEmpty() ? null : LOOT_START.remove(dying);
        Collection<ItemEntity> captured = start == null ? null : dying.captureDrops();
        // With no start, no capture, or no new drops, nothing is marked eaten.
        if (captured == null || captured.size() <= start) {
            return;
        }
        // The set compares by identity, so only the very drop entities rolled here are removed,
        // never look-alike stacks.
        Set<ItemEntity> eaten = Collections.newSetFromMap(new IdentityHashMap<>());
        int i = 0;
        // This relies on the captured collection keeping its order. Example: two drops before the
        // roll and five after mark the last three as eaten.
        for (ItemEntity drop : captured) {
            if (i++ >= start) {
                eaten.add(drop);
            }
        }
        EATEN.put(dying, eaten);
    }

    /** Removes the eaten drops from what the dying entity drops. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDrops(LivingDropsEvent event) {
        // This fast path skips the lookup when no kill marked any drops.
        if (EATEN.isEmpty()) {
            return;
        }
        // The entry is removed even when it goes unused, so it can't linger until another death.
        Set<ItemEntity> eaten = EATEN.remove(event.getEntity());
        if (eaten == null || event.getEntity().level().isClientSide()) {
            return;
        }
        int before = event.getDrops().size();
        event.getDrops().removeIf(eaten::contains);
        // The count goes up by the number actually removed, not by the size of the marked set.
        eatenDrops += before - event.getDrops().size();
    }

    // --- HUD wire state --------------------------------------------------------------------------

    private static volatile float clientReserve;
    private static volatile int clientSated;

    /** Stores the values the server sent, for the client. */
    public static void told(float reserve, int sated) {
        // The values are clamped as they are on the server, so a bad packet can't push the
        // client's view out of range.
        clientReserve = Float.isFinite(reserve) ? Math.max(0f, Math.min(RESERVE_MOST, reserve)) : 0f;
        clientSated = Math.max(0, Math.min(SATED_MOST, sated));
    }

    public static float clientReserve() {
        return clientReserve;
    }

    public static int clientSated() {
        return clientSated;
    }
}
