/*
 * Makes elytra wings thinner when they are drawn. After `WingsLayer.submit` calls
 * `PoseStack.translate`, the injected code scales the pose's depth axis by the factor from
 * `SafeElytraRenderer.thicknessScaleFor`. The wing geometry submitted afterwards is then flattened
 * along Z only.
 */
package com.zenvevio.mixin;

import com.zenvevio.compat.SafeElytraRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.WingsLayer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WingsLayer.class)
public abstract class ElytraFeatureRendererMixin {
	@Inject(
		method = "submit(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;ILnet/minecraft/client/renderer/entity/state/HumanoidRenderState;FF)V",
		at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;translate(FFF)V", shift = At.Shift.AFTER)
	)
	private void zenvevio$thinCustomElytra(
		PoseStack matrices,
		SubmitNodeCollector queue,
		int light,
		HumanoidRenderState state,
		float yRot,
		float xRot,
		CallbackInfo callbackInfo
	) {
		float thicknessScale = SafeElytraRenderer.thicknessScaleFor(state);
		// Factors of 0.999 or more leave the matrix unchanged, so full-thickness wings skip a
		// scale that would make no difference.
		if (thicknessScale < 0.999f) {
			matrices.scale(1.0f, 1.0f, thicknessScale);
		}
	}
}
