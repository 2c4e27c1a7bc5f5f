/*
 * Keeps the local player's cape and the capes of other players in memory, on disk and as
 * registered Minecraft textures. Images come from files, the native file dialog, cloud payloads, a
 * cape download site and a procedural generator; each is size-checked on the single IO thread,
 * normalized into portrait art about twice as tall as it is wide, and applied on the client
 * thread. Applying an image fills the CapeData preview, stores highResolutionArt and optional GIF
 * frames, writes the original, render and metadata files, and rebuilds the cape and elytra
 * textures. Debounced flags with due times (texture update, file save, network sync, index save)
 * are drained by tick or flush, so the owner must call tick regularly. Remote players live in a
 * concurrent map of per-UUID entries whose hash, textures, frames and metadata are mirrored into a
 * JSON index under remote-cache.
 */
package com.zenvevio.cape;
import com.zenvevio.AdaptiveCapes;
import com.zenvevio.AdaptiveCapesGson;
import com.zenvevio.compat.MinecraftCompat;
import com.zenvevio.compat.NativeImageCompat;
import com.zenvevio.compat.SafeGifRenderer;
import com.zenvevio.compat.SafeTextureLoader;
import com.zenvevio.compat.TextureCompat;
import com.zenvevio.config.CapeConfig;
import com.google.gson.JsonSyntaxException;
import com.mojang.blaze3d.platform.NativeImage;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.lwjgl.util.tinyfd.TinyFileDialogs;
import org.slf4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Shared by the client thread and one IO thread; fields read from both are volatile, while texture
 * identifiers, frame indexes and scan times are only touched on the client thread, where texture
 * work re-posts itself through client.execute when called from elsewhere.
 */
public final class CapeTextureManager {
    /**
     * One pre-rendered animation step: the cape texture and elytra texture built from the same
     * composed GIF frame, plus how long it stays on screen, already clamped by
     * gifFrameDelayMillis.
     */
    private record AnimatedCapeFrame(BufferedImage capeTexture, BufferedImage elytraTexture, long delayMillis) {
    }
    /**
     * Per-remote-player state, created lazily by remoteEntry; every field is volatile because the
     * IO thread (decodeCompressedCape, cleanupOldCache) and the client thread both write entries.
     */
    private static final class RemoteCapeEntry {
        private volatile Identifier capeId;
        private volatile Identifier elytraId;
        /**
         * Texture behind capeId; remote animation overwrites its pixels in place and re-uploads it
         * instead of registering a new texture for each frame.
         */
        private volatile DynamicTexture nativeTexture;
        private volatile DynamicTexture nativeElytraTexture;
        private volatile boolean visible;
        /**
         * Counters bumped for every registration so each new texture gets a fresh identifier and
         * the old one can be destroyed after the swap.
         */
        private volatile int textureVersion;
        private volatile int elytraVersion;
        /**
         * SHA-256 hex of the PNG now shown for this player; an empty string means unknown or
         * cleared, which makes remoteHash comparisons fail and forces a reload.
         */
        private volatile String hash = "";
        /**
         * Persisted into index.json; null means nothing to persist, and usesMod treats a non-null
         * value as proof the player uses the mod.
         */
        private volatile RemoteCapeMetadata metadata;
        /**
         * Either empty or holding more than one frame, since replaceRemoteAnimatedFrames refuses
         * single-frame lists.
         */
        private volatile List<AnimatedCapeFrame> frames = List.of();
        private volatile int frameIndex;
        /**
         * Wall-clock time in milliseconds at which the next remote frame is due; zero once the
         * frames are cleared.
         */
        private volatile long nextFrameAtMillis;
    }

    /**
     * Cloud upload body: capePng is the rendered texture PNG (not gzip-compressed), while original
     * optionally carries the source file so other players can copy it in full quality.
     */
    public record CapeCloudPayload(String hash, String username, boolean visible, byte[] capePng,
                                   long updatedAt,
                                   OriginalAssetPayload original,
                                   int originalWidth, int originalHeight,
                                   boolean animated, int frameCount, int animationFps) {
        /**
         * The three accessors turn a missing original into empty values so callers never need a
         * null check.
         */
        public String originalFileName() { return original == null ? "" : original.fileName(); }
        public String originalFormat() { return original == null ? "" : original.format(); }
        public byte[] originalBytes() { return original == null ? new byte[0] : original.bytes(); }
    }

    /**
     * Raw bytes of the preserved original file together with its file name and normalized
     * extension.
     */
    public record OriginalAssetPayload(String fileName, String format, byte[] bytes) {
        /**
         * Shared "nothing to send" value used when the payload is hidden, too large or unreadable.
         */
        private static OriginalAssetPayload empty() {
            return new OriginalAssetPayload("", "", new byte[0]);
        }

        /**
         * Distinguishes a real original from the empty placeholder; both null and zero-length byte
         * arrays count as absent.
         */
        private boolean hasBytes() {
            return this.bytes != null && this.bytes.length > 0;
        }
    }

    /**
     * Direct sync body: compressedPng is the gzip of the rendered PNG, and hash covers the
     * uncompressed PNG bytes so receivers can check it after decompressing.
     */
    public record CapeSyncPayload(boolean visible, String hash, byte[] compressedPng) {
    }

    /**
     * Outcome of a synchronous import: whether anything was applied plus the translated message to
     * show.
     */
    private record ImportResult(boolean imported, String message) {
    }

    /**
     * Describes the source image the cape came from, not the rendered texture: width, height and
     * bytes are the source's, and quality is a display label such as "Pixel Art" or the configured
     * resolution name.
     */
    public record CapeInfo(String type, int width, int height, long bytes, boolean animated, int frameCount,
                           int animationFps, String quality) {}

    // Placement and disposal method of a single GIF frame on the logical canvas.
    private record GifFrameMetadata(int x,
                                    int y,
                                    int width,
                                    int height,
                                    String disposalMethod) {
        /**
         * Compared against the disposalMethod string read from the GIF metadata tree; any other
         * value, including "none", leaves the canvas as drawn.
         */
        private boolean restoreToBackground() {
            return "restoreToBackgroundColor".equals(disposalMethod);
        }

        private boolean restoreToPrevious() {
            return "restoreToPrevious".equals(disposalMethod);
        }
    }

    /**
     * Everything an import needs, computed off the client thread so that applyPreparedImport only
     * has to swap state and write files.
     */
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

    /**
     * The image is either the only decoded picture or the first composed GIF frame; frames stays
     * empty unless a GIF produced more than one usable frame, and animated mirrors that.
     */
    private record ImportedLocalImage(
            BufferedImage image,
            List<AnimatedCapeFrame> frames,
            boolean animated) {
        /**
         * Releases every pixel buffer held by the result; called where neither the image nor the
         * frames will be kept.
         */
        private void close() {
            image.flush();
            frames.forEach(frame -> {
                frame.capeTexture().flush();
                frame.elytraTexture().flush();
            });
        }
    }

    /**
     * A composed, cover-resized GIF frame for preview screens, with its display delay in
     * milliseconds.
     */
    public record CloudPreviewFrame(BufferedImage art, long delayMillis) {
    }

    /**
     * Describes a file written to the cape library, with the type label used to show and later
     * re-import it.
     */
    public record LibrarySnapshot(Path path, boolean animated, String type, long bytes, int frameCount,
            int animationFps) {}

    /**
     * Remote animated original decoded on the IO thread and later applied on the client thread by
     * applyRemoteOriginalCape.
     */
    private record PreparedRemoteOriginalCape(
            UUID uuid,
            String username,
            String hash,
            long updatedAt,
            BufferedImage previewImage,
            List<AnimatedCapeFrame> frames,
            int frameCount,
            int animationFps
    ) {
        /**
         * Frees the preview and every frame when the prepared data cannot be applied.
         */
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

    /**
     * Serialized into index.json through Gson; lastSeen drives expiry in cleanupOldCache, and
     * source records where the cape came from ("CLOUD" or "CLOUD_GIF").
     */
    public record RemoteCapeMetadata(String uuid, String username, String hash, long updatedAt, long lastSeen,
            String source, boolean visible) {}

    /**
     * Written as metadata.json next to the original and render files; renderWidth and renderHeight
     * are fixed at 64x32 to match persistRenderAsset.
     */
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

    /**
     * State captured on the calling thread so writeLocalCapeFilesNow can run on the IO thread; the
     * high-resolution art is an explicit copy and the dirty flag is the value it had at capture
     * time.
     */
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

    /**
     * PNG hash and normalized image returned from the IO thread to the client-thread registration
     * step.
     */
    private record DecodedCape(String hash, BufferedImage image) {
    }

    /**
     * Root object of index.json.
     */
    private record RemoteCapeIndex(List<RemoteCapeMetadata> capes) {
    }

    /**
     * Controls how portrait art is cut into the two elytra wings; scale is pixels per elytra
     * texel, so the texture is 64*scale by 32*scale.
     */
    private record ElytraTextureOptions(
            int scale,
            boolean swapWings,
            boolean mirrorLeftWing,
            boolean mirrorRightWing,
            String imageFit,
            double zoom,
            boolean cropCenter,
            boolean useWingMask,
            boolean useNearestNeighbor
    ) {
        /**
         * Scale 24 gives a 1536x768 texture, with contain fit, no zoom, centered crop, wing mask
         * and nearest-neighbour scaling.
         */
        private static ElytraTextureOptions defaults() {
            return new ElytraTextureOptions(24, false, false, false, "contain", 1.0, true, true, true);
        }

        private static ElytraTextureOptions from(CapeConfig config) {
            return from(config, 0);
        }

        /**
         * A positive capeTextureSize makes the scale follow the cape texture so both share pixel
         * density; otherwise the configured resolution string decides. Nearest-neighbour turns on
         * if any of the three pixel-preserving flags is set.
         */
        private static ElytraTextureOptions from(CapeConfig config, int capeTextureSize) {
            if (config == null) {
                return defaults();
            }
            return new ElytraTextureOptions(
                    capeTextureSize > 0 ? scaleFromCapeTextureSize(capeTextureSize) : parseScale(config.elytraGeneratedResolution()),
                    config.elytraSwapWings(),
                    config.elytraMirrorLeftWing(),
                    config.elytraMirrorRightWing(),
                    normalizeFit(config.elytraImageFit()),
                    clamp(config.elytraZoom(), 0.5, 2.0),
                    config.elytraCropCenter(),
                    config.elytraUseWingMask(),
                    config.elytraUseNearestNeighbor()
                            || config.elytraPreservePixelArt()
                            || config.elytraAvoidBlur()
            );
        }

        private boolean useCoverFit() {
            return "cover".equals(imageFit);
        }

        /**
         * Turns "WIDTHxHEIGHT" into a scale between 8 and 24: "1536x768" gives 24, "512x256" gives
         * 8, and "32x16" is below 64x32 so it also gives 8. Text that does not match the pattern,
         * or that overflows an int, falls back to 24.
         */
        private static int parseScale(String resolution) {
            if (resolution == null || !resolution.matches("\\d+x\\d+")) {
                return 24;
            }
            String[] parts = resolution.toLowerCase().split("x", 2);
            try {
                int width = Integer.parseInt(parts[0]);
                int height = Integer.parseInt(parts[1]);
                if (width < ELYTRA_TEXTURE_WIDTH || height < ELYTRA_TEXTURE_HEIGHT) {
                    return 8;
                }
                int widthScale = Math.max(1, width / ELYTRA_TEXTURE_WIDTH);
                int heightScale = Math.max(1, height / ELYTRA_TEXTURE_HEIGHT);
                // The smaller axis decides, so "2048x512" gives min(32, 16) = 16.
                return Math.max(8, Math.min(24, Math.min(widthScale, heightScale)));
            } catch (NumberFormatException ignored) {
                return 24;
            }
        }

        /**
         * Rounds the cape size to 64-pixel units and clamps it to 8..24: 1536 gives 24, 256 gives
         * 4 and is raised to 8, 2160 gives 34 and is cut to 24.
         */
        private static int scaleFromCapeTextureSize(int capeTextureSize) {
            int scale = Math.max(1, (int) Math.round(capeTextureSize / 64.0));
            return Math.max(8, Math.min(24, scale));
        }

        /**
         * Only a case-insensitive "cover" selects cover; everything else, null included, becomes
         * "contain".
         */
        private static String normalizeFit(String fit) {
            return "cover".equalsIgnoreCase(fit) ? "cover" : "contain";
        }

        private static double clamp(double value, double min, double max) {
            return Math.max(min, Math.min(max, value));
        }
    }

    private static final int DEFAULT_REMOTE_CACHE_DAYS = 30;
    /**
     * Hard limit for any decoded image: 8192 pixels per side and 64 Mi pixels in total, so
     * 8192x8192 is exactly at the limit.
     */
    private static final int MAX_ACCEPTED_DIMENSION = 8192;
    private static final long MAX_ACCEPTED_PIXELS = 64L * 1024L * 1024L;
    /**
     * Preferred portrait size when normalizeHighResolutionArt runs in high-quality mode; the
     * height is twice the width.
     */
    private static final int HIGH_QUALITY_ART_WIDTH = 1024;
    private static final int HIGH_QUALITY_ART_HEIGHT = 2048;
    private static final int HIGH_QUALITY_RENDER_TEXTURE_SIZE = 1536;
    /**
     * Last texture size tried by updateTextureNow before it switches to the generated fallback
     * pattern.
     */
    private static final int HIGH_QUALITY_LEGACY_FALLBACK_SIZE = 768;
    /**
     * Upper bound for any cape texture side; used by renderTextureSize, safeRenderTextureLimit and
     * normalizeSyncedCape.
     */
    private static final int MAX_RENDER_TEXTURE_SIZE = 2160;
    /**
     * Editor art is 32x64, built by sampling every second pixel of the CapeData portrait.
     */
    private static final int EDITOR_ART_WIDTH = 32;
    private static final int EDITOR_ART_HEIGHT = 64;
    /**
     * Animated frames are pre-rendered between 256 and 512 pixels to limit the memory held by
     * every frame pair.
     */
    private static final int ANIMATED_CAPE_TEXTURE_SIZE = 256;
    private static final int MAX_ANIMATED_RENDER_TEXTURE_SIZE = 512;
    /**
     * Remote animation budget: one frame upload per tick, at most four animated players, only
     * within 96 blocks, a 150 ms push-back for players skipped this tick, and a player scan every
     * 500 ms.
     */
    private static final int MAX_REMOTE_ANIMATED_CAPES_PER_TICK = 1;
    private static final int MAX_REMOTE_ANIMATED_VISIBLE_PLAYERS = 4;
    private static final double REMOTE_ANIMATION_MAX_DISTANCE_SQUARED = 96.0 * 96.0;
    private static final long REMOTE_ANIMATION_BACKPRESSURE_MILLIS = 150L;
    private static final long REMOTE_ANIMATION_VISIBILITY_SCAN_INTERVAL_MILLIS = 500L;
    /**
     * Upper bound for a single GIF frame delay, so a frame stays on screen for at most one second.
     */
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
    /**
     * Compared byte by byte against the start of the data by hasSignature to recognize formats
     * whatever the file name says.
     */
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};
    private static final byte[] JPEG_SIGNATURE = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF};
    private static final byte[] GIF87_SIGNATURE = new byte[]{0x47, 0x49, 0x46, 0x38, 0x37, 0x61};
    private static final byte[] GIF89_SIGNATURE = new byte[]{0x47, 0x49, 0x46, 0x38, 0x39, 0x61};
    private static final byte[] WEBP_RIFF_SIGNATURE = {'R', 'I', 'F', 'F'};
    private static final byte[] WEBP_FORMAT_SIGNATURE = {'W', 'E', 'B', 'P'};
    /**
     * Lowercase digits used by sha256Hex, so generated hashes are always lowercase.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    /**
     * A full SHA-256 hex string, exactly 64 hex characters in either case.
     */
    private static final Pattern SHA256_PATTERN = Pattern.compile("[0-9a-fA-F]{64}");
    /**
     * A download-site cape id is 8 to 16 hex characters after sanitizing; anything else is treated
     * as a banner code.
     */
    private static final Pattern LIVZ_ID_PATTERN = Pattern.compile("[0-9a-fA-F]{8,16}");
    /**
     * Compressed sync payloads may use at most 1 MiB; decompressed PNGs and cached cloud PNGs may
     * use at most 10 MiB.
     */
    private static final int MAX_REMOTE_CAPE_BYTES = 1024 * 1024;
    private static final int MAX_REMOTE_CACHE_BYTES = 10 * 1024 * 1024;
    /**
     * One digest per thread, because sha256Hex runs on both the client and IO threads and a
     * MessageDigest instance keeps internal state between calls.
     */
    private static final ThreadLocal<MessageDigest> SHA256 = ThreadLocal.withInitial(() -> {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 indisponivel", exception);
        }
    });

    /**
     * Single daemon thread, so background reads, decodes and file writes run one at a time in
     * submission order and never keep the JVM alive at exit.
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
    /**
     * Concurrent map because the IO thread creates entries through remoteEntry while the client
     * thread iterates it to animate capes.
     */
    private final Map<UUID, RemoteCapeEntry> remoteCapes = new ConcurrentHashMap<>();
    /**
     * UUID to expiry time in milliseconds for players known to have no cape; entries are dropped
     * lazily by isKnownNoCape.
     */
    private final Map<UUID, Long> knownNoCapeUuids = new ConcurrentHashMap<>();

    private static final long KNOWN_NO_CAPE_TTL_MILLIS = 5L * 60L * 1000L; // 5 min

    /**
     * When set, this is the authoritative art for rendering, syncing and exporting; when null the
     * art is derived from capeData in currentCapeArt.
     */
    private volatile BufferedImage highResolutionArt;
    /**
     * The live local textures and their identifiers; replaced together by updateTextureNow and
     * changed only on the client thread.
     */
    private DynamicTexture currentTexture;
    private DynamicTexture currentElytraTexture;
    private Identifier currentTextureIdentifier;
    private Identifier currentElytraTextureIdentifier;
    private UUID localUuid;
    private boolean localVisible;
    /**
     * Incremented for each local rebuild so every new texture gets an identifier different from
     * the one still registered.
     */
    private int localTextureVersion;

    /**
     * Pending-work flags paired with due times; tick runs each job once its time has passed, while
     * flush runs them regardless of time.
     */
    private volatile boolean textureUpdatePending;
    private volatile boolean savePending;
    private volatile boolean networkSyncPending;
    private volatile boolean remoteMetadataSavePending;
    private volatile long nextTextureUpdateAtMillis;
    private volatile long nextSaveAtMillis;
    private volatile long nextRemoteMetadataSaveAtMillis;
    /**
     * Hash of the last payload built for upload, reused in hidden payloads so peers can still
     * reference the previous cape.
     */
    private String lastLocalSyncHash = "";
    /**
     * True when the in-memory art differs from the .high.png on disk; cleared when a save snapshot
     * is taken.
     */
    private volatile boolean highResolutionArtDirty;
    /**
     * Origin label of the current art; "editor" makes currentCapeArt build its art from the
     * CapeData portrait.
     */
    private volatile String currentAssetSource = "editor";
    /**
     * Counter kept by hand: raised for each newly written cache file and each visible index entry,
     * lowered for each expired file, and zeroed when the cache is cleared.
     */
    private volatile int cachedCapeCountValue;
    /**
     * Local animation frames, either empty or holding more than one entry; the index and due time
     * are used only on the client thread.
     */
    private volatile List<AnimatedCapeFrame> animatedCapeFrames = List.of();
    private int animatedCapeFrameIndex;
    private long nextAnimatedCapeFrameAtMillis;
    /**
     * Result of the last player scan, reused until the next scan time so the player list is not
     * walked on every frame.
     */
    private Set<UUID> cachedVisibleRemoteAnimatedPlayers = Set.of();
    private long nextRemoteAnimationVisibilityScanAtMillis;
    /**
     * Default description shown before any cape is loaded.
     */
    private volatile CapeInfo currentCapeInfo = new CapeInfo("PNG", 128, 64, 0L, false, 0, 0, "Padrão");

    /**
     * Only derives paths under configDir/adaptivecapes and copies the visibility setting; no files
     * are touched until initialize or a load runs.
     */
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

    /**
     * Reads the remote index synchronously so remote hashes and metadata exist before the first
     * player is seen, then queues cache cleanup on the IO thread.
     */
    public void initialize(Minecraft client) {
        loadRemoteCacheIndex();
        CompletableFuture.runAsync(() -> cleanupRemoteCache(config.cloudCacheDays()), ioExecutor);
    }

    /**
     * Ignores null and the already-bound UUID, so it can be called repeatedly; a new UUID loads
     * that player's saved cape, rebuilds the textures and asks for an upload.
     */
    public void bindLocalPlayer(UUID uuid, Minecraft client) {
        if (uuid == null || uuid.equals(localUuid)) {
            return;
        }
        localUuid = uuid;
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

    /**
     * Lowercase extension of the preserved original, or an empty string when no original exists.
     */
    public String localOriginalAssetFormat() {
        Path original = localOriginalAssetPath();
        return original == null ? "" : imageTypeFromPath(original, "");
    }

    /**
     * Returns the texture identifier to draw, or null when hasVisibleCape says the player should
     * show none.
     */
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

    /**
     * Custom elytra textures need both elytra config switches plus a visible cape; the remote
     * elytra identifier may still be null if registration failed.
     */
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

    /**
     * The local player depends on localVisible, while remote players also need the
     * otherCapesVisible setting; in both cases the texture must still have a backing image.
     */
    public boolean hasVisibleCape(UUID uuid) {
        if (uuid == null) {
            return false;
        }
        if (uuid.equals(localUuid)) {
            return localVisible && currentTextureIdentifier != null
                && TextureCompat.hasBackingImage(currentTexture, logger);
        }
        if (!config.otherCapesVisible()) {
            return false;
        }
        RemoteCapeEntry entry = remoteCapes.get(uuid);
        return entry != null && entry.visible && entry.capeId != null
            && TextureCompat.hasBackingImage(entry.nativeTexture, logger);
    }

    /**
     * True only for another player whose cape identifier is registered, whether or not it is
     * currently visible.
     */
    public boolean hasRemoteTexture(UUID uuid) {
        RemoteCapeEntry entry = uuid == null ? null : remoteCapes.get(uuid);
        return entry != null && entry.capeId != null && !uuid.equals(localUuid);
    }

    /**
     * The local player always counts; remote players count once any metadata was recorded from the
     * cloud or the index.
     */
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

    /**
     * An expired entry is removed on read and reported as unknown, so the next lookup can query
     * again.
     */
    public boolean isKnownNoCape(UUID uuid) {
        if (uuid == null) return false;
        Long expiresAt = knownNoCapeUuids.get(uuid);
        if (expiresAt == null) return false;
        if (System.currentTimeMillis() >= expiresAt) {
            knownNoCapeUuids.remove(uuid);
            return false;
        }
        return true;
    }

    /**
     * Suppresses repeated lookups for five minutes from now.
     */
    public void markKnownNoCape(UUID uuid) {
        if (uuid != null) {
            knownNoCapeUuids.put(uuid, System.currentTimeMillis() + KNOWN_NO_CAPE_TTL_MILLIS);
        }
    }

    /**
     * True when the given hash is showing and it is animated, meaning more than one frame is
     * stored.
     */
    public boolean hasRemoteAnimatedTexture(UUID uuid, String hash) {
        if (uuid == null || hash == null) return false;
        RemoteCapeEntry entry = remoteCapes.get(uuid);
        return entry != null
            && hash.equals(entry.hash)
            && entry.frames.size() > 1
            && entry.capeId != null
            && !uuid.equals(localUuid);
    }

    /**
     * Empty string when the player has no entry or no known cape.
     */
    public String remoteHash(UUID uuid) {
        RemoteCapeEntry entry = uuid == null ? null : remoteCapes.get(uuid);
        return entry == null ? "" : entry.hash;
    }

    /**
     * Runs on the same single IO thread as imports and saves, so a long task delays them.
     */
    public <T> CompletableFuture<T> supplyIo(Supplier<T> supplier) {
        return CompletableFuture.supplyAsync(supplier, ioExecutor);
    }

    /**
     * Only a real change flags a network sync; textures and the config value are left alone.
     */
    public void setLocalVisible(boolean visible) {
        boolean previous = localVisible;
        localVisible = visible;
        if (previous == visible) {
            return;
        }

        networkSyncPending = true;
    }

    /**
     * Schedules texture rebuild, file save and network sync, then calls tick so any work that is
     * already due runs now.
     */
    public void markDirty(Minecraft client) {
        textureUpdatePending = true;
        savePending = true;
        networkSyncPending = true;
        long now = System.currentTimeMillis();
        // Max keeps an already later texture update from being pulled earlier; the save time
        // instead resets on every call, so saves slide back while edits continue.
        nextTextureUpdateAtMillis = Math.max(nextTextureUpdateAtMillis, now + config.editorTextureUpdateDebounceMillis());
        nextSaveAtMillis = now + config.editorSaveDebounceMillis();
        tick(client);
    }

    /**
     * Drops the high-resolution art and any animation frames so currentCapeArt derives from the
     * edited CapeData pixels; unlike markDirty it does not flag a network sync.
     */
    public void markEditorDirty(Minecraft client) {
        currentAssetSource = "editor";
        clearHighResolutionArt();
        currentCapeInfo = new CapeInfo("PNG", EDITOR_ART_WIDTH, EDITOR_ART_HEIGHT, 0, false, 0, 0, "32x64");
        textureUpdatePending = true;
        savePending = true;
        long now = System.currentTimeMillis();
        nextTextureUpdateAtMillis = Math.max(nextTextureUpdateAtMillis, now + config.editorTextureUpdateDebounceMillis());
        nextSaveAtMillis = now + config.editorSaveDebounceMillis();
        tick(client);
    }

    /**
     * Order matters: a due texture rebuild runs before animation so frames are copied into the
     * newest texture, and file saves follow so they capture the latest state.
     */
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

    /**
     * Animation-only pass for per-frame calls, keeping file and texture work on the tick path.
     */
    public void renderTick(Minecraft client) {
        long now = System.currentTimeMillis();
        if (shouldAdvanceAnimatedCape(now)) {
            advanceAnimatedCapeFrame(client, now);
        }
        advanceRemoteAnimatedCapeFrames(client, now);
    }

    /**
     * Runs every pending job immediately regardless of its due time; used before exports and for
     * synchronous imports.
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

    /**
     * Returns whether an upload was requested and clears the request in the same call.
     */
    public boolean consumeNetworkSyncPending() {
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

    /**
     * Clears the editor pixels with fill value 0 and drops high-resolution art and frames before
     * scheduling all work.
     */
    public void resetLocalCape(Minecraft client) {
        capeData.clear(0);
        clearHighResolutionArt();
        markDirty(client);
    }

    /**
     * Renders the current art at each SYNC_TEXTURE_SIZES entry, largest first, and returns the
     * first gzip result of at most 1 MiB. For example, if 2160 compresses to 1.3 MiB and 1440 to
     * 0.8 MiB, the 1440 version is sent. A hidden cape sends no bytes but keeps the last hash.
     */
    public CapeSyncPayload localSyncPayload(boolean visible) {
        if (!visible) {
            return new CapeSyncPayload(false, lastLocalSyncHash, new byte[0]);
        }
        BufferedImage art = currentCapeArt();
        for (int textureSize : SYNC_TEXTURE_SIZES) {
            try {
                byte[] pngBytes = toPngBytes(renderCapeTextureForArt(art, textureSize));
                byte[] compressed = compress(pngBytes);
                if (compressed.length <= MAX_REMOTE_CAPE_BYTES) {
                    // The hash covers the uncompressed PNG, matching what decodeCompressedCape
                    // recomputes after decompressing.
                    String hash = sha256Hex(pngBytes);
                    lastLocalSyncHash = hash;
                    return new CapeSyncPayload(true, hash, compressed);
                }
            } catch (IOException exception) {
                logger.warn("[ZenveVio Capes] Nao foi possivel compactar a capa local em {} px.", textureSize, exception);
                // An encoding failure stops the search instead of trying smaller sizes, and the
                // payload is sent as hidden.
                return new CapeSyncPayload(false, lastLocalSyncHash, new byte[0]);
            }
        }
        logger.warn("[ZenveVio Capes] Capa local ignorada: PNG compactado excede o limite de {} bytes.",
            MAX_REMOTE_CAPE_BYTES);
        return new CapeSyncPayload(false, lastLocalSyncHash, new byte[0]);
    }

    public CapeCloudPayload localCloudPayload(String username, boolean visible, int maxCapeSizeBytes) {
        return localCloudPayload(username, visible, maxCapeSizeBytes, true);
    }

    /**
     * Unlike localSyncPayload, the limit is checked against the raw PNG size; with compression
     * disabled only the 2160 size is tried. The original file is attached when it fits
     * maxImportFileBytes, and the dimensions come from currentCapeInfo, which describes the source
     * image.
     */
    public CapeCloudPayload localCloudPayload(String username, boolean visible, int maxCapeSizeBytes, boolean compressionEnabled) {
        if (!visible) {
            return new CapeCloudPayload("", username, false, new byte[0], System.currentTimeMillis(),
                OriginalAssetPayload.empty(), 0, 0, false, 0, 0);
        }
        BufferedImage art = currentCapeArt();
        // With compressionEnabled false only the first, largest size is tried, so a large render
        // is skipped rather than downscaled.
        int attempts = compressionEnabled ? SYNC_TEXTURE_SIZES.length : 1;
        for (int index = 0; index < attempts; index++) {
            int textureSize = SYNC_TEXTURE_SIZES[index];
            try {
                byte[] pngBytes = toPngBytes(renderCapeTextureForArt(art, textureSize));
                if (pngBytes.length > maxCapeSizeBytes) {
                    continue;
                }
                String hash = sha256Hex(pngBytes);
                lastLocalSyncHash = hash;
                // Looked up only after a render fits, so no original is read for payloads that are
                // skipped.
                OriginalAssetPayload original = localOriginalAssetPayload(config.maxImportFileBytes());
                if (original.hasBytes()) {
                    logger.debug("[ORIGINAL] {} format={} size={}", username, original.format(), original.bytes().length);
                }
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

    /**
     * Imports the fixed import_cape.png in the config folder as plain art and applies it
     * synchronously.
     */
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

    /**
     * Blocks the calling thread on the native dialog and on the whole import; capeTextureMode
     * makes non-portrait images go through vanilla-texture detection instead of plain cover
     * resizing.
     */
    private String importWithFileDialog(Minecraft client, boolean capeTextureMode) {
        Optional<Path> selectedPath = openFileDialog(capeTextureMode);
        if (selectedPath.isEmpty()) {
            return tr("message.adaptivecapes.import_cancelled");
        }
        return importPrepared(selectedPath.get(), client, capeTextureMode, true).message();
    }

    /**
     * The dialog itself is synchronous, but decoding runs on the IO thread and applying runs on
     * the client thread without a full flush. The returned "importing" text is shown at once, and
     * the callback later receives the result or failure message on the client thread.
     */
    private String importWithFileDialogAsync(Minecraft client, boolean capeTextureMode, Consumer<String> callback) {
        Optional<Path> selectedPath = openFileDialog(capeTextureMode);
        if (selectedPath.isEmpty()) {
            return tr("message.adaptivecapes.import_cancelled");
        }

        Path path = selectedPath.get();
        CompletableFuture.supplyAsync(() -> {
            try {
                return prepareImport(path, capeTextureMode);
            } catch (IOException exception) {
                // Wrapped so the failure reaches exceptionally, where importFailureMessage unwraps
                // it back to the root cause.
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
                    safeClientExecute(client, () -> callback.accept(message));
                }
                return null;
            });
        return tr("message.adaptivecapes.importing");
    }

    /**
     * Creates the import folder so the dialog can open inside it; if that fails the dialog still
     * opens. A null or blank selection means the user cancelled.
     */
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
        return selectedPath == null || selectedPath.isBlank() ? Optional.empty() : Optional.of(Path.of(selectedPath));
    }

    /**
     * Plain-art import of a given file; returns whether it was applied.
     */
    public boolean importFromPath(Path path, Minecraft client) {
        return importPrepared(path, client, false, true).imported();
    }

    /**
     * Same as importFromPath but in cape-texture mode, where square vanilla-layout textures are
     * unpacked.
     */
    public boolean importCapeTextureFromPath(Path path, Minecraft client) {
        return importPrepared(path, client, true, true).imported();
    }

    /**
     * Applies another player's rendered cloud cape as the local cape. The base64 text is decoded
     * under the cloud size limit, its SHA-256 must equal the advertised hash, and the bytes must
     * read as a GIF or PNG. Portrait art goes through the configured high-resolution path and
     * anything else through normalizeImportedCape; then the cape is made visible, persisted and
     * rebuilt.
     */
    public String importCloudCapeAsLocal(String username,
                                         String hash,
                                         boolean visible,
                                         String capeBase64,
                                         Minecraft client) {
        if (!visible) {
            return tr("message.adaptivecapes.player_has_no_public_cape");
        }
        // Rejecting non-hash text here also keeps invalid input from reaching the later
        // equalsIgnoreCase comparison.
        if (!isSha256Hash(hash)) {
            return tr("message.adaptivecapes.public_cape_invalid");
        }

        try {
            byte[] bytes = decodeCloudPayload(capeBase64, config.cloudMaxCapeSizeBytes());
            if (!sha256Hex(bytes).equalsIgnoreCase(hash)) {
                return tr("message.adaptivecapes.public_cape_invalid");
            }
            ImportedLocalImage importedImage = readValidatedCloudImportImage(bytes);
            BufferedImage source = importedImage.image();
            BufferedImage art = isPortraitArt(source)
                    ? normalizeConfiguredHighResolutionArt(source)
                    : normalizeImportedCape(source);
            if (art == null) {
                importedImage.close();
                return tr("message.adaptivecapes.public_cape_invalid");
            }

            // Binding first matters because every file path used below is keyed by localUuid.
            ensureLocalPlayerBoundForEdit(client);
            currentAssetSource = "copied";
            // A render copy has no source file of its own, so earlier original.* files are deleted
            // rather than left to describe another cape.
            clearLocalOriginalAssets();
            // Order matters: replaceHighResolutionArt clears any animation frames, so
            // setAnimatedCapeFrames must run after it.
            loadPortraitPreviewIntoCapeData(art);
            replaceHighResolutionArt(art);
            setAnimatedCapeFrames(importedImage.frames());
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

            // Turning visibility on and marking dirty also flags a network sync, so the copied
            // cape is uploaded as the player's own.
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

    /**
     * Applies another player's full original file, keeping its format. A GIF is stored as gif and
     * animated; other files take their type from the file name extension, defaulting to png. The
     * original is saved as the local original, so later exports and uploads carry it.
     */
    public String importCloudOriginalAsLocal(String username,
                                             byte[] originalBytes,
                                             String originalFileName,
                                             Minecraft client) {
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
            // Accepts GIF, PNG, JPEG or WebP signatures, or a supported file name, within
            // maxImportFileBytes.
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
            String imageType = importedImage.animated()
                    ? "gif"
                    : imageTypeFromFileName(originalFileName, "png");
            // Saving the bytes as the new original also deletes any other original.* file, keeping
            // exactly one for localOriginalAssetPath to find.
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

    /**
     * Builds a portrait preview from a rendered cloud PNG; a result from toPortraitArt is used,
     * otherwise a plain ARGB copy. The decoded image is flushed in every case because both results
     * are separate images.
     */
    public BufferedImage decodeCloudRenderPreview(byte[] renderPngBytes) {
        if (renderPngBytes == null || renderPngBytes.length == 0) {
            return null;
        }

        BufferedImage decoded = null;
        try {
            decoded = readValidatedPng(renderPngBytes, config.cloudMaxCapeSizeBytes());
            BufferedImage art = toPortraitArt(decoded);
            return art != null ? art : copyArgb(decoded);
        } catch (IOException exception) {
            logger.warn("[ZenveVio Capes] Nao foi possivel gerar previa do render copiado.", exception);
            return null;
        } finally {
            if (decoded != null) {
                decoded.flush();
            }
        }
    }

    /**
     * Returns an ARGB copy of the original's first image or first composed GIF frame; the decoded
     * data is released in finally whether or not decoding succeeded.
     */
    public BufferedImage decodeCloudOriginalPreview(byte[] originalBytes, String originalFileName) {
        if (originalBytes == null || originalBytes.length == 0) {
            return null;
        }

        ImportedLocalImage importedImage = null;
        try {
            importedImage = readValidatedCloudOriginalImportImage(originalBytes, originalFileName);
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

    /**
     * Composes every GIF frame on a logical-screen canvas, following each frame's disposal method,
     * and cover-resizes the result to the configured art size. Data is treated as a GIF by
     * extension or signature. Frames that fail are skipped, and a list is returned only when more
     * than one frame survives, so stills yield an empty list.
     */
    public List<CloudPreviewFrame> decodeCloudOriginalPreviewFrames(byte[] originalBytes, String originalFileName) {
        if (originalBytes == null || originalBytes.length == 0) {
            return List.of();
        }

        String fileName = originalFileName == null ? "" : originalFileName.toLowerCase(Locale.ROOT);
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
                // seekForwardOnly is false so frames can be read by index in the loop below.
                reader.setInput(stream, false, true);
                int[] logicalSize = gifLogicalSize(reader);
                if (!isAcceptedGifDimensions(logicalSize[0], logicalSize[1])) {
                    return List.of();
                }

                // The canvas is the logical screen; each frame is drawn at its own offset and may
                // cover only part of it.
                BufferedImage canvas = new BufferedImage(logicalSize[0], logicalSize[1], BufferedImage.TYPE_INT_ARGB);
                // At least one frame is read even if the config value is zero or negative.
                int maxFrames = Math.max(1, config.animatedGifMaxFrames());
                for (int index = 0; index < maxFrames; index++) {
                    GifFrameMetadata frameMetadata;
                    BufferedImage frame;
                    try {
                        frameMetadata = gifFrameMetadata(reader, index);
                        int declaredWidth = reader.getWidth(index);
                        int declaredHeight = reader.getHeight(index);
                        // Checked from the header before decoding, so an oversized frame ends the
                        // loop before its pixels are allocated.
                        if (!isAcceptedGifFrame(declaredWidth, declaredHeight, canvas)) {
                            break;
                        }
                        frame = reader.read(index);
                    } catch (IndexOutOfBoundsException eof) {
                        break;
                    } catch (IOException | RuntimeException exception) {
                        logger.debug("[ZenveVio Capes] Frame de previa do GIF copiado ignorado.", exception);
                        continue;
                    }
                    if (frame == null) {
                        continue;
                    }
                    // The decoded size is checked again because it may differ from the declared
                    // one.
                    if (!isAcceptedGifFrame(frame.getWidth(), frame.getHeight(), canvas)
                            || !isAcceptedGifDimensions(canvas.getWidth(), canvas.getHeight())) {
                        frame.flush();
                        continue;
                    }

                    try {
                        // restoreToPrevious needs the canvas as it was before this frame was
                        // drawn.
                        BufferedImage previousCanvas = frameMetadata.restoreToPrevious()
                                ? copyArgb(canvas)
                                : null;
                        drawGifFrame(canvas, frame, frameMetadata);
                        // The frame is captured before disposal, since disposal describes what
                        // happens after the frame has been shown.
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
        // A GIF with one usable frame is not an animation preview.
        return frames.size() > 1 ? frames : List.of();
    }

    private ImportResult importPrepared(Path path, Minecraft client, boolean capeTextureMode, boolean flushNow) {
        return importPrepared(path, client, capeTextureMode, flushNow, "");
    }

    /**
     * Prepares and applies synchronously on the calling thread; flushNow is passed both as the
     * flush flag and as the texture-update flag. An empty assetSource lets applyPreparedImport
     * derive the source label from the import.
     */
    private ImportResult importPrepared(Path path, Minecraft client, boolean capeTextureMode, boolean flushNow, String assetSource) {
        try {
            PreparedImport preparedImport = prepareImport(path, capeTextureMode);
            applyPreparedImport(preparedImport, client, flushNow, flushNow, assetSource);
            return new ImportResult(true, preparedImport.message());
        } catch (IOException exception) {
            String message = importFailureMessage(exception);
            logger.warn("[ZenveVio Capes] Nao foi possivel importar a imagem em {}: {}.", path, message);
            return new ImportResult(false, message);
        }
    }

    /**
     * Reads and validates the file on the calling thread (the IO thread for async imports), builds
     * the art and collects the size, type, frame count and fps that applyPreparedImport needs. A
     * missing file and any validation failure raise IOException with a message that
     * importFailureMessage can classify.
     */
    private PreparedImport prepareImport(Path path, boolean capeTextureMode) throws IOException {
        if (path == null || Files.notExists(path)) {
            throw new IOException("Arquivo nao encontrado.");
        }
        ImportedLocalImage importedImage = null;
        BufferedImage source = null;
        try {
            importedImage = readValidatedLocalImportImage(path, config.maxImportFileBytes());
            source = importedImage.image();
            // Portrait art takes the configured high-resolution path in both modes; only other
            // shapes differ. Cape-texture mode tries to unpack a square vanilla layout, while
            // image mode cover-resizes the picture as plain art.
            BufferedImage art = capeTextureMode
                    ? isPortraitArt(source)
                    ? normalizeConfiguredHighResolutionArt(source)
                    : normalizeImportedCape(source)
                    : isPortraitArt(source)
                    ? normalizeConfiguredHighResolutionArt(source)
                    : normalizeConfiguredArtImportCover(source);
            // A second pass brings every result to the configured quality size; a null at this
            // point becomes the resolution error below.
            art = normalizeConfiguredHighResolutionArt(art);
            if (art == null) {
                throw new IOException("Resolucao acima do permitido.");
            }

            String message = tr(capeTextureMode ? "message.adaptivecapes.cape_texture_imported" : "message.adaptivecapes.image_imported", path.getFileName().toString());
            // Reaching the frame limit means later frames were dropped, so the message tells the
            // user the GIF was optimized.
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
            // On failure the decoded image and frames are released before the exception is
            // rethrown.
            if (importedImage != null) {
                importedImage.close();
            }
            throw exception;
        } finally {
            // The source only provides the art and its dimensions; the art and frames are separate
            // images, so releasing the source is correct on both paths.
            if (source != null) {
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

    /**
     * Applies a prepared import on the client thread. Binding comes first because file paths
     * depend on localUuid; the original is persisted before the art is replaced, frames are set
     * after replaceHighResolutionArt (which clears them), and the render asset is written once
     * currentCapeInfo describes the new source.
     */
    private void applyPreparedImport(
            PreparedImport preparedImport,
            Minecraft client,
            boolean flushNow,
            boolean updateTextureNow,
            String requestedAssetSource
    ) {
        ensureLocalPlayerBoundForEdit(client);
        // A caller-supplied label is normalized to the known set; without one, GIFs are labelled
        // "gif" and everything else "import".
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
        // Copies an animated source to <uuid>.gif, or deletes a stale GIF so loadBestLocalCape
        // will not revive an old animation.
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
        // The async path only rebuilds the texture now and leaves file saves to the debounce; the
        // synchronous path flushes, which rebuilds the texture and writes files at once.
        if (updateTextureNow && !flushNow) {
            updateTextureNow(client);
        } else if (flushNow) {
            flush(client);
        }
    }

    /**
     * Binds the current player only when nothing is bound yet and, unlike bindLocalPlayer, loads
     * no saved cape. A later bindLocalPlayer with the same UUID then returns early, so the freshly
     * applied cape is not overwritten.
     */
    private void ensureLocalPlayerBoundForEdit(Minecraft client) {
        if (client == null || client.player == null || localUuid != null) {
            return;
        }
        localUuid = client.player.getUUID();
        localVisible = config.capeVisible();
    }

    /**
     * Nearest-neighbour scales the art to the CapeData portrait size, clears CapeData to
     * transparent, then copies the preview pixel by pixel so the editor shows the imported image.
     */
    private void loadPortraitPreviewIntoCapeData(BufferedImage art) {
        BufferedImage preview = resize(art, CapeData.PORTRAIT_WIDTH, CapeData.PORTRAIT_HEIGHT);
        try {
            capeData.clear(0x00000000);
            for (int y = 0; y < CapeData.PORTRAIT_HEIGHT; y++) {
                for (int x = 0; x < CapeData.PORTRAIT_WIDTH; x++) {
                    capeData.setPortraitPixel(x, y, preview.getRGB(x, y));
                }
            }
        } finally {
            preview.flush();
        }
    }

    /**
     * Walks to the root cause and maps keywords from this class's exception messages to translated
     * texts; the order of checks decides ties. For example "Imagem fora do limite permitido: 12
     * bytes" contains "bytes" and maps to file_too_large, while "GIF animado desativado na
     * configuracao" falls through to the GIF key. Unmatched messages are returned as they are.
     */
    private String importFailureMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) {
            current = current.getCause();
        }

        String message = current.getMessage() == null ? "" : current.getMessage();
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
        return message.isBlank() ? tr("message.adaptivecapes.image_process_error") : message;
    }

    /**
     * Sanitizes the input to an id, rejects blanks and banner codes at once, then downloads on the
     * IO thread and applies on the client thread. Unlike file imports, no original or GIF file is
     * written and visibility is not forced on; markDirty plus flush rebuilds the texture and saves
     * the files. Returns the "downloading" message immediately.
     */
    public String importFromLivzInput(String rawInput, Minecraft client, Consumer<String> callback) {
        String input = sanitizeLivzInput(rawInput);
        if (input.isBlank()) {
            return tr("message.adaptivecapes.livz_id_required");
        }
        if (!isLivzCapeId(input)) {
            return tr("message.adaptivecapes.livz_banner_detected");
        }

        CompletableFuture.supplyAsync(() -> downloadLivzCape(input), ioExecutor)
            .thenAccept(image -> safeClientExecute(client, () -> {
                String message;
                if (image == null) {
                    message = tr("message.adaptivecapes.livz_download_error");
                } else {
                    // The downloaded image is only a source; once normalized into separate art it
                    // is released.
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
        return tr("message.adaptivecapes.livz_downloading");
    }

    /**
     * Builds the site page to open for the input: the listing page when empty, the cape page for a
     * valid id, and the banner page otherwise.
     */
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

    /**
     * For the local UUID only visibility is recorded, since the local cape is authoritative. A
     * hidden or empty payload removes the remote texture; an oversized one is dropped and leaves
     * the entry visible with whatever texture it had. Otherwise decoding runs on the IO thread and
     * registration is posted to the client thread.
     */
    public void registerSyncedCape(UUID uuid, boolean visible, String expectedHash, byte[] compressedPng, Minecraft client) {
        if (uuid == null || client == null) {
            return;
        }
        if (uuid.equals(localUuid)) {
            this.localVisible = visible;
            return;
        }
        if (!visible || compressedPng == null || compressedPng.length == 0) {
            remoteEntry(uuid).visible = false;
            removeTexture(uuid, client);
            return;
        }

        remoteEntry(uuid).visible = true;
        if (compressedPng.length > MAX_REMOTE_CAPE_BYTES) {
            logger.warn("[ZenveVio Capes] Capa ignorada para {}: pacote maior que o limite.", uuid);
            return;
        }
        CompletableFuture
            .<DecodedCape>supplyAsync(() -> decodeCompressedCape(uuid, expectedHash, compressedPng), ioExecutor)
            .thenAccept(decoded -> {
                if (decoded != null) {
                    // Registration is posted to the client thread, while the cache write below
                    // runs in the completion callback outside that task.
                    safeClientExecute(client, () -> registerTexture(uuid, decoded.image(), client));
                    saveCachedCape(uuid, decoded.hash(), decoded.image());
                }
            })
            .exceptionally(throwable -> {
                logger.warn("[ZenveVio Capes] Texture load failed para capa sincronizada {}.", uuid, throwable);
                return null;
            });
    }

    /**
     * Reads the cached PNG synchronously on the calling thread within the 10 MiB limit, then marks
     * the entry visible with this hash and registers the texture on the client thread. Returns
     * false for a bad hash, a missing file or an unreadable cache file.
     */
    public boolean loadCachedCape(UUID uuid, String hash, Minecraft client) {
        if (uuid == null || !isSha256Hash(hash) || client == null) {
            return false;
        }
        Path file = cachedCapeFile(uuid, hash);
        if (Files.notExists(file)) {
            return false;
        }
        try {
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

    /**
     * Returns whether the cloud entry was accepted. A visible cape needs a full SHA-256 hash,
     * while a hidden one accepts any non-null hash and clears the texture. If the same hash is
     * already shown only the metadata (and its lastSeen time) is refreshed; otherwise the PNG is
     * checked against the hash, normalized, written to the cache synchronously and registered on
     * the client thread.
     */
    public boolean registerCloudCape(UUID uuid, String username, String hash, long updatedAt, boolean visible, byte[] pngBytes, Minecraft client) {
        if (uuid == null || hash == null || (visible && !isSha256Hash(hash))) {
            logger.warn("[ZenveVio Capes] Cloud Sync ignorou capa com UUID ou hash invalido.");
            return false;
        }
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
        // Skips decoding when the same cape is already on screen, as happens when the cloud list
        // is polled repeatedly.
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
            // A confirmed cape cancels any earlier "known no cape" mark for the player.
            knownNoCapeUuids.remove(uuid);
            RemoteCapeEntry entry = remoteEntry(uuid);
            entry.hash = hash;
            entry.visible = true;
            entry.metadata = new RemoteCapeMetadata(uuid.toString(), safeUsername(username), hash, updatedAt, System.currentTimeMillis(), "CLOUD", true);
            saveCachedCape(uuid, hash, normalized);
            scheduleRemoteCacheIndexSave();
            safeClientExecute(client, () -> registerTexture(uuid, normalized, client));
            return true;
        } catch (IOException exception) {
            logger.warn("[ZenveVio Capes] Cloud Sync nao conseguiu carregar a capa de {}.", uuid, exception);
            return false;
        }
    }

    /**
     * Returns true once decoding is scheduled, not when it succeeds. The bytes are cloned because
     * decoding finishes later on the IO thread. Only animated originals end up applied, since
     * prepareRemoteOriginalCape returns null for stills.
     */
    public boolean registerCloudOriginalCape(
        UUID uuid,
        String username,
        String hash,
        long updatedAt,
        byte[] originalBytes,
        String originalFileName,
        Minecraft client
    ) {
        if (uuid == null || !isSha256Hash(hash) || originalBytes == null || originalBytes.length == 0) {
            return false;
        }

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
        return true;
    }

    /**
     * Runs on the IO thread; returns null for non-animated originals and wraps failures in
     * CompletionException so the caller's exceptionally step logs them.
     */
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
            throw new CompletionException(exception);
        }
    }

    /**
     * Registers the first frame as the player's base texture, which also clears any old frames,
     * and only then installs the new frames; the reverse order would have them cleared right after
     * being set. The base texture takes the frame's size, which lets later frames be copied into
     * the same pixels.
     */
    private void applyRemoteOriginalCape(PreparedRemoteOriginalCape prepared, Minecraft client) {
        try {
            if (prepared == null || prepared.frames().isEmpty()) {
                return;
            }
            AnimatedCapeFrame firstFrame = prepared.frames().get(0);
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
            if (prepared.previewImage() != null) {
                prepared.previewImage().flush();
            }
            logger.info("[ZenveVio Capes] GIF remoto carregado para {}: frames={}, fps={}.",
                prepared.uuid(),
                prepared.frameCount(),
                prepared.animationFps());
        } catch (RuntimeException exception) {
            // On failure every prepared image is released, since none of them were kept.
            prepared.close();
            logger.warn("[ZenveVio Capes] Nao foi possivel aplicar GIF original remoto de {}.", prepared.uuid(), exception);
        }
    }

    /**
     * Loads the cached cape and refreshes its metadata, keeping the stored username and updatedAt
     * but stamping lastSeen with the current time.
     */
    public boolean loadCloudCachedCape(UUID uuid, String hash, Minecraft client) {
        if (!loadCachedCape(uuid, hash, client)) {
            return false;
        }
        RemoteCapeEntry entry = remoteEntry(uuid);
        RemoteCapeMetadata current = entry.metadata;
        entry.metadata = new RemoteCapeMetadata(uuid.toString(), current == null ? "" : current.username(), hash, current == null ? 0L : current.updatedAt(), System.currentTimeMillis(), "CLOUD", true);
        scheduleRemoteCacheIndexSave();
        return true;
    }

    /**
     * Uses the hash remembered in the index, so a player's last cloud cape can show before the
     * cloud answers again.
     */
    public boolean loadLatestCloudCachedCape(UUID uuid, Minecraft client) {
        RemoteCapeEntry entry = uuid == null ? null : remoteCapes.get(uuid);
        RemoteCapeMetadata metadata = entry == null ? null : entry.metadata;
        return metadata != null
            && metadata.visible()
            && isSha256Hash(metadata.hash())
            && loadCloudCachedCape(uuid, metadata.hash(), client);
    }

    /**
     * Checks only that the cache file exists; the contents are validated when loaded.
     */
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

    /**
     * Counts entries that carry metadata, meaning the ones that would be written into index.json.
     */
    public int remoteMetadataCount() {
        return (int) remoteCapes.values().stream().filter(entry -> entry.metadata != null).count();
    }

    /**
     * Deletes the whole cache tree, index and folder included, then forgets hashes and metadata.
     * Entries that still hold a texture or frames stay in memory so capes on screen keep drawing;
     * others are removed. The pending index save is cancelled so the index is not rewritten right
     * away.
     */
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
            remoteCapes.entrySet().removeIf(entry -> {
                RemoteCapeEntry remote = entry.getValue();
                remote.metadata = null;
                remote.hash = "";
                return remote.capeId == null && remote.frames.isEmpty();
            });
            knownNoCapeUuids.clear();
            cachedCapeCountValue = 0;
            remoteMetadataSavePending = false;
            return tr("message.adaptivecapes.cache_cleared");
        } catch (IOException exception) {
            logger.warn("[ZenveVio Capes] Nao foi possivel limpar o cache de capas.", exception);
            return tr("message.adaptivecapes.cache_clear_error");
        }
    }

    /**
     * At least one day is kept even when the setting is zero or negative.
     */
    public void cleanupRemoteCache(int cacheDays) {
        cleanupOldCache(Math.max(1, cacheDays));
    }

    /**
     * Reloads from disk as on first bind, rebuilds the textures and requests a new upload.
     */
    public String reloadLocalCape(Minecraft client) {
        loadBestLocalCape();
        updateTextureNow(client);
        requestLocalUpload();
        return tr("message.adaptivecapes.cape_reloaded");
    }

    /**
     * Writes the portrait version of the current art under exports, named by owner and current
     * epoch milliseconds; "sem-uuid" stands in for the owner before a player is bound.
     */
    public String exportCurrentCape() {
        try {
            Files.createDirectories(exportDir);
            String owner = localUuid == null ? "sem-uuid" : localUuid.toString();
            Path target = exportDir.resolve(owner + "-" + Instant.now().toEpochMilli() + ".png");
            ImageIO.write(toPortraitArt(currentCapeArt()), "PNG", target.toFile());
            return Component.translatable("message.adaptivecapes.cape_exported", target.getFileName().toString()).getString();
        } catch (IOException exception) {
            logger.warn("[ZenveVio Capes] Nao foi possivel exportar a capa atual.", exception);
            return tr("message.adaptivecapes.export_error");
        }
    }

    /**
     * Flushes first so the files on disk match what is shown. The preserved original is copied if
     * present, then the animated GIF file, and otherwise the art is written as a portrait PNG, so
     * the snapshot keeps the best available source.
     */
    public LibrarySnapshot exportCurrentCapeSnapshot(Path target, Minecraft client) throws IOException {
        if (target == null) {
            throw new IOException("Destino invalido.");
        }
        flush(client);
        Files.createDirectories(target.getParent());
        CapeInfo info = localCapeInfo();
        Path originalAsset = localOriginalAssetPath();
        if (originalAsset != null && Files.exists(originalAsset)) {
            Files.copy(originalAsset, target, StandardCopyOption.REPLACE_EXISTING);
            String type = imageTypeFromPath(originalAsset, info.type()).toUpperCase(Locale.ROOT);
            // The type comes from the original's extension, so only a .gif original is marked
            // animated.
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

    /**
     * The label goes through normalizeAssetSource, so the default "library" is stored as "import".
     */
    public String applyLibrarySnapshot(Path source, Minecraft client, String assetSource) {
        if (source == null || Files.notExists(source)) {
            return tr("message.adaptivecapes.library_file_not_found");
        }
        // Cape-texture mode with an immediate flush, so a library file is applied and saved at
        // once.
        ImportResult result = importPrepared(source, client, true, true, normalizeAssetSource(assetSource));
        return tr(result.imported() ? "message.adaptivecapes.library_applied" : "message.adaptivecapes.library_apply_error");
    }

    /**
     * Draws a procedural image from the prompt text locally and writes it as PNG; no request is
     * made to any service.
     */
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

    /**
     * Validates the PNG (with a size floor of one byte over the signature), forces it to 64x32,
     * then stretches it into a 64x128 portrait for the library. The untouched bytes are kept in a
     * sidecar so a later import preserves the generated original.
     */
    public Path saveGeneratedAiCape(byte[] pngBytes, Path target, int maxBytes) throws IOException {
        if (target == null) {
            throw new IOException("Destino invalido.");
        }
        BufferedImage source = readValidatedPng(pngBytes, Math.max(PNG_SIGNATURE.length + 1, maxBytes));
        BufferedImage capeTexture = null;
        BufferedImage portrait = null;
        try {
            capeTexture = source.getWidth() == 64 && source.getHeight() == 32
                ? copyArgb(source)
                : resize(source, 64, 32);
            portrait = aiCapeTextureToPortraitArt(capeTexture);
            Files.createDirectories(target.getParent());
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

    /**
     * Writes any pending index first, then stops the IO thread and waits up to five seconds so
     * queued saves can finish before textures and frames are released.
     */
    public void close() {
        if (remoteMetadataSavePending) {
            saveRemoteCacheIndexNow();
        }
        ioExecutor.shutdown();
        try {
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
        // Iterates over a copy of the keys because entries are removed from the live map while
        // looping.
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

    /**
     * Each stage that fails to read logs and falls through to the next one; an unreadable 64x32
     * file ends in the outer catch, which drops any high-resolution art.
     */
    public void loadBestLocalCape() {
        // Ordem de leitura: GIF animado -> original preservado -> cache em alta -> cache 64x32; sem nada, usa o padrao.
        try {
            Files.createDirectories(this.capeDir);
            Path animatedFile = localAnimatedCapeFile();
            if (animatedFile != null && Files.exists(animatedFile)) {
                try {
                    ImportedLocalImage animatedImage = readValidatedLocalImportImage(animatedFile, this.config.animatedGifMaxFileBytes());
                    if (animatedImage.animated()) {
                        BufferedImage art = animatedImage.image();
                        loadPortraitPreviewIntoCapeData(art);
                        // A copy is stored because art is released at the end of this block.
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
                    // A single-frame GIF is not used here; its images are released and the next
                    // source is tried.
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
                    BufferedImage art = isPortraitArt(source) ? normalizeConfiguredHighResolutionArt(source) : normalizeImportedCape(source);
                    if (art != null) {
                        loadPortraitPreviewIntoCapeData(art);
                        // Marked dirty so the next save rewrites .high.png from the original.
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
                try {
                    BufferedImage highResolutionImage = readValidatedPng(highFile, this.config.maxImportFileBytes());
                    BufferedImage art = isPortraitArt(highResolutionImage)
                            ? normalizeConfiguredHighResolutionArt(highResolutionImage)
                            : normalizeImportedCape(highResolutionImage);
                    if (art != null) {
                        loadPortraitPreviewIntoCapeData(art);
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
                } catch (IOException exception) {
                    this.logger.warn("[ZenveVio Capes] Capa em alta corrompida ou invalida: {}.", highFile, exception);
                }
            }
            Path fallbackFile = localCapeFile();
            if (fallbackFile != null && Files.exists(fallbackFile)) {
                BufferedImage fallback = readValidatedPng(fallbackFile, this.config.maxImportFileBytes());
                // The 64x32 fallback is nearest-neighbour resized to CapeData size and loaded
                // straight into the editor pixels.
                this.capeData.loadFrom(resize(fallback));
                clearHighResolutionArt();
                this.currentCapeInfo = new CapeInfo("PNG", fallback.getWidth(), fallback.getHeight(), Files.size(fallbackFile), false, 0, 0, qualityLabel(fallback));
                fallback.flush();
                return;
            }
            clearHighResolutionArt();
            // No saved cape at all resets the description to the default.
            this.currentCapeInfo = new CapeInfo("PNG", 128, 64, 0L, false, 0, 0, "Padr\u00e3o");
        } catch (IOException exception) {
            this.logger.warn("[ZenveVio Capes] Nao foi possivel carregar a capa personalizada.", exception);
            clearHighResolutionArt();
        }
    }

    /**
     * Without a bound UUID there is no file name to write to, so the pending save is dropped.
     * Otherwise the state is captured now and written on the IO thread.
     */
    public void saveLocalCapeFiles() {
        if (this.localUuid == null) {
            this.savePending = false;
            return;
        }
        CapeSaveSnapshot snapshot = captureSaveSnapshot(Minecraft.getInstance());
        this.savePending = false;
        CompletableFuture.runAsync(() -> writeLocalCapeFilesNow(snapshot), this.ioExecutor);
    }

    /**
     * Clears the dirty flag at capture time, so edits made while the write is queued set it again
     * and cause another write.
     */
    private CapeSaveSnapshot captureSaveSnapshot(Minecraft client) {
        BufferedImage highResSnapshot = this.highResolutionArt == null ? null : copyArgb(this.highResolutionArt);
        boolean highResWasDirty = this.highResolutionArtDirty;
        this.highResolutionArtDirty = false;
        BufferedImage capeArtSnapshot = highResSnapshot != null ? highResSnapshot
                : "editor".equals(this.currentAssetSource) ? editorCapeArt() : toPortraitArt(this.capeData.toBufferedImage());
        return new CapeSaveSnapshot(
                this.localUuid, this.capeData.toBufferedImage(), hasNonTransparentCapeData(), highResSnapshot, highResWasDirty,
                !this.animatedCapeFrames.isEmpty(), this.currentAssetSource, capeArtSnapshot, this.currentCapeInfo, playerNameOf(client));
    }

    /**
     * Always rewrites the 64x32 editor file. The .high.png is rewritten only when dirty or
     * missing; when there is no high-resolution art it is deleted only if the editor pixels are
     * all transparent. The GIF file is removed when the state holds no animation.
     */
    private void writeLocalCapeFilesNow(CapeSaveSnapshot snapshot) {
        try {
            Files.createDirectories(this.capeDir);
            writePngAtomic(snapshot.capeImage(), localCapeFile(snapshot.localUuid()));
            Path highFile = localHighResolutionCapeFile(snapshot.localUuid());
            if (snapshot.highResolutionArt() == null) {
                if (!snapshot.hasNonTransparentCapeData()) {
                    Files.deleteIfExists(highFile);
                }
            } else if (snapshot.highResolutionArtWasDirty() || Files.notExists(highFile)) {
                writePngAtomic(snapshot.highResolutionArt(), highFile);
            }
            persistEditorOriginalAsset(snapshot.currentCapeArt(), snapshot.currentAssetSource(), snapshot.localUuid(), snapshot.playerName());
            persistRenderAsset(snapshot.currentCapeArt(), snapshot.currentAssetSource(), snapshot.currentCapeInfo(), snapshot.localUuid(), snapshot.playerName());
            if (!snapshot.hasAnimatedFrames()) {
                Files.deleteIfExists(localAnimatedCapeFile(snapshot.localUuid()));
            }
        } catch (IOException exception) {
            this.logger.warn("[ZenveVio Capes] Nao foi possivel salvar os arquivos locais da capa {}.", snapshot.localUuid(), exception);
        }
    }

    /**
     * Writes to a .tmp sibling and moves it over the target, so a failed encode leaves the
     * previous file untouched.
     */
    private static void writePngAtomic(BufferedImage image, Path target) throws IOException {
        Path temp = target.resolveSibling(target.getFileName() + ".tmp");
        ImageIO.write(image, "PNG", temp.toFile());
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Local files live in capes/ as <uuid>.png, <uuid>.high.png and <uuid>.gif; a null UUID gives
     * a null path.
     */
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

    /**
     * Keeps <uuid>.gif in step with the import: an animated source is copied in, anything else
     * deletes the old GIF.
     */
    private void persistAnimatedGifSource(Path source, boolean animated) {
        Path animatedFile = localAnimatedCapeFile();
        if (animatedFile == null) {
            return;
        }
        try {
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

    /**
     * Byte-array form of persistAnimatedGifSource, used for cloud imports that have no source
     * file.
     */
    private void persistAnimatedGifBytes(byte[] bytes, boolean animated) {
        Path animatedFile = localAnimatedCapeFile();
        if (animatedFile == null) {
            return;
        }
        try {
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

    /**
     * Empty string when there is no client or player.
     */
    private static String playerNameOf(Minecraft client) {
        return client != null && client.player != null ? client.player.getName().getString() : "";
    }

    /**
     * Prefers the untouched AI sidecar when the source has one, takes the type from the actual
     * file's extension, and deletes other original.* files so exactly one original remains.
     */
    private void persistOriginalAsset(Path source, String imageType, String assetSource, int originalWidth, int originalHeight, long originalBytes, UUID uuid, String playerName) {
        Path originalSource = source != null && Files.exists(aiOriginalSidecar(source)) ? aiOriginalSidecar(source) : source;
        if (originalSource == null || Files.notExists(originalSource) || uuid == null) {
            return;
        }
        try {
            Path target = assetOriginalFile(uuid, imageTypeFromPath(originalSource, imageType));
            Files.createDirectories(target.getParent());
            deleteOtherOriginalAssets(target);
            Files.copy(originalSource, target, StandardCopyOption.REPLACE_EXISTING);
            writeAssetMetadata(uuid, assetSource, originalWidth, originalHeight, originalBytes, playerName);
        } catch (IOException exception) {
            this.logger.warn("[ZenveVio Capes] Nao foi possivel preservar o arquivo original da capa.", exception);
        }
    }

    /**
     * Writes received bytes under the given type, with the same single-original rule as the Path
     * variant.
     */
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

    /**
     * Only art from the editor is saved as its own original, written as a portrait PNG; the
     * metadata records the art's dimensions, 32x64 for editor art.
     */
    private void persistEditorOriginalAsset(BufferedImage art, String assetSource, UUID uuid, String playerName) {
        if (uuid == null || !"editor".equals(assetSource) || art == null) {
            return;
        }
        try {
            Path target = assetOriginalFile(uuid, "png");
            Files.createDirectories(target.getParent());
            deleteOtherOriginalAssets(target);
            ImageIO.write(toPortraitArt(art), "PNG", target.toFile());
            writeAssetMetadata(uuid, "editor", art.getWidth(), art.getHeight(), Files.exists(target) ? Files.size(target) : 0L, playerName);
        } catch (IOException exception) {
            this.logger.warn("[ZenveVio Capes] Nao foi possivel preservar a edicao como original.", exception);
        }
    }

    /**
     * Removes every original.* file in the same folder except the one about to be written.
     */
    private void deleteOtherOriginalAssets(Path keep) throws IOException {
        Path directory = keep == null ? null : keep.getParent();
        if (directory == null || Files.notExists(directory)) {
            return;
        }
        try (Stream<Path> stream = Files.list(directory)) {
            for (Path path : stream.filter(path -> path.getFileName() != null && path.getFileName().toString().startsWith("original.")).toList()) {
                if (!path.equals(keep)) {
                    Files.deleteIfExists(path);
                }
            }
        }
    }

    /**
     * Deletes every original.* file for the local player; used when the new cape has no original
     * to keep.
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

    /**
     * Writes a 64x32 nearest-neighbour render as cape_render.png and rewrites metadata.json from
     * info; the metadata therefore reflects whichever persist step ran last.
     */
    private void persistRenderAsset(BufferedImage art, String assetSource, CapeInfo info, UUID uuid, String playerName) {
        if (uuid == null) {
            return;
        }
        BufferedImage render = null;
        try {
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

    /**
     * Visibility is taken from the config at write time, and negative sizes or byte counts are
     * stored as zero.
     */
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

    /**
     * Per-player asset folder: data/capes/<uuid>/ holding original.*, cape_render.png and
     * metadata.json.
     */
    private Path assetCapePath(UUID uuid) {
        return this.assetCapeDir.resolve(uuid.toString());
    }

    private Path assetCapePath() {
        return assetCapePath(this.localUuid);
    }

    /**
     * The extension is normalized, so "JPEG" gives original.jpg and an unknown type such as "bmp"
     * gives original.png.
     */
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

    /**
     * Returns the first original.* file found; the persist methods keep only one such file, so the
     * listing order does not matter.
     */
    private Path localOriginalAssetPath() {
        if (this.localUuid == null) {
            return null;
        }
        Path directory = assetCapePath();
        if (Files.notExists(directory)) {
            return null;
        }
        try (Stream<Path> stream = Files.list(directory)) {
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
     * GIF imports are labelled "gif"; everything else, including a null import, is "import".
     */
    private static String assetSourceFor(PreparedImport preparedImport) {
        if (preparedImport == null) {
            return "import";
        }
        return preparedImport.animated() ? "gif" : "import";
    }

    /**
     * Unknown labels collapse to "import", so for example "Library" is stored as "import".
     */
    private static String normalizeAssetSource(String value) {
        String source = value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT);
        return switch (source) {
            case "editor", "gif", "ai", "copied" -> source;
            default -> "import";
        };
    }

    /**
     * Uses the text after the last dot: "cape.tar.GIF" gives "gif", while "cape." or a name
     * without a dot uses the fallback.
     */
    private static String imageTypeFromPath(Path path, String fallback) {
        if (path != null && path.getFileName() != null) {
            String fileName = path.getFileName().toString();
            int dot = fileName.lastIndexOf('.');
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

    /**
     * Only four stored types exist: jpg (also for jpeg), gif, webp, and png for everything else.
     */
    private static String imageTypeFromValue(String value) {
        String type = value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT);
        return switch (type) {
            case "jpg", "jpeg" -> "jpg";
            case "gif" -> "gif";
            case "webp" -> "webp";
            default -> "png";
        };
    }

    /**
     * An original larger than maxBytes, missing or unreadable is simply left out of the upload.
     */
    private OriginalAssetPayload localOriginalAssetPayload(int maxBytes) {
        try {
            Path original = localOriginalAssetPath();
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

    /**
     * Looks for any pixel with non-zero alpha, stopping at the first one.
     */
    private boolean hasNonTransparentCapeData() {
        for (int x = 0; x < CapeData.WIDTH; x++) {
            for (int y = 0; y < CapeData.HEIGHT; y++) {
                if (this.capeData.getPixel(x, y) >>> 24 != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds the local cape and elytra textures from the current frame or art. A new cape
     * texture is registered under a fresh identifier before the old one is destroyed, so a valid
     * texture is in place at every step; any failure before the swap keeps the old textures.
     */
    private void updateTextureNow(Minecraft client) {
        if (client == null) {
            return;
        }
        // Texture creation must happen on the client thread, so other threads re-post the call.
        if (!client.isSameThread()) {
            client.execute(() -> updateTextureNow(client));
            return;
        }
        // Between 1024 and 2160 pixels, from the config.
        int requestedRenderSize = renderTextureSize();
        BufferedImage art = currentCapeArt();
        if (art != null) {
            logger.debug("[ZenveVio Capes] Arte da capa: {}x{}, qualidade={}, render={}x{}.",
                    art.getWidth(), art.getHeight(), config.capeQualityResolution(), requestedRenderSize, requestedRenderSize);
        }
        BufferedImage capeImage = safeRenderImage("cape", currentLocalTextureImage(requestedRenderSize), false, requestedRenderSize);
        NativeImage image = SafeTextureLoader.createNativeImage(capeImage, logger).orElse(null);
        // Sizes above 1024 fall back to 1024 and then 768 before giving up on the art; requests at
        // 1024 go straight to the fallback pattern.
        if (image == null && requestedRenderSize > 1024) {
            int fallbackSize = 1024;
            logger.warn("[ZenveVio Capes] Textura {}x{} falhou; recuando automaticamente para modo seguro {}x{}.",
                    requestedRenderSize, requestedRenderSize, fallbackSize, fallbackSize);
            capeImage = safeRenderImage("cape-safe-fallback", currentLocalTextureImage(fallbackSize), false, fallbackSize);
            image = SafeTextureLoader.createNativeImage(capeImage, logger).orElse(null);
            if (image == null) {
                fallbackSize = HIGH_QUALITY_LEGACY_FALLBACK_SIZE;
                logger.warn("[ZenveVio Capes] Textura segura 1024x1024 falhou; tentando fallback legacy {}x{}.",
                        fallbackSize, fallbackSize);
                capeImage = safeRenderImage("cape-legacy-fallback", currentLocalTextureImage(fallbackSize), false, fallbackSize);
                image = SafeTextureLoader.createNativeImage(capeImage, logger).orElse(null);
            }
        }
        // The generated pattern makes a failed conversion visible without dropping the cape.
        if (image == null) {
            logger.warn("[ZenveVio Capes] NativeImage da capa falhou; usando fallback visual.");
            capeImage = fallbackCapeTexture();
            image = SafeTextureLoader.createNativeImage(capeImage, logger).orElse(null);
        }
        // Clearing the flag stops tick from retrying a failing rebuild on every tick.
        if (image == null) {
            logger.warn("[ZenveVio Capes] Capa local nao pode ser criada nem com fallback.");
            textureUpdatePending = false;
            return;
        }
        // The elytra has its own size fallback but no pattern fallback; if it fails the cape is
        // installed alone.
        BufferedImage elytraBufferedImage = safeRenderImage("elytra", currentLocalElytraTextureImage(requestedRenderSize), true, requestedRenderSize);
        NativeImage elytraImage = SafeTextureLoader.createNativeImage(elytraBufferedImage, logger).orElse(null);
        if (elytraImage == null && requestedRenderSize > 1024) {
            int fallbackSize = 1024;
            logger.warn("[ZenveVio Capes] Elytra {}x{} falhou; recuando para modo seguro.", requestedRenderSize, requestedRenderSize);
            elytraBufferedImage = safeRenderImage("elytra-safe-fallback", currentLocalElytraTextureImage(fallbackSize), true, fallbackSize);
            elytraImage = SafeTextureLoader.createNativeImage(elytraBufferedImage, logger).orElse(null);
            if (elytraImage == null) {
                fallbackSize = HIGH_QUALITY_LEGACY_FALLBACK_SIZE;
                logger.warn("[ZenveVio Capes] Elytra segura falhou; tentando fallback legacy {}.", fallbackSize);
                elytraBufferedImage = safeRenderImage("elytra-legacy-fallback", currentLocalElytraTextureImage(fallbackSize), true, fallbackSize);
                elytraImage = SafeTextureLoader.createNativeImage(elytraBufferedImage, logger).orElse(null);
            }
        }

        // Kept so they can be destroyed once the new textures are in place.
        Identifier previousIdentifier = currentTextureIdentifier;
        Identifier previousElytraIdentifier = currentElytraTextureIdentifier;

        DynamicTexture nextTexture = TextureCompat.createNativeTexture("ZenveVio Capes local cape", image, logger).orElse(null);
        DynamicTexture nextElytraTexture = elytraImage == null
                ? null
                : TextureCompat.createNativeTexture("ZenveVio Capes local elytra", elytraImage, logger).orElse(null);

        // Without a cape texture nothing is installed, and the created elytra is released too.
        if (nextTexture == null) {
            TextureCompat.close(nextTexture);
            TextureCompat.close(nextElytraTexture);
            textureUpdatePending = false;
            return;
        }

        // nextLocalTextureIdentifier increments the version and the elytra identifier reuses it,
        // so this order gives both textures the same version number.
        Identifier nextIdentifier = nextLocalTextureIdentifier();
        Identifier nextElytraIdentifier = nextLocalElytraTextureIdentifier();
        boolean capeRegistered = SafeTextureLoader.register(client, nextIdentifier, nextTexture, logger);
        boolean elytraRegistered = nextElytraTexture != null
                && SafeTextureLoader.register(client, nextElytraIdentifier, nextElytraTexture, logger);
        // If the cape could not be registered, an elytra registered alongside it is destroyed so
        // no half-installed pair remains.
        if (!capeRegistered) {
            destroyRegisteredTexture(client, nextElytraIdentifier);
            TextureCompat.close(nextTexture);
            TextureCompat.close(nextElytraTexture);
            textureUpdatePending = false;
            return;
        }
        // A failed upload undoes both registrations, leaving the old textures active.
        boolean capeUploaded = TextureCompat.upload(nextTexture, logger);
        if (!capeUploaded) {
            destroyRegisteredTexture(client, nextIdentifier);
            destroyRegisteredTexture(client, nextElytraIdentifier);
            TextureCompat.close(nextTexture);
            TextureCompat.close(nextElytraTexture);
            textureUpdatePending = false;
            return;
        }
        // An elytra upload failure drops only the elytra; the cape is still installed.
        if (elytraRegistered) {
            if (!TextureCompat.upload(nextElytraTexture, logger)) {
                destroyRegisteredTexture(client, nextElytraIdentifier);
                TextureCompat.close(nextElytraTexture);
                nextElytraTexture = null;
                elytraRegistered = false;
            }
        } else if (nextElytraTexture != null) {
            // An elytra that was created but never registered is released here.
            TextureCompat.close(nextElytraTexture);
            nextElytraTexture = null;
        }

        currentTexture = nextTexture;
        currentTextureIdentifier = nextIdentifier;
        // The old cape is destroyed only after the new one is current.
        destroyRegisteredTexture(client, previousIdentifier);
        if (elytraRegistered) {
            currentElytraTexture = nextElytraTexture;
            currentElytraTextureIdentifier = nextElytraIdentifier;
            destroyRegisteredTexture(client, previousElytraIdentifier);
        } else {
            // The old elytra is destroyed even when no new one was installed, so elytraTextureFor
            // then returns null.
            destroyRegisteredTexture(client, previousElytraIdentifier);
            currentElytraTexture = null;
            currentElytraTextureIdentifier = null;
        }
        if (localUuid != null && !elytraRegistered) {
            logger.warn("[ZenveVio Capes] Elytra local ignorada; capa principal continua ativa.");
        }
        textureUpdatePending = false;
    }

    private BufferedImage currentLocalTextureImage() {
        return currentLocalTextureImage(renderTextureSize());
    }

    /**
     * When animated, returns the current frame's cape texture, with the index clamped in case the
     * frame list became shorter; otherwise renders the art at the requested size.
     */
    private BufferedImage currentLocalTextureImage(int textureSize) {
        if (!animatedCapeFrames.isEmpty()) {
            animatedCapeFrameIndex = Math.min(animatedCapeFrameIndex, animatedCapeFrames.size() - 1);
            return safeRenderImage("animated-cape", animatedCapeFrames.get(animatedCapeFrameIndex).capeTexture(), false, textureSize);
        }
        return renderCapeTextureForArt(currentCapeArt(), textureSize);
    }

    /**
     * Pixel-art detection picks nearest-neighbour scaling so small cape art keeps hard edges.
     */
    private BufferedImage renderCapeTextureForArt(BufferedImage art, int textureSize) {
        return CapeData.toVanillaCapeTexture(art, textureSize, isLikelyPixelArt(art));
    }

    private BufferedImage currentLocalElytraTextureImage() {
        return currentLocalElytraTextureImage(renderTextureSize());
    }

    /**
     * Same choice for the elytra: the frame's pre-rendered elytra, or one generated from the art
     * with a scale taken from the texture size.
     */
    private BufferedImage currentLocalElytraTextureImage(int textureSize) {
        if (!animatedCapeFrames.isEmpty()) {
            animatedCapeFrameIndex = Math.min(animatedCapeFrameIndex, animatedCapeFrames.size() - 1);
            return safeRenderImage("animated-elytra", animatedCapeFrames.get(animatedCapeFrameIndex).elytraTexture(), true, textureSize);
        }
        return generateConfiguredElytraTextureFromCape(currentCapeArt(), textureSize);
    }

    private BufferedImage safeRenderImage(String type, BufferedImage image, boolean elytra) {
        return safeRenderImage(type, image, elytra, renderTextureSize());
    }

    /**
     * Returns the same image when it fits the limit. A null or empty image becomes a fallback
     * pattern (64x32 for capes, 128x64 for elytra); a larger one is scaled down keeping its aspect
     * ratio. For example 4320x2160 with a 2160 limit scales by 0.5 to 2160x1080, and each side is
     * never taken below the fallback size.
     */
    private BufferedImage safeRenderImage(String type, BufferedImage image, boolean elytra, int requestedLimit) {
        int fallbackWidth = elytra ? 128 : 64;
        int fallbackHeight = elytra ? 64 : 32;
        if (image == null) {
            logger.warn("[ZenveVio Capes] Textura {} veio nula; usando fallback {}x{}.", type, fallbackWidth, fallbackHeight);
            return fallbackTexture(fallbackWidth, fallbackHeight);
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int limit = safeRenderTextureLimit(requestedLimit);
        logger.debug("[ZenveVio Capes] Preparando textura {} {}x{} para NativeImage; limite={} px.", type, width, height, limit);
        if (width <= 0 || height <= 0) {
            logger.warn("[ZenveVio Capes] Textura {} possui dimensoes invalidas {}x{}; usando fallback.", type, width, height);
            return fallbackTexture(fallbackWidth, fallbackHeight);
        }
        if (width <= limit && height <= limit) {
            return image;
        }
        double scale = Math.min(limit / (double) width, limit / (double) height);
        int targetWidth = Math.max(fallbackWidth, Math.min(limit, (int) Math.round(width * scale)));
        int targetHeight = Math.max(fallbackHeight, Math.min(limit, (int) Math.round(height * scale)));
        logger.warn("[ZenveVio Capes] Textura {} {}x{} excede o limite seguro; downscale automatico para {}x{}.", type, width, height, targetWidth, targetHeight);
        return resizeQuality(image, targetWidth, targetHeight);
    }

    private int safeRenderTextureLimit() {
        return safeRenderTextureLimit(renderTextureSize());
    }

    /**
     * Clamps any requested limit to 64..2160 pixels.
     */
    private int safeRenderTextureLimit(int requestedLimit) {
        return Math.max(64, Math.min(MAX_RENDER_TEXTURE_SIZE, requestedLimit));
    }

    /**
     * Config values are clamped to 1024..2160, so 512 becomes 1024 and 4096 becomes 2160.
     */
    private int renderTextureSize() {
        return Math.min(MAX_RENDER_TEXTURE_SIZE, Math.max(1024, config.capeRenderTextureSize()));
    }

    /**
     * renderTextureSize never returns less than 1024, so this always resolves to the 512 upper
     * bound.
     */
    private int animatedCapeTextureSize() {
        int requestedSize = renderTextureSize();
        return Math.max(ANIMATED_CAPE_TEXTURE_SIZE, Math.min(MAX_ANIMATED_RENDER_TEXTURE_SIZE, requestedSize));
    }

    private static BufferedImage fallbackCapeTexture() {
        return fallbackTexture(64, 32);
    }

    /**
     * Draws a checkerboard whose cell is a quarter of the shorter side with a four-pixel minimum
     * (a 64x32 texture gets 8-pixel cells, an 8 by 4 grid), then a one-pixel border.
     */
    private static BufferedImage fallbackTexture(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setComposite(AlphaComposite.Src);
            int cell = Math.max(4, Math.min(width, height) / 4);
            for (int y = 0; y < height; y += cell) {
                for (int x = 0; x < width; x += cell) {
                    boolean red = ((x / cell) + (y / cell)) % 2 == 0;
                    graphics.setColor(new Color(red ? 0xffc00020 : 0xff050505, true));
                    graphics.fillRect(x, y, Math.min(cell, width - x), Math.min(cell, height - y));
                }
            }
            graphics.setColor(new Color(0xffff334c, true));
            graphics.drawRect(0, 0, Math.max(0, width - 1), Math.max(0, height - 1));
        } finally {
            graphics.dispose();
        }
        return image;
    }

    /**
     * Needs a real animation, an existing texture and the due time to have passed.
     */
    private boolean shouldAdvanceAnimatedCape(long now) {
        return animatedCapeFrames.size() > 1 && currentTexture != null && now >= nextAnimatedCapeFrameAtMillis;
    }

    /**
     * Copies the next frame's pixels into the existing native image and re-uploads it instead of
     * creating a new texture. Even when the copy fails the index still advances and the next time
     * is scheduled, so one bad frame does not stall the loop.
     */
    private void advanceAnimatedCapeFrame(Minecraft client, long now) {
        if (client == null || currentTexture == null || animatedCapeFrames.size() <= 1) {
            return;
        }
        if (!client.isSameThread()) {
            client.execute(() -> advanceAnimatedCapeFrame(client, now));
            return;
        }
        SafeGifRenderer.runFrame(logger, () -> {
            animatedCapeFrameIndex = (animatedCapeFrameIndex + 1) % animatedCapeFrames.size();
            AnimatedCapeFrame frame = animatedCapeFrames.get(animatedCapeFrameIndex);
            if (frame == null || frame.capeTexture() == null) {
                return;
            }
            try {
                if (currentTexture != null
                        && TextureCompat.hasBackingImage(currentTexture, logger)
                        && NativeImageCompat.copyFromBufferedImage(currentTexture.getPixels(), frame.capeTexture(), logger)) {
                    TextureCompat.upload(currentTexture, logger);
                }
            } catch (RuntimeException exception) {
                logger.warn("[ZenveVio Capes] Frame GIF de capa falhou; mantendo frame anterior.", exception);
            }
            nextAnimatedCapeFrameAtMillis = now + frame.delayMillis();
        });
    }

    /**
     * Advances remote animations only for players in the cached visible set, uploading at most one
     * frame per call. If players A, B and C are all due, A uploads and B and C are pushed 150 ms
     * later.
     */
    private void advanceRemoteAnimatedCapeFrames(Minecraft client, long now) {
        if (client == null || remoteCapes.isEmpty()) {
            return;
        }
        if (!client.isSameThread()) {
            client.execute(() -> advanceRemoteAnimatedCapeFrames(client, now));
            return;
        }
        Set<UUID> visiblePlayers = visibleRemotePlayerUuids(client, now);
        int advancedThisTick = 0;
        for (var entry : remoteCapes.entrySet()) {
            UUID uuid = entry.getKey();
            RemoteCapeEntry remoteEntry = entry.getValue();
            List<AnimatedCapeFrame> frames = remoteEntry.frames;
            // Players outside the visible set keep their current frame and due time, so they
            // resume where they stopped.
            if ((uuid != null && !visiblePlayers.contains(uuid))
                    || uuid == null
                    || frames.size() <= 1
                    || now < remoteEntry.nextFrameAtMillis) {
                continue;
            }
            // Only one remote frame is uploaded per tick; other due players are pushed back.
            if (advancedThisTick >= MAX_REMOTE_ANIMATED_CAPES_PER_TICK) {
                remoteEntry.nextFrameAtMillis = now + REMOTE_ANIMATION_BACKPRESSURE_MILLIS;
                continue;
            }
            DynamicTexture capeTexture = remoteEntry.nativeTexture;
            // An entry can hold frames before its base texture is registered; it is skipped until
            // a texture exists.
            if (capeTexture == null) {
                continue;
            }
            int nextIndex = (remoteEntry.frameIndex + 1) % frames.size();
            AnimatedCapeFrame frame = frames.get(nextIndex);
            if (frame == null || frame.capeTexture() == null) {
                continue;
            }
            SafeGifRenderer.runFrame(logger, () -> {
                try {
                    if (TextureCompat.hasBackingImage(capeTexture, logger)
                            && NativeImageCompat.copyFromBufferedImage(capeTexture.getPixels(), frame.capeTexture(), logger)) {
                        TextureCompat.upload(capeTexture, logger);
                    }
                } catch (RuntimeException exception) {
                    logger.warn("[ZenveVio Capes] Frame GIF remoto falhou para {}; mantendo frame anterior.", uuid, exception);
                }
                // The index and due time advance even if the copy failed, so a broken frame does
                // not block the others.
                remoteEntry.frameIndex = nextIndex;
                remoteEntry.nextFrameAtMillis = now + frame.delayMillis();
            });
            advancedThisTick++;
        }
    }

    /**
     * Rescans at most every 500 ms and returns the cached set between scans. The squared distance
     * limit is 96 squared, so the check covers 96 blocks. The local player, hidden entries and
     * single-frame capes are excluded.
     */
    private Set<UUID> visibleRemotePlayerUuids(Minecraft client, long now) {
        if (client == null || client.level == null) {
            return Set.of();
        }
        if (now < nextRemoteAnimationVisibilityScanAtMillis) {
            return cachedVisibleRemoteAnimatedPlayers;
        }
        // Without a local player there is nothing to measure distance from, so the set is emptied
        // until the next scan.
        Set<UUID> players = new HashSet<>();
        if (client.player == null) {
            cachedVisibleRemoteAnimatedPlayers = Set.of();
            nextRemoteAnimationVisibilityScanAtMillis = now + REMOTE_ANIMATION_VISIBILITY_SCAN_INTERVAL_MILLIS;
            return cachedVisibleRemoteAnimatedPlayers;
        }
        // At most four animated remote players within 96 blocks are kept.
        for (AbstractClientPlayer player : client.level.players()) {
            UUID uuid = player.getUUID();
            RemoteCapeEntry entry = uuid == null ? null : remoteCapes.get(uuid);
            // The negated comparison also excludes players whose distance is NaN, since NaN is
            // never less than or equal to the limit.
            if (uuid == null
                    || uuid.equals(localUuid)
                    || entry == null
                    || !entry.visible
                    || entry.frames.size() <= 1
                    || !(player.distanceToSqr(client.player) <= REMOTE_ANIMATION_MAX_DISTANCE_SQUARED)) {
                continue;
            }
            players.add(uuid);
            if (players.size() >= MAX_REMOTE_ANIMATED_VISIBLE_PLAYERS) {
                break;
            }
        }
        // An immutable copy is cached so the iteration in advanceRemoteAnimatedCapeFrames cannot
        // see later changes.
        cachedVisibleRemoteAnimatedPlayers = Set.copyOf(players);
        nextRemoteAnimationVisibilityScanAtMillis = now + REMOTE_ANIMATION_VISIBILITY_SCAN_INTERVAL_MILLIS;
        return cachedVisibleRemoteAnimatedPlayers;
    }

    /**
     * Releases the old frames first; lists with one frame or fewer are not stored because a single
     * frame is just the static texture.
     */
    private void replaceRemoteAnimatedFrames(UUID uuid, List<AnimatedCapeFrame> frames) {
        clearRemoteAnimatedFrames(uuid);
        if (uuid == null || frames == null || frames.size() <= 1) {
            return;
        }
        RemoteCapeEntry entry = remoteEntry(uuid);
        entry.frames = List.copyOf(frames);
        entry.frameIndex = 0;
        entry.nextFrameAtMillis = System.currentTimeMillis() + frames.get(0).delayMillis();
    }

    /**
     * Releases every frame's images and resets the index and due time; a missing entry is ignored.
     */
    private void clearRemoteAnimatedFrames(UUID uuid) {
        RemoteCapeEntry entry = uuid == null ? null : remoteCapes.get(uuid);
        List<AnimatedCapeFrame> previous = entry == null ? List.of() : entry.frames;
        if (!previous.isEmpty()) {
            previous.forEach(frame -> {
                frame.capeTexture().flush();
                frame.elytraTexture().flush();
            });
        }
        if (entry != null) {
            entry.frames = List.of();
            entry.frameIndex = 0;
            entry.nextFrameAtMillis = 0L;
        }
    }

    /**
     * Builds and registers a cape texture plus an elytra generated from it on the client thread.
     * The elytra scale follows the larger image side, so a 2160-pixel cape gives scale 24 and a
     * 1536x768 elytra. Both must register and upload or neither is installed, and the old textures
     * are released only after the swap.
     */
    private void registerTexture(UUID uuid, BufferedImage bufferedImage, Minecraft client) {
        if (client != null && !client.isSameThread()) {
            client.execute(() -> registerTexture(uuid, bufferedImage, client));
            return;
        }
        if (uuid == null || bufferedImage == null || bufferedImage.getWidth() <= 0 || bufferedImage.getHeight() <= 0 || client == null) {
            logger.warn("[ZenveVio Capes] Textura sincronizada ignorada: imagem invalida.");
            return;
        }
        RemoteCapeEntry entry = remoteEntry(uuid);
        Identifier previousIdentifier = entry.capeId;
        Identifier previousElytraIdentifier = entry.elytraId;
        Identifier identifier = nextSyncedTextureIdentifier(uuid);
        Identifier elytraIdentifier = nextSyncedElytraTextureIdentifier(uuid);
        DynamicTexture capeTexture = SafeTextureLoader.createTexture("ZenveVio Capes synced cape " + uuid, bufferedImage, logger).orElse(null);
        DynamicTexture elytraTexture = SafeTextureLoader.createTexture(
            "ZenveVio Capes synced elytra " + uuid,
            generateConfiguredElytraTextureFromCape(bufferedImage, Math.max(bufferedImage.getWidth(), bufferedImage.getHeight())),
            logger
        ).orElse(null);
        if (capeTexture == null || elytraTexture == null) {
            TextureCompat.close(capeTexture);
            TextureCompat.close(elytraTexture);
            return;
        }
        boolean capeRegistered = SafeTextureLoader.register(client, identifier, capeTexture, logger);
        boolean elytraRegistered = SafeTextureLoader.register(client, elytraIdentifier, elytraTexture, logger);
        if (!capeRegistered || !elytraRegistered) {
            destroyRegisteredTexture(client, identifier);
            destroyRegisteredTexture(client, elytraIdentifier);
            TextureCompat.close(capeTexture);
            TextureCompat.close(elytraTexture);
            return;
        }
        boolean capeUploaded = TextureCompat.upload(capeTexture, logger);
        boolean elytraUploaded = TextureCompat.upload(elytraTexture, logger);
        if (!capeUploaded || !elytraUploaded) {
            destroyRegisteredTexture(client, identifier);
            destroyRegisteredTexture(client, elytraIdentifier);
            TextureCompat.close(capeTexture);
            TextureCompat.close(elytraTexture);
            return;
        }
        DynamicTexture previous = entry.nativeTexture;
        DynamicTexture previousElytra = entry.nativeElytraTexture;
        // Old frames belong to the previous texture; callers that want animation install new
        // frames after this call.
        clearRemoteAnimatedFrames(uuid);
        entry.nativeTexture = capeTexture;
        entry.nativeElytraTexture = elytraTexture;
        entry.capeId = identifier;
        entry.elytraId = elytraIdentifier;
        entry.visible = true;
        destroyRegisteredTexture(client, previousIdentifier);
        destroyRegisteredTexture(client, previousElytraIdentifier);
        // Registered textures go through destroyRegisteredTexture; close is called directly only
        // for a texture that never had an identifier.
        if (previousIdentifier == null) {
            close(previous);
        }
        if (previousElytraIdentifier == null) {
            close(previousElytra);
        }
    }

    /**
     * Clears frames, identifiers, textures and hash, so a later cloud check with the same hash
     * reloads it; visibility is left for the caller to set.
     */
    private void removeTexture(UUID uuid, Minecraft client) {
        clearRemoteAnimatedFrames(uuid);
        RemoteCapeEntry entry = uuid == null ? null : remoteCapes.get(uuid);
        if (entry == null) {
            return;
        }
        Identifier capeIdentifier = entry.capeId;
        Identifier elytraIdentifier = entry.elytraId;
        DynamicTexture capeTexture = entry.nativeTexture;
        DynamicTexture elytraTexture = entry.nativeElytraTexture;
        entry.capeId = null;
        entry.elytraId = null;
        entry.nativeTexture = null;
        entry.nativeElytraTexture = null;
        entry.hash = "";
        destroyRegisteredTexture(client, capeIdentifier);
        destroyRegisteredTexture(client, elytraIdentifier);
        if (capeIdentifier == null) {
            close(capeTexture);
        }
        if (elytraIdentifier == null) {
            close(elytraTexture);
        }
    }

    /**
     * Runs on the IO thread: gunzips within the 10 MiB limit, hashes the PNG, checks it against
     * the expected hash when one was given, and normalizes the image to the vanilla texture
     * layout. A null return means the cape was rejected and has already been logged.
     */
    private DecodedCape decodeCompressedCape(UUID uuid, String expectedHash, byte[] compressedPng) {
        try {
            byte[] pngBytes = decompressLimited(compressedPng, MAX_REMOTE_CACHE_BYTES);
            String hash = sha256Hex(pngBytes);
            if (expectedHash != null && !expectedHash.isBlank() && !hash.equalsIgnoreCase(expectedHash)) {
                logger.warn("[ZenveVio Capes] Capa ignorada para {}: hash recebido nao confere.", uuid);
                return null;
            }
            BufferedImage image = readValidatedPng(pngBytes);
            BufferedImage normalized = normalizeSyncedCape(image);
            image.flush();
            if (normalized == null) {
                logger.warn("[ZenveVio Capes] Capa ignorada para {}: formato de imagem invalido.", uuid);
                return null;
            }
            // Recorded from the IO thread; the field is volatile so the client thread sees the new
            // hash.
            remoteEntry(uuid).hash = hash;
            return new DecodedCape(hash, normalized);
        } catch (IOException exception) {
            logger.warn("[ZenveVio Capes] Nao foi possivel decodificar a capa de {}.", uuid, exception);
            return null;
        }
    }

    /**
     * Fetches the cape PNG with 10 s connect and 15 s read timeouts; any format ImageIO can read
     * is accepted as long as its dimensions pass isAcceptedDimensions. Returns null on any
     * failure.
     */
    private BufferedImage downloadLivzCape(String id) {
        try {
            URLConnection connection = URI.create("https://livzmc.net/download/optifine-capes/" + id + ".png").toURL().openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestProperty("User-Agent", AdaptiveCapes.userAgent());
            byte[] bytes;
            // Reads one byte past the limit so oversized downloads can be detected.
            try (InputStream input = connection.getInputStream()) {
                bytes = input.readNBytes(10485761);
            }
            // 10,485,760 bytes is 10 MiB; only an over-limit download can reach the extra byte.
            if (bytes.length > 10485760) {
                logger.warn("[ZenveVio Capes] Capa LivzMC {} excede o limite de download.", id);
                return null;
            }
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            return image == null || !isAcceptedDimensions(image.getWidth(), image.getHeight()) ? null : image;
        } catch (IOException | IllegalArgumentException exception) {
            logger.warn("[ZenveVio Capes] Nao foi possivel baixar a capa LivzMC {}.", id, exception);
            return null;
        }
    }

    /**
     * Reduces a link or file name to bare letters and digits. Text after "?=" wins; otherwise the
     * part after the last slash is kept, then a lowercase ".png" suffix is dropped. For example
     * "capes/AbC123ff.png" becomes "AbC123ff", and "x?=ab-12" becomes "ab12".
     */
    private static String sanitizeLivzInput(String rawInput) {
        if (rawInput == null) {
            return "";
        }
        String input = rawInput.trim();
        int bannerIndex = input.indexOf("?=");
        if (bannerIndex >= 0) {
            input = input.substring(bannerIndex + 2);
        } else {
            int slash = input.lastIndexOf('/');
            if (slash >= 0 && slash < input.length() - 1) {
                input = input.substring(slash + 1);
            }
        }
        if (input.endsWith(".png")) {
            input = input.substring(0, input.length() - 4);
        }
        return input.replaceAll("[^A-Za-z0-9]", "");
    }

    private static boolean isLivzCapeId(String input) {
        return input != null && LIVZ_ID_PATTERN.matcher(input).matches();
    }

    /**
     * Nearest-neighbour resize to the CapeData editor size.
     */
    private static BufferedImage resize(BufferedImage source) {
        return resize(source, CapeData.WIDTH, CapeData.HEIGHT);
    }

    /**
     * Stretches to the exact size with nearest-neighbour and no aspect correction.
     */
    private static BufferedImage resize(BufferedImage source, int width, int height) {
        BufferedImage output = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = output.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
            graphics.drawImage(source, 0, 0, width, height, null);
        } finally {
            graphics.dispose();
        }
        return output;
    }

    private static BufferedImage resizeCapeTexture(BufferedImage source, int width, int height) {
        return resizeCover(source, width, height);
    }

    /**
     * Trims transparent borders, scales so the image covers both target sides, centres it and lets
     * the overflow fall outside. For example 100x100 into 64x128: scale max(0.64, 1.28) = 1.28
     * gives 128x128 drawn at x = -32, cutting 32 columns from each side.
     */
    private static BufferedImage resizeCover(BufferedImage source, int width, int height) {
        BufferedImage cropped = cropTransparentPadding(source);
        boolean pixelArt = isLikelyPixelArt(cropped);
        double scale = Math.max(width / (double) cropped.getWidth(), height / (double) cropped.getHeight());
        int scaledWidth = Math.max(width, (int) Math.ceil(cropped.getWidth() * scale));
        int scaledHeight = Math.max(height, (int) Math.ceil(cropped.getHeight() * scale));
        BufferedImage scaled = progressiveResize(cropped, scaledWidth, scaledHeight, pixelArt);
        BufferedImage output = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = output.createGraphics();
        try {
            applyScalingHints(graphics, pixelArt);
            int x = (width - scaledWidth) / 2;
            int y = (height - scaledHeight) / 2;
            graphics.drawImage(scaled, x, y, scaledWidth, scaledHeight, null);
        } finally {
            graphics.dispose();
            // Intermediate images are released only when they are not the caller's source, since
            // progressiveResize and cropTransparentPadding may return their input.
            if (scaled != cropped) {
                scaled.flush();
            }
            if (cropped != source) {
                cropped.flush();
            }
        }
        return output;
    }

    private static BufferedImage progressiveResize(BufferedImage source, int targetWidth, int targetHeight) {
        return progressiveResize(source, targetWidth, targetHeight, isLikelyPixelArt(source));
    }

    /**
     * Halves step by step while a further halving still stays at or above the target, then makes
     * one final resize. For 4000x8000 to 512x1024 that is 2000x4000, then 1000x2000, then
     * 512x1024. Upscaling skips the loop, and a matching size returns the source itself, which
     * callers must not release.
     */
    private static BufferedImage progressiveResize(BufferedImage source, int targetWidth, int targetHeight, boolean nearestNeighbor) {
        int currentWidth = source.getWidth();
        int currentHeight = source.getHeight();
        BufferedImage current = source;
        boolean ownsCurrent = false;
        while (currentWidth / 2 >= targetWidth && currentHeight / 2 >= targetHeight) {
            currentWidth = Math.max(targetWidth, currentWidth / 2);
            currentHeight = Math.max(targetHeight, currentHeight / 2);
            BufferedImage next = resizeQuality(current, currentWidth, currentHeight, nearestNeighbor);
            if (ownsCurrent) {
                current.flush();
            }
            current = next;
            ownsCurrent = true;
        }
        if (currentWidth != targetWidth || currentHeight != targetHeight) {
            BufferedImage next = resizeQuality(current, targetWidth, targetHeight, nearestNeighbor);
            if (ownsCurrent) {
                current.flush();
            }
            current = next;
            ownsCurrent = true;
        }
        return ownsCurrent ? current : source;
    }

    private static BufferedImage resizeQuality(BufferedImage source, int width, int height) {
        return resizeQuality(source, width, height, isLikelyPixelArt(source));
    }

    /**
     * A single resize into a new ARGB image using the shared interpolation hints.
     */
    private static BufferedImage resizeQuality(BufferedImage source, int width, int height, boolean nearestNeighbor) {
        BufferedImage output = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = output.createGraphics();
        try {
            applyScalingHints(graphics, nearestNeighbor);
            graphics.drawImage(source, 0, 0, width, height, null);
        } finally {
            graphics.dispose();
        }
        return output;
    }

    /**
     * Anything up to 256x512 counts as pixel art. Larger images are sampled on a grid of about
     * 64x128 points, skipping pixels with alpha of 8 or less and dropping the low three bits of
     * each colour channel. More than 160 distinct colours ends the scan as false, and the result
     * is true only with 96 or fewer.
     */
    private static boolean isLikelyPixelArt(BufferedImage source) {
        if (source == null || source.getWidth() <= 0 || source.getHeight() <= 0) {
            return false;
        }
        if (source.getWidth() <= 256 && source.getHeight() <= 512) {
            return true;
        }
        HashSet<Integer> colors = new HashSet<>();
        int stepX = Math.max(1, source.getWidth() / 64);
        int stepY = Math.max(1, source.getHeight() / 128);
        int sampled = 0;
        for (int y = 0; y < source.getHeight(); y += stepY) {
            for (int x = 0; x < source.getWidth(); x += stepX) {
                int argb = source.getRGB(x, y);
                if ((argb >>> 24) <= 8) {
                    continue;
                }
                colors.add(argb & 0x00F8F8F8);
                sampled++;
                if (colors.size() > 160) {
                    return false;
                }
            }
        }
        return sampled > 0 && colors.size() <= 96;
    }

    /**
     * Pixel art gets a fixed label; everything else shows the configured quality name.
     */
    private String qualityLabel(BufferedImage source) {
        if (isLikelyPixelArt(source)) {
            return "Pixel Art";
        }
        return config.capeQualityResolution();
    }

    /**
     * Converts the mean delay to frames per second, clamped to 1..30. Three frames of 100 ms
     * average 100 ms, giving 10 fps; delays below 1 ms count as 1.
     */
    private static int averageAnimatedFps(List<AnimatedCapeFrame> frames) {
        if (frames == null || frames.isEmpty()) {
            return 0;
        }
        long totalDelay = 0L;
        for (AnimatedCapeFrame frame : frames) {
            totalDelay += Math.max(1L, frame.delayMillis());
        }
        return (int) Math.max(1L, Math.min(30L, Math.round(1000.0D / Math.max(1.0D, totalDelay / (double) frames.size()))));
    }

    /**
     * Display label from the extension, uppercased, so "cape.webp" gives "WEBP"; unlike
     * imageTypeFromValue, other extensions pass through unchanged.
     */
    private static String imageType(Path path, boolean animated) {
        if (animated) {
            return "GIF";
        }
        if (path == null || path.getFileName() == null) {
            return "PNG";
        }
        String fileName = path.getFileName().toString();
        int dot = fileName.lastIndexOf('.');
        return dot >= 0 && dot < fileName.length() - 1 ? fileName.substring(dot + 1).toUpperCase(Locale.ROOT) : "PNG";
    }

    /**
     * Builds a 128x64 image from keyword matching on the lowercased prompt, using substring tests.
     * Moon words return a fixed night scene at once. Otherwise the prompt's hashCode sets default
     * colours, and palette and emblem are chosen by separate checks in different orders, so "sun
     * dragon" gets the dragon palette but the sun emblem.
     */
    private static BufferedImage generatePromptCape(String prompt) {
        String safePrompt = prompt == null ? "" : prompt.toLowerCase(Locale.ROOT);
        int seed = safePrompt.hashCode();
        boolean moonTheme = safePrompt.contains("lua") || safePrompt.contains("moon") || safePrompt.contains("lunar")
                || safePrompt.contains("noite") || safePrompt.contains("night");
        boolean sunTheme = safePrompt.contains("sol") || safePrompt.contains("sun") || safePrompt.contains("solar");
        boolean fireTheme = safePrompt.contains("fire") || safePrompt.contains("fogo") || safePrompt.contains("flame") || safePrompt.contains("chama");
        boolean dragonTheme = safePrompt.contains("dragon") || safePrompt.contains("dragao") || safePrompt.contains("dragão");
        boolean foxTheme = safePrompt.contains("fox") || safePrompt.contains("raposa");
        boolean samuraiTheme = safePrompt.contains("samurai") || safePrompt.contains("katana");
        boolean warriorTheme = safePrompt.contains("warrior") || safePrompt.contains("guerreiro") || safePrompt.contains("knight") || safePrompt.contains("cavaleiro");
        boolean animeTheme = safePrompt.contains("anime") || safePrompt.contains("girl") || safePrompt.contains("garota") || safePrompt.contains("menina");
        boolean cyberTheme = safePrompt.contains("neon") || safePrompt.contains("cyber") || safePrompt.contains("tech");
        if (moonTheme) {
            BufferedImage image = new BufferedImage(128, 64, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < image.getHeight(); y++) {
                float gradient = y / (float) Math.max(1, image.getHeight() - 1);
                int sky = blend(0xFF050917, 0xFF122A4A, gradient);
                for (int x = 0; x < image.getWidth(); x++) {
                    int shade = ((x / 8 + y / 8) & 1) == 0 ? sky : blend(sky, 0xFF081322, 0.32F);
                    image.setRGB(x, y, shade);
                }
            }
            for (int i = 0; i < 34; i++) {
                int x = Math.floorMod(seed + i * 37, image.getWidth());
                // Stars use the seed for placement, so the same prompt always produces the same
                // sky, and they stay between row 4 and four rows above the bottom.
                int y = Math.floorMod(seed / 7 + i * 19, image.getHeight() - 12) + 4;
                int star = (i & 3) == 0 ? 0xFFFFFFFF : 0xFFCFEAFF;
                image.setRGB(x, y, star);
                if ((i & 5) == 0 && x + 1 < image.getWidth()) {
                    image.setRGB(x + 1, y, star);
                }
            }
            fillCircle(image, 64, 25, 19, 0xFFFFF1B8);
            // The second, offset disc covers most of the first, leaving a crescent.
            fillCircle(image, 72, 20, 18, 0xFF0A1830);
            fillCircle(image, 58, 31, 5, 0x33B8A36B);
            fillCircle(image, 51, 22, 3, 0x448B7C54);
            fillCircle(image, 59, 15, 2, 0x447E714A);
            for (int y = 42; y < image.getHeight(); y++) {
                int glowWidth = Math.max(10, (image.getHeight() - y) * 2);
                for (int x = 64 - glowWidth; x <= 64 + glowWidth; x++) {
                    if (x >= 0 && x < image.getWidth()) {
                        image.setRGB(x, y, blend(image.getRGB(x, y), 0xFF25D8FF, 0.12F));
                    }
                }
            }
            return image;
        }
        // Default colours derived from the seed with fixed multiply-add steps, alpha forced
        // opaque, so unmatched prompts still get a stable palette.
        int primary = 0xFF000000 | (seed & 0x00FFFFFF);
        int secondary = 0xFF000000 | ((seed * 1103515245 + 12345) & 0x00FFFFFF);
        int accent = 0xFF000000 | ((seed * 1664525 + 1013904223) & 0x00FFFFFF);
        if (animeTheme || safePrompt.contains("purple") || safePrompt.contains("roxo")) {
            primary = 0xFF7B2FFF;
            secondary = 0xFF21112F;
            accent = 0xFFFF8AF2;
        } else if (dragonTheme || fireTheme) {
            primary = 0xFF102C47;
            secondary = 0xFF071019;
            accent = !safePrompt.contains("blue") && !safePrompt.contains("azul")
                ? 0xFFFF7A18
                : 0xFF28D8FF;
        } else if (foxTheme || safePrompt.contains("cute") || safePrompt.contains("fofo")) {
            primary = 0xFFFF8A24;
            secondary = 0xFF20130A;
            accent = 0xFFFFE1B0;
        } else if (cyberTheme) {
            primary = 0xFF071219;
            secondary = 0xFF0F2432;
            accent = 0xFF23E8FF;
        } else if (sunTheme) {
            primary = 0xFFFFC247;
            secondary = 0xFF3A1605;
            accent = 0xFFFFF4A3;
        } else if (samuraiTheme || warriorTheme) {
            primary = 0xFF202A34;
            secondary = 0xFF080C10;
            accent = samuraiTheme ? 0xFFE63746 : 0xFF9DEBFF;
        }
        BufferedImage image = new BufferedImage(128, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            // Src replaces pixels including alpha, so the background is fully opaque.
            graphics.setComposite(AlphaComposite.Src);
            graphics.setColor(new Color(secondary, true));
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            // Vertical blend from secondary towards primary up to 65%, darkened by 12% on
            // alternate 16-pixel cells.
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    float vertical = y / (float) Math.max(1, image.getHeight() - 1);
                    int base = blend(secondary, primary, vertical * 0.65F);
                    int subtle = ((x / 16 + y / 16) & 1) == 0 ? base : blend(base, 0xFF000000, 0.12F);
                    image.setRGB(x, y, subtle);
                }
            }
            if (sunTheme) {
                fillCircle(image, 64, 24, 18, accent);
                for (int ray = 0; ray < 12; ray++) {
                    drawLine(image, 64, 24, 64 + Math.round((float) Math.cos(ray * Math.PI / 6.0D) * 34.0F),
                        24 + Math.round((float) Math.sin(ray * Math.PI / 6.0D) * 34.0F), primary);
                }
            } else if (dragonTheme) {
                drawDragonEmblem(image, accent, primary);
            } else if (fireTheme) {
                drawFlame(image, 64, 50, accent, primary);
            } else if (foxTheme) {
                drawFoxMask(image, accent, primary);
            } else if (samuraiTheme) {
                drawSamuraiMark(image, accent, primary);
            } else if (warriorTheme) {
                drawShield(image, accent, primary);
            } else if (animeTheme) {
                fillCircle(image, 64, 30, 18, accent);
                drawLine(image, 48, 52, 80, 52, 0xFFFFFFFF);
                drawLine(image, 54, 58, 74, 58, 0xFFFFFFFF);
            } else if (cyberTheme) {
                for (int y = 10; y < image.getHeight() - 8; y += 12) {
                    drawLine(image, 18, y, 110, y + (((y / 12) % 2 == 0) ? 8 : -8), accent);
                }
                drawShield(image, accent, primary);
            } else {
                drawShield(image, accent, primary);
                fillCircle(image, 64, 24, 8, blend(accent, 0xFFFFFFFF, 0.30F));
                drawPromptLabel(graphics, image, safePrompt);
            }
        } finally {
            graphics.dispose();
        }
        return image;
    }

    /**
     * Keeps letters, digits, Latin-1 letters and spaces, then takes the first two words cut to 14
     * characters and draws them centred on a translucent box near the bottom.
     */
    private static void drawPromptLabel(Graphics2D graphics, BufferedImage image, String prompt) {
        String label = prompt == null ? "" : prompt.replaceAll("[^a-z0-9A-Z\u00c0-\u00ff ]", " ").trim();
        if (label.isBlank()) {
            return;
        }
        String[] words = label.split("\\s+");
        String text = words.length == 1 ? words[0] : words[0] + " " + words[1];
        if (text.length() > 14) {
            text = text.substring(0, 14);
        }
        graphics.setFont(new Font("SansSerif", Font.BOLD, 10));
        FontMetrics metrics = graphics.getFontMetrics();
        int x = Math.max(4, (image.getWidth() - metrics.stringWidth(text)) / 2);
        int y = image.getHeight() - 12;
        graphics.setColor(new Color(0xAA000000, true));
        graphics.fillRect(Math.max(0, x - 4), y - 10, Math.min(image.getWidth(), metrics.stringWidth(text) + 8), 14);
        graphics.setColor(new Color(0xFFE9F9FF, true));
        graphics.drawString(text, x, y);
    }

    /**
     * Draws 46 rows upward from baseY, each half as wide as (46 - row) / 3 with a minimum of 2,
     * shifted sideways by up to 5 pixels along a sine wave, then adds an inner disc.
     */
    private static void drawFlame(BufferedImage image, int centerX, int baseY, int outer, int inner) {
        for (int y = 0; y < 46; y++) {
            int half = Math.max(2, (46 - y) / 3);
            int wave = Math.round((float) Math.sin(y * 0.32F) * 5.0F);
            for (int x = centerX - half + wave; x <= centerX + half + wave; x++) {
                if (x < 0 || x >= image.getWidth()) {
                    continue;
                }
                int py = baseY - y;
                if (py < 0 || py >= image.getHeight()) {
                    continue;
                }
                image.setRGB(x, py, blend(image.getRGB(x, py), outer, 0.72F));
            }
        }
        fillCircle(image, centerX + 3, baseY - 18, 10, inner);
    }

    private static void drawDragonEmblem(BufferedImage image, int accent, int primary) {
        drawLine(image, 42, 50, 64, 18, accent);
        drawLine(image, 64, 18, 88, 48, accent);
        drawLine(image, 48, 46, 64, 38, primary);
        drawLine(image, 80, 46, 64, 38, primary);
        fillCircle(image, 64, 24, 7, accent);
        fillCircle(image, 58, 20, 3, primary);
        fillCircle(image, 70, 20, 3, primary);
        drawFlame(image, 64, 62, accent, primary);
    }

    private static void drawFoxMask(BufferedImage image, int accent, int primary) {
        fillCircle(image, 64, 34, 20, accent);
        drawLine(image, 44, 20, 54, 6, accent);
        drawLine(image, 84, 20, 74, 6, accent);
        fillCircle(image, 56, 31, 3, primary);
        fillCircle(image, 72, 31, 3, primary);
        drawLine(image, 55, 46, 64, 54, 0xFFFFFFFF);
        drawLine(image, 73, 46, 64, 54, 0xFFFFFFFF);
    }

    private static void drawSamuraiMark(BufferedImage image, int accent, int primary) {
        drawLine(image, 44, 20, 84, 20, accent);
        drawLine(image, 50, 26, 78, 26, accent);
        drawLine(image, 64, 14, 64, 58, primary);
        drawLine(image, 48, 58, 82, 24, 0xFFE9F9FF);
        drawLine(image, 47, 59, 81, 25, accent);
    }

    /**
     * Rows 12 to 57; the half-width is 18 down to row 41 and then shrinks by one per row to a
     * minimum of 2, forming the point.
     */
    private static void drawShield(BufferedImage image, int accent, int primary) {
        for (int y = 12; y < 58; y++) {
            int half = y < 42 ? 18 : Math.max(2, 18 - (y - 42));
            for (int x = 64 - half; x <= 64 + half; x++) {
                if (x < 0 || x >= image.getWidth()) {
                    continue;
                }
                image.setRGB(x, y, blend(image.getRGB(x, y), accent, 0.55F));
            }
        }
        drawLine(image, 64, 16, 64, 56, primary);
        drawLine(image, 48, 34, 80, 34, primary);
    }

    // Bresenham line, blending each pixel that falls inside the image.
    private static void drawLine(BufferedImage image, int x0, int y0, int x1, int y1, int color) {
        // dy is kept negative so one error term tracks both axes; the loop stops exactly on the
        // end point.
        int dx = Math.abs(x1 - x0);
        int dy = -Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int error = dx + dy;
        int x = x0;
        int y = y0;
        while (true) {
            if (x >= 0 && x < image.getWidth() && y >= 0 && y < image.getHeight()) {
                image.setRGB(x, y, blend(image.getRGB(x, y), color, 0.85F));
            }
            if (x == x1 && y == y1) {
                return;
            }
            int twice = error * 2;
            if (twice >= dy) {
                error += dy;
                x += sx;
            }
            if (twice <= dx) {
                error += dx;
                y += sy;
            }
        }
    }

    /**
     * Blends each pixel inside the radius by the colour's own alpha, so a colour with alpha 51
     * mixes in at 0.2 and an opaque one overwrites.
     */
    private static void fillCircle(BufferedImage image, int centerX, int centerY, int radius, int color) {
        int radiusSquared = radius * radius;
        for (int y = centerY - radius; y <= centerY + radius; y++) {
            for (int x = centerX - radius; x <= centerX + radius; x++) {
                int dx = x - centerX;
                int dy = y - centerY;
                if (dx * dx + dy * dy > radiusSquared || x < 0 || x >= image.getWidth() || y < 0 || y >= image.getHeight()) {
                    continue;
                }
                image.setRGB(x, y, blend(image.getRGB(x, y), color, (color >>> 24) / 255.0F));
            }
        }
    }

    /**
     * Linear mix of each channel, alpha included; amount is clamped to 0..1, where 0 keeps first
     * and 1 gives second.
     */
    private static int blend(int first, int second, float amount) {
        float clamped = Math.max(0.0F, Math.min(1.0F, amount));
        int a = Math.round(((first >>> 24) & 0xFF) * (1.0F - clamped) + ((second >>> 24) & 0xFF) * clamped);
        int r = Math.round(((first >>> 16) & 0xFF) * (1.0F - clamped) + ((second >>> 16) & 0xFF) * clamped);
        int g = Math.round(((first >>> 8) & 0xFF) * (1.0F - clamped) + ((second >>> 8) & 0xFF) * clamped);
        int b = Math.round((first & 0xFF) * (1.0F - clamped) + (second & 0xFF) * clamped);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Finds the bounding box of pixels with alpha above 8. A fully transparent image or one
     * already tight is returned as is; otherwise the result is a sub-image sharing the source's
     * pixels, which is why callers release it only when it differs from the source.
     */
    private static BufferedImage cropTransparentPadding(BufferedImage source) {
        int minX = source.getWidth();
        int minY = source.getHeight();
        int maxX = -1;
        int maxY = -1;
        for (int y = 0; y < source.getHeight(); y++) {
            for (int x = 0; x < source.getWidth(); x++) {
                if (((source.getRGB(x, y) >>> 24) & 0xFF) > 8) {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        if (maxX < minX || maxY < minY) {
            return source;
        }
        return minX == 0 && minY == 0 && maxX == source.getWidth() - 1 && maxY == source.getHeight() - 1
                ? source
                : source.getSubimage(minX, minY, maxX - minX + 1, maxY - minY + 1);
    }

    /**
     * Returns highResolutionArt itself, not a copy, so callers must not release it; editor and
     * derived art are new images.
     */
    private BufferedImage currentCapeArt() {
        if (highResolutionArt != null) {
            return highResolutionArt;
        }
        return "editor".equals(currentAssetSource) ? editorCapeArt() : toPortraitArt(capeData.toBufferedImage());
    }

    /**
     * Reads every second portrait pixel, giving 32x64 editor art.
     */
    private BufferedImage editorCapeArt() {
        BufferedImage image = new BufferedImage(EDITOR_ART_WIDTH, EDITOR_ART_HEIGHT, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < EDITOR_ART_HEIGHT; y++) {
            for (int x = 0; x < EDITOR_ART_WIDTH; x++) {
                image.setRGB(x, y, capeData.getPortraitPixel(x * 2, y * 2));
            }
        }
        return image;
    }

    /**
     * Always returns a new image: a copy of portrait art, the unpacked faces of a square vanilla
     * texture, or a cover resize to the preview size.
     */
    private static BufferedImage toPortraitArt(BufferedImage source) {
        if (source == null) {
            return null;
        }
        if (isPortraitArt(source)) {
            return copyArgb(source);
        }
        if (isSquareVanillaTexture(source)) {
            return normalizeVanillaCapeTexture(source);
        }
        return resizeCover(source, CapeData.ART_PREVIEW_WIDTH, CapeData.ART_PREVIEW_HEIGHT);
    }

    private void replaceHighResolutionArt(BufferedImage image) {
        replaceHighResolutionArt(image, true);
    }

    /**
     * Clearing also drops animation frames, so callers set frames only after this. The stored art
     * is a fresh normalized image, and the caller's image is not kept.
     */
    private void replaceHighResolutionArt(BufferedImage image, boolean dirty) {
        clearHighResolutionArt();
        highResolutionArt = normalizeConfiguredHighResolutionArt(image);
        highResolutionArtDirty = dirty;
    }

    private void clearHighResolutionArt() {
        if (highResolutionArt != null) {
            highResolutionArt.flush();
            highResolutionArt = null;
        }
        clearAnimatedCapeFrames();
        highResolutionArtDirty = false;
    }

    /**
     * Replaces the frames; one frame or none leaves the cape static.
     */
    private void setAnimatedCapeFrames(List<AnimatedCapeFrame> frames) {
        clearAnimatedCapeFrames();
        if (frames == null || frames.size() <= 1) {
            return;
        }
        animatedCapeFrames = List.copyOf(frames);
        animatedCapeFrameIndex = 0;
        nextAnimatedCapeFrameAtMillis = System.currentTimeMillis() + animatedCapeFrames.get(0).delayMillis();
    }

    private void clearAnimatedCapeFrames() {
        if (!animatedCapeFrames.isEmpty()) {
            animatedCapeFrames.forEach(frame -> {
                frame.capeTexture().flush();
                frame.elytraTexture().flush();
            });
        }
        animatedCapeFrames = List.of();
        animatedCapeFrameIndex = 0;
        nextAnimatedCapeFrameAtMillis = 0L;
    }

    /**
     * Checks dimensions first, then uses portrait art as it is, unpacks square vanilla textures,
     * and cover-resizes anything else to the configured size.
     */
    private BufferedImage normalizeImportedCape(BufferedImage source) {
        if (source == null || !isAcceptedDimensions(source.getWidth(), source.getHeight())) {
            return null;
        }
        if (isPortraitArt(source)) {
            return normalizeConfiguredHighResolutionArt(source);
        }
        return isSquareVanillaTexture(source)
                ? normalizeConfiguredVanillaCapeTexture(source)
                : normalizeConfiguredArtImportCover(source);
    }

    /**
     * Stretches a 64x32 texture vertically into a 64x128 portrait with nearest-neighbour, so each
     * source row becomes four rows.
     */
    private static BufferedImage aiCapeTextureToPortraitArt(BufferedImage capeTexture) {
        BufferedImage portrait = new BufferedImage(64, 128, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = portrait.createGraphics();
        try {
            applyScalingHints(graphics, true);
            graphics.drawImage(capeTexture, 0, 0, portrait.getWidth(), portrait.getHeight(), null);
        } finally {
            graphics.dispose();
        }
        return portrait;
    }

    /**
     * Small images target the preview width and others the maximum art width; the height is always
     * twice the width.
     */
    private static BufferedImage normalizeArtImportCover(BufferedImage source) {
        if (source == null || !isAcceptedDimensions(source.getWidth(), source.getHeight())) {
            return null;
        }
        int targetWidth = source.getWidth() < CapeData.MAX_ART_WIDTH && source.getHeight() < CapeData.MAX_ART_HEIGHT ? CapeData.ART_PREVIEW_WIDTH : CapeData.MAX_ART_WIDTH;
        int targetHeight = targetWidth * 2;
        return normalizeArtImportCover(source, targetWidth, targetHeight);
    }

    private BufferedImage normalizeConfiguredArtImportCover(BufferedImage source) {
        return normalizeArtImportCover(source, config.capeQualityWidth(), config.capeQualityHeight());
    }

    /**
     * The target is capped by the CapeData art maximums before resizing.
     */
    private static BufferedImage normalizeArtImportCover(BufferedImage source, int targetWidth, int targetHeight) {
        if (source == null || !isAcceptedDimensions(source.getWidth(), source.getHeight())) {
            return null;
        }
        return resizeCover(source, Math.min(CapeData.MAX_ART_WIDTH, targetWidth), Math.min(CapeData.MAX_ART_HEIGHT, targetHeight));
    }

    private static BufferedImage normalizeHighResolutionArt(BufferedImage source) {
        return normalizeHighResolutionArt(source, false);
    }

    /**
     * Small images keep their own width (at least 64); larger ones use min(width, height / 2) but
     * never less than the preferred width. After clamping, the height is twice the width. For
     * example 40x80 becomes 64x128. An image already at exactly that portrait size is copied
     * instead of resampled.
     */
    private static BufferedImage normalizeHighResolutionArt(BufferedImage source, boolean highQuality) {
        if (source == null) {
            return null;
        }
        if (isSquareVanillaTexture(source)) {
            return normalizeVanillaCapeTexture(source);
        }
        int preferredWidth = highQuality ? HIGH_QUALITY_ART_WIDTH : CapeData.ART_PREVIEW_WIDTH;
        int targetWidth;
        if (source.getWidth() <= preferredWidth && source.getHeight() <= preferredWidth * 2) {
            targetWidth = Math.max(64, source.getWidth());
        } else {
            targetWidth = Math.min(CapeData.MAX_ART_WIDTH, Math.max(preferredWidth, Math.min(source.getWidth(), source.getHeight() / 2)));
        }
        targetWidth = Math.min(CapeData.MAX_ART_WIDTH, Math.max(64, targetWidth));
        int targetHeight = Math.min(CapeData.MAX_ART_HEIGHT, targetWidth * 2);
        if (isPortraitArt(source) && source.getWidth() == targetWidth && source.getHeight() == targetHeight) {
            return copyArgb(source);
        }
        return resizeCover(source, targetWidth, targetHeight);
    }

    /**
     * Square vanilla textures are unpacked first; everything else is brought to the configured
     * quality size.
     */
    private BufferedImage normalizeConfiguredHighResolutionArt(BufferedImage source) {
        if (source == null) {
            return null;
        }
        if (isSquareVanillaTexture(source)) {
            return normalizeConfiguredVanillaCapeTexture(source);
        }
        return normalizeHighResolutionArt(source, config.capeQualityWidth(), config.capeQualityHeight());
    }

    /**
     * The two configured sides are clamped independently (at least 64 wide and 128 tall, at most
     * the art maximums), so the target follows the config even when it is not exactly 2:1.
     */
    private static BufferedImage normalizeHighResolutionArt(BufferedImage source, int maxWidth, int maxHeight) {
        if (source == null) {
            return null;
        }
        if (isSquareVanillaTexture(source)) {
            return normalizeVanillaCapeTexture(source);
        }
        int targetWidth = Math.min(CapeData.MAX_ART_WIDTH, Math.max(64, maxWidth));
        int targetHeight = Math.min(CapeData.MAX_ART_HEIGHT, Math.max(128, maxHeight));
        if (isPortraitArt(source) && source.getWidth() == targetWidth && source.getHeight() == targetHeight) {
            return copyArgb(source);
        }
        return resizeCover(source, targetWidth, targetHeight);
    }

    private BufferedImage normalizeConfiguredVanillaCapeTexture(BufferedImage source) {
        BufferedImage art = isSquareVanillaTexture(source) ? extractVanillaCapeFaces(source) : null;
        return art == null
                ? null
                : normalizeHighResolutionArt(art, config.capeQualityWidth(), config.capeQualityHeight());
    }

    private static BufferedImage normalizeVanillaCapeTexture(BufferedImage source) {
        BufferedImage art = isSquareVanillaTexture(source) ? extractVanillaCapeFaces(source) : null;
        return art == null ? null : normalizeHighResolutionArt(art);
    }

    /**
     * Cuts the region starting at (2, 2) texels, 20 wide and 32 tall, scaled by width / 64 and
     * clipped to the image. A 256-pixel texture gives scale 4, so the cut is 80x128 starting at
     * (8, 8).
     */
    private static BufferedImage extractVanillaCapeFaces(BufferedImage source) {
        int scale = Math.max(1, source.getWidth() / 64);
        int faceX = 2 * scale;
        int faceY = 2 * scale;
        int faceWidth = Math.min(20 * scale, source.getWidth() - faceX);
        int faceHeight = Math.min(32 * scale, source.getHeight() - faceY);
        if (faceWidth <= 0 || faceHeight <= 0) {
            return null;
        }
        BufferedImage art = new BufferedImage(faceWidth, faceHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = art.createGraphics();
        try {
            graphics.drawImage(source.getSubimage(faceX, faceY, faceWidth, faceHeight), 0, 0, faceWidth, faceHeight, null);
        } finally {
            graphics.dispose();
        }
        return art;
    }

    /**
     * Square vanilla textures are kept, nearest-neighbour reduced to 2160 when larger. Other
     * images become portrait art and are rendered into the vanilla layout at 2160, so every remote
     * texture ends up in one layout.
     */
    private static BufferedImage normalizeSyncedCape(BufferedImage image) {
        if (isSquareVanillaTexture(image)) {
            return image.getWidth() <= MAX_RENDER_TEXTURE_SIZE ? copyArgb(image) : resize(image, MAX_RENDER_TEXTURE_SIZE, MAX_RENDER_TEXTURE_SIZE);
        }
        BufferedImage art = isPortraitArt(image) ? copyArgb(image) : normalizeArtImportCover(image);
        return art == null
                ? null
                : CapeData.toVanillaCapeTexture(art, MAX_RENDER_TEXTURE_SIZE, isLikelyPixelArt(art));
    }

    private BufferedImage generateConfiguredElytraTextureFromCape(BufferedImage capeImage) {
        return generateElytraTextureFromCape(capeImage, ElytraTextureOptions.from(config));
    }

    private BufferedImage generateConfiguredElytraTextureFromCape(BufferedImage capeImage, int capeTextureSize) {
        return generateElytraTextureFromCape(capeImage, ElytraTextureOptions.from(config, capeTextureSize));
    }

    public static BufferedImage generateElytraTextureFromCape(BufferedImage capeImage) {
        return generateElytraTextureFromCape(capeImage, ElytraTextureOptions.defaults());
    }

    /**
     * Fits the art into a 10x20-texel wing, mirrors it for the other wing, applies swap and mirror
     * options and the mask, then draws the wings at texels (24, 2) and (36, 2) before finishing
     * the edges. At scale 24 the texture is 1536x768 and each wing 240x480. Null art yields a
     * blank texture of full size.
     */
    private static BufferedImage generateElytraTextureFromCape(BufferedImage capeImage, ElytraTextureOptions options) {
        BufferedImage art = toElytraSourceArt(capeImage);
        int scale = options.scale();
        BufferedImage texture = new BufferedImage(ELYTRA_TEXTURE_WIDTH * scale, ELYTRA_TEXTURE_HEIGHT * scale, BufferedImage.TYPE_INT_ARGB);
        if (art == null) {
            return texture;
        }
        BufferedImage outsideWing = resizeElytraArt(art, 10 * scale, 20 * scale, options);
        BufferedImage insideWing = mirrorHorizontal(outsideWing);
        if (options.swapWings()) {
            BufferedImage previousOutside = outsideWing;
            outsideWing = insideWing;
            insideWing = previousOutside;
        }
        if (options.mirrorLeftWing()) {
            BufferedImage mirrored = mirrorHorizontal(outsideWing);
            outsideWing.flush();
            outsideWing = mirrored;
        }
        if (options.mirrorRightWing()) {
            BufferedImage mirrored = mirrorHorizontal(insideWing);
            insideWing.flush();
            insideWing = mirrored;
        }
        // The mask is cut into the wing images before they are drawn, so the texture outside the
        // wing shape stays transparent.
        if (options.useWingMask()) {
            applyWingMask(outsideWing, scale, true);
            applyWingMask(insideWing, scale, false);
        }
        try {
            drawImageScaled(texture, outsideWing, scaled(24, scale), scaled(2, scale), scaled(10, scale), scaled(20, scale), options.useNearestNeighbor());
            drawImageScaled(texture, insideWing, scaled(36, scale), scaled(2, scale), scaled(10, scale), scaled(20, scale), options.useNearestNeighbor());
            finishElytraEdges(texture, scale);
            return texture;
        } finally {
            art.flush();
            outsideWing.flush();
            insideWing.flush();
        }
    }

    /**
     * Always returns a new image, which generateElytraTextureFromCape releases when it is done.
     */
    private static BufferedImage toElytraSourceArt(BufferedImage source) {
        if (source == null) {
            return null;
        }
        if (isPortraitArt(source)) {
            return copyArgb(source);
        }
        if (isSquareVanillaTexture(source)) {
            return normalizeVanillaCapeTexture(source);
        }
        return normalizeArtImportCover(source);
    }

    /**
     * Clears, on every pixel row, the texels left of the minimum and right of the maximum that the
     * row table gives. On row 0 the front wing keeps texels 2 to 8 and the back wing 1 to 9, since
     * the back outline is one texel wider on each side.
     */
    private static void applyWingMask(BufferedImage wing, int scale, boolean front) {
        Graphics2D graphics = wing.createGraphics();
        try {
            graphics.setComposite(AlphaComposite.Clear);
            for (int y = 0; y < 20 * scale; y++) {
                int baseY = y / scale;
                int minX = wingMaskMinX(baseY, front) * scale;
                int maxXExclusive = (wingMaskMaxX(baseY, front) + 1) * scale;
                if (minX > 0) {
                    graphics.fillRect(0, y, minX, 1);
                }
                if (maxXExclusive < wing.getWidth()) {
                    graphics.fillRect(maxXExclusive, y, wing.getWidth() - maxXExclusive, 1);
                }
            }
        } finally {
            graphics.dispose();
        }
    }

    /**
     * Left edge per texel row: 2 for rows 0-1, 1 for 2-4, 0 for 5-14, 1 for 15-18, 2 after that;
     * the back wing is one texel further out.
     */
    private static int wingMaskMinX(int y, boolean front) {
        int value = y <= 1 ? 2 : y <= 4 ? 1 : y <= 14 ? 0 : y <= 18 ? 1 : 2;
        return front ? value : Math.max(0, value - 1);
    }

    /**
     * Right edge per texel row, inclusive; the back wing extends one texel further, up to 9.
     */
    private static int wingMaskMaxX(int y, boolean front) {
        int value = y <= 1 ? 8 : y <= 4 ? 9 : y <= 14 ? 9 : y <= 18 ? 8 : 7;
        return front ? value : Math.min(9, value + 1);
    }

    /**
     * Clears the 2-texel strips above and below both wing faces, then widens the faces sideways:
     * the outer wing's first column fills the 2 texels to its left, its last column fills 1 texel
     * to its right, the inner wing's first column fills 1 texel to its left, and its last column
     * fills 2 texels to its right.
     */
    private static void finishElytraEdges(BufferedImage texture, int scale) {
        Graphics2D graphics = texture.createGraphics();
        try {
            graphics.setComposite(AlphaComposite.Clear);
            graphics.fillRect(scaled(24, scale), scaled(0, scale), scaled(10, scale), scaled(2, scale));
            graphics.fillRect(scaled(36, scale), scaled(0, scale), scaled(10, scale), scaled(2, scale));
            graphics.fillRect(scaled(24, scale), scaled(22, scale), scaled(10, scale), scaled(2, scale));
            graphics.fillRect(scaled(36, scale), scaled(22, scale), scaled(10, scale), scaled(2, scale));
        } finally {
            graphics.dispose();
        }
        copyVerticalPixels(texture, scaled(24, scale), scaled(22, scale), scaled(2, scale), scaled(20, scale), scaled(2, scale));
        copyVerticalPixels(texture, scaled(34, scale) - 1, scaled(34, scale), scaled(2, scale), scaled(20, scale), scale);
        copyVerticalPixels(texture, scaled(36, scale), scaled(35, scale), scaled(2, scale), scaled(20, scale), scale);
        copyVerticalPixels(texture, scaled(46, scale) - 1, scaled(46, scale), scaled(2, scale), scaled(20, scale), scaled(2, scale));
    }

    private static int scaled(int value, int scale) {
        return value * scale;
    }

    /**
     * Repeats column sourceX into width columns starting at targetX; anything outside the image is
     * skipped.
     */
    private static void copyVerticalPixels(BufferedImage image, int sourceX, int targetX, int y, int height, int width) {
        for (int offsetX = 0; offsetX < width; offsetX++) {
            int x = targetX + offsetX;
            if (x < 0 || x >= image.getWidth() || sourceX < 0 || sourceX >= image.getWidth()) {
                continue;
            }
            for (int offsetY = 0; offsetY < height; offsetY++) {
                int pixelY = y + offsetY;
                if (pixelY < 0 || pixelY >= image.getHeight()) {
                    continue;
                }
                image.setRGB(x, pixelY, image.getRGB(sourceX, pixelY));
            }
        }
    }

    // Redimensiona a arte do elytra usando as opcoes de transformacao recebidas.
    private static BufferedImage resizeElytraArt(BufferedImage source, int width, int height, ElytraTextureOptions options) {
        BufferedImage output = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = output.createGraphics();
        try {
            applyScalingHints(graphics, options.useNearestNeighbor());
            // Contain uses the smaller ratio and cover the larger, then zoom multiplies it. A
            // 64x128 source into a 240x480 wing gives 3.75 either way; with zoom 0.5 it becomes
            // 120x240 drawn at (60, 120).
            double baseScale = options.useCoverFit()
                    ? Math.max((double) width / source.getWidth(), (double) height / source.getHeight())
                    : Math.min((double) width / source.getWidth(), (double) height / source.getHeight());
            double scale = Math.max(0.01d, baseScale * options.zoom());
            int scaledWidth = Math.max(1, (int) Math.round(source.getWidth() * scale));
            int scaledHeight = Math.max(1, (int) Math.round(source.getHeight() * scale));
            // Without cropCenter, negative offsets are clamped to zero, so oversized art is
            // anchored at the top-left instead of centred.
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
            // A negative width mirrors the image along the vertical axis.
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
        // Tolerance is 1% of the expected height or 2 pixels, whichever is larger: 1000 wide
        // accepts heights 1980 to 2020, 64 wide accepts 126 to 130.
        return Math.abs(source.getHeight() - expectedHeight) <= Math.max(2.0d, expectedHeight * 0.01d);
    }

    // Confere se uma textura quadrada quase nao tem pixels opacos fora da area usada pelo layout vanilla.
    private static boolean isSquareVanillaTexture(BufferedImage source) {
        // Only square images at least 64 wide can qualify.
        if (source == null || source.getWidth() != source.getHeight() || source.getWidth() < 64) return false;
        int scale = Math.max(1, source.getWidth() / 64);
        int usedRight = Math.min(source.getWidth(), 46 * scale);
        int usedBottom = Math.min(source.getHeight(), 36 * scale);
        int sampled = 0;
        int opaqueOutside = 0;
        int step = Math.max(1, source.getWidth() / 128);
        for (int y = 0; y < source.getHeight(); y += step) {
            for (int x = 0; x < source.getWidth(); x += step) {
                // Samples only outside the used region of 46x36 texels, then allows at most 8%
                // opaque samples there. For a 512 texture the scale is 8, the used region 368x288,
                // and the sampling step 4.
                if (x < usedRight && y < usedBottom) continue;
                sampled++;
                if (((source.getRGB(x, y) >>> 24) & 0xFF) > 8) opaqueOutside++;
            }
        }
        return sampled == 0 || (opaqueOutside / (double) sampled) <= 0.08d;
    }

    private static boolean isVanillaCapeTexture(BufferedImage source) {
        return isSquareVanillaTexture(source);
    }

    // Copia um BufferedImage arbitrario para ARGB.
    private static BufferedImage copyArgb(BufferedImage source) {
        // Always a new TYPE_INT_ARGB image, so later code can rely on one pixel format.
        BufferedImage copy = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = copy.createGraphics();
        try {
            graphics.drawImage(source, 0, 0, null);
        } finally {
            graphics.dispose();
        }
        return copy;
    }

    /**
     * Exact 1:1, 2:1 and 1:2 images always pass the ratio test; others need a width/height ratio
     * between 0.2 and 5. So 1000x300 (3.33) passes and 1200x200 (6) fails.
     */
    private static boolean isAcceptedDimensions(int width, int height) {
        if (width <= 0 || height <= 0
                || width > MAX_ACCEPTED_DIMENSION
                || height > MAX_ACCEPTED_DIMENSION
                || (long) width * (long) height > MAX_ACCEPTED_PIXELS) {
            return false;
        }
        if (width == height || width == height * 2 || height == width * 2) {
            return true;
        }
        double ratio = width / (double) height;
        return ratio >= 0.20d && ratio <= 5.00d;
    }

    /**
     * Adds the configured import width, height and pixel limits on top of the general checks.
     */
    private boolean isAcceptedImportDimensions(int width, int height) {
        return width > 0
                && height > 0
                && width <= config.maxImportWidth()
                && height <= config.maxImportHeight()
                && (long) width * (long) height <= config.maxImportPixels()
                && isAcceptedDimensions(width, height);
    }

    /**
     * Same as the import check but with animatedGifMaxPixels as the pixel budget.
     */
    private boolean isAcceptedGifDimensions(int width, int height) {
        return width > 0
                && height > 0
                && width <= config.maxImportWidth()
                && height <= config.maxImportHeight()
                && (long) width * (long) height <= config.animatedGifMaxPixels()
                && isAcceptedDimensions(width, height);
    }

    // A sub-frame may be a thin strip, so it is checked together with the canvas it is drawn on.
    private boolean isAcceptedGifFrame(int width, int height, BufferedImage canvas) {
        // A 10x500 strip on a 400x300 canvas is checked as 400x500.
        return isAcceptedGifDimensions(Math.max(width, canvas.getWidth()), Math.max(height, canvas.getHeight()));
    }

    // Valida o tamanho do arquivo cru antes de permitir que o ImageIO leia o stream.
    private static BufferedImage readValidatedPng(Path path, long maxBytes) throws IOException {
        long size = Files.size(path);
        // A file no longer than the signature cannot contain an image.
        if (size <= PNG_SIGNATURE.length || size > maxBytes) {
            throw new IOException("PNG fora do limite permitido: " + size + " bytes");
        }

        byte[] bytes = Files.readAllBytes(path);
        return readValidatedPng(bytes, maxBytes);
    }

    // Aceita GIF, PNG, JPEG ou arquivo com extensao suportada, respeitando o limite de bytes do import.
    private ImportedLocalImage readValidatedLocalImportImage(Path path, long maxBytes) throws IOException {
        long size = Files.size(path);
        // The stricter limit wins; for example the animated-GIF file limit passed by
        // loadBestLocalCape applies only when it is below maxImportFileBytes.
        long effectiveMaxBytes = Math.min(maxBytes, config.maxImportFileBytes());
        if (size <= JPEG_SIGNATURE.length || size > effectiveMaxBytes) {
            throw new IOException("Imagem fora do limite permitido: " + size + " bytes");
        }

        byte[] bytes = Files.readAllBytes(path);
        // GIFs are recognized by signature regardless of extension; PNG and JPEG by signature;
        // other data only if its extension is on the supported list, after which ImageIO decides
        // by content.
        if (hasSignature(bytes, GIF87_SIGNATURE) || hasSignature(bytes, GIF89_SIGNATURE)) {
            return readValidatedGifImage(bytes);
        }
        if (!hasSignature(bytes, PNG_SIGNATURE) && !hasSignature(bytes, JPEG_SIGNATURE) && !hasSupportedImageExtension(path)) {
            throw new IOException("Formato de imagem nao suportado.");
        }
        return new ImportedLocalImage(readValidatedImportImage(bytes), List.of(), false);
    }

    /**
     * Rendered cloud images must be GIF or PNG and fit the cloud size limit.
     */
    private ImportedLocalImage readValidatedCloudImportImage(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length <= PNG_SIGNATURE.length || bytes.length > config.cloudMaxCapeSizeBytes()) {
            throw new IOException("Imagem fora do limite permitido.");
        }
        if (hasSignature(bytes, GIF87_SIGNATURE) || hasSignature(bytes, GIF89_SIGNATURE)) {
            return readValidatedGifImage(bytes);
        }
        return new ImportedLocalImage(readValidatedPng(bytes, config.cloudMaxCapeSizeBytes()), List.of(), false);
    }

    /**
     * Originals may also be WebP by signature, or any supported file name; the limit is
     * maxImportFileBytes rather than the cloud limit.
     */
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

    /**
     * A listed extension without an installed ImageIO reader fails later with a message containing
     * "leitor", which maps to the unsupported-format text.
     */
    private static boolean hasSupportedImageFileName(String value) {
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
        return readValidatedPng(pngBytes, 10L * 1024L * 1024L);
    }

    /**
     * Requires the PNG signature, so other formats are rejected even if ImageIO could read them.
     */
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
                // seekForwardOnly and ignoreMetadata are true because only the first image is
                // needed.
                reader.setInput(stream, true, true);
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                // Dimensions come from the header before decoding, so oversized images are
                // rejected before their pixels are allocated.
                if (!isAcceptedDimensions(width, height)) {
                    throw new IOException("Resolucao de imagem rejeitada: " + width + "x" + height);
                }

                BufferedImage image = reader.read(0);
                if (image == null) {
                    throw new IOException("Imagem vazia");
                }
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
                // Import limits from the config apply here in addition to the general limits.
                if (!isAcceptedImportDimensions(width, height)) {
                    throw new IOException("Resolucao de imagem rejeitada: " + width + "x" + height + " pixels");
                }

                BufferedImage image = reader.read(0);
                if (image == null) {
                    throw new IOException("Imagem vazia");
                }
                BufferedImage copy = copyArgb(image);
                image.flush();
                return copy;
            } finally {
                reader.dispose();
            }
        }
    }

    // Le GIFs por frame para animar capa/elytra sem depender apenas do primeiro frame.
    private ImportedLocalImage readValidatedGifImage(byte[] bytes) throws IOException {
        // A disabled GIF setting raises a message containing "GIF", which importFailureMessage
        // maps to the GIF error text.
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
                reader.setInput(stream, false, true);
                List<AnimatedCapeFrame> frames = new ArrayList<>();
                BufferedImage firstFrame = null;
                int[] logicalSize = gifLogicalSize(reader);
                if (!isAcceptedGifDimensions(logicalSize[0], logicalSize[1])) {
                    throw new IOException("Resolucao de GIF rejeitada: " + logicalSize[0] + "x" + logicalSize[1] + " pixels");
                }
                BufferedImage canvas = new BufferedImage(logicalSize[0], logicalSize[1], BufferedImage.TYPE_INT_ARGB);
                int maxFrames = Math.max(1, config.animatedGifMaxFrames());
                // Frames beyond the configured maximum are never read.
                for (int i = 0; i < maxFrames; i++) {
                    GifFrameMetadata frameMetadata;
                    BufferedImage frame;
                    try {
                        frameMetadata = gifFrameMetadata(reader, i);
                        int declaredWidth = reader.getWidth(i);
                        int declaredHeight = reader.getHeight(i);
                        // This throw is caught by the Throwable handler below, so an oversized
                        // frame is logged and skipped rather than ending the import.
                        if (!isAcceptedGifFrame(declaredWidth, declaredHeight, canvas)) {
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
                    if (!isAcceptedGifFrame(frame.getWidth(), frame.getHeight(), canvas)
                            || !isAcceptedGifDimensions(canvas.getWidth(), canvas.getHeight())) {
                        frame.flush();
                        continue;
                    }
                    try {
                        BufferedImage previousCanvas = frameMetadata.restoreToPrevious() ? copyArgb(canvas) : null;
                        drawGifFrame(canvas, frame, frameMetadata);
                        BufferedImage composedFrame = copyArgb(canvas);
                        disposeGifFrame(canvas, frameMetadata, previousCanvas);
                        if (previousCanvas != null) {
                            previousCanvas.flush();
                        }
                        frame.flush();

                        // Each composed frame is cover-resized to the configured size, then
                        // pre-rendered into a cape and elytra pair at the animated texture size
                        // (512).
                        BufferedImage art = normalizeConfiguredArtImportCover(composedFrame);
                        composedFrame.flush();
                        if (art == null) {
                            continue;
                        }
                        // The first usable frame becomes the still image used for the editor
                        // preview and high-resolution art.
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
                // A single usable frame produces a plain still image.
                return new ImportedLocalImage(firstFrame, frames.size() > 1 ? frames : List.of(), frames.size() > 1);
            } finally {
                reader.dispose();
            }
        }
    }

    /**
     * GIF delays are in hundredths of a second, so a value of 5 is 50 ms. The result is clamped
     * between a minimum and 1000 ms; the minimum is the largest of 33 ms, the configured minimum
     * delay and 1000 / maxFps. Missing or unreadable metadata yields the minimum.
     */
    private long gifFrameDelayMillis(ImageReader reader, int frameIndex) {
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
            long millis = Long.parseLong(delay.getNodeValue()) * 10L;
            return Math.max(minDelay, Math.min(MAX_GIF_FRAME_DELAY_MILLIS, millis));
        } catch (IOException | RuntimeException ignored) {
            return minDelay;
        }
    }

    /**
     * Uses the logical screen size from the stream metadata when it passes the GIF limits;
     * otherwise, or when the metadata cannot be parsed, it uses the first frame's size.
     */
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
        return new int[]{reader.getWidth(0), reader.getHeight(0)};
    }

    /**
     * Missing offsets default to 0, size to the reader's frame size, and disposal to "none".
     */
    private GifFrameMetadata gifFrameMetadata(ImageReader reader, int frameIndex) throws IOException {
        IIOMetadata metadata = reader.getImageMetadata(frameIndex);
        Node root = metadata.getAsTree("javax_imageio_gif_image_1.0");
        Node descriptor = findNode(root, "ImageDescriptor");
        Node graphicControl = findNode(root, "GraphicControlExtension");
        int x = attributeInt(descriptor, "imageLeftPosition", 0);
        int y = attributeInt(descriptor, "imageTopPosition", 0);
        int width = attributeInt(descriptor, "imageWidth", reader.getWidth(frameIndex));
        int height = attributeInt(descriptor, "imageHeight", reader.getHeight(frameIndex));
        String disposal = attributeString(graphicControl, "disposalMethod", "none").trim();
        return new GifFrameMetadata(x, y, width, height, disposal);
    }

    /**
     * SrcOver lets transparent frame pixels keep what earlier frames drew; negative offsets are
     * clamped to the canvas edge.
     */
    private static void drawGifFrame(BufferedImage canvas, BufferedImage frame, GifFrameMetadata metadata) {
        Graphics2D graphics = canvas.createGraphics();
        try {
            graphics.setComposite(AlphaComposite.SrcOver);
            int targetX = Math.max(0, metadata.x());
            int targetY = Math.max(0, metadata.y());
            graphics.drawImage(frame, targetX, targetY, null);
        } finally {
            graphics.dispose();
        }
    }

    /**
     * restoreToPrevious puts back the canvas saved before this frame, restoreToBackground clears
     * the frame's rectangle, and any other method keeps the drawing.
     */
    private static void disposeGifFrame(BufferedImage canvas, GifFrameMetadata metadata, BufferedImage previousCanvas) {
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

    /**
     * Clear composite sets the rectangle fully transparent; negative positions and sizes are
     * clamped to zero.
     */
    private static void clearGifRect(BufferedImage image, int x, int y, int width, int height) {
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setComposite(AlphaComposite.Clear);
            graphics.fillRect(Math.max(0, x), Math.max(0, y), Math.max(0, width), Math.max(0, height));
        } finally {
            graphics.dispose();
        }
    }

    /**
     * A missing, blank or non-numeric attribute yields the fallback.
     */
    private static int attributeInt(Node node, String name, int fallback) {
        String value = attributeString(node, name, "");
        if (value.isBlank()) {
            return fallback;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static String attributeString(Node node, String name, String fallback) {
        if (node == null || node.getAttributes() == null || node.getAttributes().getNamedItem(name) == null) {
            return fallback;
        }
        return node.getAttributes().getNamedItem(name).getNodeValue();
    }

    /**
     * Depth-first search returning the first node with the given name.
     */
    private static Node findNode(Node node, String name) {
        if (node == null) {
            return null;
        }
        if (name.equals(node.getNodeName())) {
            return node;
        }
        NodeList children = node.getChildNodes();
        for (int index = 0; index < children.getLength(); index++) {
            Node found = findNode(children.item(index), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Prefix comparison; data shorter than the signature never matches.
     */
    private static boolean hasSignature(byte[] bytes, byte[] signature) {
        if (bytes == null || signature == null || bytes.length < signature.length) {
            return false;
        }
        for (int index = 0; index < signature.length; index++) {
            if (bytes[index] != signature[index]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks "RIFF" at offset 0 and "WEBP" at offset 8.
     */
    private static boolean isWebp(byte[] bytes) {
        return bytes != null
                && bytes.length >= 12
                && hasSignature(bytes, WEBP_RIFF_SIGNATURE)
                && bytes[8] == WEBP_FORMAT_SIGNATURE[0]
                && bytes[9] == WEBP_FORMAT_SIGNATURE[1]
                && bytes[10] == WEBP_FORMAT_SIGNATURE[2]
                && bytes[11] == WEBP_FORMAT_SIGNATURE[3];
    }

    /**
     * Used only for log messages: signatures are checked first, then the file name, and
     * "desconhecido" is returned when neither matches.
     */
    private static String detectedImageFormat(byte[] bytes, String fileName) {
        if (hasSignature(bytes, GIF87_SIGNATURE) || hasSignature(bytes, GIF89_SIGNATURE)) {
            return "gif";
        }
        if (hasSignature(bytes, PNG_SIGNATURE)) {
            return "png";
        }
        if (hasSignature(bytes, JPEG_SIGNATURE)) {
            return "jpg";
        }
        if (isWebp(bytes)) {
            return "webp";
        }
        String name = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        if (name.endsWith(".gif")) {
            return "gif";
        }
        if (name.endsWith(".png")) {
            return "png";
        }
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            return "jpg";
        }
        if (name.endsWith(".webp")) {
            return "webp";
        }
        return "desconhecido";
    }

    private static byte[] toPngBytes(BufferedImage image) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ImageIO.write(image, "PNG", outputStream);
        return outputStream.toByteArray();
    }

    /**
     * Closing the gzip stream writes its trailer, so the bytes are read only after the try block.
     */
    private static byte[] compress(byte[] input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(output)) {
            gzipOutputStream.write(input);
        }
        return output.toByteArray();
    }

    /**
     * Counts decompressed bytes and throws as soon as the total passes maxBytes, before that chunk
     * is written, so oversized output is never buffered in full.
     */
    private static byte[] decompressLimited(byte[] input, long maxBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        long total = 0L;
        try (GZIPInputStream gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(input))) {
            int read;
            while ((read = gzipInputStream.read(buffer)) >= 0) {
                total += read;
                if (total > maxBytes) {
                    throw new IOException("PNG descompactado excede o limite");
                }
                output.write(buffer, 0, read);
            }
        }
        return output.toByteArray();
    }

    /**
     * Resets the per-thread digest before reuse and returns 64 lowercase hex characters.
     */
    public static String sha256Hex(byte[] bytes) {
        MessageDigest digest = SHA256.get();
        digest.reset();
        byte[] hash = digest.digest(bytes);
        char[] hex = new char[hash.length * 2];
        for (int index = 0; index < hash.length; index++) {
            int value = hash[index] & 0xff;
            hex[index * 2] = HEX[value >>> 4];
            hex[index * 2 + 1] = HEX[value & 0x0f];
        }
        return new String(hex);
    }

    public static boolean isSha256Hash(String hash) {
        return hash != null && SHA256_PATTERN.matcher(hash).matches();
    }

    /**
     * Blank input gives an empty array; malformed base64 propagates as IllegalArgumentException,
     * and anything over 1 MiB after decoding is rejected.
     */
    public static byte[] decodeRelayPayload(String base64) throws IOException {
        if (base64 == null || base64.isBlank()) {
            return new byte[0];
        }
        byte[] decoded = Base64.getDecoder().decode(base64);
        if (decoded.length > 1024 * 1024) {
            throw new IOException("Payload HTTP excede o limite permitido");
        }
        return decoded;
    }

    /**
     * Checks the encoded length first (base64 grows by about 4/3, so 1.4 plus 16 leaves a margin)
     * to reject huge strings before decoding. With maxBytes 1,000,000 up to 1,400,016 characters
     * pass, and the decoded size is checked again.
     */
    public static byte[] decodeCloudPayload(String base64, int maxBytes) throws IOException {
        if (base64 == null || base64.isBlank()) {
            return new byte[0];
        }
        if (base64.length() > Math.ceil(maxBytes * 1.4) + 16) {
            throw new IOException("Payload Cloud excede o limite permitido");
        }
        byte[] decoded = Base64.getDecoder().decode(base64);
        if (decoded.length > maxBytes) {
            throw new IOException("PNG Cloud excede o limite permitido");
        }
        return decoded;
    }

    /**
     * Writes through a .tmp file and counts the file only when it did not exist before, so
     * rewriting the same hash leaves the counter unchanged.
     */
    private void saveCachedCape(UUID uuid, String hash, BufferedImage image) {
        if (uuid == null || !isSha256Hash(hash) || image == null) {
            return;
        }
        try {
            Path file = cachedCapeFile(uuid, hash);
            Files.createDirectories(file.getParent());
            boolean newFile = Files.notExists(file);
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            ImageIO.write(image, "PNG", temp.toFile());
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            if (newFile) {
                cachedCapeCountValue++;
            }
        } catch (IOException exception) {
            logger.warn("[ZenveVio Capes] Nao foi possivel salvar cache da capa {}.", uuid, exception);
        }
    }

    /**
     * Cache layout: remote-cache/<uuid>/<hash>.png.
     */
    private Path cachedCapeFile(UUID uuid, String hash) {
        return cacheDir.resolve(uuid.toString()).resolve(hash + ".png");
    }

    /**
     * Restores metadata, hash and visibility for each valid entry; entries with a bad hash or UUID
     * are skipped one by one, and each visible entry raises the cached counter.
     */
    private void loadRemoteCacheIndex() {
        if (Files.notExists(cacheIndexFile)) {
            return;
        }
        try {
            String json = Files.readString(cacheIndexFile, StandardCharsets.UTF_8);
            RemoteCapeIndex index = AdaptiveCapesGson.INSTANCE.fromJson(json, RemoteCapeIndex.class);
            if (index == null || index.capes() == null) {
                return;
            }
            for (RemoteCapeMetadata metadata : index.capes()) {
                if (metadata == null || !isSha256Hash(metadata.hash())) {
                    continue;
                }
                try {
                    UUID uuid = UUID.fromString(metadata.uuid());
                    RemoteCapeEntry entry = remoteEntry(uuid);
                    entry.metadata = metadata;
                    entry.hash = metadata.hash();
                    entry.visible = metadata.visible();
                    if (metadata.visible()) {
                        cachedCapeCountValue++;
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        } catch (JsonSyntaxException | IOException exception) {
            logger.warn("[ZenveVio Capes] Nao foi possivel carregar o indice do cache remoto.", exception);
        }
    }

    /**
     * Each call pushes the save 1.5 s into the future, so bursts of updates produce one write.
     */
    private void scheduleRemoteCacheIndexSave() {
        remoteMetadataSavePending = true;
        nextRemoteMetadataSaveAtMillis = System.currentTimeMillis() + 1500L;
    }

    /**
     * The pending flag is cleared in finally, so a failing disk is not retried on every tick.
     */
    private void saveRemoteCacheIndexNow() {
        try {
            Files.createDirectories(cacheDir);
            List<RemoteCapeMetadata> metadata = remoteCapes.values().stream()
                    .map(entry -> entry.metadata)
                    .filter(Objects::nonNull)
                    .toList();
            RemoteCapeIndex index = new RemoteCapeIndex(metadata);
            Path temp = cacheIndexFile.resolveSibling(cacheIndexFile.getFileName() + ".tmp");
            Files.writeString(temp, AdaptiveCapesGson.INSTANCE.toJson(index), StandardCharsets.UTF_8);
            Files.move(temp, cacheIndexFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            logger.warn("[ZenveVio Capes] Nao foi possivel salvar o indice do cache remoto.", exception);
        } finally {
            remoteMetadataSavePending = false;
        }
    }

    /**
     * The cutoff is days times 86,400,000 ms, so 30 days is 2,592,000,000 ms. Files older than
     * that by modification time are deleted. Entries whose lastSeen is older lose metadata and
     * hash, and are removed only when no texture or frames remain; an index save is then
     * scheduled.
     */
    private void cleanupOldCache(int cacheDays) {
        CompletableFuture.runAsync(() -> {
            if (Files.notExists(cacheDir)) {
                return;
            }
            long cutoff = System.currentTimeMillis() - cacheDays * 24L * 60L * 60L * 1000L;
            try (Stream<Path> stream = Files.walk(cacheDir)) {
                for (Path path : stream.filter(Files::isRegularFile).toList()) {
                    if (Files.getLastModifiedTime(path).toMillis() < cutoff) {
                        Files.deleteIfExists(path);
                        cachedCapeCountValue = Math.max(0, cachedCapeCountValue - 1);
                    }
                }
                remoteCapes.entrySet().removeIf(entry -> {
                    RemoteCapeEntry remote = entry.getValue();
                    if (remote.metadata != null && remote.metadata.lastSeen() < cutoff) {
                        remote.metadata = null;
                        remote.hash = "";
                        return remote.capeId == null && remote.frames.isEmpty();
                    }
                    return false;
                });
                scheduleRemoteCacheIndexSave();
            } catch (IOException exception) {
                logger.warn("[ZenveVio Capes] Nao foi possivel limpar cache antigo de capas.", exception);
            }
        }, ioExecutor);
    }

    /**
     * Keeps only letters, digits and underscores, so "Steve-01!" becomes "Steve01".
     */
    private static String safeUsername(String username) {
        return username == null ? "" : username.replaceAll("[^A-Za-z0-9_]", "");
    }

    private static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    private RemoteCapeEntry remoteEntry(UUID uuid) {
        return remoteCapes.computeIfAbsent(uuid, ignored -> new RemoteCapeEntry());
    }

    /**
     * Pre-increments the version; "pending" stands in for the owner before binding, and dashes are
     * removed from the UUID for the path.
     */
    private Identifier nextLocalTextureIdentifier() {
        String owner = localUuid == null ? "pending" : localUuid.toString().replace("-", "");
        return MinecraftCompat.identifier("adaptivecapes", "dynamic_capes/local/" + owner + "/" + ++localTextureVersion, logger);
    }

    /**
     * Reuses the version just taken by nextLocalTextureIdentifier without incrementing, so it must
     * be called after it.
     */
    private Identifier nextLocalElytraTextureIdentifier() {
        String owner = localUuid == null ? "pending" : localUuid.toString().replace("-", "");
        return MinecraftCompat.identifier("adaptivecapes", "dynamic_elytra/local/" + owner + "/" + localTextureVersion, logger);
    }

    /**
     * Each remote registration bumps the per-entry counter, giving a new identifier while the
     * previous one is still registered.
     */
    private Identifier nextSyncedTextureIdentifier(UUID uuid) {
        int version = ++remoteEntry(uuid).textureVersion;
        return MinecraftCompat.identifier("adaptivecapes", "dynamic_capes/synced/" + uuid.toString().replace("-", "") + "/" + version, logger);
    }

    private Identifier nextSyncedElytraTextureIdentifier(UUID uuid) {
        int version = ++remoteEntry(uuid).elytraVersion;
        return MinecraftCompat.identifier("adaptivecapes", "dynamic_elytra/synced/" + uuid.toString().replace("-", "") + "/" + version, logger);
    }

    private void destroyRegisteredTexture(Minecraft client, Identifier identifier) {
        TextureCompat.destroyTexture(client, identifier, logger);
    }

    /**
     * Posts the task to the client thread; failures inside the task and failures to schedule it
     * are both logged instead of propagated.
     */
    private void safeClientExecute(Minecraft client, Runnable runnable) {
        if (client == null || runnable == null) {
            return;
        }
        try {
            client.execute(() -> {
                try {
                    runnable.run();
                } catch (Throwable runnableFailure) {
                    logger.warn("[ZenveVio Capes] Texture load failed.", runnableFailure);
                }
            });
        } catch (Throwable executeFailure) {
            logger.warn("[ZenveVio Capes] Texture load failed.", executeFailure);
        }
    }

    private static void close(DynamicTexture texture) {
        TextureCompat.close(texture);
    }
}
