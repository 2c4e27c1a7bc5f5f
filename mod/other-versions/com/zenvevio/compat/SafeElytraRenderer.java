/*
 * Picks a size multiplier for drawing a player's elytra. It is 1.0 unless the player's skin uses
 * an elytra texture from this mod's dynamic set, in which case the configured scale applies.
 */
package com.zenvevio.compat;

import com.zenvevio.AdaptiveCapes;
import com.zenvevio.AdaptiveCapesMod;
import com.zenvevio.config.CapeConfig;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class SafeElytraRenderer {
    private SafeElytraRenderer() {
    }

    /**
     * Falls back to 1.0 for non-players, a null skin or texture, and any Throwable. Returns 0.08
     * when no config is loaded.
     */
    public static float thicknessScaleFor(LivingEntity entity) {
        try {
            if (!(entity instanceof AbstractClientPlayer player)) {
                return 1.0F;
            }
            PlayerSkin textures = player.getSkin();
            ResourceLocation texture = textures == null ? null : textures.elytraTexture();
            if (!isAdaptiveElytraTexture(texture)) {
                return 1.0F;
            }
            CapeConfig config = AdaptiveCapesMod.config();
            return config == null ? 0.08F : config.elytraThicknessScale();
        } catch (Throwable throwable) {
            AdaptiveCapes.LOGGER.warn("[ZenveVio Capes] Falha ao calcular espessura da Elytra legada.", throwable);
            return 1.0F;
        }
    }

    /**
     * Requires namespace adaptivecapes and a path starting with dynamic_elytra/; a null texture
     * never matches.
     */
    private static boolean isAdaptiveElytraTexture(ResourceLocation texture) {
        return texture != null
            && "adaptivecapes".equals(texture.getNamespace())
            && texture.getPath().startsWith("dynamic_elytra/");
    }
}
