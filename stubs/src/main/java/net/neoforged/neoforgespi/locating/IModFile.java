// Stand-in for NeoForge SPI's IModFile: a mod's jar or classes folder.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    /** The path of the named resource inside the mod file; it need not exist. */
    Path findResource(String... pathName);

    /** The jar file, or the folder for a mod loaded from classes. */
    Path getFilePath();
}
