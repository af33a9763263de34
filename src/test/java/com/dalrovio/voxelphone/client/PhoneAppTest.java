package com.dalrovio.voxelphone.client;

import java.util.Arrays;

import com.dalrovio.voxelphone.GameTest;
import com.dalrovio.voxelphone.item.ModDataComponents;
import com.dalrovio.voxelphone.phone.PhonePhoto;
import com.dalrovio.voxelphone.phone.PhoneRecord;
import com.dalrovio.voxelphone.phone.PhoneService;
import com.dalrovio.voxelphone.phone.PhotoService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Helpers for driving the phone's apps: fresh phones in a hotbar slot, rows, photos and their thumbnails. */
public abstract class PhoneAppTest extends GameTest {
    /** Issues dev a new phone, puts it in the given hotbar slot and selects that slot. */
    protected static PhoneRecord newPhone(int slot) {
        String id = PhoneService.issuePhone(dev()).get(ModDataComponents.PHONE_ID.get());
        var items = dev().getInventory().items;
        for (int i = 0; i < items.size(); i++) {
            if (id.equals(items.get(i).get(ModDataComponents.PHONE_ID.get()))) {
                ItemStack stack = items.get(i);
                items.set(i, ItemStack.EMPTY);
                items.set(slot, stack);
            }
        }
        input("slot " + slot);
        return held(dev());
    }

    /** The text drawn right after the given label: the action column of its row. */
    protected static String rowAction(String label) {
        var lines = screen();
        for (int i = 0; i + 1 < lines.size(); i++) {
            if (lines.get(i).startsWith("text \"" + label + "\"")) {
                return lines.get(i + 1).replaceAll("^text \"(.*)\" at .*$", "$1");
            }
        }
        throw new AssertionError("No row " + label + "\n" + screenText());
    }

    /** Ticks until all of these are drawn, e.g. photo thumbnails, which the phone loads one each 125 ms. */
    protected static void waitFor(String... drawn) {
        for (int i = 0; i < 20 && !Arrays.stream(drawn).allMatch(screenText()::contains); i++) {
            pause(150);
            input("tick");
        }
    }

    /** Stores a photo on the player's held phone as the camera's reserve-and-upload does. */
    protected static PhonePhoto photo(ServerPlayer player) {
        String token = PhotoService.reserve(player, heldPhoneId(player)).token();
        return PhotoService.upload(player, heldPhoneId(player), token, png(128, 128, false)).orElseThrow();
    }
}
