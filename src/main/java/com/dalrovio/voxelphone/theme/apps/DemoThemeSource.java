/*
 * Supplies a fixed demo theme: entries maps eight app icons plus one extra image from one texture
 * folder to apps/ paths, and read loads each entry's bytes from the owning mod's file.
 */
package com.dalrovio.voxelphone.theme.apps;

import com.dalrovio.voxelphone.theme.api.IPhoneThemeSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

public final class DemoThemeSource implements IPhoneThemeSource {
	private static final String DEMO_ROOT = "textures/gfx/demo_theme/";
	private static final List<String> APP_ICONS = List.of(
		"app_appstore",
		"app_camera",
		"app_contacts",
		"app_gallery",
		"app_market",
		"app_notes",
		"app_settings",
		"app_text"
	);

	@Override
	public List<ThemeEntry> entries() {
		List<ThemeEntry> entries = new ArrayList<>();
		for (String icon : APP_ICONS) {
			// For example, app_camera becomes path apps/app_camera.png, read from
			// voxelphone:textures/gfx/demo_theme/app_camera.png.
			entries.add(new ThemeEntry(
				"apps/" + icon + ".png",
				resource(DEMO_ROOT + icon + ".png")
			));
		}
		entries.add(new ThemeEntry("apps/peter.darkify48.png", resource(DEMO_ROOT + "peter.darkify48.png")));
		return entries;
	}

	@Override
	public byte[] read(ThemeEntry entry) {
		try {
			// Finds the mod whose id equals the resource namespace, then resolves
			// assets/<namespace>/<path> inside that mod's file.
			Path resource = ModList.get().getModContainerById(entry.resource().getNamespace())
				.orElse(null).getModInfo().getOwningFile().getFile()
				.findResource("assets", entry.resource().getNamespace(), entry.resource().getPath());
			// Returns null when the resource is absent, so callers must handle a null payload.
			return resource == null ? null : Files.readAllBytes(resource);
		} catch (IOException exception) {
			// Read failures also give null instead of propagating.
			return null;
		}
	}

	private static ResourceLocation resource(String path) {
		return ResourceLocation.fromNamespaceAndPath("voxelphone", path);
	}
}
