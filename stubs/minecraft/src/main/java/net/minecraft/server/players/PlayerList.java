/* Stand-in for Minecraft 26.1's net.minecraft.server.players.PlayerList: not Mojang code, written from the mod's calls. */
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

/**
 * Keeps players in a copy-on-write list with one entry per UUID, because addPlayer first drops any
 * player with the same UUID.
 */
public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    // host
    public PlayerList() {
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    // host
    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    // host
    public void addPlayer(ServerPlayer player) {
        removePlayer(player.getUUID());
        players.add(player);
    }

    // host
    public void removePlayer(UUID uuid) {
        players.removeIf(player -> player.getUUID().equals(uuid));
    }
}
