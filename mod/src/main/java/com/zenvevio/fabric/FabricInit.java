/*
 * Common initializer that runs on both sides. It records the mod version from loader metadata,
 * logs the environment and registers payload types. It then registers the server relay handler
 * only when CapeNetworking reports itself available. Each stage has its own try block, so a
 * failure is logged and the mod stays loaded.
 */
package com.zenvevio.fabric;

import com.zenvevio.AdaptiveCapes;
import com.zenvevio.compat.VersionCompat;
import com.zenvevio.network.CapeNetworking;
import com.zenvevio.network.ServerCapeNetworkHandler;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public final class FabricInit implements ModInitializer {
    @Override
    public void onInitialize() {
        // If no container with this id is found, setModVersion is never called.
        FabricLoader.getInstance().getModContainer("adaptivecapes")
                .ifPresent(container -> AdaptiveCapes.setModVersion(container.getMetadata().getVersion().getFriendlyString()));
        VersionCompat.logEnvironment(AdaptiveCapes.LOGGER);

        try {
            CapeNetworking.registerPayloadTypes(AdaptiveCapes.LOGGER);
        } catch (Throwable throwable) {
            AdaptiveCapes.LOGGER.warn("[ZenveVio Capes] Falha ao inicializar payloads. Sync via servidor sera desabilitado.", throwable);
        }

        try {
            // The server handler is constructed and registered only when
            // CapeNetworking.available() returns true.
            if (CapeNetworking.available()) {
                new ServerCapeNetworkHandler(AdaptiveCapes.LOGGER).register();
            }
        } catch (Throwable throwable) {
            AdaptiveCapes.LOGGER.warn("[ZenveVio Capes] Falha ao registrar networking do servidor. O mod continuara carregado sem relay interno.", throwable);
        }
    }
}
