package com.dalrovio.voxelphone.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.dalrovio.voxelphone.GameTest;

/** Drives the open phone by its logical 82 x 136 pixels, which PhoneScreen maps the mouse back from. */
abstract class PhoneUiTest extends GameTest {
    /** Issues dev a new phone, puts it in the main hand (hotbar slot 0) and opens it. */
    static PhoneScreen openNewPhone() {
        holdNewPhone();
        if (game.minecraft.screen != null) {
            input("key 256");
        }
        openPhone();
        return phone();
    }

    static PhoneScreen phone() {
        return assertInstanceOf(PhoneScreen.class, game.minecraft.screen);
    }

    private static String at(double lx, double ly) {
        PhoneScreen screen = phone();
        return (screen.screenX() + lx * screen.screenScale()) + " " + (screen.screenY() + ly * screen.screenScale());
    }

    /** Press and release at one logical point. */
    static void tap(double lx, double ly) {
        input("click " + at(lx, ly), "release " + at(lx, ly));
    }

    static void press(double lx, double ly) {
        input("click " + at(lx, ly));
    }

    static void release(double lx, double ly) {
        input("release " + at(lx, ly));
    }

    /** The mouse moved to logical (lx, ly) by dy logical pixels, button held. */
    static void dragDown(double lx, double ly, double dy) {
        input("drag " + at(lx, ly) + " 0 " + dy * phone().screenScale());
    }

    /** Swipes the header down, as a thumb pulls the notification drawer, and lets it settle open. */
    static void pullDrawer() {
        press(40, 15);
        dragDown(40, 35, 20);
        dragDown(40, 60, 25);
        release(40, 60);
        input("tick 8");
    }

    static boolean shows(String text) {
        return screen().stream().anyMatch(line -> line.startsWith("text \"" + text));
    }
}
