// Stand-in for KubeJS's script loading (internal): creates the plugins of every kubejs.plugins.txt, collects their
// server bindings and runs <gameDir>/kubejs/server_scripts/**.js in Rhino, one shared scope, in path order.
package dev.latvian.mods.kubejs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dev.latvian.mods.kubejs.plugin.KubeJSPlugin;
import dev.latvian.mods.kubejs.script.BindingRegistry;
import dev.latvian.mods.kubejs.script.ScriptType;

public final class KubeJSRunner {
    private static final Logger LOGGER = LoggerFactory.getLogger("KubeJS Server");

    private KubeJSRunner() {
    }

    /** Internal: runs the server scripts of gameDir with the bindings of every plugin. */
    public static void runServerScripts(Path gameDir) {
        // Only the plugins' names reach the scope; KubeJS itself also binds its own globals, such
        // as console and its event groups, which scripts run here lack.
        Map<String, Object> bindings = new LinkedHashMap<>();
        BindingRegistry registry = new BindingRegistry() {
            @Override
            public ScriptType type() {
                return ScriptType.SERVER;
            }

            @Override
            public void add(String name, Object value) {
                bindings.put(name, value);
            }
        };
        plugins().forEach(plugin -> plugin.registerBindings(registry));

        Path dir = gameDir.resolve("kubejs").resolve("server_scripts");
        if (!Files.isDirectory(dir)) {
            return;
        }
        List<Path> scripts;
        try (Stream<Path> files = Files.walk(dir)) {
            // Plain path order; KubeJS itself also reads a "// priority:" header and "// ignored:"
            // lines, which this stub does not.
            scripts = files.filter(f -> f.toString().endsWith(".js") && Files.isRegularFile(f)).sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try (Context cx = Context.enter()) {
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.getWrapFactory().setJavaPrimitiveWrap(false);
            ScriptableObject scope = cx.initStandardObjects();
            bindings.forEach((name, value) ->
                    ScriptableObject.putProperty(scope, name, Context.javaToJS(value, scope, cx)));
            for (Path script : scripts) {
                String name = dir.relativize(script).toString().replace('\\', '/');
                try (Reader reader = Files.newBufferedReader(script, StandardCharsets.UTF_8)) {
                    cx.evaluateReader(scope, reader, name, 1, null);
                    LOGGER.info("Loaded script server_scripts:{}", name);
                } catch (RhinoException e) {
                    LOGGER.error("Error in server_scripts:{}#{}: {}", name, e.lineNumber(), e.details());
                } catch (IOException | RuntimeException e) {
                    LOGGER.error("Error in server_scripts:{}: {}", name, e.toString());
                }
            }
        }
    }

    /** One instance of each class named in a kubejs.plugins.txt on the classpath (first word of a line; # comments). */
    private static List<KubeJSPlugin> plugins() {
        List<KubeJSPlugin> plugins = new ArrayList<>();
        try {
            Enumeration<URL> lists = KubeJSRunner.class.getClassLoader().getResources("kubejs.plugins.txt");
            while (lists.hasMoreElements()) {
                URL list = lists.nextElement();
                try (BufferedReader in = new BufferedReader(new InputStreamReader(list.openStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        line = line.replaceAll("#.*", "").strip();
                        if (!line.isEmpty()) {
                            // Only the class name is used; KubeJS reads further words on the line
                            // as mod ids that must be loaded, which this stub ignores.
                            plugins.add(create(line.split("\\s+")[0]));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return plugins;
    }

    private static KubeJSPlugin create(String className) {
        try {
            return (KubeJSPlugin) Class.forName(className, true, KubeJSRunner.class.getClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Could not create KubeJS plugin " + className, e);
        }
    }
}
