/*
 * Describes a quick-settings tile through accessors for its owning mod, id, label, state and
 * icons, plus a Consumer of UUID returned by onAction.
 */
package com.dalrovio.voxelphone.api.quicksettings;

import java.util.UUID;
import java.util.function.Consumer;

public interface QuickSettingsTile {

    public abstract String sourceModId();

    public abstract String id();

    public abstract String iconPath();

    public abstract String label();

    public abstract String state();

    public abstract String iconOn();

    public abstract String iconOff();

    public abstract Consumer<UUID> onAction();

}
