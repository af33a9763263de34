/*
 * Fetches photos and message attachments from the server one at a time and keeps them as dynamic
 * textures keyed by UUID. ensure and ensureAttachment queue a request unless the id is already
 * cached or pending. requestNext sends the head of the queue only when no request is in flight and
 * a short gap has passed, and receive ends the in-flight request and starts that gap. tick must be
 * called regularly so that queued requests go out once the gap is over, and retain drops every id
 * outside a given set.
 */
package com.dalrovio.voxelphone.client.cache;

import com.mojang.blaze3d.platform.NativeImage;
import com.dalrovio.voxelphone.VoxelPhone;
import com.dalrovio.voxelphone.network.AttachmentDownloadPayload;
import com.dalrovio.voxelphone.network.PhotoDownloadPayload;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PhonePhotoTextureCache {
    private static final Map<UUID, ResourceLocation> TEXTURES = new HashMap<>();
    private static final Set<UUID> PENDING = new HashSet<>();
    private static final Deque<Request> REQUESTS = new ArrayDeque<>();
    /**
     * True from the sending of a request until receive handles any reply, so only one download is
     * outstanding at a time.
     */
    private static boolean requestInFlight;
    /**
     * Holds the System.nanoTime value before which no new request is sent.
     */
    private static long nextRequestAt;
    private PhonePhotoTextureCache() {}
    public static ResourceLocation get(UUID photoId) { return TEXTURES.get(photoId); }
    public static void ensure(String phoneId, UUID photoId) {
        if (TEXTURES.containsKey(photoId) || !PENDING.add(photoId)) return;
        REQUESTS.addLast(new Request(phoneId, photoId, false));
        requestNext();
    }
    public static void ensureAttachment(String phoneId, UUID messageId) {
        // Attachments share the photo maps, keyed by message id instead of photo id.
        if (TEXTURES.containsKey(messageId) || !PENDING.add(messageId)) return;
        REQUESTS.addLast(new Request(phoneId, messageId, true));
        requestNext();
    }
    public static void receive(String phoneId, String photoId, byte[] png) {
        try {
            UUID id = UUID.fromString(photoId);
            PENDING.remove(id);
            // An empty reply ends the request without a texture; the id is no longer pending, so a
            // later ensure queues it again.
            if (png.length == 0) return;
            NativeImage image = NativeImage.read(png);
            ResourceLocation textureId = ResourceLocation.fromNamespaceAndPath("voxelphone", "dynamic/photo/" + id);
            Minecraft.getInstance().getTextureManager().release(textureId);
            Minecraft.getInstance().getTextureManager().register(textureId, new DynamicTexture(image));
            TEXTURES.put(id, textureId);
        } catch (IllegalArgumentException | IOException exception) {
            VoxelPhone.LOGGER.warn("VoxelPhone failed to decode photo/attachment {}: {}", photoId, exception.toString());
        } finally {
            requestInFlight = false;
            // Adding 125 000 000 ns makes a 125 ms pause after every reply, including failed
            // decodes.
            nextRequestAt = System.nanoTime() + 125_000_000L;
        }
    }
    public static void tick() { requestNext(); }
    public static void retain(Set<UUID> photoIds) {
        TEXTURES.entrySet().removeIf(entry -> {
            if (photoIds.contains(entry.getKey())) return false;
            // Textures for ids that are not kept are released from the texture manager before
            // their entries leave the map.
            Minecraft.getInstance().getTextureManager().release(entry.getValue());
            return true;
        });
        PENDING.retainAll(photoIds);
        // Queued requests for dropped ids are discarded as well.
        REQUESTS.removeIf(request -> !photoIds.contains(request.photoId()));
    }

    private static void requestNext() {
        if (requestInFlight || REQUESTS.isEmpty() || System.nanoTime() < nextRequestAt) return;
        Request request = REQUESTS.removeFirst();
        requestInFlight = true;
        // For attachments, the message id travels in the photoId field of Request.
        if (request.attachment()) PacketDistributor.sendToServer(new AttachmentDownloadPayload(request.phoneId(), request.photoId().toString()));
        else PacketDistributor.sendToServer(new PhotoDownloadPayload(request.phoneId(), request.photoId().toString()));
    }

    private record Request(String phoneId, UUID photoId, boolean attachment) {}
}
