// Stand-in for Forge's ForgeConfigSpec: a schema of typed config values (defaults, comments, ranges) built with a
// Builder. Until a night-config file is bound with setConfig, every value reads as its default.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private volatile CommentedFileConfig config;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = Collections.unmodifiableList(new ArrayList<>(values));
        this.sectionComments = Collections.unmodifiableMap(new LinkedHashMap<>(sectionComments));
    }

    /** True once a file config is bound. */
    public boolean isLoaded() {
        return config != null;
    }

    /**
     * Binds a loaded file config (already corrected with {@link #correct}); values are read from it from now on.
     * A previously bound file config is closed.
     */
    public void setConfig(CommentedFileConfig newConfig) {
        CommentedFileConfig old = this.config;
        // Forge checks the new config, corrects it and saves it when it is wrong; this stub binds
        // it as given.
        this.config = newConfig;
        for (ConfigValue<?> value : values) value.clearCache();
        if (old != null && old != newConfig) old.close();
    }

    /**
     * Makes {@code target} match this spec: adds missing values with their defaults, replaces values of the wrong
     * type or out of range with the default, and writes the comments of values and sections.
     *
     * @return the number of values that were added or replaced
     */
    public int correct(CommentedConfig target) {
        int changed = 0;
        // Keys in the target that no value defines are kept, whereas Forge's correct removes them
        // and counts them.
        for (ConfigValue<?> value : values) {
            Object raw = target.get(value.path);
            Object fixed = value.accept(raw) ? value.normalize(raw) : value.defaultStored();
            if (raw == null || !fixed.equals(raw)) {
                target.set(value.path, fixed);
                changed++;
            }
            String comment = value.fullComment();
            if (comment != null) target.setComment(value.path, comment);
        }
        for (Map.Entry<List<String>, String> e : sectionComments.entrySet()) {
            if (target.contains(e.getKey())) target.setComment(e.getKey(), e.getValue());
        }
        return changed;
    }

    /** Writes the bound file; does nothing while no file is bound. */
    public void save() {
        // Forge's save refuses when no config is bound; this stub returns quietly.
        CommentedFileConfig c = config;
        if (c != null) c.save();
    }

    private CommentedFileConfig boundConfig() {
        return config;
    }

    private static List<String> split(String path) {
        List<String> parts = new ArrayList<>(Arrays.asList(path.split("\\.")));
        for (String p : parts) {
            if (p.isEmpty()) throw new IllegalArgumentException("Bad config path: " + path);
        }
        return parts;
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final Set<List<String>> usedPaths = new HashSet<>();
        private String pendingComment;

        /** Comment for the next value or section; several arguments are separate lines. */
        public Builder comment(String... lines) {
            pendingComment = String.join("\n", lines);
            return this;
        }

        /** Opens a section (TOML table); a pending comment becomes the section's comment. */
        public Builder push(String path) {
            currentPath.addAll(split(path));
            if (pendingComment != null) {
                sectionComments.put(List.copyOf(currentPath), pendingComment);
                pendingComment = null;
            }
            return this;
        }

        /** Closes the innermost section. */
        public Builder pop() {
            if (currentPath.isEmpty()) throw new IllegalStateException("pop() without push()");
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Objects.requireNonNull(defaultValue, "defaultValue");
            Class<?> type = defaultValue.getClass();
            return add(new ConfigValue<>(fullPath(path), defaultValue, takeComment(), type::isInstance));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), defaultValue, takeComment()));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            checkRange(path, defaultValue, min, max);
            return add(new IntValue(fullPath(path), defaultValue, takeComment(), min, max));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            checkRange(path, defaultValue, min, max);
            return add(new LongValue(fullPath(path), defaultValue, takeComment(), min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            checkRange(path, defaultValue, min, max);
            return add(new DoubleValue(fullPath(path), defaultValue, takeComment(), min, max));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String path, E defaultValue) {
            Objects.requireNonNull(defaultValue, "defaultValue");
            return add(new EnumValue<>(fullPath(path), defaultValue, takeComment()));
        }

        /** A list whose every element must pass {@code elementValidator}. */
        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue,
                                                            Predicate<Object> elementValidator) {
            Objects.requireNonNull(defaultValue, "defaultValue");
            Predicate<Object> valid = raw -> raw instanceof List<?> list && list.stream().allMatch(elementValidator);
            return add(new ConfigValue<>(fullPath(path), List.copyOf(defaultValue), takeComment(), valid));
        }

        public ForgeConfigSpec build() {
            // A comment() that no value or section follows is dropped silently here, whereas
            // Forge's build rejects it.
            if (!currentPath.isEmpty()) throw new IllegalStateException("Unclosed config section: " + currentPath);
            ForgeConfigSpec spec = new ForgeConfigSpec(values, sectionComments);
            for (ConfigValue<?> value : values) value.spec = spec;
            return spec;
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            if (!usedPaths.add(full)) throw new IllegalArgumentException("Config value defined twice: " + full);
            return Collections.unmodifiableList(full);
        }

        private String takeComment() {
            String c = pendingComment;
            pendingComment = null;
            return c;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        private static <N extends Comparable<N>> void checkRange(String path, N def, N min, N max) {
            if (min.compareTo(max) > 0 || def.compareTo(min) < 0 || def.compareTo(max) > 0) {
                throw new IllegalArgumentException("Default of " + path + " (" + def + ") not in " + min + " ~ " + max);
            }
        }
    }

    /** One config value. {@link #get()} returns the default until the spec is bound to a file. */
    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private final Predicate<Object> validator;
        private ForgeConfigSpec spec;
        private volatile T cached;

        ConfigValue(List<String> path, T defaultValue, String comment, Predicate<Object> validator) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.validator = validator;
        }

        @Override
        public T get() {
            ForgeConfigSpec s = spec;
            CommentedFileConfig c = s == null ? null : s.boundConfig();
            if (c == null) return defaultValue;
            T v = cached;
            if (v == null) {
                Object raw = c.get(path);
                // A stored value that fails the validator reads as the default here, whereas
                // Forge's get returns the stored value unchecked and relies on correct.
                v = accept(raw) ? convert(normalize(raw)) : defaultValue;
                cached = v;
            }
            return v;
        }

        /** Changes the value in the bound file config (written by {@link #save()}). */
        public void set(T value) {
            Objects.requireNonNull(value, "value");
            CommentedFileConfig c = spec == null ? null : spec.boundConfig();
            if (c == null) throw new IllegalStateException("Config " + String.join(".", path) + " is not loaded");
            c.set(path, stored(value));
            cached = value;
        }

        /** Writes the file of the spec this value belongs to. */
        public void save() {
            // Quietly does nothing before build, whereas Forge's save checks that the spec exists
            // and is loaded.
            if (spec != null) spec.save();
        }

        void clearCache() {
            cached = null;
        }

        boolean accept(Object raw) {
            return raw != null && validator.test(raw);
        }

        /** The form kept in the file config for an accepted raw value. */
        Object normalize(Object raw) {
            return raw;
        }

        @SuppressWarnings("unchecked")
        T convert(Object normalized) {
            return (T) normalized;
        }

        Object stored(T value) {
            return value;
        }

        Object defaultStored() {
            return stored(defaultValue);
        }

        String rangeText() {
            return null;
        }

        String fullComment() {
            String range = rangeText();
            if (comment == null) return range;
            return range == null ? comment : comment + "\n" + range;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment, raw -> raw instanceof Boolean);
        }
    }

    /** A number within min ~ max, which its comment in the file names. */
    public abstract static class RangeValue<N extends Number> extends ConfigValue<N> {
        private final N min;
        private final N max;

        RangeValue(List<String> path, N defaultValue, String comment, N min, N max, Predicate<Object> validator) {
            super(path, defaultValue, comment, validator);
            this.min = min;
            this.max = max;
        }

        @Override
        String rangeText() {
            // Always prints min ~ max, whereas Forge writes an int range whose max is
            // Integer.MAX_VALUE as "> min".
            return "Range: " + min + " ~ " + max;
        }
    }

    public static class IntValue extends RangeValue<Integer> {
        IntValue(List<String> path, int defaultValue, String comment, int min, int max) {
            super(path, defaultValue, comment, min, max,
                    raw -> isIntegral(raw) && ((Number) raw).longValue() >= min && ((Number) raw).longValue() <= max);
        }

        @Override
        Object normalize(Object raw) {
            return ((Number) raw).intValue();
        }
    }

    public static class LongValue extends RangeValue<Long> {
        LongValue(List<String> path, long defaultValue, String comment, long min, long max) {
            super(path, defaultValue, comment, min, max,
                    raw -> isIntegral(raw) && ((Number) raw).longValue() >= min && ((Number) raw).longValue() <= max);
        }

        @Override
        Object normalize(Object raw) {
            return ((Number) raw).longValue();
        }
    }

    public static class DoubleValue extends RangeValue<Double> {
        DoubleValue(List<String> path, double defaultValue, String comment, double min, double max) {
            super(path, defaultValue, comment, min, max, raw -> raw instanceof Number n
                    && n.doubleValue() >= min && n.doubleValue() <= max);
        }

        @Override
        Object normalize(Object raw) {
            return ((Number) raw).doubleValue();
        }
    }

    /** An enum value, kept in the file as the constant's name (any letter case is accepted when read). */
    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        private final Class<E> type;

        EnumValue(List<String> path, E defaultValue, String comment) {
            super(path, defaultValue, comment, raw -> parse(defaultValue.getDeclaringClass(), raw) != null);
            this.type = defaultValue.getDeclaringClass();
        }

        @Override
        Object normalize(Object raw) {
            return parse(type, raw).name();
        }

        @Override
        E convert(Object normalized) {
            return parse(type, normalized);
        }

        @Override
        Object stored(E value) {
            return value.name();
        }

        @Override
        String rangeText() {
            List<String> names = new ArrayList<>();
            for (E e : type.getEnumConstants()) names.add(e.name());
            return "Allowed values: " + String.join(", ", names);
        }

        private static <E extends Enum<E>> E parse(Class<E> type, Object raw) {
            if (type.isInstance(raw)) return type.cast(raw);
            if (!(raw instanceof String s)) return null;
            for (E e : type.getEnumConstants()) {
                if (e.name().equalsIgnoreCase(s.trim())) return e;
            }
            return null;
        }
    }

    private static boolean isIntegral(Object raw) {
        return raw instanceof Integer || raw instanceof Long || raw instanceof Short || raw instanceof Byte;
    }
}
