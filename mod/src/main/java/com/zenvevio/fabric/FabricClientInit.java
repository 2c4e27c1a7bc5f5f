/*
 * Builds and wires the client side of the mod. It loads the config, creates the texture manager
 * and the cloud, library, sync and network services that share it, and hands them to
 * AdaptiveCapesMod. It then hooks the key binding, join and disconnect, per-frame and per-tick
 * updates, shutdown and client commands. Most steps run through safeRun, so a failing step is
 * logged and the steps after it still run. The event lambdas read the fields set here, so they
 * rely on this method having assigned them.
 */
package com.zenvevio.fabric;

import com.zenvevio.AdaptiveCapes;
import com.zenvevio.AdaptiveCapesMod;
import com.zenvevio.cape.CapeTextureManager;
import com.zenvevio.compat.KeyBindingCompat;
import com.zenvevio.compat.RenderFrameCompat;
import com.zenvevio.compat.VersionCompat;
import com.zenvevio.config.CapeConfig;
import com.zenvevio.library.CapeLibraryService;
import com.zenvevio.network.CapeCloudSyncService;
import com.zenvevio.network.CapeNetworking;
import com.zenvevio.network.CapeSyncService;
import com.zenvevio.network.ClientCapeNetworkHandler;

import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

public final class FabricClientInit implements ClientModInitializer {
    private CapeConfig config;
    private CapeTextureManager capeTextureManager;
    private ClientCapeNetworkHandler clientCapeNetworkHandler;
    private CapeSyncService capeSyncService;
    private CapeCloudSyncService capeCloudSyncService;
    private CapeLibraryService capeLibraryService;
    /**
     * Stays null when the compat layer cannot register the key; the tick handler checks for null
     * before polling it.
     */
    private KeyMapping openConfigKey;

    @Override
    public void onInitializeClient() {
        VersionCompat.logEnvironment(AdaptiveCapes.LOGGER);

        Path configDir = FabricLoader.getInstance().getConfigDir();
        // Loaded first because every service below takes this same config instance.
        this.config = CapeConfig.load(configDir);

        // Payload types are registered before the network handler is built and registered further
        // down.
        safeRun("registrar payloads no cliente",
                () -> CapeNetworking.registerPayloadTypes(AdaptiveCapes.LOGGER));

        // Created before the other services because the sync, cloud, library and network objects
        // all receive this instance.
        this.capeTextureManager = new CapeTextureManager(AdaptiveCapes.LOGGER, config, configDir);
        // If initialize fails, the warning is logged and the same manager is still passed to every
        // service below.
        safeRun("inicializar texturas/cache", () -> capeTextureManager.initialize(Minecraft.getInstance()));
        this.capeSyncService = new CapeSyncService(AdaptiveCapes.LOGGER, config, capeTextureManager);
        this.capeCloudSyncService = new CapeCloudSyncService(AdaptiveCapes.LOGGER, config, capeTextureManager, configDir);
        this.capeLibraryService = new CapeLibraryService(AdaptiveCapes.LOGGER, config, configDir, capeTextureManager);
        this.clientCapeNetworkHandler = new ClientCapeNetworkHandler(
                AdaptiveCapes.LOGGER,
                config,
                capeTextureManager,
                capeSyncService
        );
        // Publishes the shared instances so static entry points such as openConfigFromScreen and
        // config() reach these same objects.
        AdaptiveCapesMod.init(capeTextureManager, config, capeCloudSyncService, capeLibraryService);

        // Runs outside safeRun, so an exception thrown here leaves onInitializeClient before the
        // registrations below.
        registerKeyBinding();
        safeRun("registrar Cloud Sync", this::registerCloudSyncEvents);
        safeRun("registrar networking cliente", () -> clientCapeNetworkHandler.register());
        safeRun("registrar lifecycle cliente", () -> registerLifecycle(configDir));
        safeRun("registrar comandos cliente", this::registerCommands);

        AdaptiveCapes.LOGGER.info("[ZenveVio Capes] Inicializado.");
    }

    private void registerKeyBinding() {
        this.openConfigKey = KeyBindingCompat.registerOpenConfigKeyBinding(AdaptiveCapes.LOGGER)
                .orElse(null);
    }

    private void registerCloudSyncEvents() {
        // Called once at startup, before the join and disconnect listeners exist.
        capeCloudSyncService.testConnection();
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> capeCloudSyncService.onJoin(client));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> capeCloudSyncService.onDisconnect(client));
    }

    private void registerLifecycle(Path configDir) {
        // register returns false when no frame callback could be installed; renderTick is then
        // never hooked, and only the client tick below drives the texture manager.
        if (!RenderFrameCompat.register(() -> capeTextureManager.renderTick(Minecraft.getInstance()), AdaptiveCapes.LOGGER)) {
            AdaptiveCapes.LOGGER.warn("[ZenveVio Capes] Callback de frame indisponivel; GIF usara o tick do cliente como fallback.");
        }

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            try {
                // A while loop drains every click queued since the last tick, opening the panel
                // once per click.
                while (openConfigKey != null && openConfigKey.consumeClick()) {
                    AdaptiveCapesMod.openConfigFromScreen(client.screen);
                }

                capeTextureManager.tick(client);
                capeCloudSyncService.tick(client);
                clientCapeNetworkHandler.tick(client);
            } catch (Throwable throwable) {
                AdaptiveCapes.LOGGER.warn("[ZenveVio Capes] Tick cliente ignorado por falha de compatibilidade.", throwable);
            }
        });

        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            // Config is saved first, and the texture manager is closed last because the flush and
            // the final upload use it; each step is wrapped on its own, so one failure does not
            // skip the others.
            safeRun("salvar configuracao", () -> config.save(configDir));
            safeRun("flush de texturas", () -> capeTextureManager.flush(client));
            safeRun("upload final de capa", () -> clientCapeNetworkHandler.uploadLocalCape());
            safeRun("fechar texturas", () -> capeTextureManager.close());
        });
    }

    private void registerCommands() {
        // Registers two root commands, each with a "painel" subcommand, so all four command paths
        // open the same panel.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            dispatcher.register(ClientCommands.literal("adaptivecapes")
                    .executes(context -> openConfigScreen())
                    .then(ClientCommands.literal("painel")
                            .executes(context -> openConfigScreen())));
            dispatcher.register(ClientCommands.literal("capas")
                    .executes(context -> openConfigScreen())
                    .then(ClientCommands.literal("painel")
                            .executes(context -> openConfigScreen())));
        });
    }

    /**
     * Returns 1 when the panel opened and 0 otherwise, as the Brigadier command result.
     */
    private int openConfigScreen() {
        return AdaptiveCapesMod.openConfigFromScreen(Minecraft.getInstance().screen) ? 1 : 0;
    }

    /**
     * Catches Throwable, errors as well as exceptions, and logs the operation label through the {}
     * placeholder with the stack trace.
     */
    private static void safeRun(String operation, Runnable runnable) {
        try {
            runnable.run();
        } catch (Throwable throwable) {
            AdaptiveCapes.LOGGER.warn("[ZenveVio Capes] Falha ao {}. O mod continuara carregado.", operation, throwable);
        }
    }
}
