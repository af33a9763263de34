package com.dalrovio.voxelphone.theme.api;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * Bundled theme payload provider.
 *
 * <p>A source returns the theme's resource entries and the bytes for each of them.
 */
public interface IPhoneThemeSource {
	/**
	 * Each entry pairs a theme-relative path with the resource read supplies bytes for.
	 */
	List<ThemeEntry> entries();

	/**
	 * The demo source returns null for missing or unreadable resources.
	 */
	byte[] read(ThemeEntry entry);

	/**
	 * Theme-relative path plus the resource it is read from.
	 *
	 * <p>The path is the theme-relative location, such as {@code apps/dialer.png}.
	 */
	record ThemeEntry(String path, ResourceLocation resource) {
	}
}
