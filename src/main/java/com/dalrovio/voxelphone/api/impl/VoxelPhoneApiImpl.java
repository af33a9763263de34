/*
 * Holds one notification and one quick-settings implementation, each created together with this
 * object; the accessors return those same instances on every call.
 */
package com.dalrovio.voxelphone.api.impl;

import com.dalrovio.voxelphone.api.VoxelPhoneApi;
import com.dalrovio.voxelphone.api.notifications.NotificationApi;
import com.dalrovio.voxelphone.api.quicksettings.QuickSettingsApi;

import org.jetbrains.annotations.ApiStatus;

/** The first-party {@link VoxelPhoneApi} — the composite root handed out by {@link com.dalrovio.voxelphone.api.VoxelPhoneApiProvider}. */
@ApiStatus.Internal
public final class VoxelPhoneApiImpl implements VoxelPhoneApi {
    /**
     * Created eagerly, so it already exists when VoxelPhone's constructor binds this API, before
     * any IMC stage runs.
     */
    private final NotificationApi notifications = new NotificationApiImpl();
    private final QuickSettingsApi quickSettings = new QuickSettingsApiImpl();

    @Override
    public NotificationApi notifications() {
        return notifications;
    }

    @Override
    public QuickSettingsApi quickSettings() {
        return quickSettings;
    }
}
