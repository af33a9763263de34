/*
 * Carries a page path, implementation class name and entry flag.
 */
package com.dalrovio.voxelphone.phone;

public record PhonePageDescriptor(String pagePath, String implClass, boolean entry) {
}
