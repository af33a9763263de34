package com.dalrovio.voxelphone.client;

import com.dalrovio.voxelphone.VoxelPhone;
import com.dalrovio.voxelphone.client.api.IPhoneAppPage;
import com.dalrovio.voxelphone.network.PhoneModAppSnapshot;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Client-side registry of {@link IPhoneAppPage} instances: one per declared
 * page and per built-in app page, keyed by its page location.
 */
public final class PhoneAppPages {
    /**
     * Insertion order is kept, so iteration follows registration order.
     */
    private static final Map<ResourceLocation, IPhoneAppPage> PAGES = new LinkedHashMap<>();

    private PhoneAppPages() {
    }

    /**
     * Constructs and stores a page instance for every page declared in the
     * phone app metadata.
     */
    public static void constructAll() {
        // put overwrites, so a declared page replaces any earlier entry at the same location,
        // unlike registerBuiltIn.
        for (final var app : VoxelPhone.phoneApps().apps()) {
            for (final var page : app.pages()) {
                final var location = pageLocation(app.modId(), page.pagePath());
                final var instance = construct(page.implClass());
                if (instance != null) {
                    PAGES.put(location, instance);
                }
            }
        }
        // The count is the map size, which includes built-in pages registered earlier and excludes
        // pages that failed to construct.
        VoxelPhone.LOGGER.info(
            "Constructed {} mod phone app page(s) on the client",
            PAGES.size());
    }

    public static IPhoneAppPage get(ResourceLocation location) {
        return PAGES.get(location);
    }

    /**
     * True when this client has a page registered for the entry page of
     * {@code appId}.
     */
    public static boolean hasLocalEntry(String appId) {
        final var app = VoxelPhone.phoneApps().app(appId).orElse(null);
        // Unknown apps and apps without an entry page count as having no local entry.
        if (app == null || app.entryPage() == null) {
            return false;
        }
        return PAGES.containsKey(pageLocation(app.modId(), app.entryPage().pagePath()));
    }

    /** Snapshot-side overload of {@link #hasLocalEntry(String)}. */
    public static boolean hasLocalEntry(PhoneModAppSnapshot snapshotApp) {
        // A registered shared KubeJS external page covers every KubeJS app.
        if (snapshotApp.modId().equals("kubejs")
            && PAGES.containsKey(pageLocationId(
            "kubejs",
            "external"))) {
            return true;
        }
        return hasLocalEntry(snapshotApp.appId());
    }

    /**
     * Registers a built-in page keyed by {@code pagePath}. Re-registering the
     * same instance is a no-op; a location already bound to a different
     * instance keeps the first one and logs a warning.
     */
    public static void registerBuiltIn(String modId, String pagePath, IPhoneAppPage page) {
        final var location = pageLocation(modId, pagePath);
        final var existing = PAGES.get(location);
        if (existing != null) {
            // Identity check: an equal but distinct instance still triggers the warning.
            if (existing == page) {
                return;
            }
            VoxelPhone.LOGGER.warn(
                "Built-in phone page location {} already registered by a different instance — keeping the first; app state would split across instances otherwise",
                location);
            return;
        }
        PAGES.put(location, page);
    }

    public static ResourceLocation pageLocationId(String modId, String pagePath) {
        // Same key as pageLocation; e.g. ("kubejs", "external") gives kubejs:voxelphone/external.
        return ResourceLocation.fromNamespaceAndPath(modId, "voxelphone/" + pagePath);
    }

    private static IPhoneAppPage construct(String implClass) {
        // Requires a no-argument constructor; any reflective or runtime failure is logged and
        // yields null, so the page is skipped.
        try {
            final var clazz = Class.forName(implClass);
            final var constructor = clazz.getDeclaredConstructor();
            final var instance = constructor.newInstance();
            if (instance instanceof IPhoneAppPage page) {
                return page;
            }
            VoxelPhone.LOGGER.warn(
                "Phone app page class {} does not implement IPhoneAppPage — skipped",
                implClass);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            VoxelPhone.LOGGER.warn(
                "Could not construct phone app page {}: {}",
                implClass,
                exception.toString());
        }
        return null;
    }

    private static ResourceLocation pageLocation(String modId, String pagePath) {
        return ResourceLocation.fromNamespaceAndPath(modId, "voxelphone/" + pagePath);
    }
}
