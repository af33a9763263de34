package com.dalrovio.voxelphone.client;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.dalrovio.voxelphone.item.ModItems;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/**
 * Renders chat text of the form {@code [Name:123-456]} as a clickable link that
 * adds the contact to the held phone.
 */
@EventBusSubscriber(modid = "voxelphone", value = Dist.CLIENT)
public final class ChatContactLinks {
    /** {@code [Name:NNN-NNN]}. */
    private static final Pattern CONTACT_LINK =
        Pattern.compile("\\[([^\\[\\]:]{1,32}):(\\d{3}-\\d{3})]");
    private static final int LINK_COLOR = 0xFF55C0FF;

    private ChatContactLinks() {}

    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        // Number comes first and name last because a greedy string must be the final argument,
        // which lets names contain spaces.
        event.getDispatcher().register(Commands.literal("voxelphone")
            .then(Commands.literal("addcontact")
                .then(Commands.argument("number", StringArgumentType.string())
                    .then(Commands.argument("name", StringArgumentType.greedyString())
                        .executes(context -> {
                            // Arguments are passed as name, number, the reverse of the command
                            // order.
                            openAddContact(
                                StringArgumentType.getString(context, "name"),
                                StringArgumentType.getString(context, "number")
                            );
                            return 1;
                        })))));
    }

    private static void openAddContact(String name, String number) {
        final var minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        // Only the main hand is checked; a phone in the off hand is ignored.
        final ItemStack held = minecraft.player.getMainHandItem();
        if (!held.is(ModItems.VOXEL_PHONE.get())) {
            // No phone in hand: tell the player instead of doing nothing.
            minecraft.player.displayClientMessage(
                Component.literal("Hold your phone to add this contact."), true);
            return;
        }
        VoxelPhoneClient.openPhoneToContact(held, name, number);
    }

    @SubscribeEvent
    public static void onClientChatReceived(ClientChatReceivedEvent event) {
        final var message = event.getMessage();
        // Cheap pre-check: most chat has no link at all.
        if (message.getString().indexOf('[') < 0 || !CONTACT_LINK.matcher(message.getString()).find()) {
            return;
        }
        event.setMessage(linkify(message));
    }

    /**
     * Chat lines arrive as a component tree. Scanning the flattened string finds
     * the link; styles are then re-attached per output run so click/hover events
     * of the surrounding text are kept.
     */
    private static MutableComponent linkify(Component message) {
        final var plain = message.getString();
        // One style per character of the flattened text, indexed like plain.
        final var styles = new Style[plain.length()];
        fillStyles(message, message.getStyle(), 0, styles);

        final var result = Component.empty();
        final var matcher = CONTACT_LINK.matcher(plain);
        int cursor = 0;
        while (matcher.find()) {
            // Text between links keeps its original styles; link text gets only the link style.
            if (matcher.start() > cursor) {
                result.append(runsToComponent(plain, styles, cursor, matcher.start()));
            }
            result.append(buildLink(matcher));
            cursor = matcher.end();
        }
        if (cursor < plain.length()) {
            result.append(runsToComponent(plain, styles, cursor, plain.length()));
        }
        return result;
    }

    private static int fillStyles(Component part, Style parentStyle, int offset, Style[] styles) {
        // Returns the offset just past this part and all its siblings; offsets must follow
        // the visited text lengths exactly or styles shift against plain.
        // A part's own style fields win; the ones it leaves unset come from its parent.
        final var style = part.getStyle().applyTo(parentStyle);
        // Only this part's own text, a translation's arguments with their own styles; siblings
        // are filled by the recursion below.
        final int[] end = {offset};
        part.getContents().visit((pieceStyle, text) -> {
            for (int index = 0; index < text.length(); index++) {
                styles[end[0]++] = pieceStyle;
            }
            return Optional.empty();
        }, style);
        int childOffset = end[0];
        for (final var child : part.getSiblings()) {
            childOffset = fillStyles(child, style, childOffset, styles);
        }
        return childOffset;
    }

    private static MutableComponent runsToComponent(String plain, Style[] styles, int from, int to) {
        final var out = Component.empty();
        int runStart = from;
        for (int index = from + 1; index <= to; index++) {
            // A run ends at the range end or where the style changes from the run's first
            // character.
            if (index == to || !styles[index].equals(styles[runStart])) {
                final var piece = Component.literal(plain.substring(runStart, index));
                // A null style leaves the piece at its default style.
                if (styles[runStart] != null) {
                    piece.setStyle(styles[runStart]);
                }
                out.append(piece);
                runStart = index;
            }
        }
        return out;
    }

    private static MutableComponent buildLink(Matcher matcher) {
        final var name = matcher.group(1);
        final var number = matcher.group(2);
        // Clicking runs the client-side addcontact command.
        return Component.literal(matcher.group()).withStyle(style -> style
            .withColor(TextColor.fromRgb(LINK_COLOR))
            .withUnderlined(true)
            .withClickEvent(new ClickEvent(
                ClickEvent.Action.RUN_COMMAND,
                "/voxelphone addcontact " + number + " " + name))
            .withHoverEvent(new HoverEvent(
                HoverEvent.Action.SHOW_TEXT,
                Component.literal("Add to contacts"))));
    }
}
