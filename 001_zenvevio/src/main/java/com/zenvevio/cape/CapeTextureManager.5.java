package com.zenvevio.cape;

import com.zenvevio.compat.NativeImageCompat;
import com.zenvevio.compat.SafeGifRenderer;
import com.zenvevio.compat.SafeTextureLoader;
import com.zenvevio.compat.TextureCompat;
import com.zenvevio.config.CapeConfig;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import org.slf4j.Logger;

public final class CapeTextureManager {
    /**
     * Owns the local player's cape and elytra textures and the per-player remote cape entries, and
     * steps GIF frames for both. Texture work is re-posted onto the client thread before it
     * touches the texture manager.
     */
    private final Logger logger;
    private final CapeConfig config;
    private final Map<UUID, RemoteCapeEntry> remoteCapes = new ConcurrentHashMap<>();

    private DynamicTexture currentTexture;
    private DynamicTexture currentElytraTexture;
    private Identifier currentTextureIdentifier;
    private Identifier currentElytraTextureIdentifier;
    private UUID localUuid;
    private volatile boolean textureUpdatePending;
    private volatile List<AnimatedCapeFrame> animatedCapeFrames = List.of();
    private int animatedCapeFrameIndex;
    private long nextAnimatedCapeFrameAtMillis;
    private Set<UUID> cachedVisibleRemoteAnimatedPlayers = Set.of();
    private long nextRemoteAnimationVisibilityScanAtMillis;

    /**
     * One decoded animation frame: cape and elytra images plus how long this frame stays before
     * the next one is shown.
     */
    private record AnimatedCapeFrame(BufferedImage capeTexture, BufferedImage elytraTexture, long delayMillis) {
    }

    /**
     * Per-remote-player state. Fields are volatile because the entry is reached through a
     * ConcurrentHashMap and may be written off the client thread.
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

    /**
     * Rebuilds the local cape and elytra textures and swaps them in. The new textures are
     * registered and uploaded before the previous identifiers are destroyed, so a failure at any
     * step keeps the old cape on screen. Every exit path clears textureUpdatePending.
     */
    private void updateTextureNow(Minecraft client) {
        if (client == null) {
            return;
        }
        // Registration and upload must run on the client thread; other callers re-queue this same
        // call there.
        if (!client.isSameThread()) {
            client.execute(() -> updateTextureNow(client));
            return;
        }
        int requestedRenderSize = renderTextureSize();
        BufferedImage art = currentCapeArt();
        if (art != null) {
            logger.debug("[ZenveVio Capes] Arte da capa: {}x{}, qualidade={}, render={}x{}.",
                    art.getWidth(), art.getHeight(), config.capeQualityResolution(), requestedRenderSize, requestedRenderSize);
        }
        BufferedImage capeImage = safeRenderImage("cape", currentLocalTextureImage(requestedRenderSize), false, requestedRenderSize);
        NativeImage image = SafeTextureLoader.createNativeImage(capeImage, logger).orElse(null);
        // Oversized renders are retried at 1024 and then 768 before giving up. Only sizes above
        // 1024 take this path, so a 1024 request that fails goes straight to the checkerboard
        // fallback.
        if (image == null && requestedRenderSize > 1024) {
            int fallbackSize = 1024;
            logger.warn("[ZenveVio Capes] Textura {}x{} falhou; recuando automaticamente para modo seguro {}x{}.",
                    requestedRenderSize, requestedRenderSize, fallbackSize, fallbackSize);
            capeImage = safeRenderImage("cape-safe-fallback", currentLocalTextureImage(fallbackSize), false, fallbackSize);
            image = SafeTextureLoader.createNativeImage(capeImage, logger).orElse(null);
            if (image == null) {
                fallbackSize = 768;
                logger.warn("[ZenveVio Capes] Textura segura 1024x1024 falhou; tentando fallback legacy {}x{}.",
                        fallbackSize, fallbackSize);
                capeImage = safeRenderImage("cape-legacy-fallback", currentLocalTextureImage(fallbackSize), false, fallbackSize);
                image = SafeTextureLoader.createNativeImage(capeImage, logger).orElse(null);
            }
        }
        // Last resort is the 64x32 checkerboard, so a broken render still shows something rather
        // than no cape.
        if (image == null) {
            logger.warn("[ZenveVio Capes] NativeImage da capa falhou; usando fallback visual.");
            capeImage = fallbackCapeTexture();
            image = SafeTextureLoader.createNativeImage(capeImage, logger).orElse(null);
        }
        if (image == null) {
            logger.warn("[ZenveVio Capes] Capa local nao pode ser criada nem com fallback.");
            textureUpdatePending = false;
            return;
        }
        // The elytra is optional: it follows the same 1024/768 retry ladder, but its failure never
        // aborts the cape update.
        BufferedImage elytraBufferedImage = safeRenderImage("elytra", currentLocalElytraTextureImage(requestedRenderSize), true, requestedRenderSize);
        NativeImage elytraImage = SafeTextureLoader.createNativeImage(elytraBufferedImage, logger).orElse(null);
        if (elytraImage == null && requestedRenderSize > 1024) {
            int fallbackSize = 1024;
            logger.warn("[ZenveVio Capes] Elytra {}x{} falhou; recuando para modo seguro.", requestedRenderSize, requestedRenderSize);
            elytraBufferedImage = safeRenderImage("elytra-safe-fallback", currentLocalElytraTextureImage(fallbackSize), true, fallbackSize);
            elytraImage = SafeTextureLoader.createNativeImage(elytraBufferedImage, logger).orElse(null);
            if (elytraImage == null) {
                fallbackSize = 768;
                logger.warn("[ZenveVio Capes] Elytra segura falhou; tentando fallback legacy {}.", fallbackSize);
                elytraBufferedImage = safeRenderImage("elytra-legacy-fallback", currentLocalElytraTextureImage(fallbackSize), true, fallbackSize);
                elytraImage = SafeTextureLoader.createNativeImage(elytraBufferedImage, logger).orElse(null);
            }
        }

        // Captured before the swap so the old textures can be destroyed only after the new ones
        // are live.
        Identifier previousIdentifier = currentTextureIdentifier;
        Identifier previousElytraIdentifier = currentElytraTextureIdentifier;

        DynamicTexture nextTexture = TextureCompat.createNativeTexture("ZenveVio Capes local cape", image, logger).orElse(null);
        DynamicTexture nextElytraTexture = elytraImage == null
                ? null
                : TextureCompat.createNativeTexture("ZenveVio Capes local elytra", elytraImage, logger).orElse(null);

        if (nextTexture == null) {
            TextureCompat.close(nextTexture);
            TextureCompat.close(nextElytraTexture);
            textureUpdatePending = false;
            return;
        }

        Identifier nextIdentifier = nextLocalTextureIdentifier();
        Identifier nextElytraIdentifier = nextLocalElytraTextureIdentifier();
        // The elytra is registered only when its texture was created; the && short-circuits so a
        // null texture is never passed to register.
        boolean capeRegistered = SafeTextureLoader.register(client, nextIdentifier, nextTexture, logger);
        boolean elytraRegistered = nextElytraTexture != null
                && SafeTextureLoader.register(client, nextElytraIdentifier, nextElytraTexture, logger);
        if (!capeRegistered) {
            TextureCompat.close(nextTexture);
            TextureCompat.close(nextElytraTexture);
            textureUpdatePending = false;
            return;
        }
        // A failed cape upload unwinds both registrations, so no identifier is left pointing at an
        // unuploaded texture.
        boolean capeUploaded = TextureCompat.upload(nextTexture, logger);
        if (!capeUploaded) {
            destroyRegisteredTexture(client, nextIdentifier);
            destroyRegisteredTexture(client, nextElytraIdentifier);
            TextureCompat.close(nextTexture);
            TextureCompat.close(nextElytraTexture);
            textureUpdatePending = false;
            return;
        }
        // An elytra that fails to upload is dropped on its own; the cape still goes live below.
        if (elytraRegistered) {
            if (!TextureCompat.upload(nextElytraTexture, logger)) {
                destroyRegisteredTexture(client, nextElytraIdentifier);
                TextureCompat.close(nextElytraTexture);
                nextElytraTexture = null;
                elytraRegistered = false;
            }
        } else if (nextElytraTexture != null) {
            TextureCompat.close(nextElytraTexture);
            nextElytraTexture = null;
        }

        currentTexture = nextTexture;
        currentTextureIdentifier = nextIdentifier;
        destroyRegisteredTexture(client, previousIdentifier);
        if (elytraRegistered) {
            currentElytraTexture = nextElytraTexture;
            currentElytraTextureIdentifier = nextElytraIdentifier;
            destroyRegisteredTexture(client, previousElytraIdentifier);
        } else {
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
     * Animated frames take priority over the static art. The index is clamped because the frame
     * list may have been replaced by a shorter one since the last advance.
     */
    private BufferedImage currentLocalTextureImage(int textureSize) {
        if (!animatedCapeFrames.isEmpty()) {
            animatedCapeFrameIndex = Math.min(animatedCapeFrameIndex, animatedCapeFrames.size() - 1);
            return safeRenderImage("animated-cape", animatedCapeFrames.get(animatedCapeFrameIndex).capeTexture(), false, textureSize);
        }
        return renderCapeTextureForArt(currentCapeArt(), textureSize);
    }

    private BufferedImage renderCapeTextureForArt(BufferedImage art, int textureSize) {
        return CapeData.toVanillaCapeTexture(art, textureSize, isLikelyPixelArt(art));
    }

    private BufferedImage currentLocalElytraTextureImage() {
        return currentLocalElytraTextureImage(renderTextureSize());
    }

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
     * Returns the image unchanged when it fits the limit; otherwise scales it down keeping aspect
     * ratio. Null or non-positive sizes give a checkerboard of 128x64 for elytra or 64x32 for
     * cape. Example: 4096x2048 with limit 2160 gives scale 0.527, so 2160x1080.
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
        // Each side is clamped between the fallback size and the limit. A very wide image can
        // therefore land slightly off its aspect ratio rather than go below 64x32.
        int targetWidth = Math.max(fallbackWidth, Math.min(limit, (int) Math.round(width * scale)));
        int targetHeight = Math.max(fallbackHeight, Math.min(limit, (int) Math.round(height * scale)));
        logger.warn("[ZenveVio Capes] Textura {} {}x{} excede o limite seguro; downscale automatico para {}x{}.", type, width, height, targetWidth, targetHeight);
        return resizeQuality(image, targetWidth, targetHeight);
    }

    private int safeRenderTextureLimit() {
        return safeRenderTextureLimit(renderTextureSize());
    }

    private int safeRenderTextureLimit(int requestedLimit) {
        // Caps any requested size to the range 64..2160.
        return Math.max(64, Math.min(2160, requestedLimit));
    }

    private int renderTextureSize() {
        // The configured render size is clamped to 1024..2160. That is why the fallback ladder in
        // updateTextureNow only triggers on sizes above 1024.
        return Math.min(2160, Math.max(1024, config.capeRenderTextureSize()));
    }

    private int animatedCapeTextureSize() {
        int requestedSize = renderTextureSize();
        // Animated capes use a smaller 256..512 size, since every frame is kept in memory and
        // re-uploaded.
        return Math.max(256, Math.min(512, requestedSize));
    }

    private static BufferedImage fallbackCapeTexture() {
        return fallbackTexture(64, 32);
    }

    /**
     * Red and black checkerboard with a border, drawn with AlphaComposite.Src so pixels are
     * written as-is. Cells are at least 4 px; for 64x32 a cell is 8 px. Edge cells are clipped to
     * the image.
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

    private boolean shouldAdvanceAnimatedCape(long now) {
        // Single-frame lists never advance, and nothing advances before a local texture exists to
        // copy into.
        return animatedCapeFrames.size() > 1 && currentTexture != null && now >= nextAnimatedCapeFrameAtMillis;
    }

    /**
     * Copies the next frame into the existing texture's pixels and re-uploads, with no
     * re-registering. If the copy fails, the index still moves on and the old pixels stay visible.
     * The next deadline is set from this frame's delay.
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
     * Advances at most one remote animated cape per call, and only for players in the cached
     * visible set. Due players beyond the first are deferred 150 ms to spread uploads across
     * ticks.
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
            if ((uuid != null && !visiblePlayers.contains(uuid))
                    || uuid == null
                    || frames.size() <= 1
                    || now < remoteEntry.nextFrameAtMillis) {
                continue;
            }
            // Only one remote frame is uploaded per tick; other due players are pushed back.
            if (advancedThisTick >= 1) {
                remoteEntry.nextFrameAtMillis = now + 150L;
                continue;
            }
            DynamicTexture capeTexture = remoteEntry.nativeTexture;
            if (capeTexture == null) {
                continue;
            }
            // The index and deadline are stored only inside the frame callback, after the upload
            // attempt.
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
                remoteEntry.frameIndex = nextIndex;
                remoteEntry.nextFrameAtMillis = now + frame.delayMillis();
            });
            advancedThisTick++;
        }
    }

    /**
     * Rescans at most every 500 ms and returns the cached set between scans. 9216 is 96 squared,
     * so the distance check covers 96 blocks. The local player, hidden entries and single-frame
     * capes are excluded.
     */
    private Set<UUID> visibleRemotePlayerUuids(Minecraft client, long now) {
        if (client == null || client.level == null) {
            return Set.of();
        }
        if (now < nextRemoteAnimationVisibilityScanAtMillis) {
            return cachedVisibleRemoteAnimatedPlayers;
        }
        Set<UUID> players = new HashSet<>();
        if (client.player == null) {
            // Without a local player, distance cannot be measured, so the set is emptied until the
            // next scan.
            cachedVisibleRemoteAnimatedPlayers = Set.of();
            nextRemoteAnimationVisibilityScanAtMillis = now + 500L;
            return cachedVisibleRemoteAnimatedPlayers;
        }
        // At most four animated remote players within 96 blocks are kept.
        for (AbstractClientPlayer player : client.level.players()) {
            UUID uuid = player.getUUID();
            RemoteCapeEntry entry = uuid == null ? null : remoteCapes.get(uuid);
            if (uuid == null
                    || uuid.equals(localUuid)
                    || entry == null
                    || !entry.visible
                    || entry.frames.size() <= 1
                    || !(player.distanceToSqr(client.player) <= 9216.0D)) {
                continue;
            }
            players.add(uuid);
            if (players.size() >= 4) {
                break;
            }
        }
        // An immutable copy is cached so callers cannot change it between scans.
        cachedVisibleRemoteAnimatedPlayers = Set.copyOf(players);
        nextRemoteAnimationVisibilityScanAtMillis = now + 500L;
        return cachedVisibleRemoteAnimatedPlayers;
    }

    /**
     * Old frames are always cleared first. Lists of one frame or fewer leave the entry static, and
     * only a real animation creates an entry. The first switch waits for frame 0's delay.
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
     * Flushes each previous frame's cape and elytra images, then resets index and deadline. A null
     * or unknown uuid does nothing.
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

}
