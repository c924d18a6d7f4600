/*
 * Stand-in for the host's net.minecraftforge.common.ForgeConfigSpec: only the members the mod calls,
 * over night-config. A Builder declares values with defaults, comments, tests and ranges; the spec
 * built from it holds them by path. A value reads its default until the spec is bound to config
 * data (setConfig), and then reads that data, converted to its type; correct puts the default in
 * place of each missing or failing entry.
 */
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ForgeConfigSpec {
    private final Config spec = newConfig();
    private final Config values = newConfig();
    private volatile CommentedConfig config;

    private ForgeConfigSpec(List<ConfigValue<?>> declared) {
        for (ConfigValue<?> v : declared) {
            v.owner = this;
            spec.set(v.path, v.spec);
            values.set(v.path, v);
        }
    }

    private static Config newConfig() { return Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport()); }

    /** The ValueSpec of each value, by path. */
    public UnmodifiableConfig getSpec() { return spec.unmodifiable(); }
    /** The ConfigValue of each value, by path. */
    public UnmodifiableConfig getValues() { return values.unmodifiable(); }
    public boolean isLoaded() { return config != null; }
    public void setConfig(CommentedConfig data) { config = data; }

    public void save() {
        // With no data bound, this stub's save does nothing, whereas Forge's save throws.
        if (config instanceof FileConfig file) file.save();
    }

    /** Puts each value's default in place where the data lacks it or holds one its spec refuses; returns how many. */
    public int correct(CommentedConfig data) {
        int fixed = 0;
        for (Object entry : flatten(values, new ArrayList<>())) {
            ConfigValue<?> v = (ConfigValue<?>) entry;
            if (!v.spec.test(data.get(v.path))) {
                // Here an entry outside its range is replaced with the default. Forge instead
                // clamps a number of the right type to the nearer bound and keeps it.
                data.set(v.path, v.stored(v.spec.getDefault()));
                fixed++;
            }
            if (v.spec.getComment() != null) data.setComment(v.path, v.spec.getComment());
        }
        return fixed;
    }

    private static List<Object> flatten(UnmodifiableConfig section, List<Object> into) {
        for (Object o : section.valueMap().values()) {
            if (o instanceof UnmodifiableConfig inner) flatten(inner, into);
            else into.add(o);
        }
        return into;
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> declared = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            declared.add(value);
            comment = null;
            return value;
        }

        private List<String> at(String name) {
            List<String> full = new ArrayList<>(path);
            full.add(name);
            return List.copyOf(full);
        }

        private List<String> at(List<String> names) {
            List<String> full = new ArrayList<>(path);
            full.addAll(names);
            return List.copyOf(full);
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return define(name, defaultValue, o -> o != null && defaultValue.getClass().isInstance(o));
        }

        public <T> ConfigValue<T> define(String name, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(at(name), new ValueSpec(() -> defaultValue, validator, null, comment)));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return define(name, () -> defaultValue);
        }

        public BooleanValue define(String name, Supplier<Boolean> defaultValue) {
            return add(new BooleanValue(at(name), new ValueSpec(defaultValue, o -> o instanceof Boolean, null, comment)));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(at(name), new ValueSpec(() -> defaultValue, null, new Range<>(min, max), comment)));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(at(name), new ValueSpec(() -> defaultValue, null, new Range<>(min, max), comment)));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E defaultValue) {
            Class<E> type = defaultValue.getDeclaringClass();
            return add(new EnumValue<>(at(name), new ValueSpec(() -> defaultValue,
                    o -> type.isInstance(o) || o instanceof String s && EnumValue.constant(type, s) != null, null, comment), type));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> names,
                Supplier<List<? extends T>> defaultValue, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(at(names), new ValueSpec(defaultValue,
                    o -> o instanceof List<?> list && list.stream().allMatch(elementValidator), null, comment)));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            return defineListAllowEmpty(List.of(name), () -> defaultValue, elementValidator);
        }

        public ForgeConfigSpec build() { return new ForgeConfigSpec(declared); }
    }

    /** The bounds of a number value, both included. */
    public static class Range<V extends Number> {
        private final V min;
        private final V max;

        Range(V min, V max) {
            this.min = min;
            this.max = max;
        }

        public V getMin() { return min; }
        public V getMax() { return max; }

        /** A whole-number range takes whole numbers only; a decimal one takes any number. */
        public boolean test(Object o) {
            // This stub lets a whole-number range take a Long and a decimal range take any Number.
            // Forge's range takes only its own boxed type, so there an Integer range refuses a
            // Long.
            if (!(o instanceof Number n) || min instanceof Integer && !(o instanceof Integer || o instanceof Long)) return false;
            return n.doubleValue() >= min.doubleValue() && n.doubleValue() <= max.doubleValue();
        }
    }

    public static class ValueSpec {
        private final Supplier<?> defaultValue;
        private final Predicate<Object> validator;
        private final Range<?> range;
        private final String comment;

        ValueSpec(Supplier<?> defaultValue, Predicate<Object> validator, Range<?> range, String comment) {
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.range = range;
            this.comment = comment;
        }

        public Object getDefault() { return defaultValue.get(); }
        public Range<?> getRange() { return range; }
        public String getComment() { return comment; }
        public boolean test(Object o) { return range != null ? range.test(o) : validator.test(o); }
    }

    public static class ConfigValue<T> {
        final List<String> path;
        final ValueSpec spec;
        ForgeConfigSpec owner;

        ConfigValue(List<String> path, ValueSpec spec) {
            this.path = path;
            this.spec = spec;
        }

        public List<String> getPath() { return path; }

        @SuppressWarnings("unchecked")
        public T getDefault() { return (T) spec.getDefault(); }

        /** The bound data's entry, or the default while there is no data or no valid entry. */
        public T get() {
            CommentedConfig data = owner == null ? null : owner.config;
            Object raw = data == null ? null : data.get(path);
            // In this stub, an entry its spec refuses reads as the default. Forge's get returns
            // the stored entry, converted to the value's type, and leaves checking to correct.
            return raw == null || !spec.test(raw) ? getDefault() : convert(raw);
        }

        public void set(T value) {
            CommentedConfig data = owner == null ? null : owner.config;
            if (data == null) throw new IllegalStateException("Can't set " + String.join(".", path) + " before its config is loaded");
            data.set(path, stored(value));
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) { return (T) raw; }
        Object stored(Object value) { return value; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, ValueSpec spec) { super(path, spec); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, ValueSpec spec) { super(path, spec); }
        @Override
        Integer convert(Object raw) { return ((Number) raw).intValue(); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, ValueSpec spec) { super(path, spec); }
        @Override
        Double convert(Object raw) { return ((Number) raw).doubleValue(); }
    }

    /** Kept in the data by its constant's name. */
    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        private final Class<E> type;

        EnumValue(List<String> path, ValueSpec spec, Class<E> type) {
            super(path, spec);
            this.type = type;
        }

        static <E extends Enum<E>> E constant(Class<E> type, String name) {
            for (E e : type.getEnumConstants()) if (e.name().equals(name)) return e;
            return null;
        }

        @Override
        E convert(Object raw) { return type.isInstance(raw) ? type.cast(raw) : constant(type, (String) raw); }
        @Override
        Object stored(Object value) { return value instanceof Enum<?> e ? e.name() : value; }
    }
}
