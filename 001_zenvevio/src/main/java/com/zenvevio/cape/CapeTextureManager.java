package com.zenvevio.cape;
import com.zenvevio.compat.TextureCompat;
import com.zenvevio.config.CapeConfig;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import org.slf4j.Logger;

public final class CapeTextureManager {
    private record AnimatedCapeFrame(BufferedImage capeTexture, BufferedImage elytraTexture,
                                     long delayMillis) {}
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

    public record CapeCloudPayload(String hash, String username, boolean visible, byte[] capePng,
                                   long updatedAt,
                                   OriginalAssetPayload original,
                                   int originalWidth, int originalHeight,
                                   boolean animated, int frameCount, int animationFps) {
        public String originalFileName() { return original == null ? "" : original.fileName(); }
        public String originalFormat() { return original == null ? "" : original.format(); }
        /**
         * An empty array stands in for a missing original, so callers can check the length instead
         * of null.
         */
        public byte[] originalBytes() { return original == null ? new byte[0] : original.bytes(); }
    }

    public record OriginalAssetPayload(String fileName, String format, byte[] bytes) {
        private static OriginalAssetPayload empty() { return new OriginalAssetPayload("", "", new byte[0]); }
        private boolean hasBytes() { return bytes != null && bytes.length > 0; }
    }

    public record CapeSyncPayload(boolean visible, String hash, byte[] compressedPng) {
    }

    private record ImportResult(boolean imported, String message) {
    }

    public record CapeInfo(String type, int width, int height, long bytes, boolean animated, int frameCount,
                           int animationFps, String quality) {}

    private static final int DEFAULT_REMOTE_CACHE_DAYS = 30;
    private static final int MAX_ACCEPTED_DIMENSION = 8192;
    private static final long MAX_ACCEPTED_PIXELS = 64L * 1024L * 1024L;
    private static final int HIGH_QUALITY_ART_WIDTH = 1024;
    private static final int HIGH_QUALITY_ART_HEIGHT = 2048;
    private static final int HIGH_QUALITY_RENDER_TEXTURE_SIZE = 1536;
    private static final int HIGH_QUALITY_LEGACY_FALLBACK_SIZE = 768;
    private static final int MAX_RENDER_TEXTURE_SIZE = 2160;
    private static final int EDITOR_ART_WIDTH = 32;
    private static final int EDITOR_ART_HEIGHT = 64;
    private static final int ANIMATED_CAPE_TEXTURE_SIZE = 256;
    private static final int MAX_ANIMATED_RENDER_TEXTURE_SIZE = 512;
    private static final int MAX_REMOTE_ANIMATED_CAPES_PER_TICK = 1;
    private static final int MAX_REMOTE_ANIMATED_VISIBLE_PLAYERS = 4;
    private static final double REMOTE_ANIMATION_MAX_DISTANCE_SQUARED = 96.0 * 96.0;
    private static final long REMOTE_ANIMATION_BACKPRESSURE_MILLIS = 150L;
    private static final long REMOTE_ANIMATION_VISIBILITY_SCAN_INTERVAL_MILLIS = 500L;
    private static final long MAX_GIF_FRAME_DELAY_MILLIS = 1000L;
    private static final int ELYTRA_TEXTURE_WIDTH = 64;
    private static final int ELYTRA_TEXTURE_HEIGHT = 32;
    private static final int ELYTRA_UV_X = 22;
    private static final int ELYTRA_UV_Y = 0;
    private static final int ELYTRA_FACE_WIDTH = 20;
    private static final int ELYTRA_FACE_HEIGHT = 20;
    private static final int ELYTRA_EDGE_SIZE = 2;
    // Texture sizes tried from largest to smallest until the payload fits its size limit.
    private static final int[] SYNC_TEXTURE_SIZES = {2160, 1440, 1081, 1024, 768, 512, 384};
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};
    private static final byte[] JPEG_SIGNATURE = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF};
    private static final byte[] GIF87_SIGNATURE = {'G', 'I', 'F', '8', '7', 'a'};
    private static final byte[] GIF89_SIGNATURE = {'G', 'I', 'F', '8', '9', 'a'};
    private static final byte[] WEBP_RIFF_SIGNATURE = {'R', 'I', 'F', 'F'};
    private static final byte[] WEBP_FORMAT_SIGNATURE = {'W', 'E', 'B', 'P'};
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    private static final Pattern SHA256_PATTERN = Pattern.compile("[0-9a-fA-F]{64}");
    private static final Pattern LIVZ_ID_PATTERN = Pattern.compile("[0-9a-fA-F]{8,16}");
    /**
     * Each thread gets its own SHA-256 instance, because MessageDigest is not safe to share
     * between threads.
     */
    private static final ThreadLocal<MessageDigest> SHA256 = ThreadLocal.withInitial(() -> {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 indisponivel", exception);
        }
    });

    /**
     * There is a single daemon thread, so IO tasks run one at a time in submission order and do
     * not keep the JVM alive.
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
    private final Path cacheDir;
    private final Path cacheIndexFile;
    private final Path exportDir;
    private final Path importFile;
    private final Map<UUID, RemoteCapeEntry> remoteCapes = new ConcurrentHashMap<>();
    private final Map<UUID, Long> knownNoCapeUuids = new ConcurrentHashMap<>();

    private static final long KNOWN_NO_CAPE_TTL_MILLIS = 5L * 60L * 1000L; // 5 min

    private volatile BufferedImage highResolutionArt;
    private DynamicTexture currentTexture;
    private DynamicTexture currentElytraTexture;
    private Identifier currentTextureIdentifier;
    private Identifier currentElytraTextureIdentifier;
    private UUID localUuid;
    private boolean localVisible;
    private int localTextureVersion;

    private volatile boolean textureUpdatePending;
    private volatile boolean savePending;
    private volatile boolean networkSyncPending;
    private volatile boolean remoteMetadataSavePending;
    private volatile long nextTextureUpdateAtMillis;
    private volatile long nextSaveAtMillis;
    private volatile long nextRemoteMetadataSaveAtMillis;
    private String lastLocalSyncHash = "";
    private volatile boolean highResolutionArtDirty;
    private volatile String currentAssetSource = "editor";
    private volatile int cachedCapeCountValue;
    private volatile List<AnimatedCapeFrame> animatedCapeFrames = List.of();
    private int animatedCapeFrameIndex;
    private long nextAnimatedCapeFrameAtMillis;
    private Set<UUID> cachedVisibleRemoteAnimatedPlayers = Set.of();
    private long nextRemoteAnimationVisibilityScanAtMillis;
    private volatile CapeInfo currentCapeInfo = new CapeInfo("PNG", 128, 64, 0, false, 0, 0, "Padrão");

    public CapeTextureManager(Logger logger, CapeConfig config, Path configDir) {
        this.logger = logger;
        this.config = config;
        Path adaptiveDir = configDir.resolve("adaptivecapes");
        this.capeDir = adaptiveDir.resolve("capes");
        this.assetCapeDir = adaptiveDir.resolve("data").resolve("capes");
        this.cacheDir = adaptiveDir.resolve("remote-cache");
        this.cacheIndexFile = cacheDir.resolve("index.json");
        this.exportDir = adaptiveDir.resolve("exports");
        this.importFile = adaptiveDir.resolve("import_cape.png");
        this.localVisible = config.capeVisible();
    }

    public void initialize(Minecraft client) {
        loadRemoteCacheIndex();
        // Cleanup of the remote cache runs after the index has been loaded on the calling thread,
        // and it runs off that thread.
        CompletableFuture.runAsync(() -> cleanupRemoteCache(config.cloudCacheDays()), ioExecutor);
    }

    public void bindLocalPlayer(UUID uuid, Minecraft client) {
        // Binding the same UUID again is a no-op, so the local cape is loaded, rebuilt and
        // uploaded only once per player identity.
        if (uuid == null || uuid.equals(localUuid)) {
            return;
        }
        localUuid = uuid;
        // The order matters: the cape is loaded before the texture is built, and the texture is
        // built before the upload is requested, so the upload uses the freshly built texture.
        loadBestLocalCape();
        updateTextureNow(client);
        requestLocalUpload();
    }

    public CapeData data() {
        return capeData;
    }

    public CapeConfig config() {
        return config;
    }

    public CapeInfo localCapeInfo() {
        return currentCapeInfo;
    }

    public String localOriginalAssetFormat() {
        Path original = localOriginalAssetPath();
        return original == null ? "" : imageTypeFromPath(original, "");
    }

    public Identifier textureFor(UUID uuid) {
        if (!hasVisibleCape(uuid)) {
            return null;
        }
        if (uuid != null && uuid.equals(localUuid)) {
            return currentTextureIdentifier;
        }

        RemoteCapeEntry entry = remoteCapes.get(uuid);
        return entry == null ? null : entry.capeId;
    }

    public Identifier elytraTextureFor(UUID uuid) {
        if (!config.elytraCustomEnabled()
            || !config.elytraUseCapeDesign()
            || !hasVisibleCape(uuid)) {
            return null;
        }
        if (uuid != null && uuid.equals(localUuid)) {
            return currentElytraTextureIdentifier;
        }
        RemoteCapeEntry entry = remoteCapes.get(uuid);
        return entry == null ? null : entry.elytraId;
    }

    public boolean hasVisibleCape(UUID uuid) {
        if (uuid == null) {
            return false;
        }
        if (uuid.equals(localUuid)) {
            // Visibility also requires that the texture still has a backing image. A texture whose
            // pixel data has been released reports no cape instead of rendering an empty one.
            return localVisible && currentTextureIdentifier != null
                && TextureCompat.hasBackingImage(currentTexture, logger);
        }
        // The otherCapesVisible setting hides remote capes only; the local player's cape ignores
        // it.
        if (!config.otherCapesVisible()) {
            return false;
        }
        RemoteCapeEntry entry = remoteCapes.get(uuid);
        return entry != null && entry.visible && entry.capeId != null
            && TextureCompat.hasBackingImage(entry.nativeTexture, logger);
    }

    public boolean hasRemoteTexture(UUID uuid) {
        RemoteCapeEntry entry = uuid == null ? null : remoteCapes.get(uuid);
        // The local player never counts as having a remote texture, even if the map holds an entry
        // under the local UUID.
        return entry != null && entry.capeId != null && !uuid.equals(localUuid);
    }

    public boolean usesMod(UUID uuid) {
        if (uuid == null) {
            return false;
        }
        if (uuid.equals(localUuid)) {
            return true;
        }
        RemoteCapeEntry entry = remoteCapes.get(uuid);
        return entry != null && entry.metadata != null;
    }

    public boolean isKnownNoCape(UUID uuid) {
        if (uuid == null) return false;
        Long expiresAt = knownNoCapeUuids.get(uuid);
        if (expiresAt == null) return false;
        // The expiry is checked lazily on read, and an expired entry is removed here. Entries that
        // are never looked up again stay in the map.
        if (System.currentTimeMillis() >= expiresAt) {
            knownNoCapeUuids.remove(uuid);
            return false;
        }
        return true;
    }

    public void markKnownNoCape(UUID uuid) {
        if (uuid != null) {
            // Marking again restarts the five-minute window from now.
            knownNoCapeUuids.put(uuid, System.currentTimeMillis() + KNOWN_NO_CAPE_TTL_MILLIS);
        }
    }

    public boolean hasRemoteAnimatedTexture(UUID uuid, String hash) {
        if (uuid == null || hash == null) return false;
        RemoteCapeEntry entry = remoteCapes.get(uuid);
        return entry != null
            && hash.equals(entry.hash)
            && entry.frames.size() > 1
            && entry.capeId != null
            && !uuid.equals(localUuid);
    }

    public String remoteHash(UUID uuid) {
        RemoteCapeEntry entry = uuid == null ? null : remoteCapes.get(uuid);
        return entry == null ? "" : entry.hash;
    }

    public <T> CompletableFuture<T> supplyIo(Supplier<T> supplier) {
        return CompletableFuture.supplyAsync(supplier, ioExecutor);
    }

    public void setLocalVisible(boolean visible) {
        // Toggling to the same value does not set networkSyncPending, so repeated calls cause no
        // extra sync.
        boolean previous = localVisible;
        localVisible = visible;
        if (previous == visible) {
            return;
        }

        networkSyncPending = true;
    }

    public void markDirty(Minecraft client) {
        textureUpdatePending = true;
        savePending = true;
        networkSyncPending = true;
        long now = System.currentTimeMillis();
        // Math.max only pushes the texture update later and never earlier, so a burst of edits
        // produces one rebuild once the debounce time has passed since the latest edit. The save
        // time, by contrast, is simply reset.
        nextTextureUpdateAtMillis = Math.max(nextTextureUpdateAtMillis, now + config.editorTextureUpdateDebounceMillis());
        nextSaveAtMillis = now + config.editorSaveDebounceMillis();
        // tick runs right away, but with a positive debounce neither the texture update nor the
        // save is due yet. This call only advances animations and any work that was already due.
        tick(client);
    }

    /**
     * Editor edits do not raise networkSyncPending, unlike markDirty, so drawing in the editor
     * alone does not trigger a network sync.
     */
    public void markEditorDirty(Minecraft client) {
        currentAssetSource = "editor";
        // The high-resolution art is discarded so that currentCapeArt falls back to the editor's
        // 32x64 pixels, matching the CapeInfo set below.
        clearHighResolutionArt();
        currentCapeInfo = new CapeInfo("PNG", 32, 64, 0, false, 0, 0, "32x64");
        textureUpdatePending = true;
        savePending = true;
        long now = System.currentTimeMillis();
        nextTextureUpdateAtMillis = Math.max(nextTextureUpdateAtMillis, now + config.editorTextureUpdateDebounceMillis());
        nextSaveAtMillis = now + config.editorSaveDebounceMillis();
        tick(client);
    }

    public void tick(Minecraft client) {
        long now = System.currentTimeMillis();

        if (textureUpdatePending && now >= nextTextureUpdateAtMillis) {
            updateTextureNow(client);
        }
        if (shouldAdvanceAnimatedCape(now)) {
            advanceAnimatedCapeFrame(client, now);
        }
        advanceRemoteAnimatedCapeFrames(client, now);
        if (savePending && now >= nextSaveAtMillis) {
            saveLocalCapeFiles();
        }
        if (remoteMetadataSavePending && now >= nextRemoteMetadataSaveAtMillis) {
            saveRemoteCacheIndexNow();
        }
    }

    public void renderTick(Minecraft client) {
        long now = System.currentTimeMillis();
        if (shouldAdvanceAnimatedCape(now)) {
            advanceAnimatedCapeFrame(client, now);
        }
        advanceRemoteAnimatedCapeFrames(client, now);
    }

    /**
     * Unlike tick, flush ignores the debounce times and runs every pending step immediately.
     */
    public void flush(Minecraft client) {
        if (textureUpdatePending) {
            updateTextureNow(client);
        }
        if (savePending) {
            saveLocalCapeFiles();
        }
        if (remoteMetadataSavePending) {
            saveRemoteCacheIndexNow();
        }
    }

    public boolean consumeNetworkSyncPending() {
        // This is a read followed by a clear, not an atomic swap. A flag set between the two steps
        // by another thread is lost.
        boolean pending = networkSyncPending;
        networkSyncPending = false;
        return pending;
    }

    public boolean hasNetworkSyncPending() {
        return networkSyncPending;
    }

    public void clearNetworkSyncPending() {
        networkSyncPending = false;
    }

    public void resetLocalCape(Minecraft client) {
        // Resetting also drops the imported high-resolution art; otherwise currentCapeArt would
        // keep showing the imported image over the cleared editor data.
        capeData.clear(0);
        clearHighResolutionArt();
        markDirty(client);
    }

    public CapeSyncPayload localSyncPayload(boolean visible) {
        if (!visible) {
            // A hidden cape still carries the last hash sent, so the other side can tell which
            // cape was hidden; no image bytes are attached.
            return new CapeSyncPayload(false, lastLocalSyncHash, new byte[0]);
        }
        BufferedImage art = currentCapeArt();
        for (int textureSize : SYNC_TEXTURE_SIZES) {
            try {
                byte[] pngBytes = toPngBytes(renderCapeTextureForArt(art, textureSize));
                byte[] compressed = compress(pngBytes);
                // Stop at the first size whose compressed PNG is at most 1048576 bytes (1 MiB).
                // Sizes run from 2160 down to 384, so the largest render that fits wins; if none
                // fits, the loop falls through to an invisible payload.
                if (compressed.length <= 1048576) {
                    // The hash covers the uncompressed PNG and not the compressed bytes, so two
                    // compressions of the same image give the same hash.
                    String hash = sha256Hex(pngBytes);
                    lastLocalSyncHash = hash;
                    return new CapeSyncPayload(true, hash, compressed);
                }
            } catch (IOException exception) {
                logger.warn("[ZenveVio Capes] Nao foi possivel compactar a capa local em {} px.", textureSize, exception);
                return new CapeSyncPayload(false, lastLocalSyncHash, new byte[0]);
            }
        }
        logger.warn("[ZenveVio Capes] Capa local ignorada: PNG compactado excede o limite de {} bytes.",
            1048576);
        return new CapeSyncPayload(false, lastLocalSyncHash, new byte[0]);
    }

    public CapeCloudPayload localCloudPayload(String username, boolean visible, int maxCapeSizeBytes) {
        return localCloudPayload(username, visible, maxCapeSizeBytes, true);
    }

    public CapeCloudPayload localCloudPayload(String username, boolean visible, int maxCapeSizeBytes, boolean compressionEnabled) {
        if (!visible) {
            return new CapeCloudPayload("", username, false, new byte[0], System.currentTimeMillis(),
                OriginalAssetPayload.empty(), 0, 0, false, 0, 0);
        }
        BufferedImage art = currentCapeArt();
        // With compression off, only the first entry of SYNC_TEXTURE_SIZES (2160) is tried, so a
        // cape whose PNG exceeds maxCapeSizeBytes at that size is dropped instead of shrunk.
        int attempts = compressionEnabled ? SYNC_TEXTURE_SIZES.length : 1;
        for (int index = 0; index < attempts; index++) {
            int textureSize = SYNC_TEXTURE_SIZES[index];
            try {
                byte[] pngBytes = toPngBytes(renderCapeTextureForArt(art, textureSize));
                // This limit is checked against the raw PNG length, unlike localSyncPayload, which
                // checks the compressed length against a fixed 1 MiB.
                if (pngBytes.length > maxCapeSizeBytes) {
                    continue;
                }
                String hash = sha256Hex(pngBytes);
                lastLocalSyncHash = hash;
                // The original asset is read only after a render has fit, so it is never loaded
                // for a payload that gets dropped.
                OriginalAssetPayload original = localOriginalAssetPayload(config.maxImportFileBytes());
                if (original.hasBytes()) {
                    logger.debug("[ORIGINAL] {} format={} size={}", username, original.format(), original.bytes().length);
                }
                // Width, height and animation fields come from currentCapeInfo, which describes
                // the source asset and not the downscaled texture in pngBytes.
                return new CapeCloudPayload(hash, username, true, pngBytes, System.currentTimeMillis(),
                    original, currentCapeInfo.width(), currentCapeInfo.height(), currentCapeInfo.animated(),
                    currentCapeInfo.frameCount(), currentCapeInfo.animationFps());
            } catch (IOException exception) {
                logger.warn("[ZenveVio Capes] Nao foi possivel preparar a capa local para Cloud Sync em {} px.", textureSize, exception);
                return new CapeCloudPayload("", username, false, new byte[0], System.currentTimeMillis(),
                    OriginalAssetPayload.empty(), 0, 0, false, 0, 0);
            }
        }
        logger.warn("[ZenveVio Capes] Capa local ignorada no Cloud Sync: PNG excede o limite de {} bytes.",
            maxCapeSizeBytes);
        return new CapeCloudPayload("", username, false, new byte[0], System.currentTimeMillis(),
            OriginalAssetPayload.empty(), 0, 0, false, 0, 0);
    }

    public byte[] compressedLocalCapeBytes() {
        return localSyncPayload(true).compressedPng();
    }

    public boolean importFromConfiguredFile(Minecraft client) {
        return importFromPath(importFile, client);
    }

    public String importWithFileDialog(Minecraft client) {
        return importWithFileDialog(client, false);
    }

    public String importCapeWithFileDialog(Minecraft client) {
        return importWithFileDialog(client, true);
    }

    public String importWithFileDialogAsync(Minecraft client, Consumer<String> callback) {
        return importWithFileDialogAsync(client, false, callback);
    }

    public String importCapeWithFileDialogAsync(Minecraft client, Consumer<String> callback) {
        return importWithFileDialogAsync(client, true, callback);
    }

    private String importWithFileDialog(Minecraft client, boolean capeTextureMode) {
        Optional<Path> selectedPath = openFileDialog(capeTextureMode);
        if (selectedPath.isEmpty()) {
            return tr("message.adaptivecapes.import_cancelled");
        }
        ImportResult result = importPrepared(selectedPath.get(), client, capeTextureMode, true);
        return result.message();
    }

    private String importWithFileDialogAsync(Minecraft client, boolean capeTextureMode, Consumer<String> callback) {
        Optional<Path> selectedPath = openFileDialog(capeTextureMode);
        if (selectedPath.isEmpty()) {
            return tr("message.adaptivecapes.import_cancelled");
        }

        Path path = selectedPath.get();
        // Preparing the import (reading and decoding the file) runs on the single IO thread.
        // Applying the result is handed back to the client thread through safeClientExecute.
        CompletableFuture.supplyAsync(() -> {
            try {
                return prepareImport(path, capeTextureMode);
            } catch (IOException exception) {
                // The checked IOException is wrapped so that it reaches the exceptionally handler.
                throw new CompletionException(exception);
            }
        }, ioExecutor)
            .thenAccept(result -> safeClientExecute(client, () -> {
                applyPreparedImport(result, client, false, true);
                if (callback != null) {
                    callback.accept(result.message());
                }
            }))
            .exceptionally(throwable -> {
                String message = importFailureMessage(throwable);
                logger.warn("[ZenveVio Capes] Nao foi possivel importar {} em segundo plano: {}.",
                    path, message);
                if (callback != null) {
                    // The callback always runs on the client thread, whether the import succeeds
                    // or fails.
                    safeClientExecute(client, () -> callback.accept(message));
                }
                return null;
            });
        // This returns at once with an "importing" message; the final result arrives only through
        // the callback.
        return tr("message.adaptivecapes.importing");
    }
}
