// Stand-in for Minecraft's ServerPlayer: a player on the server. Only the local player has a client; what the
// server sends it reaches that client, and everything sent to any player is kept for a run's checks.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    private final boolean hasClient;
    /** Every chat and action-bar line sent to this player. */
    public final List<Component> received = new ArrayList<>();
    /** Every sound played to this player, by id. */
    public final List<String> sounds = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, GameProfile profile, boolean hasClient) {
        super(server.overworld(), profile, new Inventory());
        this.server = server;
        this.hasClient = hasClient;
    }

    public boolean hasClient() {
        return hasClient;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        received.add(message);
        if (hasClient) {
            Minecraft.getInstance().execute(() -> Minecraft.getInstance().receiveMessage(message, actionBar));
        }
    }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
        sounds.add(sound.getLocation().toString());
        if (hasClient) {
            Minecraft.getInstance().execute(() ->
                    Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch)));
        }
    }

    /** The source of this player's commands, at the player's operator level. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, permissionLevel, false);
    }
}
