/* Stand-in for Minecraft 26.1's net.minecraft.client.player.RemotePlayer: not Mojang code. Another player seen by this client (host use: multiplayer joins). */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;

public class RemotePlayer extends AbstractClientPlayer {
    // host
    public RemotePlayer(ClientLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
    }
}
