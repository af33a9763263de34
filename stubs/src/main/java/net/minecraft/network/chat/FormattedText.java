// Stand-in for Minecraft's FormattedText: here only its consumer of styled text pieces.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
    interface StyledContentConsumer<T> {
        /** Takes one piece of text with its style; a value stops the visit. */
        Optional<T> accept(Style style, String text);
    }
}
