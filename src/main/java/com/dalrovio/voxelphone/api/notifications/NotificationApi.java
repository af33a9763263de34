/*
 * Declares pushing a notification request to a player's UUID or to a phone's UUID.
 */
package com.dalrovio.voxelphone.api.notifications;

import java.util.UUID;

public interface NotificationApi {

    public abstract int pushToPlayer(UUID player, PushNotificationRequest request);

    public abstract boolean pushToPhone(UUID phoneId, PushNotificationRequest request);

}
