package com.dalrovio.voxelphone.phone;

import com.dalrovio.voxelphone.VoxelPhone;
import com.dalrovio.voxelphone.api.quicksettings.QuickSettingsTile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Server-side quick-settings-tile registry.
 *
 * <p>The global silent toggle is a regular registered tile under
 * {@link #BUILT_IN_SILENT_ID}, seeded lazily on first access. Its rendered
 * state is inverted from the phone's silent flag (on = ring, showing the
 * speaker icon; off = silent, the muted icon).
 */
public final class QuickSettingsService {
	public static final String BUILT_IN_SILENT_ID = "voxelphone_silent";

	/** Maximum number of tiles (built-in included). */
	public static final int MAX_TILES = 32;

	/**
	 * Ids are 1 to 32 chars of lowercase letters, digits, '_', '.' or '-'.
	 */
	private static final String ID_PATTERN = "[a-z0-9_.-]{1,32}";

	private QuickSettingsService() {
	}

	private record TileEntry(QuickSettingsTile tile) {
	}

	/**
	 * LinkedHashMap keeps registration order, which is the render order in snapshotEntries.
	 */
	private static final Map<String, TileEntry> TILES = new LinkedHashMap<>();
	private static boolean seeded = false;

	/**
	 * Seeding on every entry point puts the built-in first and counts it toward MAX_TILES, so at
	 * most 31 other tiles fit.
	 */
	private static void ensureSeeded() {
		if (seeded) {
			return;
		}
		seeded = true;
		TILES.put(BUILT_IN_SILENT_ID, new TileEntry(builtInSilentTile()));
	}

	/** The built-in global toggle; its action here is a no-op. */
	private static QuickSettingsTile builtInSilentTile() {
		return new QuickSettingsTile() {
			@Override public String sourceModId() { return "voxelphone"; }
			@Override public String id() { return BUILT_IN_SILENT_ID; }
			@Override public String iconPath() { return "textures/gfx/notification/icons8-mute-32.png"; }
			@Override public String label() { return ""; }
			@Override public String state() { return null; }
			@Override public String iconOn() { return "textures/gfx/notification/icons8-speaker-32.png"; }
			@Override public String iconOff() { return "textures/gfx/notification/icons8-mute-32.png"; }
			@Override public Consumer<UUID> onAction() { return phone -> { }; }
		};
	}

	/** Registers a tile with full shape validation; returns whether it was added. */
	public static boolean register(QuickSettingsTile tile) {
		ensureSeeded();
		if (tile == null) {
			return false;
		}
		if (blank(tile.sourceModId()) || blank(tile.id()) || blank(tile.label()) || blank(tile.iconPath())) {
			return false;
		}
		if (!tile.id().matches(ID_PATTERN)) {
			return false;
		}
		if (tile.label().length() > 16) {
			return false;
		}
		if (tile.iconPath().length() > 128) {
			return false;
		}
		if (tile.onAction() == null) {
			return false;
		}
		// A null state marks a plain action tile; otherwise the state must be exactly "on" or
		// "off". Both kinds need non-blank on and off icons.
		boolean toggle = tile.state() != null;
		if (toggle) {
			if (!"on".equals(tile.state()) && !"off".equals(tile.state())) {
				return false;
			}
			if (blank(tile.iconOn()) || blank(tile.iconOff())) {
				return false;
			}
		} else if (blank(tile.iconOn()) || blank(tile.iconOff())) {
			return false;
		}
		// Tiles cannot be replaced: the first registration of an id wins, including the built-in
		// id.
		if (TILES.size() >= MAX_TILES) {
			return false;
		}
		if (TILES.containsKey(tile.id())) {
			return false;
		}
		TILES.put(tile.id(), new TileEntry(tile));
		return true;
	}

	public static boolean exists(String tileId) {
		ensureSeeded();
		return TILES.containsKey(tileId);
	}

	/**
	 * A pure id comparison, so no seeding is needed.
	 */
	public static boolean isBuiltIn(String tileId) {
		return BUILT_IN_SILENT_ID.equals(tileId);
	}

	/**
	 * Fires a tile's action. Returns whether the tile existed and ran; a
	 * throwing callback is caught and logged.
	 */
	public static boolean fireAction(String tileId, UUID phoneId) {
		ensureSeeded();
		TileEntry entry = TILES.get(tileId);
		if (entry == null) {
			return false;
		}
		try {
			entry.tile().onAction().accept(phoneId);
			return true;
		} catch (RuntimeException thrown) {
			VoxelPhone.LOGGER.warn("VoxelPhone quick-settings tile '{}' action threw: {}", tileId, thrown.toString());
			return false;
		}
	}

	/**
	 * Registration-order list of tiles, each expanded to its renderable state
	 * for the supplied phone: icons of registered tiles flattened to
	 * {@code modid:path} strings, labels defaulted, and toggle state resolved
	 * (the built-in tracks the phone's inverted silent flag).
	 */
	public static List<QsRenderEntry> snapshotEntries(UUID phoneId, boolean phoneSilent) {
		ensureSeeded();
		List<QsRenderEntry> entries = new ArrayList<>();
		for (TileEntry entry : TILES.values()) {
			QuickSettingsTile tile = entry.tile();
			String modId = tile.sourceModId();
			// The built-in's icon paths are passed through without a "modid:" prefix, and its
			// label comes from the silent flag, not from label().
			if (BUILT_IN_SILENT_ID.equals(tile.id())) {
				// ON = ring (audible), showing the speaker; OFF = silent, the muted icon.
				boolean ringing = !phoneSilent;
				entries.add(new QsRenderEntry(BUILT_IN_SILENT_ID,
						tile.iconOn(),
						tile.iconOff(),
						ringing ? "Ring" : "Silent",
						ringing));
				continue;
			}
			boolean toggle = tile.state() != null;
			// state() is asked on every snapshot, so a tile can report a new state without
			// re-registering.
			boolean on = toggle && "on".equals(tile.state());
			String onIcon = blank(tile.iconOn()) ? tile.iconPath() : tile.iconOn();
			String offIcon = blank(tile.iconOff()) ? tile.iconPath() : tile.iconOff();
			// For example, mod "foo" with icon "textures/x.png" gives "foo:textures/x.png".
			entries.add(new QsRenderEntry(tile.id(),
					modId + ":" + onIcon,
					modId + ":" + offIcon,
					blank(tile.label()) ? "" : tile.label(),
					on));
		}
		return entries;
	}

	/** Renderable snapshot of one tile. */
	public record QsRenderEntry(String id, String iconOn, String iconOff, String label, boolean stateOn) {
	}

	private static boolean blank(String value) {
		return value == null || value.isBlank();
	}
}
