/* Stand-in for Minecraft 26.1's net.minecraft.world.entity.player.Player: not Mojang code, written from the mod's calls. */
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Avatar;

public abstract class Player extends Avatar {
    private final GameProfile gameProfile;

    protected Player(GameProfile gameProfile) {
        super(gameProfile.id());
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }
}
