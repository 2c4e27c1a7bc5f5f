/* Stand-in for Minecraft 26.1's net.minecraft.client.renderer.entity.layers.WingsLayer: not Mojang code. The elytra layer: picks the wings texture (skin elytra, else the shown cape, else the default) and submits the model. */
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Items;

public class WingsLayer {
    private static final Identifier DEFAULT_WINGS = Identifier.withDefaultNamespace("textures/entity/equipment/wings/elytra.png");

    // host
    public WingsLayer() {
    }

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, HumanoidRenderState state, float yRot, float xRot) {
        // The game draws wings for any chest item whose equippable asset has a wings layer; this
        // stub draws them only for the elytra item itself.
        if (state.chestEquipment == null || !state.chestEquipment.is(Items.ELYTRA)) {
            return;
        }
        Identifier texture = DEFAULT_WINGS;
        if (state instanceof AvatarRenderState avatar && avatar.skin != null) {
            if (avatar.skin.elytra() != null) {
                texture = avatar.skin.elytra().texturePath();
            } else if (avatar.skin.cape() != null && avatar.showCape) {
                texture = avatar.skin.cape().texturePath();
            }
        }
        poseStack.pushPose();
        poseStack.translate(0.0F, 0.0F, 0.125F);
        collector.submitModel("elytra", texture, poseStack, light);
        poseStack.popPose();
    }
}
