/*
 * Stand-in for Fabric API's ServerPlayNetworking: not Fabric's code. The server side of
 * ClientPlayNetworking: receivers are called on the network thread with the sender and server.
 */
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connection != null && player.connection.hostRemoteChannels().contains(type.id());
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.hostSendPayload(payload.type().id(), PayloadTypeRegistry.encode(PayloadTypeRegistry.clientboundPlay(), payload));
    }

    /** Host: the channels the server listens on. */
    public static Set<Identifier> receivedChannels() {
        return RECEIVERS.keySet();
    }

    /** Host: a payload's bytes arrived from a player's client. */
    @SuppressWarnings("unchecked")
    public static void receive(ServerGamePacketListenerImpl connection, Identifier channel, byte[] data) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(channel);
        if (handler != null) {
            CustomPacketPayload payload = PayloadTypeRegistry.decode(PayloadTypeRegistry.serverboundPlay(), channel, data);
            // The handler runs on whatever thread calls receive, with no hand-off to the server
            // thread as in Fabric API.
            handler.receive(payload, new Context() {
                @Override
                public MinecraftServer server() {
                    return connection.player.server;
                }

                @Override
                public ServerPlayer player() {
                    return connection.player;
                }
            });
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * Fabric API's Context also has responseSender(); this one gives only the server and the
     * player.
     */
    public interface Context {
        MinecraftServer server();

        ServerPlayer player();
    }
}
