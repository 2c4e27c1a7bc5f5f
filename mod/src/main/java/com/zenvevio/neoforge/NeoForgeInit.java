/*
 * Starts the mod on NeoForge: the constructor stores the mod version and subscribes two mod-bus
 * listeners, client setup builds the config and cape services and hands them to AdaptiveCapesMod,
 * and key registration adds the config key. The static fields carry that state to the static
 * ClientEvents handlers, which use it on each client tick, login and logout. Those handlers skip
 * their work until setup has assigned the services. Setup guards texture initialization and the
 * connection test, so a failure in either is logged and loading continues.
 */
package com.zenvevio.neoforge;

import com.zenvevio.AdaptiveCapes;
import com.zenvevio.AdaptiveCapesMod;
import com.zenvevio.cape.CapeTextureManager;
import com.zenvevio.config.CapeConfig;
import com.zenvevio.library.CapeLibraryService;
import com.zenvevio.network.CapeCloudSyncService;
import com.mojang.blaze3d.platform.InputConstants;

import java.nio.file.Path;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

@Mod("adaptivecapes")
public final class NeoForgeInit {
    private static final String OPEN_CONFIG_TRANSLATION_KEY = "key.adaptivecapes.open_config";

    /**
     * Null until the matching setup or key-registration event runs, so ClientEvents null-checks
     * them before use.
     */
    private static KeyMapping openConfigKey;
    private static CapeConfig config;
    private static CapeTextureManager capeTextureManager;
    private static CapeCloudSyncService capeCloudSyncService;
    private static Path configDirHolder;

    public NeoForgeInit(IEventBus modEventBus, ModContainer modContainer) {
        AdaptiveCapes.setModVersion(modContainer.getModInfo().getVersion().toString());
        modEventBus.addListener(this::onClientSetup);
        modEventBus.addListener(this::onRegisterKeyMappings);
    }

    /**
     * config is assigned before capeTextureManager, so the handlers can read config.capeVisible()
     * once they see a non-null manager.
     */
    private void onClientSetup(FMLClientSetupEvent event) {
        Path configDir = FMLPaths.CONFIGDIR.get();
        configDirHolder = configDir;
        config = CapeConfig.load(configDir);
        capeTextureManager = new CapeTextureManager(AdaptiveCapes.LOGGER, config, configDir);
        // If initialize throws, the manager is still kept and given to the other services.
        safeRun("inicializar texturas/cache", () -> capeTextureManager.initialize(Minecraft.getInstance()));
        CapeCloudSyncService cloudSyncService = new CapeCloudSyncService(AdaptiveCapes.LOGGER, config, capeTextureManager, configDir);
        capeCloudSyncService = cloudSyncService;
        CapeLibraryService libraryService = new CapeLibraryService(AdaptiveCapes.LOGGER, config, configDir, capeTextureManager);
        AdaptiveCapesMod.init(capeTextureManager, config, cloudSyncService, libraryService);
        safeRun("registrar Cloud Sync", cloudSyncService::testConnection);
        AdaptiveCapes.LOGGER.info("[ZenveVio Capes] Inicializado.");
    }

    private void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        KeyMapping.Category category = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("adaptivecapes", "adaptivecapes"));
        openConfigKey = new KeyMapping(OPEN_CONFIG_TRANSLATION_KEY, InputConstants.Type.KEYSYM, InputConstants.KEY_F9, category);
        event.register(openConfigKey);
    }

    /**
     * Catches Throwable, errors included, and logs it with the operation name instead of
     * rethrowing.
     */
    private static void safeRun(String operation, Runnable runnable) {
        try {
            runnable.run();
        } catch (Throwable throwable) {
            AdaptiveCapes.LOGGER.warn("[ZenveVio Capes] Falha ao {}. O mod continuara carregado.", operation, throwable);
        }
    }

    @EventBusSubscriber(modid = "adaptivecapes", value = Dist.CLIENT)
    public static final class ClientEvents {
        private ClientEvents() {
        }

        @SubscribeEvent
        public static void onClientTick(ClientTickEvent.Post event) {
            if (capeTextureManager == null || capeCloudSyncService == null) {
                return;
            }
            try {
                Minecraft client = Minecraft.getInstance();
                // The loop drains every press buffered since the last tick and opens the config
                // screen once per press.
                while (openConfigKey != null && openConfigKey.consumeClick()) {
                    AdaptiveCapesMod.openConfigFromScreen(client.screen);
                }
                // Binding and visibility are applied again on every tick while a player exists, so
                // a changed config value takes effect without another event.
                if (client.player != null) {
                    capeTextureManager.bindLocalPlayer(client.player.getUUID(), client);
                    capeTextureManager.setLocalVisible(config.capeVisible());
                }
                capeTextureManager.tick(client);
                capeCloudSyncService.tick(client);
            } catch (Throwable throwable) {
                AdaptiveCapes.LOGGER.warn("[ZenveVio Capes] Tick cliente ignorado por falha de compatibilidade.", throwable);
            }
        }

        @SubscribeEvent
        public static void onLoggedIn(ClientPlayerNetworkEvent.LoggingIn event) {
            Minecraft client = Minecraft.getInstance();
            if (capeTextureManager != null && client.player != null) {
                capeTextureManager.bindLocalPlayer(client.player.getUUID(), client);
                capeTextureManager.setLocalVisible(config.capeVisible());
            }
            if (capeCloudSyncService != null) {
                capeCloudSyncService.onJoin(client);
            }
        }

        @SubscribeEvent
        public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
            if (capeCloudSyncService != null) {
                capeCloudSyncService.onDisconnect(Minecraft.getInstance());
            }
        }
    }
}
