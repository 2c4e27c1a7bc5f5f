package com.zenvevio.cape;
import com.zenvevio.AdaptiveCapesGson;
import com.zenvevio.compat.MinecraftCompat;
import com.zenvevio.compat.TextureCompat;
import com.zenvevio.config.CapeConfig;
import com.google.gson.JsonSyntaxException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.slf4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class CapeTextureManager {
    private static final byte[] PNG_SIGNATURE = new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    private static final byte[] JPEG_SIGNATURE = new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF};
    private static final byte[] GIF87_SIGNATURE = new byte[] {'G', 'I', 'F', '8', '7', 'a'};
    private static final byte[] GIF89_SIGNATURE = new byte[] {'G', 'I', 'F', '8', '9', 'a'};
    private static final byte[] WEBP_RIFF_SIGNATURE = new byte[] {'R', 'I', 'F', 'F'};
    private static final byte[] WEBP_FORMAT_SIGNATURE = new byte[] {'W', 'E', 'B', 'P'};
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    /**
     * Accepts either case, while sha256Hex always produces lowercase.
     */
    private static final Pattern SHA256_PATTERN = Pattern.compile("[0-9a-fA-F]{64}");
    private static final ThreadLocal<MessageDigest> SHA256 = ThreadLocal.withInitial(() -> {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 indisponivel", exception);
        }
    });

    /**
     * One daemon thread keeps disk work in order and does not keep the JVM alive on exit.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "ZenveVio-Capes-IO");
        thread.setDaemon(true);
        return thread;
    });
    private final Logger logger;
    private final CapeConfig config;
    private final Path cacheDir;
    private final Path cacheIndexFile;
    private final Map<UUID, RemoteCapeEntry> remoteCapes = new ConcurrentHashMap<>();
    private UUID localUuid;
    private int localTextureVersion;
    private volatile boolean remoteMetadataSavePending;
    private volatile long nextRemoteMetadataSaveAtMillis;
    private volatile int cachedCapeCountValue;

    /**
     * Missing, blank or non-numeric attributes all fall back to the given default.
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
     * Depth-first search that returns the first node with this name, checking the node itself
     * before its children.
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
     * The input only has to start with the signature; a null or shorter array never matches.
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
     * A WebP file starts with "RIFF", then four size bytes, then "WEBP" at offsets 8 to 11, so at
     * least 12 bytes are required.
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
     * Magic bytes are checked first, so content wins over a misleading extension; the file name is
     * only a fallback when no signature matches.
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

    private static byte[] compress(byte[] input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(output)) {
            gzipOutputStream.write(input);
        }
        return output.toByteArray();
    }

    /**
     * Counts bytes as they are inflated and stops once the total passes maxBytes, so a small gzip
     * input cannot expand into an unbounded array; a result of exactly maxBytes is still accepted.
     */
    private static byte[] decompressLimited(byte[] input, long maxBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        long total = 0L;
        try (GZIPInputStream gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(input))) {
            int read;
            while ((read = gzipInputStream.read(buffer)) >= 0) {
                total += read;
                // Checked before writing, so the output never holds more than maxBytes.
                if (total > maxBytes) {
                    throw new IOException("PNG descompactado excede o limite");
                }
                output.write(buffer, 0, read);
            }
        }
        return output.toByteArray();
    }

    public static String sha256Hex(byte[] bytes) {
        // The digest comes from a per-thread instance, so it is reset in case an earlier call on
        // this thread left partial state.
        MessageDigest digest = SHA256.get();
        digest.reset();
        byte[] hash = digest.digest(bytes);
        char[] hex = new char[hash.length * 2];
        for (int index = 0; index < hash.length; index++) {
            // Masking with 0xff turns the signed byte into 0 to 255 before splitting it into two
            // hex digits, e.g. byte -1 becomes 255, giving "ff".
            int value = hash[index] & 0xff;
            hex[index * 2] = HEX[value >>> 4];
            hex[index * 2 + 1] = HEX[value & 0x0f];
        }
        return new String(hex);
    }

    public static boolean isSha256Hash(String hash) {
        return hash != null && SHA256_PATTERN.matcher(hash).matches();
    }

    public static byte[] decodeRelayPayload(String base64) throws IOException {
        // Null or blank input yields an empty array rather than an error, so callers must handle
        // zero length.
        if (base64 == null || base64.isBlank()) {
            return new byte[0];
        }
        byte[] decoded = Base64.getDecoder().decode(base64);
        // Payloads over 1 MiB are refused after decoding; an invalid Base64 string throws
        // IllegalArgumentException rather than IOException.
        if (decoded.length > 1024 * 1024) {
            throw new IOException("Payload HTTP excede o limite permitido");
        }
        return decoded;
    }

    public static byte[] decodeCloudPayload(String base64, int maxBytes) throws IOException {
        if (base64 == null || base64.isBlank()) {
            return new byte[0];
        }
        // The check runs before decoding so an oversized string is refused without allocating;
        // Base64 yields about 4 output chars per 3 bytes, so 1.4 times maxBytes plus 16 leaves
        // room for padding, e.g. maxBytes 1000 allows at most 1416 chars.
        if (base64.length() > Math.ceil(maxBytes * 1.4) + 16) {
            throw new IOException("Payload Cloud excede o limite permitido");
        }
        byte[] decoded = Base64.getDecoder().decode(base64);
        // The length bound above is only an estimate; this is the exact limit on the decoded
        // bytes.
        if (decoded.length > maxBytes) {
            throw new IOException("PNG Cloud excede o limite permitido");
        }
        return decoded;
    }

    private void saveCachedCape(UUID uuid, String hash, BufferedImage image) {
        if (uuid == null || !isSha256Hash(hash) || image == null) {
            return;
        }
        try {
            Path file = cachedCapeFile(uuid, hash);
            Files.createDirectories(file.getParent());
            // Sampled before the write so the count only rises when this hash is stored for the
            // first time, not when an existing file is overwritten.
            boolean newFile = Files.notExists(file);
            // Writing to a sibling temp file and then moving it means readers never see a partly
            // written PNG under the final name.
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

    private Path cachedCapeFile(UUID uuid, String hash) {
        return cacheDir.resolve(uuid.toString()).resolve(hash + ".png");
    }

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
                // Entries with a malformed hash are skipped, since the hash is used as a file name
                // under the cache directory.
                if (metadata == null || !isSha256Hash(metadata.hash())) {
                    continue;
                }
                try {
                    UUID uuid = UUID.fromString(metadata.uuid());
                    RemoteCapeEntry entry = remoteEntry(uuid);
                    entry.metadata = metadata;
                    entry.hash = metadata.hash();
                    entry.visible = metadata.visible();
                    // Only visible entries count toward the cached cape total.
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

    private void scheduleRemoteCacheIndexSave() {
        remoteMetadataSavePending = true;
        // Every new request pushes the deadline 1.5 s into the future, so a burst of changes is
        // saved once, 1.5 s after the last of them.
        nextRemoteMetadataSaveAtMillis = System.currentTimeMillis() + 1500L;
    }

    private void saveRemoteCacheIndexNow() {
        try {
            Files.createDirectories(cacheDir);
            List<RemoteCapeMetadata> metadata = remoteCapes.values().stream()
                    .map(entry -> entry.metadata)
                    .filter(Objects::nonNull)
                    .toList();
            RemoteCapeIndex index = new RemoteCapeIndex(metadata);
            // Same temp-then-move pattern as the cape files, so a crash cannot leave a truncated
            // index.
            Path temp = cacheIndexFile.resolveSibling(cacheIndexFile.getFileName() + ".tmp");
            Files.writeString(temp, AdaptiveCapesGson.INSTANCE.toJson(index), StandardCharsets.UTF_8);
            Files.move(temp, cacheIndexFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            logger.warn("[ZenveVio Capes] Nao foi possivel salvar o indice do cache remoto.", exception);
        } finally {
            // Cleared even when the write fails, so a failed save is not retried until something
            // schedules it again.
            remoteMetadataSavePending = false;
        }
    }

    private void cleanupOldCache(int cacheDays) {
        // Runs on the single IO thread, so cleanup is serialized with other disk work submitted to
        // ioExecutor.
        CompletableFuture.runAsync(() -> {
            if (Files.notExists(cacheDir)) {
                return;
            }
            // The multiplication is done in long because of the 24L factor; in int, 25 days or
            // more of milliseconds would overflow.
            long cutoff = System.currentTimeMillis() - cacheDays * 24L * 60L * 60L * 1000L;
            try (Stream<Path> stream = Files.walk(cacheDir)) {
                for (Path path : stream.filter(Files::isRegularFile).toList()) {
                    if (Files.getLastModifiedTime(path).toMillis() < cutoff) {
                        Files.deleteIfExists(path);
                        // Floored at zero because the count is only an estimate built from the
                        // index and saves, and can drift below the number of files actually
                        // deleted.
                        cachedCapeCountValue = Math.max(0, cachedCapeCountValue - 1);
                    }
                }
                remoteCapes.entrySet().removeIf(entry -> {
                    RemoteCapeEntry remote = entry.getValue();
                    // lastSeen is compared with the same wall-clock cutoff as file times, so it is
                    // taken to be epoch milliseconds.
                    if (remote.metadata != null && remote.metadata.lastSeen() < cutoff) {
                        remote.metadata = null;
                        remote.hash = "";
                        // The entry is dropped from the map only when it also holds no registered
                        // texture or animation frames; otherwise it stays, with its metadata and
                        // hash cleared.
                        return remote.capeId == null && remote.frames.isEmpty();
                    }
                    return false;
                });
                // Saving is deferred and coalesced rather than written here, so several changes in
                // a row produce one write.
                scheduleRemoteCacheIndexSave();
            } catch (IOException exception) {
                logger.warn("[ZenveVio Capes] Nao foi possivel limpar cache antigo de capas.", exception);
            }
        }, ioExecutor);
    }

    private static String safeUsername(String username) {
        return username == null ? "" : username.replaceAll("[^A-Za-z0-9_]", "");
    }

    private static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    private RemoteCapeEntry remoteEntry(UUID uuid) {
        return remoteCapes.computeIfAbsent(uuid, ignored -> new RemoteCapeEntry());
    }

    private Identifier nextLocalTextureIdentifier() {
        String owner = localUuid == null ? "pending" : localUuid.toString().replace("-", "");
        // The pre-increment gives each local upload a new path, e.g. versions 1, 2, 3, so a new
        // texture never reuses the identifier of one that may still be registered.
        return MinecraftCompat.identifier("adaptivecapes", "dynamic_capes/local/" + owner + "/" + ++localTextureVersion, logger);
    }

    private Identifier nextLocalElytraTextureIdentifier() {
        String owner = localUuid == null ? "pending" : localUuid.toString().replace("-", "");
        // Reuses the current localTextureVersion instead of incrementing it, so it must be called
        // after nextLocalTextureIdentifier to share that cape's version number.
        return MinecraftCompat.identifier("adaptivecapes", "dynamic_elytra/local/" + owner + "/" + localTextureVersion, logger);
    }

    private Identifier nextSyncedTextureIdentifier(UUID uuid) {
        // Cape and elytra versions are counted separately per UUID, so each can be replaced
        // without bumping the other.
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
     * Failures both when queueing onto the client thread and while the task runs are logged, never
     * rethrown, so a bad texture cannot break the caller or the client loop.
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

    /**
     * Fields are volatile because entries are changed both on the IO thread and the client thread;
     * each field is visible on its own, but updates to several fields together are not atomic.
     */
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

    private record GifFrameMetadata(
            int x,
            int y,
            int width,
            int height,
            String disposalMethod
    ) {
        private boolean restoreToBackground() {
            return "restoreToBackgroundColor".equals(disposalMethod);
        }

        private boolean restoreToPrevious() {
            return "restoreToPrevious".equals(disposalMethod);
        }
    }

    public record CapeCloudPayload(
            String hash,
            String username,
            boolean visible,
            byte[] capePng,
            long updatedAt,
            OriginalAssetPayload original,
            int originalWidth,
            int originalHeight,
            boolean animated,
            int frameCount,
            int animationFps) {
        public String originalFileName() {
            return original == null ? "" : original.fileName();
        }

        public String originalFormat() {
            return original == null ? "" : original.format();
        }

        public byte[] originalBytes() {
            return original == null ? new byte[0] : original.bytes();
        }
    }

    public record OriginalAssetPayload(String fileName, String format, byte[] bytes) {
        private static OriginalAssetPayload empty() {
            return new OriginalAssetPayload("", "", new byte[0]);
        }

        private boolean hasBytes() {
            return bytes != null && bytes.length > 0;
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

    public record CapeSyncPayload(boolean visible, String hash, byte[] compressedPng) {
    }

    private record DecodedCape(String hash, BufferedImage image) {
    }

    private record ImportResult(boolean imported, String message) {
    }

    public record CapeInfo(String type, int width, int height, long bytes, boolean animated, int frameCount, int animationFps, String quality) {
    }

    public record LibrarySnapshot(Path path, boolean animated, String type, long bytes, int frameCount, int animationFps) {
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
            String quality) {
    }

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
        private void close() {
            if (previewImage != null) {
                previewImage.flush();
            }
            // The frames list must not be null here, unlike previewImage, which is checked.
            frames.forEach(frame -> {
                frame.capeTexture().flush();
                frame.elytraTexture().flush();
            });
        }
    }

    private record ImportedLocalImage(
            BufferedImage image,
            List<AnimatedCapeFrame> frames,
            boolean animated
    ) {
        private void close() {
            image.flush();
            frames.forEach(frame -> {
                frame.capeTexture().flush();
                frame.elytraTexture().flush();
            });
        }
    }

    private record RemoteCapeIndex(List<RemoteCapeMetadata> capes) {
    }

    public record RemoteCapeMetadata(String uuid, String username, String hash, long updatedAt, long lastSeen, String source,
                                     boolean visible) {
    }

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
        private static ElytraTextureOptions defaults() {
            return new ElytraTextureOptions(24, false, false, false, "contain", 1.0, true, true, true);
        }

        private static ElytraTextureOptions from(CapeConfig config) {
            return from(config, 0);
        }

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

        private static int parseScale(String resolution) {
            if (resolution == null || !resolution.matches("\\d+x\\d+")) {
                return 24;
            }
            String[] parts = resolution.toLowerCase().split("x", 2);
            try {
                int width = Integer.parseInt(parts[0]);
                int height = Integer.parseInt(parts[1]);
                // Resolutions below 64x32 fall straight to the minimum scale of 8.
                if (width < 64 || height < 32) {
                    return 8;
                }
                int widthScale = Math.max(1, width / 64);
                int heightScale = Math.max(1, height / 32);
                // The scale is the smaller of the width and height ratios to 64x32, clamped to 8
                // through 24; for example 512x256 gives 8 and 2048x1024 gives 24.
                return Math.max(8, Math.min(24, Math.min(widthScale, heightScale)));
            } catch (NumberFormatException ignored) {
                return 24;
            }
        }

        private static int scaleFromCapeTextureSize(int capeTextureSize) {
            // Rounds the texture size divided by 64 and clamps it to 8 through 24, so 1024 gives
            // 16 and 256 gives 8.
            int scale = Math.max(1, (int) Math.round(capeTextureSize / 64.0));
            return Math.max(8, Math.min(24, scale));
        }

        private static String normalizeFit(String fit) {
            // Any value other than "cover", including null, is treated as "contain".
            return "cover".equalsIgnoreCase(fit) ? "cover" : "contain";
        }

        private static double clamp(double value, double min, double max) {
            return Math.max(min, Math.min(max, value));
        }
    }

    private record AnimatedCapeFrame(BufferedImage capeTexture, BufferedImage elytraTexture, long delayMillis) {
    }
}
