/*
 * Applies the same elytra size rule, but reads the texture from a render state instead of an
 * entity. A HumanoidRenderState that is a PlayerRenderState with an adaptive elytra texture gets
 * the configured scale; every other state gets 1.0.
 */
package com.zenvevio.compat;

import com.zenvevio.AdaptiveCapes;
import com.zenvevio.AdaptiveCapesMod;
import com.zenvevio.config.CapeConfig;

import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.entity.state.PlayerRenderState;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

public final class SafeStateElytraRenderer {
    private SafeStateElytraRenderer() {
    }

    /**
     * The skin comes from the state's skin field. A null field, a non-player state or any
     * Throwable gives 1.0, and a missing config gives 0.08.
     */
    public static float thicknessScaleFor(HumanoidRenderState state) {
        try {
            if (!(state instanceof PlayerRenderState playerState)) {
                return 1.0F;
            }
            PlayerSkin textures = playerState.skin;
            ResourceLocation texture = textures == null ? null : textures.elytraTexture();
            if (!isAdaptiveElytraTexture(texture)) {
                return 1.0F;
            }
            CapeConfig config = AdaptiveCapesMod.config();
            return config == null ? 0.08F : config.elytraThicknessScale();
        } catch (Throwable throwable) {
            AdaptiveCapes.LOGGER.warn("[ZenveVio Capes] Falha ao calcular espessura da Elytra state.", throwable);
            return 1.0F;
        }
    }

    /**
     * Needs namespace adaptivecapes and a path under dynamic_elytra/; null fails.
     */
    private static boolean isAdaptiveElytraTexture(ResourceLocation texture) {
        return texture != null
            && "adaptivecapes".equals(texture.getNamespace())
            && texture.getPath().startsWith("dynamic_elytra/");
    }
}
