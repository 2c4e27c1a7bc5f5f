/* Stand-in for Minecraft 26.1's net.minecraft.server.level.ServerPlayer: not Mojang code, written from the mod's calls. */
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    /** The server this player is on (the mod's relay looks this field up by reflection). */
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;

    // host
    public ServerPlayer(MinecraftServer server, GameProfile gameProfile) {
        super(gameProfile);
        this.server = server;
    }
}
