// Stand-in for KubeJS's KubeJSPlugin: a mod's hook into KubeJS, named in its kubejs.plugins.txt.
package dev.latvian.mods.kubejs.plugin;

import dev.latvian.mods.kubejs.script.BindingRegistry;

public interface KubeJSPlugin {
    /** Adds global names for the scripts of the registry's type; a plugin adds none unless it overrides this. */
    default void registerBindings(BindingRegistry bindings) {
    }
}
