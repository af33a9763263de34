// Stand-in for NeoForge's ClientTickEvent: once per client tick.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    protected ClientTickEvent() {
    }

    /** After the tick's work. */
    public static class Post extends ClientTickEvent {
        public Post() {
        }
    }
}
