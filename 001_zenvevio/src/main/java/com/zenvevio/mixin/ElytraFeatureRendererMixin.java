package com.zenvevio.mixin;

import com.zenvevio.compat.SafeElytraRenderer;

import net.minecraft.class_10034;
import net.minecraft.class_11659;
import net.minecraft.class_4587;
import net.minecraft.class_979;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_979.class)
public abstract class ElytraFeatureRendererMixin {
	/**
	 * Runs right after the translate call, so the thickness scale applies in the
	 * already-translated space.
	 */
	@Inject(
		method = "method_17161(Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;ILnet/minecraft/class_10034;FF)V",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4587;method_46416(FFF)V", shift = At.Shift.AFTER)
	)
	private void zenvevio$thinCustomElytra(
		class_4587 matrices,
		class_11659 queue,
		int light,
		class_10034 state,
		float limbAngle,
		float tickDelta,
		CallbackInfo callbackInfo
	) {
		// The matrix is only rescaled on the Z axis when the factor is noticeably below one, so a
		// factor of 1.0 or more leaves the elytra geometry untouched.
		float thicknessScale = SafeElytraRenderer.thicknessScaleFor(state);
		if (thicknessScale < 0.999f) {
			matrices.method_22905(1.0f, 1.0f, thicknessScale);
		}
	}
}
