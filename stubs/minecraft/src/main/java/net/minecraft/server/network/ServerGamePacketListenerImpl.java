/* Stand-in for Minecraft 26.1's net.minecraft.server.network.ServerGamePacketListenerImpl: not Mojang code, written from the mod's calls (the handler its server join/disconnect events get). */
package net.minecraft.server.network;

import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;

    // host
    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
        player.connection = this;
    }

    // host: the custom payload channels this player's client listens on
    public Set<Identifier> hostRemoteChannels() {
        return Set.of();
    }

    // host: sends a custom payload's bytes to this player's client
    public void hostSendPayload(Identifier channel, byte[] data) {
    }
}
