/*
 * Fills a player's avatar render state with this mod's cape texture, catching any failure so that
 * a bad frame only logs. It records the UUID on states that implement AdaptiveCapeRenderState,
 * then asks the texture manager whether the player has a visible cape. Without one, the cape is
 * hidden only for elytra wearers. With one, elytra wearers go to SafeElytraRenderer and other
 * players get a PlayerSkin copy whose cape slot points at the managed texture.
 */
package com.zenvevio.compat;

import com.zenvevio.AdaptiveCapes;
import com.zenvevio.AdaptiveCapesMod;
import com.zenvevio.cape.AdaptiveCapeRenderState;
import com.zenvevio.cape.CapeTextureManager;

import java.util.UUID;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.Items;

public final class SafeCapeRenderer {
    private SafeCapeRenderer() {
    }

    public static void apply(Avatar player, AvatarRenderState state) {
        try {
            if (player == null || state == null || !RenderCompat.capeRenderingEnabled()) {
                return;
            }
            UUID uuid = player.getUUID();
            if (uuid == null) {
                return;
            }
            // The UUID is stored before the visibility checks, so it is set even when no custom
            // cape is drawn.
            if (state instanceof AdaptiveCapeRenderState capeState) {
                capeState.zenvevio$setCapeUuid(uuid);
            }
            CapeTextureManager textureManager = AdaptiveCapesMod.capeTextureManager();
            if (textureManager == null || !textureManager.hasVisibleCape(uuid) || state.skin == null) {
                // With an elytra equipped and no custom cape, showCape is forced false. Without an
                // elytra, the existing showCape value is left unchanged.
                if (state.chestEquipment != null && state.chestEquipment.is(Items.ELYTRA)) {
                    state.showCape = false;
                }
                return;
            }
            if (state.chestEquipment != null && state.chestEquipment.is(Items.ELYTRA)) {
                SafeElytraRenderer.apply(uuid, state, textureManager);
                return;
            }
            Identifier texture = textureManager.textureFor(uuid);
            if (texture == null) {
                return;
            }
            // Body, elytra, model and secure are carried over and only the cape slot changes. The
            // same identifier is used for both ResourceTexture arguments.
            state.skin = new PlayerSkin(
                    state.skin.body(),
                    new ClientAsset.ResourceTexture(texture, texture),
                    state.skin.elytra(),
                    state.skin.model(),
                    state.skin.secure()
            );
            state.showCape = true;
        } catch (Throwable throwable) {
            // The failure is logged but not rethrown, so the state keeps whatever fields were
            // already set before the throw.
            RenderCompat.logCapeRenderFailure(AdaptiveCapes.LOGGER, throwable);
            AdaptiveCapes.LOGGER.warn("[ZenveVio Capes] Renderer fallback activated.");
        }
    }
}
