/* Stand-in for Minecraft 26.1's net.minecraft.client.multiplayer.ClientPacketListener: not Mojang code, written from the mod's calls. The client's play connection; keeps the tab list. A networked host may subclass it. */
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.Identifier;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> playerInfoMap = new ConcurrentHashMap<>();
    private final List<PlayerInfo> listedPlayers = new CopyOnWriteArrayList<>();

    // host
    public ClientPacketListener() {
    }

    // host: the custom payload channels the server listens on (none without a server)
    public Set<Identifier> hostRemoteChannels() {
        return Set.of();
    }

    // host: sends a custom payload's bytes to the server; a connection without a server drops them
    public void hostSendPayload(Identifier channel, byte[] data) {
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return List.copyOf(listedPlayers);
    }

    public PlayerInfo getPlayerInfo(UUID uuid) {
        return playerInfoMap.get(uuid);
    }

    // host
    public void addPlayerInfo(PlayerInfo info) {
        removePlayerInfo(info.getProfile().id());
        playerInfoMap.put(info.getProfile().id(), info);
        // Every entry is listed here, while vanilla lists only the entries the server marks as
        // listed.
        listedPlayers.add(info);
    }

    // host
    public void removePlayerInfo(UUID uuid) {
        PlayerInfo removed = playerInfoMap.remove(uuid);
        if (removed != null) {
            listedPlayers.remove(removed);
        }
    }
}
