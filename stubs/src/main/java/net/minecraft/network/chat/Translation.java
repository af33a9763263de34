// Stand-in for Minecraft's TranslatableContents and Language: a translation key with its arguments, resolved
// against every assets/<namespace>/lang/en_us.json on the class path.
package net.minecraft.network.chat;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.network.chat.contents.ComponentContents;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

record Translation(String key, List<Object> args) implements ComponentContents {
    /** %s, %d, %1$s, %% ; anything else after a % is unsupported. */
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    Translation(String key, Object[] args) {
        this(key, Collections.unmodifiableList(Arrays.asList(args.clone())));
    }

    /**
     * The translated text with its arguments filled in; the key itself when no language file has it,
     * the untouched pattern when the pattern does not fit the arguments.
     */
    String resolve() {
        StringBuilder text = new StringBuilder();
        visit((style, piece) -> {
            text.append(piece);
            return Optional.empty();
        }, Style.EMPTY);
        return text.toString();
    }

    /** The pieces of the translated text in order; an argument that is a component brings its own styles. */
    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        // This stub holds only en_us entries, so a lookup never follows a chosen game language,
        // unlike Minecraft, which resolves keys against the currently selected Language.
        String pattern = Language.ENTRIES.get(key);
        if (pattern == null) {
            return consumer.accept(style, key);
        }
        List<Object> parts;
        try {
            parts = decompose(pattern);
        } catch (IllegalArgumentException badPattern) {
            return consumer.accept(style, pattern);
        }
        Optional<T> result = Optional.empty();
        for (int i = 0; result.isEmpty() && i < parts.size(); i++) {
            result = parts.get(i) instanceof Component component ? component.visit(consumer, style)
                    : consumer.accept(style, (String) parts.get(i));
        }
        return result;
    }

    /** The pattern split into its literal text (Strings) and its arguments (Components, other values as Strings). */
    private List<Object> decompose(String pattern) {
        List<Object> parts = new ArrayList<>();
        Matcher matcher = FORMAT.matcher(pattern);
        int copied = 0;
        int nextArg = 0;
        while (matcher.find()) {
            parts.add(pattern.substring(copied, matcher.start()));
            String conversion = matcher.group(2);
            if (conversion.equals("%") && matcher.group(1) == null) {
                parts.add("%");
            } else if (conversion.equals("s") || conversion.equals("d")) {
                int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : nextArg++;
                if (index < 0 || index >= args.size()) {
                    throw new IllegalArgumentException("No argument " + (index + 1) + " for '" + key + "'");
                }
                Object arg = args.get(index);
                parts.add(arg instanceof Component ? arg : String.valueOf(arg));
            } else {
                throw new IllegalArgumentException("Unsupported format '" + matcher.group() + "' in '" + key + "'");
            }
            copied = matcher.end();
        }
        parts.add(pattern.substring(copied));
        return parts;
    }

    /** All en_us entries, read once on first use. */
    private static final class Language {
        private static final Logger LOGGER = LoggerFactory.getLogger(Language.class);
        private static final Pattern LANG_FILE = Pattern.compile("assets/([^/]+)/lang/en_us\\.json");
        static final Map<String, String> ENTRIES = load();

        private static Map<String, String> load() {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = Translation.class.getClassLoader();
            }
            Map<String, String> entries = new HashMap<>();
            try {
                Set<String> namespaces = new TreeSet<>();
                Enumeration<URL> roots = loader.getResources("assets");
                while (roots.hasMoreElements()) {
                    namespaces.addAll(namespacesUnder(roots.nextElement()));
                }
                for (String namespace : namespaces) {
                    Enumeration<URL> files = loader.getResources("assets/" + namespace + "/lang/en_us.json");
                    while (files.hasMoreElements()) {
                        URL file = files.nextElement();
                        try (InputStream in = file.openStream()) {
                            // Here every value must be a JSON string, or the whole file is
                            // skipped. Minecraft's loader also turns number and boolean values
                            // into their text.
                            entries.putAll(Json.parseFlatObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                        } catch (IOException | IllegalArgumentException unreadable) {
                            LOGGER.warn("Skipping language file {}: {}", file, unreadable.getMessage());
                        }
                    }
                }
            } catch (IOException failure) {
                LOGGER.warn("Could not list language files: {}", failure.getMessage());
            }
            return entries;
        }

        /** Names of the namespaces under an "assets" folder that have an en_us.json. */
        private static Set<String> namespacesUnder(URL assets) throws IOException {
            Set<String> namespaces = new TreeSet<>();
            if (assets.getProtocol().equals("file")) {
                Path folder;
                try {
                    folder = Path.of(assets.toURI());
                } catch (URISyntaxException badUrl) {
                    return namespaces;
                }
                try (Stream<Path> children = Files.list(folder)) {
                    children.filter(child -> Files.isRegularFile(child.resolve("lang").resolve("en_us.json")))
                            .forEach(child -> namespaces.add(child.getFileName().toString()));
                }
            } else {
                URLConnection connection = assets.openConnection();
                if (connection instanceof JarURLConnection jarConnection) {
                    jarConnection.setUseCaches(false);
                    try (JarFile jar = jarConnection.getJarFile()) {
                        for (JarEntry entry : Collections.list(jar.entries())) {
                            Matcher matcher = LANG_FILE.matcher(entry.getName());
                            if (matcher.matches()) {
                                namespaces.add(matcher.group(1));
                            }
                        }
                    }
                }
            }
            return namespaces;
        }
    }

    /** Reads a JSON object whose values are all strings, e.g. {"a.b": "text"}. */
    private static final class Json {
        private final String text;
        private int position;

        private Json(String text) {
            this.text = text;
        }

        static Map<String, String> parseFlatObject(String text) {
            Json json = new Json(text);
            Map<String, String> entries = new HashMap<>();
            json.expect('{');
            if (json.peek() == '}') {
                json.position++;
            } else {
                while (true) {
                    String name = json.string();
                    json.expect(':');
                    entries.put(name, json.string());
                    char next = json.next();
                    if (next == '}') {
                        break;
                    }
                    if (next != ',') {
                        throw json.error("expected ',' or '}'");
                    }
                }
            }
            if (json.peek() != 0) {
                throw json.error("unexpected text after the object");
            }
            return entries;
        }

        /** The next character that is not white space (0 at the end), without consuming it. */
        private char peek() {
            while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
                position++;
            }
            return position < text.length() ? text.charAt(position) : 0;
        }

        private char next() {
            char c = peek();
            if (c == 0) {
                throw error("unexpected end");
            }
            position++;
            return c;
        }

        private void expect(char wanted) {
            if (next() != wanted) {
                throw error("expected '" + wanted + "'");
            }
        }

        private String string() {
            expect('"');
            StringBuilder value = new StringBuilder();
            while (true) {
                if (position >= text.length()) {
                    throw error("unterminated string");
                }
                char c = text.charAt(position++);
                if (c == '"') {
                    return value.toString();
                }
                if (c != '\\') {
                    value.append(c);
                    continue;
                }
                if (position >= text.length()) {
                    throw error("unterminated escape");
                }
                char escaped = text.charAt(position++);
                switch (escaped) {
                    case '"', '\\', '/' -> value.append(escaped);
                    case 'b' -> value.append('\b');
                    case 'f' -> value.append('\f');
                    case 'n' -> value.append('\n');
                    case 'r' -> value.append('\r');
                    case 't' -> value.append('\t');
                    case 'u' -> {
                        if (position + 4 > text.length()) {
                            throw error("short \\u escape");
                        }
                        try {
                            value.append((char) Integer.parseInt(text.substring(position, position + 4), 16));
                        } catch (NumberFormatException notHex) {
                            throw error("bad \\u escape");
                        }
                        position += 4;
                    }
                    default -> throw error("bad escape \\" + escaped);
                }
            }
        }

        private IllegalArgumentException error(String problem) {
            return new IllegalArgumentException(problem + " at character " + position);
        }
    }
}
