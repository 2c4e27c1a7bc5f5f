/*
 * Wraps TextureCompat's image conversion, texture creation and texture registration. Any
 * Throwable, errors included, becomes a logged warning plus an empty Optional or false instead of
 * reaching the caller. createTexture chains conversion and creation, so no texture is built when
 * conversion yields nothing.
 */
package com.zenvevio.compat;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

public final class SafeTextureLoader {
    private SafeTextureLoader() {
    }

    /**
     * The debug line is skipped for a null image, but the null is still passed to TextureCompat.
     * Whatever that returns or throws is handled the same way.
     */
    public static Optional<DynamicTexture> createTexture(String label, BufferedImage image, Logger logger) {
        try {
            if (image != null) {
                logger.debug("[ZenveVio Capes] Criando textura {} a partir de BufferedImage {}x{}.", label, image.getWidth(), image.getHeight());
            }
            return TextureCompat.toNativeImage(image, logger).flatMap(nativeImage -> TextureCompat.createNativeTexture(label, nativeImage, logger));
        } catch (Throwable throwable) {
            logger.warn("[ZenveVio Capes] Texture load failed: {}.", label, throwable);
            return Optional.empty();
        }
    }

    /**
     * Runs only the conversion step of createTexture and hands the NativeImage itself back to the
     * caller.
     */
    public static Optional<NativeImage> createNativeImage(BufferedImage image, Logger logger) {
        try {
            if (image != null) {
                logger.debug("[ZenveVio Capes] Criando NativeImage {}x{}.", image.getWidth(), image.getHeight());
            }
            return TextureCompat.toNativeImage(image, logger);
        } catch (Throwable throwable) {
            logger.warn("[ZenveVio Capes] Texture load failed.", throwable);
            return Optional.empty();
        }
    }

    /**
     * Returns TextureCompat's result, or false when registration throws.
     */
    public static boolean register(Minecraft client, ResourceLocation identifier, AbstractTexture texture, Logger logger) {
        try {
            return TextureCompat.registerTexture(client, identifier, texture, logger);
        } catch (Throwable throwable) {
            logger.warn("[ZenveVio Capes] Texture load failed: {}.", identifier, throwable);
            return false;
        }
    }
}
