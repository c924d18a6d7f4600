/*
 * Detects by reflection entity models built from box-style parts rather than vanilla ModelPart,
 * and reports the part class they use, caching every result per class through ClassValue. A model
 * qualifies by extending the named BasicEntityModel class, or by holding a field whose type, array
 * element or single generic argument is box-shaped. modelOf goes the other way, from a part object
 * to the first Model-typed field it holds. Lookup failures are cached as absent or false rather
 * than rethrown.
 */
package dev.tomer.visceral.compat.citadel;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.model.AgeableListModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.ListModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;

public final class BoxModels {

    static final String CITADEL_MODEL = "com.github.alexthe666.citadel.client.model.basic.BasicEntityModel";
    static final String CITADEL_PART = "com.github.alexthe666.citadel.client.model.basic.BasicModelPart";

    /**
     * Each of these must be a non-static float field somewhere in the class chain for a type to
     * count as box-shaped.
     */
    private static final String[] FLOATS = {
            "rotationPointX", "rotationPointY", "rotationPointZ",
            "rotateAngleX", "rotateAngleY", "rotateAngleZ"
    };

    private BoxModels() {}

    /**
     * The Optional lets a failed search be cached as empty, so each model class is scanned only
     * once.
     */
    private static final ClassValue<Optional<Class<?>>> PART_CLASS = new ClassValue<>() {
        @Override
        protected Optional<Class<?>> computeValue(Class<?> type) {
            try {
                return Optional.ofNullable(find(type));
            } catch (RuntimeException | LinkageError ignored) {
                return Optional.empty();
            }
        }
    };

    private static final ClassValue<Boolean> BOX_SHAPED = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            try {
                return shaped(type);
            } catch (RuntimeException | LinkageError ignored) {
                return false;
            }
        }
    };

    public static boolean isBoxModel(Object model) {
        return model != null && PART_CLASS.get(model.getClass()).isPresent();
    }

    @Nullable
    public static Class<?> partClass(Class<?> modelClass) {
        return PART_CLASS.get(modelClass).orElse(null);
    }

    public static boolean boxShaped(@Nullable Class<?> type) {
        // Primitives, arrays and Object are rejected before the cache, so they never trigger a
        // field scan.
        return type != null && !type.isPrimitive() && !type.isArray()
                && type != Object.class && BOX_SHAPED.get(type);
    }

    @Nullable
    private static Class<?> find(Class<?> modelClass) {
        if (!EntityModel.class.isAssignableFrom(modelClass)) return null;

        for (Class<?> c = modelClass; c != null; c = c.getSuperclass()) {
            if (c.getName().equals(CITADEL_MODEL)) {
                try {
                    // Loaded through the model's own loader without initialising it, so finding
                    // the class runs none of its static setup.
                    return Class.forName(CITADEL_PART, false,
                            modelClass.getClassLoader());
                } catch (ClassNotFoundException ignored) {
                    return null;
                }
            }
        }

        // Vanilla hierarchical and list models are ruled out before any field scan.
        if (HierarchicalModel.class.isAssignableFrom(modelClass)
                || AgeableListModel.class.isAssignableFrom(modelClass)
                || ListModel.class.isAssignableFrom(modelClass)) {
            return null;
        }

        // Other models: look for a box-shaped part type in the fields; any vanilla ModelPart rules the model out.
        Class<?> found = null;
        for (Class<?> c = modelClass; c != null && c != EntityModel.class && c != Object.class;
             c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                if (f.getType().isPrimitive()) continue;
                Class<?> type = f.getType();
                while (type.isArray()) type = type.getComponentType();
                if (ModelPart.class.isAssignableFrom(type)) return null;

                // Only the first box-shaped type is kept, but later fields are still checked so a
                // later ModelPart can still rule the model out.
                if (found == null && boxShaped(type)) found = type;
                else if (found == null) {
                    Class<?> element = elementType(f.getGenericType());

                    if (boxShaped(element)) found = element;
                }
            }
        }
        return found == null ? null : mostGeneral(found);
    }

    @Nullable
    private static Class<?> elementType(Type type) {

        // Only a generic with exactly one plain class argument counts: List<X> yields X, while
        // Map<K,V> or List<? extends X> yields null.
        if (type instanceof ParameterizedType p
                && p.getActualTypeArguments().length == 1
                && p.getActualTypeArguments()[0] instanceof Class<?> c) {
            return c;
        }
        return null;
    }

    /**
     * Climbs to the highest superclass that is still box-shaped, so a field of a subclass type
     * resolves to that common base type.
     */
    static Class<?> mostGeneral(Class<?> type) {
        Class<?> best = type;
        for (Class<?> c = type.getSuperclass(); c != null && c != Object.class; c = c.getSuperclass()) {
            if (boxShaped(c)) best = c;
        }
        return best;
    }

    private static boolean shaped(Class<?> type) {
        for (String name : FLOATS) {
            Field f = field(type, name);
            if (f == null || f.getType() != float.class) return false;
        }
        Field show = field(type, "showModel");
        // cubeList and childModels only need to exist; their types are not checked.
        return show != null && show.getType() == boolean.class
                && field(type, "cubeList") != null
                && field(type, "childModels") != null;
    }

    @Nullable
    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                // A static field with that name is skipped, and the search goes on in the
                // superclass.
                if (Modifier.isStatic(f.getModifiers())) continue;
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    private static final ClassValue<Optional<Field>> MODEL_FIELD = new ClassValue<>() {
        @Override
        protected Optional<Field> computeValue(Class<?> type) {
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    if (!Model.class.isAssignableFrom(f.getType())) continue;
                    try {
                        // The first non-static Model-typed field in the chain is used; if it
                        // cannot be made accessible, the class is cached as having none, without
                        // trying later fields.
                        f.setAccessible(true);
                        return Optional.of(f);
                    } catch (RuntimeException ignored) {
                        return Optional.empty();
                    }
                }
            }
            return Optional.empty();
        }
    };

    @Nullable
    public static EntityModel<?> modelOf(Object box) {
        Optional<Field> f = MODEL_FIELD.get(box.getClass());
        if (f.isEmpty()) return null;
        try {
            // A null value, a Model that is not an EntityModel, or a read failure all give null.
            return f.get().get(box) instanceof EntityModel<?> m ? m : null;
        } catch (IllegalAccessException | RuntimeException ignored) {
            return null;
        }
    }
}
