package com.zenvevio.cape;
import com.zenvevio.config.CapeConfig;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import org.slf4j.Logger;
import org.w3c.dom.Node;

public final class CapeTextureManager {
    private final Logger logger;
    private final CapeConfig config;
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, (byte) 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};
    private static final byte[] JPEG_SIGNATURE = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF};
    private static final byte[] GIF87_SIGNATURE = {'G', 'I', 'F', '8', '7', 'a'};
    private static final byte[] GIF89_SIGNATURE = {'G', 'I', 'F', '8', '9', 'a'};

    private record AnimatedCapeFrame(
            BufferedImage capeTexture,
            BufferedImage elytraTexture,
            long delayMillis) { }

    private record ImportedLocalImage(
            BufferedImage image,
            List<AnimatedCapeFrame> frames,
            boolean animated) {
        /**
         * Releases the still image and both textures of every frame. The record must not be used
         * after this call.
         */
        private void close() {
            image.flush();
            // Still imports use an empty frame list, so only the image is flushed.
            frames.forEach(frame -> {
                frame.capeTexture().flush();
                frame.elytraTexture().flush();
            });
        }
    }

    // Redimensiona a arte do elytra usando as opcoes de transformacao recebidas.
    private static BufferedImage resizeElytraArt(BufferedImage source, int width, int height, ElytraTextureOptions options) {
        BufferedImage output = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = output.createGraphics();
        try {
            applyScalingHints(graphics, options.useNearestNeighbor());
            // Cover fit uses the larger ratio, so the art fills the target and overflows it.
            // Contain fit uses the smaller ratio, so all of it fits. For example, a 100x50 source
            // into 64x64 gives 1.28 for cover and 0.64 for contain.
            double baseScale = options.useCoverFit()
                    ? Math.max((double) width / source.getWidth(), (double) height / source.getHeight())
                    : Math.min((double) width / source.getWidth(), (double) height / source.getHeight());
            // Zoom multiplies the fit scale. The 0.01 floor keeps zero or negative zoom from
            // producing an empty or mirrored draw.
            double scale = Math.max(0.01d, baseScale * options.zoom());
            int scaledWidth = Math.max(1, (int) Math.round(source.getWidth() * scale));
            int scaledHeight = Math.max(1, (int) Math.round(source.getHeight() * scale));
            // With cropCenter, the offset may be negative, so an oversized image is centered and
            // cropped on both sides. Without it, the image is pinned to the top-left edge and
            // overflows only to the right and bottom.
            int x = options.cropCenter() ? (width - scaledWidth) / 2 : Math.max(0, (width - scaledWidth) / 2);
            int y = options.cropCenter() ? (height - scaledHeight) / 2 : Math.max(0, (height - scaledHeight) / 2);
            graphics.drawImage(source, x, y, scaledWidth, scaledHeight, null);
        } finally {
            graphics.dispose();
        }
        return output;
    }

    // Desenha uma imagem escalonada no alvo usando o modo nearest ou bicubico.
    private static void drawImageScaled(BufferedImage target, BufferedImage source, int x, int y, int width, int height, boolean nearestNeighbor) {
        Graphics2D graphics = target.createGraphics();
        try {
            applyScalingHints(graphics, nearestNeighbor);
            graphics.drawImage(source, x, y, width, height, null);
        } finally {
            graphics.dispose();
        }
    }

    // Aplica hints de interpolacao compartilhados entre transformacoes de imagem.
    private static void applyScalingHints(Graphics2D graphics, boolean nearestNeighbor) {
        graphics.setRenderingHint(
            RenderingHints.KEY_INTERPOLATION,
            nearestNeighbor ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR : RenderingHints.VALUE_INTERPOLATION_BICUBIC
        );
        graphics.setRenderingHint(
            RenderingHints.KEY_RENDERING,
            nearestNeighbor ? RenderingHints.VALUE_RENDER_SPEED : RenderingHints.VALUE_RENDER_QUALITY
        );
        graphics.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING,
            nearestNeighbor ? RenderingHints.VALUE_ANTIALIAS_OFF : RenderingHints.VALUE_ANTIALIAS_ON
        );
        graphics.setRenderingHint(
            RenderingHints.KEY_ALPHA_INTERPOLATION,
            nearestNeighbor ? RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED : RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY
        );
    }

    // Espelha a imagem no sentido horizontal.
    private static BufferedImage mirrorHorizontal(BufferedImage source) {
        BufferedImage mirrored = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = mirrored.createGraphics();
        try {
            // A negative width with the x origin at the right edge draws the source flipped left
            // to right.
            graphics.drawImage(source, source.getWidth(), 0, -source.getWidth(), source.getHeight(), null);
        } finally {
            graphics.dispose();
        }
        return mirrored;
    }

    // Detecta arte em retrato cuja altura e aproximadamente o dobro da largura.
    private static boolean isPortraitArt(BufferedImage source) {
        if (source == null || source.getWidth() <= 0 || source.getHeight() <= 0) {
            return false;
        }
        double expectedHeight = source.getWidth() * 2.0d;
        // The tolerance is the larger of 2 px or 1% of the expected height. For a width of 64,
        // heights 126 through 130 pass.
        return Math.abs(source.getHeight() - expectedHeight) <= Math.max(2.0d, expectedHeight * 0.01d);
    }

    // Confere se uma textura quadrada quase nao tem pixels opacos fora da area usada pelo layout vanilla.
    private static boolean isSquareVanillaTexture(BufferedImage source) {
        if (source == null || source.getWidth() != source.getHeight() || source.getWidth() < 64) return false;
        // The layout is scaled in multiples of 64. For a 128 texture, scale is 2, so the used area
        // is 92x72 and everything to the right or below it is sampled.
        int scale = Math.max(1, source.getWidth() / 64);
        int usedRight = Math.min(source.getWidth(), 46 * scale);
        int usedBottom = Math.min(source.getHeight(), 36 * scale);
        int sampled = 0;
        int opaqueOutside = 0;
        // Sampling stride keeps the scan near 128 samples per row. For example, a 1024 texture is
        // checked every 8 pixels.
        int step = Math.max(1, source.getWidth() / 128);
        for (int y = 0; y < source.getHeight(); y += step) {
            for (int x = 0; x < source.getWidth(); x += step) {
                if (x < usedRight && y < usedBottom) continue;
                sampled++;
                // Only pixels with alpha above 8 count as opaque, so near-transparent noise is
                // ignored.
                if (((source.getRGB(x, y) >>> 24) & 0xFF) > 8) opaqueOutside++;
            }
        }
        // The texture passes when at most 8% of the sampled outside pixels are opaque. With
        // nothing sampled, it passes.
        return sampled == 0 || (opaqueOutside / (double) sampled) <= 0.08d;
    }

    private static boolean isVanillaCapeTexture(BufferedImage source) {
        return isSquareVanillaTexture(source);
    }

    // Copia um BufferedImage arbitrario para ARGB.
    private static BufferedImage copyArgb(BufferedImage source) {
        BufferedImage copy = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = copy.createGraphics();
        try {
            graphics.drawImage(source, 0, 0, null);
        } finally {
            graphics.dispose();
        }
        return copy;
    }

    private static boolean isAcceptedDimensions(int width, int height) {
        if (width <= 0 || height <= 0
                || width > 8192
                || height > 8192
                || (long) width * (long) height > 67_108_864L) {
            return false;
        }
        // Square and exact 2:1 or 1:2 shapes are accepted directly. Other shapes must fall within
        // a 1:5 to 5:1 ratio.
        if (width == height || width == height * 2 || height == width * 2) {
            return true;
        }
        double ratio = width / (double) height;
        return ratio >= 0.20d && ratio <= 5.00d;
    }

    private boolean isAcceptedImportDimensions(int width, int height) {
        return width > 0
                && height > 0
                && width <= config.maxImportWidth()
                && height <= config.maxImportHeight()
                && (long) width * (long) height <= config.maxImportPixels()
                && isAcceptedDimensions(width, height);
    }

    private boolean isAcceptedGifDimensions(int width, int height) {
        return width > 0
                && height > 0
                && width <= config.maxImportWidth()
                && height <= config.maxImportHeight()
                && (long) width * (long) height <= config.animatedGifMaxPixels()
                && isAcceptedDimensions(width, height);
    }

    // Valida o tamanho do arquivo cru antes de permitir que o ImageIO leia o stream.
    private static BufferedImage readValidatedPng(Path path, long maxBytes) throws IOException {
        long size = Files.size(path);
        // The file size is checked before reading the whole file into memory. A file no longer
        // than the signature is rejected.
        if (size <= PNG_SIGNATURE.length || size > maxBytes) {
            throw new IOException("PNG fora do limite permitido: " + size + " bytes");
        }

        byte[] bytes = Files.readAllBytes(path);
        return readValidatedPng(bytes, maxBytes);
    }

    // Aceita GIF, PNG, JPEG ou arquivo com extensao suportada, respeitando o limite de bytes do import.
    private ImportedLocalImage readValidatedLocalImportImage(Path path, long maxBytes) throws IOException {
        long size = Files.size(path);
        // The byte limit is the smaller of the caller's limit and the configured import limit.
        long effectiveMaxBytes = Math.min(maxBytes, config.maxImportFileBytes());
        if (size <= JPEG_SIGNATURE.length || size > effectiveMaxBytes) {
            throw new IOException("Imagem fora do limite permitido: " + size + " bytes");
        }

        byte[] bytes = Files.readAllBytes(path);
        // GIF is detected by signature first and always goes through the frame-by-frame path,
        // whatever the file extension.
        if (hasSignature(bytes, GIF87_SIGNATURE) || hasSignature(bytes, GIF89_SIGNATURE)) {
            return readValidatedGifImage(bytes);
        }
        // A known extension alone lets bytes without a PNG or JPEG signature reach ImageIO.
        // ImageIO then chooses the reader from the content.
        if (!hasSignature(bytes, PNG_SIGNATURE) && !hasSignature(bytes, JPEG_SIGNATURE) && !hasSupportedImageExtension(path)) {
            throw new IOException("Formato de imagem nao suportado.");
        }
        return new ImportedLocalImage(readValidatedImportImage(bytes), List.of(), false);
    }

    private ImportedLocalImage readValidatedCloudImportImage(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length <= PNG_SIGNATURE.length || bytes.length > config.cloudMaxCapeSizeBytes()) {
            throw new IOException("Imagem fora do limite permitido.");
        }
        if (hasSignature(bytes, GIF87_SIGNATURE) || hasSignature(bytes, GIF89_SIGNATURE)) {
            return readValidatedGifImage(bytes);
        }
        // Non-GIF cloud data must carry a PNG signature, unlike local and original imports.
        return new ImportedLocalImage(readValidatedPng(bytes, config.cloudMaxCapeSizeBytes()), List.of(), false);
    }

    private ImportedLocalImage readValidatedCloudOriginalImportImage(byte[] bytes, String fileName) throws IOException {
        if (bytes == null || bytes.length <= JPEG_SIGNATURE.length || bytes.length > config.maxImportFileBytes()) {
            throw new IOException("Original fora do limite permitido.");
        }
        if (hasSignature(bytes, GIF87_SIGNATURE) || hasSignature(bytes, GIF89_SIGNATURE)) {
            return readValidatedGifImage(bytes);
        }
        if (!hasSignature(bytes, PNG_SIGNATURE) && !hasSignature(bytes, JPEG_SIGNATURE) && !isWebp(bytes) && !hasSupportedImageFileName(fileName)) {
            throw new IOException("Formato de original nao suportado.");
        }
        return new ImportedLocalImage(readValidatedImportImage(bytes), List.of(), false);
    }

    private static boolean hasSupportedImageExtension(Path path) {
        if (path == null || path.getFileName() == null) {
            return false;
        }
        return hasSupportedImageFileName(path.getFileName().toString());
    }

    private static boolean hasSupportedImageFileName(String value) {
        // Matching is case-insensitive, so ".PNG" is accepted. A null name matches nothing.
        String fileName = value == null ? "" : value.toLowerCase(Locale.ROOT);
        return fileName.endsWith(".png")
                || fileName.endsWith(".jpg")
                || fileName.endsWith(".jpeg")
                || fileName.endsWith(".gif")
                || fileName.endsWith(".webp")
                || fileName.endsWith(".bmp")
                || fileName.endsWith(".tif")
                || fileName.endsWith(".tiff")
                || fileName.endsWith(".apng")
                || fileName.endsWith(".avif");
    }

    // Variante para PNG ja em memoria, com limite padrao de 10 MiB.
    private static BufferedImage readValidatedPng(byte[] pngBytes) throws IOException {
        // The fixed default limit is 10 MiB, which is 10,485,760 bytes.
        return readValidatedPng(pngBytes, 10L * 1024L * 1024L);
    }

    private static BufferedImage readValidatedPng(byte[] pngBytes, long maxBytes) throws IOException {
        if (pngBytes == null || pngBytes.length <= PNG_SIGNATURE.length || pngBytes.length > maxBytes) {
            throw new IOException("PNG fora do limite permitido");
        }
        if (!hasSignature(pngBytes, PNG_SIGNATURE)) {
            throw new IOException("Arquivo nao possui assinatura PNG valida");
        }
        return readValidatedImage(pngBytes);
    }

    // Faz a leitura real da imagem, confere dimensoes declaradas e devolve uma copia ARGB.
    private static BufferedImage readValidatedImage(byte[] bytes) throws IOException {
        // The reader is chosen from the byte content, not from a file name.
        try (ImageInputStream stream = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            if (stream == null) {
                throw new IOException("Nao foi possivel abrir a imagem");
            }

            Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
            if (!readers.hasNext()) {
                throw new IOException("Imagem sem leitor disponivel");
            }

            ImageReader reader = readers.next();
            try {
                // setInput runs with seekForwardOnly and ignoreMetadata set, so only the first
                // image is read.
                reader.setInput(stream, true, true);
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                // Header dimensions are checked before read(0), so an oversized image is never
                // fully decoded.
                if (!isAcceptedDimensions(width, height)) {
                    throw new IOException("Resolucao de imagem rejeitada: " + width + "x" + height);
                }

                BufferedImage image = reader.read(0);
                if (image == null) {
                    throw new IOException("Imagem vazia");
                }
                // The result is always TYPE_INT_ARGB, whatever type the decoder returned.
                return copyArgb(image);
            } finally {
                reader.dispose();
            }
        }
    }

    // Le a primeira imagem do arquivo usando os limites de import configurados.
    private BufferedImage readValidatedImportImage(byte[] bytes) throws IOException {
        try (ImageInputStream stream = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            if (stream == null) {
                throw new IOException("Nao foi possivel abrir a imagem");
            }

            Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
            if (!readers.hasNext()) {
                throw new IOException("Formato de imagem sem leitor disponivel");
            }

            ImageReader reader = readers.next();
            try {
                reader.setInput(stream, true, true);
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                if (!isAcceptedImportDimensions(width, height)) {
                    throw new IOException("Resolucao de imagem rejeitada: " + width + "x" + height + " pixels");
                }

                BufferedImage image = reader.read(0);
                if (image == null) {
                    throw new IOException("Imagem vazia");
                }
                BufferedImage copy = copyArgb(image);
                // The decoded image is released once the ARGB copy exists. Only the copy leaves
                // this method.
                image.flush();
                return copy;
            } finally {
                reader.dispose();
            }
        }
    }

    // Le GIFs por frame para animar capa/elytra sem depender apenas do primeiro frame.
    private ImportedLocalImage readValidatedGifImage(byte[] bytes) throws IOException {
        if (!config.animatedGifEnabled()) {
            throw new IOException("GIF animado desativado na configuracao");
        }
        try (ImageInputStream stream = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            if (stream == null) {
                throw new IOException("Nao foi possivel abrir o GIF");
            }

            Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
            if (!readers.hasNext()) {
                throw new IOException("GIF sem leitor disponivel");
            }

            ImageReader reader = readers.next();
            try {
                // seekForwardOnly is false so the reader can still reach metadata and earlier
                // indices. gifLogicalSize and gifFrameDelayMillis query the same reader by index.
                reader.setInput(stream, false, true);
                List<AnimatedCapeFrame> frames = new ArrayList<>();
                BufferedImage firstFrame = null;
                // The logical screen size comes from the stream metadata and is the size of the
                // shared canvas. Frames are composited onto it at their own offsets.
                int[] logicalSize = gifLogicalSize(reader);
                // The canvas is checked before it is allocated, so an oversized logical screen is
                // rejected without creating a huge ARGB buffer.
                if (!isAcceptedGifDimensions(logicalSize[0], logicalSize[1])) {
                    throw new IOException("Resolucao de GIF rejeitada: " + logicalSize[0] + "x" + logicalSize[1] + " pixels");
                }
                BufferedImage canvas = new BufferedImage(logicalSize[0], logicalSize[1], BufferedImage.TYPE_INT_ARGB);
                int maxFrames = Math.max(1, config.animatedGifMaxFrames());
                // The loop stops at the first index the reader reports as past the end, so
                // maxFrames is only a ceiling. At least one read is always attempted, even when
                // the configured frame count is zero or negative.
                for (int i = 0; i < maxFrames; i++) {
                    GifFrameMetadata frameMetadata;
                    BufferedImage frame;
                    try {
                        frameMetadata = gifFrameMetadata(reader, i);
                        int declaredWidth = reader.getWidth(i);
                        int declaredHeight = reader.getHeight(i);
                        // The declared size is checked before reader.read, so an oversized frame
                        // is refused without being decoded.
                        if (!isAcceptedGifDimensions(declaredWidth, declaredHeight)) {
                            throw new IOException("Frame de GIF rejeitado: " + declaredWidth + "x" + declaredHeight + " pixels");
                        }
                        frame = reader.read(i);
                    } catch (IndexOutOfBoundsException ignored) {
                        break;
                    } catch (Throwable throwable) {
                        logger.warn("[ZenveVio Capes] GIF frame skipped.", throwable);
                        continue;
                    }
                    if (frame == null) {
                        continue;
                    }
                    // This repeats the check on the decoded frame, whose real size may differ from
                    // the declared one.
                    if (!isAcceptedGifDimensions(frame.getWidth(), frame.getHeight())
                            || !isAcceptedGifDimensions(canvas.getWidth(), canvas.getHeight())) {
                        frame.flush();
                        continue;
                    }
                    try {
                        // The canvas must be snapshotted before drawing whenever the frame's
                        // disposal is restoreToPrevious. Disposal then rolls the canvas back to
                        // exactly this state.
                        BufferedImage previousCanvas = frameMetadata.restoreToPrevious() ? copyArgb(canvas) : null;
                        drawGifFrame(canvas, frame, frameMetadata);
                        // The composed frame is copied before disposal runs. Disposal may clear or
                        // restore the canvas, and the visible frame must include this frame's
                        // pixels.
                        BufferedImage composedFrame = copyArgb(canvas);
                        // Disposal prepares the canvas for the next frame. It must run after the
                        // copy and before the next iteration draws.
                        disposeGifFrame(canvas, frameMetadata, previousCanvas);
                        if (previousCanvas != null) {
                            previousCanvas.flush();
                        }
                        frame.flush();

                        BufferedImage art = normalizeConfiguredArtImportCover(composedFrame);
                        composedFrame.flush();
                        if (art == null) {
                            continue;
                        }
                        // firstFrame keeps an independent copy because art is flushed at the end
                        // of each iteration.
                        if (firstFrame == null) {
                            firstFrame = copyArgb(art);
                        }
                        int animatedTextureSize = animatedCapeTextureSize();
                        frames.add(new AnimatedCapeFrame(
                                renderCapeTextureForArt(art, animatedTextureSize),
                                generateConfiguredElytraTextureFromCape(art, animatedTextureSize),
                            gifFrameDelayMillis(reader, i)));
                        art.flush();
                    } catch (Throwable throwable) {
                        logger.warn("[ZenveVio Capes] GIF frame skipped.", throwable);
                    }
                }

                if (firstFrame == null) {
                    throw new IOException("GIF sem frame valido");
                }
                logger.info("[ZenveVio Capes] Animated GIF loaded: frames={}, fpsLimit={}.", frames.size(), config.animatedGifMaxFps());
                // A single valid frame is treated as a still image: the frame list is empty and
                // animated is false. In that case, only firstFrame carries the picture.
                return new ImportedLocalImage(firstFrame, frames.size() > 1 ? frames : List.of(), frames.size() > 1);
            } finally {
                reader.dispose();
            }
        }
    }

    private long gifFrameDelayMillis(ImageReader reader, int frameIndex) {
        // The floor is the largest of 33 ms, the configured minimum delay and one frame period at
        // the fps limit. For example, with maxFps 20 and minimum delay 10, the floor is max(33,
        // max(10, 50)) = 50 ms.
        long minDelay = Math.max(
                33L,
                Math.max(config.animatedGifMinFrameDelayMillis(), 1000L / Math.max(1, config.animatedGifMaxFps())));
        try {
            IIOMetadata metadata = reader.getImageMetadata(frameIndex);
            Node root = metadata.getAsTree("javax_imageio_gif_image_1.0");
            Node graphicControl = findNode(root, "GraphicControlExtension");
            if (graphicControl == null || graphicControl.getAttributes() == null) {
                return minDelay;
            }
            Node delay = graphicControl.getAttributes().getNamedItem("delayTime");
            if (delay == null) {
                return minDelay;
            }
            // The GIF delayTime is in hundredths of a second, so 7 becomes 70 ms. The result is
            // then clamped between the floor and 1000 ms.
            long millis = Long.parseLong(delay.getNodeValue()) * 10L;
            return Math.max(minDelay, Math.min(1000L, millis));
        } catch (IOException | RuntimeException ignored) {
            return minDelay;
        }
    }

    private int[] gifLogicalSize(ImageReader reader) throws IOException {
        try {
            IIOMetadata metadata = reader.getStreamMetadata();
            if (metadata != null) {
                Node root = metadata.getAsTree("javax_imageio_gif_stream_1.0");
                Node descriptor = findNode(root, "LogicalScreenDescriptor");
                int width = attributeInt(descriptor, "logicalScreenWidth", reader.getWidth(0));
                int height = attributeInt(descriptor, "logicalScreenHeight", reader.getHeight(0));
                if (isAcceptedGifDimensions(width, height)) {
                    return new int[]{width, height};
                }
            }
        } catch (RuntimeException ignored) {
        }
        // This fallback is used when stream metadata is absent, unreadable or outside the GIF
        // limits. It uses the first frame's size instead.
        return new int[]{reader.getWidth(0), reader.getHeight(0)};
    }

    private GifFrameMetadata gifFrameMetadata(ImageReader reader, int frameIndex) throws IOException {
        IIOMetadata metadata = reader.getImageMetadata(frameIndex);
        Node root = metadata.getAsTree("javax_imageio_gif_image_1.0");
        Node descriptor = findNode(root, "ImageDescriptor");
        Node graphicControl = findNode(root, "GraphicControlExtension");
        int x = attributeInt(descriptor, "imageLeftPosition", 0);
        int y = attributeInt(descriptor, "imageTopPosition", 0);
        int width = attributeInt(descriptor, "imageWidth", reader.getWidth(frameIndex));
        int height = attributeInt(descriptor, "imageHeight", reader.getHeight(frameIndex));
        // A missing GraphicControlExtension gives the disposal value "none", which triggers
        // neither restore branch. The frame then simply stays on the canvas.
        String disposal = attributeString(graphicControl, "disposalMethod", "none").trim();
        return new GifFrameMetadata(x, y, width, height, disposal);
    }

    private static void drawGifFrame(BufferedImage canvas, BufferedImage frame, GifFrameMetadata metadata) {
        Graphics2D graphics = canvas.createGraphics();
        try {
            graphics.setComposite(AlphaComposite.SrcOver);
            // Negative offsets are clamped to zero, so a frame is never drawn partly off the top
            // or left edge.
            int targetX = Math.max(0, metadata.x());
            int targetY = Math.max(0, metadata.y());
            graphics.drawImage(frame, targetX, targetY, null);
        } finally {
            graphics.dispose();
        }
    }

    private static void disposeGifFrame(BufferedImage canvas, GifFrameMetadata metadata, BufferedImage previousCanvas) {
        // restoreToPrevious with no snapshot does nothing. It does not fall through to the
        // background-clear branch.
        if (metadata.restoreToPrevious() && previousCanvas != null) {
            Graphics2D graphics = canvas.createGraphics();
            try {
                graphics.setComposite(AlphaComposite.Src);
                graphics.drawImage(previousCanvas, 0, 0, null);
            } finally {
                graphics.dispose();
            }
        } else if (metadata.restoreToBackground()) {
            clearGifRect(canvas, metadata.x(), metadata.y(), metadata.width(), metadata.height());
        }
    }

    private static void clearGifRect(BufferedImage image, int x, int y, int width, int height) {
        Graphics2D graphics = image.createGraphics();
        try {
            // The Clear composite makes the area fully transparent rather than painting a
            // background color.
            graphics.setComposite(AlphaComposite.Clear);
            // Negative sizes become zero, so an inverted rectangle clears nothing.
            graphics.fillRect(Math.max(0, x), Math.max(0, y), Math.max(0, width), Math.max(0, height));
        } finally {
            graphics.dispose();
        }
    }

    private record GifFrameMetadata(int x, int y, int width, int height, String disposalMethod) {
        private boolean restoreToBackground() {
            return "restoreToBackgroundColor".equals(disposalMethod);
        }

        private boolean restoreToPrevious() {
            return "restoreToPrevious".equals(disposalMethod);
        }
    }
}
