/* Stand-in for Minecraft 26.1's net.minecraft.client.renderer.entity.state.LivingEntityRenderState: not Mojang code, written from the mod's calls. */
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
    public float scale = 1.0F;
}
