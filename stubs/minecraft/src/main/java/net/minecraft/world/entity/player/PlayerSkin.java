/* Stand-in for Minecraft 26.1's net.minecraft.world.entity.player.PlayerSkin: not Mojang code, written from the mod's calls. cape and elytra may be null. */
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;

public record PlayerSkin(ClientAsset.Texture body, ClientAsset.Texture cape, ClientAsset.Texture elytra, PlayerModelType model, boolean secure) {
}
