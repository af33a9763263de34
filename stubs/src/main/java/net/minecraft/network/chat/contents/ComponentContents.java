// Stand-in for Minecraft's ComponentContents: the own content (text, translation key) of one chat component part.
package net.minecraft.network.chat.contents;

public interface ComponentContents {
}
