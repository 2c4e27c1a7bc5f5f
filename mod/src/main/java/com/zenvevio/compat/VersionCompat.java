/*
 * Logs which game, mod loader and Java version are running, reading loader and game data by
 * reflection alone. logEnvironment checks for Fabric first and, when it is present, takes both
 * loader and game versions from Fabric's mod containers; otherwise NeoForge's loader class decides
 * whether NeoForge's version is read. If the game version is still unknown after that, it is read
 * from the game's own version constant. Each helper catches everything and returns "unknown", so a
 * missing class or method blanks only one field of the log line.
 */
package com.zenvevio.compat;

import java.util.Optional;

import org.slf4j.Logger;

/**
 * Loader-neutral environment log. Loader and game classes are reached only by reflection, so this
 * class loads under Fabric, NeoForge or neither.
 */
public final class VersionCompat {
    private static final String UNKNOWN = "unknown";
    private static final String FABRIC_LOADER = "net.fabricmc.loader.api.FabricLoader";
    private static final String NEOFORGE_LOADER = "net.neoforged.fml.loading.FMLLoader";

    private VersionCompat() {
    }

    /**
     * Logs the game, loader and Java versions. Never throws; anything it cannot read is logged as
     * "unknown".
     */
    public static void logEnvironment(Logger logger) {
        try {
            // Both start as the placeholder; the branches below overwrite only what they can read.
            String loader = UNKNOWN;
            String game = UNKNOWN;
            // Fabric wins when both loader classes are present, because NeoForge is checked only
            // in the else branch.
            if (classPresent(FABRIC_LOADER)) {
                loader = "Fabric " + fabricModVersion("fabricloader");
                game = fabricModVersion("minecraft");
            } else if (classPresent(NEOFORGE_LOADER)) {
                // NeoForge gives no game version here, so game stays unknown and is filled in by
                // gameVersion below.
                loader = "NeoForge " + invokeStatic("net.neoforged.neoforge.internal.versions.neoforge.NeoForgeVersion", "getVersion");
            }
            if (UNKNOWN.equals(game)) {
                game = gameVersion();
            }
            // The system properties also default to unknown, so every placeholder in the line gets
            // a value.
            logger.info("[ZenveVio Capes] Ambiente: Minecraft {}, loader {}, Java {} ({}).",
                    game, loader, System.getProperty("java.version", UNKNOWN), System.getProperty("java.vendor", UNKNOWN));
        } catch (Throwable ignored) {
            // The log is informative only, so no failure may reach the caller.
        }
    }

    /** SharedConstants.getCurrentVersion().name(), or getName() on older versions. */
    private static String gameVersion() {
        try {
            Object version = Class.forName("net.minecraft.SharedConstants").getMethod("getCurrentVersion").invoke(null);
            Class<?> worldVersion = Class.forName("net.minecraft.WorldVersion");
            // Only a NoSuchMethodException moves on to getName; any other failure leaves through
            // the outer catch and ends as unknown.
            for (String method : new String[] {"name", "getName"}) {
                try {
                    return String.valueOf(worldVersion.getMethod(method).invoke(version));
                } catch (NoSuchMethodException ignored) {
                    // Tries the next name.
                }
            }
        } catch (Throwable ignored) {
            // Falls through to unknown.
        }
        return UNKNOWN;
    }

    /** FabricLoader.getInstance().getModContainer(id).getMetadata().getVersion().getFriendlyString() */
    private static String fabricModVersion(String modId) {
        try {
            Class<?> loaderClass = Class.forName(FABRIC_LOADER);
            Object loader = loaderClass.getMethod("getInstance").invoke(null);
            // An empty Optional, meaning no mod with that id is loaded, returns unknown before the
            // chain continues.
            Object container = ((Optional<?>) loaderClass.getMethod("getModContainer", String.class).invoke(loader, modId)).orElse(null);
            if (container == null) {
                return UNKNOWN;
            }
            Object metadata = Class.forName("net.fabricmc.loader.api.ModContainer").getMethod("getMetadata").invoke(container);
            Object version = Class.forName("net.fabricmc.loader.api.metadata.ModMetadata").getMethod("getVersion").invoke(metadata);
            return String.valueOf(Class.forName("net.fabricmc.loader.api.Version").getMethod("getFriendlyString").invoke(version));
        } catch (Throwable ignored) {
            return UNKNOWN;
        }
    }

    private static String invokeStatic(String className, String method) {
        try {
            // String.valueOf turns a null result into the text "null", not unknown.
            return String.valueOf(Class.forName(className).getMethod(method).invoke(null));
        } catch (Throwable ignored) {
            return UNKNOWN;
        }
    }

    private static boolean classPresent(String name) {
        try {
            // Passing false loads the class without running its static initializers; Throwable is
            // caught because linkage errors are not Exceptions.
            Class.forName(name, false, VersionCompat.class.getClassLoader());
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
