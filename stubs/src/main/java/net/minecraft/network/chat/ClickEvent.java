// Stand-in for Minecraft's ClickEvent: what clicking a chat part does (here: run or suggest a command).
package net.minecraft.network.chat;

import java.util.Objects;

public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public Action getAction() {
        return action;
    }

    /** The command (for RUN_COMMAND and SUGGEST_COMMAND). */
    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ClickEvent that
                && action == that.action && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, value);
    }

    public enum Action {
        RUN_COMMAND,
        SUGGEST_COMMAND
    }
}
