/*
 * Defines the three custom payloads of cape sync. The client uploads its own visibility flag and
 * compressed PNG, requests a cape by player UUID, and receives sync payloads that carry a player's
 * UUID, visibility and PNG. Each record holds a Type id in the adaptivecapes namespace and a
 * StreamCodec, and each codec's read order must mirror its write order exactly.
 */
package com.zenvevio.network;

import com.zenvevio.AdaptiveCapes;
import com.zenvevio.compat.MinecraftCompat;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class CapePackets {
    /**
     * Cap of 1,048,576 bytes on a decoded PNG array; a longer length prefix makes decoding fail,
     * while encoding applies no limit.
     */
    public static final int MAX_COMPRESSED_CAPE_BYTES = 1024 * 1024;

    private CapePackets() {
    }

    public record UploadCapePacket(boolean visible, byte[] compressedPng) implements CustomPacketPayload {
        public static final Type<UploadCapePacket> ID = new Type<>(MinecraftCompat.identifier("adaptivecapes", "upload_cape", AdaptiveCapes.LOGGER));
        public static final StreamCodec<RegistryFriendlyByteBuf, UploadCapePacket> CODEC = StreamCodec.of(
                (buffer, packet) -> {
                    buffer.writeBoolean(packet.visible());
                    buffer.writeByteArray(packet.compressedPng());
                },
                buffer -> new UploadCapePacket(buffer.readBoolean(), buffer.readByteArray(MAX_COMPRESSED_CAPE_BYTES))
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    public record RequestCapePacket(UUID playerUuid) implements CustomPacketPayload {
        public static final Type<RequestCapePacket> ID = new Type<>(MinecraftCompat.identifier("adaptivecapes", "request_cape", AdaptiveCapes.LOGGER));
        /**
         * A bare UUID, written and read as two longs.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, RequestCapePacket> CODEC = StreamCodec.of(
                (buffer, packet) -> buffer.writeUUID(packet.playerUuid()),
                buffer -> new RequestCapePacket(buffer.readUUID())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    public record SyncCapePacket(UUID playerUuid, boolean visible, byte[] compressedPng) implements CustomPacketPayload {
        public static final Type<SyncCapePacket> ID = new Type<>(MinecraftCompat.identifier("adaptivecapes", "sync_cape", AdaptiveCapes.LOGGER));
        public static final StreamCodec<RegistryFriendlyByteBuf, SyncCapePacket> CODEC = StreamCodec.of(
                (buffer, packet) -> {
                    buffer.writeUUID(packet.playerUuid());
                    buffer.writeBoolean(packet.visible());
                    buffer.writeByteArray(packet.compressedPng());
                },
                buffer -> new SyncCapePacket(buffer.readUUID(), buffer.readBoolean(), buffer.readByteArray(MAX_COMPRESSED_CAPE_BYTES))
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }
}
