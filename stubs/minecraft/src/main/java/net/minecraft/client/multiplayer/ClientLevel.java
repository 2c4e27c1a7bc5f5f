/* Stand-in for Minecraft 26.1's net.minecraft.client.multiplayer.ClientLevel: not Mojang code, written from the mod's calls. Holds the players this client sees. */
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.player.AbstractClientPlayer;

public class ClientLevel {
    private final List<AbstractClientPlayer> players = new CopyOnWriteArrayList<>();

    // host
    public ClientLevel() {
    }

    public List<AbstractClientPlayer> players() {
        return players;
    }

    // host
    public void addPlayer(AbstractClientPlayer player) {
        removePlayer(player.getUUID());
        players.add(player);
    }

    // host
    public void removePlayer(UUID uuid) {
        players.removeIf(player -> player.getUUID().equals(uuid));
    }
}
