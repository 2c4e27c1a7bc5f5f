package com.zenvevio.compat;

import com.zenvevio.AdaptiveCapes;
import com.zenvevio.AdaptiveCapesMod;
import com.zenvevio.cape.CapeTextureManager;
import com.zenvevio.config.CapeConfig;

import java.util.UUID;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * Applies cape visuals to the elytra wings when a player has an elytra equipped.
 *
 * Uses {@code PlayerSkin.elytra()} as the transport for the custom-generated elytra textures
 * and hides the cape.
 */
public final class SafeElytraRenderer {
    private SafeElytraRenderer() {
    }

    /**
     * The cape is hidden even without a generated elytra texture; a failure disables elytra
     * rendering only.
     */
    public static void apply(UUID uuid, AvatarRenderState state, CapeTextureManager textureManager) {
        try {
            if (uuid == null || state == null || textureManager == null || state.skin == null || !RenderCompat.elytraRenderingEnabled()) {
                return;
            }

            Identifier elytraTexture = textureManager.elytraTextureFor(uuid);
            if (elytraTexture != null) {
                state.skin = new PlayerSkin(
                        state.skin.body(),
                        state.skin.cape(),
                        new ClientAsset.ResourceTexture(elytraTexture, elytraTexture),
                        state.skin.model(),
                        state.skin.secure()
                );
            }
            state.showCape = false;
        } catch (Throwable throwable) {
            RenderCompat.logElytraRenderFailure(AdaptiveCapes.LOGGER, throwable);
            AdaptiveCapes.LOGGER.warn("[ZenveVio Capes] Elytra fallback enabled.");
        }
    }

    /**
     * Returns the thickness scale a custom Adaptive Elytra layer should apply for this state.
     *
     * Frames without an Adaptive elytra skin return {@code 1.0f}. Frames carrying an Adaptive
     * elytra texture without a loaded config return {@code 0.08f}; otherwise the configured
     * scale is used.
     */
    public static float thicknessScaleFor(HumanoidRenderState state) {
        // Example: vanilla elytra skin gives 1.0; an adaptive texture with no config gives 0.08.
        try {
            if (!hasAdaptiveElytraTexture(state)) {
                return 1.0f;
            }
            CapeConfig capeConfig = AdaptiveCapesMod.config();
            return capeConfig == null ? 0.08f : capeConfig.elytraThicknessScale();
        } catch (Throwable throwable) {
            AdaptiveCapes.LOGGER.warn("[ZenveVio Capes] Falha ao calcular espessura da Elytra custom.", throwable);
            return 1.0f;
        }
    }

    /**
     * Only textures in the adaptivecapes namespace under dynamic_elytra/ count as adaptive.
     */
    public static boolean hasAdaptiveElytraTexture(HumanoidRenderState state) {
        if (!(state instanceof AvatarRenderState playerState) || playerState.skin == null) {
            return false;
        }
        ClientAsset.Texture elytra = playerState.skin.elytra();
        if (elytra == null) {
            return false;
        }
        Identifier texture = elytra.texturePath();
        return texture != null && "adaptivecapes".equals(texture.getNamespace()) && texture.getPath().startsWith("dynamic_elytra/");
    }
}
