/*
 * Keeps the phone apps supplied by mods and KubeJS, with their metadata and implementation
 * objects, and decides which apps a player may see. doRegister validates an app's id and metadata,
 * then opens a session and calls the app's registerAppPages. That method calls back into
 * registerPage, which collects pages into pendingPages under the current app id. When the callback
 * returns, the app is stored only if it declared an entry page. The session lives in
 * unsynchronized instance fields, so registrations must not overlap.
 */
package com.dalrovio.voxelphone.phone;

import com.dalrovio.voxelphone.VoxelPhone;
import com.dalrovio.voxelphone.customapp.CustomPhoneApps;
import com.dalrovio.voxelphone.phone.api.IPhoneApp;
import com.dalrovio.voxelphone.phone.api.IPhoneAppEligibility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Registry of mod- and KubeJS-provided phone apps.
 */
public final class PhoneAppService {
    /**
     * App ids are 1 to 32 characters of lowercase letters, digits, underscore, dot or hyphen. For
     * example, "mymod_notes" passes and "MyMod" fails.
     */
    private static final Pattern APP_ID = Pattern.compile("[a-z0-9_.-]{1,32}");
    /**
     * Page paths allow slashes but not dots, up to 64 characters, so "home/main" passes and "../x"
     * fails.
     */
    private static final Pattern PAGE_PATH = Pattern.compile("[a-z0-9_/\\-]{1,64}");
    /**
     * Only the characters of a class name are checked here, not whether the class exists.
     */
    private static final Pattern IMPL_CLASS = Pattern.compile("[A-Za-z0-9_.$]+");

    /**
     * Insertion-ordered, so apps() lists apps in registration order. apps and instances are filled
     * together, only after a registration passes every check.
     */
    private final Map<String, PhoneAppMetadata> apps = new LinkedHashMap<>();
    private final Map<String, IPhoneApp> instances = new LinkedHashMap<>();

    // Registration session state.
    private final Map<String, List<PhonePageDescriptor>> pendingPages = new LinkedHashMap<>();
    /**
     * Entry page path per app id, which registerPage uses to reject a second entry page.
     */
    private final Map<String, String> entryPages = new LinkedHashMap<>();
    /**
     * registrationOpen, currentAppId and currentModId are set only while registerAppPages runs,
     * and doRegister's finally block resets them.
     */
    private boolean registrationOpen = false;
    private String currentAppId = null;
    private String currentModId = null;

    public Collection<PhoneAppMetadata> apps() {
        // Returns a copy, so callers cannot alter the registry and later registrations do not
        // appear in it.
        return List.copyOf(apps.values());
    }

    public Optional<PhoneAppMetadata> app(String appId) {
        return Optional.ofNullable(apps.get(appId));
    }

    /** The implementation for an app, or null if none is registered. */
    public IPhoneApp appInstance(String appId) {
        return instances.get(appId);
    }

    /**
     * Only legal while an app's {@code registerAppPages} call is running; page
     * registration outside a registration session is rejected with a warning.
     */
    public void registerPage(String modId, String pagePath, String implClass, boolean entry) {
        // Guards run in order: session, mod id, path, class, duplicate path, then entry. Each
        // failure logs a warning and drops only that page, and the app's registration continues.
        if (!registrationOpen || currentAppId == null) {
            VoxelPhone.LOGGER.warn("PhoneAppService.registerPage called outside registration (page {})", pagePath);
            return;
        }
        // A null modId makes equals throw here. Unless the app catches it, doRegister's catch then
        // rejects the whole app.
        if (!modId.equals(currentModId)) {
            VoxelPhone.LOGGER.warn(
                    "Mod app {} declared page {} under mod id {} (expected {})",
                    currentAppId, pagePath, modId, currentModId
            );
            return;
        }
        if (pagePath == null || !PAGE_PATH.matcher(pagePath).matches()) {
            VoxelPhone.LOGGER.warn("Mod app {} declared an invalid page path: {}", currentAppId, pagePath);
            return;
        }
        if (implClass == null || !IMPL_CLASS.matcher(implClass).matches()) {
            VoxelPhone.LOGGER.warn("Mod app {} declared page {} with an invalid implementation class: {}", currentAppId, pagePath, implClass);
            return;
        }
        // A list always exists for currentAppId here, because doRegister puts one in before
        // opening the session.
        List<PhonePageDescriptor> pages = pendingPages.get(currentAppId);
        if (pages.stream().anyMatch(page -> page.pagePath().equals(pagePath))) {
            VoxelPhone.LOGGER.warn("Mod app {} declared duplicate page path {} — ignored", currentAppId, pagePath);
            return;
        }
        // A duplicate path has already returned above, so it never claims the entry slot. The
        // entry is recorded just before the page is added.
        if (entry) {
            if (entryPages.containsKey(currentAppId)) {
                VoxelPhone.LOGGER.warn("Mod app {} declared a second entry page ({}) — ignored", currentAppId, pagePath);
                return;
            }
            entryPages.put(currentAppId, pagePath);
        }
        pages.add(new PhonePageDescriptor(pagePath, implClass, entry));
    }

    public String entryPagePath(String appId) {
        PhoneAppMetadata metadata = apps.get(appId);
        // Null for an unknown app id or an app whose metadata has no entry page. Otherwise it is
        // the first entry page's path.
        return metadata == null ? null : metadata.entryPage() == null ? null : metadata.entryPage().pagePath();
    }

    public static String pageLocation(String modId, String pagePath) {
        return PhoneAppMetadata.pageLocation(modId, pagePath);
    }

    public static ResourceLocation pageLocationId(String modId, String pagePath) {
        // Same text as pageLocation but as a ResourceLocation. fromNamespaceAndPath throws if
        // modId or the path holds characters a ResourceLocation does not allow.
        return ResourceLocation.fromNamespaceAndPath(modId, "voxelphone/" + pagePath);
    }

    public void register(String modId, IPhoneApp app) {
        // Mod path: the id must start with modId + "_" and must not clash with a registered custom
        // app.
        doRegister(modId, app, true);
    }

    /** KubeJS path: relaxed id enforcement (built-in/duplicate checks still apply). */
    public void registerKubeJS(String modId, IPhoneApp app) {
        doRegister(modId, app, false);
    }

    /**
     * Checks stop at the first failure, and each logs a warning. Nothing is stored in apps or
     * instances until every check and the page session pass.
     */
    private void doRegister(String modId, IPhoneApp app, boolean enforceModPrefix) {
        if (app == null || modId == null || modId.isBlank()) {
            VoxelPhone.LOGGER.warn("Rejected mod phone app registration with null app or mod id");
            return;
        }
        // safe turns a throwing appId() into null, which the next check rejects.
        String id = safe(app::appId);
        // && binds tighter than ||, so the prefix test applies only when enforced. With modId
        // "mymod" it accepts "mymod_notes" and rejects "notes" or "mymodnotes".
        if (id == null || !APP_ID.matcher(id).matches() || enforceModPrefix && !id.startsWith(modId + "_")) {
            VoxelPhone.LOGGER.warn("Rejected mod phone app id {} from {} (must match [a-z0-9_.-]{{1,32}} and start with the mod id prefix)", id, modId);
            return;
        }
        if (PhoneService.BUILT_IN_APPS.contains(id)) {
            VoxelPhone.LOGGER.warn("Rejected mod phone app id {}: conflicts with a built-in app", id);
            return;
        }
        // Only the mod path checks custom apps; the KubeJS path skips this test.
        if (enforceModPrefix && CustomPhoneApps.get(id).isPresent()) {
            VoxelPhone.LOGGER.warn("Rejected mod phone app id {}: conflicts with a registered custom app", id);
            return;
        }
        if (apps.containsKey(id)) {
            VoxelPhone.LOGGER.warn("Rejected duplicate mod phone app registration: {}", id);
            return;
        }
        String label = safe(app::label);
        String iconPath = safe(app::iconPath);
        String author = safe(app::author);
        String category = safe(app::category);
        String description = safe(app::description);
        String iconUrl = safe(app::iconUrl);
        String version = safe(app::version);
        // color, appStoreVisible, global and groups are called directly, not through safe, so an
        // exception from them propagates out of register.
        int color = app.color();
        boolean appStoreVisible = app.appStoreVisible();
        boolean global = app.global();
        // A null group list becomes empty, and List.copyOf throws on a null element.
        List<String> groups = app.groups() == null ? List.of() : List.copyOf(app.groups());
        // Limits: label needs 1 to 32 non-blank characters and author 1 to 64. category may have
        // up to 32 and description up to 512, and both may be null, which PhoneAppMetadata
        // defaults. iconPath is required, up to 128. iconUrl and version are not limited here.
        if (label == null || label.isBlank() || label.length() > 32
                || author == null || author.isBlank() || author.length() > 64
                || category != null && category.length() > 32
                || description != null && description.length() > 512
                || iconPath == null || iconPath.length() > 128) {
            VoxelPhone.LOGGER.warn("Rejected mod phone app {} (invalid metadata fields)", id);
            return;
        }

        // A fresh list replaces any list left by an earlier attempt for the same id.
        pendingPages.put(id, new ArrayList<>());
        try {
            registrationOpen = true;
            currentAppId = id;
            currentModId = modId;
            // The session is open during this call, so each registerPage call it makes lands in
            // pendingPages under id with modId as the expected mod.
            app.registerAppPages(this);
        } catch (Exception exception) {
            VoxelPhone.LOGGER.warn("Mod phone app {} failed during registerAppPages: {}", id, exception.getMessage(), exception);
            // A later registration of the same id may declare its entry page again.
            entryPages.remove(id);
            return;
        } finally {
            // The finally block closes the session on both the normal and the exception path, so
            // later registerPage calls are rejected.
            registrationOpen = false;
            currentAppId = null;
            currentModId = null;
        }

        // Removing the list ends its staging. An app whose pages were all rejected, or none
        // flagged entry, fails here.
        List<PhonePageDescriptor> pages = pendingPages.remove(id);
        if (pages.isEmpty() || pages.stream().noneMatch(PhonePageDescriptor::entry)) {
            VoxelPhone.LOGGER.warn("Rejected mod phone app {} (no pages or no entry page declared)", id);
            return;
        }
        // pages keeps the order in which registerPage accepted them. PhoneAppMetadata copies it
        // and the groups into unmodifiable lists.
        apps.put(id, new PhoneAppMetadata(
                id, modId, label, iconPath, author, category, description, color,
                appStoreVisible, global, groups, pages, iconUrl, version
        ));
        instances.put(id, app);
        VoxelPhone.LOGGER.info("Registered mod phone app {} from {} ({} pages)", id, modId, pages.size());
    }

    /**
     * Visibility requires, in order, the store-visible flag, then for non-global apps at least one
     * matching group, then the app's eligibility callback if it has one. Metadata without an
     * instance, or an instance with no eligibility, passes once the first two checks do.
     */
    public boolean visibleTo(ServerPlayer player, PhoneAppMetadata app) {
        if (!app.appStoreVisible()) {
            return false;
        }
        if (!app.global() && app.groups().stream().noneMatch(group -> groupMatches(player, group))) {
            return false;
        }
        IPhoneApp instance = instances.get(app.appId());
        if (instance == null) {
            return true;
        }
        IPhoneAppEligibility eligibility = instance.eligibility();
        if (eligibility == null) {
            return true;
        }
        // A throwing callback hides the app instead of failing the caller.
        try {
            return eligibility.test(player, instance);
        } catch (Exception exception) {
            VoxelPhone.LOGGER.warn("Mod phone app eligibility callback failed for {}: {}", app.appId(), exception.getMessage(), exception);
            return false;
        }
    }

    private static boolean groupMatches(ServerPlayer player, String group) {
        // Only two group names match: "default" for everyone, and "operators" for players with
        // permission level 2 or higher. Any other group name never matches.
        return group.equals("default") || group.equals("operators") && player.hasPermissions(2);
    }

    /**
     * Shape for IPhoneApp's String getters, so safe can wrap method references such as app::label.
     */
    private interface Getter {
        String get();
    }

    /** Returns null instead of propagating an exception thrown by the callback. */
    private static String safe(Getter getter) {
        // Only Exception is caught; an Error still propagates.
        try {
            return getter.get();
        } catch (Exception exception) {
            return null;
        }
    }
}
