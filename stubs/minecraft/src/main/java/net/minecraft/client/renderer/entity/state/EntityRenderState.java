/* Stand-in for Minecraft 26.1's net.minecraft.client.renderer.entity.state.EntityRenderState: not Mojang code, written from the mod's calls. */
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;

public class EntityRenderState {
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public Component nameTag;
}
