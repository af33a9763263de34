/*
 * Registers the operator-only /voxelphone command tree and turns each subcommand into a call on
 * the phone service, saved phone data, the text monitor or the public notification and Quick
 * Settings APIs. Brigadier calls register once with the dispatcher; each subcommand's executes
 * lambda passes the parsed arguments to a private handler. Each handler sends feedback to the
 * command source and returns an int as the command result: a count for vpush, devphones and list,
 * otherwise 1 on success and 0 on failure. Handlers that need a player use getPlayerOrException,
 * and when the source is not a player they catch the thrown CommandSyntaxException to report a
 * failure and return 0.
 */
package com.dalrovio.voxelphone.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.dalrovio.voxelphone.VoxelPhone;
import com.dalrovio.voxelphone.api.VoxelPhoneApiProvider;
import com.dalrovio.voxelphone.api.notifications.PushNotificationRequest;
import com.dalrovio.voxelphone.api.quicksettings.QuickSettingsTile;
import com.dalrovio.voxelphone.phone.PhoneRecord;
import com.dalrovio.voxelphone.phone.PhoneSavedData;
import com.dalrovio.voxelphone.phone.PhoneService;
import com.dalrovio.voxelphone.phone.TextMonitor;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class VoxelPhoneCommands {
    private VoxelPhoneCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Permission level 2 is checked on the root literal, so it guards every subcommand below
        // it; player arguments accept exactly one player, "text" takes the rest of the input
        // including spaces, and "label" and "phone" take a single word.
        dispatcher.register(Commands.literal("voxelphone")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("give")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(context -> {
                                    ServerPlayer target = EntityArgument.getPlayer(context, "player");
                                    // The returned phone is not used here; the success message
                                    // names the target player from the game profile.
                                    PhoneService.issuePhone(target);
                                    context.getSource().sendSuccess(
                                            () -> Component.literal("Issued a new Voxel Phone to " + target.getGameProfile().getName() + "."),
                                            true
                                    );
                                    // Returns 1 regardless of how the issue went, since
                                    // issuePhone's outcome is not checked.
                                    return 1;
                                })))
                .then(Commands.literal("vpush")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("text", StringArgumentType.greedyString())
                                        .executes(context -> vpush(
                                                context.getSource(),
                                                EntityArgument.getPlayer(context, "player"),
                                                StringArgumentType.getString(context, "text")
                                        )))))
                .then(Commands.literal("vqs")
                        .then(Commands.argument("label", StringArgumentType.word())
                                .executes(context -> vqs(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "label")
                                ))))
                .then(Commands.literal("list")
                        .executes(context -> list(context.getSource())))
                .then(Commands.literal("debug")
                        .then(Commands.literal("devphones")
                                .executes(context -> devPhones(context.getSource()))))
                .then(Commands.literal("text")
                        .then(Commands.literal("monitor")
                                .executes(context -> toggleMonitor(context.getSource()))))
                .then(Commands.literal("config")
                        .then(Commands.literal("save")
                                .then(Commands.literal("default")
                                        .executes(context -> saveDefault(context.getSource())))))
                .then(Commands.literal("recover")
                        .then(Commands.argument("phone", StringArgumentType.word())
                                .executes(context -> recover(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "phone")
                                ))))
        );
    }

    // /voxelphone vpush <player> <text...>
    //
    // Sends a test push notification through the public notifications API.
    private static int vpush(CommandSourceStack source, ServerPlayer target, String text) {
        // The mod id, the app id "voxelphone_apitest" and the icon path are fixed; only the text
        // comes from the command, and the last two arguments are passed as null.
        PushNotificationRequest request = new PushNotificationRequest(
                "voxelphone",
                "voxelphone_apitest",
                "textures/gfx/notification/icons8-alarm-32.png",
                text,
                null,
                null
        );

        // The number of queued notifications becomes both the feedback count and the command
        // result, so 0 means nothing was queued for that player.
        int queued = VoxelPhoneApiProvider.get().notifications().pushToPlayer(target.getUUID(), request);
        source.sendSuccess(
                () -> Component.literal("Queued " + queued + " push notification(s) for "
                        + target.getGameProfile().getName() + ": " + text),
                true
        );
        return queued;
    }

    // /voxelphone vqs <label>
    //
    // Registers a demo Quick Settings tile; tapping it flips an on/off state
    // and logs it.
    private static int vqs(CommandSourceStack source, String label) {
        // Every call uses the same tile id, so whether a second registration succeeds is up to the
        // Quick Settings registry, which reports it through the returned boolean.
        final String id = "voxelphone_demo_qs";
        // Each call creates its own state captured by that tile's action and state(), so tiles
        // registered by separate calls never share an on/off value.
        final AtomicBoolean demoState = new AtomicBoolean(false);
        final Consumer<UUID> action = phoneId -> {
            // Flips the shared flag on each tap, for example off then on then off on three taps,
            // and logs the value after the flip.
            demoState.set(!demoState.get());
            VoxelPhone.LOGGER.info("QS demo tile tapped on phone {} -> {}", phoneId, demoState.get() ? "on" : "off");
        };
        QuickSettingsTile tile = new QuickSettingsTile() {
            @Override public String sourceModId() { return "voxelphone"; }
            @Override public String id() { return id; }
            @Override public String iconPath() { return "textures/gfx/notification/icons8-alarm-32.png"; }
            @Override public String label() { return label; }
            // Read each time the tile is queried, so it reflects taps made since registration;
            // iconOn and iconOff below give the icon for each state.
            @Override public String state() { return demoState.get() ? "on" : "off"; }
            @Override public String iconOn() { return "textures/gfx/notification/icons8-alert-32.png"; }
            @Override public String iconOff() { return "textures/gfx/notification/icons8-alarm-32.png"; }
            @Override public Consumer<UUID> onAction() { return action; }
        };

        boolean registered = VoxelPhoneApiProvider.get().quickSettings().register(tile);
        String message = registered
                ? "Registered QS tile '" + id + "'."
                : "QS tile registration REJECTED (duplicate or invalid).";
        source.sendSuccess(() -> Component.literal(message), true);
        return registered ? 1 : 0;
    }

    private static int devPhones(CommandSourceStack source) {
        try {
            // Dev phones are put in the caller's own inventory, so only a player source can run
            // this.
            ServerPlayer player = source.getPlayerOrException();
            PhoneSavedData data = PhoneSavedData.get(player.serverLevel().getServer().overworld());
            List<ItemStack> phones = PhoneService.createDevPhones(player, data);
            for (ItemStack phone : phones) {
                // Inventory.add returns false when the stack does not fit, and then the phone is
                // dropped into the world near the player instead of being lost.
                if (!player.getInventory().add(phone)) {
                    player.drop(phone, false);
                }
            }
            source.sendSuccess(() -> Component.literal(
                    "Created 3 dev phones (Red, Blue, Green), cross-added to each other's contacts."), true);
            // The result is the real number of stacks returned, while the feedback text is fixed
            // and does not depend on it.
            return phones.size();
        } catch (CommandSyntaxException exception) {
            source.sendFailure(Component.literal("Only players can create dev phones."));
            return 0;
        }
    }

    private static int list(CommandSourceStack source) {
        // Phone records are read from the overworld's saved data, so the listing is server-wide
        // and not per dimension.
        PhoneSavedData data = PhoneSavedData.get(source.getServer().overworld());
        if (data.all().isEmpty()) {
            source.sendFailure(Component.translatable("command.voxelphone.list.empty"));
            return 0;
        }

        source.sendSuccess(() -> Component.literal("Voxel Phones:"), false);
        for (PhoneRecord record : data.all()) {
            // Each line shows short id, number and owner name, and clicking it runs the recover
            // subcommand with that short id, which needs the clicker to have the same permission.
            Component line = Component.literal(record.shortId() + " | " + record.number() + " | " + record.ownerName())
                    .withStyle(style -> style.withClickEvent(new ClickEvent(
                            ClickEvent.Action.RUN_COMMAND,
                            "/voxelphone recover " + record.shortId()
                    )));
            source.sendSuccess(() -> line, false);
        }
        // Returns the number of records listed, for example 4 when four phones exist.
        return data.all().size();
    }

    private static int recover(CommandSourceStack source, String shortId) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            // An empty Optional from recover means no phone matched the short id; a present one
            // means the phone was recovered for the calling player.
            return PhoneService.recover(shortId, player)
                    .map(phone -> {
                        source.sendSuccess(() -> Component.translatable("message.voxelphone.phone_recovered", shortId), true);
                        return 1;
                    })
                    .orElseGet(() -> {
                        source.sendFailure(Component.literal("No Voxel Phone matches " + shortId + "."));
                        return 0;
                    });
        } catch (CommandSyntaxException exception) {
            source.sendFailure(Component.literal("Only players can receive a recovered phone."));
            return 0;
        }
    }

    private static int saveDefault(CommandSourceStack source) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            // A false result means the main-hand item was not a valid phone, as the failure
            // message tells the player.
            if (PhoneService.saveDefaults(player)) {
                source.sendSuccess(() -> Component.literal("Saved the held phone's settings and installed apps as the new default."), true);
                return 1;
            }
            source.sendFailure(Component.literal("Hold a valid Voxel Phone in your main hand first."));
            return 0;
        } catch (CommandSyntaxException exception) {
            source.sendFailure(Component.literal("Only players can save a phone default."));
            return 0;
        }
    }

    private static int toggleMonitor(CommandSourceStack source) {
        try {
            // The toggle returns the new state for this player, which the message reports;
            // feedback goes only to the caller, not to other operators.
            boolean enabled = TextMonitor.toggle(source.getPlayerOrException());
            source.sendSuccess(() -> Component.literal("Voxel Phone text monitoring " + (enabled ? "enabled" : "disabled") + "."), false);
            return 1;
        } catch (CommandSyntaxException exception) {
            source.sendFailure(Component.literal("Only players can monitor texts."));
            return 0;
        }
    }
}
