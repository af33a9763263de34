/*
 * Tells the receiver to clear one push notification on one phone. The notification is identified
 * by the phone id and the notification id, each written as a string of up to 36 characters.
 */
package com.dalrovio.voxelphone.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ClearPushNotificationPayload(String phoneId, String notificationId) implements CustomPacketPayload {
    public static final Type<ClearPushNotificationPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("voxelphone", "push_notification_clear")
    );
    /**
     * Reads the two strings back in the order they were written; a string longer than 36
     * characters fails decoding rather than being truncated.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClearPushNotificationPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, value) -> {
                buffer.writeUtf(value.phoneId, 36);
                buffer.writeUtf(value.notificationId, 36);
            },
            buffer -> new ClearPushNotificationPayload(buffer.readUtf(36), buffer.readUtf(36))
    );

    @Override
    public Type<ClearPushNotificationPayload> type() {
        return TYPE;
    }
}
