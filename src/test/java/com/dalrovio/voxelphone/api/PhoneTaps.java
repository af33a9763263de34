package com.dalrovio.voxelphone.api;

import com.dalrovio.voxelphone.client.HeldPhoneTest;

/** The steps shared by the tests of what other mods and scripts add to the held phone. */
public abstract class PhoneTaps extends HeldPhoneTest {
    /** From the home screen: finds the app or theme in the App Store, taps its install button and goes back home. */
    protected static void install(String name, String button) {
        tap("/app_appstore");
        for (int page = 0; page < 8 && !screenText().contains('"' + name + '"'); page++) {
            input("scroll 420 180 -1");
        }
        tap('"' + name + '"');
        tap(button);
        tap("< APP STORE");
        tap("< HOME");
    }
}
