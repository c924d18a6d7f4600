/*
 * Tells whether an entity is a piece of a multipart creature and climbs from a piece to its
 * parent. Every lookup asks Platform.services().partParent first. Failing that, it uses a public
 * getParent method found by reflection and cached per class in one of two ClassValue tables,
 * PARENT for non-living classes and LIVING_PARENT for living ones. isPart and wholeOf use only the
 * non-living table; rootOf and hangsOn also use the living one. Each climb stops after MAX_CHAIN
 * steps.
 */
package dev.tomer.visceral.adapt;

import dev.tomer.visceral.platform.Platform;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Whether an entity is a piece of a larger creature, and what it is a piece of.
 *
 * <p>The platform is asked first; failing that, a public, non-static
 * <code>getParent()</code> returning an entity marks a piece.</p>
 */
public final class Parts {

    /** Resolved by name, not type; living entities are looked up in {@link #LIVING_PARENT}. */
    private static final ClassValue<Method> PARENT = new ClassValue<>() {
        @Override
        protected Method computeValue(Class<?> type) {
            // Living classes are left to LIVING_PARENT, so isPart never counts a living entity as
            // a piece through reflection.
            if (LivingEntity.class.isAssignableFrom(type)) return null;
            return parentMethod(type);
        }
    };

    /** The parent method of living entities, used only when climbing toward a root. */
    private static final ClassValue<Method> LIVING_PARENT = new ClassValue<>() {
        @Override
        protected Method computeValue(Class<?> type) {
            return LivingEntity.class.isAssignableFrom(type) ? parentMethod(type) : null;
        }
    };

    @Nullable
    private static Method parentMethod(Class<?> type) {
        try {
            // getMethod sees only public methods, inherited ones included. The result must take no
            // arguments, belong to an instance and return some Entity type.
            var m = type.getMethod("getParent");
            return m.getParameterCount() == 0 && !Modifier.isStatic(m.getModifiers())
                    && Entity.class.isAssignableFrom(m.getReturnType()) ? m : null;
        } catch (NoSuchMethodException | SecurityException e) { return null; }
    }

    /** How many parents deep a climb goes, against a cycle. */
    static final int MAX_CHAIN = 64;

    private Parts() {}

    /** Whether the entity is a piece of something. */
    public static boolean isPart(@Nullable Entity entity) {
        // Only the presence of the method is checked here, not whether it returns a parent for
        // this entity.
        return entity != null
                && (Platform.services().partParent(entity) != null
                || PARENT.get(entity.getClass()) != null);
    }

    /**
     * The whole this entity is a piece of, climbing non-living parents.
     *
     * @return the whole, or the entity itself when it is no piece
     */
    @Nullable
    public static Entity wholeOf(@Nullable Entity entity) {
        Entity at = entity;
        for (int i = 0; i < MAX_CHAIN; i++) {
            // The platform answer is still used for living entities; only the reflective fallback
            // is limited to non-living classes.
            Entity up = parentOf(at, false);
            // Stops at an entity with no parent, one that is its own parent, or a loop back to the
            // start. A longer cycle runs the full MAX_CHAIN and returns wherever it reached. A
            // null entity returns null.
            if (up == null || up == at || up == entity) return at;
            at = up;
        }
        return at;
    }

    /**
     * The topmost entity reached by climbing parents, living ones included.
     *
     * <p>A living entity whose climb ends on an entity of its own class
     * stays itself.</p>
     */
    @Nullable
    public static Entity rootOf(@Nullable Entity entity) {
        Entity at = entity;
        for (int i = 0; i < MAX_CHAIN; i++) {
            Entity up = parentOf(at, true);
            if (up == null || up == at || up == entity) break;
            at = up;
        }
        // When a living entity's climb ends on another entity of exactly its class, the entity
        // itself is returned instead.
        return entity instanceof LivingEntity && at != entity
                && at.getClass() == entity.getClass() ? entity : at;
    }

    /** The entity's direct parent, living ones included, if any. */
    @Nullable
    public static Entity hangsOn(@Nullable Entity entity) {
        return parentOf(entity, true);
    }

    /** The platform's answer first; then the per-class reflective getParent(). */
    @Nullable
    private static Entity parentOf(@Nullable Entity entity, boolean living) {
        if (entity == null) return null;
        // The platform's answer wins for every entity, living or not.
        Entity loaderParent = Platform.services().partParent(entity);
        if (loaderParent != null) return loaderParent;
        var m = PARENT.get(entity.getClass());
        // PARENT holds nothing for living classes, so living classes reach LIVING_PARENT only
        // through this step.
        if (m == null && living) m = LIVING_PARENT.get(entity.getClass());
        try {
            // A failing invocation or a result that is not an Entity both count as no parent.
            return m != null && m.invoke(entity) instanceof Entity parent ? parent : null;
        } catch (ReflectiveOperationException | RuntimeException e) { return null; }
    }
}
