/*
 * Finds the Better Combat attack hand of a mob driven by either Better Mob Combat mod and hands it
 * to BetterCombatAttacks.read, so mobs and players share one reading. hand() tries Reimagined's
 * bmc$ methods first, then falls back to the original's getCurrentAttack. Whether each mod is
 * loaded is checked lazily and cached per mod. A shape failure sets off for good, and a test map
 * can stand in for the mods.
 */
package dev.tomer.visceral.compat;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.platform.ModList;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * Reads the Better Combat attack a mob is throwing when Better Mob Combat (Reimagined or the
 * original) drives it, so the mob's hits cut along that attack's swing. Without either mod, mobs
 * keep cutting along the plain arc.
 */
public final class BetterMobCombat {

    /** Better Mob Combat: Reimagined's mod id. */
    static final String REIMAGINED = "better_mob_combat_reimagined";
    /** The original Better Mob Combat's mod id. */
    static final String ORIGINAL = "bettermobcombat";

    /**
     * Null until first asked, then fixed; each mod is checked independently.
     */
    @Nullable private static Boolean reimagined;
    @Nullable private static Boolean original;
    /**
     * Set on a shape failure in hand() and never cleared, so current() returns null from then on.
     */
    private static volatile boolean off;
    /**
     * Attack hands standing in for the mods' reading, for tests.
     */
    @Nullable private static volatile Map<LivingEntity, Object> forTests;

    private BetterMobCombat() {}

    public static void attackingForTests(@Nullable Map<LivingEntity, Object> hands) {
        forTests = hands;
    }

    public static boolean loaded() {
        // Either mod is enough to count as loaded.
        return reimagined() || original();
    }

    private static boolean reimagined() {
        Boolean r = reimagined;
        if (r == null) {
            ModList mods = ModList.get();
            r = mods != null && mods.isLoaded(REIMAGINED);
            reimagined = r;
        }
        return r;
    }

    private static boolean original() {
        Boolean o = original;
        if (o == null) {
            ModList mods = ModList.get();
            o = mods != null && mods.isLoaded(ORIGINAL);
            original = o;
        }
        return o;
    }

    /**
     * The attack a mob is throwing, or {@code null} when no mob mod reports one.
     */
    @Nullable
    public static BetterCombatAttacks.Current current(LivingEntity mob) {
        Map<LivingEntity, Object> test = forTests;
        // Test entries are served before the off, Mob and loaded checks. They are read with
        // Reimagined on and the original off, so a stored object must answer Reimagined's two bmc$
        // methods or it reads as null.
        if (test != null && test.containsKey(mob)) {
            return BetterCombatAttacks.read(hand(test.get(mob), true, false));
        }
        // Living entities that are not Mobs, players among them, always get null here.
        if (off || !(mob instanceof Mob) || !loaded()) return null;
        return BetterCombatAttacks.read(hand(mob, reimagined(), original()));
    }

    /**
     * The attack hand the mob is using, or {@code null}.
     */
    @Nullable
    static Object hand(@Nullable Object mob, boolean reimagined, boolean original) {
        if (mob == null) return null;
        try {
            // Reimagined: only a pending attack while it is calling the vanilla attack counts
            if (reimagined) {
                Method calling = Reflect.method(mob.getClass(), "bmc$isCallingVanillaAttack");
                Method pending = Reflect.method(mob.getClass(), "bmc$getPendingAttack");
                if (calling != null && pending != null) {
                    // When both methods exist, Reimagined's answer is final: a mob not calling the
                    // vanilla attack gives null, without trying the original's getter.
                    return Boolean.TRUE.equals(calling.invoke(mob)) ? pending.invoke(mob) : null;
                }
            }
            // Reimagined without its methods falls through to the original only when that mod is
            // loaded too.
            if (!original) return null;
            Method current = Reflect.method(mob.getClass(), "getCurrentAttack");
            // Only a no-argument getCurrentAttack is used; any other signature reads as no attack.
            if (current == null || current.getParameterCount() != 0) {
                return null;
            }
            return current.invoke(mob);
        } catch (InvocationTargetException e) {
            // The mob's own method threw. That costs only this read and leaves reading on.
            LogOnce.warn("Better Mob Combat's attack reading (this swing only; it stays on)", e);
            return null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Any other failure means a changed shape, so mob reading stops for the session.
            off = true;
            LogOnce.warn("Better Mob Combat's attack reading (now off; mobs' swings cut along the plain arc)", e);
            return null;
        }
    }

}
