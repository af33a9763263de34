/*
 * Groups a theme, its byte source and an eligibility gate, which the two-argument constructor
 * leaves null.
 */
package com.dalrovio.voxelphone.theme.api;

import com.dalrovio.voxelphone.theme.PhoneTheme;

public record PhoneThemeBundle(
	PhoneTheme theme,
	IPhoneThemeSource source,
	IPhoneThemeEligibility eligibility
) {
	public PhoneThemeBundle(PhoneTheme theme, IPhoneThemeSource source) {
		this(theme, source, null);
	}
}
