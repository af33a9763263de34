// Stand-in for NeoForge's IPayloadContext: the receiving side of a payload, its player and its main thread.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The sender on the server, the local player on the client. */
    Player player();

    /** Runs the work on the receiving side's main thread, after what is queued there already. */
    CompletableFuture<Void> enqueueWork(Runnable work);
}
