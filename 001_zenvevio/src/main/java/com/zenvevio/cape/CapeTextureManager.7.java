package com.zenvevio.cape;

import com.zenvevio.config.CapeConfig;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;

public final class CapeTextureManager {
    private final CapeConfig config;
    private final CapeData capeData = new CapeData();
    private volatile BufferedImage highResolutionArt;
    private volatile boolean highResolutionArtDirty;
    private volatile String currentAssetSource = "editor";
    private volatile List<AnimatedCapeFrame> animatedCapeFrames = List.of();
    private int animatedCapeFrameIndex;
    private long nextAnimatedCapeFrameAtMillis;

    private static void drawPromptLabel(Graphics2D graphics, BufferedImage image, String prompt) {
        // Characters outside ASCII letters, digits, Latin-1 letters and space become spaces, so
        // punctuation separates words.
        String label = prompt == null ? "" : prompt.replaceAll("[^a-z0-9A-Z\u00c0-\u00ff ]", " ").trim();
        if (label.isBlank()) {
            return;
        }
        String[] words = label.split("\\s+");
        // At most the first two words are shown, cut to 14 characters so the label fits the cape
        // width.
        String text = words.length == 1 ? words[0] : words[0] + " " + words[1];
        if (text.length() > 14) {
            text = text.substring(0, 14);
        }
        graphics.setFont(new Font("SansSerif", Font.BOLD, 10));
        FontMetrics metrics = graphics.getFontMetrics();
        // The label is centred but never starts closer than 4 pixels to the left edge.
        int x = Math.max(4, (image.getWidth() - metrics.stringWidth(text)) / 2);
        int y = image.getHeight() - 12;
        graphics.setColor(new Color(0xAA000000, true));
        graphics.fillRect(Math.max(0, x - 4), y - 10, Math.min(image.getWidth(), metrics.stringWidth(text) + 8), 14);
        graphics.setColor(new Color(0xFFE9F9FF, true));
        graphics.drawString(text, x, y);
    }

    private static void drawFlame(BufferedImage image, int centerX, int baseY, int outer, int inner) {
        for (int y = 0; y < 46; y++) {
            // The flame narrows from 15 pixels on each side at the base to a minimum of 2, with a
            // sine sway of up to 5 pixels.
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

    private static void drawShield(BufferedImage image, int accent, int primary) {
        for (int y = 12; y < 58; y++) {
            // The shield keeps a half width of 18 down to row 41, then narrows by one per row to a
            // point of 2.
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
            // The end point is checked after plotting, so both endpoints are drawn and a
            // zero-length line draws one pixel.
            if (x == x1 && y == y1) {
                return;
            }
            // Comparing twice the error with dx and dy picks the x step, the y step or both, so
            // the line stays connected for any slope and direction.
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

    private static void fillCircle(BufferedImage image, int centerX, int centerY, int radius, int color) {
        int radiusSquared = radius * radius;
        for (int y = centerY - radius; y <= centerY + radius; y++) {
            for (int x = centerX - radius; x <= centerX + radius; x++) {
                int dx = x - centerX;
                int dy = y - centerY;
                if (dx * dx + dy * dy > radiusSquared || x < 0 || x >= image.getWidth() || y < 0 || y >= image.getHeight()) {
                    continue;
                }
                // The circle is blended using its own alpha as the mix amount, so an opaque colour
                // replaces pixels and a half-transparent one mixes about half.
                image.setRGB(x, y, blend(image.getRGB(x, y), color, (color >>> 24) / 255.0F));
            }
        }
    }

    private static int blend(int first, int second, float amount) {
        float clamped = Math.max(0.0F, Math.min(1.0F, amount));
        // Each channel, alpha included, is interpolated linearly; amount is clamped to 0..1, so 0
        // keeps first and 1 gives second.
        int a = Math.round(((first >>> 24) & 0xFF) * (1.0F - clamped) + ((second >>> 24) & 0xFF) * clamped);
        int r = Math.round(((first >>> 16) & 0xFF) * (1.0F - clamped) + ((second >>> 16) & 0xFF) * clamped);
        int g = Math.round(((first >>> 8) & 0xFF) * (1.0F - clamped) + ((second >>> 8) & 0xFF) * clamped);
        int b = Math.round((first & 0xFF) * (1.0F - clamped) + (second & 0xFF) * clamped);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static BufferedImage cropTransparentPadding(BufferedImage source) {
        int minX = source.getWidth();
        int minY = source.getHeight();
        int maxX = -1;
        int maxY = -1;
        for (int y = 0; y < source.getHeight(); y++) {
            for (int x = 0; x < source.getWidth(); x++) {
                // Alpha of 8 or less counts as padding, so nearly invisible fringe pixels are
                // cropped along with fully transparent ones.
                if (((source.getRGB(x, y) >>> 24) & 0xFF) > 8) {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        // A fully transparent image leaves min above max and is returned unchanged rather than
        // cropped to nothing.
        if (maxX < minX || maxY < minY) {
            return source;
        }
        // getSubimage shares the source raster, so the cropped result reflects later writes to the
        // source.
        return minX == 0 && minY == 0 && maxX == source.getWidth() - 1 && maxY == source.getHeight() - 1
                ? source
                : source.getSubimage(minX, minY, maxX - minX + 1, maxY - minY + 1);
    }

    private BufferedImage currentCapeArt() {
        if (highResolutionArt != null) {
            return highResolutionArt;
        }
        // Configured high-resolution art wins; otherwise the editor source samples the portrait
        // and other sources convert the cape data.
        return "editor".equals(currentAssetSource) ? editorCapeArt() : toPortraitArt(capeData.toBufferedImage());
    }

    private BufferedImage editorCapeArt() {
        BufferedImage image = new BufferedImage(32, 64, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 32; x++) {
                // Every second portrait pixel is taken, so the editor art is a half-resolution
                // 32x64 sample of a 64x128 portrait.
                image.setRGB(x, y, capeData.getPortraitPixel(x * 2, y * 2));
            }
        }
        return image;
    }

    private static BufferedImage toPortraitArt(BufferedImage source) {
        if (source == null) {
            return null;
        }
        if (isPortraitArt(source)) {
            return copyArgb(source);
        }
        if (isSquareVanillaTexture(source)) {
            BufferedImage art = normalizeVanillaCapeTexture(source);
            return art == null ? null : art;
        }
        return resizeCover(source, 768, 1536);
    }

    private void replaceHighResolutionArt(BufferedImage image) {
        replaceHighResolutionArt(image, true);
    }

    private void replaceHighResolutionArt(BufferedImage image, boolean dirty) {
        // Clearing first flushes the old art and any animated frames, so replacing art always
        // stops an animation.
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

    private void setAnimatedCapeFrames(List<AnimatedCapeFrame> frames) {
        clearAnimatedCapeFrames();
        // Null, empty and single-frame lists leave the animation cleared, since one frame needs no
        // timing.
        if (frames == null || frames.size() <= 1) {
            return;
        }
        // The list is copied so later changes to the caller's list cannot alter the playing
        // frames.
        animatedCapeFrames = List.copyOf(frames);
        animatedCapeFrameIndex = 0;
        // The first frame's delay is counted from the moment the frames are set.
        nextAnimatedCapeFrameAtMillis = System.currentTimeMillis() + animatedCapeFrames.get(0).delayMillis();
    }

    private void clearAnimatedCapeFrames() {
        if (!animatedCapeFrames.isEmpty()) {
            animatedCapeFrames.forEach(frame -> {
                // Both textures of every frame are flushed before the list is dropped.
                frame.capeTexture().flush();
                frame.elytraTexture().flush();
            });
        }
        animatedCapeFrames = List.of();
        animatedCapeFrameIndex = 0;
        nextAnimatedCapeFrameAtMillis = 0L;
    }

    private BufferedImage normalizeImportedCape(BufferedImage source) {
        // Images outside the accepted dimensions are rejected with null before any resizing.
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

    private static BufferedImage normalizeArtImportCover(BufferedImage source) {
        if (source == null || !isAcceptedDimensions(source.getWidth(), source.getHeight())) {
            return null;
        }
        // Sources below 2160x4320 go to 768x1536; anything at or beyond either limit goes to
        // 2160x4320.
        int targetWidth = source.getWidth() < 2160 && source.getHeight() < 4320 ? 768 : 2160;
        int targetHeight = targetWidth * 2;
        return normalizeArtImportCover(source, targetWidth, targetHeight);
    }

    private BufferedImage normalizeConfiguredArtImportCover(BufferedImage source) {
        return normalizeArtImportCover(source, config.capeQualityWidth(), config.capeQualityHeight());
    }

    private static BufferedImage normalizeArtImportCover(BufferedImage source, int targetWidth, int targetHeight) {
        if (source == null || !isAcceptedDimensions(source.getWidth(), source.getHeight())) {
            return null;
        }
        // The configured size is capped at 2160x4320 whatever the configuration holds.
        return resizeCover(source, Math.min(2160, targetWidth), Math.min(4320, targetHeight));
    }

    private static BufferedImage normalizeHighResolutionArt(BufferedImage source) {
        return normalizeHighResolutionArt(source, false);
    }

    private static BufferedImage normalizeHighResolutionArt(BufferedImage source, boolean highQuality) {
        if (source == null) {
            return null;
        }
        if (isSquareVanillaTexture(source)) {
            return normalizeVanillaCapeTexture(source);
        }
        int preferredWidth = highQuality ? 1024 : 768;
        int targetWidth;
        // Art already within the preferred box keeps its own width, at least 64; larger art is
        // capped at 2160 wide, e.g. 3000x4000 at 768 preferred gives min(3000, 2000) = 2000 wide
        // and 4000 tall.
        if (source.getWidth() <= preferredWidth && source.getHeight() <= preferredWidth * 2) {
            targetWidth = Math.max(64, source.getWidth());
        } else {
            targetWidth = Math.min(2160, Math.max(preferredWidth, Math.min(source.getWidth(), source.getHeight() / 2)));
        }
        targetWidth = Math.min(2160, Math.max(64, targetWidth));
        // Height is always twice the width, capped at 4320.
        int targetHeight = Math.min(4320, targetWidth * 2);
        if (isPortraitArt(source) && source.getWidth() == targetWidth && source.getHeight() == targetHeight) {
            return copyArgb(source);
        }
        return resizeCover(source, targetWidth, targetHeight);
    }

    private BufferedImage normalizeConfiguredHighResolutionArt(BufferedImage source) {
        if (source == null) {
            return null;
        }
        if (isSquareVanillaTexture(source)) {
            return normalizeConfiguredVanillaCapeTexture(source);
        }
        return normalizeHighResolutionArt(source, config.capeQualityWidth(), config.capeQualityHeight());
    }

    private static BufferedImage normalizeHighResolutionArt(BufferedImage source, int maxWidth, int maxHeight) {
        if (source == null) {
            return null;
        }
        if (isSquareVanillaTexture(source)) {
            return normalizeVanillaCapeTexture(source);
        }
        // Requested sizes are clamped to 64..2160 wide and 128..4320 tall before being used as the
        // exact target.
        int safeMaxWidth = Math.min(2160, Math.max(64, maxWidth));
        int safeMaxHeight = Math.min(4320, Math.max(128, maxHeight));
        int targetWidth = safeMaxWidth;
        int targetHeight = safeMaxHeight;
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

    private static BufferedImage extractVanillaCapeFaces(BufferedImage source) {
        // Scale is the width relative to a 64-pixel texture, never below 1, so a 128-wide texture
        // reads a 40x64 face starting at (4,4).
        int scale = Math.max(1, source.getWidth() / 64);
        int faceX = 2 * scale;
        int faceY = 2 * scale;
        // Width and height are clamped to the image so a small texture cannot make getSubimage
        // read out of bounds.
        int faceWidth = Math.min(20 * scale, source.getWidth() - faceX);
        int faceHeight = Math.min(32 * scale, source.getHeight() - faceY);
        if (faceWidth <= 0 || faceHeight <= 0) {
            return null;
        }
        BufferedImage art = new BufferedImage(faceWidth, faceHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = art.createGraphics();
        try {
            // The face is copied through a new ARGB image so the result does not share a raster
            // with the source.
            graphics.drawImage(source.getSubimage(faceX, faceY, faceWidth, faceHeight), 0, 0, faceWidth, faceHeight, null);
        } finally {
            graphics.dispose();
        }
        return art;
    }

    private static BufferedImage normalizeSyncedCape(BufferedImage image) {
        if (isSquareVanillaTexture(image)) {
            // Square textures up to 2160 wide are copied unchanged; larger ones are resized to
            // 2160x2160.
            return image.getWidth() <= 2160 ? copyArgb(image) : resize(image, 2160, 2160);
        }
        BufferedImage art = isPortraitArt(image) ? copyArgb(image) : normalizeArtImportCover(image);
        return art == null
                ? null
                : CapeData.toVanillaCapeTexture(art, Math.min(2160, 2160), isLikelyPixelArt(art));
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

    private static BufferedImage generateElytraTextureFromCape(BufferedImage capeImage, ElytraTextureOptions options) {
        BufferedImage art = toElytraSourceArt(capeImage);
        int scale = options.scale();
        // The texture keeps the 64x32 elytra layout multiplied by scale; with no usable art it is
        // returned fully transparent.
        BufferedImage texture = new BufferedImage(64 * scale, 32 * scale, BufferedImage.TYPE_INT_ARGB);
        if (art == null) {
            return texture;
        }
        BufferedImage outsideWing = resizeElytraArt(art, 10 * scale, 20 * scale, options);
        BufferedImage insideWing = mirrorHorizontal(outsideWing);
        // Swapping happens before the per-wing mirroring, so the mirror flags apply to whichever
        // image ends up in each slot.
        if (options.swapWings()) {
            BufferedImage previousOutside = outsideWing;
            outsideWing = insideWing;
            insideWing = previousOutside;
        }
        if (options.mirrorLeftWing()) {
            BufferedImage mirrored = mirrorHorizontal(outsideWing);
            // The replaced image is flushed right away; only the current images are flushed in the
            // finally block.
            outsideWing.flush();
            outsideWing = mirrored;
        }
        if (options.mirrorRightWing()) {
            BufferedImage mirrored = mirrorHorizontal(insideWing);
            insideWing.flush();
            insideWing = mirrored;
        }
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

    private static void applyWingMask(BufferedImage wing, int scale, boolean front) {
        Graphics2D graphics = wing.createGraphics();
        try {
            graphics.setComposite(AlphaComposite.Clear);
            for (int y = 0; y < 20 * scale; y++) {
                // Rows are mapped back to base units so a scale of 3 repeats each mask row three
                // times.
                int baseY = y / scale;
                int minX = wingMaskMinX(baseY, front) * scale;
                // The max bound is inclusive in units, so one is added before scaling to get an
                // exclusive pixel edge, e.g. max 8 at scale 2 gives 18.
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

    private static int wingMaskMinX(int y, boolean front) {
        // Mask bounds are in base 10x20 wing units: rows 0-1 keep columns 2..8, rows 5-14 keep
        // 0..9, and the last row keeps 2..7 on the front wing.
        int value = y <= 1 ? 2 : y <= 4 ? 1 : y <= 14 ? 0 : y <= 18 ? 1 : 2;
        // The back wing is widened by one unit on each side, clamped to the 0..9 range.
        return front ? value : Math.max(0, value - 1);
    }

    private static int wingMaskMaxX(int y, boolean front) {
        int value = y <= 1 ? 8 : y <= 4 ? 9 : y <= 14 ? 9 : y <= 18 ? 8 : 7;
        return front ? value : Math.min(9, value + 1);
    }

    private static void finishElytraEdges(BufferedImage texture, int scale) {
        Graphics2D graphics = texture.createGraphics();
        try {
            // Clear sets destination pixels to fully transparent regardless of the source, so
            // these rectangles erase the two rows above and below each wing strip.
            graphics.setComposite(AlphaComposite.Clear);
            graphics.fillRect(scaled(24, scale), scaled(0, scale), scaled(10, scale), scaled(2, scale));
            graphics.fillRect(scaled(36, scale), scaled(0, scale), scaled(10, scale), scaled(2, scale));
            graphics.fillRect(scaled(24, scale), scaled(22, scale), scaled(10, scale), scaled(2, scale));
            graphics.fillRect(scaled(36, scale), scaled(22, scale), scaled(10, scale), scaled(2, scale));
        } finally {
            graphics.dispose();
        }
        // Each wing's edge columns are copied outward so filtered sampling at the seams picks up
        // wing colour instead of transparency; the outer seams are two units wide, e.g. at scale 2
        // columns 44..47 take column 48's pixels.
        copyVerticalPixels(texture, scaled(24, scale), scaled(22, scale), scaled(2, scale), scaled(20, scale), scaled(2, scale));
        // The narrow seams copy only scale pixels wide: the right column of the outside wing (x =
        // 34*scale-1) is smeared one unit into the gap, and the inside wing's left column (x =
        // 36*scale) is copied one unit to its left.
        copyVerticalPixels(texture, scaled(34, scale) - 1, scaled(34, scale), scaled(2, scale), scaled(20, scale), scale);
        copyVerticalPixels(texture, scaled(36, scale), scaled(35, scale), scaled(2, scale), scaled(20, scale), scale);
        copyVerticalPixels(texture, scaled(46, scale) - 1, scaled(46, scale), scaled(2, scale), scaled(20, scale), scaled(2, scale));
    }

    private static int scaled(int value, int scale) {
        return value * scale;
    }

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

    /**
     * Holds the cape and elytra images for one animation frame and how long it is shown, in
     * milliseconds.
     */
    private record AnimatedCapeFrame(BufferedImage capeTexture, BufferedImage elytraTexture, long delayMillis) {
    }
}
