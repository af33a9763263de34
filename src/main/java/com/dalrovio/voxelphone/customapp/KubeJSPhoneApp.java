/*
 * Adapts a CustomPhoneApp to IPhoneApp and passes most of its metadata straight through from the
 * record. An operator-only app is never global and is placed in the single group "operators". The
 * colour is fixed, and every such app registers the same placeholder page under "kubejs" and
 * "external".
 */
package com.dalrovio.voxelphone.customapp;

import com.dalrovio.voxelphone.phone.PhoneAppService;
import com.dalrovio.voxelphone.phone.api.IPhoneApp;
import com.dalrovio.voxelphone.phone.api.IPhoneAppEligibility;

import java.util.List;

public final class KubeJSPhoneApp implements IPhoneApp {
    public static final String MOD_ID = "kubejs";
    public static final String EXTERNAL_PAGE_PATH = "external";

    private final CustomPhoneApp app;

    public KubeJSPhoneApp(CustomPhoneApp app) {
        this.app = app;
    }

    public CustomPhoneApp dto() {
        return app;
    }

    @Override
    public String appId() {
        return app.id();
    }

    @Override
    public String label() {
        return app.name();
    }

    @Override
    public String iconPath() {
        // Always empty; the app's icon is exposed only through iconUrl().
        return "";
    }

    @Override
    public String iconUrl() {
        return app.iconUrl();
    }

    @Override
    public String version() {
        return app.version();
    }

    @Override
    public String author() {
        return app.author();
    }

    @Override
    public String category() {
        return app.category();
    }

    @Override
    public String description() {
        return app.description();
    }

    @Override
    public int color() {
        return 0xFF8A5E8A;
    }

    @Override
    public boolean appStoreVisible() {
        return app.appStoreVisible();
    }

    @Override
    public boolean global() {
        // The opOnly flag overrides the record's global flag.
        return !app.opOnly() && app.global();
    }

    @Override
    public List<String> groups() {
        return app.opOnly() ? List.of("operators") : app.groups();
    }

    @Override
    public IPhoneAppEligibility eligibility() {
        // Returns null when the app has no check; otherwise it ignores the second argument and
        // passes the wrapped record instead.
        return app.eligibility() == null ? null : (player, ignored) -> app.eligibility().test(player, app);
    }

    @Override
    public void registerAppPages(PhoneAppService service) {
        service.registerPage(MOD_ID, EXTERNAL_PAGE_PATH, "com.dalrovio.voxelphone.client.apps.ExternalAppPlaceholderPage", true);
    }
}
