// Stand-in for Minecraft's Component: a chat text tree of contents, a style and sibling parts.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.contents.ComponentContents;
import net.minecraft.network.chat.contents.PlainTextContents;

public interface Component {
    /** The plain text of this part and all its siblings, in order. */
    String getString();

    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    /** Hands each piece of text, this part's then its siblings', to the consumer with its style over the parent's. */
    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        Optional<T> result = getContents().visit(consumer, style);
        for (int i = 0; result.isEmpty() && i < getSiblings().size(); i++) {
            result = getSiblings().get(i).visit(consumer, style);
        }
        return result;
    }

    /** A new component with the same contents and neither style nor siblings. */
    MutableComponent plainCopy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text.isEmpty() ? PlainTextContents.EMPTY : new PlainTextContents.LiteralContents(text));
    }

    static MutableComponent empty() {
        return new MutableComponent(PlainTextContents.EMPTY);
    }

    /** Text looked up under {@code key} in the en_us language files, with %s / %1$s filled from args. */
    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new Translation(key, args));
    }
}
