/* Stand-in for FML's net.neoforged.fml.loading.FMLPaths: not NeoForge's code, written from the mod's calls. The run's folders, set by the loader before any mod is built. */
package net.neoforged.fml.loading;

import java.nio.file.Path;

/**
 * FML has more entries, such as MODSDIR.
 */
public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    private volatile Path path;

    public Path get() {
        if (path == null) {
            throw new IllegalStateException("FMLPaths." + name() + " is not set yet");
        }
        return path;
    }

    // host: the loader sets the game folder and the config folder at start
    public static void hostSet(Path gameDir, Path configDir) {
        GAMEDIR.path = gameDir.toAbsolutePath().normalize();
        CONFIGDIR.path = configDir.toAbsolutePath().normalize();
    }
}
