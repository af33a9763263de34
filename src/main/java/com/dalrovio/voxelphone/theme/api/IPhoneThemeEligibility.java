package com.dalrovio.voxelphone.theme.api;

import com.dalrovio.voxelphone.theme.PhoneTheme;

import net.minecraft.server.level.ServerPlayer;

/**
 * Optional gate that decides whether a theme is available to a given player.
 */
@FunctionalInterface
public interface IPhoneThemeEligibility {
	/**
	 * Returns true when the player may use the theme.
	 */
	boolean test(ServerPlayer player, PhoneTheme theme);
}
