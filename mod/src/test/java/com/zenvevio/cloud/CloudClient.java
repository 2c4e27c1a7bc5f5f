package com.zenvevio.cloud;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.zenvevio.AdaptiveCapes;
import com.zenvevio.cape.CapeTextureManager;
import com.zenvevio.config.CapeConfig;
import com.zenvevio.library.CapeLibraryService;
import com.zenvevio.network.CapeCloudSyncService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * One client with the mod's services joined as FabricClientInit and AdaptiveCapesMod.init join
 * them, its URLs on the stand-ins at 127.0.0.1 (the profile lookup included), ticked as the game
 * ticks it.
 */
final class CloudClient {
    final Path configDir;
    final Minecraft client;
    final CapeConfig config;
    final CapeTextureManager textures;
    final CapeCloudSyncService cloud;
    final CapeLibraryService library;

    /**
     * The properties file is written before CapeConfig.load, so the loaded config already points
     * every URL at the local ports.
     */
    CloudClient(Path gameDir, int cloudPort, int aiPort) throws Exception {
        configDir = Files.createDirectories(gameDir.resolve("config"));
        String cloudUrl = "http://127.0.0.1:" + cloudPort;
        Files.writeString(configDir.resolve("adaptivecapes.properties"), String.join("\n",
                "hasSeenTutorial=true", "cloudSyncEnabled=true", "cloudBaseUrl=" + cloudUrl,
                "aiGenerationBaseUrl=http://127.0.0.1:" + aiPort,
                "mojangProfileLookupUrl=" + cloudUrl + "/users/profiles/minecraft/"));
        client = new Minecraft(gameDir);
        config = CapeConfig.load(configDir);
        textures = new CapeTextureManager(AdaptiveCapes.LOGGER, config, configDir);
        textures.initialize(client);
        // The cloud service and the library depend on each other, so the library is bound after
        // both exist.
        cloud = new CapeCloudSyncService(AdaptiveCapes.LOGGER, config, textures, configDir);
        library = new CapeLibraryService(AdaptiveCapes.LOGGER, config, configDir, textures);
        cloud.bindLibraryService(library);
    }

    /**
     * Joins a world as the player, the given players already in it and in its tab list; the join
     * hooks of the network handler and the cloud run.
     */
    UUID join(String name, GameProfile... others) {
        client.hostJoin(name);
        for (GameProfile other : others) {
            client.hostAddRemotePlayer(other);
        }
        // The local player is bound before cloud.onJoin, so the cloud's join work sees this
        // player's textures.
        textures.bindLocalPlayer(client.player.getUUID(), client);
        cloud.onJoin(client);
        return client.player.getUUID();
    }

    /** One client tick (queued tasks, the mod's tick as FabricClientInit runs it), then a frame. */
    void step() {
        client.hostTick();
        textures.tick(client);
        cloud.tick(client);
        // The frame is rendered after the tick, so a texture uploaded during the tick is drawn in
        // the same step.
        client.hostRenderFrame();
    }

    /** Ticks (20 a second) until the condition holds, failing after 15 s. */
    void until(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each step, so one that already holds returns without
        // ticking. The 50 ms sleep gives roughly 20 steps a second, at most about 300 before the
        // 15 s limit.
        for (long end = System.currentTimeMillis() + 15_000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            step();
        }
    }

    /**
     * Waits, without ticking, until the condition holds (work the mod's threads finish between two
     * client ticks), failing after 15 s.
     */
    void awaitBeforeNextTick(String what, BooleanSupplier condition) throws InterruptedException {
        // This polls every 10 ms with no step, so only the mod's own threads can make the
        // condition true.
        for (long end = System.currentTimeMillis() + 15_000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
        }
    }

    static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    /** GET from a stand-in: the JSON body, or null for a 404. */
    static JsonObject get(int port, String path) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString());
        // Only a 404 maps to null. The body of any other status code is parsed as a JSON object.
        return response.statusCode() == 404 ? null : JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /** A 64x128 GIF of three frames: red, green, blue. */
    static Path gif(Path file) throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file.toFile())) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int rgb : new int[] {0xFF0000, 0x00FF00, 0x0000FF}) {
                // With no metadata the writer uses its defaults, so this GIF has no frame delay or
                // disposal set.
                writer.writeToSequence(new IIOImage(image(64, 128, rgb), null, null), null);
            }
            writer.endWriteSequence();
        }
        return file;
    }

    static Path png(Path file, int rgb) throws Exception {
        ImageIO.write(image(64, 32, rgb), "PNG", new File(file.toString()));
        return file;
    }

    private static BufferedImage image(int width, int height, int rgb) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Fills in row-major order, with x = i % width and y = i / width.
        for (int i = 0; i < width * height; i++) {
            image.setRGB(i % width, i / width, rgb);
        }
        return image;
    }
}
