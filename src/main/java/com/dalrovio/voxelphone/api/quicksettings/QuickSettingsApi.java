/*
 * Declares one boolean-returning method for registering a quick-settings tile.
 */
package com.dalrovio.voxelphone.api.quicksettings;

public interface QuickSettingsApi {

    public abstract boolean register(QuickSettingsTile tile);

}
