// Stand-in for FML's InterModComms: a queue of messages from one mod to another, read by the receiving mod.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

public class InterModComms {
    /** Internal: the mod whose listeners run now; the launcher sets it. Messages are sent from it. */
    public static String currentSender = "voxelphone";

    private static final List<Queued> QUEUE = new ArrayList<>();

    private record Queued(String modId, String method, IMCMessage message) {
    }

    public record IMCMessage(String senderModId, Supplier<?> messageSupplier) {
    }

    /** Queues a message for a loaded mod; false, and nothing queued, when that mod isn't loaded. */
    public static <T> boolean sendTo(String modId, String method, Supplier<T> thing) {
        if (!ModList.get().isLoaded(modId)) {
            return false;
        }
        synchronized (QUEUE) {
            QUEUE.add(new Queued(modId, method, new IMCMessage(currentSender, thing)));
        }
        return true;
    }

    /** Takes, in the order sent, the messages for modId whose method matches. */
    public static Stream<IMCMessage> getMessages(String modId, Predicate<String> methodMatcher) {
        List<IMCMessage> taken = new ArrayList<>();
        synchronized (QUEUE) {
            for (Iterator<Queued> it = QUEUE.iterator(); it.hasNext(); ) {
                Queued queued = it.next();
                if (queued.modId().equals(modId) && methodMatcher.test(queued.method())) {
                    taken.add(queued.message());
                    it.remove();
                }
            }
        }
        return taken.stream();
    }
}
