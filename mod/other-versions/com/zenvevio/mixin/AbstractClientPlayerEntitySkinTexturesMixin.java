/*
 * Hooks the end of the client player's skin lookup and passes the player and the pending result to
 * SafeCapeRenderer.apply. The injection is cancellable so that apply is allowed to set a different
 * skin as the return value.
 */
package com.zenvevio.mixin;

import com.zenvevio.compat.SafeCapeRenderer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractClientPlayer.class)
public abstract class AbstractClientPlayerEntitySkinTexturesMixin {
    @Inject(method = "getSkin", at = @At("RETURN"), cancellable = true)
    private void zenvevio$useAdaptiveCapeTextures(CallbackInfoReturnable<PlayerSkin> callbackInfo) {
        SafeCapeRenderer.apply((AbstractClientPlayer) (Object) this, callbackInfo);
    }
}
