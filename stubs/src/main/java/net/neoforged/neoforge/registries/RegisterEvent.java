// Stand-in for NeoForge's RegisterEvent: the registration stage on the mod bus, when DeferredRegisters fill registries.
package net.neoforged.neoforge.registries;

import net.neoforged.bus.api.Event;

public class RegisterEvent extends Event {
}
