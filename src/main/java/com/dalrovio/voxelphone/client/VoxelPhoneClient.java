/*
 * Opens phone screens on the client and routes server payloads to the screen or cache that uses
 * them. Each open method sets the screen first and then asks the server for a snapshot, so the
 * reply can find the new PhoneScreen already open. Snapshot and camera replies are dropped when
 * the matching screen is not open. Push notifications and photo or attachment bytes go into client
 * caches keyed by phone id, whatever screen is showing.
 */
package com.dalrovio.voxelphone.client;

import com.dalrovio.voxelphone.client.cache.PhonePhotoTextureCache;
import com.dalrovio.voxelphone.client.cache.PushNotificationClientCache;
import com.dalrovio.voxelphone.network.AttachmentDataPayload;
import com.dalrovio.voxelphone.network.PhoneSnapshotPayload;
import com.dalrovio.voxelphone.network.PhotoDataPayload;
import com.dalrovio.voxelphone.network.PhotoReservationResultPayload;
import com.dalrovio.voxelphone.network.PhotoUploadResultPayload;
import com.dalrovio.voxelphone.network.PushNotificationPayload;
import com.dalrovio.voxelphone.network.PushNotificationSnapshotPayload;
import com.dalrovio.voxelphone.network.RequestPhoneSnapshotPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class VoxelPhoneClient {
    private VoxelPhoneClient() {
    }

    /**
     * The snapshot request is sent after setScreen because receiveSnapshot only applies data to a
     * PhoneScreen that is currently open.
     */
    public static void openPhone(ItemStack phone) {
        Minecraft.getInstance().setScreen(new PhoneScreen(phone));
        PacketDistributor.sendToServer(RequestPhoneSnapshotPayload.INSTANCE);
    }

    /**
     * Works like openPhone, but the screen opens in its new-contact flow, filled in with the given
     * name and number.
     */
    public static void openPhoneToContact(ItemStack phone, String contactName, String phoneNumber) {
        Minecraft.getInstance().setScreen(PhoneScreen.forNewContact(phone, contactName, phoneNumber));
        PacketDistributor.sendToServer(RequestPhoneSnapshotPayload.INSTANCE);
    }

    public static void receiveSnapshot(PhoneSnapshotPayload payload) {
        if (Minecraft.getInstance().screen instanceof PhoneScreen phoneScreen) {
            phoneScreen.applySnapshot(payload);
        }
    }

    /**
     * A reply is applied only while a camera screen is open for the same phone id. A reply for
     * another phone, or one arriving after the camera closed, is ignored.
     */
    public static void receiveReservation(PhotoReservationResultPayload payload) {
        if (Minecraft.getInstance().screen instanceof CameraCaptureScreen camera
            && camera.matchesPhone(payload.phoneId())) {
            camera.receiveReservation(payload.token(), payload.reason());
        }
    }

    public static void receiveUploadResult(PhotoUploadResultPayload payload) {
        if (Minecraft.getInstance().screen instanceof CameraCaptureScreen camera
            && camera.matchesPhone(payload.phoneId())) {
            camera.receiveUploadResult(payload.success(), payload.message());
        }
    }

    /**
     * A notification whose id is not a UUID string is dropped. For example "abc" makes parseId
     * return null, so nothing is queued.
     */
    public static void receivePushNotification(PushNotificationPayload payload) {
        UUID id = parseId(payload.notificationId());
        if (id == null) {
            return;
        }
        PushNotificationClientCache.enqueue(payload.phoneId(), new PushNotificationClientCache.DisplayEntry(
            id, payload.appId(),
            ResourceLocation.fromNamespaceAndPath(
                payload.namespace(), payload.path()),
            payload.text(), payload.clickAction(), payload.actionData()));
    }

    /**
     * Builds the full list for one phone, skipping entries with unparsable ids, and then replaces
     * that phone's cached list instead of adding to it.
     */
    public static void receivePushSnapshot(PushNotificationSnapshotPayload payload) {
        List<PushNotificationClientCache.DisplayEntry> entries = new ArrayList<>();
        for (PushNotificationSnapshotPayload.Entry entry : payload.entries()) {
            UUID id = parseId(entry.notificationId());
            if (id == null) {
                continue;
            }
            entries.add(new PushNotificationClientCache.DisplayEntry(
                id, entry.appId(),
                ResourceLocation.fromNamespaceAndPath(
                    entry.namespace(), entry.path()),
                entry.text(), entry.clickAction(), entry.actionData()));
        }
        PushNotificationClientCache.replaceAll(payload.phoneId(), entries);
    }

    /**
     * Returns null for malformed text so callers can skip the entry instead of handling an
     * exception.
     */
    private static UUID parseId(String raw) {
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Photos and attachments share one texture cache, keyed by phone id plus the photo or
     * attachment id.
     */
    public static void receivePhoto(PhotoDataPayload payload) {
        PhonePhotoTextureCache.receive(payload.phoneId(), payload.photoId(), payload.png());
    }

    public static void receiveAttachment(AttachmentDataPayload payload) {
        PhonePhotoTextureCache.receive(payload.phoneId(), payload.attachmentId(), payload.png());
    }
}
