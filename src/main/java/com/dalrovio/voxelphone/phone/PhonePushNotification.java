/*
 * Holds a phone notification and cleans its fields in the constructor. Null strings become empty,
 * text is cut to MAX_TEXT_LENGTH characters, and a null or blank click action becomes
 * ACTION_OPEN_APP. save writes each field under a fixed key, and load passes the stored values
 * back through the same constructor.
 */
package com.dalrovio.voxelphone.phone;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * A phone notification whose fields are sanitized on construction.
 */
public record PhonePushNotification(
        UUID id, String appId, String icon, String text, long createdAt,
        String clickAction, String actionData
) {
    public static final int MAX_TEXT_LENGTH = 96;
    public static final String ACTION_OPEN_APP = "OpenApp";
    public static final String ACTION_OPEN_CHAT = "OpenChat";

    private static final String ID = "id";
    private static final String APP_ID = "app_id";
    private static final String ICON = "icon";
    private static final String TEXT = "text";
    private static final String CREATED_AT = "created_at";
    private static final String CLICK_ACTION = "click_action";
    private static final String ACTION_DATA = "action_data";

    public PhonePushNotification {
        appId = appId == null ? "" : appId;
        icon = icon == null ? "" : icon;
        // Truncation comes before the null check, so a 100-character text keeps its first 96
        // characters.
        if (text != null && text.length() > MAX_TEXT_LENGTH) text = text.substring(0, MAX_TEXT_LENGTH);
        text = text == null ? "" : text;
        clickAction = clickAction == null || clickAction.isBlank() ? ACTION_OPEN_APP : clickAction;
        actionData = actionData == null ? "" : actionData;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID(ID, id);
        tag.putString(APP_ID, appId);
        tag.putString(ICON, icon);
        tag.putString(TEXT, text);
        tag.putLong(CREATED_AT, createdAt);
        tag.putString(CLICK_ACTION, clickAction);
        tag.putString(ACTION_DATA, actionData);
        return tag;
    }

    /**
     * Missing string keys read as empty and then take the constructor defaults, so a tag without
     * click_action loads as OpenApp.
     */
    public static PhonePushNotification load(CompoundTag tag) {
        return new PhonePushNotification(
                tag.getUUID(ID),
                tag.getString(APP_ID),
                tag.getString(ICON),
                tag.getString(TEXT),
                tag.getLong(CREATED_AT),
                tag.getString(CLICK_ACTION),
                tag.getString(ACTION_DATA)
        );
    }
}
