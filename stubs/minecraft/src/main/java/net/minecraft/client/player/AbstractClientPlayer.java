/* Stand-in for Minecraft 26.1's net.minecraft.client.player.AbstractClientPlayer: not Mojang code, written from the mod's calls. */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;

public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel clientLevel;
    private PlayerSkin skin = DefaultPlayerSkin.getDefaultSkin();

    protected AbstractClientPlayer(ClientLevel level, GameProfile gameProfile) {
        super(gameProfile);
        this.clientLevel = level;
    }

    public PlayerSkin getSkin() {
        // A field set by the host, while vanilla reads the skin from the tab-list entry.
        return skin;
    }

    // host: the skin the game would have fetched for this player (for example one with a vanilla cape)
    public void setSkin(PlayerSkin skin) {
        this.skin = skin == null ? DefaultPlayerSkin.getDefaultSkin() : skin;
    }
}
