/*
 * A per-player test for a custom app, given the player and the app.
 */
package com.dalrovio.voxelphone.customapp;

import net.minecraft.server.level.ServerPlayer;

@FunctionalInterface
public interface CustomPhoneAppEligibility {
    boolean test(ServerPlayer player, CustomPhoneApp app);
}
