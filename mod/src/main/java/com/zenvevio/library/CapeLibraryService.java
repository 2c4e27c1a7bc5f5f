/*
 * Keeps a local cape library (favorites, five numbered quick slots, AI-generated capes and a list
 * of recent nicknames), with the images stored under a library folder in the config directory and
 * described by one JSON index. Public methods copy the current cape into the library or apply a
 * stored one through CapeTextureManager, and every index change is written back to disk. Quick
 * slots are uploaded to a cloud API after local changes and restored from it on pull, filling only
 * slots that are empty locally. AI capes are requested asynchronously from a generation server,
 * saved as PNG, added to history and then applied on the client thread. The index and its lists
 * are guarded by this object's monitor, while network work runs on the HTTP client's threads.
 */
package com.zenvevio.library;

import com.zenvevio.AdaptiveCapes;
import com.zenvevio.AdaptiveCapesGson;
import com.zenvevio.AdaptiveCapesMod;
import com.zenvevio.cape.CapeTextureManager;
import com.zenvevio.config.CapeConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;

public final class CapeLibraryService {
    /**
     * Fixed number of quick slots; ensureSlots pads or cuts the list to exactly this size, and
     * slot numbers run from 1 to this value.
     */
    private static final int QUICK_SLOT_COUNT = 5;
    /**
     * Cap for both the nickname history and the AI history; favorites use their own cap of 24.
     */
    private static final int MAX_HISTORY = 20;
    /**
     * Minimum gap between two accepted AI requests, measured from the moment a request is
     * accepted.
     */
    private static final long AI_GENERATION_COOLDOWN_MILLIS = 6000L;
    /**
     * Limit on a slot's raw file size (6 MiB, 6,291,456 bytes) before Base64 encoding; larger
     * slots are left out of the cloud upload.
     */
    private static final int LIBRARY_SLOT_MAX_BYTES = 6 * 1024 * 1024;
    private static final String USER_AGENT = AdaptiveCapes.userAgent();

    private final Logger logger;
    private final CapeConfig config;
    private final CapeTextureManager capeTextureManager;
    private final HttpClient httpClient;
    private final Path rootDir;
    private final Path favoriteDir;
    private final Path slotDir;
    private final Path aiDir;
    private final Path indexFile;
    /**
     * Set while an AI request is outstanding so that only one runs at a time; it is cleared on
     * every completion path and when the request cannot be built.
     */
    private final AtomicBoolean aiGenerationInFlight = new AtomicBoolean();
    /**
     * Makes the cloud failure message appear at most once for the life of this service, however
     * many uploads or pulls fail.
     */
    private volatile boolean cloudSyncFailureNoticeShown;
    /**
     * In-memory copy of index.json; read and changed only while holding this object's monitor,
     * apart from the constructor's load.
     */
    private LibraryIndex index = new LibraryIndex();
    /**
     * Starts at 0, so the first request never waits for the cooldown.
     */
    private long lastAiGenerationAtMillis;

    public CapeLibraryService(Logger logger, CapeConfig config, Path configDir, CapeTextureManager capeTextureManager) {
        this.logger = logger;
        this.config = config;
        this.capeTextureManager = capeTextureManager;
        // The connect timeout uses the same configured value as each request's own timeout, with a
        // floor of five seconds.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(aiTimeout())
                .build();
        this.rootDir = configDir.resolve("adaptivecapes").resolve("library");
        this.favoriteDir = rootDir.resolve("favorites");
        this.slotDir = rootDir.resolve("slots");
        this.aiDir = rootDir.resolve("ai");
        this.indexFile = rootDir.resolve("index.json");
        // Runs last, after every path is set, because load creates the favorites, slots and ai
        // folders and reads the index file.
        load();
    }

    /**
     * Returns an immutable copy, so callers cannot change the index and later edits do not show up
     * in lists already handed out.
     */
    public synchronized List<LibraryEntry> favorites() {
        return List.copyOf(index.favorites);
    }

    public synchronized List<LibraryEntry> aiHistory() {
        return List.copyOf(index.aiHistory);
    }

    /**
     * Pads or trims to five slots before copying, so callers always get one entry per slot number,
     * empty slots holding a null entry.
     */
    public synchronized List<QuickSlot> quickSlots() {
        ensureSlots();
        return List.copyOf(index.quickSlots);
    }

    public synchronized String backupStatus() {
        // Shows as pending from any index change marked dirty until a slot upload succeeds and the
        // slots still match what was sent.
        return Component.translatable(index.backupPending ? "value.adaptivecapes.cloud_pending" : "value.adaptivecapes.cloud_synced").getString();
    }

    public synchronized boolean backupPending() {
        return index.backupPending;
    }

    /**
     * Strips the prefix to letters, digits and underscores and matches case-insensitively, keeping
     * history order (most recent first); for example "st" and "ST" both match "Steve", and a blank
     * prefix returns the whole history.
     */
    public synchronized List<String> nickSuggestions(String prefix) {
        String normalized = sanitizeName(prefix).toLowerCase(Locale.ROOT);
        if (normalized.isBlank()) {
            return List.copyOf(index.nickHistory);
        }
        List<String> result = new ArrayList<>();
        for (String name : index.nickHistory) {
            if (name.toLowerCase(Locale.ROOT).startsWith(normalized)) {
                result.add(name);
            }
        }
        return result;
    }

    /**
     * Moves the name to the front: any earlier copy that differs only in letter case is removed
     * first, so "steve" after "Steve" leaves one entry, and the list is then cut to the newest 20.
     */
    public synchronized void rememberNick(String username) {
        String safe = sanitizeName(username);
        if (safe.isBlank()) {
            return;
        }
        index.nickHistory.removeIf(value -> value.equalsIgnoreCase(safe));
        index.nickHistory.add(0, safe);
        trim(index.nickHistory, MAX_HISTORY);
        markDirtyAndSave();
    }

    /**
     * The cape is exported to disk outside the lock and only the index update is synchronized; the
     * newest favorite goes first and entries past 24 are dropped from the end.
     */
    public String favoriteCurrent(Minecraft client) {
        try {
            LibraryEntry entry = captureCurrent(client, favoriteDir, "favorite", "Favorito");
            synchronized (this) {
                index.favorites.add(0, entry);
                trim(index.favorites, 24);
                markDirtyAndSave();
            }
            return "Capa salva nos favoritos.";
        } catch (IOException exception) {
            logger.warn("[AdaptiveCaps] Nao foi possivel salvar favorito.", exception);
            return "Nao foi possivel salvar nos favoritos.";
        }
    }

    /**
     * Valid slot numbers run from 1 to 5; the new entry replaces whatever the slot held in the
     * index, after which an upload of all slots is started.
     */
    public String saveCurrentToSlot(int slot, Minecraft client) {
        if (slot < 1 || slot > QUICK_SLOT_COUNT) {
            return "Slot invalido.";
        }
        try {
            LibraryEntry entry = captureCurrent(client, slotDir, "slot-" + slot, "Slot " + slot);
            synchronized (this) {
                ensureSlots();
                index.quickSlots.set(slot - 1, new QuickSlot(slot, entry));
                markDirtyAndSave();
            }
            syncSlotsToCloudAsync();
            return "Slot " + slot + " atualizado.";
        } catch (IOException exception) {
            logger.warn("[AdaptiveCaps] Nao foi possivel salvar slot {}.", slot, exception);
            return "Nao foi possivel salvar esse slot.";
        }
    }

    /**
     * Applies the stored file and then stamps lastUsedAt, whatever message the texture manager
     * returns; the lookup checks favorites, then AI history, then slots.
     */
    public String applyEntry(String id, Minecraft client) {
        LibraryEntry entry = findEntry(id);
        if (entry == null) {
            return "Item da biblioteca nao encontrado.";
        }
        String message = capeTextureManager.applyLibrarySnapshot(rootDir.resolve(entry.relativePath), client, entry.source);
        synchronized (this) {
            entry.lastUsedAt = Instant.now().toString();
            markDirtyAndSave();
        }
        return message;
    }

    public String applySlot(int slot, Minecraft client) {
        QuickSlot quickSlot = slot(slot);
        if (quickSlot == null || quickSlot.entry == null) {
            return "Esse slot ainda esta vazio.";
        }
        return applyEntry(quickSlot.entry.id, client);
    }

    /**
     * Uploads every filled quick slot as Base64 together with the player's UUID and name; it does
     * nothing without a player in the world or without cloud sync configured and enabled. The
     * snapshot is copied under the lock, but files are read and the request is sent without
     * holding it.
     */
    private void syncSlotsToCloudAsync() {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null || !config.hasCloudConfigured() || !config.cloudSyncEnabled()) {
            return;
        }
        java.util.UUID uuid = client.player.getUUID();
        List<QuickSlot> snapshot;
        synchronized (this) {
            ensureSlots();
            snapshot = List.copyOf(index.quickSlots);
        }
        JsonArray slotsJson = new JsonArray();
        for (QuickSlot slot : snapshot) {
            // Empty slots are simply left out of the array, so the server receives only the filled
            // slot numbers.
            if (slot.entry == null) {
                continue;
            }
            try {
                byte[] bytes = Files.readAllBytes(rootDir.resolve(slot.entry.relativePath));
                if (bytes.length > LIBRARY_SLOT_MAX_BYTES) {
                    logger.debug("[AdaptiveCaps] Slot {} maior que o limite de backup na nuvem; mantido so localmente.", slot.slot);
                    AdaptiveCapesMod.feedback(Component.translatable("message.adaptivecapes.slot_too_large_for_cloud", slot.slot).getString());
                    // An oversized slot is skipped and the player is told, but the remaining slots
                    // are still sent.
                    continue;
                }
                JsonObject slotJson = new JsonObject();
                slotJson.addProperty("slot", slot.slot);
                slotJson.addProperty("name", slot.entry.name);
                slotJson.addProperty("type", slot.entry.type);
                slotJson.addProperty("fileBase64", Base64.getEncoder().encodeToString(bytes));
                slotsJson.add(slotJson);
            } catch (IOException exception) {
                logger.debug("[AdaptiveCaps] Nao foi possivel ler slot {} para backup na nuvem.", slot.slot, exception);
            }
        }
        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid.toString());
        body.addProperty("username", client.player.getName().getString());
        body.addProperty("updatedAt", System.currentTimeMillis());
        body.add("slots", slotsJson);
        HttpRequest request;
        try {
            // The URL comes from user configuration, so a bad base makes URI.create or the builder
            // throw IllegalArgumentException, and the upload is dropped.
            request = HttpRequest.newBuilder(libraryUri(uuid))
                    .timeout(aiTimeout())
                    .header("User-Agent", USER_AGENT)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json; charset=utf-8")
                    .POST(HttpRequest.BodyPublishers.ofString(AdaptiveCapesGson.INSTANCE.toJson(body), StandardCharsets.UTF_8))
                    .build();
        } catch (IllegalArgumentException exception) {
            logger.debug("[AdaptiveCaps] URL de backup de slots invalida.", exception);
            return;
        }
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.discarding()).whenComplete((response, throwable) -> {
            if (throwable != null) {
                logger.debug("[AdaptiveCaps] Falha ao enviar backup de slots para a nuvem.", throwable);
                notifyCloudSyncFailureOnce();
                return;
            }
            // Any non-2xx status counts as a failure and leaves backupPending set, so the status
            // stays pending until a later upload succeeds.
            if (response.statusCode() >= 200 && response.statusCode() < 300) {
                synchronized (this) {
                    // Slots replaced since the snapshot keep the backup pending for their own upload.
                    index.backupPending = !snapshot.equals(index.quickSlots);
                    save();
                }
                return;
            }
            logger.debug("[AdaptiveCaps] Backup de slots recusado pela nuvem: status={}.", response.statusCode());
            notifyCloudSyncFailureOnce();
        });
    }

    /**
     * Fetches the saved slots for this player's UUID; a 404 means nothing is stored yet and is
     * neither reported nor treated as a failure.
     */
    public void pullFromCloud(Minecraft client) {
        if (client == null || client.player == null || !config.hasCloudConfigured() || !config.cloudSyncEnabled()) {
            return;
        }
        java.util.UUID uuid = client.player.getUUID();
        HttpRequest request;
        try {
            request = HttpRequest.newBuilder(libraryUri(uuid))
                    .timeout(aiTimeout())
                    .header("User-Agent", USER_AGENT)
                    .header("Accept", "application/json")
                    .GET()
                    .build();
        } catch (IllegalArgumentException exception) {
            return;
        }
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).whenComplete((response, throwable) -> {
            if (throwable != null) {
                logger.debug("[AdaptiveCaps] Falha ao buscar slots salvos na nuvem.", throwable);
                notifyCloudSyncFailureOnce();
                return;
            }
            if (response.statusCode() == 404) {
                return;
            }
            if (response.statusCode() >= 200 && response.statusCode() < 300) {
                try {
                    // Malformed JSON or entries of the wrong shape make Gson throw runtime
                    // exceptions from this call; they are logged here and the failure notice is
                    // not shown.
                    applyCloudLibraryResponse(response.body());
                } catch (RuntimeException exception) {
                    logger.debug("[AdaptiveCaps] Resposta invalida ao restaurar slots da nuvem.", exception);
                }
                return;
            }
            logger.debug("[AdaptiveCaps] Falha ao buscar slots salvos na nuvem: status={}.", response.statusCode());
            notifyCloudSyncFailureOnce();
        });
    }

    /**
     * Restores only the slots that are empty locally, so a slot filled on this machine always wins
     * over the cloud copy. Entries with a missing or out-of-range slot number or without file data
     * are skipped.
     */
    private synchronized void applyCloudLibraryResponse(String body) {
        JsonObject json = AdaptiveCapesGson.INSTANCE.fromJson(body, JsonObject.class);
        if (json == null || !json.has("slots")) {
            return;
        }
        ensureSlots();
        boolean changed = false;
        for (JsonElement element : json.getAsJsonArray("slots")) {
            // Throws IllegalStateException for an element that is not a JSON object; it is not
            // caught in this loop and reaches the handler in pullFromCloud.
            JsonObject slotJson = element.getAsJsonObject();
            int slotNumber = slotJson.has("slot") ? slotJson.get("slot").getAsInt() : -1;
            if (slotNumber < 1 || slotNumber > QUICK_SLOT_COUNT || !slotJson.has("fileBase64")) {
                continue;
            }
            QuickSlot existing = index.quickSlots.get(slotNumber - 1);
            if (existing.entry != null) {
                continue;
            }
            try {
                byte[] bytes = Base64.getDecoder().decode(slotJson.get("fileBase64").getAsString());
                // A missing type defaults to PNG; only the type "GIF" (any case) gives a .gif file
                // and an animated entry, and every other value is saved as .png.
                String type = slotJson.has("type") ? slotJson.get("type").getAsString() : "PNG";
                String name = slotJson.has("name") ? slotJson.get("name").getAsString() : "Slot " + slotNumber;
                String extension = "GIF".equalsIgnoreCase(type) ? "gif" : "png";
                String id = newId("slot-" + slotNumber);
                Path target = slotDir.resolve(id + "." + extension);
                // The decoded bytes are written as sent, with no size check; malformed Base64
                // throws IllegalArgumentException, which the catch below logs before moving to the
                // next slot.
                Files.write(target, bytes);
                LibraryEntry entry = new LibraryEntry(
                        id,
                        name,
                        "SLOT",
                        rootDir.relativize(target).toString().replace('\\', '/'),
                        "gif".equalsIgnoreCase(type),
                        type,
                        "",
                        Instant.now().toString(),
                        ""
                );
                index.quickSlots.set(slotNumber - 1, new QuickSlot(slotNumber, entry));
                changed = true;
            } catch (IllegalArgumentException | IOException exception) {
                logger.debug("[AdaptiveCaps] Falha ao restaurar slot {} da nuvem.", slotNumber, exception);
            }
        }
        // Saves without marking the index dirty, since the restored data came from the cloud;
        // backupPending keeps its earlier value.
        if (changed) {
            save();
            logger.info("[AdaptiveCaps] Slots restaurados da nuvem.");
            AdaptiveCapesMod.feedback(tr("message.adaptivecapes.slots_restored"));
        }
    }

    private void notifyCloudSyncFailureOnce() {
        if (cloudSyncFailureNoticeShown) {
            return;
        }
        cloudSyncFailureNoticeShown = true;
        AdaptiveCapesMod.feedback(tr("message.adaptivecapes.cloud_slot_sync_failed"));
    }

    private URI libraryUri(java.util.UUID uuid) {
        return URI.create(cloudApiBaseUrl() + "/library/" + uuid);
    }

    /**
     * Normalizes the configured base so it ends at "/api/v1": trailing slashes are removed, a base
     * already ending in "/api/v1" is kept, one containing "/api/v1/" is cut just after "/api/v1"
     * (so ".../api/v1/library" becomes ".../api/v1"), and any other base gets "/api/v1" added.
     */
    private String cloudApiBaseUrl() {
        String url = config.cloudBaseUrl().trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        if (url.endsWith("/api/v1")) {
            return url;
        }
        if (url.contains("/api/v1/")) {
            return url.substring(0, url.indexOf("/api/v1/") + "/api/v1".length());
        }
        return url + "/api/v1";
    }

    public String deleteEntry(String id) {
        boolean slotAffected;
        synchronized (this) {
            LibraryEntry entry = findEntryLocked(id);
            if (entry == null) {
                return "Item da biblioteca nao encontrado.";
            }
            index.favorites.removeIf(value -> value.id.equals(id));
            index.aiHistory.removeIf(value -> value.id.equals(id));
            slotAffected = false;
            for (int i = 0; i < index.quickSlots.size(); i++) {
                QuickSlot slot = index.quickSlots.get(i);
                if (slot.entry != null && slot.entry.id.equals(id)) {
                    index.quickSlots.set(i, new QuickSlot(slot.slot, null));
                    slotAffected = true;
                }
            }
            try {
                Path entryFile = rootDir.resolve(entry.relativePath);
                Files.deleteIfExists(entryFile);
                Files.deleteIfExists(entryFile.resolveSibling(entryFile.getFileName().toString() + ".original.png"));
            } catch (IOException exception) {
                logger.debug("[AdaptiveCaps] Nao foi possivel apagar arquivo da biblioteca {}.", entry.relativePath, exception);
            }
            markDirtyAndSave();
        }
        if (slotAffected) {
            syncSlotsToCloudAsync();
        }
        return "Item removido da biblioteca.";
    }

    /**
     * Uses the defaults anime style, purple main color and standard quality.
     */
    public String generateAiCape(String prompt, Minecraft client, Consumer<String> callback) {
        return generateAiCape(prompt, "anime", "purple", "standard", client, callback);
    }

    /**
     * Returns a status message at once and reports the final result later through the callback on
     * the client thread. Checks run in order: prompt of at least 3 characters, AI configured,
     * player present, cooldown, then the in-flight flag; only after all pass is the cooldown clock
     * reset.
     */
    public String generateAiCape(String prompt, String style, String mainColor, String quality, Minecraft client, Consumer<String> callback) {
        String safePrompt = prompt == null ? "" : prompt.trim();
        if (safePrompt.length() < 3) {
            return tr("message.adaptivecapes.ai_prompt_short");
        }
        if (!config.hasAiGenerationConfigured()) {
            return tr("message.adaptivecapes.ai_unavailable");
        }
        if (client == null || client.player == null) {
            return tr("message.adaptivecapes.ai_unavailable");
        }
        long now = System.currentTimeMillis();
        long remainingMillis = AI_GENERATION_COOLDOWN_MILLIS - (now - lastAiGenerationAtMillis);
        if (remainingMillis > 0L) {
            // Shows the remaining wait in whole seconds with a floor of 1: with 3,500 ms left the
            // message says 3, and with 400 ms left it says 1 rather than 0.
            return Component.translatable("message.adaptivecapes.ai_wait", Math.max(1L, remainingMillis / 1000L)).getString();
        }
        if (!aiGenerationInFlight.compareAndSet(false, true)) {
            return tr("message.adaptivecapes.ai_waiting_vps");
        }
        // The compare-and-set above has already claimed the in-flight flag, so every return from
        // here on must clear it; the catch below does so when the request cannot be built.
        lastAiGenerationAtMillis = now;
        String id = newId("ai");
        Path target = aiDir.resolve(id + ".png");
        String safeStyle = sanitizeOption(style, "anime");
        String safeMainColor = sanitizeOption(mainColor, "purple");
        String safeQuality = sanitizeOption(quality, "standard");
        String normalizedPrompt = normalizePrompt(safePrompt);
        HttpRequest request;
        try {
            request = HttpRequest.newBuilder(aiGenerationUri())
                    .timeout(aiTimeout())
                    .header("User-Agent", USER_AGENT)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json; charset=utf-8")
                    .POST(HttpRequest.BodyPublishers.ofString(aiRequestBody(client, normalizedPrompt, safeStyle, safeMainColor, safeQuality), StandardCharsets.UTF_8))
                    .build();
        } catch (IllegalArgumentException exception) {
            aiGenerationInFlight.set(false);
            logger.warn("[AdaptiveCaps] URL da VPS de IA invalida.", exception);
            return tr("message.adaptivecapes.ai_unavailable");
        }
        // handleAiResponse runs on the HTTP client's thread, so decoding and writing the PNG
        // happen away from the game thread; the index update takes the monitor there too.
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApply(response -> handleAiResponse(response, target))
                .whenComplete((result, throwable) -> {
                    // Cleared before anything else, so an exception later in this block cannot
                    // leave generation locked.
                    aiGenerationInFlight.set(false);
                    final String message;
                    if (throwable != null) {
                        logger.warn("[AdaptiveCaps] Falha ao gerar capa por IA via VPS.", throwable);
                        message = tr("message.adaptivecapes.ai_error");
                    } else if (!result.ok()) {
                        message = result.message();
                    } else {
                        LibraryEntry entry = new LibraryEntry(
                                id,
                                "IA: " + limit(safePrompt, 28),
                                "AI",
                                rootDir.relativize(target).toString().replace('\\', '/'),
                                false,
                                "PNG",
                                result.promptUsed().isBlank() ? normalizedPrompt : result.promptUsed(),
                                Instant.now().toString(),
                                ""
                        );
                        synchronized (this) {
                            index.aiHistory.add(0, entry);
                            trim(index.aiHistory, MAX_HISTORY);
                            markDirtyAndSave();
                        }
                        message = tr("message.adaptivecapes.ai_success");
                        if (client != null) {
                            // On success the cape is applied on the client thread and the callback
                            // gets the apply result instead of the generic success text; the early
                            // return skips the failure callback below.
                            client.execute(() -> {
                                String applyMessage = capeTextureManager.applyLibrarySnapshot(target, client);
                                if (callback != null) {
                                    callback.accept(applyMessage);
                                }
                            });
                            return;
                        }
                    }
                    if (client != null && callback != null) {
                        client.execute(() -> callback.accept(message));
                    }
                });
        return tr("message.adaptivecapes.ai_generating");
    }

    /**
     * Turns the HTTP response into a result and writes the image to target only when every check
     * passes; a non-2xx status, an oversized body, a false or missing "ok", malformed JSON or
     * Base64 and an I/O error all end in a failure message.
     */
    private AiGenerationResult handleAiResponse(HttpResponse<String> response, Path target) {
        if (response == null || response.statusCode() < 200 || response.statusCode() >= 300) {
            return AiGenerationResult.failure(tr("message.adaptivecapes.ai_unavailable"));
        }
        String body = response.body() == null ? "" : response.body();
        // Base64 grows the image by about a third; leave extra room for the JSON around it.
        if (body.length() > Math.ceil(config.aiMaxCapeSizeBytes() * 1.4d) + 4096d) {
            return AiGenerationResult.failure(tr("message.adaptivecapes.ai_invalid_image"));
        }
        try {
            JsonObject json = AdaptiveCapesGson.INSTANCE.fromJson(body, JsonObject.class);
            if (json == null || !json.has("ok") || !json.get("ok").getAsBoolean()) {
                return AiGenerationResult.failure(tr("message.adaptivecapes.ai_error"));
            }
            // A missing "capePngBase64" field decodes to an empty byte array, which is passed on
            // to saveGeneratedAiCape like any other image.
            String base64 = json.has("capePngBase64") ? json.get("capePngBase64").getAsString() : "";
            byte[] pngBytes = Base64.getDecoder().decode(base64);
            // Checked on the decoded bytes as well, because the body-length check above is only a
            // rough bound.
            if (pngBytes.length > config.aiMaxCapeSizeBytes()) {
                return AiGenerationResult.failure(tr("message.adaptivecapes.ai_invalid_image"));
            }
            capeTextureManager.saveGeneratedAiCape(pngBytes, target, config.aiMaxCapeSizeBytes());
            String promptUsed = json.has("promptUsed") ? json.get("promptUsed").getAsString() : "";
            return AiGenerationResult.success(promptUsed);
        } catch (IllegalArgumentException | IOException | com.google.gson.JsonSyntaxException exception) {
            logger.warn("[AdaptiveCaps] Resposta invalida da VPS de IA.", exception);
            return AiGenerationResult.failure(tr("message.adaptivecapes.ai_invalid_image"));
        }
    }

    /**
     * Reads the player from the client, so callers must have checked that client.player is not
     * null, as generateAiCape does.
     */
    private String aiRequestBody(Minecraft client, String prompt, String style, String mainColor, String quality) {
        JsonObject json = new JsonObject();
        json.addProperty("uuid", client.player.getUUID().toString());
        json.addProperty("username", client.player.getName().getString());
        json.addProperty("prompt", prompt);
        json.addProperty("style", style);
        json.addProperty("mainColor", mainColor);
        json.addProperty("quality", quality);
        return AdaptiveCapesGson.INSTANCE.toJson(json);
    }

    /**
     * Normalizes the configured AI server base to an "/api/v1" root in the same way as
     * cloudApiBaseUrl, then appends the generate-cape path; a malformed base makes URI.create
     * throw IllegalArgumentException.
     */
    private URI aiGenerationUri() {
        String base = config.aiGenerationBaseUrl().trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        String apiBase;
        if (base.endsWith("/api/v1")) {
            apiBase = base;
        } else if (base.contains("/api/v1/")) {
            apiBase = base.substring(0, base.indexOf("/api/v1/") + "/api/v1".length());
        } else {
            apiBase = base + "/api/v1";
        }
        return URI.create(apiBase + "/ai/generate-cape");
    }

    /**
     * Raises any configured value below five seconds to five, so a setting of 0 or 2 becomes 5
     * seconds.
     */
    private Duration aiTimeout() {
        return Duration.ofSeconds(Math.max(5, config.aiRequestTimeoutSeconds()));
    }

    private static String normalizePrompt(String prompt) {
        return prompt == null ? "" : prompt.trim();
    }

    private static String sanitizeOption(String input, String fallback) {
        // Lowercases and keeps only a to z, digits, underscore and hyphen; "Dark Blue!" becomes
        // "darkblue", and input that ends up empty falls back to the default.
        String safe = input == null ? "" : input.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
        return safe.isBlank() ? fallback : safe;
    }

    private static String tr(String key) {
        return Component.translatable(key).getString();
    }

    /**
     * Returns null for numbers outside 1 to 5 instead of throwing, which applySlot reports as an
     * empty slot.
     */
    private synchronized QuickSlot slot(int slot) {
        ensureSlots();
        return slot >= 1 && slot <= index.quickSlots.size() ? index.quickSlots.get(slot - 1) : null;
    }

    /**
     * Picks the file extension from the original asset format when known, otherwise gif or png
     * from whether the cape is animated. The entry records the path the export actually returned,
     * which may differ from target, stored relative to the library root with forward slashes. A
     * prefix starting with "slot" marks the entry as SLOT, any other as FAVORITE.
     */
    private LibraryEntry captureCurrent(Minecraft client, Path directory, String prefix, String name) throws IOException {
        String id = newId(prefix);
        CapeTextureManager.CapeInfo info = capeTextureManager.localCapeInfo();
        String originalFormat = capeTextureManager.localOriginalAssetFormat();
        String extension = originalFormat.isBlank()
                ? (info.animated() ? "gif" : "png")
                : originalFormat.toLowerCase(Locale.ROOT);
        Path target = directory.resolve(id + "." + extension);
        CapeTextureManager.LibrarySnapshot snapshot = capeTextureManager.exportCurrentCapeSnapshot(target, client);
        return new LibraryEntry(
                id,
                name,
                prefix.startsWith("slot") ? "SLOT" : "FAVORITE",
                rootDir.relativize(snapshot.path()).toString().replace('\\', '/'),
                snapshot.animated(),
                snapshot.type(),
                "",
                Instant.now().toString(),
                ""
        );
    }

    private synchronized LibraryEntry findEntry(String id) {
        return findEntryLocked(id);
    }

    /**
     * Callers must already hold this object's monitor; blank or null ids never match.
     */
    private LibraryEntry findEntryLocked(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        for (LibraryEntry entry : index.favorites) {
            if (id.equals(entry.id)) return entry;
        }
        for (LibraryEntry entry : index.aiHistory) {
            if (id.equals(entry.id)) return entry;
        }
        for (QuickSlot slot : index.quickSlots) {
            if (slot.entry != null && id.equals(slot.entry.id)) return slot.entry;
        }
        return null;
    }

    /**
     * Called only from the constructor. An unreadable or malformed index is logged and replaced by
     * an empty one, and Gson returns null for an empty file, which is also replaced. Slots are
     * then padded to five and lists sorted, so the rest of the class can assume a complete index.
     */
    private void load() {
        try {
            Files.createDirectories(favoriteDir);
            Files.createDirectories(slotDir);
            Files.createDirectories(aiDir);
            if (Files.exists(indexFile)) {
                index = AdaptiveCapesGson.INSTANCE.fromJson(Files.readString(indexFile, StandardCharsets.UTF_8), LibraryIndex.class);
            }
        } catch (JsonSyntaxException | IOException exception) {
            logger.warn("[AdaptiveCaps] Biblioteca local invalida; usando indice novo.", exception);
            this.index = new LibraryIndex();
        }
        if (index == null) {
            index = new LibraryIndex();
        }
        ensureSlots();
        sortEntries();
    }

    /**
     * Any local change marks the backup pending before saving; only a successful slot upload
     * clears the flag again.
     */
    private synchronized void markDirtyAndSave() {
        index.backupPending = true;
        save();
    }

    /**
     * Rewrites the whole index file on each call; write errors are logged and the in-memory index
     * stays as it is.
     */
    private void save() {
        try {
            Files.createDirectories(rootDir);
            Files.writeString(indexFile, AdaptiveCapesGson.INSTANCE.toJson(index), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            logger.warn("[AdaptiveCaps] Nao foi possivel salvar biblioteca local.", exception);
        }
    }

    /**
     * Replaces null lists, for example from an index file that sets them to null, then pads slots
     * with empty ones numbered by position or removes extras from the end, so the list always has
     * exactly five entries.
     */
    private void ensureSlots() {
        if (index.favorites == null) index.favorites = new ArrayList<>();
        if (index.aiHistory == null) index.aiHistory = new ArrayList<>();
        if (index.nickHistory == null) index.nickHistory = new ArrayList<>();
        if (index.quickSlots == null) index.quickSlots = new ArrayList<>();
        while (index.quickSlots.size() < QUICK_SLOT_COUNT) {
            index.quickSlots.add(new QuickSlot(index.quickSlots.size() + 1, null));
        }
        while (index.quickSlots.size() > QUICK_SLOT_COUNT) {
            index.quickSlots.remove(index.quickSlots.size() - 1);
        }
    }

    /**
     * Compares createdAt as text and reverses the order so the largest value comes first; entries
     * without a timestamp are compared as "" and so sort last.
     */
    private void sortEntries() {
        Comparator<LibraryEntry> newestFirst = Comparator.comparing(
                (LibraryEntry entry) -> entry.createdAt == null ? "" : entry.createdAt
        ).reversed();
        index.favorites.sort(newestFirst);
        index.aiHistory.sort(newestFirst);
    }

    /**
     * Keeps only ASCII letters, digits and underscore; " Steve-01 " becomes "Steve01".
     */
    private static String sanitizeName(String input) {
        return input == null ? "" : input.trim().replaceAll("[^A-Za-z0-9_]", "");
    }

    /**
     * Builds ids such as "ai-<epoch millis>-<first 8 characters of a random UUID>"; the id is also
     * used as the file name, so it must stay usable in a path.
     */
    private static String newId(String prefix) {
        return prefix + "-" + Instant.now().toEpochMilli() + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Cuts long text to max characters including a trailing "..."; a 40-character prompt with max
     * 28 keeps its first 25 characters.
     */
    private static String limit(String text, int max) {
        return text.length() <= max ? text : text.substring(0, Math.max(0, max - 3)) + "...";
    }

    /**
     * Drops entries from the end; lists here get new items at index 0, so the oldest are the ones
     * removed.
     */
    private static <T> void trim(List<T> list, int max) {
        while (list.size() > max) {
            list.remove(list.size() - 1);
        }
    }

    /**
     * Shape of index.json as written and read by Gson; the field names are the JSON keys.
     */
    private static final class LibraryIndex {
        List<LibraryEntry> favorites = new ArrayList<>();
        List<QuickSlot> quickSlots = new ArrayList<>();
        List<LibraryEntry> aiHistory = new ArrayList<>();
        List<String> nickHistory = new ArrayList<>();
        boolean backupPending;
    }

    /**
     * One stored cape; relativePath is relative to the library root with forward slashes, and
     * source is SLOT, FAVORITE or AI as set in this class.
     */
    public static final class LibraryEntry {
        public String id;
        public String name;
        public String source;
        public String relativePath;
        public boolean animated;
        public String type;
        public String prompt;
        public String createdAt;
        public String lastUsedAt;

        LibraryEntry(
                String id,
                String name,
                String source,
                String relativePath,
                boolean animated,
                String type,
                String prompt,
                String createdAt,
                String lastUsedAt
        ) {
            this.id = id;
            this.name = name;
            this.source = source;
            this.relativePath = relativePath;
            this.animated = animated;
            this.type = type;
            this.prompt = prompt;
            this.createdAt = createdAt;
            this.lastUsedAt = lastUsedAt;
        }
    }

    /**
     * Slot numbers start at 1, and a null entry means the slot is empty.
     */
    public static final class QuickSlot {
        public int slot;
        public LibraryEntry entry;

        QuickSlot(int slot, LibraryEntry entry) {
            this.slot = slot;
            this.entry = entry;
        }
    }

    /**
     * The factories turn null texts into "", so callers can call isBlank on message and promptUsed
     * without a null check.
     */
    private record AiGenerationResult(boolean ok, String message, String promptUsed) {
        private static AiGenerationResult success(String promptUsed) {
            return new AiGenerationResult(true, "", promptUsed == null ? "" : promptUsed);
        }

        private static AiGenerationResult failure(String message) {
            return new AiGenerationResult(false, message == null ? "" : message, "");
        }
    }
}
