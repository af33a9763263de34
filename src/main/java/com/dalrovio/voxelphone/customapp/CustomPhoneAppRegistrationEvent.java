/*
 * A NeoForge event type that carries no data of its own.
 */
package com.dalrovio.voxelphone.customapp;

import net.neoforged.bus.api.Event;

public final class CustomPhoneAppRegistrationEvent extends Event {
}
