/*
 * Starts one game with AddonMod's IMC switched on. It checks through the App Store that the
 * addon's app installs and opens its page, and that its valid theme installs and becomes the held
 * phone's active theme. It then checks in the registries that the refused messages left nothing
 * behind. Finally it checks that VoxelPhone's own demo app and theme are visible to dev but not to
 * another player.
 */
package com.dalrovio.voxelphone.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dalrovio.voxelphone.VoxelPhone;
import com.dalrovio.voxelphone.phone.PhoneAppMetadata;
import com.dalrovio.voxelphone.theme.PhoneThemes;

import net.minecraft.server.level.ServerPlayer;

/** Apps and themes another mod (AddonMod) sends by IMC. */
class ModImcTest extends PhoneTaps {
    @BeforeAll
    static void startGame() {
        // Must come before start, because AddonMod reads this property when the game constructs
        // it.
        System.setProperty(AddonMod.SEND, "true");
        start(dir -> { });
    }

    @Test
    void anAppSentByAnotherModInstallsAndOpensItsPage() {
        openPhone();
        install("Addon Notes", "INSTALL APP");
        tap("vpaddon:textures/addon.png");
        assertShows("text \"ADDON NOTES\"");
    }

    @Test
    void aThemeSentByAnotherModCanBeInstalled() {
        openPhone();
        install("Addon Night", "INSTALL THEME");
        assertEquals("vpaddon_night", held(dev()).activeThemeId());
        // Five ticks run before the check for a dynamic/theme/ texture on screen.
        input("tick 5");
        assertShows("dynamic/theme/");
    }

    @Test
    void imcUnderAnotherModsIdOrAnInvalidOrTakenThemeIdIsRefused() {
        // The accepted app is stored with the sender's mod id, vpaddon.
        assertEquals("vpaddon", VoxelPhone.phoneApps().app("vpaddon_notes").orElseThrow().modId());
        assertTrue(VoxelPhone.phoneApps().app("voxelphone_stolen").isEmpty());
        assertTrue(PhoneThemes.all().stream().noneMatch(theme -> theme.name().equals("Bad id")));
        assertEquals("Addon Night", PhoneThemes.get("vpaddon_night").orElseThrow().name());

        // The demo app and theme VoxelPhone sends itself are for the player "dev" only.
        ServerPlayer bob = login("imcbob");
        // login gives imcbob a first-join phone, which makes him a second player to compare
        // visibility against.
        PhoneAppMetadata demo = VoxelPhone.phoneApps().app("voxelphone_demo").orElseThrow();
        assertTrue(VoxelPhone.phoneApps().visibleTo(dev(), demo));
        assertFalse(VoxelPhone.phoneApps().visibleTo(bob, demo));
        assertFalse(PhoneThemes.visibleTo(bob, PhoneThemes.get("voxelphone_demo.darkify").orElseThrow()));
    }
}
