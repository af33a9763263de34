/*
 * Pushes one notification for a phone as eight strings: a namespace and path pair, an app id,
 * text, a notification id, a click action and its action data.
 */
package com.dalrovio.voxelphone.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PushNotificationPayload(
        String phoneId,
        String namespace,
        String path,
        String appId,
        String text,
        String notificationId,
        String clickAction,
        String actionData
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PushNotificationPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("voxelphone", "push_notification"));
    /**
     * Each field has its own character cap: 36 for the phone and notification ids, 32 for the
     * namespace and click action, 128 for the path and action data, 64 for the app id and 96 for
     * the text.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PushNotificationPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, value) -> {
                        buffer.writeUtf(value.phoneId, 36);
                        buffer.writeUtf(value.namespace, 32);
                        buffer.writeUtf(value.path, 128);
                        buffer.writeUtf(value.appId, 64);
                        buffer.writeUtf(value.text, 96);
                        buffer.writeUtf(value.notificationId, 36);
                        buffer.writeUtf(value.clickAction, 32);
                        buffer.writeUtf(value.actionData, 128);
                    },
                    buffer -> new PushNotificationPayload(
                            buffer.readUtf(36),
                            buffer.readUtf(32),
                            buffer.readUtf(128),
                            buffer.readUtf(64),
                            buffer.readUtf(96),
                            buffer.readUtf(36),
                            buffer.readUtf(32),
                            buffer.readUtf(128)
                    )
            );

    @Override
    public CustomPacketPayload.Type<PushNotificationPayload> type() {
        return TYPE;
    }
}
