package com.dalrovio.voxelphone.phone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dalrovio.voxelphone.client.HeldPhoneTest;
import com.dalrovio.voxelphone.item.ModDataComponents;
import com.dalrovio.voxelphone.network.RequestPhoneScreenPayload;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.neoforged.neoforge.network.PacketDistributor;

class PhoneItemScreenTest extends HeldPhoneTest {
    @BeforeAll
    static void startGame() {
        start(dir -> { });
    }

    private static DynamicTexture screenOf(String phoneId) {
        return texture("voxelphone:dynamic/item-screen/" + phoneId);
    }

    private static String storedHash(String phoneId) {
        return phones().screen(UUID.fromString(phoneId)).orElseThrow().hash();
    }

    @Test
    void heldPhoneShowsTheHomeScreenImageTheServerRendered() {
        input("tick");
        assertShows("item overlay voxelphone:dynamic/item-screen/" + heldId());
        DynamicTexture image = screenOf(heldId());
        assertEquals(64, image.getPixels().getWidth());
        assertEquals(64, image.getPixels().getHeight());
    }

    @Test
    void closingThePhoneBringsTheChangedScreen() {
        input("tick");
        DynamicTexture before = screenOf(heldId());
        String hash = storedHash(heldId());
        String wallpaper = held(dev()).wallpaper().equals("bundled:bg-7") ? "8" : "7";
        openApp("app_settings.png");
        click("Wallpaper");
        click("text \"" + wallpaper + "\"");
        pause(1050);
        input("key 256");
        assertNotEquals(hash, storedHash(heldId()));
        assertNotSame(before, screenOf(heldId()));
    }

    @Test
    void anUnchangedHashGetsNoReplyAndAStrangersScreenComesOnce() {
        input("tick");
        DynamicTexture before = screenOf(heldId());
        pause(1050);
        PacketDistributor.sendToServer(new RequestPhoneScreenPayload(heldId(), storedHash(heldId())));
        game.settle();
        assertSame(before, screenOf(heldId()));

        input("login stranger");
        String theirs = game.server.getPlayerList().getPlayerByName("stranger").getMainHandItem().get(ModDataComponents.PHONE_ID.get());
        pause(1050);
        PacketDistributor.sendToServer(new RequestPhoneScreenPayload(theirs, ""));
        game.settle();
        DynamicTexture first = screenOf(theirs);
        assertNotNull(first);
        pause(1050);
        PacketDistributor.sendToServer(new RequestPhoneScreenPayload(theirs, ""));
        game.settle();
        assertSame(first, screenOf(theirs));
    }
}
