/* Stand-in for Minecraft 26.1's net.minecraft.client.multiplayer.PlayerInfo: not Mojang code, written from the mod's calls. One tab-list entry. */
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

/**
 * Holds only the profile; vanilla also keeps skin, latency and game mode.
 */
public class PlayerInfo {
    private final GameProfile profile;

    // host
    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }
}
