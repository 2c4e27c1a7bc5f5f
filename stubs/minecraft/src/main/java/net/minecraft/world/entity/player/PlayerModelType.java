/* Stand-in for Minecraft 26.1's net.minecraft.world.entity.player.PlayerModelType: not Mojang code, written from the mod's calls. */
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    SLIM,
    WIDE
}
