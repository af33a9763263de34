package com.dalrovio.voxelphone.phone;

import com.mojang.logging.LogUtils;
import com.dalrovio.voxelphone.network.PushNotificationPayload;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side construction helpers for push notifications: build the
 * {@link PhonePushNotification} (auto-generated id + timestamp), persist it,
 * trigger the tone, and send the live payload to the owner if online.
 */
public final class PushNotificationService {
	public static final String TEXTS_APP_ID = "voxelphone_texts";

	private PushNotificationService() {
	}

	/**
	 * Default click behaviour: the "OpenApp" action with empty action data.
	 */
	public static Optional<PhonePushNotification> push(MinecraftServer server, UUID recipientPhoneId, PhoneRecord recipientPhone,
			String appId, ResourceLocation icon, String text) {
		return push(server, recipientPhoneId, recipientPhone, appId, icon, text, "OpenApp", "");
	}

	/**
	 * Creates a one-shot push notification, persists it to the recipient's queue,
	 * and, if the phone's owner is online, also delivers it live. Returns the created
	 * notification, or empty if the inputs are invalid. Text is cut to 96 characters.
	 */
	public static Optional<PhonePushNotification> push(MinecraftServer server, UUID recipientPhoneId, PhoneRecord recipientPhone,
			String appId, ResourceLocation icon, String text, String clickAction, String actionData) {
		// clickAction and actionData are not checked and are passed through as given.
		if (recipientPhoneId == null || appId == null || appId.isBlank() || icon == null || text == null) {
			return Optional.empty();
		}

		// Counts UTF-16 chars: a 100-char text keeps its first 96.
		String summary = text.length() > PhonePushNotification.MAX_TEXT_LENGTH
				? text.substring(0, PhonePushNotification.MAX_TEXT_LENGTH)
				: text;
		PhonePushNotification notification = new PhonePushNotification(
				UUID.randomUUID(),
				appId,
				icon.toString(),
				summary,
				System.currentTimeMillis(),
				clickAction,
				actionData);

		// All queues live on the overworld's data, whatever dimension the player is in. The queued
		// copy is kept even when it is also delivered live, until it is dequeued.
		PushNotificationSavedData.get(server.overworld()).push(recipientPhoneId, notification);
		playTone(server, recipientPhoneId, recipientPhone, appId);
		sendLive(server, recipientPhoneId, notification);
		return Optional.of(notification);
	}

	/** Plays the recipient-selected push tone on their player (non-text Apps only). */
	private static void playTone(MinecraftServer server, UUID recipientPhoneId, PhoneRecord recipientPhone, String appId) {
		// A null record, the texts app or a silent phone skips only the tone. The notification is
		// still queued and sent.
		if (recipientPhone == null || TEXTS_APP_ID.equals(appId) || recipientPhone.silent()) {
			return;
		}
		// The tone is stored as a full "namespace:path".
		SoundEvent sound = BuiltInRegistries.SOUND_EVENT
				.get(ResourceLocation.parse(recipientPhone.pushTone()));
		if (sound == null) {
			// Unknown tone: skip the ding rather than throw.
			LogUtils.getLogger().warn("VoxelPhone push tone '{}' not found in registry; skipping playback", recipientPhone.pushTone());
			return;
		}
		// playNotifySound is audible only to this player.
		ownerOf(server, recipientPhoneId).ifPresent(player ->
				player.playNotifySound(sound, SoundSource.PLAYERS, 0.8F, 1.0F));
	}

	/** If the recipient phone's owner is online, sends the payload over the network. */
	private static void sendLive(MinecraftServer server, UUID recipientPhoneId, PhonePushNotification notification) {
		ownerOf(server, recipientPhoneId).ifPresent(player -> {
			// A malformed icon string skips only the live send; the queued copy remains.
			ResourceLocation icon = ResourceLocation.tryParse(notification.icon());
			if (icon == null) {
				return;
			}
			PacketDistributor.sendToPlayer(player, new PushNotificationPayload(
					recipientPhoneId.toString(),
					icon.getNamespace(),
					icon.getPath(),
					notification.appId(),
					notification.text(),
					notification.id().toString(),
					notification.clickAction(),
					notification.actionData()));
		});
	}

	/**
	 * Empty when the phone id is unknown or its owner is offline.
	 */
	private static Optional<ServerPlayer> ownerOf(MinecraftServer server, UUID phoneId) {
		return PhoneSavedData.get(server.overworld()).get(phoneId)
				.flatMap(phone -> Optional.ofNullable(server.getPlayerList().getPlayer(phone.ownerId())));
	}
}
