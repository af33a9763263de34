/*
 * Copies a fixed list of blank app-icon PNGs from the mod's bundled resources into a templates
 * folder under the game config directory. It creates the folder first, then copies each listed
 * file only if no file with that name is already there.
 */
package com.dalrovio.voxelphone.client;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Extracts the bundled blank app-icon templates into
 * {@code config/voxelphone/assets/templates/}.
 */
public final class PhoneAssetTemplates {
    private static final List<String> TEMPLATE_FILES = List.of(
        "app_blank_black.png",
        "app_blank_blue.png",
        "app_blank_cyan.png",
        "app_blank_darkorange.png",
        "app_blank_gray.png",
        "app_blank_green.png",
        "app_blank_lime.png",
        "app_blank_orange.png",
        "app_blank_pink.png",
        "app_blank_red.png",
        "app_blank_violet.png",
        "app_blank_white.png",
        "app_blank_yellow.png"
    );

    private PhoneAssetTemplates() {
    }

    /** Copies any missing templates into the working folder (existing files kept). */
    public static void extractMissingTemplates() {
        Path templateDirectory = FMLPaths.CONFIGDIR.get()
            .resolve("voxelphone")
            .resolve("assets")
            .resolve("templates");
        try {
            Files.createDirectories(templateDirectory);
            for (String fileName : TEMPLATE_FILES) {
                Path destination = templateDirectory.resolve(fileName);
                // Skipping existing files keeps any copies a user has edited, and it avoids the
                // error Files.copy raises when the target already exists.
                if (Files.exists(destination)) {
                    continue;
                }
                try (InputStream source = PhoneAssetTemplates.class.getResourceAsStream("/assets/voxelphone/templates/" + fileName)) {
                    // A listed name with no bundled resource is skipped without error.
                    if (source != null) {
                        Files.copy(source, destination);
                    }
                }
            }
        } catch (IOException exception) {
            // Any I/O failure stops the remaining copies and is rethrown as an unchecked
            // exception.
            throw new IllegalStateException("Unable to extract Voxel Phone icon templates", exception);
        }
    }
}
