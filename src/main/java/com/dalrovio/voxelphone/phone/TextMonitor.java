/*
 * Logs each phone text sent to a player or a group. Every line goes to the server log, to a
 * per-session file under the world's logs/voxelphone folder, and as a chat message to each online
 * player who has switched monitoring on. startSession must run before record for the file copy to
 * happen; until then, or after it fails, lines reach only the logger and monitors. dumpGroup
 * writes a deleted group's whole history to its own archive file.
 */
package com.dalrovio.voxelphone.phone;

import com.dalrovio.voxelphone.VoxelPhone;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public final class TextMonitor {
	/**
	 * UUIDs of players who get a copy of every text; toggle and remove change it, and record reads
	 * it.
	 */
	private static final Set<UUID> MONITORS = ConcurrentHashMap.newKeySet();
	private static Path sessionLog;

	private TextMonitor() {
	}

	public static boolean toggle(ServerPlayer player) {
		// Returns the new state. A first call adds the UUID and returns true; a second finds it
		// present, removes it, and returns !true, so false.
		return MONITORS.add(player.getUUID()) || !MONITORS.remove(player.getUUID());
	}

	public static void remove(ServerPlayer player) {
		MONITORS.remove(player.getUUID());
	}

	/** Each server start gets its own text log file. */
	public static void startSession(MinecraftServer server) {
		Path directory = server.getWorldPath(LevelResource.ROOT).resolve("logs").resolve("voxelphone");
		try {
			Files.createDirectories(directory);
			// The name carries the local start time to the second, so a restart within the same
			// second reuses that file and appends to it.
			sessionLog = directory.resolve("texts-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")) + ".log");
		} catch (IOException exception) {
			VoxelPhone.LOGGER.warn("Could not create Voxel Phone text session log", exception);
			// Null switches off file writing in record, leaving the logger and monitors as the
			// only outputs.
			sessionLog = null;
		}
	}

	public static void record(ServerPlayer sender, PhoneRecord recipient, String text) {
		record(sender, recipient.ownerName(), text);
	}

	public static void recordGroup(ServerPlayer sender, PhoneGroup group, String text) {
		record(sender, group.name(), text);
	}

	private static void record(ServerPlayer sender, String destination, String text) {
		String line = "[" + sender.getGameProfile().getName() + "] -> [" + destination + "] >> " + text;
		VoxelPhone.LOGGER.info(line);
		if (sessionLog != null) {
			try {
				// CREATE with APPEND makes the first line create the file and later lines extend
				// it; each call opens and closes the file.
				Files.writeString(sessionLog, line + System.lineSeparator(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			} catch (IOException exception) {
				VoxelPhone.LOGGER.warn("Could not append Voxel Phone text session log", exception);
			}
		}
		// Only players online now are checked, so a monitor who is offline misses this line.
		sender.serverLevel().getServer().getPlayerList().getPlayers().stream()
				.filter(player -> MONITORS.contains(player.getUUID()))
				.forEach(player -> player.sendSystemMessage(Component.literal(line)));
	}

	public static void dumpGroup(MinecraftServer server, PhoneGroup group, List<PhoneMessage> messages) {
		Path directory = server.getWorldPath(LevelResource.ROOT).resolve("logs").resolve("voxelphone");
		try {
			Files.createDirectories(directory);
			// Every character other than a letter, digit, underscore or hyphen becomes an
			// underscore, so "My Group!" yields group-My_Group_- followed by the timestamp.
			Path archive = directory.resolve("group-" + group.name().replaceAll("[^A-Za-z0-9_-]", "_")
					+ "-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")) + ".log");
			StringBuilder builder = new StringBuilder("Group deleted: " + group.name() + " (owner " + group.ownerPhoneId() + ")\n");
			for (PhoneMessage message : messages) {
				builder.append('[').append(LocalDateTime.ofInstant(Instant.ofEpochMilli(message.sentAt()), ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
						.append("] ").append(message.senderPhoneId()).append(" >> ").append(message.text()).append('\n');
			}
			// Two groups whose names give the same file in the same second share it, one archive after the other.
			Files.writeString(archive, builder.toString(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			VoxelPhone.LOGGER.info("Archived {} messages of deleted group '{}'", messages.size(), group.name());
		} catch (IOException exception) {
			VoxelPhone.LOGGER.warn("Could not write archive for deleted group '" + group.name() + "'", exception);
		}
	}
}
