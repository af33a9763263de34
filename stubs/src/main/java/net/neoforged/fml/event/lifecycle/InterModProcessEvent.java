// Stand-in for FML's InterModProcessEvent: the stage in which mods read the InterModComms messages sent to them.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class InterModProcessEvent extends Event {
}
