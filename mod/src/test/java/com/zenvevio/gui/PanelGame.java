/*
 * Builds a Minecraft client in a given directory with the mod's config, cape texture manager,
 * cloud sync and library services. It then joins a local player and binds the texture manager to
 * that player. Tests open the cape panel, advance the game one tick and frame at a time with step,
 * wait for the IO thread with io, and click texts found in the last rendered frame. Static helpers
 * write the PNG and GIF fixtures, and cape hashes the local cape's pixels so textures can be
 * compared by content.
 */
package com.zenvevio.gui;

import static org.junit.jupiter.api.Assertions.fail;

import com.mojang.blaze3d.platform.NativeImage;
import com.zenvevio.AdaptiveCapes;
import com.zenvevio.cape.CapeTextureManager;
import com.zenvevio.config.CapeConfig;
import com.zenvevio.library.CapeLibraryService;
import com.zenvevio.network.CapeCloudSyncService;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.renderer.texture.DynamicTexture;

/** A joined client with the mod's services built as FabricClientInit builds them, and a mouse that clicks drawn labels. */
final class PanelGame {
    final Path configDir;
    final Minecraft client;
    final CapeConfig config;
    final CapeTextureManager textures;
    final CapeLibraryService library;
    final UUID uuid;
    /**
     * Used only to build the panel in openPanel.
     */
    private final CapeCloudSyncService cloud;

    PanelGame(Path dir, String properties) throws Exception {
        configDir = Files.createDirectories(dir.resolve("config"));
        // The file must exist before CapeConfig.load reads it. Extra properties go after the
        // hasSeenTutorial line, so several entries need their own newlines.
        Files.writeString(configDir.resolve("adaptivecapes.properties"), "hasSeenTutorial=true\n" + properties);
        client = new Minecraft(dir);
        config = CapeConfig.load(configDir);
        // The texture manager is built and initialised with the client before the cloud and
        // library services, because both are given it.
        textures = new CapeTextureManager(AdaptiveCapes.LOGGER, config, configDir);
        textures.initialize(client);
        cloud = new CapeCloudSyncService(AdaptiveCapes.LOGGER, config, textures, configDir);
        library = new CapeLibraryService(AdaptiveCapes.LOGGER, config, configDir, textures);
        client.hostJoin("Steve");
        // The local UUID is read from the player created by the join.
        uuid = client.player.getUUID();
        textures.bindLocalPlayer(uuid, client); // what the mod's join hook does
        // A maximised window on a 1080p screen: the panel shows its favourite and slot rows.
        client.getWindow().hostResize(1920, 1017, 2);
    }

    CapeConfigScreen openPanel(Screen parent) {
        // Each call builds a new panel; parent is the screen that Done goes back to.
        CapeConfigScreen panel = new CapeConfigScreen(parent, config, textures, cloud, library);
        client.setScreen(panel);
        // One step draws the first frame, so labels exist before any click.
        step();
        return panel;
    }

    /** One client tick (queued tasks, the mod's tick), then one frame. */
    void step() {
        // The client tick runs first and the frame last, so lastFrame shows the state after this
        // tick.
        client.hostTick();
        textures.tick(client);
        client.hostRenderFrame();
    }

    /** Waits until the mod's IO thread has done what was queued so far. */
    void io() throws Exception {
        // Submits a no-op to the IO executor and blocks on its future.
        textures.supplyIo(() -> null).get();
    }

    List<String> texts() {
        return client.lastFrame.drawnText().stream().map(DrawnText::text).toList();
    }

    /** Clicks the middle of the nth drawn text equal to the label. */
    void click(String label, int nth) {
        // Matching is exact, so truncated labels must be given with their ellipsis.
        List<DrawnText> matches = client.lastFrame.drawnText().stream().filter(text -> text.text().equals(label)).toList();
        // nth is zero-based; on a miss the failure lists every drawn text.
        if (matches.size() <= nth) {
            fail("no drawn label \"" + label + "\" #" + nth + " in " + texts());
        }
        DrawnText text = matches.get(nth);
        // Clicks the label's centre: x plus half its font width, y plus half the line height. For
        // example, a 60-pixel label at (100, 40) with a 9-pixel line is clicked at (130, 44.5).
        click(text.x() + client.font.width(text.text()) / 2.0, text.y() + client.font.lineHeight / 2.0);
    }

    void click(String label) {
        click(label, 0);
    }

    void click(double x, double y) {
        // The event is for button 0, the left button, with no modifiers.
        MouseButtonEvent event = new MouseButtonEvent(x, y, new MouseButtonInfo(0, 0));
        // The client's mouse position is moved to the click point, truncated to int.
        client.mouseX = (int) x;
        client.mouseY = (int) y;
        // The screen is captured before the press, so the release goes to the same screen even
        // when the click changes client.screen, as Done does.
        Screen screen = client.screen;
        // The false marks this as a single click, not a double click.
        screen.mouseClicked(event, false);
        screen.mouseReleased(event);
        // Renders the result, so the next texts() call shows it.
        step();
    }

    Path files() {
        return configDir.resolve("adaptivecapes");
    }

    String properties() throws Exception {
        return Files.readString(configDir.resolve("adaptivecapes.properties"));
    }

    /** A hash of the local cape texture's pixels. */
    int cape() {
        // The cast expects the cape texture to be a DynamicTexture and fails otherwise.
        NativeImage image = ((DynamicTexture) client.getTextureManager().getTexture(textures.textureFor(uuid))).getPixels();
        // Pixels are folded in row-major order as 31 * hash + pixel, starting from 1; pixels a and
        // b give 31 * (31 + a) + b.
        return IntStream.range(0, image.getWidth() * image.getHeight())
                .map(i -> image.getPixel(i % image.getWidth(), i / image.getWidth())).reduce(1, (hash, pixel) -> 31 * hash + pixel);
    }

    /** A PNG, left half in the colour, right half white. */
    static Path png(Path file, int width, int height, int argb) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < width * height; i++) {
            // Columns below width / 2 get the colour; for width 512 that is columns 0 to 255.
            image.setRGB(i % width, i / width, i % width < width / 2 ? argb : 0xFFFFFFFF);
        }
        ImageIO.write(image, "PNG", file.toFile());
        return file;
    }

    /** A 64x128 GIF of three frames: red, green, blue. */
    static Path gif(Path file) throws Exception {
        // Takes the first GIF writer that ImageIO offers.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file.toFile())) {
            writer.setOutput(out);
            // A write sequence makes the three frames one animated file, closed by
            // endWriteSequence.
            writer.prepareWriteSequence(null);
            for (int rgb : new int[] {0xFF0000, 0x00FF00, 0x0000FF}) {
                // TYPE_INT_RGB has no alpha channel, so each frame is opaque.
                BufferedImage frame = new BufferedImage(64, 128, BufferedImage.TYPE_INT_RGB);
                for (int i = 0; i < 64 * 128; i++) {
                    frame.setRGB(i % 64, i / 64, rgb);
                }
                writer.writeToSequence(new IIOImage(frame, null, null), null);
            }
            writer.endWriteSequence();
        }
        return file;
    }
}
