/*
 * Builds Runnable and IntConsumer hooks that reset static Map and Collection fields of a class,
 * finding the fields by name through reflection. The String overload of clear loads the class only
 * when the runnable runs. The Class overload and forget bind the class at once. All of them
 * delegate to Cleared, which resolves the Field list on first use and then empties, or removes one
 * id from, each field's current value.
 */
package dev.tomer.visceral;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

/**
 * Resets long-lived static maps and collections, looked up by field name.
 */
public final class StaticCaches {
    private StaticCaches() {}

    /**
     * Runnable that empties the named static maps/collections on the class named {@code owner}.
     * Resolves the class itself when run and does nothing if it can't be loaded.
     */
    public static Runnable clear(String owner, String... fields) {
        // The lambda loads owner on every run without initializing it, because forName is given
        // false; a missing or unlinkable class turns the run into a no-op.
        return () -> {
            final Class<?> c;
            try {
                c = Class.forName(owner, false, StaticCaches.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                return;
            }
            // f.get(null) can start class initialization, so a failing static initializer shows up
            // here as a LinkageError and is swallowed; a missing or non-static field still throws
            // IllegalStateException.
            try {
                // A fresh Cleared is made per run, so the fields are looked up again each time.
                new Cleared(c, fields).run();
            } catch (LinkageError ignored) {
                // the named class could not be linked; nothing to clear
            }
        };
    }

    /**
     * Fields resolve on the first run and are kept in the returned object; errors propagate to the
     * caller.
     */
    public static Runnable clear(Class<?> owner, String... fields) {
        return new Cleared(owner, fields);
    }

    /**
     * The named static fields of {@code owner}, resolved and made accessible on first use.
     */
    static final class Cleared implements Runnable {
        final Class<?> owner;
        final String[] names;
        /**
         * Stays null until fields() succeeds, then is reused by every later run or forget.
         */
        private List<Field> found;

        Cleared(Class<?> owner, String[] names) {
            this.owner = owner;
            this.names = names;
        }

        /**
         * Only declared fields of owner count, not inherited ones; if any name fails, found stays
         * null and the next call retries the whole list.
         */
        private List<Field> fields() {
            if (found == null) {
                List<Field> out = new ArrayList<>(names.length);
                for (String name : names) {
                    try {
                        Field f = owner.getDeclaredField(name);
                        if (!Modifier.isStatic(f.getModifiers())) throw new IllegalStateException(owner.getSimpleName() + "." + name + " is not static");
                        // Made accessible so private static fields can be read.
                        f.setAccessible(true);
                        out.add(f);
                    } catch (NoSuchFieldException e) {
                        throw new IllegalStateException("no cache " + owner.getSimpleName() + "." + name, e);
                    }
                }
                found = out;
            }
            return found;
        }

        @Override
        public void run() {
            // Each field's value is read on every run, so a field reassigned since the last run is
            // still the one cleared.
            for (Field f : fields()) empty(value(f));
        }

        void forget(int id) {
            // The id is boxed once so Collection.remove(Object) removes the equal element rather
            // than calling List.remove(int) by index, and map keys match Integer ids.
            Integer key = id;
            for (Field f : fields()) {
                Object v = value(f);
                // Values that are neither Map nor Collection, null included, are skipped here,
                // whereas empty throws on them.
                if (v instanceof Map<?, ?> m) m.remove(key);
                else if (v instanceof Collection<?> c) c.remove(key);
            }
        }

        private static Object value(Field f) {
            try {
                // The receiver is null because the fields are static.
                return f.get(null);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Null counts as an already empty cache; any other value type throws, which exposes a name
     * pointing at a non-cache field.
     */
    static void empty(Object v) {
        if (v instanceof Map<?, ?> m) {
            m.clear();
        } else if (v instanceof Collection<?> c) {
            c.clear();
        } else if (v != null) {
            throw new IllegalStateException("not a cache: " + v.getClass().getName());
        }
    }

    /**
     * Consumer that drops one entity id from the named static maps (as a key) and collections
     * on {@code owner}.
     */
    public static IntConsumer forget(Class<?> owner, String... fields) {
        // One Cleared is shared by every call of the returned consumer, so field lookup happens
        // once.
        Cleared c = new Cleared(owner, fields);
        return c::forget;
    }
}
