// Stand-in for NeoForge SPI's IModInfo: what the loader knows of one mod.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    IModFileInfo getOwningFile();
}
