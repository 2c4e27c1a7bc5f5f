/*
 * A single entry point for texture work. Each method forwards unchanged to NativeImageCompat for
 * BufferedImage conversion, or to TextureUploadService for creating, registering, uploading,
 * checking, releasing and closing dynamic textures. It adds no checks or catching of its own, so
 * null handling and results are those of the target methods. For example, registerTexture with a
 * null client returns false from TextureUploadService.register.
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
 * Texture registration and upload facade delegating to the image and upload services.
 */
public final class TextureCompat {
    private TextureCompat() {
    }

    public static Optional<NativeImage> toNativeImage(BufferedImage bufferedImage, Logger logger) {
        return NativeImageCompat.fromBufferedImage(bufferedImage, logger);
    }

    public static Optional<DynamicTexture> createNativeTexture(String textureName, NativeImage nativeImage, Logger logger) {
        // The service takes over nativeImage here. On each failure path it closes either the image
        // or the texture built on it.
        return TextureUploadService.createTexture(textureName, nativeImage, logger);
    }

    public static boolean registerTexture(Minecraft client, Identifier textureId, AbstractTexture texture, Logger logger) {
        return TextureUploadService.register(client, textureId, texture, logger);
    }

    public static boolean upload(DynamicTexture texture, Logger logger) {
        return TextureUploadService.upload(texture, logger);
    }

    public static boolean hasBackingImage(DynamicTexture texture, Logger logger) {
        return TextureUploadService.hasBackingImage(texture, logger);
    }

    public static void destroyTexture(Minecraft client, Identifier textureId, Logger logger) {
        // A release failure in the service is logged at debug level and not rethrown.
        TextureUploadService.destroyTexture(client, textureId, logger);
    }

    public static void close(DynamicTexture texture) {
        // Runtime exceptions from closing are swallowed by the service.
        TextureUploadService.close(texture);
    }
}
