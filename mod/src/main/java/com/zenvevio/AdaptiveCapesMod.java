/*
 * Holds the client-wide services in static fields and passes them to the config screens. init must
 * run first. Until then createConfigScreen returns its parent unchanged and openConfigFromScreen
 * does nothing. While the config reports that the tutorial has not been seen, the tutorial screen
 * is shown instead of the config screen. feedback posts a prefixed chat line only while a local
 * player exists.
 */
package com.zenvevio;

import com.zenvevio.cape.CapeTextureManager;
import com.zenvevio.config.CapeConfig;
import com.zenvevio.gui.CapeConfigScreen;
import com.zenvevio.gui.TutorialScreen;
import com.zenvevio.library.CapeLibraryService;
import com.zenvevio.network.CapeCloudSyncService;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class AdaptiveCapesMod {
    private static CapeTextureManager capeTextureManager;
    private static CapeConfig config;
    private static CapeCloudSyncService capeCloudSyncService;
    private static CapeLibraryService capeLibraryService;

    private AdaptiveCapesMod() {
    }

    public static void init(CapeTextureManager textureManager, CapeConfig capeConfig, CapeCloudSyncService cloudSyncService, CapeLibraryService libraryService) {
        capeTextureManager = textureManager;
        config = capeConfig;
        capeCloudSyncService = cloudSyncService;
        capeLibraryService = libraryService;
        // Binding here links the sync service to the same library instance the config screen later
        // receives. The fields are assigned before this call, so a null cloudSyncService throws
        // here with the other services already stored.
        cloudSyncService.bindLibraryService(libraryService);
    }

    public static Screen createConfigScreen(Screen parent) {
        // Returning parent itself, not null, is the "not ready" signal that openConfigFromScreen
        // detects by comparing against parent. Only the config and texture manager are checked;
        // the sync and library services may still be null.
        if (config == null || capeTextureManager == null) {
            return parent;
        }

        if (!config.hasSeenTutorial()) {
            return new TutorialScreen(parent);
        }
        return new CapeConfigScreen(parent, config, capeTextureManager, capeCloudSyncService, capeLibraryService);
    }

    public static boolean openConfigFromScreen(Screen parent) {
        Minecraft client = Minecraft.getInstance();
        // When the caller is already the config screen, no second copy is stacked on top and the
        // result is false.
        if (parent instanceof CapeConfigScreen) {
            return false;
        }

        Screen screen = createConfigScreen(parent);
        if (screen != null && screen != parent) {
            client.setScreen(screen);
            return true;
        }
        return false;
    }

    public static CapeTextureManager capeTextureManager() {
        return capeTextureManager;
    }

    public static CapeConfig config() {
        return config;
    }

    public static void feedback(String message) {
        Minecraft client = Minecraft.getInstance();
        if (client.player != null) {
            client.player.sendSystemMessage(Component.literal("[ZenveVio Capes] " + message));
        }
    }
}
