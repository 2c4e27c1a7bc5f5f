/*
 * Runs one client's CapeSyncService against an in-process HTTP relay for a made-up remote player
 * UUID. It uploads a gzip-compressed 64x32 PNG with the SHA-256 hash of its uncompressed bytes,
 * then fetches it back into the client's texture manager. It asks again with the known hash and
 * expects a 304 line in the relay's log. It then uploads a hidden state and expects the remote
 * texture to be dropped. Finally, an upload the relay refuses must leave the network sync pending.
 * Every wait ticks the client, because relay replies arrive on other threads.
 */
package com.zenvevio.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zenvevio.AdaptiveCapes;
import com.zenvevio.cape.CapeTextureManager;
import com.zenvevio.config.CapeConfig;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubhost.servers.HttpRelayServer;

/** Alice's cape through the HTTP relay stand-in to Bob's client, with CapeSyncService on both ends. */
class HttpRelayRoundTripTest {
    @TempDir
    Path dir;

    @Test
    void capeGoesUpAndDownUnchangedHashIsNotFetchedAgainAndHidingReachesBob() throws Exception {
        ByteArrayOutputStream relayLog = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // System.out is redirected before the relay starts, so its request log is captured; the
        // finally block restores and echoes it.
        System.setOut(new PrintStream(relayLog, true, StandardCharsets.UTF_8));
        HttpServer relay = HttpRelayServer.start(0);
        try {
            Files.writeString(dir.resolve("adaptivecapes.properties"),
                    "syncMode=HTTP_RELAY\nsyncBaseUrl=http://127.0.0.1:" + relay.getAddress().getPort() + "/\n");
            CapeConfig config = CapeConfig.load(dir);
            Minecraft client = new Minecraft(dir.resolve("game"));
            CapeTextureManager bobCapes = new CapeTextureManager(AdaptiveCapes.LOGGER, config, dir);
            bobCapes.initialize(client);
            client.hostJoin("Bob");
            bobCapes.bindLocalPlayer(client.player.getUUID(), client);
            // One service both uploads and requests the remote player's cape, so both ends share
            // one config and texture manager.
            CapeSyncService service = new CapeSyncService(AdaptiveCapes.LOGGER, config, bobCapes);
            // configured() must be true once syncMode and syncBaseUrl are set.
            assertTrue(service.configured());

            UUID alice = UUID.randomUUID();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB), "PNG", png);
            // The hash is taken over the uncompressed PNG bytes and formatted as lowercase hex.
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png.toByteArray()));
            ByteArrayOutputStream gzip = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
                out.write(png.toByteArray());
            }

            // The payload carries the visible flag, the hash and the gzip bytes.
            service.upload(alice, new CapeTextureManager.CapeSyncPayload(true, hash, gzip.toByteArray()));
            // The status string is compared exactly.
            await(client, () -> service.lastUploadStatus().equals("sucesso"));
            // This timestamp is kept so the later hidden upload can be seen to finish even if its
            // status string stays the same.
            long firstUpload = service.lastUploadAtMillis();

            service.requestCape(alice, client);
            await(client, () -> bobCapes.hasVisibleCape(alice));
            // The texture manager records the hash it was given, which must match the upload's.
            assertEquals(hash, bobCapes.remoteHash(alice));

            service.requestCape(alice, client);
            // This is the exact relay log line for an unchanged cape: the request carries
            // knownHash and is answered 304.
            String unchanged = "GET /capes/" + alice + "?knownHash=" + hash + " 304";
            await(client, () -> relayLog.toString(StandardCharsets.UTF_8).contains(unchanged));
            // After a 304 the cape already held stays visible.
            assertTrue(bobCapes.hasVisibleCape(alice));

            // A hidden state with empty bytes.
            service.upload(alice, new CapeTextureManager.CapeSyncPayload(false, hash, new byte[0]));
            await(client, () -> service.lastUploadAtMillis() > firstUpload);
            service.requestCape(alice, client);
            await(client, () -> !bobCapes.hasVisibleCape(alice));
            // Hiding drops the remote texture, not just its visibility.
            assertFalse(bobCapes.hasRemoteTexture(alice));
            assertTrue(relayLog.toString(StandardCharsets.UTF_8).contains("POST /capes/" + alice + " 200"));

            // An upload the relay refuses leaves the cape pending, so it is sent again.
            bobCapes.clearNetworkSyncPending();
            // These three bytes are not the gzip data of the hashed PNG.
            service.upload(alice, new CapeTextureManager.CapeSyncPayload(true, hash, new byte[] {1, 2, 3}));
            // Only the "falha" prefix is checked, so any detail after it is accepted.
            await(client, () -> service.lastUploadStatus().startsWith("falha"));
            assertTrue(bobCapes.hasNetworkSyncPending());
        } finally {
            relay.stop(0);
            System.setOut(console);
            console.print(relayLog.toString(StandardCharsets.UTF_8));
        }
    }

    /** Ticks Bob's client until the condition holds (the relay answers on other threads). */
    private static void await(Minecraft client, BooleanSupplier condition) throws InterruptedException {
        // The deadline is 15 seconds; with a 20 ms sleep per pass that is about 750 ticks at most.
        long deadline = System.currentTimeMillis() + 15_000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            client.hostTick();
            Thread.sleep(20L);
        }
    }
}
