/*
 * Gives callers one static entry point for image conversion and texture lifecycle work by
 * forwarding each call unchanged to NativeImageCompat or TextureUploadService and returning its
 * result. The methods follow a texture's life: convert a BufferedImage, create the texture,
 * register it, upload it, then release it by id or close it. Each step reports failure as an empty
 * Optional or false rather than by throwing.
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

public final class TextureCompat {
    private TextureCompat() {
    }

    public static Optional<NativeImage> toNativeImage(BufferedImage image, Logger logger) {
        return NativeImageCompat.fromBufferedImage(image, logger);
    }

    /**
     * On an empty result, the passed image has already been closed or handed to a texture that was
     * closed, so the caller must not use it again.
     */
    public static Optional<DynamicTexture> createNativeTexture(String label, NativeImage image, Logger logger) {
        return TextureUploadService.createTexture(label, image, logger);
    }

    public static boolean registerTexture(Minecraft minecraft, ResourceLocation id, AbstractTexture texture, Logger logger) {
        return TextureUploadService.register(minecraft, id, texture, logger);
    }

    public static boolean upload(DynamicTexture texture, Logger logger) {
        return TextureUploadService.upload(texture, logger);
    }

    public static boolean hasBackingImage(DynamicTexture texture, Logger logger) {
        return TextureUploadService.hasBackingImage(texture, logger);
    }

    public static void destroyTexture(Minecraft minecraft, ResourceLocation id, Logger logger) {
        TextureUploadService.destroyTexture(minecraft, id, logger);
    }

    public static void close(DynamicTexture texture) {
        TextureUploadService.close(texture);
    }
}
