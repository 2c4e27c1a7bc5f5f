package com.zenvevio.cape;
import com.zenvevio.AdaptiveCapesGson;
import com.zenvevio.config.CapeConfig;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import org.slf4j.Logger;

public final class CapeTextureManager {
    /**
     * A single worker thread runs the queued saves one at a time and in submission order, so two
     * saves never write the same files at once. It is a daemon thread, so a queued save does not
     * keep the JVM alive on exit.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "ZenveVio-Capes-IO");
        thread.setDaemon(true);
        return thread;
    });
    private final Logger logger;
    private final CapeConfig config;
    private final CapeData capeData = new CapeData();
    private final Path capeDir;
    private final Path assetCapeDir;
    private volatile BufferedImage highResolutionArt;
    private UUID localUuid;
    private volatile boolean savePending;
    private volatile boolean highResolutionArtDirty;
    private volatile String currentAssetSource = "editor";
    private volatile List<AnimatedCapeFrame> animatedCapeFrames = List.of();
    private volatile CapeInfo currentCapeInfo = new CapeInfo("PNG", 128, 64, 0L, false, 0, 0, "Padr\u00e3o");

    /**
     * The empty payload has blank names and zero bytes, and hasBytes() is false for both it and a
     * null array.
     */
    public record OriginalAssetPayload(String fileName, String format, byte[] bytes) {
        private static OriginalAssetPayload empty() {
            return new OriginalAssetPayload("", "", new byte[0]);
        }

        private boolean hasBytes() {
            return this.bytes != null && this.bytes.length > 0;
        }
    }

    private record CapeAssetMetadata(
            String uuid,
            String username,
            int originalWidth,
            int originalHeight,
            int renderWidth,
            int renderHeight,
            String source,
            boolean visible,
            long updatedAt,
            long originalBytes
    ) {
    }

    public record CapeInfo(String type, int width, int height, long bytes, boolean animated, int frameCount, int animationFps, String quality) {
    }

    private record PreparedImport(
            Path source,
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
            String quality
    ) {
    }

    private record ImportedLocalImage(BufferedImage image, List<AnimatedCapeFrame> frames, boolean animated) {
        private void close() {
            this.image.flush();
            this.frames.forEach(frame -> {
                frame.capeTexture().flush();
                frame.elytraTexture().flush();
            });
        }
    }

    /**
     * Each stage returns as soon as it produces art, so a later file is read only when every
     * earlier one is missing, invalid or fails to normalize.
     */
    public void loadBestLocalCape() {
        // Ordem de leitura: GIF animado -> original preservado -> cache em alta -> cache 64x32; sem nada, usa o padrao.
        try {
            Files.createDirectories(this.capeDir);
            Path animatedFile = localAnimatedCapeFile();
            if (animatedFile != null && Files.exists(animatedFile)) {
                try {
                    ImportedLocalImage animatedImage = readValidatedLocalImportImage(animatedFile, this.config.animatedGifMaxFileBytes());
                    // A GIF that decodes to a single still frame is released and ignored here, and
                    // loading falls through to the preserved original.
                    if (animatedImage.animated()) {
                        BufferedImage art = animatedImage.image();
                        loadPortraitPreviewIntoCapeData(art);
                        // The stored art is a copy, which is why the decoded image can be flushed
                        // right after.
                        replaceHighResolutionArt(copyArgb(art), false);
                        setAnimatedCapeFrames(animatedImage.frames());
                        this.currentCapeInfo = new CapeInfo(
                                "GIF",
                                art.getWidth(),
                                art.getHeight(),
                                Files.size(animatedFile),
                                true,
                                animatedImage.frames().size(),
                                averageAnimatedFps(animatedImage.frames()),
                                qualityLabel(art)
                        );
                        art.flush();
                        return;
                    }
                    animatedImage.close();
                } catch (IOException exception) {
                    this.logger.warn("[ZenveVio Capes] GIF animado local invalido, tentando fallback PNG.", exception);
                }
            }
            Path originalAsset = localOriginalAssetPath();
            if (originalAsset != null && Files.exists(originalAsset)) {
                try {
                    ImportedLocalImage originalImage = readValidatedLocalImportImage(originalAsset, this.config.maxImportFileBytes());
                    BufferedImage source = originalImage.image();
                    // Portrait art and plain cape layouts go through different normalizers. A null
                    // result means the image was unusable, and the next fallback is tried.
                    BufferedImage art = isPortraitArt(source) ? normalizeConfiguredHighResolutionArt(source) : normalizeImportedCape(source);
                    if (art != null) {
                        loadPortraitPreviewIntoCapeData(art);
                        // This is marked dirty, unlike the high-resolution cache below, so the
                        // next save regenerates the high PNG from the preserved original.
                        replaceHighResolutionArt(art, true);
                        setAnimatedCapeFrames(originalImage.frames());
                        this.currentCapeInfo = new CapeInfo(
                                originalImage.animated()
                                        ? "GIF"
                                        : imageTypeFromPath(originalAsset, "png").toUpperCase(java.util.Locale.ROOT),
                                source.getWidth(),
                                source.getHeight(),
                                Files.size(originalAsset),
                                originalImage.animated(),
                                originalImage.frames().size(),
                                averageAnimatedFps(originalImage.frames()),
                                qualityLabel(art)
                        );
                        source.flush();
                        return;
                    }
                    source.flush();
                    originalImage.close();
                } catch (IOException exception) {
                    this.logger.warn("[ZenveVio Capes] Original local invalido, tentando cache de capa.", exception);
                }
            }
            Path highFile = localHighResolutionCapeFile();
            if (highFile != null && Files.exists(highFile)) {
                BufferedImage highResolutionImage = readValidatedPng(highFile, this.config.maxImportFileBytes());
                BufferedImage art = isPortraitArt(highResolutionImage)
                        ? normalizeConfiguredHighResolutionArt(highResolutionImage)
                        : normalizeImportedCape(highResolutionImage);
                if (art != null) {
                    loadPortraitPreviewIntoCapeData(art);
                    // The art came from the high-resolution cache itself, so there is nothing new
                    // to write back.
                    replaceHighResolutionArt(art, false);
                    this.currentCapeInfo = new CapeInfo(
                            "PNG",
                            highResolutionImage.getWidth(),
                            highResolutionImage.getHeight(),
                            Files.size(highFile),
                            false,
                            0,
                            0,
                            qualityLabel(highResolutionImage)
                    );
                    highResolutionImage.flush();
                    return;
                }
                highResolutionImage.flush();
                this.logger.warn("[ZenveVio Capes] Capa em alta corrompida ou invalida: {}.", highFile);
            }
            Path fallbackFile = localCapeFile();
            if (fallbackFile != null && Files.exists(fallbackFile)) {
                BufferedImage fallback = readValidatedPng(fallbackFile, this.config.maxImportFileBytes());
                // The 64x32 fallback only fills the editable cape data and carries no
                // high-resolution art.
                this.capeData.loadFrom(resize(fallback));
                clearHighResolutionArt();
                this.currentCapeInfo = new CapeInfo("PNG", fallback.getWidth(), fallback.getHeight(), Files.size(fallbackFile), false, 0, 0, qualityLabel(fallback));
                fallback.flush();
                return;
            }
            clearHighResolutionArt();
            this.currentCapeInfo = new CapeInfo("PNG", 128, 64, 0L, false, 0, 0, "Padr\u00e3o");
        } catch (IOException exception) {
            this.logger.warn("[ZenveVio Capes] Nao foi possivel carregar a capa personalizada.", exception);
            clearHighResolutionArt();
        }
    }

    private record CapeSaveSnapshot(
            UUID localUuid,
            BufferedImage capeImage,
            boolean hasNonTransparentCapeData,
            BufferedImage highResolutionArt,
            boolean highResolutionArtWasDirty,
            boolean hasAnimatedFrames,
            String currentAssetSource,
            BufferedImage currentCapeArt,
            CapeInfo currentCapeInfo,
            String playerName
    ) {
    }

    public void saveLocalCapeFiles() {
        // Without a local UUID there is no file name to write to, so the pending save is dropped
        // rather than kept.
        if (this.localUuid == null) {
            this.savePending = false;
            return;
        }
        CapeSaveSnapshot snapshot = captureSaveSnapshot(Minecraft.getInstance());
        // The snapshot is taken on the calling thread before the pending flag is cleared, so the
        // IO thread only ever sees copies and later edits can raise the flag again for another
        // save.
        this.savePending = false;
        CompletableFuture.runAsync(() -> writeLocalCapeFilesNow(snapshot), this.ioExecutor);
    }

    private CapeSaveSnapshot captureSaveSnapshot(Minecraft client) {
        BufferedImage highResSnapshot = this.highResolutionArt == null ? null : copyArgb(this.highResolutionArt);
        boolean highResWasDirty = this.highResolutionArtDirty;
        // The dirty flag is consumed here, at capture time, so an edit made while the write is
        // still queued marks the art dirty again instead of being lost.
        this.highResolutionArtDirty = false;
        BufferedImage capeArtSnapshot = highResSnapshot != null ? highResSnapshot
                : "editor".equals(this.currentAssetSource) ? editorCapeArt() : toPortraitArt(this.capeData.toBufferedImage());
        return new CapeSaveSnapshot(
                this.localUuid, this.capeData.toBufferedImage(), hasNonTransparentCapeData(), highResSnapshot, highResWasDirty,
                !this.animatedCapeFrames.isEmpty(), this.currentAssetSource, capeArtSnapshot, this.currentCapeInfo, playerNameOf(client));
    }

    private void writeLocalCapeFilesNow(CapeSaveSnapshot snapshot) {
        try {
            Files.createDirectories(this.capeDir);
            writePngAtomic(snapshot.capeImage(), localCapeFile(snapshot.localUuid()));
            Path highFile = localHighResolutionCapeFile(snapshot.localUuid());
            if (snapshot.highResolutionArt() == null) {
                // With no high-resolution art, the high file is removed only when the 128x64 cape
                // data is fully transparent. Painted cape data keeps whatever high file is already
                // there.
                if (!snapshot.hasNonTransparentCapeData()) {
                    Files.deleteIfExists(highFile);
                }
            } else if (snapshot.highResolutionArtWasDirty() || Files.notExists(highFile)) {
                writePngAtomic(snapshot.highResolutionArt(), highFile);
            }
            // The editor original is written before the render cache. Both write metadata.json, so
            // the render call's metadata is the one left on disk.
            persistEditorOriginalAsset(snapshot.currentCapeArt(), snapshot.currentAssetSource(), snapshot.localUuid(), snapshot.playerName());
            persistRenderAsset(snapshot.currentCapeArt(), snapshot.currentAssetSource(), snapshot.currentCapeInfo(), snapshot.localUuid(), snapshot.playerName());
            // With no animated frames in memory, the stored GIF is deleted, so the loader's first
            // choice cannot bring back an old animation.
            if (!snapshot.hasAnimatedFrames()) {
                Files.deleteIfExists(localAnimatedCapeFile(snapshot.localUuid()));
            }
        } catch (IOException exception) {
            this.logger.warn("[ZenveVio Capes] Nao foi possivel salvar os arquivos locais da capa {}.", snapshot.localUuid(), exception);
        }
    }

    private static void writePngAtomic(BufferedImage image, Path target) throws IOException {
        // The temporary file sits next to the target, so the move stays within one directory and
        // replaces the old PNG in one step. A reader sees either the old image or the new one,
        // never a half-written file.
        Path temp = target.resolveSibling(target.getFileName() + ".tmp");
        ImageIO.write(image, "PNG", temp.toFile());
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
    }

    private Path localCapeFile(UUID uuid) {
        return uuid == null ? null : this.capeDir.resolve(uuid + ".png");
    }

    private Path localCapeFile() {
        return localCapeFile(this.localUuid);
    }

    private Path localHighResolutionCapeFile(UUID uuid) {
        return uuid == null ? null : this.capeDir.resolve(uuid + ".high.png");
    }

    private Path localHighResolutionCapeFile() {
        return localHighResolutionCapeFile(this.localUuid);
    }

    private Path localAnimatedCapeFile(UUID uuid) {
        return uuid == null ? null : this.capeDir.resolve(uuid + ".gif");
    }

    private Path localAnimatedCapeFile() {
        return localAnimatedCapeFile(this.localUuid);
    }

    private void persistAnimatedGifSource(Path source, boolean animated) {
        Path animatedFile = localAnimatedCapeFile();
        if (animatedFile == null) {
            return;
        }
        try {
            // A non-animated or null source removes any previous GIF, so the loader will not
            // prefer it.
            if (animated && source != null) {
                Files.createDirectories(this.capeDir);
                Files.copy(source, animatedFile, StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.deleteIfExists(animatedFile);
            }
        } catch (IOException exception) {
            this.logger.warn("[ZenveVio Capes] Nao foi possivel salvar a fonte GIF animada.", exception);
        }
    }

    private void persistAnimatedGifBytes(byte[] bytes, boolean animated) {
        Path animatedFile = localAnimatedCapeFile();
        if (animatedFile == null) {
            return;
        }
        try {
            // A null or zero-length array deletes the stored GIF, just like a non-animated source.
            if (animated && bytes != null && bytes.length > 0) {
                Files.createDirectories(this.capeDir);
                Files.write(animatedFile, bytes);
            } else {
                Files.deleteIfExists(animatedFile);
            }
        } catch (IOException exception) {
            this.logger.warn("[ZenveVio Capes] N\u00e3o foi poss\u00edvel salvar a fonte GIF animada.", exception);
        }
    }

    private static String playerNameOf(Minecraft client) {
        // With no client or no player in the world, metadata stores an empty username.
        return client != null && client.player != null ? client.player.getName().getString() : "";
    }

    private void persistOriginalAsset(Path source, String imageType, String assetSource, int originalWidth, int originalHeight, long originalBytes, UUID uuid, String playerName) {
        // An "ai" original sidecar next to the source takes priority over the source file itself
        // when it exists.
        Path originalSource = source != null && Files.exists(aiOriginalSidecar(source)) ? aiOriginalSidecar(source) : source;
        if (originalSource == null || Files.notExists(originalSource) || uuid == null) {
            return;
        }
        try {
            Path target = assetOriginalFile(uuid, imageTypeFromPath(originalSource, imageType));
            Files.createDirectories(target.getParent());
            // Only one original.* file is kept per UUID, so a change of extension (png to gif, for
            // example) does not leave two originals behind.
            deleteOtherOriginalAssets(target);
            Files.copy(originalSource, target, StandardCopyOption.REPLACE_EXISTING);
            writeAssetMetadata(uuid, assetSource, originalWidth, originalHeight, originalBytes, playerName);
        } catch (IOException exception) {
            this.logger.warn("[ZenveVio Capes] Nao foi possivel preservar o arquivo original da capa.", exception);
        }
    }

    private void persistOriginalAsset(byte[] bytes, String imageType, String assetSource, int originalWidth, int originalHeight, long originalBytes, UUID uuid, String playerName) {
        if (bytes == null || bytes.length == 0 || uuid == null) {
            return;
        }
        try {
            Path target = assetOriginalFile(uuid, imageType);
            Files.createDirectories(target.getParent());
            deleteOtherOriginalAssets(target);
            Files.write(target, bytes);
            writeAssetMetadata(uuid, assetSource, originalWidth, originalHeight, originalBytes, playerName);
        } catch (IOException exception) {
            this.logger.warn("[ZenveVio Capes] Nao foi possivel preservar o arquivo original recebido.", exception);
        }
    }

    private void persistEditorOriginalAsset(BufferedImage art, String assetSource, UUID uuid, String playerName) {
        if (uuid == null || !"editor".equals(assetSource) || art == null) {
            return;
        }
        try {
            Path target = assetOriginalFile(uuid, "png");
            Files.createDirectories(target.getParent());
            deleteOtherOriginalAssets(target);
            ImageIO.write(toPortraitArt(art), "PNG", target.toFile());
            // The recorded size is that of the art passed in, and the byte count is that of the
            // written PNG.
            writeAssetMetadata(uuid, "editor", art.getWidth(), art.getHeight(), Files.exists(target) ? Files.size(target) : 0L, playerName);
        } catch (IOException exception) {
            this.logger.warn("[ZenveVio Capes] Nao foi possivel preservar a edicao como original.", exception);
        }
    }

    private void deleteOtherOriginalAssets(Path keep) throws IOException {
        Path directory = keep == null ? null : keep.getParent();
        if (directory == null || Files.notExists(directory)) {
            return;
        }
        try (Stream<Path> stream = Files.list(directory)) {
            // The listing is collected into a list before anything is deleted, so deletion does
            // not happen while the directory stream is still open.
            for (Path path : stream.filter(path -> path.getFileName() != null && path.getFileName().toString().startsWith("original.")).toList()) {
                if (!path.equals(keep)) {
                    Files.deleteIfExists(path);
                }
            }
        }
    }

    /**
     * This removes every original.* file for the local UUID without choosing one to keep.
     */
    private void clearLocalOriginalAssets() {
        if (this.localUuid == null) {
            return;
        }
        Path directory = assetCapePath();
        if (Files.notExists(directory)) {
            return;
        }
        try (Stream<Path> stream = Files.list(directory)) {
            for (Path path : stream.filter(path -> path.getFileName() != null && path.getFileName().toString().startsWith("original.")).toList()) {
                Files.deleteIfExists(path);
            }
        } catch (IOException exception) {
            this.logger.warn("[ZenveVio Capes] Nao foi possivel limpar o original local anterior.", exception);
        }
    }

    private void persistRenderAsset(BufferedImage art, String assetSource, CapeInfo info, UUID uuid, String playerName) {
        if (uuid == null) {
            return;
        }
        BufferedImage render = null;
        try {
            // The render cache is always 64x32, whatever size the art is.
            render = resize(art, 64, 32);
            Path target = assetRenderFile(uuid);
            Files.createDirectories(target.getParent());
            ImageIO.write(render, "PNG", target.toFile());
            writeAssetMetadata(uuid, assetSource, info.width(), info.height(), info.bytes(), playerName);
        } catch (IOException exception) {
            this.logger.warn("[ZenveVio Capes] Nao foi possivel salvar o render cache da capa.", exception);
        } finally {
            if (render != null) {
                render.flush();
            }
        }
    }

    private void writeAssetMetadata(UUID uuid, String source, int originalWidth, int originalHeight, long originalBytes, String playerName) throws IOException {
        if (uuid == null) {
            return;
        }
        Files.createDirectories(assetCapePath(uuid));
        CapeAssetMetadata metadata = new CapeAssetMetadata(
                uuid.toString(),
                playerName == null ? "" : playerName,
                Math.max(0, originalWidth),
                Math.max(0, originalHeight),
                64,
                32,
                normalizeAssetSource(source),
                this.config.capeVisible(),
                System.currentTimeMillis(),
                Math.max(0L, originalBytes)
        );
        Files.writeString(assetMetadataFile(uuid), AdaptiveCapesGson.INSTANCE.toJson(metadata), StandardCharsets.UTF_8);
    }

    private Path assetCapePath(UUID uuid) {
        return this.assetCapeDir.resolve(uuid.toString());
    }

    private Path assetCapePath() {
        return assetCapePath(this.localUuid);
    }

    private Path assetOriginalFile(UUID uuid, String imageType) {
        return assetCapePath(uuid).resolve("original." + imageTypeFromValue(imageType));
    }

    private Path assetOriginalFile(String imageType) {
        return assetOriginalFile(this.localUuid, imageType);
    }

    private Path assetRenderFile(UUID uuid) {
        return assetCapePath(uuid).resolve("cape_render.png");
    }

    private Path assetRenderFile() {
        return assetRenderFile(this.localUuid);
    }

    private Path assetMetadataFile(UUID uuid) {
        return assetCapePath(uuid).resolve("metadata.json");
    }

    private Path assetMetadataFile() {
        return assetMetadataFile(this.localUuid);
    }

    private Path localOriginalAssetPath() {
        if (this.localUuid == null) {
            return null;
        }
        Path directory = assetCapePath();
        if (Files.notExists(directory)) {
            return null;
        }
        try (Stream<Path> stream = Files.list(directory)) {
            // Files.list gives no ordering. The single-original rule kept by
            // deleteOtherOriginalAssets is what makes this choice deterministic.
            return stream
                    .filter(path -> path.getFileName() != null && path.getFileName().toString().startsWith("original."))
                    .findFirst()
                    .orElse(null);
        } catch (IOException exception) {
            this.logger.debug("[ZenveVio Capes] Original local nao encontrado.", exception);
            return null;
        }
    }

    /**
     * A null import is recorded as a plain "import" source.
     */
    private static String assetSourceFor(PreparedImport preparedImport) {
        if (preparedImport == null) {
            return "import";
        }
        return preparedImport.animated() ? "gif" : "import";
    }

    private static String normalizeAssetSource(String value) {
        // Unrecognised or null sources are stored as "import", so metadata only ever holds one of
        // five values.
        String source = value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT);
        return switch (source) {
            case "editor", "gif", "ai", "copied" -> source;
            default -> "import";
        };
    }

    private static String imageTypeFromPath(Path path, String fallback) {
        if (path != null && path.getFileName() != null) {
            String fileName = path.getFileName().toString();
            int dot = fileName.lastIndexOf('.');
            // A trailing dot ("cape.") falls back to the given type, while ".png" (dot at index 0)
            // still reads its extension.
            if (dot >= 0 && dot < fileName.length() - 1) {
                return imageTypeFromValue(fileName.substring(dot + 1));
            }
        }
        return imageTypeFromValue(fallback);
    }

    private static String imageTypeFromFileName(String fileName, String fallback) {
        if (fileName != null) {
            int dot = fileName.lastIndexOf('.');
            if (dot >= 0 && dot < fileName.length() - 1) {
                return imageTypeFromValue(fileName.substring(dot + 1));
            }
        }
        return imageTypeFromValue(fallback);
    }

    private static String imageTypeFromValue(String value) {
        String type = value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT);
        // Any unknown or blank extension becomes "png". For example, "JPEG " maps to "jpg" and
        // "bmp" maps to "png".
        return switch (type) {
            case "jpg", "jpeg" -> "jpg";
            case "gif" -> "gif";
            case "webp" -> "webp";
            default -> "png";
        };
    }

    private OriginalAssetPayload localOriginalAssetPayload(int maxBytes) {
        try {
            Path original = localOriginalAssetPath();
            // A file exactly maxBytes long is still sent. Anything larger yields the empty payload
            // instead of an error.
            if (original == null || Files.size(original) > maxBytes) {
                return OriginalAssetPayload.empty();
            }
            return new OriginalAssetPayload(
                    original.getFileName().toString(),
                    imageTypeFromPath(original, ""),
                    Files.readAllBytes(original)
            );
        } catch (IOException exception) {
            this.logger.debug("[ZenveVio Capes] Original local nao sera enviado para Cloud Sync.", exception);
            return OriginalAssetPayload.empty();
        }
    }

    private boolean hasNonTransparentCapeData() {
        // A pixel counts as painted when the alpha byte (bits 24-31 of the ARGB value) is
        // non-zero. For example, 0x01000000 counts, while 0x00FFFFFF does not.
        for (int x = 0; x < 128; x++) {
            for (int y = 0; y < 64; y++) {
                if (this.capeData.getPixel(x, y) >>> 24 != 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
