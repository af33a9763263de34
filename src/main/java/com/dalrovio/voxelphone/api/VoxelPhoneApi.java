package com.dalrovio.voxelphone.api;

import com.dalrovio.voxelphone.api.notifications.NotificationApi;
import com.dalrovio.voxelphone.api.quicksettings.QuickSettingsApi;

/**
 * The published entry point of the VoxelPhone API: one type-safe service accessor from which every
 * extension surface hangs, currently {@link #notifications()} and {@link #quickSettings()}.
 *
 * <p>Addon authors obtain the instance from {@link VoxelPhoneApiProvider#get()}, which is available once
 * VoxelPhone's mod construction has completed.
 */
public interface VoxelPhoneApi {

    /** Push notifications into the phone. */
    NotificationApi notifications();

    /** Quick-Settings tiles. */
    QuickSettingsApi quickSettings();
}
