// Stand-in for Minecraft's HoverEvent: what hovering a chat part shows (here: a text).
package net.minecraft.network.chat;

import java.util.Objects;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public Action<?> getAction() {
        return action;
    }

    /** The value when this event has the given action, else null. */
    public <T> T getValue(Action<T> wanted) {
        return action == wanted ? wanted.type.cast(value) : null;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof HoverEvent that
                && action == that.action && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, value);
    }

    public static class Action<T> {
        /**
         * Only SHOW_TEXT exists in this stub, while Minecraft's HoverEvent.Action also defines
         * SHOW_ITEM and SHOW_ENTITY.
         */
        public static final Action<Component> SHOW_TEXT = new Action<>("show_text", Component.class);

        private final String name;
        private final Class<T> type;

        private Action(String name, Class<T> type) {
            this.name = name;
            this.type = type;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
