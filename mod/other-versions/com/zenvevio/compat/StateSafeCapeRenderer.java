/*
 * Applies custom cape and elytra textures to a PlayerRenderState rather than to a returned
 * PlayerSkin. It replaces state.skin with a rebuilt PlayerSkin and sets state.showCape to match.
 * Textures come from CapeTextureManager by the player's UUID. Any Throwable is logged, and the
 * state keeps whatever was set before the failure.
 */
package com.zenvevio.compat;

import com.zenvevio.AdaptiveCapes;
import com.zenvevio.AdaptiveCapesMod;
import com.zenvevio.cape.CapeTextureManager;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.PlayerRenderState;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;

public final class StateSafeCapeRenderer {
    private StateSafeCapeRenderer() {
    }

    public static void apply(AbstractClientPlayer player, PlayerRenderState state) {
        try {
            if (player == null || state == null || !RenderCompat.capeRenderingEnabled()) {
                return;
            }
            CapeTextureManager textureManager = AdaptiveCapesMod.capeTextureManager();
            // When the player has no visible custom cape or the state has no skin, the state is
            // left alone, except that the cape is hidden under an elytra.
            if (textureManager == null || player.getUUID() == null || !textureManager.hasVisibleCape(player.getUUID()) || state.skin == null) {
                if (state.chestEquipment != null && state.chestEquipment.is(Items.ELYTRA)) {
                    state.showCape = false;
                }
                return;
            }

            // The elytra check reads chestEquipment from the state and tolerates a null value.
            boolean wearingElytra = state.chestEquipment != null && state.chestEquipment.is(Items.ELYTRA);
            // Wearing an elytra clears the cape texture and swaps only the elytra texture.
            // Otherwise the cape is swapped and the skin's elytra texture is kept.
            ResourceLocation capeTexture = wearingElytra ? null : textureManager.textureFor(player.getUUID());
            ResourceLocation elytraTexture = wearingElytra
                ? textureManager.elytraTextureFor(player.getUUID())
                : state.skin.elytraTexture();
            // With nothing to substitute, the vanilla skin and cape are left as they are.
            if (wearingElytra ? elytraTexture == null : capeTexture == null) {
                return;
            }

            state.skin = new PlayerSkin(
                state.skin.texture(),
                state.skin.textureUrl(),
                capeTexture,
                elytraTexture,
                state.skin.model(),
                state.skin.secure()
            );
            // The cape is hidden while an elytra is worn, because the cape texture is null then,
            // and shown when a custom cape was set.
            state.showCape = capeTexture != null;
        } catch (Throwable throwable) {
            RenderCompat.logCapeRenderFailure(AdaptiveCapes.LOGGER, throwable);
            AdaptiveCapes.LOGGER.warn("[AdaptiveCapes] Renderer state fallback activated.");
        }
    }
}
