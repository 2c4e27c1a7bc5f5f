package com.zenvevio.cloud;

import static com.zenvevio.cloud.CloudClient.get;
import static com.zenvevio.cloud.CloudClient.tr;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.sun.net.httpserver.HttpServer;
import com.zenvevio.library.CapeLibraryService;
import com.zenvevio.network.CapeCloudSyncService.CopyCapePreview;
import com.zenvevio.network.CapeCloudSyncService.SyncStatus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubhost.servers.AiGenerationServer;
import stubhost.servers.CloudApiServer;

/** Cloud sync, copy by nickname, AI cape and slot backup through the mod's services, against the stand-ins. */
class CloudJobsTest {
    @TempDir
    Path dir;
    private HttpServer cloudServer;
    private HttpServer aiServer;
    private int cloudPort;
    private int aiPort;

    @BeforeEach
    void startServers() throws Exception {
        // Port 0 lets the system choose a free port for each test, and the real port is read back
        // from the bound address.
        cloudServer = CloudApiServer.start(0);
        aiServer = AiGenerationServer.start(0);
        cloudPort = cloudServer.getAddress().getPort();
        aiPort = aiServer.getAddress().getPort();
    }

    @AfterEach
    void stopServers() {
        // Each test gets fresh servers. A test that restarts the cloud assigns the new server to
        // this field, so the new one is the one stopped here.
        cloudServer.stop(0);
        aiServer.stop(0);
    }

    /**
     * This is the cloud's record for one player, fetched again on every call.
     */
    private JsonObject cape(UUID uuid) throws Exception {
        return get(cloudPort, "/api/v1/capes/" + uuid);
    }

    @Test
    void capeTravelsThroughTheCloudIsCopiedByNickAndSlotsComeBack() throws Exception {
        // Alice imports a PNG, then a GIF: the cloud keeps her cape and its original.
        CloudClient alice = new CloudClient(dir.resolve("alice"), cloudPort, aiPort);
        UUID aliceId = alice.join("Alice");
        assertTrue(alice.textures.importFromPath(CloudClient.png(dir.resolve("art.png"), 0xCC2222), alice.client));
        // until polls the condition. An originalFormat of png on the record shows that the PNG
        // upload has reached the cloud.
        alice.until("the PNG upload", () -> has(aliceId, "originalFormat", "png"));
        // The PNG's upload finishes and the status returns to OK before the GIF is imported, so
        // the next wait sees the GIF's upload alone.
        settle(alice);
        Path gif = CloudClient.gif(dir.resolve("anim.gif"));
        assertTrue(alice.textures.importFromPath(gif, alice.client));
        alice.until("the GIF upload", () -> has(aliceId, "originalFormat", "gif"));
        settle(alice);
        JsonObject stored = cape(aliceId);
        assertTrue(stored.get("animated").getAsBoolean() && stored.get("hasOriginal").getAsBoolean(), stored.toString());
        // Alice's GIF is expected to have three frames. The same count is checked on Bob's side
        // after he copies it.
        assertEquals(3, stored.get("frameCount").getAsInt());

        // The same cape asked again is not sent again, and the status settles on OK.
        alice.textures.requestLocalUpload();
        // An unchanged updatedAt after the repeated request shows the cloud stored nothing new.
        settle(alice);
        assertEquals(stored.get("updatedAt"), cape(aliceId).get("updatedAt"));

        // Bob sees her: the animated cape from the original, the star, the disk cache.
        // She is already in his world and tab list when his session starts, as on a real join, so
        // his join poll brings her cape, and its answer comes before his first tick. A tick that
        // found the poll ended but her render's texture still queued would poll her again, and
        // that poll's disk-cache texture can land after the GIF's frames and drop them.
        CloudClient bob = new CloudClient(dir.resolve("bob"), cloudPort, aiPort);
        UUID bobId = bob.join("Bob", new GameProfile(aliceId, "Alice"));
        bob.awaitBeforeNextTick("Bob's join poll", () -> bob.cloud.detectedCapePlayers() > 0);
        String hash = stored.get("hash").getAsString();
        bob.until("Alice's GIF on Bob's side", () -> bob.textures.hasRemoteAnimatedTexture(aliceId, hash));
        assertTrue(bob.textures.usesMod(aliceId));
        // The disk cache keeps one PNG per player and cape hash, under
        // remote-cache/<uuid>/<hash>.png.
        assertTrue(Files.exists(bob.configDir.resolve("adaptivecapes/remote-cache/" + aliceId + "/" + hash + ".png")));
        // The known usernames are refreshed first, so the list below includes Alice.
        bob.cloud.refreshKnownUsernamesIfNeeded();
        assertEquals(List.of("Alice"), bob.cloud.knownUsernames());

        // Copy by nickname: the preview is her GIF, Apply makes it Bob's cape and uploads it.
        AtomicReference<CopyCapePreview> preview = new AtomicReference<>();
        AtomicReference<String> status = new AtomicReference<>();
        // The preview callback receives the CopyCapePreview and the status callback receives the
        // closing message.
        bob.cloud.previewCapeByPlayerName("Alice", bob.client, preview::set, status::set);
        bob.until("the preview", () -> preview.get() != null);
        assertEquals("GIF", preview.get().typeLabel());
        // The preview carries the original GIF bytes unchanged, not a re-encoded copy.
        assertArrayEquals(Files.readAllBytes(gif), preview.get().originalBytes());
        assertEquals(tr("message.adaptivecapes.public_cape_original_applied", "Alice"),
                bob.cloud.applyCopyCapePreview(preview.get(), bob.client));
        assertEquals(3, bob.textures.localCapeInfo().frameCount());
        // Bob's local cape is stored under his own UUID with the .gif extension, byte for byte
        // equal to Alice's file.
        assertArrayEquals(Files.readAllBytes(gif), Files.readAllBytes(bob.configDir.resolve("adaptivecapes/capes/" + bobId + ".gif")));
        bob.until("Bob's upload", () -> has(bobId, "originalFormat", "gif"));

        // Replace slot 1 backs the slots up; a new session without the local library restores it.
        bob.library.saveCurrentToSlot(1, bob.client);
        bob.until("the slot backup", () -> !bob.library.backupPending());
        // The first entry of the backed-up slot array is slot 1.
        assertEquals(1, get(cloudPort, "/api/v1/library/" + bobId).getAsJsonArray("slots").get(0).getAsJsonObject().get("slot").getAsInt());
        // The first session is closed before its library is removed and a second session opens the
        // same directory.
        bob.textures.close();
        try (Stream<Path> files = Files.walk(bob.configDir.resolve("adaptivecapes/library"))) {
            // Reverse order deletes files before their directories, because File.delete fails on a
            // directory that is not empty.
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        }
        // The same directory keeps the config and the remote cache. Only the library is gone, so
        // the slots can only come back from the cloud.
        CloudClient again = new CloudClient(dir.resolve("bob"), cloudPort, aiPort);
        again.join("Bob");
        again.client.hostAddRemotePlayer(new GameProfile(aliceId, "Alice"));
        again.until("slot 1 restored", () -> again.library.quickSlots().get(0).entry != null);
        CapeLibraryService.LibraryEntry slot = again.library.quickSlots().get(0).entry;
        assertTrue(Files.exists(again.configDir.resolve("adaptivecapes/library/" + slot.relativePath)));
        assertTrue(again.client.gui.chatLines().contains("[ZenveVio Capes] " + tr("message.adaptivecapes.slots_restored")));
        // Alice's cape comes from the remote cache written by the first session.
        again.until("Alice's cape from the disk cache", () -> again.cloud.loadedFromCache() > 0);
    }

    @Test
    void aTabListPollAsksForANewPlayerBeyondFortyAlreadyKnown() throws Exception {
        CloudClient erin = new CloudClient(dir.resolve("erin"), cloudPort, aiPort);
        // These 39 others plus Erin herself make the forty players already known before the late
        // one appears.
        GameProfile[] others = IntStream.range(0, 39).mapToObj(i -> new GameProfile(UUID.randomUUID(), "Player" + i)).toArray(GameProfile[]::new);
        erin.join("Erin", others);
        // None of these random UUIDs has a cloud cape, so the join poll marks each as known to
        // have none.
        erin.until("the join poll", () -> Stream.of(others).allMatch(other -> erin.textures.isKnownNoCape(other.id())));
        UUID late = erin.client.hostAddRemotePlayer(new GameProfile(UUID.randomUUID(), "Late")).getUUID();
        erin.until("the new player asked for", () -> {
            // Each wait round polls again, so the test does not depend on the configured poll
            // interval.
            erin.cloud.pollNow(erin.client);
            return erin.textures.isKnownNoCape(late);
        });
    }

    @Test
    void aiCapeIsDrawnFromTheRequestAppliedAndListed() throws Exception {
        CloudClient carol = new CloudClient(dir.resolve("carol"), cloudPort, aiPort);
        carol.join("Carol");
        AtomicReference<String> message = new AtomicReference<>();
        assertEquals(tr("message.adaptivecapes.ai_generating"),
                carol.library.generateAiCape("a dragon over a castle", "pixel_art", "blue", "high", carol.client, message::set));
        carol.until("the AI cape", () -> message.get() != null);
        assertEquals(tr("message.adaptivecapes.library_applied"), message.get());
        CapeLibraryService.LibraryEntry entry = carol.library.aiHistory().get(0);
        // The stored prompt is the typed text followed by the chosen style, colour and quality in
        // brackets.
        assertEquals("a dragon over a castle [style=pixel_art, color=blue, quality=high]", entry.prompt);
        assertTrue(Files.exists(carol.configDir.resolve("adaptivecapes/library/" + entry.relativePath)));
        assertEquals(tr("message.adaptivecapes.library_applied"), carol.library.applyEntry(entry.id, carol.client));
        // Carol's username appearing on the cloud record shows that the applied AI cape was
        // uploaded.
        carol.until("the AI cape's upload", () -> has(carol.client.player.getUUID(), "username", "Carol"));
    }

    @Test
    void wrongInputsAndStoppedServersEndInTheirMessages() throws Exception {
        CloudClient dave = new CloudClient(dir.resolve("dave"), cloudPort, aiPort);
        dave.join("Dave");
        settle(dave);

        // Nicknames: too short; unknown (the profile lookup stand-in knows the name, the cloud has no cape).
        assertEquals(tr("message.adaptivecapes.nickname_invalid"), dave.cloud.previewCapeByPlayerName("Al", dave.client, null, null));
        assertEquals(tr("message.adaptivecapes.player_has_no_public_cape"), preview(dave, "Nobody_here"));

        // AI: a 2-letter prompt; the AI service stopped.
        assertEquals(tr("message.adaptivecapes.ai_prompt_short"), dave.library.generateAiCape("ab", dave.client, null));
        aiServer.stop(0);
        AtomicReference<String> message = new AtomicReference<>();
        dave.library.generateAiCape("a red phoenix", dave.client, message::set);
        dave.until("the AI failure", () -> message.get() != null);
        assertEquals(tr("message.adaptivecapes.ai_error"), message.get());

        // The cloud stopped: health turns to an error and copying cannot reach it; back, it recovers.
        cloudServer.stop(0);
        dave.cloud.testConnection();
        dave.until("the cloud offline", () -> dave.cloud.syncStatus() == SyncStatus.ERROR);
        assertFalse(dave.cloud.apiConnected());
        assertEquals(tr("message.adaptivecapes.cloud_unavailable_now"), preview(dave, "Alice"));
        // The server is restarted on the same port because the client still targets cloudPort.
        cloudServer = CloudApiServer.start(cloudPort);
        dave.cloud.testConnection();
        dave.until("the cloud back", () -> dave.cloud.syncStatus() == SyncStatus.OK);
    }

    /** Waits until no upload is pending or running and the cloud status is OK. */
    private static void settle(CloudClient client) throws InterruptedException {
        // Both conditions are required: nothing queued or running, and the health status back to
        // OK.
        client.until("the uploads to settle", () -> !client.textures.hasNetworkSyncPending() && client.cloud.syncStatus() == SyncStatus.OK);
    }

    /** The status message a nickname preview ends with. */
    private static String preview(CloudClient client, String nick) throws InterruptedException {
        AtomicReference<String> status = new AtomicReference<>();
        // No preview callback is passed, because only the closing status message is wanted.
        client.cloud.previewCapeByPlayerName(nick, client.client, null, status::set);
        client.until("the preview of " + nick, () -> status.get() != null);
        return status.get();
    }

    private boolean has(UUID uuid, String field, String value) {
        try {
            JsonObject record = cape(uuid);
            // A missing record, a missing field or a failed request all count as "not yet", so
            // until keeps waiting.
            return record != null && value.equals(record.get(field).getAsString());
        } catch (Exception exception) {
            return false;
        }
    }
}
