// Stand-in for Minecraft's Style: colour, underline, click and hover events of a component part.
package net.minecraft.network.chat;

import java.util.Objects;

public class Style {
    public static final Style EMPTY = new Style(null, null, null, null);

    private final TextColor color;
    private final Boolean underlined;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(TextColor color, Boolean underlined, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public Style withColor(TextColor color) {
        return new Style(color, underlined, clickEvent, hoverEvent);
    }

    /** null leaves underline unset. */
    public Style withUnderlined(Boolean underlined) {
        return new Style(color, underlined, clickEvent, hoverEvent);
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(color, underlined, clickEvent, hoverEvent);
    }

    public Style withHoverEvent(HoverEvent hoverEvent) {
        return new Style(color, underlined, clickEvent, hoverEvent);
    }

    /** This style over the parent's: each field this style leaves unset comes from the parent. */
    public Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color, underlined != null ? underlined : parent.underlined,
                clickEvent != null ? clickEvent : parent.clickEvent, hoverEvent != null ? hoverEvent : parent.hoverEvent);
    }

    /** The colour, or null when unset. */
    public TextColor getColor() {
        return color;
    }

    public boolean isUnderlined() {
        return Boolean.TRUE.equals(underlined);
    }

    /** The click event, or null. */
    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    /** The hover event, or null. */
    public HoverEvent getHoverEvent() {
        return hoverEvent;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof Style that
                && Objects.equals(color, that.color) && Objects.equals(underlined, that.underlined)
                && Objects.equals(clickEvent, that.clickEvent) && Objects.equals(hoverEvent, that.hoverEvent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, underlined, clickEvent, hoverEvent);
    }
}
