/*
 * Drives CapeTextureManager through a client with a joined player and checks what importing and
 * loading do to registered textures, files on disk and logged warnings. Each test calls start
 * first, which writes the properties file, loads the config, builds and initializes the manager
 * and binds it to the player's UUID. Every path is resolved under the per-test temporary
 * directory. A logger proxy captures warnings, so a refusal can be asserted by its message.
 */
package com.zenvevio.cape;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;
import com.zenvevio.AdaptiveCapes;
import com.zenvevio.config.CapeConfig;

import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;

class CapeTextureManagerTest {
    /**
     * JUnit gives each test a new empty directory; it serves as the config directory and the
     * manager's root, with the game under its own subfolder.
     */
    @TempDir
    Path dir;

    private final List<String> warnings = new ArrayList<>();
    private Minecraft client;
    private CapeTextureManager manager;
    private UUID uuid;

    @Test
    void importingPngRegistersCapeAndElytraAndWritesFiles() throws Exception {
        start("");
        // Taken before importing, so the test can show the import swapped in a new identifier and
        // unregistered this one.
        Identifier before = manager.textureFor(uuid);
        Path png = dir.resolve("art.png");
        ImageIO.write(solid(0xFF3366CC), "PNG", png.toFile());

        assertTrue(manager.importFromPath(png, client));

        Identifier cape = manager.textureFor(uuid);
        Identifier elytra = manager.elytraTextureFor(uuid);
        assertNotEquals(before, cape);
        assertTrue(client.getTextureManager().textures().keySet().containsAll(List.of(cape, elytra)));
        assertFalse(client.getTextureManager().textures().containsKey(before));
        assertTrue(Arrays.stream(argb(pixels(cape))).anyMatch(pixel -> pixel == 0xFF3366CC));
        // The original and its metadata are asserted at once, while the two cache PNGs are polled,
        // since they may appear after importFromPath returns.
        Path data = dir.resolve("adaptivecapes/data/capes/" + uuid);
        assertTrue(Files.exists(data.resolve("original.png")) && Files.exists(data.resolve("metadata.json")));
        awaitFile(dir.resolve("adaptivecapes/capes/" + uuid + ".png"));
        awaitFile(dir.resolve("adaptivecapes/capes/" + uuid + ".high.png"));
    }

    @Test
    void gifImportsAnimatedAndFramesAdvanceOnTicks() throws Exception {
        start("");
        Path gif = dir.resolve("anim.gif");
        writeGif(gif, 0xFF0000, 0x00FF00, 0x0000FF);

        assertTrue(manager.importFromPath(gif, client));

        assertTrue(manager.localCapeInfo().animated());
        assertEquals(3, manager.localCapeInfo().frameCount());
        assertTrue(Files.exists(dir.resolve("adaptivecapes/capes/" + uuid + ".gif")));
        assertTrue(Files.exists(dir.resolve("adaptivecapes/data/capes/" + uuid + "/original.gif")));
        Identifier cape = manager.textureFor(uuid);
        Set<Integer> framesSeen = new HashSet<>();
        // Ticks until three distinct pixel hashes are seen or five seconds pass, sleeping 10 ms,
        // well under each frame's 50 ms delay.
        long deadline = System.currentTimeMillis() + 5000;
        while (framesSeen.size() < 3 && System.currentTimeMillis() < deadline) {
            client.hostTick();
            manager.tick(client);
            // With disposal none, GIF compositing makes the third frame the green one with rows 60
            // to 67 blue, so all three hashes differ.
            framesSeen.add(Arrays.hashCode(argb(pixels(cape))));
            Thread.sleep(10);
        }
        assertEquals(3, framesSeen.size(), "distinct frames shown in the cape texture");
        // The frames advanced within one texture: the identifier is unchanged after the animation
        // ran.
        assertEquals(cape, manager.textureFor(uuid));
    }

    @Test
    void aCorruptHighResolutionCacheFallsBackToThe64x32Cache() throws Exception {
        start("");
        Path capes = dir.resolve("adaptivecapes/capes");
        // Text in place of the high-resolution cache makes it unreadable, with a valid 64x32 cache
        // beside it; the loaded size shows which one was used.
        Files.writeString(capes.resolve(uuid + ".high.png"), "not an image");
        ImageIO.write(solid(0xFF3366CC).getSubimage(0, 0, 64, 32), "PNG", capes.resolve(uuid + ".png").toFile());

        manager.loadBestLocalCape();

        assertEquals(List.of(64, 32), List.of(manager.localCapeInfo().width(), manager.localCapeInfo().height()));
    }

    @Test
    void fileOverTheSizeLimitIsRefused() throws Exception {
        // A 50-byte limit refuses any PNG: the signature, IHDR and IEND alone take 45 bytes and an
        // IDAT chunk adds at least 12.
        start("maxImportFileBytes=50\n");
        Path png = dir.resolve("big.png");
        ImageIO.write(solid(0xFF3366CC), "PNG", png.toFile());

        assertFalse(manager.importFromPath(png, client));
        assertTrue(warned("Could not import: the file is too large."), warnings::toString);
    }

    @Test
    void fileThatIsNoImageIsRefused() throws Exception {
        start("");
        // The name ends in .png but the bytes are text, so only the content makes it not an image.
        Path text = Files.writeString(dir.resolve("notes.png"), "just some text, not pixels");

        assertFalse(manager.importFromPath(text, client));
        assertTrue(warned("Could not import: unsupported image format."), warnings::toString);
        // No original.png shows the refusal came before anything was copied into the data folder.
        assertFalse(Files.exists(dir.resolve("adaptivecapes/data/capes/" + uuid + "/original.png")));
    }

    /** The client joined as a player, with the mod's texture manager set up as FabricClientInit does. */
    private void start(String properties) throws Exception {
        // Written before CapeConfig.load reads it; an empty string leaves every setting at its
        // default.
        Files.writeString(dir.resolve("adaptivecapes.properties"), properties);
        // Every call is forwarded to AdaptiveCapes.LOGGER; warn calls are also recorded, and
        // deepToString flattens the varargs array so the message text can be searched.
        Logger logger = (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[]{Logger.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("warn")) {
                        warnings.add(Arrays.deepToString(args));
                    }
                    return method.invoke(AdaptiveCapes.LOGGER, args);
                });
        client = new Minecraft(dir.resolve("game"));
        CapeConfig config = CapeConfig.load(dir);
        manager = new CapeTextureManager(logger, config, dir);
        // The manager is initialized before the player joins and bound only after the join, once
        // the player's UUID exists.
        manager.initialize(Minecraft.getInstance());
        client.hostJoin("Steve");
        uuid = client.player.getUUID();
        manager.bindLocalPlayer(uuid, client);
    }

    private boolean warned(String message) {
        return warnings.stream().anyMatch(line -> line.contains(message));
    }

    private NativeImage pixels(Identifier id) {
        return ((DynamicTexture) client.getTextureManager().getTexture(id)).getPixels();
    }

    private static int[] argb(NativeImage image) {
        int[] all = new int[image.getWidth() * image.getHeight()];
        for (int i = 0; i < all.length; i++) {
            // Row-major: with width 64, index 130 reads x 2, y 2.
            all[i] = image.getPixel(i % image.getWidth(), i / image.getWidth());
        }
        return all;
    }

    private static void awaitFile(Path file) throws InterruptedException {
        // Polls every 20 ms for up to five seconds, then asserts, naming the path in any failure.
        long deadline = System.currentTimeMillis() + 5000;
        while (!Files.exists(file) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(Files.exists(file), file::toString);
    }

    private static BufferedImage solid(int rgb) {
        BufferedImage image = new BufferedImage(64, 128, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        return image;
    }

    /** An animated GIF of 64x128 frames, 50 ms each, solid but the last, which updates a 64x8 strip only. */
    private static void writeGif(Path file, int... colours) throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file.toFile())) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int colour : colours) {
                boolean strip = colour == colours[colours.length - 1];
                BufferedImage frame = strip ? solid(colour).getSubimage(0, 0, 64, 8) : solid(colour);
                IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), null);
                String format = metadata.getNativeMetadataFormatName();
                IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
                // Disposal none leaves each frame on the canvas, so the 64x8 strip is drawn over
                // the previous frame instead of replacing it.
                control.setAttribute("disposalMethod", "none");
                control.setAttribute("userInputFlag", "FALSE");
                control.setAttribute("transparentColorFlag", "FALSE");
                // delayTime counts hundredths of a second, hence 5.
                control.setAttribute("delayTime", "5");
                control.setAttribute("transparentColorIndex", "0");
                IIOMetadataNode root = new IIOMetadataNode(format);
                root.appendChild(control);
                if (strip) {
                    IIOMetadataNode descriptor = new IIOMetadataNode("ImageDescriptor");
                    descriptor.setAttribute("imageLeftPosition", "0");
                    // Top 60 places the 8-row strip over rows 60 to 67 of the 128-row canvas.
                    descriptor.setAttribute("imageTopPosition", "60");
                    descriptor.setAttribute("imageWidth", "64");
                    descriptor.setAttribute("imageHeight", "8");
                    descriptor.setAttribute("interlaceFlag", "FALSE");
                    root.appendChild(descriptor);
                }
                metadata.mergeTree(format, root);
                writer.writeToSequence(new IIOImage(frame, null, metadata), null);
            }
            writer.endWriteSequence();
        } finally {
            writer.dispose();
        }
    }
}
