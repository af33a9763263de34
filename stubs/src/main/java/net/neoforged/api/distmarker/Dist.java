// Stand-in for NeoForge's Dist: the physical side; this host is always a client.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT;

    public boolean isClient() {
        return this == CLIENT;
    }
}
