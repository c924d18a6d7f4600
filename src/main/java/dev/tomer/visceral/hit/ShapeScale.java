/*
 * Works out the scale at which a living entity's hit shapes are reported. It starts from the
 * entity's own scale times BodySize.scale. It then checks whether the entity's class descends from
 * the Ice and Fire dragon base, matched by class name. If so, it looks up that class's render-size
 * method once per class, calls it by reflection and takes the larger of the two scales.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.size.BodySize;

import java.lang.reflect.Method;

import net.minecraft.world.entity.LivingEntity;

/**
 * The scale a body's hit shapes are reported at: the entity's own scale times {@link BodySize#scale},
 * or an Ice and Fire dragon's drawn size where that is larger.
 */
public final class ShapeScale {

    private ShapeScale() {}

    /** Model scale per unit of a dragon's render size. */
    static final double DRAGON_SCALE_PER_SIZE = 0.35;

    /** Whether {@code type} is or extends Ice and Fire's dragon base class, matched by name. */
    static boolean isDragon(Class<?> type) {
        // Walks up the superclass chain so subclasses of the dragon base also match. Comparing
        // names needs no compile-time link to that mod.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            if (c.getName().equals("com.github.alexthe666.iceandfire.entity.EntityDragonBase")) return true;
        }
        return false;
    }

    /** A dragon class's {@code float getRenderSize()}, looked up once per class, or null where there is none. */
    private static final ClassValue<Method> RENDER_SIZE = new ClassValue<>() {
        @Override protected Method computeValue(Class<?> type) {
            if (!isDragon(type)) return null;
            try {
                Method m = type.getMethod("getRenderSize");
                // Only a public, no-argument method returning a primitive float is used.
                return m.getParameterCount() == 0 && m.getReturnType() == float.class ? m : null;
            } catch (NoSuchMethodException | SecurityException e) { return null; }
        }
    };

    /**
     * {@code e}'s shape scale: {@code getScale()} times {@link BodySize#scale}, or a dragon's drawn
     * size where that is larger. Any failure calling the dragon's method keeps our own.
     */
    public static double of(LivingEntity e) {
        double own = e.getScale() * BodySize.scale(e);
        Method m = RENDER_SIZE.get(e.getClass());
        if (m == null) return own;
        try {
            // invoke boxes the float as a Float. Any other result keeps our own scale.
            return m.invoke(e) instanceof Float f ? drawn(own, f) : own;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            return own;
        }
    }

    /** The dragon's render size times {@link #DRAGON_SCALE_PER_SIZE} where it is finite and larger than {@code own}, else {@code own}. */
    static double drawn(double own, float renderSize) {
        double uncapped = renderSize * DRAGON_SCALE_PER_SIZE;
        // A render size of 10 gives 3.5, which is used if it exceeds own. NaN or infinite sizes
        // always keep own.
        return Float.isFinite(renderSize) && uncapped > own ? uncapped : own;
    }
}
