// Stand-in for Minecraft's CommandSourceStack: who runs a command (a player or the console), at what permission level.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import java.util.function.Supplier;

/**
 * Keeps only server, player, permission and silence; sendSuccess ignores broadcastToAdmins and
 * sendFailure sends even when output is suppressed, where Minecraft would notify admins and
 * silence failures.
 */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permission;
    private final boolean suppressOutput;

    /** playerOrNull null means the server console. */
    public CommandSourceStack(MinecraftServer server, ServerPlayer playerOrNull, int permission, boolean suppressOutput) {
        this.server = server;
        this.player = playerOrNull;
        this.permission = permission;
        this.suppressOutput = suppressOutput;
    }

    public boolean hasPermission(int level) {
        return permission >= level;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (!suppressOutput) {
            send(message.get());
        }
    }

    public void sendFailure(Component message) {
        send(message);
    }

    private void send(Component message) {
        if (player != null) {
            player.sendSystemMessage(message);
        } else {
            System.out.println("[console] " + message.getString());
        }
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    public CommandSourceStack withPermission(int level) {
        return new CommandSourceStack(server, player, level, suppressOutput);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, player, permission, true);
    }
}
