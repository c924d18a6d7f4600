/*
 * Collects every part object reachable from a model by reflection, mapping each part to a readable
 * field path. collect seeds an identity seen-set with the model and starts scan, which reads every
 * instance field up the class chain and passes each value to take. take records parts and recurses
 * into arrays, maps and iterables without spending depth. Holder objects go back to scan one level
 * deeper. The first path under which a part is found is kept, and the result preserves discovery
 * order.
 */
package dev.tomer.visceral.client.skeleton;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * Finds the part fields an entity model keeps its parts in — by declared type, never a name list. Arrays, maps and
 * iterables are walked, and holder objects belonging to the model's own code are scanned up to
 * {@link #MAX_DEPTH} levels deep.
 *
 * <p>Primitive fields are skipped, parts are never descended into, and every other object is visited once, so
 * the walk cannot loop.
 */
public final class PartFields {

    /** Scan this many holder levels below the model itself. */
    private static final int MAX_DEPTH = 2;

    private PartFields() {
    }

    /**
     * Every part {@code owner} references, mapped to the field path it was found under.
     *
     * @param onError called for any field that can't be read; that field is skipped
     */
    public static <T> Map<T, String> collect(Object owner, Class<T> partType, Class<?> stopAt, Consumer<Exception> onError) {
        Map<T, String> found = new LinkedHashMap<>();
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // Seeding with the owner stops a holder's back-reference to the model from scanning the
        // model again.
        seen.add(owner);
        scan(owner, owner.getClass(), partType, stopAt, "", 0, found, seen, onError);
        return found;
    }

    private static <T> void scan(Object owner, Class<?> modelClass,
            Class<T> partType, Class<?> stopAt, String prefix, int depth, Map<T, String> found, Set<Object> seen,
            Consumer<Exception> onError) {
        // Starts from the object's runtime class, so a holder's own hierarchy is walked too;
        // stopAt and everything above it are never read.
        for (Class<?> c = owner.getClass(); c != null && c != stopAt && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // Synthetic fields include the compiler's reference from an inner class to its
                // outer instance, so holders don't lead back out through it.
                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive() || f.isSynthetic()) continue;

                Object value;
                try {
                    // setAccessible can throw an unchecked exception for classes in closed
                    // modules, which the RuntimeException branch catches.
                    f.setAccessible(true);
                    value = f.get(owner);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    onError.accept(e); // report and skip the field
                    continue;
                }
                take(value, modelClass, partType, stopAt, prefix + f.getName(), depth, found, seen, onError);
            }
        }
    }

    private static <T> void take(@Nullable Object value, Class<?> modelClass, Class<T> partType, Class<?> stopAt,
            String name, int depth, Map<T, String> found, Set<Object> seen, Consumer<Exception> onError) {
        if (value == null) return;
        if (partType.isInstance(value)) {
            // Parts never enter seen; a part reached twice keeps its first path through
            // putIfAbsent.
            found.putIfAbsent(partType.cast(value), name);
            return;
        }
        if (!seen.add(value)) return; // identity — equal but distinct holders are both expanded

        if (value.getClass().isArray()) {
            if (value.getClass().getComponentType().isPrimitive()) return;
            int n = Array.getLength(value);
            // Elements get their index appended, so a field named parts yields parts_0, parts_1
            // and so on.
            for (int i = 0; i < n; i++) take(Array.get(value, i), modelClass, partType, stopAt, name + "_" + i, depth, found, seen, onError);

        } else if (value instanceof Map<?, ?> map) { // string keys name their values
            int i = 0;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                // A string key replaces the path outright instead of extending it; other keys fall
                // back to the entry's position.
                String key = e.getKey() instanceof String s ? s : name + "_" + i;
                take(e.getValue(), modelClass, partType, stopAt, key, depth, found, seen, onError);
                i++;
            }
        } else if (value instanceof Iterable<?> list) {
            int i = 0;
            for (Object o : list) take(o, modelClass, partType, stopAt, name + "_" + i++, depth, found, seen, onError);

        } else if (depth < MAX_DEPTH && isHolder(value.getClass(), modelClass)) {
            // Only holders cost depth: from the model at 0, holders at depths 1 and 2 are scanned
            // and their holder fields are not; field front of a holder in field legs is named
            // legs_front.
            scan(value, modelClass, partType, stopAt, name + "_", depth + 1, found, seen, onError);
        }
    }

    /**
     * Whether to expand {@code c}: a class nested in the model's top-level class or in the model's package, but not
     * a {@code Model} subclass, an enum, or a JDK, game or JOML class.
     */
    static boolean isHolder(Class<?> c, Class<?> modelClass) {
        String n = c.getName();
        if (n.startsWith("java.") || n.startsWith("net.minecraft.") || n.startsWith("com.mojang.")
                || n.startsWith("org.joml.") || c.isEnum()) return false;

        for (Class<?> s = c; s != null; s = s.getSuperclass()) {
            // Model subclasses are excluded even when nested or in the same package, so a model
            // held in a field is not merged into this one.
            if (s.getName().equals("net.minecraft.client.model.Model")) return false;
        }
        Class<?> top = modelClass;
        while (top.getEnclosingClass() != null) top = top.getEnclosingClass();

        return n.startsWith(top.getName() + "$") || c.getPackageName().equals(modelClass.getPackageName());
    }
}
