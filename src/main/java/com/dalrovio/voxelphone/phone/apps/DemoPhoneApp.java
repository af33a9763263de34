/*
 * Describes a demo Java phone app: fixed launcher metadata, an eligibility policy limited to one
 * player name, and two client pages registered by class name. The page hooks and policy are
 * consumed through the IPhoneApp and IPhoneAppEligibility interfaces.
 */
package com.dalrovio.voxelphone.phone.apps;

import com.dalrovio.voxelphone.phone.PhoneAppService;
import com.dalrovio.voxelphone.phone.api.IPhoneApp;
import com.dalrovio.voxelphone.phone.api.IPhoneAppEligibility;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public final class DemoPhoneApp implements IPhoneApp {
    @Override public String appId() { return "voxelphone_demo"; }
    @Override public String label() { return "Demo"; }
    @Override public String iconPath() { return "textures/gfx/apps/app_appstore.png"; }
    @Override public String author() { return "VoxelPhone"; }
    @Override public String category() { return "default"; }
    @Override public String description() { return "Dev proof app for the Java mod app pipeline. Safe to ignore."; }
    @Override public int color() { return 0xFF5B8FA6; }
    @Override public boolean appStoreVisible() { return true; }
    @Override public boolean global() { return true; }
    @Override public List<String> groups() { return List.of("default"); }

    @Override
    public IPhoneAppEligibility eligibility() {
        // The name check uses equalsIgnoreCase, so any casing of that name passes; the app
        // argument is ignored.
        return new IPhoneAppEligibility() {
            @Override
            public boolean test(ServerPlayer player, IPhoneApp app) {
                // Only the player named "dev" sees the demo app.
                return player.getGameProfile().getName().equalsIgnoreCase("dev");
            }
        };
    }

    @Override
    public void registerAppPages(PhoneAppService service) {
        // Registers two pages under the "voxelphone" namespace. Each client class is named only as
        // a string, and the two calls differ only in path, class name and the final boolean.
        service.registerPage("voxelphone",
                "demo/main",
                "com.dalrovio.voxelphone.client.apps.DemoPhoneAppPage",
                true);
        service.registerPage("voxelphone",
                "demo/second",
                "com.dalrovio.voxelphone.client.apps.DemoPhoneAppSecondPage",
                false);
    }
}
