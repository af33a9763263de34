/*
 * Pairs a phone's UUID with a number string; no logic.
 */
package com.dalrovio.voxelphone.phone;

import java.util.UUID;

public record PhoneNumberEntry(UUID phoneId, String number) {
}
