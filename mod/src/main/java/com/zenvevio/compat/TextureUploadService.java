/*
 * Manages dynamic textures from creation to release. It refuses any texture whose NativeImage is
 * null, cannot report its size, or has a width or height of zero or below. Size is read by
 * reflection: first the named accessor, then a second name built by intermediary, with -1 when
 * both fail, so an unreadable size counts as unusable. Creation, registration and upload each
 * check the image first and turn runtime exceptions into a warning and an empty or false result;
 * release and close swallow failures.
 */
package com.zenvevio.compat;

import com.mojang.blaze3d.platform.NativeImage;

import java.lang.reflect.Field;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;

/**
 * Dynamic texture lifecycle service.
 *
 * Textures whose backing NativeImage is missing or has no size are skipped
 * instead of being registered or uploaded.
 */
public final class TextureUploadService {
    private TextureUploadService() {
    }

    public static Optional<DynamicTexture> createTexture(String textureName, NativeImage nativeImage, Logger logger) {
        // An image that fails the size check is closed here, so the caller must not use it after
        // an empty result.
        if (!isUsableImage(nativeImage, logger)) {
            NativeImageCompat.close(nativeImage);
            logger.warn("[ZenveVio Capes] Textura dinamica {} ignorada: NativeImage nulo.", textureName);
            return Optional.empty();
        }
        try {
            // The texture's label is given as a supplier that returns textureName.
            DynamicTexture dynamicTexture = new DynamicTexture(() -> textureName, nativeImage);
            // The check reads the image back out of the texture's own field, confirming the
            // texture holds a usable image before it is returned. On failure the whole texture is
            // closed, not just the image.
            if (!hasBackingImage(dynamicTexture, logger)) {
                close(dynamicTexture);
                logger.warn("[ZenveVio Capes] Textura dinamica {} ignorada: NativeImage interno invalido.", textureName);
                return Optional.empty();
            }
            return Optional.of(dynamicTexture);
        } catch (RuntimeException exception) {
            // If the constructor throws, no texture owns the image, so the image is closed
            // directly.
            NativeImageCompat.close(nativeImage);
            logger.warn("[ZenveVio Capes] Falha ao criar textura dinamica {}. Mantendo renderer ativo.", textureName, exception);
            return Optional.empty();
        }
    }

    public static boolean register(Minecraft client, Identifier textureId, AbstractTexture texture, Logger logger) {
        if (client == null || textureId == null || texture == null) {
            return false;
        }
        // Only DynamicTexture instances are checked; any other AbstractTexture is passed to the
        // manager as given.
        if (texture instanceof DynamicTexture dynamicTexture && !hasBackingImage(dynamicTexture, logger)) {
            logger.warn("[ZenveVio Capes] Registro ignorado para {}: textura dinamica sem NativeImage valido.", textureId);
            return false;
        }
        try {
            client.getTextureManager().register(textureId, texture);
            return true;
        } catch (RuntimeException exception) {
            logger.warn("[ZenveVio Capes] Falha ao registrar textura dinamica. Mantendo fallback ativo.", exception);
            return false;
        }
    }

    public static boolean upload(DynamicTexture texture, Logger logger) {
        if (texture == null) {
            return false;
        }
        if (!hasBackingImage(texture, logger)) {
            logger.warn("[ZenveVio Capes] Upload ignorado: textura dinamica sem NativeImage valido.");
            return false;
        }
        try {
            // A RuntimeException during the upload is logged and reported as false; the texture is
            // not closed.
            texture.upload();
            return true;
        } catch (RuntimeException exception) {
            logger.warn("[ZenveVio Capes] Falha ao enviar textura para GPU. Frame ignorado sem desativar o renderer.", exception);
            return false;
        }
    }

    public static void destroyTexture(Minecraft client, Identifier textureId, Logger logger) {
        if (client == null || textureId == null) {
            return;
        }
        try {
            // A failed release is only logged at debug level, and the method returns normally
            // either way.
            client.getTextureManager().release(textureId);
        } catch (RuntimeException exception) {
            logger.debug("[ZenveVio Capes] Falha ao destruir textura antiga.", exception);
        }
    }

    public static void close(DynamicTexture texture) {
        if (texture == null) {
            return;
        }
        try {
            texture.close();
        } catch (RuntimeException ignored) {
        }
    }

    public static boolean hasBackingImage(DynamicTexture texture, Logger logger) {
        if (texture == null) {
            return false;
        }
        try {
            // Takes the first declared field whose type is NativeImage or a subtype and judges
            // only that field's value; a null value fails the instanceof. With no such field the
            // result is false, which makes createTexture reject every texture.
            for (Field field : DynamicTexture.class.getDeclaredFields()) {
                if (NativeImage.class.isAssignableFrom(field.getType())) {
                    // Access is forced so the field can be read even if it is not public. A
                    // refusal throws a RuntimeException, which the catch turns into false.
                    field.setAccessible(true);
                    Object value = field.get(texture);
                    return value instanceof NativeImage image && isUsableImage(image, logger);
                }
            }
            return false;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            logger.debug("[ZenveVio Capes] Nao foi possivel validar NativeImage interno da textura dinamica.", exception);
            return false;
        }
    }

    private static boolean isUsableImage(NativeImage nativeImage, Logger logger) {
        if (nativeImage == null) {
            return false;
        }
        // Each dimension is looked up by the plain accessor name first, then by the name from
        // intermediary.
        int width = intAccessor(nativeImage, "getWidth", intermediary('4', '3', '0', '7'));
        int height = intAccessor(nativeImage, "getHeight", intermediary('4', '3', '2', '3'));
        // For example, a 64x32 image passes, while 0x32 fails, and so does the -1 from a failed
        // lookup.
        if (width <= 0 || height <= 0) {
            logger.warn("[ZenveVio Capes] NativeImage invalido: {}x{}.", width, height);
            return false;
        }
        return true;
    }

    private static int intAccessor(NativeImage nativeImage, String officialName, String intermediaryName) {
        try {
            // getMethod finds only public methods. The result is cast to Number, so any numeric
            // return type is accepted.
            return ((Number) nativeImage.getClass().getMethod(officialName).invoke(nativeImage)).intValue();
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            try {
                return ((Number) nativeImage.getClass().getMethod(intermediaryName).invoke(nativeImage)).intValue();
            } catch (ReflectiveOperationException | RuntimeException ignoredAgain) {
                // -1 is the sentinel that isUsableImage rejects.
                return -1;
            }
        }
    }

    private static String intermediary(char... id) {
        // Builds "method_" followed by the given characters in order.
        return "method_" + new String(id);
    }
}
