/*
 * Immutable carrier of one notification's source, app, icon, text and click action.
 */
package com.dalrovio.voxelphone.api.notifications;

public record PushNotificationRequest(
        String sourceModId,
        String appId,
        String iconPath,
        String text,
        String clickAction,
        String actionData
) {}
