/*
 * Converts a BufferedImage into a NativeImage, and copies pixels into an existing one. It finds
 * the size, pixel-read and pixel-write methods by reflection over several candidate names.
 * fromBufferedImage first re-encodes the image as PNG and tries a static NativeImage decoder. If
 * that fails, it creates a blank image and writes each pixel through a PixelWriter. pixelWriter
 * picks the writer, checks it against a PixelReader, and caches it in static volatile fields keyed
 * by the image's runtime class name. That cache is shared with copyFromBufferedImage. Images that
 * fail validateImage are closed rather than returned.
 */
package com.zenvevio.compat;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Optional;

import javax.imageio.ImageIO;

import org.slf4j.Logger;

public final class NativeImageCompat {
    /**
     * Sets one pixel from an ARGB int. Implementations wrap a reflected setter, possibly swapping
     * red and blue first.
     */
    @FunctionalInterface
    private interface PixelWriter {
        void set(NativeImage image, int x, int y, int argb);
    }

    /**
     * Reads one pixel back as ARGB. It is used to test writers and to spot-check converted images.
     */
    @FunctionalInterface
    private interface PixelReader {
        int get(NativeImage image, int x, int y);
    }

    /**
     * Last writer that passed validation, shared by all calls. It is reused only while
     * pixelWriterRuntimeKey matches the image's class name.
     */
    private static volatile PixelWriter pixelWriter;
    /**
     * Class name of the image the cached writer was chosen for. The cache is used only when this
     * matches and pixelWriter is non-null.
     */
    private static volatile String pixelWriterRuntimeKey = "";
    /**
     * Set after the no-writer warning so that warning appears once. It is reset when a writer is
     * later found.
     */
    private static volatile boolean pixelWriterMissingLogged;

    private NativeImageCompat() {
    }

    /**
     * Returns a new image that the caller must close. Returns empty on null input, a non-positive
     * width or height, or any caught failure. Example: a 64x32 source first goes through
     * readViaNativeDecoder. If that image is missing or fails validateImage, it is closed and a
     * fresh 64x32 image is filled pixel by pixel.
     */
    public static Optional<NativeImage> fromBufferedImage(BufferedImage bufferedImage, Logger logger) {
        if (bufferedImage == null) {
            return Optional.empty();
        }
        if (bufferedImage.getWidth() <= 0 || bufferedImage.getHeight() <= 0) {
            logger.warn("[ZenveVio Capes] BufferedImage invalida para NativeImage: {}x{}.", bufferedImage.getWidth(), bufferedImage.getHeight());
            return Optional.empty();
        }

        Optional<NativeImage> decoded = readViaNativeDecoder(bufferedImage, logger);
        if (decoded.isPresent()) {
            NativeImage image = decoded.get();
            if (validateImage(image, bufferedImage, logger)) {
                return decoded;
            }
            close(image);
        }

        NativeImage image = null;
        try {
            logger.debug("[ZenveVio Capes] Criando NativeImage manual {}x{}.", bufferedImage.getWidth(), bufferedImage.getHeight());
            // Allocated before the writer lookup because pixelWriter needs a live instance to find
            // and test methods on.
            image = new NativeImage(bufferedImage.getWidth(), bufferedImage.getHeight(), true);
            // When the writer is not cached, its test write lands on pixel (0,0), which the loop
            // below overwrites.
            PixelWriter writer = pixelWriter(image, logger);
            if (writer == null) {
                throw new IllegalStateException("NativeImage pixel writer indisponivel");
            }
            for (int y = 0; y < bufferedImage.getHeight(); y++) {
                for (int x = 0; x < bufferedImage.getWidth(); x++) {
                    // getRGB yields ARGB, the order writers take; a writer chosen as the swapped
                    // variant converts it itself.
                    writer.set(image, x, y, bufferedImage.getRGB(x, y));
                }
            }
            // Same check as on the decoder path, so both routes return only images whose size and
            // sampled pixel agree with the source.
            if (!validateImage(image, bufferedImage, logger)) {
                throw new IllegalStateException("NativeImage criada com dimensoes invalidas");
            }
            return Optional.of(image);
        } catch (RuntimeException | LinkageError | OutOfMemoryError exception) {
            close(image);
            logger.warn(
                "[ZenveVio Capes] Falha ao criar NativeImage {}x{}. Usando fallback visual quando possivel.",
                bufferedImage.getWidth(),
                bufferedImage.getHeight(),
                exception
            );
            return Optional.empty();
        }
    }

    /**
     * Overwrites every pixel of an existing image with the source and returns true. Returns false
     * before touching the target when either argument is null or the sizes differ; an unreadable
     * size reads as -1 and counts as a mismatch. It also returns false when no writer is found or
     * a write fails.
     */
    public static boolean copyFromBufferedImage(NativeImage target, BufferedImage source, Logger logger) {
        if (target == null || source == null) {
            return false;
        }
        int width = readDimension(target, "getWidth", "method_4307");
        int height = readDimension(target, "getHeight", "method_4323");
        if (width != source.getWidth() || height != source.getHeight()) {
            return false;
        }
        try {
            PixelWriter writer = pixelWriter(target, logger);
            if (writer == null) {
                return false;
            }
            // One bulk read into a row-major array whose scan width equals the image width, so
            // index y*width+x follows the loop order. For 64x32, pixel (3,1) is pixels[67].
            int[] pixels = source.getRGB(0, 0, width, height, null, 0, width);
            int index = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    writer.set(target, x, y, pixels[index++]);
                }
            }
            return true;
        } catch (RuntimeException | LinkageError exception) {
            logger.debug("[ZenveVio Capes] Falha ao reutilizar NativeImage para quadro GIF.", exception);
            return false;
        }
    }

    /**
     * Round-trips the image through PNG bytes so NativeImage's own decoder can be used without a
     * fixed method name. It tries every public static method that returns a NativeImage and takes
     * one InputStream or one byte[]. The first NativeImage result wins, and a failing candidate is
     * skipped so the scan continues.
     */
    private static Optional<NativeImage> readViaNativeDecoder(BufferedImage bufferedImage, Logger logger) {
        try {
            // The initial buffer holds one byte per pixel, with a minimum of 1024. For example,
            // 64x32 starts at 2048 bytes, and the stream grows as needed.
            ByteArrayOutputStream output = new ByteArrayOutputStream(Math.max(1024, bufferedImage.getWidth() * bufferedImage.getHeight()));
            // ImageIO.write returns false when no PNG writer accepts this image, which ends the
            // decoder attempt.
            if (!ImageIO.write(bufferedImage, "PNG", output)) {
                return Optional.empty();
            }
            byte[] pngBytes = output.toByteArray();
            for (Method method : NativeImage.class.getMethods()) {
                if (!Modifier.isStatic(method.getModifiers()) || !NativeImage.class.isAssignableFrom(method.getReturnType())) {
                    continue;
                }

                Class<?>[] params = method.getParameterTypes();
                try {
                    if (params.length == 1 && InputStream.class.isAssignableFrom(params[0])) {
                        // Each InputStream candidate gets a fresh stream over the same bytes, so
                        // an earlier attempt cannot leave it consumed.
                        Object image = method.invoke(null, new ByteArrayInputStream(pngBytes));
                        if (image instanceof NativeImage nativeImage) {
                            return Optional.of(nativeImage);
                        }
                    } else if (params.length == 1 && params[0] == byte[].class) {
                        Object image = method.invoke(null, pngBytes);
                        if (image instanceof NativeImage nativeImage) {
                            return Optional.of(nativeImage);
                        }
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
            }
        } catch (RuntimeException | IOException exception) {
            logger.debug("[ZenveVio Capes] NativeImage decoder PNG indisponivel; tentando escrita manual.", exception);
        }
        return Optional.empty();
    }

    /**
     * Returns the cached writer when the image class is unchanged. Otherwise it tries setter names
     * in order, each taking (x, y, colour), and keeps the first one validatedWriter accepts. The
     * winner is stored for later calls. Returns null when none fits, warning only the first time.
     */
    private static PixelWriter pixelWriter(NativeImage image, Logger logger) {
        String runtimeKey = runtimeKey(image);
        PixelWriter cached = pixelWriter;
        if (cached != null && runtimeKey.equals(pixelWriterRuntimeKey)) {
            return cached;
        }

        PixelReader reader = pixelReader(image);
        // List order sets priority when several names exist and pass. Names from intermediary are
        // used as built; for example, ('4','3','0','5') gives method_4305.
        for (String methodName : new String[] {
            "setColorArgb",
            intermediary('6', '1', '9', '4', '1'),
            "setPixelColor",
            "setColor",
            intermediary('4', '3', '0', '5'),
            intermediary('4', '3', '1', '2'),
            "setPixel",
            "setPixelABGR"
        }) {
            try {
                Method method = method(image.getClass(), methodName, int.class, int.class, int.class);
                method.setAccessible(true);
                // Reflection failures become IllegalStateException, a RuntimeException that
                // writerMatches and the callers' catch blocks handle.
                PixelWriter directWriter = (nativeImage, x, y, argb) -> {
                    try {
                        method.invoke(nativeImage, x, y, argb);
                    } catch (ReflectiveOperationException exception) {
                        throw new IllegalStateException("Falha ao escrever pixel no NativeImage", exception);
                    }
                };
                // A null result means neither colour order round-trips, so the next name is tried.
                PixelWriter writer = validatedWriter(image, directWriter, reader);
                if (writer == null) {
                    continue;
                }
                pixelWriter = writer;
                pixelWriterRuntimeKey = runtimeKey;
                pixelWriterMissingLogged = false;
                logger.debug("[ZenveVio Capes] NativeImage pixel writer selecionado: {} para {}.", methodName, runtimeKey);
                return writer;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        if (!pixelWriterMissingLogged) {
            pixelWriterMissingLogged = true;
            logger.warn("[ZenveVio Capes] NativeImage sem writer de pixel compativel. Classe={}", image.getClass().getName());
        }
        return null;
    }

    /**
     * Without a reader, the direct writer is accepted untested. Otherwise the test colour is
     * written to pixel (0,0) and read back. If that fails, a wrapper that swaps red and blue
     * before writing is tried; 0xFF3A7BC1 then reaches the setter as 0xFFC17B3A.
     */
    private static PixelWriter validatedWriter(NativeImage image, PixelWriter directWriter, PixelReader reader) {
        if (reader == null) {
            return directWriter;
        }
        // Asymmetric test colour so a swapped red/blue channel order is detectable.
        int expected = 0xFF3A7BC1;
        if (writerMatches(image, directWriter, reader, expected, expected)) {
            return directWriter;
        }
        PixelWriter abgrWriter = (nativeImage, x, y, argb) -> directWriter.set(nativeImage, x, y, argbToAbgr(argb));
        if (writerMatches(image, abgrWriter, reader, expected, expected)) {
            return abgrWriter;
        }
        return null;
    }

    /**
     * Any runtime failure counts as a mismatch instead of propagating, so one bad candidate does
     * not stop the search.
     */
    private static boolean writerMatches(NativeImage image, PixelWriter writer, PixelReader reader, int writeArgb, int expectedArgb) {
        try {
            writer.set(image, 0, 0, writeArgb);
            return reader.get(image, 0, 0) == expectedArgb;
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * Passes when the reflected width and height equal the source's and are positive, and when the
     * centre pixel matches if a reader exists. For 64x32 it compares pixel (32,16). With no
     * reader, or a reader that throws, the size result alone decides.
     */
    private static boolean validateImage(NativeImage image, BufferedImage source, Logger logger) {
        if (image == null) {
            return false;
        }

        int expectedWidth = source.getWidth();
        int expectedHeight = source.getHeight();
        int width = readDimension(image, "getWidth", intermediary('4', '3', '0', '7'));
        int height = readDimension(image, "getHeight", intermediary('4', '3', '2', '3'));
        // readDimension yields -1 when no size method works, which fails this test.
        boolean valid = width == expectedWidth && height == expectedHeight && width > 0 && height > 0;

        if (!valid) {
            logger.warn(
                "[ZenveVio Capes] NativeImage invalida apos criacao: esperado={}x{}, obtido={}x{}, classe={}.",
                expectedWidth,
                expectedHeight,
                width,
                height,
                image.getClass().getName()
            );
        }

        PixelReader reader = pixelReader(image);
        if (!valid || reader == null) {
            return valid;
        }

        // For a side of 1, integer division gives 0, the only valid coordinate.
        int x = Math.max(0, expectedWidth / 2);
        int y = Math.max(0, expectedHeight / 2);
        int expected = source.getRGB(x, y);
        try {
            int actual = reader.get(image, x, y);
            if (actual != expected) {
                logger.warn(
                    "[ZenveVio Capes] NativeImage falhou na validacao de pixel: esperado=#{}, obtido=#{}, ponto={}x{}, classe={}.",
                    Integer.toHexString(expected),
                    Integer.toHexString(actual),
                    x,
                    y,
                    image.getClass().getName()
                );
                return false;
            }
        } catch (RuntimeException exception) {
            logger.debug("[ZenveVio Capes] Validacao de pixel NativeImage indisponivel.", exception);
        }
        return valid;
    }

    /**
     * Tries the no-argument method by each name in turn and returns the first numeric result, or
     * -1 if neither name works.
     */
    private static int readDimension(NativeImage image, String yarnName, String intermediaryName) {
        for (String methodName : new String[] {yarnName, intermediaryName}) {
            try {
                Method method = image.getClass().getMethod(methodName);
                method.setAccessible(true);
                Object value = method.invoke(image);
                if (value instanceof Number number) {
                    return number.intValue();
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return -1;
    }

    /**
     * Returns a reader for the first name that exists as a method taking (x, y). The method is
     * only looked up here, so the reader can still fail when first invoked.
     */
    private static PixelReader pixelReader(NativeImage image) {
        for (String methodName : new String[] {
            "getColorArgb",
            intermediary('6', '1', '9', '4', '0'),
            "getPixelColor",
            "getColor",
            intermediary('4', '3', '0', '6'),
            intermediary('4', '3', '1', '5'),
            "getPixel",
            "getPixelABGR"
        }) {
            try {
                Method method = method(image.getClass(), methodName, int.class, int.class);
                method.setAccessible(true);
                // A non-numeric return is read as 0, which fails every comparison against an
                // opaque colour. getPixelABGR's value is turned into ARGB, the order compared with.
                return (nativeImage, x, y) -> {
                    try {
                        Object value = method.invoke(nativeImage, x, y);
                        int color = value instanceof Number number ? number.intValue() : 0;
                        return "getPixelABGR".equals(methodName) ? argbToAbgr(color) : color;
                    } catch (ReflectiveOperationException exception) {
                        throw new IllegalStateException("Falha ao ler pixel no NativeImage", exception);
                    }
                };
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return null;
    }

    /**
     * getMethod finds public methods, inherited ones included. getDeclaredMethod then covers
     * non-public methods declared on the class itself, which the setAccessible calls make usable.
     */
    private static Method method(Class<?> type, String name, Class<?>... params) throws NoSuchMethodException {
        try {
            return type.getMethod(name, params);
        } catch (NoSuchMethodException ignored) {
            return type.getDeclaredMethod(name, params);
        }
    }

    /**
     * Keeps alpha and green and swaps the red and blue bytes, so applying it twice restores the
     * input. Example: 0xFF3A7BC1 becomes 0xFFC17B3A.
     */
    private static int argbToAbgr(int argb) {
        return (argb & 0xFF00FF00)
            | ((argb >>> 16) & 0xFF)
            | ((argb << 16) & 0xFF0000);
    }

    /**
     * Prefixes the digits with method_; for example, ('4','3','0','7') gives method_4307.
     */
    private static String intermediary(char... id) {
        return "method_" + new String(id);
    }

    /**
     * The class name keys the writer cache, so an image of a different runtime class triggers a
     * new search.
     */
    private static String runtimeKey(NativeImage image) {
        return image.getClass().getName();
    }

    /**
     * Accepts null and swallows a RuntimeException from close, so failure paths can call it
     * without hiding their own error.
     */
    public static void close(NativeImage image) {
        if (image == null) {
            return;
        }
        try {
            image.close();
        } catch (RuntimeException ignored) {
        }
    }
}
