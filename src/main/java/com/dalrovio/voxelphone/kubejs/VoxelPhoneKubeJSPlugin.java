/*
 * Adds the phone binding as the global voxelphone for server scripts only; every other script type
 * returns early and never sees it.
 */
package com.dalrovio.voxelphone.kubejs;

import dev.latvian.mods.kubejs.plugin.KubeJSPlugin;
import dev.latvian.mods.kubejs.script.BindingRegistry;
import dev.latvian.mods.kubejs.script.ScriptType;

public final class VoxelPhoneKubeJSPlugin implements KubeJSPlugin {
    @Override
    public void registerBindings(BindingRegistry bindings) {
        if (bindings.type() != ScriptType.SERVER) {
            return;
        }
        bindings.add("voxelphone", VoxelPhoneKubeJSBinding.INSTANCE);
    }
}
