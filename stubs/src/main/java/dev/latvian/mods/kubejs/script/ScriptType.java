// Stand-in for KubeJS's ScriptType: which scripts run; here only the server's.
package dev.latvian.mods.kubejs.script;

public enum ScriptType {
    /** kubejs/server_scripts, run as the server starts. */
    SERVER
}
