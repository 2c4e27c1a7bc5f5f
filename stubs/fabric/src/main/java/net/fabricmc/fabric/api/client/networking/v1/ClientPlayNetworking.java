/*
 * Stand-in for Fabric API's ClientPlayNetworking: not Fabric's code. Payloads are written with
 * their registered codec and handed to the play connection as bytes; bytes from the server are
 * read back and given to the receiver of their channel.
 */
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return connection().hostRemoteChannels().contains(type.id());
    }

    public static void send(CustomPacketPayload payload) {
        // Throws when not in game, unlike Fabric's, which returns false.
        connection().hostSendPayload(payload.type().id(), PayloadTypeRegistry.encode(PayloadTypeRegistry.serverboundPlay(), payload));
    }

    private static ClientPacketListener connection() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        return connection;
    }

    /** Host: the channels this client listens on. */
    public static Set<Identifier> receivedChannels() {
        return RECEIVERS.keySet();
    }

    /** Host: a payload's bytes arrived from the server. */
    @SuppressWarnings("unchecked")
    public static void receive(Identifier channel, byte[] data) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(channel);
        if (handler != null) {
            CustomPacketPayload payload = PayloadTypeRegistry.decode(PayloadTypeRegistry.clientboundPlay(), channel, data);
            Minecraft client = Minecraft.getInstance();
            client.execute(() -> handler.receive(payload, () -> client));
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        Minecraft client();
    }
}
