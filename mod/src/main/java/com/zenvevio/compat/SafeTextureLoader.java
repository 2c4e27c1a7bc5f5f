/*
 * Converts a BufferedImage to a NativeImage and then to a DynamicTexture, and registers textures,
 * all through TextureCompat. Every call is wrapped so that any throwable becomes a warning and an
 * empty Optional or false. createTexture chains the two conversion steps with flatMap, so a failed
 * conversion skips texture creation entirely.
 */
package com.zenvevio.compat;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;

/**
 * Texture loading boundary that logs failures and returns empty results instead of throwing.
 */
public final class SafeTextureLoader {
    private SafeTextureLoader() {
    }

    public static Optional<DynamicTexture> createTexture(String label, BufferedImage image, Logger logger) {
        try {
            if (image != null) {
                // The size is logged only for a non-null image. A null image still goes on to
                // toNativeImage, whose result decides the outcome.
                logger.debug("[ZenveVio Capes] Criando textura {} a partir de BufferedImage {}x{}.", label, image.getWidth(), image.getHeight());
            }
            return TextureCompat.toNativeImage(image, logger)
                    .flatMap(nativeImage -> TextureCompat.createNativeTexture(label, nativeImage, logger));
        } catch (Throwable throwable) {
            logger.warn("[ZenveVio Capes] Texture load failed: {}.", label, throwable);
            return Optional.empty();
        }
    }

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

    public static boolean register(Minecraft client, Identifier identifier, AbstractTexture texture, Logger logger) {
        try {
            // False comes back both for failures the service reports and for caught throwables, so
            // callers cannot tell the two apart.
            return TextureCompat.registerTexture(client, identifier, texture, logger);
        } catch (Throwable throwable) {
            logger.warn("[ZenveVio Capes] Texture load failed: {}.", identifier, throwable);
            return false;
        }
    }
}
