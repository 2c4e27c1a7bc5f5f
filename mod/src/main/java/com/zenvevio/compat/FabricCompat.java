/*
 * Registers custom play payload types with Fabric's serverbound (C2S) or clientbound (S2C)
 * registry. Any throwable is turned into a logged warning and a false result. Callers use the
 * boolean to carry on with reduced networking instead of failing at load.
 */
package com.zenvevio.compat;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.slf4j.Logger;

/**
 * Fabric payload registration that logs and returns false instead of failing.
 */
public final class FabricCompat {
    private FabricCompat() {
    }

    public static <T extends CustomPacketPayload> boolean registerPlayC2S(
            CustomPacketPayload.Type<T> id,
            StreamCodec<RegistryFriendlyByteBuf, T> codec,
            Logger logger
    ) {
        try {
            // Catching Throwable rather than Exception also covers LinkageErrors such as
            // NoSuchMethodError, which arise if the registry API differs at runtime.
            PayloadTypeRegistry.serverboundPlay().register(id, codec);
            return true;
        } catch (Throwable throwable) {
            // The payload id fills the placeholder, and the trailing throwable is logged by SLF4J
            // with its stack trace.
            logger.warn("[ZenveVio Capes] Nao foi possivel registrar payload C2S {}. Networking do mod sera degradado.", id.id(), throwable);
            return false;
        }
    }

    public static <T extends CustomPacketPayload> boolean registerPlayS2C(
            CustomPacketPayload.Type<T> id,
            StreamCodec<RegistryFriendlyByteBuf, T> codec,
            Logger logger
    ) {
        try {
            PayloadTypeRegistry.clientboundPlay().register(id, codec);
            return true;
        } catch (Throwable throwable) {
            logger.warn("[ZenveVio Capes] Nao foi possivel registrar payload S2C {}. Networking do mod sera degradado.", id.id(), throwable);
            return false;
        }
    }
}
