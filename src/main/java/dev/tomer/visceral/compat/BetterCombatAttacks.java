/*
 * Reads the Better Combat attack a player or mob is in the middle of, entirely through reflection,
 * and turns it into a BcAttack plus the item swinging it. current() finds the player's attack
 * hand, either from a getter on the player or from PlayerAttackHelper given the combo count, and
 * hands it to read(), which pulls each field by method name. attributes() asks WeaponRegistry
 * about a stack and feeds swings() and category(). Every entry point shares the static off flag,
 * and the Method lookups are cached in static fields after their first success.
 */
package dev.tomer.visceral.compat;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.hit.BcAttack;
import dev.tomer.visceral.platform.ModList;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Reads Better Combat's current attack reflectively, and optionally. The reflection is cached;
 * if any step of it changes shape, Visceral stops asking Better Combat and goes back to cutting
 * the vanilla arc.
 */
public final class BetterCombatAttacks {

    /**
     * The attack a player is mid-way through, alongside the item making it.
     */
    public record Current(BcAttack attack, ItemStack item) {}

    /**
     * Null until loaded() first runs; after that it holds the answer for good.
     */
    @Nullable private static Boolean loaded;
    /**
     * Set when any reflective step fails in a way that points to a changed Better Combat shape. It
     * is never cleared, so from then on every reader returns null.
     */
    private static volatile boolean off;
    /**
     * Looked up on first need, then reused for every later call.
     */
    @Nullable private static Method helperCurrent;
    @Nullable private static Method getAttributes;

    private BetterCombatAttacks() {}

    public static boolean loaded() {
        Boolean l = loaded;
        if (l == null) {
            ModList mods = ModList.get();
            // A missing ModList counts as not loaded, and that false is cached like any other
            // answer.
            l = mods != null && mods.isLoaded("bettercombat");
            loaded = l;
        }
        return l;
    }

    @Nullable
    public static Current current(Player player) {
        // Once off, or without Better Combat, no reflection is attempted at all.
        if (off || !loaded()) return null;
        try {
            Object hand = null;
            // A player class that has its own getCurrentAttack is asked directly, and the helper
            // path is skipped.
            Method own = Reflect.method(player.getClass(), "getCurrentAttack");
            if (own != null) {
                hand = own.invoke(player);
            } else {
                // no getter on the player: read the combo count and ask PlayerAttackHelper
                Method count = Reflect.method(player.getClass(), "getComboCount");
                if (count != null) {
                    if (helperCurrent == null) {
                        helperCurrent = Class.forName("net.bettercombat.logic.PlayerAttackHelper")
                                .getMethod("getCurrentAttack", Player.class, int.class);
                    }
                    // The combo count goes in as the int argument. If it is not an Integer, invoke
                    // throws IllegalArgumentException, and the RuntimeException branch below turns
                    // reading off.
                    hand = helperCurrent.invoke(null, player, count.invoke(player));
                }
            }
            // A null hand means no attack is in progress, which is not an error and does not log.
            return hand == null ? null : read(hand);
        } catch (InvocationTargetException e) {
            // the read itself failed — this swing's, not the mod's; the cut just stays on the plain arc
            LogOnce.warn("Better Combat attack reading (this swing only; it stays on)", e);
            return null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // A missing class or method, an access failure or a linkage error means the mod's
            // shape changed, so reading stops for the rest of the session.
            off = true;
            LogOnce.warn("Better Combat attack reading (now off; its swings cut along the vanilla arc)", e);
            return null;
        }
    }

    /** The reading, split out so it can be handed any attack hand. */
    @Nullable
    public static Current read(@Nullable Object attackHand) {
        // Shares the off flag with current(), so a hand passed in from elsewhere is also refused
        // once reading is off.
        if (off || attackHand == null) return null;
        try {
            // Each field is fetched by invoking the no-argument method of that name on the runtime
            // class. Without an attack there is nothing to describe.
            Object attack = call(attackHand, "attack");
            if (attack == null) return null;
            // Only an actual Boolean.TRUE counts as the off hand; null or any other value reads as
            // the main hand.
            boolean offHand = Boolean.TRUE.equals(call(attackHand, "isOffHand"));
            Object item = call(attackHand, "itemStack");
            Object attributes = call(attackHand, "attributes");
            Object animation = call(attack, "animation");
            Object hitbox = call(attack, "hitbox");
            // number() turns a missing, non-numeric, NaN or infinite value into 0, so an angle of
            // Double.NaN becomes 0.
            double angle = number(call(attack, "angle"));
            // Without attributes the range is 0 rather than a failure.
            double range = attributes == null ? 0 : number(call(attributes, "attackRange"));
            Object combo = call(attackHand, "combo");
            // The combo position is truncated to int, so a current of 2.7 gives index 2, and a
            // missing combo gives 0.
            int index = combo == null ? 0 : (int) number(call(combo, "current"));
            // Animation and hitbox are kept only as their toString names, or null.
            return new Current(new BcAttack(offHand, animation == null ? null : animation.toString(),
                    hitbox == null ? null : hitbox.toString(), angle, range, index),
                    item instanceof ItemStack s ? s : ItemStack.EMPTY);
        } catch (RuntimeException | LinkageError e) {
            off = true;
            LogOnce.warn("Better Combat attack reading (now off; its swings cut along the vanilla arc)", e);
            return null;
        }
    }

    /**
     * Whether Better Combat makes this stack swing at all.
     */
    public static boolean swings(ItemStack stack) {
        // Empty stacks never swing, whatever Better Combat would say.
        return !stack.isEmpty() && attributes(stack) != null;
    }

    /**
     * The stack's Better Combat category, or {@code null} when Better Combat has nothing to say
     * about it.
     */
    @Nullable
    public static String category(ItemStack stack) {
        Object attributes = attributes(stack);
        Object category = attributes == null ? null : call(attributes, "category");
        // A missing or blank category reads as null, so "" and "  " both give null.
        return category == null || category.toString().isBlank() ? null : category.toString();
    }

    @Nullable
    private static Object attributes(ItemStack stack) {
        if (off || !loaded() || stack.isEmpty()) return null;
        try {
            // Same one-time lookup as helperCurrent; a failure here turns off current() and read()
            // as well.
            if (getAttributes == null) {
                getAttributes = Class.forName("net.bettercombat.logic.WeaponRegistry")
                        .getMethod("getAttributes", ItemStack.class);
            }
            // null means the item has no Better Combat attributes
            return getAttributes.invoke(null, stack);
        } catch (InvocationTargetException e) {
            // A throw inside getAttributes counts only as "no attributes" for this stack; it
            // neither logs nor turns reading off.
            return null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            off = true;
            LogOnce.warn("Better Combat weapon attributes (now off)", e);
            return null;
        }
    }

    @Nullable
    private static Object call(Object target, String name) {
        // The method is looked up on the target's runtime class on every call, with no caching.
        return Reflect.call(Reflect.method(target.getClass(), name), target);
    }

    private static double number(@Nullable Object v) {
        // An Integer 3 gives 3.0, while Float.NaN, a String or null give 0.
        return v instanceof Number n && Double.isFinite(n.doubleValue()) ? n.doubleValue() : 0;
    }
}
