package com.zenvevio.cape;
import com.zenvevio.config.CapeConfig;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.lwjgl.util.tinyfd.TinyFileDialogs;
import org.slf4j.Logger;

public final class CapeTextureManager {
    /**
     * Signatures for the two GIF header variants; compared byte-for-byte with the start of a
     * payload so a GIF is recognised even when the file name lacks a .gif extension.
     */
    private static final byte[] GIF87_SIGNATURE = new byte[]{0x47, 0x49, 0x46, 0x38, 0x37, 0x61};
    private static final byte[] GIF89_SIGNATURE = new byte[]{0x47, 0x49, 0x46, 0x38, 0x39, 0x61};
    private final Logger logger;
    private final CapeConfig config;
    private final CapeData capeData = new CapeData();
    private final Path importFile;
    private UUID localUuid;
    private boolean localVisible;
    private volatile String currentAssetSource = "editor";
    /**
     * Describes the art currently applied; replaced as a whole object on each import so a reader
     * on another thread never sees fields from two different imports.
     */
    private volatile CapeInfo currentCapeInfo = new CapeInfo("PNG", 128, 64, 0L, false, 0, 0, "Padrão");

    // Placement and disposal method of a single GIF frame on the logical canvas.
    private record GifFrameMetadata(int x,
                                    int y,
                                    int width,
                                    int height,
                                    String disposalMethod) {
        /**
         * Disposal method names are compared as the exact strings the JDK GIF reader puts in its
         * frame metadata; any other value leaves the canvas as drawn.
         */
        private boolean restoreToBackground() {
            return "restoreToBackgroundColor".equals(disposalMethod);
        }

        private boolean restoreToPrevious() {
            return "restoreToPrevious".equals(disposalMethod);
        }
    }

    private record ImportResult(boolean imported, String message) {
    }

    public record CapeInfo(String type,
                           int width,
                           int height,
                           long bytes,
                           boolean animated,
                           int frameCount,
                           int animationFps,
                           String quality) {
    }

    private record PreparedImport(Path source,
                                  BufferedImage art,
                                  List<AnimatedCapeFrame> frames,
                                  boolean animated,
                                  String message,
                                  String imageType,
                                  int sourceWidth,
                                  int sourceHeight,
                                  long sourceBytes,
                                  int frameCount,
                                  int animationFps,
                                  String quality) {
    }

    private record ImportedLocalImage(BufferedImage image,
                                      List<AnimatedCapeFrame> frames,
                                      boolean animated) {
        /**
         * Releases the still image and both textures of every frame; callers use it only on
         * failure paths, because on success the frames are handed on to the animated cape.
         */
        private void close() {
            image.flush();
            for (AnimatedCapeFrame frame : frames) {
                frame.capeTexture().flush();
                frame.elytraTexture().flush();
            }
        }
    }

    private Optional<Path> openFileDialog(boolean capeTextureMode) {
        try {
            Files.createDirectories(importFile.getParent());
        } catch (IOException exception) {
            logger.warn("[ZenveVio Capes] Nao foi possivel preparar a pasta de importacao da capa.", exception);
        }

        String selectedPath = TinyFileDialogs.tinyfd_openFileDialog(
                tr(capeTextureMode ? "dialog.adaptivecapes.import_cape" : "dialog.adaptivecapes.import_image"),
                importFile.getParent().toString(),
                null,
                tr("dialog.adaptivecapes.image_filter"),
                false
        );
        // A cancelled dialog yields null and a blank path is treated the same way, so an empty
        // Optional means "nothing chosen" rather than an error.
        return selectedPath == null || selectedPath.isBlank() ? Optional.empty() : Optional.of(Path.of(selectedPath));
    }

    public boolean importFromPath(Path path, Minecraft client) {
        return importPrepared(path, client, false, true).imported();
    }

    public boolean importCapeTextureFromPath(Path path, Minecraft client) {
        return importPrepared(path, client, true, true).imported();
    }

    public String importCloudCapeAsLocal(String username,
                                         String hash,
                                         boolean visible,
                                         String capeBase64,
                                         Minecraft client) {
        if (!visible) {
            return tr("message.adaptivecapes.player_has_no_public_cape");
        }
        // The hash is checked for shape before the payload is decoded, so a malformed hash is
        // rejected without spending work on the base64 and image decoding.
        if (!isSha256Hash(hash)) {
            return tr("message.adaptivecapes.public_cape_invalid");
        }

        try {
            byte[] bytes = decodeCloudPayload(capeBase64, config.cloudMaxCapeSizeBytes());
            // The decoded bytes must hash to the advertised value; a mismatch is reported as an
            // invalid cape, the same as a malformed hash, and nothing local is changed.
            if (!sha256Hex(bytes).equalsIgnoreCase(hash)) {
                return tr("message.adaptivecapes.public_cape_invalid");
            }
            ImportedLocalImage importedImage = readValidatedCloudImportImage(bytes);
            BufferedImage source = importedImage.image();
            // Portrait art is kept at high resolution, while anything else is treated as a cape
            // texture layout and normalised as such.
            BufferedImage art = isPortraitArt(source)
                    ? normalizeConfiguredHighResolutionArt(source)
                    : normalizeImportedCape(source);
            // Frames decoded for an image whose normalisation failed are released here, since they
            // will not be handed to the animated cape.
            if (art == null) {
                importedImage.close();
                return tr("message.adaptivecapes.public_cape_invalid");
            }

            // The player must be bound before persisting, because localUuid is written into the
            // stored assets below.
            ensureLocalPlayerBoundForEdit(client);
            currentAssetSource = "copied";
            // Local original assets are cleared because a cloud cape carries no original file; the
            // branch that imports a cloud original persists one instead.
            clearLocalOriginalAssets();
            loadPortraitPreviewIntoCapeData(art);
            replaceHighResolutionArt(art);
            setAnimatedCapeFrames(importedImage.frames());
            // The raw downloaded bytes are kept, so an animated cape can be restored later without
            // downloading it again.
            persistAnimatedGifBytes(bytes, importedImage.animated());
            currentCapeInfo = new CapeInfo(
                    importedImage.animated() ? "GIF" : "PNG",
                    source.getWidth(),
                    source.getHeight(),
                    bytes.length,
                    importedImage.animated(),
                    importedImage.frames().size(),
                    averageAnimatedFps(importedImage.frames()),
                    qualityLabel(source)
            );

            // Importing always makes the cape visible, in the config and in the local state, so
            // the new art is shown at once.
            config.setCapeVisible(true);
            localVisible = true;
            markDirty(client);
            persistRenderAsset(
                    currentCapeArt(),
                    currentAssetSource,
                    currentCapeInfo,
                    localUuid,
                    playerNameOf(client)
            );
            updateTextureNow(client);
            return Component.translatable("message.adaptivecapes.public_cape_applied", safeUsername(username)).getString();
        } catch (IOException | IllegalArgumentException exception) {
            logger.warn("[ZenveVio Capes] Não foi possível aplicar capa pública de {}.", safeUsername(username), exception);
            return tr("message.adaptivecapes.public_cape_process_retry");
        }
    }

    public String importCloudOriginalAsLocal(String username,
                                             byte[] originalBytes,
                                             String originalFileName,
                                             Minecraft client) {
        // An empty payload is rejected up front; the catch block below reads originalBytes.length,
        // which relies on this null check.
        if (originalBytes == null || originalBytes.length == 0) {
            logger.warn("[ZenveVio Capes] Original publico de {} vazio: fileName={}.", safeUsername(username), originalFileName);
            return tr("message.adaptivecapes.public_cape_invalid");
        }

        try {
            logger.info(
                    "[ZenveVio Capes] Importando original publico de {}: bytes={}, fileName={}, formatoDetectado={}.",
                    safeUsername(username),
                    originalBytes.length,
                    originalFileName,
                    detectedImageFormat(originalBytes, originalFileName)
            );
            ImportedLocalImage importedImage = readValidatedCloudOriginalImportImage(originalBytes, originalFileName);
            BufferedImage source = importedImage.image();
            BufferedImage art = isPortraitArt(source)
                    ? normalizeConfiguredHighResolutionArt(source)
                    : normalizeImportedCape(source);
            if (art == null) {
                importedImage.close();
                logger.warn(
                        "[ZenveVio Capes] Original publico de {} falhou: normalizacao retornou nula. bytes={}, fileName={}, formatoDetectado={}.",
                        safeUsername(username),
                        originalBytes.length,
                        originalFileName,
                        detectedImageFormat(originalBytes, originalFileName)
                );
                return tr("message.adaptivecapes.public_cape_invalid");
            }

            ensureLocalPlayerBoundForEdit(client);
            currentAssetSource = "copied";
            // GIF data wins over the file name, so an animated original is stored as gif whatever
            // extension it came with; a still image falls back to png when the name gives no type.
            String imageType = importedImage.animated()
                    ? "gif"
                    : imageTypeFromFileName(originalFileName, "png");
            // Unlike the cape path, the original bytes are persisted before the preview is built,
            // which keeps the copied original as the source of this import.
            persistOriginalAsset(
                    originalBytes,
                    imageType,
                    "copied",
                    source.getWidth(),
                    source.getHeight(),
                    originalBytes.length,
                    localUuid,
                    playerNameOf(client)
            );
            loadPortraitPreviewIntoCapeData(art);
            replaceHighResolutionArt(art);
            setAnimatedCapeFrames(importedImage.frames());
            persistAnimatedGifBytes(originalBytes, importedImage.animated());
            currentCapeInfo = new CapeInfo(
                    importedImage.animated() ? "GIF" : imageType.toUpperCase(Locale.ROOT),
                    source.getWidth(),
                    source.getHeight(),
                    originalBytes.length,
                    importedImage.animated(),
                    importedImage.frames().size(),
                    averageAnimatedFps(importedImage.frames()),
                    qualityLabel(source)
            );

            config.setCapeVisible(true);
            localVisible = true;
            markDirty(client);
            persistRenderAsset(
                    currentCapeArt(),
                    currentAssetSource,
                    currentCapeInfo,
                    localUuid,
                    playerNameOf(client)
            );
            updateTextureNow(client);
            return Component.translatable("message.adaptivecapes.public_cape_original_applied", safeUsername(username)).getString();
        } catch (IOException | IllegalArgumentException exception) {
            logger.warn(
                    "[ZenveVio Capes] Original publico de {} indisponivel ou invalido: bytes={}, fileName={}, formatoDetectado={}, motivo={}.",
                    safeUsername(username),
                    originalBytes.length,
                    originalFileName,
                    detectedImageFormat(originalBytes, originalFileName),
                    exception.getMessage(),
                    exception
            );
            return tr("message.adaptivecapes.public_cape_invalid");
        }
    }

    public BufferedImage decodeCloudRenderPreview(byte[] renderPngBytes) {
        if (renderPngBytes == null || renderPngBytes.length == 0) {
            return null;
        }

        BufferedImage decoded = null;
        try {
            // The render must be a PNG within the cloud size limit; a decoded image that cannot be
            // turned into portrait art is still returned as a plain ARGB copy.
            decoded = readValidatedPng(renderPngBytes, config.cloudMaxCapeSizeBytes());
            BufferedImage art = toPortraitArt(decoded);
            return art != null ? art : copyArgb(decoded);
        } catch (IOException exception) {
            logger.warn("[ZenveVio Capes] Nao foi possivel gerar previa do render copiado.", exception);
            return null;
        } finally {
            // Only the intermediate decode is flushed; the returned art or copy is a separate
            // image owned by the caller.
            if (decoded != null) {
                decoded.flush();
            }
        }
    }

    public BufferedImage decodeCloudOriginalPreview(byte[] originalBytes, String originalFileName) {
        if (originalBytes == null || originalBytes.length == 0) {
            return null;
        }

        ImportedLocalImage importedImage = null;
        try {
            importedImage = readValidatedCloudOriginalImportImage(originalBytes, originalFileName);
            // The preview is copied so it stays valid after the finally block closes importedImage
            // and flushes its source image.
            BufferedImage preview = copyArgb(importedImage.image());
            logger.info(
                    "[ZenveVio Capes] Previa do original copiado gerada: bytes={}, fileName={}, formatoDetectado={}, largura={}, altura={}, animated={}, frames={}.",
                    originalBytes.length,
                    originalFileName,
                    detectedImageFormat(originalBytes, originalFileName),
                    preview.getWidth(),
                    preview.getHeight(),
                    importedImage.animated(),
                    importedImage.frames().size()
            );
            return preview;
        } catch (IOException | IllegalArgumentException exception) {
            logger.warn(
                    "[ZenveVio Capes] Nao foi possivel gerar previa do original copiado: bytes={}, fileName={}, formatoDetectado={}, motivo={}.",
                    originalBytes.length,
                    originalFileName,
                    detectedImageFormat(originalBytes, originalFileName),
                    exception.getMessage()
            );
            return null;
        } finally {
            if (importedImage != null) {
                importedImage.close();
            }
        }
    }

    public record CloudPreviewFrame(BufferedImage art, long delayMillis) {
    }

    public List<CloudPreviewFrame> decodeCloudOriginalPreviewFrames(byte[] originalBytes, String originalFileName) {
        if (originalBytes == null || originalBytes.length == 0) {
            return List.of();
        }

        String fileName = originalFileName == null ? "" : originalFileName.toLowerCase(Locale.ROOT);
        // A GIF is detected by extension or by either header signature; anything else has no frame
        // preview and yields an empty list.
        boolean looksLikeGif = fileName.endsWith(".gif")
                || hasSignature(originalBytes, GIF87_SIGNATURE)
                || hasSignature(originalBytes, GIF89_SIGNATURE);
        if (!looksLikeGif) {
            return List.of();
        }

        List<CloudPreviewFrame> frames = new ArrayList<>();
        try (ImageInputStream stream = ImageIO.createImageInputStream(new ByteArrayInputStream(originalBytes))) {
            if (stream == null) {
                return List.of();
            }

            Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
            if (!readers.hasNext()) {
                return List.of();
            }

            ImageReader reader = readers.next();
            try {
                reader.setInput(stream, false, true);
                // The logical screen size fixes the canvas; every frame is composed onto it so
                // that partial frames and disposal methods show correctly.
                int[] logicalSize = gifLogicalSize(reader);
                if (!isAcceptedGifDimensions(logicalSize[0], logicalSize[1])) {
                    return List.of();
                }

                BufferedImage canvas = new BufferedImage(logicalSize[0], logicalSize[1], BufferedImage.TYPE_INT_ARGB);
                // At least one frame is always attempted, even if the configured limit is zero or
                // negative.
                int maxFrames = Math.max(1, config.animatedGifMaxFrames());
                for (int index = 0; index < maxFrames; index++) {
                    GifFrameMetadata frameMetadata;
                    BufferedImage frame;
                    try {
                        frameMetadata = gifFrameMetadata(reader, index);
                        int declaredWidth = reader.getWidth(index);
                        int declaredHeight = reader.getHeight(index);
                        if (!isAcceptedGifDimensions(declaredWidth, declaredHeight)) {
                            break;
                        }
                        frame = reader.read(index);
                    } catch (IndexOutOfBoundsException eof) {
                        break;
                    } catch (IOException | RuntimeException exception) {
                        logger.debug("[ZenveVio Capes] Frame de previa do GIF copiado ignorado.", exception);
                        // A frame that fails to read is skipped, and decoding continues with the
                        // next index up to maxFrames.
                        continue;
                    }
                    if (frame == null) {
                        continue;
                    }
                    if (!isAcceptedGifDimensions(frame.getWidth(), frame.getHeight())
                            || !isAcceptedGifDimensions(canvas.getWidth(), canvas.getHeight())) {
                        frame.flush();
                        continue;
                    }

                    try {
                        // The canvas is snapshotted before drawing only for restoreToPrevious,
                        // since only that disposal method needs the earlier state back.
                        BufferedImage previousCanvas = frameMetadata.restoreToPrevious()
                                ? copyArgb(canvas)
                                : null;
                        drawGifFrame(canvas, frame, frameMetadata);
                        // The composed result is copied before disposal, because disposal may
                        // clear or restore the canvas that later frames are drawn on.
                        BufferedImage composedFrame = copyArgb(canvas);
                        disposeGifFrame(canvas, frameMetadata, previousCanvas);
                        if (previousCanvas != null) {
                            previousCanvas.flush();
                        }
                        frame.flush();
                        BufferedImage art = normalizeConfiguredArtImportCover(composedFrame);
                        composedFrame.flush();
                        if (art != null) {
                            frames.add(new CloudPreviewFrame(art, gifFrameDelayMillis(reader, index)));
                        }
                    } catch (RuntimeException exception) {
                        logger.debug("[ZenveVio Capes] Frame de previa do GIF copiado ignorado.", exception);
                    }
                }
            } finally {
                reader.dispose();
            }
        } catch (IOException exception) {
            logger.debug("[ZenveVio Capes] Nao foi possivel decodificar frames de previa do GIF copiado.", exception);
            return List.of();
        }
        // A single frame is not treated as an animation: fewer than two frames yields an empty
        // list, so callers fall back to the still preview.
        return frames.size() > 1 ? frames : List.of();
    }

    private ImportResult importPrepared(Path path, Minecraft client, boolean capeTextureMode, boolean flushNow) {
        return importPrepared(path, client, capeTextureMode, flushNow, "");
    }

    private ImportResult importPrepared(Path path, Minecraft client, boolean capeTextureMode, boolean flushNow, String assetSource) {
        try {
            PreparedImport preparedImport = prepareImport(path, capeTextureMode);
            // flushNow is passed as both the flush and the updateTextureNow flag; when it is true
            // flush wins, and when false no texture update happens here.
            applyPreparedImport(preparedImport, client, flushNow, flushNow, assetSource);
            return new ImportResult(true, preparedImport.message());
        } catch (IOException exception) {
            String message = importFailureMessage(exception);
            logger.warn("[ZenveVio Capes] Nao foi possivel importar a imagem em {}: {}.", path, message);
            return new ImportResult(false, message);
        }
    }

    private PreparedImport prepareImport(Path path, boolean capeTextureMode) throws IOException {
        if (path == null || Files.notExists(path)) {
            throw new IOException("Arquivo nao encontrado.");
        }
        ImportedLocalImage importedImage = null;
        BufferedImage source = null;
        try {
            importedImage = readValidatedLocalImportImage(path, config.maxImportFileBytes());
            source = importedImage.image();
            // Cape texture mode and image mode differ only for non-portrait input: cape layout
            // normalisation versus cover-fitting the art.
            BufferedImage art = capeTextureMode
                    ? isPortraitArt(source)
                    ? normalizeConfiguredHighResolutionArt(source)
                    : normalizeImportedCape(source)
                    : isPortraitArt(source)
                    ? normalizeConfiguredHighResolutionArt(source)
                    : normalizeConfiguredArtImportCover(source);
            // A second high-resolution normalisation is applied to every branch's result; a null
            // here is reported as a resolution error.
            art = normalizeConfiguredHighResolutionArt(art);
            if (art == null) {
                throw new IOException("Resolucao acima do permitido.");
            }

            String message = tr(capeTextureMode ? "message.adaptivecapes.cape_texture_imported" : "message.adaptivecapes.image_imported", path.getFileName().toString());
            // Reaching the configured frame limit is taken to mean the GIF was cut down, so the
            // message switches to the optimised-GIF text.
            if (importedImage.animated() && importedImage.frames().size() >= config.animatedGifMaxFrames()) {
                message = Component.translatable("message.adaptivecapes.gif_optimized", path.getFileName().toString()).getString();
            }
            return new PreparedImport(
                    path,
                    art,
                    importedImage.frames(),
                    importedImage.animated(),
                    message,
                    imageType(path, importedImage.animated()),
                    source.getWidth(),
                    source.getHeight(),
                    Files.size(path),
                    importedImage.frames().size(),
                    averageAnimatedFps(importedImage.frames()),
                    qualityLabel(source)
            );
        } catch (IOException exception) {
            // On failure the decoded image and frames are released here; on success the frames
            // travel on in PreparedImport to the caller.
            if (importedImage != null) {
                importedImage.close();
            }
            throw exception;
        } finally {
            if (source != null) {
                // The source is flushed on both paths, since PreparedImport keeps only its
                // dimensions and the normalised art.
                source.flush();
            }
        }
    }

    private void applyPreparedImport(PreparedImport preparedImport, Minecraft client, boolean flushNow) {
        applyPreparedImport(preparedImport, client, flushNow, flushNow, "");
    }

    private void applyPreparedImport(PreparedImport preparedImport, Minecraft client, boolean flushNow, boolean updateTextureNow) {
        applyPreparedImport(preparedImport, client, flushNow, updateTextureNow, "");
    }

    private void applyPreparedImport(
            PreparedImport preparedImport,
            Minecraft client,
            boolean flushNow,
            boolean updateTextureNow,
            String requestedAssetSource
    ) {
        ensureLocalPlayerBoundForEdit(client);
        // A blank requested source means it is derived from the import itself; otherwise the given
        // value is normalised first.
        currentAssetSource = requestedAssetSource == null || requestedAssetSource.isBlank()
                ? assetSourceFor(preparedImport)
                : normalizeAssetSource(requestedAssetSource);
        persistOriginalAsset(
                preparedImport.source(),
                preparedImport.imageType(),
                currentAssetSource,
                preparedImport.sourceWidth(),
                preparedImport.sourceHeight(),
                preparedImport.sourceBytes(),
                localUuid,
                playerNameOf(client)
        );
        loadPortraitPreviewIntoCapeData(preparedImport.art());
        replaceHighResolutionArt(preparedImport.art());
        setAnimatedCapeFrames(preparedImport.frames());
        persistAnimatedGifSource(preparedImport.source(), preparedImport.animated());
        currentCapeInfo = new CapeInfo(
                preparedImport.imageType(),
                preparedImport.sourceWidth(),
                preparedImport.sourceHeight(),
                preparedImport.sourceBytes(),
                preparedImport.animated(),
                preparedImport.frameCount(),
                preparedImport.animationFps(),
                preparedImport.quality()
        );
        config.setCapeVisible(true);
        localVisible = true;
        markDirty(client);
        persistRenderAsset(
                currentCapeArt(),
                currentAssetSource,
                currentCapeInfo,
                localUuid,
                playerNameOf(client)
        );
        // A full flush takes priority; an immediate texture update is done only when it is
        // requested and no flush is.
        if (updateTextureNow && !flushNow) {
            updateTextureNow(client);
        } else if (flushNow) {
            flush(client);
        }
    }

    private void ensureLocalPlayerBoundForEdit(Minecraft client) {
        // Binding happens only once: an existing localUuid is never overwritten, and without a
        // player nothing is bound.
        if (client == null || client.player == null || localUuid != null) {
            return;
        }
        localUuid = client.player.getUUID();
        localVisible = config.capeVisible();
    }

    private void loadPortraitPreviewIntoCapeData(BufferedImage art) {
        // The cape data always holds a 64x128 portrait preview; it is cleared to fully transparent
        // first so no pixels from the previous cape remain.
        BufferedImage preview = resize(art, 64, 128);
        try {
            capeData.clear(0x00000000);
            for (int y = 0; y < 128; y++) {
                for (int x = 0; x < 64; x++) {
                    capeData.setPortraitPixel(x, y, preview.getRGB(x, y));
                }
            }
        } finally {
            preview.flush();
        }
    }

    private String importFailureMessage(Throwable throwable) {
        Throwable current = throwable;
        // The innermost cause is used because it holds the specific validation message that the
        // wrapping exceptions hide.
        while (current.getCause() != null) {
            current = current.getCause();
        }

        String message = current.getMessage() == null ? "" : current.getMessage();
        // Messages are classified by Portuguese and English keywords in a fixed order; for
        // example, a message with both "bytes" and "GIF" counts as file too large.
        if (message.contains("bytes") || message.contains("tamanho") || message.contains("grande")) {
            return tr("message.adaptivecapes.file_too_large");
        }
        if (message.contains("Resolucao") || message.contains("resolucao") || message.contains("pixels")) {
            return tr("message.adaptivecapes.resolution_too_large");
        }
        if (message.contains("Formato") || message.contains("leitor")) {
            return tr("message.adaptivecapes.format_unsupported");
        }
        if (message.contains("GIF")) {
            return tr("message.adaptivecapes.gif_invalid_or_heavy");
        }
        // An unrecognised message is shown as it is; only a missing or blank one becomes the
        // generic processing error.
        return message.isBlank() ? tr("message.adaptivecapes.image_process_error") : message;
    }

}
