// Stand-in for NeoForge's ModConfigSpec: typed config values with defaults, filled from a TOML file and corrected
// the way the real spec does: out-of-range numbers clamp, wrong types fall back to the default, invalid list
// entries are dropped.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModConfigSpec {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModConfigSpec.class);
    private final Map<String, ConfigValue<?>> values;

    private ModConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = values;
    }

    /**
     * Internal: reads {@code [section]} headers and {@code key = value} lines (strings, integers, booleans,
     * lists like ["a", "b"], possibly over several lines); each value the spec defines takes the corrected
     * value found, the others keep what they had.
     */
    public void load(Path toml) {
        List<String> lines;
        try {
            lines = Files.readAllLines(toml);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read config " + toml, e);
        }
        String section = "";
        for (int i = 0; i < lines.size(); i++) {
            String line = stripComment(lines.get(i)).strip();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).strip();
                continue;
            }
            int eq = line.indexOf('=');
            if (eq < 0) {
                LOGGER.warn("Config {}: ignored line '{}'", toml.getFileName(), line);
                continue;
            }
            StringBuilder raw = new StringBuilder(line.substring(eq + 1).strip());
            while (raw.toString().startsWith("[") && depth(raw.toString()) > 0 && i + 1 < lines.size()) {
                raw.append(' ').append(stripComment(lines.get(++i)).strip());
            }
            String key = unquote(line.substring(0, eq).strip());
            String path = section.isEmpty() ? key : section + "." + key;
            ConfigValue<?> value = values.get(path);
            if (value != null) {
                // Corrections are only logged and held in memory here, and keys absent from the
                // file keep their values without being written; NeoForge instead adds absent keys
                // with their defaults and saves the corrected file back to disk.
                value.take(parse(raw.toString().strip()), path);
            }
        }
    }

    /** The quote open after c (0 for none), given the quote open before it and the character before c. */
    private static char quote(char open, char c, char previous) {
        if (open == 0) {
            return c == '"' || c == '\'' ? c : 0;
        }
        return c == open && !(open == '"' && previous == '\\') ? 0 : open;
    }

    /** How many list brackets are left open at the end of text. */
    private static int depth(String text) {
        int depth = 0;
        char open = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            open = quote(open, c, i > 0 ? text.charAt(i - 1) : ' ');
            if (open == 0 && c == '[') {
                depth++;
            } else if (open == 0 && c == ']') {
                depth--;
            }
        }
        return depth;
    }

    private static String stripComment(String line) {
        char open = 0;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            open = quote(open, c, i > 0 ? line.charAt(i - 1) : ' ');
            if (c == '#' && open == 0) {
                return line.substring(0, i);
            }
        }
        return line;
    }

    private static String unquote(String text) {
        if (text.length() >= 2 && text.charAt(0) == text.charAt(text.length() - 1)
                && (text.charAt(0) == '"' || text.charAt(0) == '\'')) {
            return text.substring(1, text.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        return text;
    }

    /** A TOML value: String, Integer or Long, Double, Boolean or a List of these; unparsable text stays a String. */
    private static Object parse(String text) {
        if (text.startsWith("[") && text.endsWith("]")) {
            List<Object> list = new ArrayList<>();
            String inner = text.substring(1, text.length() - 1).strip();
            StringBuilder item = new StringBuilder();
            char open = 0;
            for (int i = 0; i <= inner.length(); i++) {
                char c = i < inner.length() ? inner.charAt(i) : ',';
                open = quote(open, c, i > 0 ? inner.charAt(i - 1) : ' ');
                if (c == ',' && open == 0 && depth(item.toString()) == 0) {
                    if (!item.toString().isBlank()) {
                        list.add(parse(item.toString().strip()));
                    }
                    item.setLength(0);
                } else {
                    item.append(c);
                }
            }
            return list;
        }
        if (text.startsWith("\"") || text.startsWith("'")) {
            return unquote(text);
        }
        if (text.equals("true") || text.equals("false")) {
            return Boolean.parseBoolean(text);
        }
        String number = text.replace("_", "");
        try {
            long whole = Long.parseLong(number);
            if (whole == (int) whole) {
                return (int) whole;
            }
            return whole;
        } catch (NumberFormatException notWhole) {
            try {
                return Double.parseDouble(number);
            } catch (NumberFormatException notNumber) {
                return text;
            }
        }
    }

    public static class Builder {
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();

        private <V extends ConfigValue<?>> V add(String path, V value) {
            if (values.putIfAbsent(path, value) != null) {
                throw new IllegalArgumentException("Config value " + path + " defined twice");
            }
            return value;
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            if (min > max) {
                throw new IllegalArgumentException("Range of " + path + ": min " + min + " is above max " + max);
            }
            return add(path, new IntValue(defaultValue,
                    raw -> raw instanceof Integer i ? Math.max(min, Math.min(max, i)) : null));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(path, new BooleanValue(defaultValue, raw -> raw instanceof Boolean b ? b : null));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                                                                       Predicate<Object> elementValidator) {
            return add(path, new ConfigValue<List<? extends T>>(List.copyOf(defaultValue), raw -> {
                if (!(raw instanceof List<?> list)) {
                    return null;
                }
                List<T> kept = new ArrayList<>();
                for (Object element : list) {
                    if (elementValidator.test(element)) {
                        @SuppressWarnings("unchecked")
                        T valid = (T) element;
                        kept.add(valid);
                    }
                }
                return List.copyOf(kept);
            }));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(new LinkedHashMap<>(values));
        }
    }

    public static class ConfigValue<T> {
        private final T defaultValue;
        /** The corrected value for what the file holds, or null when it can't be corrected (then the default). */
        private final Function<Object, T> corrector;
        private T value;

        ConfigValue(T defaultValue, Function<Object, T> corrector) {
            this.defaultValue = defaultValue;
            this.corrector = corrector;
            this.value = defaultValue;
        }

        /**
         * Before load runs this returns the default, unlike NeoForge, where getting a value before
         * its config is loaded throws IllegalStateException.
         */
        public T get() {
            return value;
        }

        void take(Object raw, String path) {
            T corrected = corrector.apply(raw);
            if (corrected == null) {
                LOGGER.warn("Config value {} = {} is invalid; using its default {}", path, raw, defaultValue);
                corrected = defaultValue;
            } else if (!corrected.equals(raw)) {
                LOGGER.warn("Config value {} = {} was corrected to {}", path, raw, corrected);
            }
            value = corrected;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(Integer defaultValue, Function<Object, Integer> corrector) {
            super(defaultValue, corrector);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Boolean defaultValue, Function<Object, Boolean> corrector) {
            super(defaultValue, corrector);
        }
    }
}
