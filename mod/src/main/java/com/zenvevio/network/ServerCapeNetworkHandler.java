/*
 * Relays player cape images across a Fabric server. Incoming uploads are moved onto the server
 * thread, rate-limited per player, size-checked, cached by player UUID and broadcast to each
 * online player whose client can receive sync packets. A joining player is sent every cached cape,
 * and a request packet returns the single cached entry for one UUID. On disconnect, the player's
 * cache entry and upload timestamp are both dropped.
 */
package com.zenvevio.network;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

public final class ServerCapeNetworkHandler {
    /**
     * Minimum gap between accepted uploads from one player. For example, an upload at 1000 ms
     * followed by one at 2500 ms gives a gap of 1500, which is under 2000, so the second is
     * ignored.
     */
    private static final long UPLOAD_COOLDOWN_MILLIS = 2_000L;

    private final Logger logger;
    /**
     * Both maps are keyed by player UUID and cleared together in the disconnect callback.
     */
    private final Map<UUID, CapeCacheEntry> capeCache = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastUploadAtMillis = new ConcurrentHashMap<>();

    public ServerCapeNetworkHandler(Logger logger) {
        this.logger = logger;
    }

    public void register() {
        ServerPlayNetworking.registerGlobalReceiver(CapePackets.UploadCapePacket.ID, (packet, context) -> {
            // Handling is handed to server.execute so cache updates and broadcasts run on the
            // server thread rather than the networking callback.
            context.server().execute(() -> handleUpload(context.player(), context.server(), packet));
        });

        ServerPlayNetworking.registerGlobalReceiver(CapePackets.RequestCapePacket.ID, (packet, context) -> {
            context.server().execute(() -> handleRequest(context.player(), packet.playerUuid()));
        });

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            sendCachedCapes(handler.player, server);
        });

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            capeCache.remove(handler.player.getUUID());
            lastUploadAtMillis.remove(handler.player.getUUID());
        });
    }

    private void handleUpload(ServerPlayer player, MinecraftServer server, CapePackets.UploadCapePacket packet) {
        UUID uuid = player.getUUID();
        long now = System.currentTimeMillis();
        Long lastUpload = lastUploadAtMillis.get(uuid);
        if (lastUpload != null && now - lastUpload < UPLOAD_COOLDOWN_MILLIS) {
            logger.debug("[ZenveVio Capes] Upload de capa ignorado para {}: cooldown ativo.", uuid);
            return;
        }

        // The timestamp is recorded before the payload is checked, so even an upload that sanitize
        // empties starts a new cooldown.
        lastUploadAtMillis.put(uuid, now);
        byte[] data = sanitize(packet.compressedPng());
        // Null or oversized data comes back empty, which forces the cape hidden instead of syncing
        // an empty image as visible.
        boolean visible = packet.visible() && data.length > 0;
        if (!visible) {
            capeCache.put(uuid, new CapeCacheEntry(false, new byte[0]));
        } else {
            capeCache.put(uuid, new CapeCacheEntry(true, data));
        }

        broadcast(server, new CapePackets.SyncCapePacket(uuid, visible, data));
        logger.debug("[ZenveVio Capes] Capa sincronizada para {} ({} bytes).", uuid, data.length);
    }

    private void handleRequest(ServerPlayer requester, UUID requestedUuid) {
        CapeCacheEntry entry = capeCache.get(requestedUuid);
        // Unknown UUIDs and clients without the sync channel get no reply at all.
        if (entry == null || !ServerPlayNetworking.canSend(requester, CapePackets.SyncCapePacket.ID)) {
            return;
        }

        ServerPlayNetworking.send(requester, new CapePackets.SyncCapePacket(requestedUuid, entry.visible(), entry.compressedPng()));
    }

    private void sendCachedCapes(ServerPlayer joiningPlayer, MinecraftServer server) {
        // The replay is deferred to the server thread, and canSend is checked there before any
        // cached entry is sent.
        server.execute(() -> {
            if (!ServerPlayNetworking.canSend(joiningPlayer, CapePackets.SyncCapePacket.ID)) {
                return;
            }

            for (Map.Entry<UUID, CapeCacheEntry> cacheEntry : capeCache.entrySet()) {
                CapeCacheEntry entry = cacheEntry.getValue();
                ServerPlayNetworking.send(joiningPlayer, new CapePackets.SyncCapePacket(cacheEntry.getKey(), entry.visible(), entry.compressedPng()));
            }
        });
    }

    private void broadcast(MinecraftServer server, CapePackets.SyncCapePacket packet) {
        if (server == null) {
            return;
        }

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (ServerPlayNetworking.canSend(player, CapePackets.SyncCapePacket.ID)) {
                ServerPlayNetworking.send(player, packet);
            }
        }
    }

    /**
     * Returns an empty array for null or over-limit input, otherwise the same array, and callers
     * treat zero length as no cape.
     */
    private static byte[] sanitize(byte[] data) {
        return data == null || data.length > CapePackets.MAX_COMPRESSED_CAPE_BYTES ? new byte[0] : data;
    }

    private record CapeCacheEntry(boolean visible, byte[] compressedPng) {
    }
}
