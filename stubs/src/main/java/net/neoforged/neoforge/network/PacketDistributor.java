// Stand-in for NeoForge's PacketDistributor: sends payloads between the client and the integrated server. Each goes
// through its codec and is handled on the receiving side's queue; the local player is the only one with a client.
package net.neoforged.neoforge.network;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    private static final Logger LOGGER = LoggerFactory.getLogger(PacketDistributor.class);

    private PacketDistributor() {
    }

    /** From the client to the server, as the local player. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer local = server == null ? null : server.getPlayerList().getPlayers().stream()
                .filter(ServerPlayer::hasClient).findFirst().orElse(null);
        if (local == null) {
            throw new IllegalStateException("The client is not connected to a server");
        }
        // The payload never crosses a network connection: it is handed in process to the
        // integrated server's queue, where NeoForge would send it over the client's connection.
        send(true, new Context(local, server::execute), payload, payloads);
    }

    /** From the server to one player's client; dropped for a player without one. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // Only the local player has a client in this stub, so payloads to any other player are
        // dropped, unlike NeoForge, which sends them over that player's own connection.
        if (player.hasClient()) {
            Minecraft minecraft = Minecraft.getInstance();
            send(false, new Context(minecraft.player, minecraft::execute), payload, payloads);
        }
    }

    private static void send(boolean toServer, Context context, CustomPacketPayload first, CustomPacketPayload... rest) {
        deliver(toServer, context, first);
        for (CustomPacketPayload payload : rest) {
            deliver(toServer, context, payload);
        }
    }

    private static void deliver(boolean toServer, Context context, CustomPacketPayload payload) {
        Runnable handler = PayloadRegistrar.receive(payload, toServer, context);
        context.queue().execute(() -> {
            try {
                handler.run();
            } catch (RuntimeException e) {
                LOGGER.error("Handling payload {} failed", payload.type().id(), e);
            }
        });
    }

    private record Context(Player player, Executor queue) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            queue.execute(() -> {
                try {
                    work.run();
                    done.complete(null);
                } catch (RuntimeException e) {
                    LOGGER.error("Work enqueued by a payload handler failed", e);
                    done.completeExceptionally(e);
                }
            });
            return done;
        }
    }
}
