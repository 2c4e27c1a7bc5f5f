package com.zenvevio.cape;

import com.zenvevio.AdaptiveCapes;
import com.zenvevio.compat.SafeTextureLoader;
import com.zenvevio.compat.TextureCompat;
import com.zenvevio.config.CapeConfig;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import org.slf4j.Logger;

public final class CapeTextureManager {
    private static final Pattern LIVZ_ID_PATTERN = Pattern.compile("[0-9a-fA-F]{8,16}");
    private final Logger logger;
    private final CapeConfig config;
    private final Map<UUID, RemoteCapeEntry> remoteCapes = new ConcurrentHashMap<>();

    private void registerTexture(UUID uuid, BufferedImage bufferedImage, Minecraft client) {
        // Texture registration and GPU upload must run on the client thread, so calls from other
        // threads re-enter this method through the client's executor and return at once.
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
        // Each sync gets a fresh identifier, so the new texture is registered alongside the old
        // one and the swap below never leaves the entry referring to an unregistered identifier.
        Identifier identifier = nextSyncedTextureIdentifier(uuid);
        Identifier elytraIdentifier = nextSyncedElytraTextureIdentifier(uuid);
        DynamicTexture capeTexture = (DynamicTexture) SafeTextureLoader.createTexture("ZenveVio Capes synced cape " + uuid, bufferedImage, logger).orElse(null);
        DynamicTexture elytraTexture = (DynamicTexture) SafeTextureLoader.createTexture(
            "ZenveVio Capes synced elytra " + uuid,
            generateConfiguredElytraTextureFromCape(bufferedImage, Math.max(bufferedImage.getWidth(), bufferedImage.getHeight())),
            logger
        ).orElse(null);
        // Cape and elytra are installed as a pair: if either texture fails to build, both are
        // released and the entry keeps its previous textures.
        if (capeTexture == null || elytraTexture == null) {
            TextureCompat.close(capeTexture);
            TextureCompat.close(elytraTexture);
            return;
        }
        boolean capeRegistered = SafeTextureLoader.register(client, identifier, capeTexture, logger);
        boolean elytraRegistered = SafeTextureLoader.register(client, elytraIdentifier, elytraTexture, logger);
        // A partial registration is rolled back for both identifiers, so a cape is never left
        // without its matching elytra.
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
        // The old textures are captured before the entry is overwritten so they can be released
        // after the new ones are in place; the entry never points at a texture that has already
        // been destroyed.
        DynamicTexture previous = entry.nativeTexture;
        DynamicTexture previousElytra = entry.nativeElytraTexture;
        // Any animated frames would otherwise keep replacing the static texture that was just
        // registered.
        clearRemoteAnimatedFrames(uuid);
        entry.nativeTexture = capeTexture;
        entry.nativeElytraTexture = elytraTexture;
        entry.capeId = identifier;
        entry.elytraId = elytraIdentifier;
        entry.visible = true;
        destroyRegisteredTexture(client, previousIdentifier);
        destroyRegisteredTexture(client, previousElytraIdentifier);
        // A previous texture that had an identifier was released through destroyRegisteredTexture,
        // so it is closed directly only when it was never registered under an identifier, which
        // avoids closing it twice.
        if (previousIdentifier == null) {
            close(previous);
        }
        if (previousElytraIdentifier == null) {
            close(previousElytra);
        }
    }

    private void removeTexture(UUID uuid, Minecraft client) {
        // Animated frames are cleared even when no entry exists for this UUID.
        clearRemoteAnimatedFrames(uuid);
        RemoteCapeEntry entry = uuid == null ? null : remoteCapes.get(uuid);
        if (entry == null) {
            return;
        }
        Identifier capeIdentifier = entry.capeId;
        Identifier elytraIdentifier = entry.elytraId;
        DynamicTexture capeTexture = entry.nativeTexture;
        DynamicTexture elytraTexture = entry.nativeElytraTexture;
        // The fields are cleared before anything is destroyed, so a reader on another thread never
        // gets an identifier whose texture is already gone.
        entry.capeId = null;
        entry.elytraId = null;
        entry.nativeTexture = null;
        entry.nativeElytraTexture = null;
        // An empty hash means no cape is known for this player, so the same cape can be decoded
        // again even if it arrives with an unchanged hash.
        entry.hash = "";
        destroyRegisteredTexture(client, capeIdentifier);
        destroyRegisteredTexture(client, elytraIdentifier);
        // As in registerTexture, only textures that were never registered under an identifier are
        // closed directly.
        if (capeIdentifier == null) {
            close(capeTexture);
        }
        if (elytraIdentifier == null) {
            close(elytraTexture);
        }
    }

    private DecodedCape decodeCompressedCape(UUID uuid, String expectedHash, byte[] compressedPng) {
        try {
            // Decompression stops at 10 MiB (10485760 bytes) of PNG data, which bounds memory use
            // for a single cape.
            byte[] pngBytes = decompressLimited(compressedPng, 10485760L);
            String hash = sha256Hex(pngBytes);
            // The hash is checked only when the sender supplied one; a null or blank expected hash
            // skips the check, and the comparison ignores case.
            if (expectedHash != null && !expectedHash.isBlank() && !hash.equalsIgnoreCase(expectedHash)) {
                logger.warn("[ZenveVio Capes] Capa ignorada para {}: hash recebido nao confere.", uuid);
                return null;
            }
            BufferedImage image = readValidatedPng(pngBytes);
            BufferedImage normalized = normalizeSyncedCape(image);
            // The source image is flushed after normalization because only the normalized copy is
            // kept.
            image.flush();
            if (normalized == null) {
                logger.warn("[ZenveVio Capes] Capa ignorada para {}: formato de imagem invalido.", uuid);
                return null;
            }
            // The hash is recorded only after the image decodes and normalizes successfully.
            remoteEntry(uuid).hash = hash;
            return new DecodedCape(hash, normalized);
        } catch (IOException exception) {
            logger.warn("[ZenveVio Capes] Nao foi possivel decodificar a capa de {}.", uuid, exception);
            return null;
        }
    }

    private BufferedImage downloadLivzCape(String id) {
        try {
            // The id is inserted into the URL unescaped, so callers pass it through
            // sanitizeLivzInput and isLivzCapeId first.
            URLConnection connection = URI.create("https://livzmc.net/download/optifine-capes/" + id + ".png").toURL().openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestProperty("User-Agent", AdaptiveCapes.userAgent());
            byte[] bytes;
            // Reads one byte past the limit so oversized downloads can be detected.
            try (InputStream input = connection.getInputStream()) {
                bytes = input.readNBytes(10485761);
            }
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

    private static String sanitizeLivzInput(String rawInput) {
        if (rawInput == null) {
            return "";
        }
        String input = rawInput.trim();
        // Text after a "?=" marker takes priority; otherwise the last path segment is used, unless
        // the input ends with a slash.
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
        // Every character that is not ASCII alphanumeric is stripped, so the result can only be
        // letters and digits, or empty.
        return input.replaceAll("[^A-Za-z0-9]", "");
    }

    private static boolean isLivzCapeId(String input) {
        // An accepted id has 8 to 16 hex digits; longer alphanumeric input is rejected rather than
        // cut down.
        return input != null && LIVZ_ID_PATTERN.matcher(input).matches();
    }

    private static BufferedImage resize(BufferedImage source) {
        return resize(source, 128, 64);
    }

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

    private static BufferedImage resizeCover(BufferedImage source, int width, int height) {
        BufferedImage cropped = cropTransparentPadding(source);
        boolean pixelArt = isLikelyPixelArt(cropped);
        // Cover scaling uses the larger ratio so the image fills the target in both directions,
        // and any overflow is centered and cropped. For example, a 100x100 image fitted to 128x64
        // scales by 1.28 to 128x128, then is drawn at y = -32.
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
            // Intermediate images are flushed only when they are new copies, never the caller's
            // source.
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

    private static BufferedImage progressiveResize(BufferedImage source, int targetWidth, int targetHeight, boolean nearestNeighbor) {
        int currentWidth = source.getWidth();
        int currentHeight = source.getHeight();
        BufferedImage current = source;
        boolean ownsCurrent = false;
        // Halving one step at a time while both dimensions stay at least twice the target keeps
        // smooth interpolation from skipping pixels on large reductions, and each dimension is
        // clamped to the target. For example, 1024x512 to 128x64 goes 512x256, 256x128, 128x64.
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
        // When no resize was needed, the source itself is returned, so callers must compare
        // against the source before flushing.
        return ownsCurrent ? current : source;
    }

    private static BufferedImage resizeQuality(BufferedImage source, int width, int height) {
        return resizeQuality(source, width, height, isLikelyPixelArt(source));
    }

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

    private static boolean isLikelyPixelArt(BufferedImage source) {
        if (source == null || source.getWidth() <= 0 || source.getHeight() <= 0) {
            return false;
        }
        // Any image up to 256x512 is treated as pixel art without sampling its colors.
        if (source.getWidth() <= 256 && source.getHeight() <= 512) {
            return true;
        }
        HashSet<Integer> colors = new HashSet<>();
        // Larger images are sampled on a grid of about 64x128 points.
        int stepX = Math.max(1, source.getWidth() / 64);
        int stepY = Math.max(1, source.getHeight() / 128);
        int sampled = 0;
        for (int y = 0; y < source.getHeight(); y += stepY) {
            for (int x = 0; x < source.getWidth(); x += stepX) {
                int argb = source.getRGB(x, y);
                // Pixels with alpha of 8 or less are ignored as transparent.
                if ((argb >>> 24) <= 8) {
                    continue;
                }
                // The low three bits of each RGB channel are masked out, so near-identical shades
                // count as one color.
                colors.add(argb & 0x00F8F8F8);
                sampled++;
                // Sampling stops early once more than 160 colors are seen, but the final threshold
                // for pixel art is 96 colors; a fully transparent image is not pixel art.
                if (colors.size() > 160) {
                    return false;
                }
            }
        }
        return sampled > 0 && colors.size() <= 96;
    }

    private String qualityLabel(BufferedImage source) {
        if (isLikelyPixelArt(source)) {
            return "Pixel Art";
        }
        return config.capeQualityResolution();
    }

    private static int averageAnimatedFps(List<AnimatedCapeFrame> frames) {
        if (frames == null || frames.isEmpty()) {
            return 0;
        }
        long totalDelay = 0L;
        for (AnimatedCapeFrame frame : frames) {
            // Each frame delay counts as at least 1 ms, and the result is clamped to 1 to 30 fps.
            // For example, an average delay of 50 ms gives 20 fps, and 10 ms gives 30.
            totalDelay += Math.max(1L, frame.delayMillis());
        }
        return (int) Math.max(1L, Math.min(30L, Math.round(1000.0D / Math.max(1.0D, totalDelay / (double) frames.size()))));
    }

    private static String imageType(Path path, boolean animated) {
        if (animated) {
            return "GIF";
        }
        if (path == null || path.getFileName() == null) {
            return "PNG";
        }
        String fileName = path.getFileName().toString();
        int dot = fileName.lastIndexOf('.');
        // Without a usable extension, including a name that ends in a dot, the type falls back to
        // PNG.
        return dot >= 0 && dot < fileName.length() - 1 ? fileName.substring(dot + 1).toUpperCase(Locale.ROOT) : "PNG";
    }

    private static BufferedImage generatePromptCape(String prompt) {
        String safePrompt = prompt == null ? "" : prompt.toLowerCase(Locale.ROOT);
        // The prompt's hash code seeds both the star positions and the fallback colors, so the
        // same prompt always produces the same cape.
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
            BufferedImage image = new BufferedImage(64, 128, BufferedImage.TYPE_INT_ARGB);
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
                // Stars stay in rows 4 through height minus 9, clear of the top and bottom edges;
                // floorMod keeps a negative seed in range.
                int y = Math.floorMod(seed / 7 + i * 19, image.getHeight() - 12) + 4;
                int star = (i & 3) == 0 ? 0xFFFFFFFF : 0xFFCFEAFF;
                image.setRGB(x, y, star);
                if ((i & 5) == 0 && x + 1 < image.getWidth()) {
                    image.setRGB(x + 1, y, star);
                }
            }
            // The circle centers at x = 64 lie beyond the 64-pixel-wide image; fillCircle and
            // drawLine are given coordinates outside it, so they must clip.
            fillCircle(image, 64, 25, 19, 0xFFFFF1B8);
            // A dark circle drawn over the bright one leaves a crescent.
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
        // Fallback colors take 24 bits of linear-congruential mixes of the seed and force full
        // alpha; a matching theme keyword replaces them.
        int primary = 0xFF000000 | (seed & 0x00FFFFFF);
        int secondary = 0xFF000000 | ((seed * 1103515245 + 12345) & 0x00FFFFFF);
        int accent = 0xFF000000 | ((seed * 1664525 + 1013904223) & 0x00FFFFFF);
        // The color branches are tested in a fixed order, so for a prompt that matches several
        // themes the first match wins, and this order differs from the emblem order below.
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
        BufferedImage image = new BufferedImage(64, 128, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            // The Src composite makes the fill replace pixels instead of blending with the empty
            // transparent image.
            graphics.setComposite(AlphaComposite.Src);
            graphics.setColor(new Color(secondary, true));
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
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

    private record AnimatedCapeFrame(BufferedImage capeTexture, BufferedImage elytraTexture, long delayMillis) {
    }

    /**
     * The fields are volatile because this entry is read outside the client thread while the
     * client thread replaces textures.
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

    private record DecodedCape(String hash, BufferedImage image) {
    }
}
