// Stand-in for Minecraft's client: the open screen, the local player, a task queue, chat output and one GUI frame at a time.
package net.minecraft.client;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    /** GUI size at GUI scale 1: the window is as many pixels as the GUI. */
    private static final int GUI_WIDTH = 480;
    private static final int GUI_HEIGHT = 270;
    /** Light and overlay values for an item lit by full daylight with no damage tint. */
    private static final int FULL_BRIGHT = 0xF000F0;
    private static final int NO_OVERLAY = 0xA0000;

    private static Minecraft instance;

    public Screen screen;
    public LocalPlayer player;
    public Options options = new Options();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final File gameDirectory;
    public Font font = new Font();
    /** Every chat message shown, after ClientChatReceivedEvent listeners had their say. */
    public final List<Component> chat = new ArrayList<>();

    private final Window window = new Window();
    private final RenderTarget mainRenderTarget = new TextureTarget(GUI_WIDTH, GUI_HEIGHT, true, false);
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final ItemRenderer itemRenderer = new ItemRenderer(this);
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private GuiGraphics frame = new GuiGraphics();

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public int guiWidth() {
        return GUI_WIDTH;
    }

    public int guiHeight() {
        return GUI_HEIGHT;
    }

    /** Shows the screen (laid out for the GUI size), or none with null; the screen shown before is told it was removed. */
    public void setScreen(Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    /** Queues the task for the client's main thread (see runTasks). */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks, including any they queue; true if any ran. */
    public boolean runTasks() {
        boolean ran = false;
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
            ran = true;
        }
        return ran;
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    /**
     * A message reaching this client: the action bar prints it; chat first goes through ClientChatReceivedEvent (which
     * may replace or cancel it), then is kept and printed with the command of every clickable part.
     */
    public void receiveMessage(Component message, boolean overlay) {
        if (overlay) {
            System.out.println("[action bar] " + message.getString());
            return;
        }
        ClientChatReceivedEvent event = NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent(message));
        if (event instanceof ICancellableEvent cancellable && cancellable.isCanceled() || event.getMessage() == null) {
            return;
        }
        Component shown = event.getMessage();
        chat.add(shown);
        StringBuilder line = new StringBuilder("[chat] ").append(shown.getString());
        appendClickCommands(shown, line);
        System.out.println(line);
    }

    private static void appendClickCommands(Component part, StringBuilder line) {
        ClickEvent click = part.getStyle().getClickEvent();
        if (click != null) {
            line.append(" {click: ").append(click.getValue()).append('}');
        }
        for (Component sibling : part.getSiblings()) {
            appendClickCommands(sibling, line);
        }
    }

    /**
     * One frame, in the game's order: the field of view, the world (AFTER_LEVEL), the held item (RenderHandEvent),
     * the HUD (RenderGuiEvent.Pre; there is no HUD to draw) and the open screen.
     */
    public void renderFrame() {
        GuiGraphics graphics = new GuiGraphics();
        frame = graphics;
        NeoForge.EVENT_BUS.post(new ComputeFovModifierEvent(1.0F));
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL));
        if (!NeoForge.EVENT_BUS.post(new RenderHandEvent()).isCanceled()) {
            renderHeldItem(graphics);
        }
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre());
        if (screen != null) {
            screen.render(graphics, (int) mouseHandler.xpos(), (int) mouseHandler.ypos(), 0F);
        }
    }

    /** The main-hand item, if its client extensions give a custom renderer. */
    private void renderHeldItem(GuiGraphics graphics) {
        if (player == null) {
            return;
        }
        ItemStack stack = player.getMainHandItem();
        IClientItemExtensions extensions = stack.isEmpty() ? null : RegisterClientExtensionsEvent.of(stack.getItem());
        BlockEntityWithoutLevelRenderer renderer = extensions == null ? null : extensions.getCustomRenderer();
        if (renderer != null) {
            renderer.renderByItem(stack, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, new PoseStack(),
                graphics.bufferSource(), FULL_BRIGHT, NO_OVERLAY);
        }
    }

    /** The frame being drawn, or the last one drawn. */
    public GuiGraphics lastFrame() {
        return frame;
    }
}
