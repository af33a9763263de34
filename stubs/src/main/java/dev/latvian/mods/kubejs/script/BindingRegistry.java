// Stand-in for KubeJS's BindingRegistry: the global names plugins give to the scripts of one type.
package dev.latvian.mods.kubejs.script;

public interface BindingRegistry {
    ScriptType type();

    void add(String name, Object value);
}
