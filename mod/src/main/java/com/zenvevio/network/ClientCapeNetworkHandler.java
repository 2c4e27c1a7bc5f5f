/*
 * Drives cape sync for the local client. It uses a server relay over custom packets when the
 * server accepts both upload and request packets, and otherwise an HTTP relay service if one is
 * configured. register wires the incoming sync receiver and the resets on join and disconnect.
 * Each tick rebinds the local player and rechecks relay support, uploads the local cape when the
 * texture manager marks it pending, and every two seconds requests other players' capes. All of
 * this stands down while cloud sync is enabled.
 */
package com.zenvevio.network;

import com.zenvevio.AdaptiveCapesMod;
import com.zenvevio.cape.CapeTextureManager;
import com.zenvevio.config.CapeConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.slf4j.Logger;

public final class ClientCapeNetworkHandler {
    /**
     * An unforced upload inside this gap returns early and leaves the pending flag set, so tick
     * retries it later.
     */
    private static final long CAPE_UPLOAD_COOLDOWN_MILLIS = 5_000L;
    private static final long CAPE_REQUEST_COOLDOWN_MILLIS = 5_000L;
    /**
     * Scan period; with the five-second request gap, a player requested at 0 ms is skipped at 2000
     * and 4000 and requested again at 6000.
     */
    private static final long CAPE_SCAN_INTERVAL_MILLIS = 2_000L;

    private final Logger logger;
    private final CapeConfig config;
    private final CapeTextureManager capeTextureManager;
    private final CapeSyncService capeSyncService;
    /**
     * Last request time per player UUID; cleared on join and disconnect, and otherwise only
     * overwritten.
     */
    private final Map<UUID, Long> requestedCapes = new HashMap<>();
    private long lastUploadAtMillis;
    private long nextCapeScanAtMillis;
    /**
     * Hash and visibility of the last payload actually sent, compared with the next payload so
     * unchanged uploads are skipped.
     */
    private String lastUploadedHash = "";
    private boolean lastUploadedVisible = true;
    private boolean serverRelaySupported;
    private boolean joinUploadForced;
    /**
     * These keep each fallback warning to once per connection; both are reset on join.
     */
    private boolean warnedNoRelay;
    private boolean warnedFallback;
    private String syncStatusMessage = "Aguardando conexao";

    public ClientCapeNetworkHandler(Logger logger, CapeConfig config, CapeTextureManager capeTextureManager, CapeSyncService capeSyncService) {
        this.logger = logger;
        this.config = config;
        this.capeTextureManager = capeTextureManager;
        this.capeSyncService = capeSyncService;
    }

    public void register() {
        // Incoming sync payloads go straight to the texture manager along with the client from the
        // packet context.
        ClientPlayNetworking.registerGlobalReceiver(CapePackets.SyncCapePacket.ID, (packet, context) ->
                capeTextureManager.registerSyncedCape(packet.playerUuid(), packet.visible(), packet.compressedPng(), context.client())
        );

        // Resets upload bookkeeping so that the cooldown and the change check start over on the
        // new server; the relay flag is recomputed just below.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            requestedCapes.clear();
            lastUploadAtMillis = 0L;
            lastUploadedHash = "";
            joinUploadForced = false;
            warnedNoRelay = false;
            warnedFallback = false;
            if (client.player != null) {
                capeTextureManager.bindLocalPlayer(client.player.getUUID(), client);
                capeTextureManager.setLocalVisible(config.capeVisible());
            }
            refreshServerRelayStatus();
            if (!config.cloudSyncEnabled()) {
                requestVisibleCapes(client);
            }
        });

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            requestedCapes.clear();
            // Clearing the flag makes the first refresh after rejoining see a change and log the
            // relay status again.
            serverRelaySupported = false;
            syncStatusMessage = "Aguardando conexao";
        });
    }

    public void tick(Minecraft client) {
        if (client.player != null) {
            capeTextureManager.bindLocalPlayer(client.player.getUUID(), client);
            capeTextureManager.setLocalVisible(config.capeVisible());
        }

        refreshServerRelayStatus();
        if (config.cloudSyncEnabled()) {
            return;
        }

        // The upload is unforced, so the cooldown and the change check still apply.
        if (capeTextureManager.hasNetworkSyncPending()) {
            uploadLocalCape(false);
        }

        long now = System.currentTimeMillis();
        if (now >= nextCapeScanAtMillis) {
            nextCapeScanAtMillis = now + CAPE_SCAN_INTERVAL_MILLIS;
            requestVisibleCapes(client, now);
        }
    }

    public void uploadLocalCape() {
        uploadLocalCape(false);
    }

    /**
     * Checks in order: sync off or LOCAL_ONLY wins, then the server relay unless HTTP_RELAY is
     * chosen, then HTTP_RELAY if a service is configured; for example, HTTP_RELAY mode with no
     * configured service reports LOCAL_ONLY.
     */
    public String syncModeDescription() {
        if (config.syncMode() == CapeConfig.SyncMode.LOCAL_ONLY || !config.syncEnabled()) {
            return "LOCAL_ONLY";
        }
        if (serverRelaySupported && config.syncMode() != CapeConfig.SyncMode.HTTP_RELAY) {
            return "SERVER_RELAY";
        }
        return capeSyncService.configured() ? "HTTP_RELAY" : "LOCAL_ONLY";
    }

    public boolean serverRelaySupported() {
        return serverRelaySupported;
    }

    public boolean httpRelayConfigured() {
        return capeSyncService.configured();
    }

    public String syncStatusMessage() {
        return syncStatusMessage;
    }

    public String lastUploadStatus() {
        // Reports server success only when the relay is supported and a hash has been recorded
        // since join; otherwise it defers to the HTTP service's status.
        return serverRelaySupported && !lastUploadedHash.isBlank() ? "sucesso via servidor" : capeSyncService.lastUploadStatus();
    }

    public String relayInstructions() {
        return capeSyncService.relayInstructions();
    }

    private void uploadLocalCape(boolean force) {
        Minecraft client = Minecraft.getInstance();
        if (config.cloudSyncEnabled()) {
            return;
        }

        // With no player, or with sync off, the pending flag is cleared so that tick stops
        // retrying.
        if (client.player == null || !config.syncEnabled() || config.syncMode() == CapeConfig.SyncMode.LOCAL_ONLY) {
            capeTextureManager.clearNetworkSyncPending();
            return;
        }

        long now = System.currentTimeMillis();
        // Example: after an upload at 10000 ms, a call at 13000 ms returns, since 3000 < 5000.
        if (!force && now - lastUploadAtMillis < CAPE_UPLOAD_COOLDOWN_MILLIS) {
            return;
        }

        CapeTextureManager.CapeSyncPayload payload = capeTextureManager.localSyncPayload(config.capeVisible());
        // Uploads only when the texture hash or the visibility differs from the last send, or the
        // HTTP relay failed it.
        boolean changed = !payload.hash().equals(lastUploadedHash) || payload.visible() != lastUploadedVisible
                || capeSyncService.lastUploadStatus().startsWith("falha");
        // Clears the pending flag without sending and without starting the cooldown.
        if (!force && !joinUploadForced && !changed) {
            capeTextureManager.clearNetworkSyncPending();
            return;
        }

        boolean sent = false;
        if (serverRelaySupported && config.syncMode() != CapeConfig.SyncMode.HTTP_RELAY) {
            ClientPlayNetworking.send(new CapePackets.UploadCapePacket(payload.visible(), payload.compressedPng()));
            sent = true;
            syncStatusMessage = "Sync via servidor ativo";
            logger.debug("[ZenveVio Capes] Capa local enviada via servidor ({} bytes).", payload.compressedPng().length);
        } else if (capeSyncService.configured()) {
            capeSyncService.upload(client.player.getUUID(), payload);
            sent = true;
            syncStatusMessage = "Servidor sem suporte ZenveVio Capes, usando HTTP_RELAY";
            if (!warnedFallback) {
                warnedFallback = true;
                logger.info("[ZenveVio Capes] Servidor nao suporta ZenveVio Capes, usando modo fallback.");
                logger.info("[ZenveVio Capes] Relay HTTP configurado; usando HTTP_RELAY.");
            }
        } else {
            // With no transport, nothing is recorded and the pending flag stays set, so tick tries
            // again.
            syncStatusMessage = "Sem relay externo configurado, capas de outros jogadores podem nao aparecer";
            if (!warnedNoRelay) {
                warnedNoRelay = true;
                logger.info("[ZenveVio Capes] Servidor nao suporta ZenveVio Capes, usando modo fallback.");
                logger.info("[ZenveVio Capes] Sem relay externo configurado, capas de outros jogadores podem nao aparecer.");
                AdaptiveCapesMod.feedback("Servidor sem suporte ZenveVio Capes. Configure um relay HTTP para ver capas de outros jogadores.");
            }
        }

        if (!sent) {
            return;
        }

        // Only a real send records the time, hash and visibility that later cooldown and change
        // checks read.
        lastUploadAtMillis = now;
        lastUploadedHash = payload.hash();
        lastUploadedVisible = payload.visible();
        joinUploadForced = false;
        capeTextureManager.clearNetworkSyncPending();
    }

    private void requestVisibleCapes(Minecraft client) {
        requestVisibleCapes(client, System.currentTimeMillis());
    }

    private void requestVisibleCapes(Minecraft client, long now) {
        if (client.level == null || !config.syncEnabled() || config.syncMode() == CapeConfig.SyncMode.LOCAL_ONLY) {
            return;
        }

        for (AbstractClientPlayer player : client.level.players()) {
            UUID uuid = player.getUUID();
            if (client.player != null && uuid.equals(client.player.getUUID())) {
                continue;
            }
            // Under the HTTP relay, players who already show a cape are re-requested after each
            // cooldown; under the server relay they are skipped.
            boolean httpRelayActive = config.syncMode() == CapeConfig.SyncMode.HTTP_RELAY
                    || (!serverRelaySupported && capeSyncService.configured());
            if (!httpRelayActive && capeTextureManager.hasVisibleCape(uuid)) {
                continue;
            }

            long lastRequest = requestedCapes.getOrDefault(uuid, 0L);
            if (now - lastRequest < CAPE_REQUEST_COOLDOWN_MILLIS) {
                continue;
            }

            // The timestamp is recorded before sending, even when no transport exists, so each
            // player is tried at most once per cooldown.
            requestedCapes.put(uuid, now);
            if (serverRelaySupported && config.syncMode() != CapeConfig.SyncMode.HTTP_RELAY) {
                ClientPlayNetworking.send(new CapePackets.RequestCapePacket(uuid));
            } else if (capeSyncService.configured()) {
                capeSyncService.requestCape(uuid, client);
            }
        }
    }

    private void refreshServerRelayStatus() {
        // Both channels must be open; a server that accepts only one counts as unsupported.
        boolean supported = canSend(CapePackets.UploadCapePacket.ID) && canSend(CapePackets.RequestCapePacket.ID);
        // Acts only on a change, so each transition logs once; losing support with no HTTP service
        // leaves the status message unchanged.
        if (supported == serverRelaySupported) {
            return;
        }
        serverRelaySupported = supported;
        if (supported) {
            syncStatusMessage = "Sync via servidor ativo";
            logger.info("[ZenveVio Capes] Sync via servidor ativo.");
        } else if (capeSyncService.configured()) {
            syncStatusMessage = "Servidor nao suporta ZenveVio Capes, usando modo fallback";
            logger.info("[ZenveVio Capes] Servidor nao suporta ZenveVio Capes, usando modo fallback.");
        }
    }

    /**
     * An IllegalStateException from the Fabric call counts as not sendable, so checks made without
     * a usable connection return false.
     */
    private static boolean canSend(CustomPacketPayload.Type<?> id) {
        try {
            return ClientPlayNetworking.canSend(id);
        } catch (IllegalStateException exception) {
            return false;
        }
    }
}
