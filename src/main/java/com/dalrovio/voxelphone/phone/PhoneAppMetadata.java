/*
 * Immutable description of one phone app: its identity, display fields, visibility flags, group
 * list and pages. The compact constructor copies the lists and replaces missing optional text with
 * defaults. entryPage picks the page flagged as the entry.
 */
package com.dalrovio.voxelphone.phone;

import java.util.List;

public record PhoneAppMetadata(
        String appId,
        String modId,
        String label,
        String iconPath,
        String author,
        String category,
        String description,
        int color,
        boolean appStoreVisible,
        boolean global,
        List<String> groups,
        List<PhonePageDescriptor> pages,
        String iconUrl,
        String version
) {
    public PhoneAppMetadata {
        groups = List.copyOf(groups);
        pages = List.copyOf(pages);
        // A null or blank category becomes "default", e.g. "  " gives "default". description,
        // iconUrl and version turn null into "". label, author and iconPath are stored as given.
        category = category == null || category.isBlank() ? "default" : category;
        description = description == null ? "" : description;
        iconUrl = iconUrl == null ? "" : iconUrl;
        version = version == null ? "" : version;
    }

    /** The page the app opens into. */
    public PhonePageDescriptor entryPage() {
        // Returns the first page with entry set, or null when none is. PhoneAppService stores only
        // apps with at least one such page.
        return pages.stream().filter(PhonePageDescriptor::entry).findFirst().orElse(null);
    }

    /** The {@code modid:voxelphone/<pagePath>} location string. */
    public static String pageLocation(String modId, String pagePath) {
        // No validation here. For example, modId "foo" and path "home/main" give
        // "foo:voxelphone/home/main".
        return modId + ":voxelphone/" + pagePath;
    }
}
