// Stand-in for Minecraft's PlainTextContents: literal text as component content.
package net.minecraft.network.chat.contents;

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

    record LiteralContents(String text) implements PlainTextContents {
    }
}
