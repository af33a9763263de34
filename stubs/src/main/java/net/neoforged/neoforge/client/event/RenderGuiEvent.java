// Stand-in for NeoForge's RenderGuiEvent: the HUD drawing of a frame.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class RenderGuiEvent extends Event {
    protected RenderGuiEvent() {
    }

    /** Before the HUD is drawn; cancelling hides the HUD for this frame. */
    public static class Pre extends RenderGuiEvent implements ICancellableEvent {
        public Pre() {
        }
    }
}
