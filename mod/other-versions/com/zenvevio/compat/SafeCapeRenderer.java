/*
 * Replaces the cape or elytra texture in a player's PlayerSkin, working on the value a Mixin
 * callback has already produced. apply reads the current return value and looks up textures in
 * CapeTextureManager by the player's UUID. It then sets a rebuilt PlayerSkin as the new return
 * value. Any Throwable is logged and the callback's value stays as it was.
 */
package com.zenvevio.compat;

import com.zenvevio.AdaptiveCapes;
import com.zenvevio.AdaptiveCapesMod;
import com.zenvevio.cape.CapeTextureManager;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class SafeCapeRenderer {
    private SafeCapeRenderer() {
    }

    public static void apply(AbstractClientPlayer player, CallbackInfoReturnable<PlayerSkin> callbackInfo) {
        try {
            // Each early return leaves the callback's value untouched, so the vanilla skin is
            // rendered.
            if (player == null || callbackInfo == null || !RenderCompat.capeRenderingEnabled()) {
                return;
            }
            CapeTextureManager textureManager = AdaptiveCapesMod.capeTextureManager();
            if (textureManager == null || player.getUUID() == null || !textureManager.hasVisibleCape(player.getUUID())) {
                return;
            }
            PlayerSkin original = callbackInfo.getReturnValue();
            if (original == null) {
                return;
            }

            // While an elytra is worn, the cape slot becomes null and only the elytra texture is
            // replaced. Otherwise the cape is replaced and the original elytra texture is kept.
            boolean wearingElytra = player.getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA);
            ResourceLocation capeTexture = wearingElytra ? null : textureManager.textureFor(player.getUUID());
            ResourceLocation elytraTexture = wearingElytra
                ? textureManager.elytraTextureFor(player.getUUID())
                : original.elytraTexture();
            // Nothing is substituted when the texture needed for the current case is missing, so
            // the skin keeps its vanilla cape and elytra.
            if (wearingElytra ? elytraTexture == null : capeTexture == null) {
                return;
            }

            // Texture, URL, model and secure flag are copied from the original, so only the cape
            // and elytra slots can differ.
            callbackInfo.setReturnValue(new PlayerSkin(
                original.texture(),
                original.textureUrl(),
                capeTexture,
                elytraTexture,
                original.model(),
                original.secure()
            ));
        } catch (Throwable throwable) {
            RenderCompat.logCapeRenderFailure(AdaptiveCapes.LOGGER, throwable);
            AdaptiveCapes.LOGGER.warn("[AdaptiveCapes] Renderer fallback activated.");
        }
    }
}
