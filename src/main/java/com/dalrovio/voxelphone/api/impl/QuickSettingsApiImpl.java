package com.dalrovio.voxelphone.api.impl;

import com.dalrovio.voxelphone.api.quicksettings.QuickSettingsApi;
import com.dalrovio.voxelphone.api.quicksettings.QuickSettingsTile;
import com.dalrovio.voxelphone.phone.QuickSettingsService;

import org.jetbrains.annotations.ApiStatus;

/**
 * The first-party {@link QuickSettingsApi}. {@link #register} forwards the tile to
 * {@link QuickSettingsService}.
 */
@ApiStatus.Internal
public final class QuickSettingsApiImpl implements QuickSettingsApi {
    /**
     * Adds no checks of its own and returns QuickSettingsService.register's result unchanged.
     */
    @Override
    public boolean register(QuickSettingsTile tile) {
        return QuickSettingsService.register(tile);
    }
}
