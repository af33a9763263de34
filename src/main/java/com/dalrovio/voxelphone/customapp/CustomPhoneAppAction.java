/*
 * An action a custom app runs, given the player and the app itself.
 */
package com.dalrovio.voxelphone.customapp;

import net.minecraft.server.level.ServerPlayer;

@FunctionalInterface
public interface CustomPhoneAppAction {
    void run(ServerPlayer player, CustomPhoneApp app);
}
