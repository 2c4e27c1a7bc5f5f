package com.zenvevio.cape;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.slf4j.Logger;

public final class CapeTextureManager {
    private static final int MAX_REMOTE_CAPE_BYTES = 1024 * 1024;
    private static final int MAX_REMOTE_CACHE_BYTES = 10 * 1024 * 1024;
    private static final byte[] PNG_SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};

    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "ZenveVio-Capes-IO");
        thread.setDaemon(true);
        return thread;
    });
    private final Logger logger;
    private final Path cacheDir;
    private final Path exportDir;
    private final Path importFile;
    private final Map<UUID, RemoteCapeEntry> remoteCapes = new ConcurrentHashMap<>();
    private final Map<UUID, Long> knownNoCapeUuids = new ConcurrentHashMap<>();

    private DynamicTexture currentTexture;
    private DynamicTexture currentElytraTexture;
    private Identifier currentTextureIdentifier;
    private UUID localUuid;
    private boolean localVisible;

    private volatile boolean networkSyncPending;
    private volatile boolean remoteMetadataSavePending;
    private volatile int cachedCapeCountValue;

    private record AnimatedCapeFrame(BufferedImage capeTexture, BufferedImage elytraTexture, long delayMillis) {}

    private static final class RemoteCapeEntry {
        private volatile Identifier capeId;
        private volatile Identifier elytraId;
        private volatile DynamicTexture nativeTexture;
        private volatile DynamicTexture nativeElytraTexture;
        private volatile boolean visible;
        private volatile int textureVersion;
        private volatile int elytraVersion;
        private volatile String hash = "";
        private volatile RemoteCapeMetadata metadata;
        private volatile List<AnimatedCapeFrame> frames = List.of();
        private volatile int frameIndex;
        private volatile long nextFrameAtMillis;
    }

    private record ImportResult(boolean imported, String message) {}

    public record CapeInfo(String type, int width, int height, long bytes, boolean animated, int frameCount,
            int animationFps, String quality) {}

    public record LibrarySnapshot(Path path, boolean animated, String type, long bytes, int frameCount,
            int animationFps) {}

    private record PreparedRemoteOriginalCape(UUID uuid, String username, String hash, long updatedAt,
            BufferedImage previewImage, List<AnimatedCapeFrame> frames, int frameCount, int animationFps) {
        private void close() {
            if (previewImage != null) {
                previewImage.flush();
            }
            frames.forEach(frame -> {
                frame.capeTexture().flush();
                frame.elytraTexture().flush();
            });
        }
    }

    private record ImportedLocalImage(BufferedImage image, List<AnimatedCapeFrame> frames, boolean animated) {
        private void close() {
            image.flush();
            frames.forEach(frame -> {
                frame.capeTexture().flush();
                frame.elytraTexture().flush();
            });
        }
    }

    public record RemoteCapeMetadata(String uuid, String username, String hash, long updatedAt, long lastSeen,
            String source, boolean visible) {}

    public String importFromLivzInput(String rawInput, Minecraft client, Consumer<String> callback) {
        String input = sanitizeLivzInput(rawInput);
        if (input.isBlank()) {
            return tr("message.adaptivecapes.livz_id_required");
        }
        if (!isLivzCapeId(input)) {
            return tr("message.adaptivecapes.livz_banner_detected");
        }

        // Download and decoding run on the single IO thread; the result is applied back on the
        // client thread, because texture registration and the cape art state are touched there.
        CompletableFuture.supplyAsync(() -> downloadLivzCape(input), ioExecutor)
            .thenAccept(image -> safeClientExecute(client, () -> {
                String message;
                if (image == null) {
                    message = tr("message.adaptivecapes.livz_download_error");
                } else {
                    // Portrait-shaped art goes through the high-resolution path and anything else
                    // is normalized as a plain cape texture; the downloaded image is flushed right
                    // after, since only the normalized copy is kept.
                    BufferedImage art = isPortraitArt(image) ? normalizeConfiguredHighResolutionArt(image) : normalizeImportedCape(image);
                    image.flush();
                    if (art == null) {
                        message = tr("message.adaptivecapes.livz_invalid_png");
                    } else {
                        loadPortraitPreviewIntoCapeData(art);
                        replaceHighResolutionArt(art);
                        markDirty(client);
                        flush(client);
                        message = Component.translatable("message.adaptivecapes.livz_imported", input).getString();
                    }
                }
                if (callback != null) {
                    callback.accept(message);
                }
            }))
            .exceptionally(throwable -> {
                logger.warn("[ZenveVio Capes] Texture load failed ao importar capa LivzMC.", throwable);
                if (callback != null) {
                    callback.accept(tr("message.adaptivecapes.livz_download_error"));
                }
                return null;
            });
        // The return value only reports that the download started; the final result arrives later
        // through the callback.
        return tr("message.adaptivecapes.livz_downloading");
    }

    public static URI livzUriForInput(String rawInput) {
        String input = sanitizeLivzInput(rawInput);
        if (input.isBlank()) {
            return URI.create("https://livzmc.net/optifine-capes");
        }
        return isLivzCapeId(input)
            ? URI.create("https://livzmc.net/optifine-capes/" + input)
            : URI.create("https://livzmc.net/banner/?=" + input);
    }

    public void registerSyncedCape(UUID uuid, boolean visible, byte[] compressedPng, Minecraft client) {
        registerSyncedCape(uuid, visible, "", compressedPng, client);
    }

    public void registerSyncedCape(UUID uuid, boolean visible, String expectedHash, byte[] compressedPng, Minecraft client) {
        if (uuid == null || client == null) {
            return;
        }
        // The local player's own cape is never registered as a remote texture; only its visibility
        // flag is recorded.
        if (uuid.equals(localUuid)) {
            this.localVisible = visible;
            return;
        }
        // A hidden cape or an empty payload clears any texture already shown for that player, so a
        // stale cape does not stay on screen.
        if (!visible || compressedPng == null || compressedPng.length == 0) {
            remoteEntry(uuid).visible = false;
            removeTexture(uuid, client);
            return;
        }

        remoteEntry(uuid).visible = true;
        // The entry is already marked visible before the size check, so an oversized packet leaves
        // the old texture and visibility unchanged rather than hiding the player.
        if (compressedPng.length > MAX_REMOTE_CAPE_BYTES) {
            logger.warn("[ZenveVio Capes] Capa ignorada para {}: pacote maior que o limite.", uuid);
            return;
        }
        CompletableFuture
            .<DecodedCape>supplyAsync(() -> decodeCompressedCape(uuid, expectedHash, compressedPng), ioExecutor)
            .thenAccept(decoded -> {
                if (decoded != null) {
                    // Registration is queued on the client thread, while the cache write runs
                    // right away on the IO thread, so the file can be written before the texture
                    // shows.
                    safeClientExecute(client, () -> registerTexture(uuid, decoded.image(), client));
                    saveCachedCape(uuid, decoded.hash(), decoded.image());
                }
            })
            .exceptionally(throwable -> {
                logger.warn("[ZenveVio Capes] Texture load failed para capa sincronizada {}.", uuid, throwable);
                return null;
            });
    }

    public boolean loadCachedCape(UUID uuid, String hash, Minecraft client) {
        // The hash must be a SHA-256 hex string because it forms part of the cache file path;
        // other values are rejected before any file access.
        if (uuid == null || !isSha256Hash(hash) || client == null) {
            return false;
        }
        Path file = cachedCapeFile(uuid, hash);
        if (Files.notExists(file)) {
            return false;
        }
        try {
            // The PNG is read and validated on the calling thread, and only the texture
            // registration is moved to the client thread.
            BufferedImage image = readValidatedPng(file, MAX_REMOTE_CACHE_BYTES);
            safeClientExecute(client, () -> {
                RemoteCapeEntry entry = remoteEntry(uuid);
                entry.visible = true;
                entry.hash = hash;
                registerTexture(uuid, image, client);
            });
            return true;
        } catch (IOException exception) {
            logger.warn("[ZenveVio Capes] Cache de capa invalido para {}.", uuid, exception);
            return false;
        }
    }

    public boolean registerCloudCape(UUID uuid, String username, String hash, long updatedAt, boolean visible, byte[] pngBytes, Minecraft client) {
        // A hidden cape may carry any non-null hash; only a visible cape must have a valid SHA-256
        // hash.
        if (uuid == null || hash == null || (visible && !isSha256Hash(hash))) {
            logger.warn("[ZenveVio Capes] Cloud Sync ignorou capa com UUID ou hash invalido.");
            return false;
        }
        // Hiding records the player as having no cape and keeps the metadata with visible set to
        // false, so the index remembers the choice.
        if (!visible) {
            markKnownNoCape(uuid);
            RemoteCapeEntry entry = remoteEntry(uuid);
            entry.visible = false;
            entry.hash = hash;
            entry.metadata = new RemoteCapeMetadata(uuid.toString(), safeUsername(username), hash, updatedAt, System.currentTimeMillis(), "CLOUD", false);
            scheduleRemoteCacheIndexSave();
            removeTexture(uuid, client);
            return true;
        }
        // When the same hash is already shown, only the metadata and lastSeen are refreshed and
        // the payload is not decoded again, even if pngBytes is null.
        if (hash.equals(remoteHash(uuid)) && hasRemoteTexture(uuid)) {
            remoteEntry(uuid).metadata = new RemoteCapeMetadata(uuid.toString(), safeUsername(username), hash, updatedAt, System.currentTimeMillis(), "CLOUD", true);
            scheduleRemoteCacheIndexSave();
            return true;
        }
        if (pngBytes == null || pngBytes.length == 0 || pngBytes.length > MAX_REMOTE_CACHE_BYTES) {
            logger.warn("[ZenveVio Capes] Cloud Sync ignorou capa de {}: payload fora do limite.", uuid);
            return false;
        }
        try {
            // The payload must hash to the announced value; the comparison ignores case, so
            // upper-case hex from the server still matches.
            String computedHash = sha256Hex(pngBytes);
            if (!computedHash.equalsIgnoreCase(hash)) {
                logger.warn("[ZenveVio Capes] Cloud Sync ignorou capa de {}: hash nao confere.", uuid);
                return false;
            }
            BufferedImage image = readValidatedPng(pngBytes, MAX_REMOTE_CACHE_BYTES);
            BufferedImage normalized = normalizeSyncedCape(image);
            image.flush();
            if (normalized == null) {
                return false;
            }
            // A valid visible cape removes the player from the no-cape set that markKnownNoCape
            // may have filled earlier.
            knownNoCapeUuids.remove(uuid);
            RemoteCapeEntry entry = remoteEntry(uuid);
            entry.hash = hash;
            entry.visible = true;
            RemoteCapeMetadata metadata = new RemoteCapeMetadata(uuid.toString(), safeUsername(username), hash, updatedAt, System.currentTimeMillis(), "CLOUD", true);
            entry.metadata = metadata;
            // The normalized image, not the raw payload, is what gets written to the cache.
            saveCachedCape(uuid, hash, normalized);
            scheduleRemoteCacheIndexSave();
            safeClientExecute(client, () -> registerTexture(uuid, normalized, client));
            return true;
        } catch (IOException exception) {
            logger.warn("[ZenveVio Capes] Cloud Sync nao conseguiu carregar a capa de {}.", uuid, exception);
            return false;
        }
    }

    public boolean registerCloudOriginalCape(
        UUID uuid,
        String username,
        String hash,
        long updatedAt,
        byte[] originalBytes,
        String originalFileName,
        Minecraft client
    ) {
        // Unlike registerCloudCape, there is no byte-size limit here; the only checks are a valid
        // hash and a non-empty payload.
        if (uuid == null || !isSha256Hash(hash) || originalBytes == null || originalBytes.length == 0) {
            return false;
        }

        // The payload is copied before handing it to the IO thread, so later changes by the caller
        // to its array cannot alter what gets decoded.
        byte[] payload = originalBytes.clone();
        CompletableFuture
            .supplyAsync(() -> prepareRemoteOriginalCape(uuid, username, hash, updatedAt, payload, originalFileName), ioExecutor)
            .thenAccept(prepared -> {
                if (prepared != null) {
                    safeClientExecute(client, () -> applyRemoteOriginalCape(prepared, client));
                }
            })
            .exceptionally(throwable -> {
                logger.warn("[ZenveVio Capes] Nao foi possivel preparar GIF original remoto de {}.", uuid, throwable);
                return null;
            });
        // True only means the job was queued; decoding and applying happen later, and failures are
        // just logged.
        return true;
    }

    private PreparedRemoteOriginalCape prepareRemoteOriginalCape(
        UUID uuid,
        String username,
        String hash,
        long updatedAt,
        byte[] originalBytes,
        String originalFileName
    ) {
        ImportedLocalImage importedImage = null;
        try {
            importedImage = readValidatedCloudOriginalImportImage(originalBytes, originalFileName);
            // Only animated input with at least one frame is used; a still image is closed and
            // dropped, so it never replaces the current cape.
            if (!importedImage.animated() || importedImage.frames().isEmpty()) {
                importedImage.close();
                return null;
            }
            return new PreparedRemoteOriginalCape(
                uuid,
                safeUsername(username),
                hash,
                updatedAt,
                importedImage.image(),
                importedImage.frames(),
                importedImage.frames().size(),
                averageAnimatedFps(importedImage.frames())
            );
        } catch (IOException | IllegalArgumentException exception) {
            if (importedImage != null) {
                importedImage.close();
            }
            // The exception is wrapped so the future completes exceptionally and the warning in
            // exceptionally is logged.
            throw new CompletionException(exception);
        }
    }

    private void applyRemoteOriginalCape(PreparedRemoteOriginalCape prepared, Minecraft client) {
        try {
            if (prepared == null || prepared.frames().isEmpty()) {
                return;
            }
            AnimatedCapeFrame firstFrame = prepared.frames().get(0);
            // The first frame becomes the static texture right away, and the full frame list is
            // then handed over for animation.
            registerTexture(prepared.uuid(), firstFrame.capeTexture(), client);
            RemoteCapeEntry entry = remoteEntry(prepared.uuid());
            entry.hash = prepared.hash();
            entry.visible = true;
            entry.metadata = new RemoteCapeMetadata(
                prepared.uuid().toString(),
                prepared.username(),
                prepared.hash(),
                prepared.updatedAt(),
                System.currentTimeMillis(),
                "CLOUD_GIF",
                true
            );
            replaceRemoteAnimatedFrames(prepared.uuid(), prepared.frames());
            scheduleRemoteCacheIndexSave();
            // The preview image is not used once the frames are applied, so it is flushed here;
            // the frames themselves now belong to the remote entry.
            if (prepared.previewImage() != null) {
                prepared.previewImage().flush();
            }
            logger.info("[ZenveVio Capes] GIF remoto carregado para {}: frames={}, fps={}.",
                prepared.uuid(),
                prepared.frameCount(),
                prepared.animationFps());
        } catch (RuntimeException exception) {
            // On failure every frame is flushed, including any already handed to the entry before
            // the exception.
            prepared.close();
            logger.warn("[ZenveVio Capes] Nao foi possivel aplicar GIF original remoto de {}.", prepared.uuid(), exception);
        }
    }

    public boolean loadCloudCachedCape(UUID uuid, String hash, Minecraft client) {
        if (!loadCachedCape(uuid, hash, client)) {
            return false;
        }
        RemoteCapeEntry entry = remoteEntry(uuid);
        RemoteCapeMetadata current = entry.metadata;
        // Username and updatedAt carry over from earlier metadata when it exists; otherwise they
        // become an empty name and 0.
        entry.metadata = new RemoteCapeMetadata(uuid.toString(), current == null ? "" : current.username(), hash, current == null ? 0L : current.updatedAt(), System.currentTimeMillis(), "CLOUD", true);
        scheduleRemoteCacheIndexSave();
        return true;
    }

    public boolean loadLatestCloudCachedCape(UUID uuid, Minecraft client) {
        // This reads remoteCapes directly instead of calling remoteEntry, so a lookup for an
        // unknown player adds no new entry.
        RemoteCapeEntry entry = uuid == null ? null : remoteCapes.get(uuid);
        RemoteCapeMetadata metadata = entry == null ? null : entry.metadata;
        return metadata != null
            && metadata.visible()
            && isSha256Hash(metadata.hash())
            && loadCloudCachedCape(uuid, metadata.hash(), client);
    }

    public boolean hasCachedCape(UUID uuid, String hash) {
        return uuid != null && isSha256Hash(hash) && Files.exists(cachedCapeFile(uuid, hash));
    }

    public void requestLocalUpload() {
        networkSyncPending = true;
    }

    public Path importFile() {
        return importFile;
    }

    public int cachedCapeCount() {
        return cachedCapeCountValue;
    }

    public int remoteMetadataCount() {
        // Counts only entries that hold metadata; entries that only carry a texture are left out.
        return (int) remoteCapes.values().stream().filter(entry -> entry.metadata != null).count();
    }

    public String clearRemoteCache() {
        if (Files.notExists(cacheDir)) {
            return tr("message.adaptivecapes.cache_already_empty");
        }
        try (Stream<Path> stream = Files.walk(cacheDir)) {
            // Deepest paths first so directories are empty before they are deleted
            Path[] files = stream
                .sorted((left, right) -> right.getNameCount() - left.getNameCount())
                .toArray(Path[]::new);
            for (Path file : files) {
                Files.deleteIfExists(file);
            }
            // Metadata and hashes are cleared on every entry, but entries that still own a texture
            // or animation frames stay in the map so what is on screen keeps working.
            remoteCapes.entrySet().removeIf(entry -> {
                RemoteCapeEntry remote = entry.getValue();
                remote.metadata = null;
                remote.hash = "";
                return remote.capeId == null && remote.frames.isEmpty();
            });
            knownNoCapeUuids.clear();
            cachedCapeCountValue = 0;
            // The pending index save is dropped, since the index file was deleted with the rest of
            // the cache.
            remoteMetadataSavePending = false;
            return tr("message.adaptivecapes.cache_cleared");
        } catch (IOException exception) {
            logger.warn("[ZenveVio Capes] Nao foi possivel limpar o cache de capas.", exception);
            return tr("message.adaptivecapes.cache_clear_error");
        }
    }

    public void cleanupRemoteCache(int cacheDays) {
        // Retention is at least one day; zero or negative values act as 1.
        cleanupOldCache(Math.max(1, cacheDays));
    }

    public String reloadLocalCape(Minecraft client) {
        loadBestLocalCape();
        updateTextureNow(client);
        requestLocalUpload();
        return tr("message.adaptivecapes.cape_reloaded");
    }

    public String exportCurrentCape() {
        try {
            Files.createDirectories(exportDir);
            String owner = localUuid == null ? "sem-uuid" : localUuid.toString();
            // The epoch-millisecond suffix gives each export its own name, so earlier exports are
            // not overwritten.
            Path target = exportDir.resolve(owner + "-" + Instant.now().toEpochMilli() + ".png");
            ImageIO.write(toPortraitArt(currentCapeArt()), "PNG", target.toFile());
            return Component.translatable("message.adaptivecapes.cape_exported", target.getFileName().toString()).getString();
        } catch (IOException exception) {
            logger.warn("[ZenveVio Capes] Nao foi possivel exportar a capa atual.", exception);
            return tr("message.adaptivecapes.export_error");
        }
    }

    public LibrarySnapshot exportCurrentCapeSnapshot(Path target, Minecraft client) throws IOException {
        if (target == null) {
            throw new IOException("Destino invalido.");
        }
        // Pending changes are flushed first so the snapshot matches the current cape.
        flush(client);
        Files.createDirectories(target.getParent());
        CapeInfo info = localCapeInfo();
        Path originalAsset = localOriginalAssetPath();
        // Snapshot sources are tried in order: the original imported asset, then the animated GIF,
        // then the current art written as PNG.
        if (originalAsset != null && Files.exists(originalAsset)) {
            Files.copy(originalAsset, target, StandardCopyOption.REPLACE_EXISTING);
            String type = imageTypeFromPath(originalAsset, info.type()).toUpperCase(Locale.ROOT);
            return new LibrarySnapshot(target, "gif".equalsIgnoreCase(type), type, Files.size(target), info.frameCount(), info.animationFps());
        }
        Path animatedFile = localAnimatedCapeFile();
        if (info.animated() && animatedFile != null && Files.exists(animatedFile)) {
            Files.copy(animatedFile, target, StandardCopyOption.REPLACE_EXISTING);
            return new LibrarySnapshot(target, true, "GIF", Files.size(target), info.frameCount(), info.animationFps());
        }
        ImageIO.write(toPortraitArt(currentCapeArt()), "PNG", target.toFile());
        return new LibrarySnapshot(target, false, "PNG", Files.size(target), 0, 0);
    }

    public String applyLibrarySnapshot(Path source, Minecraft client) {
        return applyLibrarySnapshot(source, client, "library");
    }

    public String applyLibrarySnapshot(Path source, Minecraft client, String assetSource) {
        if (source == null || Files.notExists(source)) {
            return tr("message.adaptivecapes.library_file_not_found");
        }
        // The snapshot is imported through the same path as a user import; the asset source name
        // goes through normalizeAssetSource first.
        ImportResult result = importPrepared(source, client, true, true, normalizeAssetSource(assetSource));
        return tr(result.imported() ? "message.adaptivecapes.library_applied" : "message.adaptivecapes.library_apply_error");
    }

    public Path createLibraryGeneratedCape(String prompt, Path target) throws IOException {
        if (target == null) {
            throw new IOException("Destino invalido.");
        }
        Files.createDirectories(target.getParent());
        BufferedImage image = generatePromptCape(prompt);
        try {
            ImageIO.write(image, "PNG", target.toFile());
            return target;
        } finally {
            image.flush();
        }
    }

    public Path saveGeneratedAiCape(byte[] pngBytes, Path target, int maxBytes) throws IOException {
        if (target == null) {
            throw new IOException("Destino invalido.");
        }
        // The size limit is at least the PNG signature length plus one, so a zero or negative
        // maxBytes still allows a nonempty read; with the 8-byte signature the minimum is 9.
        BufferedImage source = readValidatedPng(pngBytes, Math.max(PNG_SIGNATURE.length + 1, maxBytes));
        BufferedImage capeTexture = null;
        BufferedImage portrait = null;
        try {
            // A 64 by 32 source is copied as it is; any other size is resized to 64 by 32.
            capeTexture = source.getWidth() == 64 && source.getHeight() == 32
                ? copyArgb(source)
                : resize(source, 64, 32);
            portrait = aiCapeTextureToPortraitArt(capeTexture);
            Files.createDirectories(target.getParent());
            // The original bytes are written next to the target as target-name.original.png before
            // the portrait art itself is written.
            Files.write(aiOriginalSidecar(target), pngBytes);
            ImageIO.write(portrait, "PNG", target.toFile());
            return target;
        } finally {
            source.flush();
            if (capeTexture != null) {
                capeTexture.flush();
            }
            if (portrait != null) {
                portrait.flush();
            }
        }
    }

    // Keeps the untouched generated PNG next to the portrait art
    private static Path aiOriginalSidecar(Path target) {
        return target.resolveSibling(target.getFileName().toString() + ".original.png");
    }

    public void close() {
        // The pending metadata index is saved before the executor stops.
        if (remoteMetadataSavePending) {
            saveRemoteCacheIndexNow();
        }
        ioExecutor.shutdown();
        try {
            // Tasks may still be running after the 5-second wait; shutdown continues and only logs
            // a warning.
            if (!ioExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                logger.warn("[ZenveVio Capes] Executor de IO nao encerrou dentro de 5 segundos.");
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
        this.currentTextureIdentifier = null;
        clearHighResolutionArt();
        clearAnimatedCapeFrames();
        close(currentTexture);
        currentTexture = null;
        close(currentElytraTexture);
        currentElytraTexture = null;
        // Keys are copied first because entries are removed from the map while iterating.
        new ArrayList<>(remoteCapes.keySet()).forEach(uuid -> {
            clearRemoteAnimatedFrames(uuid);
            RemoteCapeEntry entry = remoteCapes.remove(uuid);
            if (entry != null) {
                close(entry.nativeTexture);
                close(entry.nativeElytraTexture);
            }
        });
        knownNoCapeUuids.clear();
    }
}
