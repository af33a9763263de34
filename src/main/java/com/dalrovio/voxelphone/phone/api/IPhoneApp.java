package com.dalrovio.voxelphone.phone.api;

import com.dalrovio.voxelphone.phone.PhoneAppService;

import java.util.List;

/**
 * A Java-side Voxel Phone app description.
 */
public interface IPhoneApp {

    /** Unique app id. */
    String appId();

    /** Launcher label. */
    String label();

    /** Icon path. */
    String iconPath();

    String author();

    String category();

    String description();

    /** AARRGGBB launcher tint. */
    int color();

    /** Whether the App Store may show this app. */
    boolean appStoreVisible();

    boolean global();

    /** Group keys. */
    List<String> groups();

    /** Eligibility policy for showing the app. */
    IPhoneAppEligibility eligibility();

    /** Optional remote icon URL; empty by default. */
    default String iconUrl() {
        // Apps without a remote icon report an empty string rather than null unless they override
        // this.
        return "";
    }

    /** Optional version string; empty by default. */
    default String version() {
        // Same convention: no version means an empty string rather than null.
        return "";
    }

    /**
     * Register the client page(s) with the supplied service.
     *
     * @param service client page registrar.
     */
    void registerAppPages(PhoneAppService service);
}
