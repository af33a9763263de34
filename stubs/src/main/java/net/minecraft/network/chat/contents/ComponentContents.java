// Stand-in for Minecraft's ComponentContents: the own content (text, translation key) of one chat component part.
package net.minecraft.network.chat.contents;

import java.util.Optional;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public interface ComponentContents {
    /** Hands each piece of this content's text to the consumer with its style, until one returns a value. */
    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return Optional.empty();
    }
}
