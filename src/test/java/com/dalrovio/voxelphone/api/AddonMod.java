/*
 * Registers a test-only mod that sends VoxelPhone messages through InterModComms during the
 * enqueue phase, but only when the vpaddon.imc system property is true. It sends one app under its
 * own id prefix, one app whose id claims the voxelphone prefix, and three themes: a valid one, one
 * with an invalid id, and one that reuses the valid id. Each message carries a supplier that
 * builds a new App or PhoneThemeBundle. ModImcTest sets the property before starting the game,
 * then checks which of these messages were accepted.
 */
package com.dalrovio.voxelphone.api;

import java.util.List;

import com.dalrovio.voxelphone.client.PhoneScreen;
import com.dalrovio.voxelphone.client.api.IPhoneAppPage;
import com.dalrovio.voxelphone.phone.PhoneAppService;
import com.dalrovio.voxelphone.phone.api.IPhoneApp;
import com.dalrovio.voxelphone.phone.api.IPhoneAppEligibility;
import com.dalrovio.voxelphone.theme.PhoneTheme;
import com.dalrovio.voxelphone.theme.api.PhoneThemeBundle;
import com.dalrovio.voxelphone.theme.apps.DemoThemeSource;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.InterModComms;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.InterModEnqueueEvent;

/**
 * A second mod on the test classpath (src/test/resources/META-INF/neoforge.mods.toml) that sends VoxelPhone an app and
 * themes by IMC. It sends only in the games of tests that set the system property {@link #SEND}.
 */
@Mod("vpaddon")
public final class AddonMod {
    /**
     * Read with Boolean.getBoolean, so it must be set to "true" in the game's JVM before this mod
     * is constructed. ModImcTest does this in its BeforeAll, before start.
     */
    static final String SEND = "vpaddon.imc";

    /**
     * The enqueue listener is added only when SEND is set, so in every other game this mod sends
     * nothing.
     */
    public AddonMod(IEventBus modBus, ModContainer container) {
        if (Boolean.getBoolean(SEND)) {
            modBus.addListener(AddonMod::enqueue);
        }
    }

    private static void enqueue(InterModEnqueueEvent event) {
        // vpaddon_notes lies under the sender's own id. voxelphone_stolen uses the voxelphone
        // prefix, and ModImcTest expects that app to be refused.
        InterModComms.sendTo("voxelphone", "vpaddon_voxelphone_app_notes", () -> new App("vpaddon_notes"));
        InterModComms.sendTo("voxelphone", "vpaddon_voxelphone_app_stolen", () -> new App("voxelphone_stolen"));
        InterModComms.sendTo("voxelphone", "vpaddon_voxelphone_theme_night", () -> theme("vpaddon_night", "Addon Night"));
        // The id "Addon Night!" has a space and a '!', which ModImcTest expects to be refused. The
        // next message reuses vpaddon_night and must not replace the first theme, whose name stays
        // "Addon Night".
        InterModComms.sendTo("voxelphone", "vpaddon_voxelphone_theme_bad", () -> theme("Addon Night!", "Bad id"));
        InterModComms.sendTo("voxelphone", "vpaddon_voxelphone_theme_taken", () -> theme("vpaddon_night", "Taken"));
    }

    /**
     * Only the id and name differ between these themes; author, version, the two empty strings and
     * the source "mod:vpaddon" are fixed. DemoThemeSource supplies the content.
     */
    private static PhoneThemeBundle theme(String id, String name) {
        return new PhoneThemeBundle(new PhoneTheme(id, name, "Addon", "1.0", "", "", "mod:vpaddon"), new DemoThemeSource());
    }

    /** The addon's app: one page, for everyone. */
    record App(String appId) implements IPhoneApp {
        @Override public String label() { return "Addon Notes"; }
        @Override public String iconPath() { return "textures/addon.png"; }
        @Override public String author() { return "Addon"; }
        @Override public String category() { return "default"; }
        @Override public String description() { return "Notes from an addon"; }
        @Override public int color() { return 0xFF336699; }
        @Override public boolean appStoreVisible() { return true; }
        @Override public boolean global() { return true; }
        @Override public List<String> groups() { return List.of(); }
        @Override public IPhoneAppEligibility eligibility() { return null; }

        @Override
        public void registerAppPages(PhoneAppService service) {
            // The page is registered under namespace vpaddon and path notes, and is passed by
            // class name rather than as an instance.
            service.registerPage("vpaddon", "notes", Page.class.getName(), true);
        }
    }

    public static final class Page implements IPhoneAppPage {
        @Override
        public void renderAppPage(PhoneScreen screen, GuiGraphics graphics, ResourceLocation pageLocation) {
            // ModImcTest looks for this title text on screen to confirm that the page opened.
            screen.drawTitle(graphics, "ADDON NOTES");
            screen.drawBack(graphics);
        }
    }
}
