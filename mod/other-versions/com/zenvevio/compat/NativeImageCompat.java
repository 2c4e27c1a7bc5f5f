/*
 * Turns an AWT BufferedImage into a class_1011 image, or refills an existing one, on game versions
 * whose method names differ. fromBufferedImage first tries a PNG round trip through a static
 * decoder found by reflection. If that fails, it allocates an image and writes every pixel;
 * copyFromBufferedImage uses only this pixel-writing path. Getters, setters and dimensions are
 * found by trying several method names, and each setter is probed on pixel (0,0) before it is
 * used. The chosen writer is cached in static volatile fields, keyed by the game version and the
 * image's runtime class.
 */
package com.zenvevio.compat;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Optional;

import javax.imageio.ImageIO;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;

import org.slf4j.Logger;

public final class NativeImageCompat {
    /**
     * Reads one pixel as an int, using whichever getter name resolves first in pixelReader.
     */
    @FunctionalInterface
    private interface PixelReader {
        int get(class_1011 image, int x, int y);
    }

    /**
     * Writes one int color at (x, y), possibly through a red/blue swap if the setter proved to use
     * the other byte order.
     */
    @FunctionalInterface
    private interface PixelWriter {
        void set(class_1011 image, int x, int y, int color);
    }

    /**
     * Last writer that passed the probe; it is reused only while pixelWriterRuntimeKey matches the
     * current image's key.
     */
    private static volatile PixelWriter pixelWriter;
    /**
     * Version and class name the cached writer was chosen for, compared with runtimeKey before any
     * reuse.
     */
    private static volatile String pixelWriterRuntimeKey = "";
    /**
     * Limits the missing-writer warning to one per run of failures; it is cleared whenever a
     * writer is found.
     */
    private static volatile boolean pixelWriterMissingLogged;

    private NativeImageCompat() {
    }

    /**
     * Returns an image of the same size holding the source's pixels, or empty on null, a
     * non-positive size or any failure; a returned image is owned by the caller.
     */
    public static Optional<class_1011> fromBufferedImage(BufferedImage bufferedImage, Logger logger) {
        if (bufferedImage == null) {
            return Optional.empty();
        }

        if (bufferedImage.getWidth() <= 0 || bufferedImage.getHeight() <= 0) {
            logger.warn(
                    "[ZenveVio Capes] BufferedImage invalida para NativeImage: {}x{}.",
                    bufferedImage.getWidth(),
                    bufferedImage.getHeight()
            );
            return Optional.empty();
        }

        // The decoder's result is kept only if its size and centre pixel match; otherwise it is
        // closed here so it does not leak before the manual path allocates another.
        Optional<class_1011> decoded = readViaNativeDecoder(bufferedImage, logger);
        if (decoded.isPresent()) {
            class_1011 image = decoded.get();
            if (validateImage(image, bufferedImage, logger)) {
                return decoded;
            }
            close(image);
        }

        // Declared outside the try so the catch block can close a half-filled image.
        class_1011 image = null;
        try {
            logger.debug("[ZenveVio Capes] Criando NativeImage manual {}x{}.", bufferedImage.getWidth(), bufferedImage.getHeight());
            image = new class_1011(bufferedImage.getWidth(), bufferedImage.getHeight(), true);
            // On a cache miss the lookup writes a probe color to pixel (0,0); the full copy below
            // overwrites it.
            PixelWriter writer = pixelWriter(image, logger);
            if (writer == null) {
                throw new IllegalStateException("NativeImage pixel writer indisponivel");
            }

            // Row-major copy; getRGB returns default-model ARGB, the same layout as the probe
            // color.
            for (int y = 0; y < bufferedImage.getHeight(); y++) {
                for (int x = 0; x < bufferedImage.getWidth(); x++) {
                    writer.set(image, x, y, bufferedImage.getRGB(x, y));
                }
            }

            if (!validateImage(image, bufferedImage, logger)) {
                throw new IllegalStateException("NativeImage criada com dimensoes invalidas");
            }
            return Optional.of(image);
        } catch (RuntimeException | LinkageError | OutOfMemoryError throwable) {
            close(image);
            logger.warn(
                    "[ZenveVio Capes] Falha ao criar NativeImage {}x{}. Usando fallback visual quando possivel.",
                    bufferedImage.getWidth(),
                    bufferedImage.getHeight(),
                    throwable
            );
            return Optional.empty();
        }
    }

    /**
     * Overwrites target in place with the source's pixels. Returns false when either is null, the
     * sizes differ or no writer exists; true means every pixel was written.
     */
    public static boolean copyFromBufferedImage(class_1011 target, BufferedImage source, Logger logger) {
        if (target == null || source == null) {
            return false;
        }

        // readDimension returns -1 when neither name resolves, which never equals a real source
        // size, so an unreadable target is rejected here.
        int width = readDimension(target, "getWidth", intermediary('4', '3', '0', '7'));
        int height = readDimension(target, "getHeight", intermediary('4', '3', '2', '3'));
        if (width != source.getWidth() || height != source.getHeight()) {
            return false;
        }

        try {
            PixelWriter writer = pixelWriter(target, logger);
            if (writer == null) {
                return false;
            }

            // One bulk read with scan stride width; in a 3x2 image, pixel (x=2, y=1) is at index
            // 1*3+2=5, which matches the index++ order of the loops.
            int[] pixels = source.getRGB(0, 0, width, height, null, 0, width);
            int index = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    writer.set(target, x, y, pixels[index++]);
                }
            }
            return true;
        } catch (RuntimeException | LinkageError throwable) {
            logger.debug("[ZenveVio Capes] Falha ao reutilizar NativeImage para quadro GIF.", throwable);
            return false;
        }
    }

    /**
     * Encodes the source as PNG and passes the bytes to the first public static method of
     * class_1011 that takes an InputStream or byte[] and returns a class_1011. getMethods has no
     * defined order, so which candidate wins is not fixed.
     */
    private static Optional<class_1011> readViaNativeDecoder(BufferedImage bufferedImage, Logger logger) {
        try {
            // Initial capacity is only a hint: for 64x32 it is max(1024, 2048) = 2048 bytes, and
            // the stream grows past it if needed.
            ByteArrayOutputStream output = new ByteArrayOutputStream(Math.max(1024, bufferedImage.getWidth() * bufferedImage.getHeight()));
            if (!ImageIO.write(bufferedImage, "PNG", output)) {
                return Optional.empty();
            }
            byte[] pngBytes = output.toByteArray();

            for (Method method : class_1011.class.getMethods()) {
                if (!Modifier.isStatic(method.getModifiers()) || !class_1011.class.isAssignableFrom(method.getReturnType())) {
                    continue;
                }

                Class<?>[] params = method.getParameterTypes();
                try {
                    // Each call gets a fresh stream over the same bytes, so a stream consumed by a
                    // failed candidate is never reused.
                    if (params.length == 1 && InputStream.class.isAssignableFrom(params[0])) {
                        Object image = method.invoke(null, new ByteArrayInputStream(pngBytes));
                        if (image instanceof class_1011 nativeImage) {
                            return Optional.of(nativeImage);
                        }
                    } else if (params.length == 1 && params[0] == byte[].class) {
                        Object image = method.invoke(null, pngBytes);
                        if (image instanceof class_1011 nativeImage) {
                            return Optional.of(nativeImage);
                        }
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
            }
        } catch (RuntimeException | IOException throwable) {
            logger.debug("[ZenveVio Capes] NativeImage decoder PNG indisponivel; tentando escrita manual.", throwable);
        }
        return Optional.empty();
    }

    /**
     * Returns the cached writer when the key matches. Otherwise it tries setter names in order,
     * caches the first whose probe round-trips, and returns null with a one-time warning if none
     * qualifies.
     */
    private static PixelWriter pixelWriter(class_1011 image, Logger logger) {
        String runtimeKey = runtimeKey(image);
        PixelWriter cached = pixelWriter;
        // The key includes the runtime class, so a Method found on one class is not reused for an
        // image of another.
        if (cached != null && runtimeKey.equals(pixelWriterRuntimeKey)) {
            return cached;
        }

        // Looked up again on each cache miss; with no reader, validatedWriter accepts the first
        // setter found without checking it.
        PixelReader reader = pixelReader(image);
        for (String methodName : new String[]{
                "setColorArgb",
                intermediary('6', '1', '9', '4', '1'),
                "setPixelColor",
                "setColor",
                intermediary('4', '3', '0', '5'),
                intermediary('4', '3', '1', '2')
        }) {
            try {
                Method method = method(image.getClass(), methodName, int.class, int.class, int.class);
                // setAccessible can throw for inaccessible members; that RuntimeException is
                // caught below and the next name is tried.
                method.setAccessible(true);
                PixelWriter directWriter = (candidateImage, x, y, color) -> {
                    try {
                        method.invoke(candidateImage, x, y, color);
                    } catch (ReflectiveOperationException exception) {
                        throw new IllegalStateException("Falha ao escrever pixel no NativeImage", exception);
                    }
                };
                // Null means neither the given ARGB order nor the swapped order read back
                // correctly, so this name is skipped.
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

        // Warns only on the first failure since the last success; later calls return null quietly.
        if (!pixelWriterMissingLogged) {
            pixelWriterMissingLogged = true;
            logger.warn("[ZenveVio Capes] NativeImage sem writer de pixel compativel. Classe={}", image.getClass().getName());
        }
        return null;
    }

    /**
     * Probes the setter by writing a fixed color at (0,0) and reading it back, first as given and
     * then with red and blue swapped. Returns the variant that round-trips, or null; with no
     * reader, the raw setter is returned unchecked.
     */
    private static PixelWriter validatedWriter(class_1011 image, PixelWriter directWriter, PixelReader reader) {
        if (reader == null) {
            return directWriter;
        }

        // The red and blue bytes differ (0x3A and 0xC1), so a swapped setter reads back a
        // different value and fails the first check.
        int expected = 0xFF3A7BC1;
        if (writerMatches(image, directWriter, reader, expected, expected)) {
            return directWriter;
        }

        // The setter may expect ABGR channel order instead of ARGB.
        PixelWriter abgrWriter = (candidateImage, x, y, color) -> directWriter.set(candidateImage, x, y, argbToAbgr(color));
        if (writerMatches(image, abgrWriter, reader, expected, expected)) {
            return abgrWriter;
        }

        return null;
    }

    /**
     * Leaves writeColor in pixel (0,0) whatever the outcome; a setter or getter that throws counts
     * as a mismatch.
     */
    private static boolean writerMatches(class_1011 image, PixelWriter writer, PixelReader reader, int writeColor, int expectedColor) {
        try {
            writer.set(image, 0, 0, writeColor);
            return reader.get(image, 0, 0) == expectedColor;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * True when both dimensions read back equal to the source's and are positive, and, if a getter
     * exists, the centre pixel equals source.getRGB there. A getter that throws skips the pixel
     * check instead of failing it.
     */
    private static boolean validateImage(class_1011 image, BufferedImage source, Logger logger) {
        if (image == null) {
            return false;
        }

        int expectedWidth = source.getWidth();
        int expectedHeight = source.getHeight();
        int width = readDimension(image, "getWidth", intermediary('4', '3', '0', '7'));
        int height = readDimension(image, "getHeight", intermediary('4', '3', '2', '3'));
        boolean valid = width == expectedWidth
                && height == expectedHeight
                && width > 0
                && height > 0;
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

        // A size mismatch returns before the pixel test, which also keeps the centre coordinates
        // inside the image.
        PixelReader reader = pixelReader(image);
        if (!valid || reader == null) {
            return valid;
        }

        // Centre sample: for a 64x32 source this reads (32, 16).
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
        } catch (RuntimeException throwable) {
            logger.debug("[ZenveVio Capes] Validacao de pixel NativeImage indisponivel.", throwable);
        }

        return valid;
    }

    /**
     * Tries the yarn name, then the intermediary name, as public no-arg methods; returns -1 when
     * neither yields a Number.
     */
    private static int readDimension(class_1011 image, String yarnName, String intermediaryName) {
        for (String methodName : new String[]{yarnName, intermediaryName}) {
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
     * Returns a reader for the first getter name that resolves with (int, int) parameters, without
     * checking its byte order; null if none does.
     */
    private static PixelReader pixelReader(class_1011 image) {
        for (String methodName : new String[]{
                "getColorArgb",
                intermediary('6', '1', '9', '4', '0'),
                "getPixelColor",
                "getColor",
                intermediary('4', '3', '0', '6'),
                intermediary('4', '3', '1', '5')
        }) {
            try {
                Method method = method(image.getClass(), methodName, int.class, int.class);
                method.setAccessible(true);
                return (candidateImage, x, y) -> {
                    try {
                        Object value = method.invoke(candidateImage, x, y);
                        // A non-numeric result reads as 0.
                        return value instanceof Number number ? number.intValue() : 0;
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
     * getMethod covers public methods, including inherited ones; getDeclaredMethod then finds
     * non-public methods declared on type itself, but not on its superclasses.
     */
    private static Method method(Class<?> type, String name, Class<?>... params) throws NoSuchMethodException {
        try {
            return type.getMethod(name, params);
        } catch (NoSuchMethodException ignored) {
            return type.getDeclaredMethod(name, params);
        }
    }

    /**
     * Swaps bytes 0 and 2 and keeps alpha and green, so 0x11223344 becomes 0x11443322; applying it
     * twice restores the input.
     */
    private static int argbToAbgr(int argb) {
        return (argb & 0xFF00FF00)
                | ((argb >>> 16) & 0xFF)
                | ((argb << 16) & 0x00FF0000);
    }

    private static String intermediary(char... id) {
        return "method_" + new String(id);
    }

    /**
     * Pairs the version of the minecraft mod container, or "unknown" if none is found, with the
     * image's runtime class name.
     */
    private static String runtimeKey(class_1011 image) {
        String minecraftVersion = FabricLoader.getInstance()
                .getModContainer("minecraft")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
        return minecraftVersion + ":" + image.getClass().getName();
    }

    /**
     * Ignores null and swallows runtime exceptions, so cleanup in failure paths cannot raise a
     * second error.
     */
    public static void close(class_1011 image) {
        if (image == null) {
            return;
        }
        try {
            image.close();
        } catch (RuntimeException ignored) {
        }
    }
}
