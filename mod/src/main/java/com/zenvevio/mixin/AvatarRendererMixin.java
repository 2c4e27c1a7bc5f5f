package com.zenvevio.mixin;

import com.zenvevio.compat.SafeCapeRenderer;

import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the adaptive cape and elytra textures to each avatar's render state once the renderer
 * has filled it from the player.
 */
@Mixin(AvatarRenderer.class)
public abstract class AvatarRendererMixin {
    /**
     * Injecting at TAIL means the renderer has already filled the state from the avatar, so
     * whatever SafeCapeRenderer writes is not overwritten by vanilla extraction for this frame.
     */
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/Avatar;Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V", at = @At("TAIL"))
    private void zenvevio$applyAdaptiveCape(Avatar avatar, AvatarRenderState state, float partialTick, CallbackInfo callbackInfo) {
        SafeCapeRenderer.apply(avatar, state);
    }
}
