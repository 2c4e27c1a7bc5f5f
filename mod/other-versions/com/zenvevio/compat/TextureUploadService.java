/*
 * Creates, checks, registers, uploads and releases dynamic textures through reflection, so that
 * differing constructors and accessor names across game versions still work. Each public method
 * logs failures and returns an empty Optional or false instead of throwing. A texture counts as
 * valid only while its internal image field holds an image with positive width and height, and
 * hasBackingImage rechecks this before every register and upload.
 */
package com.zenvevio.compat;

import com.mojang.blaze3d.platform.NativeImage;

import java.lang.reflect.Field;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

public final class TextureUploadService {
    private TextureUploadService() {
    }

    /**
     * Takes ownership of the image: every failure path closes either the image or the texture
     * built around it, so after an empty result the image must not be reused.
     */
    public static Optional<DynamicTexture> createTexture(String label, NativeImage image, Logger logger) {
        if (!isUsableImage(image, logger)) {
            NativeImageCompat.close(image);
            logger.warn("[ZenveVio Capes] Textura dinamica legada {} ignorada: NativeImage nulo.", label);
            return Optional.empty();
        }
        try {
            DynamicTexture texture = createLegacyTexture(label, image);
            // Checks the image as read back from the new texture, so a constructor that did not
            // keep a usable image is also rejected.
            if (!hasBackingImage(texture, logger)) {
                close(texture);
                logger.warn("[ZenveVio Capes] Textura dinamica legada {} ignorada: NativeImage interno invalido.", label);
                return Optional.empty();
            }
            return Optional.of(texture);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            NativeImageCompat.close(image);
            logger.warn("[ZenveVio Capes] Falha ao criar textura dinamica legada {}. Mantendo renderer ativo.", label, exception);
            return Optional.empty();
        }
    }

    /**
     * Uses the constructor taking a label supplier and the image, and falls back to the image-only
     * constructor only when the first does not exist. An exception thrown by an existing
     * constructor propagates to createTexture.
     */
    private static DynamicTexture createLegacyTexture(String label, NativeImage image) throws ReflectiveOperationException {
        try {
            return DynamicTexture.class.getConstructor(Supplier.class, NativeImage.class)
                    .newInstance((Supplier<String>) () -> label, image);
        } catch (NoSuchMethodException ignored) {
            return DynamicTexture.class.getConstructor(NativeImage.class).newInstance(image);
        }
    }

    /**
     * Returns true only when the texture manager accepted the texture. Null arguments and dynamic
     * textures without a usable image are refused before the manager is touched.
     */
    public static boolean register(Minecraft minecraft, ResourceLocation id, AbstractTexture texture, Logger logger) {
        if (minecraft == null || id == null || texture == null) {
            return false;
        }
        if (texture instanceof DynamicTexture && !hasBackingImage((DynamicTexture) texture, logger)) {
            logger.warn("[ZenveVio Capes] Registro legado ignorado para {}: textura dinamica sem NativeImage valido.", id);
            return false;
        }
        try {
            minecraft.getTextureManager().register(id, texture);
            return true;
        } catch (RuntimeException exception) {
            logger.warn("[ZenveVio Capes] Falha ao registrar textura dinamica legada. Mantendo fallback ativo.", exception);
            return false;
        }
    }

    /**
     * A runtime failure during upload skips only this call and returns false without closing the
     * texture.
     */
    public static boolean upload(DynamicTexture texture, Logger logger) {
        if (texture == null) {
            return false;
        }
        if (!hasBackingImage(texture, logger)) {
            logger.warn("[ZenveVio Capes] Upload legado ignorado: textura dinamica sem NativeImage valido.");
            return false;
        }
        try {
            texture.upload();
            return true;
        } catch (RuntimeException exception) {
            logger.warn("[ZenveVio Capes] Falha ao enviar textura legada para GPU. Frame ignorado sem desativar o renderer.", exception);
            return false;
        }
    }

    /**
     * Failures are logged only at debug level and never reach the caller.
     */
    public static void destroyTexture(Minecraft minecraft, ResourceLocation id, Logger logger) {
        if (minecraft == null || id == null) {
            return;
        }
        try {
            minecraft.getTextureManager().release(id);
        } catch (RuntimeException exception) {
            logger.debug("[ZenveVio Capes] Falha ao destruir textura antiga.", exception);
        }
    }

    /**
     * Ignores null and swallows runtime exceptions from close, so the cleanup paths in
     * createTexture can call it unconditionally.
     */
    public static void close(DynamicTexture texture) {
        if (texture == null) {
            return;
        }
        try {
            texture.close();
        } catch (RuntimeException ignored) {
            // Errors while closing are ignored.
        }
    }

    /**
     * Finds the image field by its type rather than by its name, and reads the first declared
     * field typed as NativeImage or a subtype. A null value, no such field, or a reflection
     * failure all give false.
     */
    public static boolean hasBackingImage(DynamicTexture texture, Logger logger) {
        if (texture == null) {
            return false;
        }
        try {
            for (Field field : DynamicTexture.class.getDeclaredFields()) {
                if (NativeImage.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    Object value = field.get(texture);
                    return value instanceof NativeImage && isUsableImage((NativeImage) value, logger);
                }
            }
            return false;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            logger.debug("[ZenveVio Capes] Nao foi possivel validar NativeImage interno da textura dinamica legada.", exception);
            return false;
        }
    }

    /**
     * Both dimensions must be positive. An accessor that cannot be reached reads as -1, so an
     * unreadable size also fails and is logged, for example, as -1x-1.
     */
    private static boolean isUsableImage(NativeImage image, Logger logger) {
        if (image == null) {
            return false;
        }
        int width = intAccessor(image, "getWidth", intermediary('4', '3', '0', '7'));
        int height = intAccessor(image, "getHeight", intermediary('4', '3', '2', '3'));
        if (width <= 0 || height <= 0) {
            logger.warn("[ZenveVio Capes] NativeImage legado invalido: {}x{}.", width, height);
            return false;
        }
        return true;
    }

    /**
     * Calls the public no-argument method by the readable name first, then by the alternate name,
     * converting any Number result to int. A result of -1 means neither call succeeded.
     */
    private static int intAccessor(NativeImage image, String namedMethodName, String intermediaryMethodName) {
        try {
            return ((Number) image.getClass().getMethod(namedMethodName).invoke(image)).intValue();
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            try {
                return ((Number) image.getClass().getMethod(intermediaryMethodName).invoke(image)).intValue();
            } catch (ReflectiveOperationException | RuntimeException ignoredAgain) {
                return -1;
            }
        }
    }

    /**
     * Appends the given characters to the fixed method_ prefix to form the alternate accessor
     * name.
     */
    private static String intermediary(char... id) {
        return "method_" + new String(id);
    }
}
