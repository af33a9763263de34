// Stand-in for Minecraft's PlainTextContents: literal text as component content.
package net.minecraft.network.chat.contents;

import java.util.Optional;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public interface PlainTextContents extends ComponentContents {
    /** The contents of an empty component; not a LiteralContents. */
    PlainTextContents EMPTY = new PlainTextContents() {
        @Override
        public String text() {
            return "";
        }

        @Override
        public String toString() {
            return "empty";
        }
    };

    String text();

    @Override
    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return consumer.accept(style, text());
    }

    record LiteralContents(String text) implements PlainTextContents {
    }
}
