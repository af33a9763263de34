// Stand-in for FML's ModContainer: one loaded mod, its file and the configs it registered.
package net.neoforged.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;

/**
 * NeoForge's ModContainer is abstract and is built by the loader from mod metadata; this concrete
 * one is made from a folder or jar path, and its mod info only leads to the mod file, which
 * resolves resource paths against that root.
 */
public class ModContainer {
    private final String modId;
    private final Path filePath;
    private final Path resourceRoot;
    private final Map<ModConfig.Type, ModConfigSpec> configs = new EnumMap<>(ModConfig.Type.class);
    private final IModFile file = new IModFile() {
        @Override
        public Path findResource(String... pathName) {
            Path path = resourceRoot;
            for (String part : pathName) {
                path = path.resolve(part);
            }
            return path;
        }

        @Override
        public Path getFilePath() {
            return filePath;
        }
    };
    private final IModFileInfo fileInfo = () -> file;
    private final IModInfo info = () -> fileInfo;

    /**
     * Internal: a mod whose root is its classes folder, its jar file, or the root of its opened jar.
     */
    public ModContainer(String modId, Path root) {
        this.modId = modId;
        try {
            if (Files.isRegularFile(root)) {
                filePath = root;
                resourceRoot = zip(URI.create("jar:" + root.toUri())).getPath("/");
            } else if (root.toUri().getScheme().equals("jar")) {
                String jar = root.toUri().getRawSchemeSpecificPart();
                filePath = Path.of(URI.create(jar.substring(0, jar.indexOf("!/"))));
                resourceRoot = root;
            } else {
                filePath = root;
                resourceRoot = root;
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not open the mod file of " + modId, e);
        }
    }

    private static FileSystem zip(URI uri) throws IOException {
        try {
            return FileSystems.getFileSystem(uri);
        } catch (FileSystemNotFoundException e) {
            return FileSystems.newFileSystem(uri, Map.of());
        }
    }

    /** Internal: the mod id. */
    public String getModId() {
        return modId;
    }

    public IModInfo getModInfo() {
        return info;
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        if (configs.putIfAbsent(type, spec) != null) {
            throw new IllegalStateException(modId + " already registered a " + type + " config");
        }
    }

    /** Internal: loads each registered config from {@code <dir>/<modid>-<type>.toml} when that file exists. */
    public void loadConfigs(Path dir) {
        configs.forEach((type, spec) -> {
            Path toml = dir.resolve(modId + "-" + type.name().toLowerCase(java.util.Locale.ROOT) + ".toml");
            if (Files.isRegularFile(toml)) {
                spec.load(toml);
            }
        });
    }
}
