// Stand-in for Minecraft's ChatScreen: the chat input line, opened with some text already in it.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    private final String input;

    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
        this.input = initial;
    }

    /** The input line sits at the bottom left, as in the game. */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawString(font, input, 4, height - 12, 0xFFE0E0E0);
    }
}
