/*
 * Sends a phone's notification list in one packet: the phone id, a VarInt count, then each entry's
 * fields in turn. Entries carry the same fields as the single push payload, minus the phone id and
 * plus a creation timestamp. Both directions cap the list at MAX_ENTRIES.
 */
package com.dalrovio.voxelphone.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PushNotificationSnapshotPayload(String phoneId, List<Entry> entries) implements CustomPacketPayload {
    /**
     * Encode keeps only the first 32 entries, while decode rejects any count above 32, so the two
     * sides share one ceiling.
     */
    public static final int MAX_ENTRIES = 32;

    /**
     * Entry field order is also the wire order. createdAt goes out as a fixed eight-byte long
     * between the notification id and the click action.
     */
    public record Entry(
            String namespace,
            String path,
            String appId,
            String text,
            String notificationId,
            long createdAt,
            String clickAction,
            String actionData
    ) {
    }

    public static final CustomPacketPayload.Type<PushNotificationSnapshotPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("voxelphone", "push_notification_snapshot"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PushNotificationSnapshotPayload> STREAM_CODEC =
            StreamCodec.of(PushNotificationSnapshotPayload::encode, PushNotificationSnapshotPayload::decode);

    private static void encode(
            final RegistryFriendlyByteBuf buffer,
            final PushNotificationSnapshotPayload payload
    ) {
        buffer.writeUtf(payload.phoneId, 36);
        // The count written is the bounded size, not the original one. With 40 entries, the prefix
        // is 32 and only those 32 entries follow.
        List<Entry> entries = bounded(payload.entries);
        buffer.writeVarInt(entries.size());
        for (Entry entry : entries) {
            buffer.writeUtf(entry.namespace, 32);
            buffer.writeUtf(entry.path, 128);
            buffer.writeUtf(entry.appId, 64);
            buffer.writeUtf(entry.text, 96);
            buffer.writeUtf(entry.notificationId, 36);
            buffer.writeLong(entry.createdAt);
            buffer.writeUtf(entry.clickAction, 32);
            buffer.writeUtf(entry.actionData, 128);
        }
    }

    private static PushNotificationSnapshotPayload decode(final RegistryFriendlyByteBuf buffer) {
        String phoneId = buffer.readUtf(36);
        int count = buffer.readVarInt();
        // The count is checked before the list is sized, so an out-of-range count throws instead
        // of allocating. A count of zero gives an empty list.
        if (count < 0 || count > MAX_ENTRIES) {
            throw new IllegalArgumentException("Invalid push notification count");
        }
        List<Entry> entries = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            entries.add(new Entry(
                    buffer.readUtf(32),
                    buffer.readUtf(128),
                    buffer.readUtf(64),
                    buffer.readUtf(96),
                    buffer.readUtf(36),
                    buffer.readLong(),
                    buffer.readUtf(32),
                    buffer.readUtf(128)
            ));
        }
        return new PushNotificationSnapshotPayload(phoneId, entries);
    }

    private static List<Entry> bounded(final List<Entry> entries) {
        // subList returns a view of the first 32 elements rather than a copy; encode only iterates
        // it once.
        return entries.size() > MAX_ENTRIES
                ? entries.subList(0, MAX_ENTRIES)
                : entries;
    }

    @Override
    public CustomPacketPayload.Type<PushNotificationSnapshotPayload> type() {
        return TYPE;
    }
}
