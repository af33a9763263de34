package com.dalrovio.voxelphone.api;

import org.jetbrains.annotations.ApiStatus;

/**
 * Publishes the <b>single</b> {@link VoxelPhoneApi} instance. VoxelPhone binds the first-party
 * implementation during mod construction; {@link #get()} returns it from then on, and throws a precise
 * {@link IllegalStateException} (never a raw NPE) if queried earlier or with VoxelPhone absent.
 */
public final class VoxelPhoneApiProvider {
    /**
     * Volatile, so a bind on the construction thread is visible to get() on any other thread.
     */
    private static volatile VoxelPhoneApi instance;

    private VoxelPhoneApiProvider() {
    }

    /**
     * The API.
     *
     * @throws IllegalStateException if VoxelPhone has not finished mod construction, or is not installed.
     */
    public static VoxelPhoneApi get() {
        // The field is read once, so the null check and the return see the same value.
        VoxelPhoneApi api = instance;
        if (api == null) {
            throw new IllegalStateException(
                    "VoxelPhone API not yet available — queried before VoxelPhone's mod construction "
                            + "completed (e.g. from a static initializer) or VoxelPhone is not installed.");
        }
        return api;
    }

    /** Binds the implementation. First-party only: called from {@code VoxelPhone}'s constructor. */
    @ApiStatus.Internal
    public static void bind(VoxelPhoneApi api) {
        if (api == null) {
            throw new IllegalArgumentException("Cannot bind a null VoxelPhoneApi instance");
        }
        // No once-only guard: a second bind replaces the first.
        instance = api;
    }
}
