/* Stand-in for Minecraft 26.1's net.minecraft.client.renderer.entity.state.AvatarRenderState: not Mojang code, written from the mod's calls. */
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;

public class AvatarRenderState extends HumanoidRenderState {
    public PlayerSkin skin = DefaultPlayerSkin.getDefaultSkin();
    public boolean showCape;
}
