// Stand-in for FML's InterModEnqueueEvent: the stage in which mods send InterModComms messages.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class InterModEnqueueEvent extends Event {
}
