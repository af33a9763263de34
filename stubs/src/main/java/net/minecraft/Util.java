// Stand-in for Minecraft's Util: the clock and the platform's "open this link".
package net.minecraft;

public class Util {
    private Util() {
    }

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static OS getPlatform() {
        return OS.LINUX;
    }

    public enum OS {
        LINUX;

        /** There is no desktop here: the link is printed for the player. */
        public void openUri(String uri) {
            System.out.println("[open] " + uri);
        }
    }
}
