/*
 * Hooks Epic Fight's stun event at high priority and cancels stuns on server-side living entities
 * that are knocked down or crippled. It also answers whether a mob carries an Epic Fight living
 * patch. init must run before either works: it resolves the event accessors and registers onStun,
 * then separately resolves getEntityPatch for patched. The two halves fail independently: off
 * stops the stun cancelling, and unreadable makes patched answer true for every mob.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.platform.event.EventPriority;

import java.lang.invoke.MethodHandle;
import java.lang.reflect.Method;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class EfStuns {

    private EfStuns() {}

    /**
     * Set when the hook could not be registered or a stun read later threw; onStun then returns at
     * once.
     */
    private static volatile boolean off;

    private static Method getPatch;
    private static Method getOriginal;
    private static MethodHandle entityPatch;
    private static Class<?> livingPatch;
    private static volatile boolean unreadable;

    /** Hook Epic Fight's stun event; failure logs once, stuns are left alone. */
    public static void init() {
        try {
            Class<?> event = Class.forName("yesman.epicfight.api.forgeevent.EntityStunEvent");
            getPatch = event.getMethod("getStunnedEntityPatch");
            getOriginal = Class.forName("yesman.epicfight.world.capabilities.entitypatch.EntityPatch")
                    .getMethod("getOriginal");
            // Registration happens only after both accessors resolve, so a registered listener
            // always has them.
            Platform.events().addRawListener(EventPriority.HIGH, event, EfStuns::onStun);
            Visceral.LOGGER.info(
                    "Visceral: Epic Fight stuns leave lying bodies alone");
        } catch (Throwable t) {
            off = true;
            LogOnce.warn("Epic Fight stuns on lying bodies (off)", t);
        }
        // Resolve Epic Fight's patch lookup once.
        try {
            livingPatch = Class.forName("yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch");
            entityPatch = EfCaps.findStatic(EfCaps.CAPABILITIES, "getEntityPatch",
                    "yesman.epicfight.world.capabilities.entitypatch.EntityPatch",
                    Entity.class, Class.class);
        } catch (Throwable t) {
            unreadable = true;
            LogOnce.warn("Epic Fight's patched mobs (cannot tell which: no mob gets a flinch push)", t);
        }
    }

    /** True when this mob carries an Epic Fight patch. Fails closed: once the lookup cannot be read,
     *  every mob counts as patched and gets no flinch push. */
    public static boolean patched(LivingEntity mob) {
        MethodHandle lookup = entityPatch;
        // With no handle, this returns false before init has run, and true once the lookup has
        // failed.
        if (lookup == null) return unreadable;
        try {
            return EfCaps.call(lookup, mob, livingPatch) != null;
        } catch (Throwable t) {
            // Clearing the handle sends every later call down the null branch, which returns true
            // without retrying.
            entityPatch = null;
            unreadable = true;
            LogOnce.warn("Epic Fight's patched mobs (now off: no mob gets a flinch push)", t);
            return true;
        }
    }

    private static void onStun(Object event) {
        if (off) return;
        try {
            Object patch = getPatch.invoke(event);
            Object original = patch == null ? null : getOriginal.invoke(patch);
            // Only server-side living entities are considered, so client-side events pass through
            // untouched.
            if (original instanceof LivingEntity living && !living.level().isClientSide() && down(living))
                Platform.events().cancelRaw(event);
        } catch (Throwable t) {
            off = true;
            LogOnce.warn("Epic Fight stuns on lying bodies (now off)", t);
        }
    }

    /** Whether the entity is knocked down or crippled. */
    static boolean down(LivingEntity e) {
        // A stun is cancelled when either check holds; both are consulted on every stun of a
        // living entity.
        return Knockdowns.isDowned(e) || Crippled.isCrippled(e);
    }
}
