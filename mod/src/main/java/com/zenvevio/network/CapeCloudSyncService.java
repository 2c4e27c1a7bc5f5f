/*
 * Keeps the local player's cape and other players' capes in step with a remote HTTP cape API from
 * a Fabric client. Connection events reset per-session timers, and tick drives health retries,
 * reactive uploads and throttled bulk polls of nearby and tab-list players. Copy and preview flows
 * resolve a nickname to a UUID and fetch that player's original image, falling back to the
 * rendered cape. Every request goes through one asynchronous HttpClient, whose callbacks update
 * volatile status fields and hand textures to CapeTextureManager; copy results and user callbacks
 * go back through Minecraft.execute. Atomic in-flight flags stop a second upload, poll or copy
 * from starting while one runs, and the last successful upload is saved to a properties file so an
 * unchanged cape is not sent again.
 */
package com.zenvevio.network;

import com.zenvevio.AdaptiveCapes;
import com.zenvevio.AdaptiveCapesGson;
import com.zenvevio.cape.CapeTextureManager;
import com.zenvevio.config.CapeConfig;
import com.zenvevio.library.CapeLibraryService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.channels.ClosedChannelException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;

public final class CapeCloudSyncService {
    /**
     * Upper bound on players per bulk request; collectNearbyPlayers and collectPlayers stop
     * collecting at this size, and pollNow trims the UUID list to it again.
     */
    private static final int MAX_BULK_UUIDS = 40;
    /**
     * Spacing of the nearby-player scan in tick, also reused as the refresh spacing for the
     * nickname suggestions.
     */
    private static final long NEARBY_SCAN_INTERVAL_MILLIS = 2000L;
    /**
     * A newly seen nearby player triggers an extra poll at most once per 5 s; players arriving
     * inside that window wait for the regular poll.
     */
    private static final long NEW_PLAYER_POLL_DEBOUNCE_MILLIS = 5000L;
    /**
     * The tab list is added to the periodic poll at most once per minute, since it can name many
     * players who are not nearby.
     */
    private static final long TAB_LIST_POLL_INTERVAL_MILLIS = 60000L;
    private static final long MANUAL_UPLOAD_COOLDOWN_MILLIS = 10000L;
    private static final long COPY_BY_NAME_COOLDOWN_MILLIS = 5000L;
    /**
     * 5 L * 60 L * 1000 L is 300000 ms: a UUID whose original image was requested is not asked for
     * again within five minutes, whether that attempt worked or failed.
     */
    private static final long ORIGINAL_DOWNLOAD_RETRY_COOLDOWN_MILLIS = 5L * 60L * 1000L;
    /**
     * requestOriginalCape compares the in-flight set size with this, so only one original download
     * runs at a time across all players.
     */
    private static final int MAX_ORIGINAL_DOWNLOADS_IN_FLIGHT = 1;
    /**
     * Number of failure cycles (each cloudRetryAttempts failed uploads long) after which uploads
     * are suspended until the next join or manual upload.
     */
    private static final int MAX_FAILURE_CYCLES = 3;

    /** Status de sincronização Cloud para upload/download. */
    public enum SyncStatus { OK, PENDING, ERROR, SUSPENDED, OFFLINE }

    /**
     * Fixed timeout for the health check only; other requests use requestTimeout.
     */
    private static final Duration CONNECTION_TEST_TIMEOUT = Duration.ofSeconds(6L);
    private static final String USER_AGENT = AdaptiveCapes.userAgent();
    /** Endpoint Mojang global — NÃO é a API do mod; mantido para resolver nick → UUID oficial. */
    public static final String MOJANG_PROFILE_LOOKUP_URL = "https://api.mojang.com/users/profiles/minecraft/";
    /**
     * 32 hex digits with no dashes, the compact UUID form parseMojangUuid expects after stripping
     * dashes.
     */
    private static final Pattern COMPACT_UUID_PATTERN = Pattern.compile("[0-9a-fA-F]{32}");
    /**
     * Valid nicknames are 3 to 16 letters, digits or underscores; sanitizeUsername turns anything
     * else into an empty string.
     */
    private static final Pattern USERNAME_PATTERN = Pattern.compile("[A-Za-z0-9_]{3,16}");

    private final Logger logger;
    private final CapeConfig config;
    private final CapeTextureManager capeTextureManager;
    private final HttpClient httpClient;
    private final Path uploadStateFile;

    /**
     * Set by the upload that wins compareAndSet in uploadNow and cleared on every exit path of the
     * payload and send callbacks.
     */
    private final AtomicBoolean uploadInFlight = new AtomicBoolean();
    /**
     * Guards pollNow so only one bulk poll is outstanding; the whenComplete at the end of the poll
     * chain clears it.
     */
    private final AtomicBoolean downloadInFlight = new AtomicBoolean();
    /**
     * Shared by copyCapeByPlayerName and previewCapeByPlayerName, so a copy and a preview cannot
     * run together.
     */
    private final AtomicBoolean copyByNameInFlight = new AtomicBoolean();
    /**
     * UUIDs whose original image download is outstanding; added before sending and removed in
     * whenComplete.
     */
    private final Set<UUID> originalDownloadInFlight = ConcurrentHashMap.newKeySet();
    /**
     * Time of the last original-image request per UUID, checked against the five-minute cooldown;
     * cleared only on disconnect.
     */
    private final Map<UUID, Long> originalDownloadAttemptAtMillis = new ConcurrentHashMap<>();

    /**
     * Set when uploadNow is called while another upload is in flight; the finishing upload calls
     * uploadNow again when it sees this flag.
     */
    private volatile boolean uploadQueued;
    private volatile boolean apiConnected;
    private volatile SyncStatus uploadSyncStatus = SyncStatus.OFFLINE;
    private volatile SyncStatus downloadSyncStatus = SyncStatus.OFFLINE;
    /**
     * Set by markUploadFailure after MAX_FAILURE_CYCLES cycles; blocks uploads and connection
     * retries until onJoin or manualUploadNow clears it.
     */
    private volatile boolean cloudSuspendedForSession;
    /**
     * Once the server rejects the POST bulk route, later polls go straight to the query-string GET
     * form; nothing shown resets it.
     */
    private volatile boolean legacyBulkGetRequired;
    /**
     * Number of players with a visible cape in the most recent successful bulk response; replaced
     * on each poll, not summed.
     */
    private volatile int detectedCapePlayers;
    /**
     * Running total of capes shown from the disk cache, added to by bulk responses and by
     * loadCachedFallback.
     */
    private volatile int loadedFromCache;
    private volatile long lastSyncAtMillis;
    /** Latência da última resposta HTTP da VPS (ms). */
    private volatile long lastApiResponseMillis = -1L;

    /**
     * Schedule fields below are read and written from tick and the connection events, so they are
     * plain longs rather than volatile.
     */
    private long nextPollAtMillis;
    private long nextNearbyScanAtMillis;
    private long nextTabListPollAtMillis;
    private long nextKnownUsernamesRefreshAtMillis;
    private long lastNewPlayerPollAtMillis;
    private long lastManualUploadAtMillis;
    private long lastCopyByNameAtMillis;
    private long nextConnectionRetryAtMillis;
    // Written by failed uploads on HTTP threads and read by the tick thread.
    private volatile long nextUploadRetryAtMillis;
    /**
     * Delay before the next retry after a failed upload; doubles per failure up to 60 s and is
     * reset to 2 s only by a 2xx upload.
     */
    private volatile long uploadBackoffMillis = 2_000L;
    /**
     * Failures counted within the current retry cycle; reaching cloudRetryAttempts closes the
     * cycle and starts a new one at zero.
     */
    private volatile int uploadAttempt;
    private volatile int totalFailureCycles;

    /**
     * Identity of the last upload the server accepted, loaded from and saved to uploadStateFile;
     * sendPreparedUpload skips the request when a new payload matches all four values.
     */
    private UUID lastUploadedUuid;
    private String lastUploadedHash = "";
    private String lastUploadedOriginalHash = "";
    private boolean lastUploadedVisible = true;
    /**
     * Nearby UUIDs seen at the previous scan; tick compares the new scan with it to spot arrivals.
     */
    private Set<UUID> knownNearbyPlayers = Set.of();
    /**
     * Immutable list replaced as a whole, so readers on the screen thread see either the old or
     * the new list.
     */
    private volatile List<String> knownUsernames = List.of();
    private CapeLibraryService libraryService;

    /**
     * Uses the Fabric config directory, so the upload state lands under that directory in an
     * adaptivecapes folder.
     */
    public CapeCloudSyncService(Logger logger, CapeConfig config, CapeTextureManager capeTextureManager) {
        this(logger, config, capeTextureManager, FabricLoader.getInstance().getConfigDir());
    }

    public CapeCloudSyncService(Logger logger, CapeConfig config, CapeTextureManager capeTextureManager, Path configDir) {
        this.logger          = logger;
        this.config          = config;
        this.capeTextureManager = capeTextureManager;
        // The connect timeout is fixed from the config at construction, while each request's
        // overall timeout is read again per call through requestTimeout. Redirects use
        // Redirect.NORMAL, which follows them except from HTTPS to HTTP.
        this.httpClient      = HttpClient.newBuilder()
                .connectTimeout(requestTimeout())
                .version(HttpClient.Version.HTTP_1_1)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        this.uploadStateFile = configDir
                .resolve("adaptivecapes").resolve("cloud-upload-state.properties");
        // Loads the persisted last-upload identity so that after a restart an unchanged cape is
        // recognised as already uploaded.
        loadUploadState();
    }

    public void register() {
        // The health check starts before any world is joined, so apiConnected can already be true
        // by the first tick.
        testConnection();
        ClientPlayConnectionEvents.JOIN.register((ClientPacketListener handler, PacketSender packetSender, Minecraft client) -> onJoin(client));
        ClientPlayConnectionEvents.DISCONNECT.register((ClientPacketListener handler, Minecraft client) -> onDisconnect(client));
    }

    /** The library's quick slots are restored from the cloud when a session starts (see onJoin). */
    public void bindLibraryService(CapeLibraryService libraryService) {
        this.libraryService = libraryService;
    }

    /**
     * Zeroing the schedule fields makes the first tick after joining scan, poll the tab list and
     * retry the connection at once. Retry counters and suspension are also reset, but
     * uploadBackoffMillis keeps its current value.
     */
    public void onJoin(Minecraft client) {
        nextPollAtMillis = 0L;
        nextNearbyScanAtMillis = 0L;
        nextTabListPollAtMillis = 0L;
        nextUploadRetryAtMillis = 0L;
        nextConnectionRetryAtMillis = 0L;
        uploadAttempt = 0;
        totalFailureCycles = 0;
        cloudSuspendedForSession = false;
        if (client.player != null) {
            capeTextureManager.requestLocalUpload();
            pollNow(client);
            // The cloud session starts here, so the quick slots saved in the cloud are restored
            // (merge only; pullFromCloud checks the cloud config itself).
            if (libraryService != null) {
                libraryService.pullFromCloud(client);
            }
        }
    }

    /**
     * Clears the in-flight flags without cancelling requests already sent; their callbacks still
     * run later and set the flags to false again. legacyBulkGetRequired and
     * cloudSuspendedForSession are left as they are.
     */
    public void onDisconnect(Minecraft client) {
        nextPollAtMillis = 0L;
        knownNearbyPlayers = Set.of();
        knownUsernames = List.of();
        uploadQueued = false;
        uploadInFlight.set(false);
        downloadInFlight.set(false);
        originalDownloadInFlight.clear();
        originalDownloadAttemptAtMillis.clear();
    }

    /**
     * Runs every client tick while in a world. Order per tick: connection retry, reactive upload,
     * nearby-arrival poll, then the regular poll, with each step gated by its own schedule field.
     */
    public void tick(Minecraft client) {
        if (!config.cloudSyncEnabled() || client.player == null) {
            return;
        }

        long now = System.currentTimeMillis();
        // While disconnected and not suspended the health check is repeated every 30 s; the
        // schedule is moved forward before the async call so the next ticks do not pile up
        // requests.
        if (!apiConnected && !cloudSuspendedForSession && config.hasCloudConfigured()
                && now >= nextConnectionRetryAtMillis) {
            nextConnectionRetryAtMillis = now + 30_000L;
            testConnection();
        }

        // Upload reativo quando há sincronização de rede pendente
        if (config.cloudUploadEnabled() && capeTextureManager.hasNetworkSyncPending()) {
            uploadNow(client);
        }

        // Polling de jogadores próximos
        long nowDl = System.currentTimeMillis();
        if (config.cloudDownloadEnabled() && nowDl >= nextNearbyScanAtMillis) {
            nextNearbyScanAtMillis = nowDl + NEARBY_SCAN_INTERVAL_MILLIS;
            Set<UUID> nearby = collectNearbyPlayers(client).keySet();
            // containsAll is true when no UUID is new; players who left do not count as arrivals
            // but still replace knownNearbyPlayers so they count as new if they return.
            if (!knownNearbyPlayers.containsAll(nearby)) {
                knownNearbyPlayers = Set.copyOf(nearby);
                // Example: poll at t=0, arrival at t=3000 is skipped by the 5000 ms debounce but
                // recorded in knownNearbyPlayers, so that player is fetched by the regular poll
                // instead of triggering again.
                if (nowDl >= lastNewPlayerPollAtMillis + NEW_PLAYER_POLL_DEBOUNCE_MILLIS) {
                    lastNewPlayerPollAtMillis = nowDl;
                    pollNow(client, false);
                }
            } else {
                knownNearbyPlayers = Set.copyOf(nearby);
            }
        }

        if (config.cloudDownloadEnabled() && nowDl >= nextPollAtMillis) {
            // With cloudPollIntervalSeconds=30 the next poll is 30000 ms after this one; the tab
            // list is folded in at most every 60000 ms, i.e. on about every second poll.
            nextPollAtMillis = nowDl + config.cloudPollIntervalSeconds() * 1000L;
            boolean includeTabList = nowDl >= nextTabListPollAtMillis;
            if (includeTabList) {
                nextTabListPollAtMillis = nowDl + TAB_LIST_POLL_INTERVAL_MILLIS;
            }
            pollNow(client, includeTabList);
        }
    }

    /**
     * Example: last manual upload at t=0, call at t=3500 gives remaining 6500 and a "wait 6"
     * message; at t=9600 remaining 400 still reports 1 because of Math.max. The first call always
     * passes since the last time starts at 0.
     */
    public String manualUploadNow(Minecraft client) {
        long now = System.currentTimeMillis();
        long remainingMillis = MANUAL_UPLOAD_COOLDOWN_MILLIS - (now - lastManualUploadAtMillis);
        if (remainingMillis > 0L) {
            return tr("message.adaptivecapes.cloud_upload_wait", Math.max(1L, remainingMillis / 1000L));
        }

        lastManualUploadAtMillis = now;
        // A manual request lifts suspension and clears the retry schedule, so uploadNow below is
        // not blocked by earlier failures; the backoff delay itself is kept.
        cloudSuspendedForSession = false;
        totalFailureCycles = 0;
        uploadAttempt = 0;
        nextUploadRetryAtMillis = 0L;

        uploadNow(client);
        return tr("message.adaptivecapes.cloud_upload_requested");
    }

    /**
     * Returns at once; the payload is built on the texture manager's IO executor and sent from
     * that completion, so status fields change later on other threads.
     */
    public void uploadNow(Minecraft client) {
        if (cloudSuspendedForSession || !config.hasCloudConfigured()
                || !config.cloudUploadEnabled() || client.player == null) {
            return;
        }

        long now = System.currentTimeMillis();
        // After suspension nextUploadRetryAtMillis is Long.MAX_VALUE, so this check also blocks
        // uploads until something resets it.
        if (now < nextUploadRetryAtMillis) {
            return;
        }

        // The CAS makes one caller the owner of the upload; a loser only records that another
        // upload is wanted.
        if (!uploadInFlight.compareAndSet(false, true)) {
            // já tem um upload em andamento — enfileira para depois
            uploadQueued = true;
            return;
        }
        uploadQueued = false;

        UUID uuid = client.player.getUUID();
        // The name and visibility are read now on the calling thread and passed into the payload
        // builder.
        String username = profileName(client.player.getGameProfile());
        boolean visible = config.capeVisible();
        uploadSyncStatus = SyncStatus.PENDING;

        // If building the payload fails, the flag is released here since sendPreparedUpload is
        // never reached.
        capeTextureManager.supplyIo(() -> capeTextureManager.localCloudPayload(
                        username, visible,
                        config.cloudMaxCapeSizeBytes(),
                        config.cloudCompressionEnabled()))
                .whenComplete((payload, throwable) -> {
                    if (throwable != null) {
                        uploadInFlight.set(false);
                        markUploadFailure("Falha ao preparar payload", throwable);
                        return;
                    }
                    sendPreparedUpload(client, uuid, payload);
                });
    }

    /**
     * Compares the prepared payload with the last accepted upload and either short-circuits or
     * POSTs it. Either way uploadInFlight is released before a queued upload is restarted, so the
     * restarted uploadNow can win its compareAndSet.
     */
    private void sendPreparedUpload(Minecraft client, UUID uuid, CapeTextureManager.CapeCloudPayload payload) {
        String originalHash = CapeTextureManager.sha256Hex(payload.originalBytes());
        // All four must match: same player, same render hash, same SHA-256 of the original bytes
        // and same visibility. Changing only visibility therefore still sends a request.
        if (uuid.equals(lastUploadedUuid)
                && payload.hash().equals(lastUploadedHash)
                && originalHash.equals(lastUploadedOriginalHash)
                && payload.visible() == lastUploadedVisible) {
            uploadInFlight.set(false);
            uploadSyncStatus = SyncStatus.OK;
            apiConnected     = true;
            // hash igual ao que já foi enviado — limpa o sinal de pendência
            capeTextureManager.clearNetworkSyncPending();
            logger.debug("[Cloud] Upload ignorado — capa ja sincronizada com a VPS (hash identico).");
            // As after a sent upload: a request queued meanwhile is run now, not left pending.
            if (uploadQueued && client.player != null && !cloudSuspendedForSession) {
                uploadNow(client);
            }
            return;
        }

        HttpRequest request;
        try {
            // URI.create inside capeUri throws IllegalArgumentException for a malformed base URL,
            // which the catch turns into an ERROR status without counting a retry failure.
            request = HttpRequest.newBuilder(capeUri(uuid))
                    .timeout(requestTimeout())
                    .header("User-Agent", USER_AGENT)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json; charset=utf-8")
                    .POST(HttpRequest.BodyPublishers.ofString(
                            AdaptiveCapesGson.INSTANCE.toJson(new CapeCloudDto(uuid, payload)),
                            StandardCharsets.UTF_8))
                    .build();
        } catch (IllegalArgumentException exception) {
            uploadInFlight.set(false);
            apiConnected = false;
            uploadSyncStatus = SyncStatus.ERROR;
            logger.warn("[ZenveVio Capes] URL da Cloud API invalida.", exception);
            return;
        }

        // nanoTime is used for the latency because it is monotonic, unlike currentTimeMillis,
        // which the schedule fields use.
        long startedAt = System.nanoTime();
        logger.info("[UPLOAD] [ZenveVio Capes] Enviando capa para VPS. uuid={}, user={}, url={}, formato={}, bytes_render={}, bytes_original={}",
                uuid,
                payload.username(),
                request.uri(),
                payload.originalFormat().isEmpty() ? "png" : payload.originalFormat(),
                payload.capePng().length,
                payload.originalBytes().length);
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .whenComplete((response, throwable) -> {
                    // Released first, before any status handling, so a queued upload restarted at
                    // the end of this callback is not turned away.
                    uploadInFlight.set(false);

                    if (throwable != null) {
                        markUploadFailure(throwableStatus("Cloud indisponivel", throwable), throwable);
                    } else {
                        lastApiResponseMillis = elapsedMillis(startedAt);
                        // Only a 2xx response counts as accepted; any other code goes to
                        // markUploadFailure with a message built from the status and the body's
                        // error field.
                        if (response.statusCode() >= 200 && response.statusCode() < 300) {
                            // sucesso — reseta todo o estado de falha
                            apiConnected       = true;
                            uploadSyncStatus   = SyncStatus.OK;
                            uploadAttempt      = 0;
                            totalFailureCycles = 0;
                            cloudSuspendedForSession = false;
                            uploadBackoffMillis = 2_000L;
                            nextUploadRetryAtMillis = 0L;
                            lastUploadedUuid  = uuid;
                            lastUploadedHash  = payload.hash();
                            lastUploadedOriginalHash = originalHash;
                            lastUploadedVisible = payload.visible();
                            // Persisted right after updating the four fields so a restart compares
                            // against this upload.
                            saveUploadState();
                            lastSyncAtMillis  = System.currentTimeMillis();
                            // limpa o sinal de pendência de rede
                            capeTextureManager.clearNetworkSyncPending();
                            logger.info("[UPLOAD] [ZenveVio Capes] Capa enviada com sucesso para a VPS. uuid={}, user={}, hash={}..., formato={}, bytes_render={}, bytes_original={}, visivel={}, http={}",
                                    uuid,
                                    payload.username(),
                                    payload.hash().substring(0, Math.min(8, payload.hash().length())),
                                    payload.originalFormat().isEmpty() ? "png" : payload.originalFormat(),
                                    payload.capePng().length,
                                    payload.originalBytes().length,
                                    payload.visible(),
                                    response.statusCode());
                        } else {
                            markUploadFailure(uploadFailureStatus(response.statusCode(), response.body()), null);
                        }
                    }

                    // se veio novo upload enquanto estava em andamento, dispara agora
                    if (uploadQueued && client.player != null && !cloudSuspendedForSession) {
                        uploadNow(client);
                    }
                });
    }

    /**
     * The public form always includes the tab list, as used on join.
     */
    public void pollNow(Minecraft client) {
        pollNow(client, true);
    }

    /** Força uma consulta individual imediata de um jogador específico. */
    public void requestCape(UUID uuid, Minecraft client) {
        if (uuid == null || !config.hasCloudConfigured() || !config.cloudDownloadEnabled() || client.player == null) {
            return;
        }
        HttpRequest request;
        try {
            request = HttpRequest.newBuilder(capeUri(uuid))
                    .timeout(requestTimeout())
                    .header("User-Agent", USER_AGENT)
                    .header("Accept", "application/json")
                    .GET()
                    .build();
        } catch (IllegalArgumentException ignored) {
            apiConnected = false;
            downloadSyncStatus = SyncStatus.ERROR;
            return;
        }

        long startedAt = System.nanoTime();
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
                .thenAccept(response -> {
                    lastApiResponseMillis = elapsedMillis(startedAt);
                    if (response.statusCode() == 404) {
                        capeTextureManager.markKnownNoCape(uuid);
                        downloadSyncStatus = SyncStatus.OK;
                        return;
                    }
                    if (response.statusCode() < 200 || response.statusCode() >= 300) {
                        apiConnected = false;
                        downloadSyncStatus = SyncStatus.ERROR;
                        capeTextureManager.loadLatestCloudCachedCape(uuid, client);
                        return;
                    }
                    handleCapeResponse(uuid, response.body(), client);
                })
                .exceptionally(throwable -> {
                    apiConnected = false;
                    downloadSyncStatus = SyncStatus.ERROR;
                    // Fallback: tenta carregar do cache se o download falhou
                    capeTextureManager.loadLatestCloudCachedCape(uuid, client);
                    logger.debug("[ZenveVio Capes] Falha ao buscar capa Cloud individual para {}: {}.", uuid,
                            concise(throwable));
                    return null;
                });
    }

    /**
     * Returns a translated message at once and reports the final result through callback on the
     * client thread. Validation order matters: empty name, invalid name, cloud disabled, not in a
     * world, cooldown, then the shared in-flight flag.
     */
    public String copyCapeByPlayerName(String username, Minecraft client, Consumer<String> callback) {
        String safeUsername = sanitizeUsername(username);
        if (username == null || username.isBlank()) {
            return tr("message.adaptivecapes.nickname_required");
        }
        // The raw input is compared with its trimmed form, so surrounding spaces are accepted but
        // anything failing the name pattern is rejected; " Alex " passes, "Al" and "Alex!" do not.
        if (!safeUsername.equals(username == null ? "" : username.trim())) {
            return tr("message.adaptivecapes.nickname_invalid");
        }
        if (!config.hasCloudConfigured() || !config.cloudDownloadEnabled()) {
            return tr("message.adaptivecapes.cloud_unavailable_now");
        }
        if (client == null || client.player == null) {
            return tr("message.adaptivecapes.join_to_copy");
        }

        long now = System.currentTimeMillis();
        long remainingMillis = COPY_BY_NAME_COOLDOWN_MILLIS - (now - lastCopyByNameAtMillis);
        if (remainingMillis > 0L) {
            return tr("message.adaptivecapes.copy_wait", Math.max(1L, remainingMillis / 1000L));
        }
        // Copy and preview share this flag, so either one blocks the other; the cooldown time is
        // recorded only after the flag is won.
        if (!copyByNameInFlight.compareAndSet(false, true)) {
            return tr("message.adaptivecapes.copy_in_progress");
        }

        lastCopyByNameAtMillis = now;
        long startedAt = System.nanoTime();
        // Chain: resolve nick to UUID, fetch the original image, and only when that returns 404
        // fetch the rendered cape instead. handle returns a future in both branches and
        // thenCompose(future -> future) flattens it.
        resolveProfileByName(safeUsername)
                .thenCompose(profile -> {
                    lastApiResponseMillis = elapsedMillis(startedAt);
                    return fetchOriginalPayload(profile)
                            .handle((payload, throwable) -> {
                                if (throwable == null) {
                                    return CompletableFuture.completedFuture(new CopyApplyPlan(profile, payload, null));
                                }
                                // Exceptions thrown inside thenApply reach here wrapped in
                                // CompletionException, so the deepest cause is checked rather than
                                // the throwable itself.
                                Throwable cause = rootCause(throwable);
                                if (cause instanceof OriginalNotFoundException) {
                                    logger.info("[ZenveVio Capes] COPY FALLBACK RENDER somente se original 404: nick={}, uuid={}.", profile.name(), profile.uuid());
                                    return fetchRenderFallback(profile)
                                            .thenApply(render -> new CopyApplyPlan(profile, OriginalCapePayload.empty(), render));
                                }
                                return CompletableFuture.<CopyApplyPlan>failedFuture(cause);
                            })
                            .thenCompose(future -> future);
                })
                .thenAccept(plan -> client.execute(() -> {
                    String message;
                    // A plan holds either original bytes or a render fallback; applying runs
                    // inside client.execute because it changes the local cape on the game thread.
                    if (plan.originalPayload().hasBytes()) {
                        message = applyOriginalCopy(plan.profile(), plan.originalPayload(), client);
                    } else if (plan.renderFallback() != null) {
                        message = applyRenderFallback(plan.profile(), plan.renderFallback(), client);
                    } else {
                        message = tr("message.adaptivecapes.public_cape_process_error");
                    }
                    if (callback != null) {
                        callback.accept(message);
                    }
                }))
                .exceptionally(throwable -> {
                    // copyFailureMessage shows the CopyCapeException text when that is the deepest
                    // cause and a generic unavailable message otherwise.
                    String message = copyFailureMessage(throwable);
                    safeClientCallback(client, callback, message);
                    logger.warn("[ZenveVio Capes] Falha ao copiar capa por nick {}: {}.", safeUsername, concise(throwable));
                    return null;
                })
                .whenComplete((ignored, throwable) -> copyByNameInFlight.set(false));
        return tr("message.adaptivecapes.searching_public_cape", safeUsername);
    }

    /** Baixa a capa pública de um nick SEM aplicar no jogador local. */
    public String previewCapeByPlayerName(
            String username,
            Minecraft client,
            Consumer<CopyCapePreview> previewCallback,
            Consumer<String> statusCallback
    ) {
        // Same validation and flow as copyCapeByPlayerName but nothing is applied; the result goes
        // to previewCallback and can be applied later with applyCopyCapePreview. No cooldown is
        // applied here.
        String safeUsername = sanitizeUsername(username);
        if (username == null || username.isBlank()) {
            return tr("message.adaptivecapes.nickname_required");
        }
        if (!safeUsername.equals(username == null ? "" : username.trim())) {
            return tr("message.adaptivecapes.nickname_invalid");
        }
        if (!config.hasCloudConfigured() || !config.cloudDownloadEnabled()) {
            return tr("message.adaptivecapes.cloud_unavailable_now");
        }
        if (client == null || client.player == null) {
            return tr("message.adaptivecapes.join_to_preview");
        }
        if (!copyByNameInFlight.compareAndSet(false, true)) {
            return tr("message.adaptivecapes.copy_in_progress");
        }

        long startedAt = System.nanoTime();
        resolveProfileByName(safeUsername)
                .thenCompose(profile -> {
                    lastApiResponseMillis = elapsedMillis(startedAt);
                    return fetchOriginalCopyPreview(profile)
                            .handle((preview, throwable) -> {
                                if (throwable == null) {
                                    return CompletableFuture.completedFuture(preview);
                                }
                                Throwable cause = rootCause(throwable);
                                if (cause instanceof OriginalNotFoundException) {
                                    logger.info("[ZenveVio Capes] COPY FALLBACK RENDER somente se original 404 para previa: nick={}, uuid={}.", profile.name(), profile.uuid());
                                    return fetchRenderFallback(profile)
                                            .thenApply(render -> renderFallbackPreview(profile, render));
                                }
                                return CompletableFuture.<CopyCapePreview>failedFuture(cause);
                            })
                            .thenCompose(future -> future);
                })
                .thenAccept(preview -> {
                    // A successful preview also counts as a successful download for the status
                    // shown to the user.
                    apiConnected = true;
                    downloadSyncStatus = SyncStatus.OK;
                    lastSyncAtMillis = System.currentTimeMillis();
                    logger.info("[ZenveVio Capes] CopyCapePreview criado: nick={}, uuid={}, originalBytes={}, originalFileName={}, renderBytes={}, animated={}, frames={}, fps={}",
                            preview.username(),
                            preview.uuid(),
                            preview.originalBytes().length,
                            preview.originalFileName(),
                            preview.renderBytes().length,
                            preview.animated(),
                            preview.frameCount(),
                            preview.fps());
                    if (previewCallback != null) {
                        client.execute(() -> previewCallback.accept(preview));
                    }
                    safeClientCallback(client, statusCallback, tr("message.adaptivecapes.copy_preview_loaded"));
                })
                .exceptionally(throwable -> {
                    String message = copyFailureMessage(throwable);
                    safeClientCallback(client, statusCallback, message);
                    logger.warn("[ZenveVio Capes] Falha ao pre-visualizar capa por nick {}: {}.", safeUsername, concise(throwable));
                    return null;
                })
                .whenComplete((ignored, throwable) -> copyByNameInFlight.set(false));
        return tr("message.adaptivecapes.searching_cape_preview", safeUsername);
    }

    /**
     * Collects unknown players, shows any cached capes right away, then asks the server for up to
     * 40 UUIDs in one bulk request. With no one to ask, the flag is released and a connection test
     * may run instead.
     */
    private void pollNow(Minecraft client, boolean includeTabList) {
        if (!config.hasCloudConfigured() || !config.cloudDownloadEnabled()
                || client.player == null || !downloadInFlight.compareAndSet(false, true)) {
            return;
        }

        Map<UUID, String> players = collectPlayers(client, includeTabList);
        // The local player is removed after collection, so the map can end up one below
        // MAX_BULK_UUIDS.
        players.remove(client.player.getUUID());
        if (players.isEmpty()) {
            downloadInFlight.set(false);
            // tenta testar conexão se ainda não foi feita
            if (!apiConnected && !cloudSuspendedForSession) {
                testConnection();
            }
            return;
        }

        // Cached capes are loaded before the request so players show a cape while the response is
        // pending; the failure paths call this again.
        loadCachedFallback(players, client);

        List<String> uuids = players.keySet().stream()
                .limit(MAX_BULK_UUIDS)
                .map(UUID::toString)
                .toList();

        // The flag is read once so the request and the fallback decision in the callback agree
        // even if another poll changes it.
        boolean usingLegacyBulk = legacyBulkGetRequired;
        HttpRequest request;
        HttpRequest legacyFallbackRequest;
        try {
            request = bulkRequest(uuids, usingLegacyBulk);
            // The GET fallback is built up front, so a malformed URL is caught here rather than
            // inside the async chain; it is null when already in legacy mode.
            legacyFallbackRequest = usingLegacyBulk ? null : bulkRequest(uuids, true);
        } catch (IllegalArgumentException exception) {
            downloadInFlight.set(false);
            apiConnected = false;
            downloadSyncStatus = SyncStatus.ERROR;
            logger.warn("[ZenveVio Capes] URL da Cloud API invalida.", exception);
            return;
        }

        long startedAt = System.nanoTime();
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
                .thenCompose(response -> {
                    // A 400, 404, 405 or 415 on the POST route switches to the GET form for this
                    // response and all later polls.
                    if (!usingLegacyBulk && shouldFallbackToLegacyBulk(response.statusCode())) {
                        legacyBulkGetRequired = true;
                        logger.info("[ZenveVio Capes] Cloud API antiga detectada; usando bulk GET compativel nesta sessao.");
                        return httpClient.sendAsync(legacyFallbackRequest, HttpResponse.BodyHandlers.ofByteArray());
                    }
                    return CompletableFuture.completedFuture(response);
                })
                .thenAccept(response -> handleBulkResponse(players, response, client))
                .exceptionally(throwable -> {
                    apiConnected = false;
                    downloadSyncStatus = SyncStatus.ERROR;
                    loadCachedFallback(players, client);
                    logger.warn("[ZenveVio Capes] [DOWNLOAD FALHOU] Falha ao consultar Cloud Sync. url={}", apiBaseUrl(), throwable);
                    return null;
                })
                .whenComplete((ignored, throwable) -> {
                    // Runs after success or failure, so the in-flight flag is always released and
                    // latency is recorded either way.
                    lastApiResponseMillis = elapsedMillis(startedAt);
                    downloadInFlight.set(false);
                });
    }

    /** Testa conexão com a VPS. */
    public void testConnection() {
        if (!config.hasCloudConfigured()) {
            apiConnected       = false;
            downloadSyncStatus = SyncStatus.OFFLINE;
            return;
        }

        HttpRequest request;
        try {
            logger.info("[Cloud] Testando conexao com VPS...");
            logger.info("[Cloud] apiBaseUrl={}", apiBaseUrl());
            logger.info("[Cloud] healthUri={}", healthUri());
            logger.info("[Cloud] capeUri(exemplo)={}", apiBaseUrl() + "/capes/<uuid>");
            request = HttpRequest.newBuilder(healthUri())
                    .timeout(CONNECTION_TEST_TIMEOUT)
                    .header("User-Agent", USER_AGENT)
                    .header("Accept", "application/json")
                    .GET()
                    .build();
        } catch (IllegalArgumentException exception) {
            apiConnected       = false;
            downloadSyncStatus = SyncStatus.ERROR;
            return;
        }


        long startedAt = System.nanoTime();
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .whenComplete((response, throwable) -> {
                    lastApiResponseMillis = elapsedMillis(startedAt);
                    if (throwable != null) {
                        apiConnected = false; downloadSyncStatus = SyncStatus.ERROR;
                    } else if (response.statusCode() == 404) {
                        apiConnected = false; downloadSyncStatus = SyncStatus.ERROR;
                    } else {
                        // The ok field does not affect apiConnected; a 2xx with an empty or
                        // non-JSON body still counts as connected.
                        boolean http2xx = response.statusCode() >= 200 && response.statusCode() < 300;
                        boolean hasOkBody = responseOk(response.body());
                        apiConnected = http2xx;
                        downloadSyncStatus = apiConnected ? SyncStatus.OK : SyncStatus.ERROR;
                        if (apiConnected) {
                            lastSyncAtMillis = System.currentTimeMillis();
                            logger.info("[Cloud] VPS conectada! apiBaseUrl={}, status_http={}, ok_no_body={}",
                                    apiBaseUrl(), response.statusCode(), hasOkBody);
                            logger.info("[ZenveVio Capes] Cloud Sync: API online.");
                        } else {
                            logger.warn("[Cloud] VPS respondeu com erro. status_http={}, body={}",
                                    response.statusCode(),
                                    response.body() == null ? "(vazio)"
                                            : response.body().substring(0, Math.min(200, response.body().length())));
                        }
                    }
                });
    }

    public boolean    apiConnected()          { return apiConnected; }
    /** Status geral de sincronização considerando suspensão/pendência do upload. */
    public SyncStatus syncStatus() {
        if (!config.cloudSyncEnabled() || !config.hasCloudConfigured()) return SyncStatus.OFFLINE;
        if (cloudSuspendedForSession) return SyncStatus.SUSPENDED;
        if (uploadQueued || uploadInFlight.get() || downloadInFlight.get()) return SyncStatus.PENDING;
        if (uploadSyncStatus == SyncStatus.ERROR || downloadSyncStatus == SyncStatus.ERROR) return SyncStatus.ERROR;
        if (apiConnected || uploadSyncStatus == SyncStatus.OK || downloadSyncStatus == SyncStatus.OK) return SyncStatus.OK;
        return SyncStatus.OFFLINE;
    }
    public SyncStatus uploadStatus()            { return cloudSuspendedForSession ? SyncStatus.SUSPENDED : uploadSyncStatus; }
    public SyncStatus downloadStatus()          { return downloadSyncStatus; }
    public int detectedCapePlayers()  { return detectedCapePlayers; }
    public int loadedFromCache()      { return loadedFromCache; }
    /**
     * -1 means no sync has succeeded yet; otherwise whole seconds since the last success, clamped
     * to at least 0.
     */
    public long secondsSinceLastSync() {
        return lastSyncAtMillis <= 0L ? -1L : Math.max(0L, (System.currentTimeMillis() - lastSyncAtMillis) / 1000L);
    }
    /** Latência em ms da última resposta da VPS; -1 se nenhuma requisição foi feita. */
    public long lastApiResponseMillis() { return lastApiResponseMillis; }

    /** Names from the tab list and nearby players, for the copy-by-nickname suggestions. */
    public List<String> knownUsernames() {
        return knownUsernames;
    }

    /**
     * Called every frame by the config screen. The names are rebuilt at most once every
     * NEARBY_SCAN_INTERVAL_MILLIS (2 s), the same cadence as the nearby scan in tick.
     */
    public void refreshKnownUsernamesIfNeeded() {
        long now = System.currentTimeMillis();
        if (now < nextKnownUsernamesRefreshAtMillis) {
            return;
        }
        nextKnownUsernamesRefreshAtMillis = now + NEARBY_SCAN_INTERVAL_MILLIS;
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null) {
            knownUsernames = List.of();
            return;
        }
        // Unlike collectPlayers, the tab list is read in full and nothing is filtered by cape
        // state, since any player can be a copy target. Invalid names and the local player's own
        // name are left out.
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        names.addAll(collectNearbyPlayers(client).values());
        if (client.getConnection() != null) {
            for (PlayerInfo entry : client.getConnection().getOnlinePlayers()) {
                names.add(profileName(entry.getProfile()));
            }
        }
        names.removeIf(name -> sanitizeUsername(name).isEmpty());
        names.remove(profileName(client.player.getGameProfile()));
        knownUsernames = List.copyOf(names);
    }

    /**
     * Returns fixed help text with the config keys and API routes; the normalisation of the base
     * URL it mentions is done by apiBaseUrl.
     */
    public String instructions() {
        return """
                ZenveVio Capes Cloud Sync
                Configure adaptivecapes.properties:
                  cloudSyncEnabled=true
                  cloudUploadEnabled=true
                  cloudDownloadEnabled=true
                  cloudBaseUrl=http://203.0.113.10:8787
                    (pode usar IP raiz OU a URL completa com /api/v1 - o mod normaliza automaticamente)
                  cloudPollIntervalSeconds=30
                  cloudRequestTimeoutSeconds=15
                  cloudMaxCapeSizeBytes=25165824
                  cloudCacheDays=30
                  cloudRetryAttempts=3
                  cloudCompressionEnabled=true

                Rotas da API (sempre sob /api/v1):
                  GET  /api/v1/health
                  POST /api/v1/capes/{uuid}
                  GET  /api/v1/capes/{uuid}
                  GET  /api/v1/capes/{uuid}/original
                  GET  /api/v1/capes/by-name/{username}
                  POST /api/v1/capes/bulk  { uuids: [...] }
                  POST /api/v1/ai/generate-cape
                """;
    }

    /**
     * Wraps a fetched original into a preview with empty render bytes and hash, zero frames and
     * fps, the current time as updatedAt, and animated true only for the gif format.
     */
    private CompletableFuture<CopyCapePreview> fetchOriginalCopyPreview(ResolvedProfile profile) {
        return fetchOriginalPayload(profile).thenApply(payload -> {
            logger.info("[ZenveVio Capes] COPY ORIGINAL preview ok: nick={}, uuid={}, bytes={}, fileName={}, format={}.",
                    profile.name(), profile.uuid(), payload.bytes().length, payload.fileName(), payload.format());
            return new CopyCapePreview(
                    profile.uuid(),
                    profile.name(),
                    "",
                    new byte[0],
                    payload.bytes(),
                    payload.fileName(),
                    "gif".equals(payload.format()),
                    0,
                    0,
                    System.currentTimeMillis());
        });
    }

    /**
     * A 404 becomes OriginalNotFoundException so callers can switch to the render fallback; other
     * non-2xx codes and unusable bodies become CopyCapeException with a translated message. The
     * size limit is maxImportFileBytes, not the cloud cape size limit.
     */
    private CompletableFuture<OriginalCapePayload> fetchOriginalPayload(ResolvedProfile profile) {
        HttpRequest request;
        try {
            request = HttpRequest.newBuilder(originalCapeUri(profile.uuid()))
                    .timeout(requestTimeout())
                    .header("User-Agent", USER_AGENT)
                    .header("Accept", "application/json")
                    .GET()
                    .build();
        } catch (IllegalArgumentException exception) {
            return CompletableFuture.failedFuture(new CopyCapeException(tr("message.adaptivecapes.original_url_invalid")));
        }
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
                .thenApply(response -> {
                    if (response.statusCode() == 404) {
                        throw new OriginalNotFoundException();
                    }
                    if (response.statusCode() < 200 || response.statusCode() >= 300) {
                        throw new CopyCapeException(tr("message.adaptivecapes.original_download_http", response.statusCode()));
                    }
                    logger.info("[ZenveVio Capes] COPY ORIGINAL 200: nick={}, uuid={}, bodyBytes={}.",
                            profile.name(), profile.uuid(), response.body() == null ? 0 : response.body().length);
                    OriginalCapePayload payload = parseOriginalCapePayload(response, config.maxImportFileBytes());
                    if (!payload.hasBytes()) {
                        throw new CopyCapeException(tr("message.adaptivecapes.original_process_error"));
                    }
                    logger.info("[ZenveVio Capes] COPY ORIGINAL bytes={} format={} fileName={}.",
                            payload.bytes().length, payload.format(), payload.fileName());
                    return payload;
                });
    }

    /**
     * The import result message is returned to the user as is; the check only decides whether to
     * log a failure or success.
     */
    private String applyOriginalCopy(ResolvedProfile profile, OriginalCapePayload payload, Minecraft client) {
        logger.info("[ZenveVio Capes] COPY ORIGINAL import start: nick={}, uuid={}, bytes={}, fileName={}, format={}.",
                profile.name(), profile.uuid(), payload.bytes().length, payload.fileName(), payload.format());
        String message = capeTextureManager.importCloudOriginalAsLocal(profile.name(), payload.bytes(), payload.fileName(), client);
        if (isInvalidOriginalImportMessage(message)) {
            logger.warn("[ZenveVio Capes] COPY ORIGINAL import fail: nick={}, uuid={}, bytes={}, fileName={}, format={}, message={}.",
                    profile.name(), profile.uuid(), payload.bytes().length, payload.fileName(), payload.format(), message);
        } else {
            logger.info("[ZenveVio Capes] COPY ORIGINAL import ok: nick={}, uuid={}, format={}.",
                    profile.name(), profile.uuid(), payload.format());
        }
        return message;
    }

    /**
     * Fetches the rendered cape JSON and checks it before use: size, matching UUID, visible, a
     * SHA-256 shaped hash, and the decoded bytes hashing to that value.
     */
    private CompletableFuture<RenderFallbackCape> fetchRenderFallback(ResolvedProfile profile) {
        HttpRequest request;
        try {
            request = HttpRequest.newBuilder(capeUri(profile.uuid()))
                    .timeout(requestTimeout())
                    .header("User-Agent", USER_AGENT)
                    .header("Accept", "application/json")
                    .GET()
                    .build();
        } catch (IllegalArgumentException exception) {
            return CompletableFuture.failedFuture(new CopyCapeException(tr("message.adaptivecapes.render_url_invalid")));
        }
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
                .thenApply(response -> {
                    if (response.statusCode() == 404) {
                        throw new CopyCapeException(tr("message.adaptivecapes.player_has_no_public_cape"));
                    }
                    if (response.statusCode() < 200 || response.statusCode() >= 300) {
                        throw new CopyCapeException(tr("message.adaptivecapes.render_download_http", response.statusCode()));
                    }
                    byte[] body = response.body();
                    // 16 KiB on top of the cape limit leaves room for the JSON fields and base64
                    // around the image; example: a 1048576 byte limit allows 1064960 response
                    // bytes.
                    int maxResponseBytes = config.cloudMaxCapeSizeBytes() + 16 * 1024;
                    if (body == null || body.length > maxResponseBytes) {
                        throw new CopyCapeException(tr("message.adaptivecapes.render_too_large"));
                    }
                    try {
                        CapeCloudDto cape = AdaptiveCapesGson.INSTANCE.fromJson(
                                new String(body, StandardCharsets.UTF_8),
                                CapeCloudDto.class);
                        // A cape for another UUID or a hidden cape is rejected, so copying cannot
                        // pick up someone else's data or a cape its owner has hidden.
                        if (cape == null || !profile.uuid().equals(validUuid(cape.uuid())) || !cape.visible()
                                || !CapeTextureManager.isSha256Hash(cape.hash())) {
                            throw new CopyCapeException(tr("message.adaptivecapes.render_invalid"));
                        }
                        byte[] renderBytes = CapeTextureManager.decodeCloudPayload(cape.capePngBase64(), config.cloudMaxCapeSizeBytes());
                        // The hash is compared case-insensitively because the declared hash may be
                        // upper or lower case hex.
                        if (!CapeTextureManager.sha256Hex(renderBytes).equalsIgnoreCase(cape.hash())) {
                            throw new CopyCapeException(tr("message.adaptivecapes.render_hash_mismatch"));
                        }
                        logger.info("[ZenveVio Capes] COPY FALLBACK RENDER carregado: nick={}, uuid={}, bytes={}, hash={}.",
                                profile.name(), profile.uuid(), renderBytes.length, cape.hash());
                        return new RenderFallbackCape(
                                cape.hash(),
                                cape.visible(),
                                cape.capePngBase64(),
                                renderBytes,
                                cape.animated(),
                                cape.frameCount(),
                                cape.fps(),
                                cape.updatedAt());
                    } catch (IOException | IllegalArgumentException | JsonParseException exception) {
                        throw new CopyCapeException(tr("message.adaptivecapes.render_process_error", concise(exception)));
                    }
                });
    }

    /**
     * A fallback preview has render bytes and no original, which applyCopyCapePreview uses to
     * choose the render import path.
     */
    private CopyCapePreview renderFallbackPreview(ResolvedProfile profile, RenderFallbackCape render) {
        return new CopyCapePreview(
                profile.uuid(),
                profile.name(),
                render.hash(),
                render.renderBytes(),
                new byte[0],
                "",
                render.animated(),
                render.frameCount(),
                render.fps(),
                render.updatedAt());
    }

    /**
     * The base64 string from the response is passed to the import rather than the decoded bytes.
     */
    private String applyRenderFallback(ResolvedProfile profile, RenderFallbackCape render, Minecraft client) {
        logger.info("[ZenveVio Capes] COPY FALLBACK RENDER apply: nick={}, uuid={}, bytes={}, hash={}.",
                profile.name(), profile.uuid(), render.renderBytes().length, render.hash());
        return capeTextureManager.importCloudCapeAsLocal(
                profile.name(),
                render.hash(),
                render.visible(),
                render.capePngBase64(),
                client);
    }

    /**
     * Applies a bulk response to the requested players. Any parse or decode error aborts the whole
     * batch into the catch, which marks an error and shows cached capes for everyone requested.
     */
    private void handleBulkResponse(Map<UUID, String> requestedPlayers, HttpResponse<byte[]> response, Minecraft client) {
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            apiConnected = false;
            downloadSyncStatus = SyncStatus.ERROR;
            loadCachedFallback(requestedPlayers, client);
            return;
        }

        byte[] body = response.body();
        // The limit scales with the number of players but is capped at 8 MiB, and never falls
        // below the single-cape limit. Example with a 1 MiB cape limit: 1 player allows 1064960
        // bytes, 10 players allow min(8388608, 10502144) = 8388608.
        int maxResponseBytes = Math.max(config.cloudMaxCapeSizeBytes() + 16 * 1024,
                Math.min(8 * 1024 * 1024, requestedPlayers.size() * config.cloudMaxCapeSizeBytes() + 16 * 1024));
        if (body == null || body.length > maxResponseBytes) {
            apiConnected = false;
            downloadSyncStatus = SyncStatus.ERROR;
            logger.warn("[ZenveVio Capes] Cloud API retornou resposta maior que o limite.");
            loadCachedFallback(requestedPlayers, client);
            return;
        }

        try {
            CapeCloudBulkResponse bulkResponse = AdaptiveCapesGson.INSTANCE.fromJson(
                    new String(body, StandardCharsets.UTF_8),
                    CapeCloudBulkResponse.class);
            int detected = 0;
            int cacheHits = 0;
            Set<UUID> returnedUuids = new HashSet<>();
            for (CapeCloudDto cape : bulkResponse == null ? List.<CapeCloudDto>of() : bulkResponse.capes()) {
                // Entries with a malformed UUID or one not asked for are skipped; validUuid
                // returning null also fails containsKey.
                if (cape == null || !requestedPlayers.containsKey(validUuid(cape.uuid()))) {
                    continue;
                }
                UUID uuid = cape.parsedUuid();
                returnedUuids.add(uuid);
                CapeHandleResult result = handleCapeDto(uuid, cape, client);
                if (result.detected()) {
                    detected++;
                }
                if (result.cacheHit()) {
                    cacheHits++;
                }
            }
            // Requested players absent from the response are marked as having no cape, which keeps
            // collectPlayers from asking for them again.
            for (UUID requestedUuid : requestedPlayers.keySet()) {
                if (!returnedUuids.contains(requestedUuid)) {
                    capeTextureManager.markKnownNoCape(requestedUuid);
                }
            }

            apiConnected = true;
            detectedCapePlayers = detected;
            // detectedCapePlayers reflects only this poll, while loadedFromCache keeps a running
            // total.
            loadedFromCache += cacheHits;
            downloadSyncStatus = SyncStatus.OK;
            lastSyncAtMillis = System.currentTimeMillis();
            logger.debug("[ZenveVio Capes] Cloud Sync concluido: {} capa(s), {} cache hit(s).", detected, cacheHits);
        } catch (IllegalArgumentException | JsonParseException | IOException exception) {
            apiConnected = false;
            downloadSyncStatus = SyncStatus.ERROR;
            loadCachedFallback(requestedPlayers, client);
            logger.warn("[ZenveVio Capes] [DOWNLOAD] Cloud API retornou resposta invalida. url={}", apiBaseUrl(), exception);
        }
    }

    /**
     * A response for a different UUID is dropped without changing any status; oversized or
     * unparseable bodies fall back to the newest cached cape.
     */
    private void handleCapeResponse(UUID expectedUuid, byte[] body, Minecraft client) {
        int maxResponseBytes = config.cloudMaxCapeSizeBytes() + 16 * 1024;
        if (body == null || body.length > maxResponseBytes) {
            apiConnected = false;
            downloadSyncStatus = SyncStatus.ERROR;
            capeTextureManager.loadLatestCloudCachedCape(expectedUuid, client);
            return;
        }
        try {
            CapeCloudDto cape = AdaptiveCapesGson.INSTANCE.fromJson(
                    new String(body, StandardCharsets.UTF_8),
                    CapeCloudDto.class);
            if (cape == null || !expectedUuid.equals(validUuid(cape.uuid()))) {
                return;
            }
            handleCapeDto(expectedUuid, cape, client);
            apiConnected = true;
            downloadSyncStatus = SyncStatus.OK;
            lastSyncAtMillis = System.currentTimeMillis();
        } catch (IllegalArgumentException | JsonParseException | IOException exception) {
            apiConnected = false;
            downloadSyncStatus = SyncStatus.ERROR;
            capeTextureManager.loadLatestCloudCachedCape(expectedUuid, client);
        }
    }

    /**
     * Decides how to show one cape entry. Hidden capes register with empty bytes and do not count
     * as detected; an invalid hash is ignored; a matching loaded texture or disk cache is reused,
     * and only otherwise is the base64 decoded. An IOException from decoding propagates to the
     * caller's catch.
     */
    private CapeHandleResult handleCapeDto(UUID uuid, CapeCloudDto cape, Minecraft client) throws IOException {
        if (!cape.visible()) {
            capeTextureManager.registerCloudCape(uuid, cape.username(), cape.hash(), cape.updatedAt(), false, new byte[0], client);
            return new CapeHandleResult(false, false);
        }
        if (!CapeTextureManager.isSha256Hash(cape.hash())) {
            return new CapeHandleResult(false, false);
        }

        // The texture is current only when the hash matches and a texture is loaded; for animated
        // capes the original is still fetched if the animated texture for this hash is missing.
        if (cape.hash().equals(capeTextureManager.remoteHash(uuid)) && capeTextureManager.hasRemoteTexture(uuid)) {
            if (cape.animated() && !capeTextureManager.hasRemoteAnimatedTexture(uuid, cape.hash())) {
                requestOriginalCape(uuid, cape, client);
            }
            logger.debug("[ZenveVio Capes] Cloud Sync cache de textura: {}.", uuid);
            return new CapeHandleResult(true, false);
        }

        // Disk cache counts as a cache hit only when loading actually succeeded; otherwise the
        // code falls through to decoding the payload.
        if (capeTextureManager.hasCachedCape(uuid, cape.hash())
                && capeTextureManager.loadCloudCachedCape(uuid, cape.hash(), client)) {
            if (cape.animated()) {
                requestOriginalCape(uuid, cape, client);
            }
            logger.debug("[ZenveVio Capes] Cloud Sync cache em disco: {}.", uuid);
            return new CapeHandleResult(true, true);
        }

        byte[] pngBytes = CapeTextureManager.decodeCloudPayload(cape.capePngBase64(), config.cloudMaxCapeSizeBytes());
        capeTextureManager.registerCloudCape(uuid, cape.username(), cape.hash(), cape.updatedAt(), true, pngBytes, client);
        if (cape.animated()) {
            requestOriginalCape(uuid, cape, client);
        }
        logger.debug("[ZenveVio Capes] Cloud Sync capa baixada: {}.", uuid);
        return new CapeHandleResult(true, false);
    }

    /**
     * Downloads the original image for an animated cape in the background and registers it with
     * the texture manager. Requests are limited by the per-UUID cooldown and the single in-flight
     * slot; a skipped request is retried only when a later poll calls this again.
     */
    private void requestOriginalCape(UUID uuid, CapeCloudDto cape, Minecraft client) {
        long now = System.currentTimeMillis();
        long lastAttempt = originalDownloadAttemptAtMillis.getOrDefault(uuid, 0L);
        if (now - lastAttempt < ORIGINAL_DOWNLOAD_RETRY_COOLDOWN_MILLIS) {
            return;
        }
        // A request turned away here does not record an attempt time, so the next poll can try
        // again without waiting for the cooldown.
        if (originalDownloadInFlight.size() >= MAX_ORIGINAL_DOWNLOADS_IN_FLIGHT) {
            logger.debug("[ZenveVio Capes] Download de GIF remoto adiado para {}: fila cheia.", uuid);
            return;
        }
        if (uuid == null || cape == null || client == null || !originalDownloadInFlight.add(uuid)) {
            return;
        }
        // The attempt is stamped before sending, so a failed or non-2xx download also waits out
        // the five-minute cooldown.
        originalDownloadAttemptAtMillis.put(uuid, now);

        HttpRequest request;
        try {
            request = HttpRequest.newBuilder(originalCapeUri(uuid))
                    .timeout(requestTimeout())
                    .header("User-Agent", USER_AGENT)
                    .header("Accept", "image/gif,image/png,image/jpeg,image/webp,application/octet-stream")
                    .GET()
                    .build();
        } catch (IllegalArgumentException exception) {
            originalDownloadInFlight.remove(uuid);
            return;
        }

        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
                .thenAccept(response -> {
                    // Non-2xx responses and payloads that fail parsing are dropped silently; only
                    // exceptions are logged.
                    if (response.statusCode() >= 200 && response.statusCode() < 300) {
                        OriginalCapePayload payload = parseOriginalCapePayload(response, config.maxImportFileBytes());
                        if (payload.hasBytes()) {
                            capeTextureManager.registerCloudOriginalCape(
                                    uuid, cape.username(), cape.hash(), cape.updatedAt(),
                                    payload.bytes(), payload.fileName(), client);
                        }
                    }
                })
                .exceptionally(throwable -> {
                    logger.debug("[ZenveVio Capes] Original remoto indisponivel para {}: {}.", uuid, concise(throwable));
                    return null;
                })
                .whenComplete((ignored, throwable) -> originalDownloadInFlight.remove(uuid));
    }


    /**
     * Prefers the original bytes, with the format taken from the stored file name's extension;
     * otherwise re-encodes the render bytes to base64 and imports them as a visible cape. A
     * preview with neither gives an error message.
     */
    public String applyCopyCapePreview(CopyCapePreview preview, Minecraft client) {
        if (preview == null) {
            return tr("message.adaptivecapes.preview_required");
        }
        if (client == null || client.player == null) {
            return tr("message.adaptivecapes.join_to_copy");
        }

        if (preview.originalBytes().length > 0) {
            return applyOriginalCopy(
                    new ResolvedProfile(preview.uuid(), preview.username()),
                    new OriginalCapePayload(preview.originalBytes(), preview.originalFileName(), sanitizeOriginalFormat(preview.originalFileName())),
                    client);
        }

        if (preview.renderBytes().length == 0) {
            logger.warn("[ZenveVio Capes] Previa sem original e sem render: nick={}, uuid={}.", preview.username(), preview.uuid());
            return tr("message.adaptivecapes.public_cape_process_error");
        }
        logger.info("[ZenveVio Capes] COPY FALLBACK RENDER apply preview: nick={}, uuid={}, bytes={}.",
                preview.username(), preview.uuid(), preview.renderBytes().length);
        return capeTextureManager.importCloudCapeAsLocal(
                preview.username(),
                preview.hash(),
                true,
                Base64.getEncoder().encodeToString(preview.renderBytes()),
                client);
    }

    /**
     * Only players without a loaded remote texture are tried, so a texture already shown is not
     * replaced by a cached one.
     */
    private void loadCachedFallback(Map<UUID, String> players, Minecraft client) {
        int cacheHits = 0;
        for (UUID uuid : players.keySet()) {
            if (!capeTextureManager.hasRemoteTexture(uuid)
                    && capeTextureManager.loadLatestCloudCachedCape(uuid, client)) {
                cacheHits++;
            }
        }
        loadedFromCache += cacheHits;
    }

    private Map<UUID, String> collectPlayers(Minecraft client, boolean includeTabList) {
        Map<UUID, String> players = collectNearbyPlayers(client);
        // Players whose texture is already loaded or who are known to have no cape are left out, so
        // each poll asks only for unknown players.
        Predicate<UUID> known = uuid -> capeTextureManager.hasRemoteTexture(uuid) || capeTextureManager.isKnownNoCape(uuid);
        // removeIf on keySet removes the entries from the backing map itself.
        players.keySet().removeIf(known);

        // Tab-list players are added after nearby ones with putIfAbsent, so nearby players keep
        // their place and name in the request order.
        if (includeTabList && client.getConnection() != null) {
            for (PlayerInfo entry : client.getConnection().getOnlinePlayers()) {
                UUID uuid = profileId(entry.getProfile());
                if (uuid != null && !known.test(uuid)) {
                    players.putIfAbsent(uuid, profileName(entry.getProfile()));
                }
                // Collection stops at MAX_BULK_UUIDS (40) unknown players, because one bulk request
                // carries at most 40 UUIDs (see the limit in pollNow).
                if (players.size() >= MAX_BULK_UUIDS) {
                    break;
                }
            }
        }
        return players;
    }

    private Map<UUID, String> collectNearbyPlayers(Minecraft client) {
        Map<UUID, String> players = new LinkedHashMap<>();
        if (client.level != null) {
            // Insertion order follows the level's player list, which decides which players make
            // the 40-UUID cut in pollNow.
            for (AbstractClientPlayer player : client.level.players()) {
                if (player != null && player.getUUID() != null) {
                    players.put(player.getUUID(), profileName(player.getGameProfile()));
                }
                if (players.size() >= MAX_BULK_UUIDS) {
                    break;
                }
            }
        }
        return players;
    }

    /**
     * Records one failed upload and schedules the retry. Example with cloudRetryAttempts=3: delays
     * 2, 4, 8 s end cycle 1, 16, 32, 60 s end cycle 2, and three more 60 s failures end cycle 3,
     * which suspends uploads after the ninth failure.
     */
    private void markUploadFailure(String status, Throwable throwable) {
        apiConnected = false;
        uploadSyncStatus = SyncStatus.ERROR;
        uploadAttempt++;
        // A config value of 0 or less still gives cycles of one failure each.
        int attemptsPerCycle = Math.max(1, config.cloudRetryAttempts());
        long retryDelay = uploadBackoffMillis;
        nextUploadRetryAtMillis = System.currentTimeMillis() + retryDelay;
        // The delay used now is the old value; the doubled value applies to the next failure,
        // capped at 60000 ms.
        uploadBackoffMillis = Math.min(uploadBackoffMillis * 2L, 60_000L);
        if (uploadAttempt >= attemptsPerCycle) {
            uploadAttempt = 0;
            totalFailureCycles++;
            if (totalFailureCycles >= MAX_FAILURE_CYCLES) {
                cloudSuspendedForSession = true;
                uploadSyncStatus = SyncStatus.SUSPENDED;
                // Long.MAX_VALUE keeps the retry gate in uploadNow closed for good; the early
                // return also skips the per-failure warning.
                nextUploadRetryAtMillis = Long.MAX_VALUE;
                logger.warn("[AdaptiveCapes] Cloud Sync suspenso apos {} ciclos de falha.", MAX_FAILURE_CYCLES);
                return;
            }
        }
        if (throwable == null) {
            logger.warn("[ZenveVio Capes] [UPLOAD FALHOU] status={}, retry_em={}ms, url={}", status, retryDelay, apiBaseUrl());
        } else {
            logger.warn("[ZenveVio Capes] [UPLOAD FALHOU] status={}, retry_em={}ms, url={}", status, retryDelay, apiBaseUrl(), throwable);
        }
    }

    /**
     * A missing file leaves the defaults; values that are not a valid UUID or SHA-256 hash are
     * reset to empty so they can never match a real payload.
     */
    private void loadUploadState() {
        if (Files.notExists(uploadStateFile)) {
            return;
        }

        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(uploadStateFile, StandardCharsets.UTF_8)) {
            properties.load(reader);
            lastUploadedUuid = parseUuid(properties.getProperty("uuid", "").trim());
            lastUploadedHash = properties.getProperty("hash", "").trim();
            if (!CapeTextureManager.isSha256Hash(lastUploadedHash)) {
                lastUploadedHash = "";
            }
            lastUploadedOriginalHash = properties.getProperty("originalHash", "").trim();
            if (!CapeTextureManager.isSha256Hash(lastUploadedOriginalHash)) {
                lastUploadedOriginalHash = "";
            }
            // A missing visible key keeps the current default of true.
            lastUploadedVisible = Boolean.parseBoolean(properties.getProperty("visible", Boolean.toString(lastUploadedVisible)));
        } catch (IOException | IllegalArgumentException exception) {
            // estado local de upload é opcional — ignora se ilegível
            logger.debug("[ZenveVio Capes] Estado local de upload Cloud ignorado.", exception);
            // On a read error the identity is cleared, so the next upload is sent rather than
            // skipped.
            lastUploadedUuid = null;
            lastUploadedHash = "";
            lastUploadedOriginalHash = "";
        }
    }

    /**
     * Skipped unless there is a UUID and a valid hash, so the file never holds a half identity;
     * write errors are only logged.
     */
    private void saveUploadState() {
        if (lastUploadedUuid == null || !CapeTextureManager.isSha256Hash(lastUploadedHash)) {
            return;
        }

        try {
            Files.createDirectories(uploadStateFile.getParent());
            Properties properties = new Properties();
            properties.setProperty("uuid", lastUploadedUuid.toString());
            properties.setProperty("hash", lastUploadedHash);
            properties.setProperty("originalHash", lastUploadedOriginalHash == null ? "" : lastUploadedOriginalHash);
            properties.setProperty("visible", Boolean.toString(lastUploadedVisible));
            try (Writer writer = Files.newBufferedWriter(uploadStateFile, StandardCharsets.UTF_8)) {
                properties.store(writer, "Estado do ultimo upload Cloud Sync do ZenveVio Capes");
            }
        } catch (IOException exception) {
            logger.debug("[ZenveVio Capes] Nao foi possivel salvar estado local de upload Cloud.", exception);
        }
    }

    /**
     * Returns null for blank or malformed text instead of throwing.
     */
    private static UUID parseUuid(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(value.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * URI.create throws IllegalArgumentException for a malformed base URL, which is why every
     * request builder in this class catches that exception.
     */
    private URI capeUri(UUID uuid) {
        return URI.create(apiBaseUrl() + "/capes/" + uuid);
    }

    private URI originalCapeUri(UUID uuid) {
        return URI.create(apiBaseUrl() + "/capes/" + uuid + "/original");
    }

    private URI byNameUri(String username) {
        return URI.create(apiBaseUrl() + "/capes/by-name/" + username);
    }

    private URI cloudBaseUri() {
        return URI.create(apiBaseUrl());
    }

    private URI healthUri() {
        return URI.create(apiBaseUrl() + "/health");
    }

    /**
     * Builds one of two forms: legacy GET with the UUIDs comma-joined into the query, e.g.
     * /capes/bulk?uuids=a,b, or POST with a JSON body of the form {"uuids": [...]}.
     */
    private HttpRequest bulkRequest(List<String> uuids, boolean legacyGet) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(apiBaseUrl() + "/capes/bulk" + (legacyGet ? "?uuids=" + String.join(",", uuids) : "")))
                .timeout(requestTimeout())
                .header("User-Agent", USER_AGENT)
                .header("Accept", "application/json");
        if (legacyGet) {
            return builder.GET().build();
        }
        return builder
                .header("Content-Type", "application/json; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(
                        AdaptiveCapesGson.INSTANCE.toJson(Map.of("uuids", uuids)),
                        StandardCharsets.UTF_8))
                .build();
    }

    /**
     * Status codes treated as a server that lacks the POST bulk route: bad request, not found,
     * method not allowed and unsupported media type.
     */
    private static boolean shouldFallbackToLegacyBulk(int statusCode) {
        return statusCode == 400 || statusCode == 404 || statusCode == 405 || statusCode == 415;
    }

    /**
     * At least 2 s: a configured 0 or negative value gives 2 s, 15 gives 15 s.
     */
    private Duration requestTimeout() {
        return Duration.ofSeconds(Math.max(2L, config.cloudRequestTimeoutSeconds()));
    }

    /**
     * Strips every trailing slash, so a base ending in two slashes loses both before paths are
     * appended.
     */
    private String baseUrl() {
        String url = config.cloudBaseUrl().trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /** Garante que a URL da raiz seja normalizada com a rota da API. */
    private String apiBaseUrl() {
        String url = baseUrl();
        if (url.endsWith("/api/v1")) return url;
        if (url.contains("/api/v1/")) {
            int idx = url.indexOf("/api/v1/");
            return url.substring(0, idx + 7);
        }
        return url + "/api/v1";
    }

    /**
     * Tries the cloud server's by-name route first and falls back to the public profile lookup
     * when that URL cannot be built, the request fails, the status is not 2xx, or the body cannot
     * be parsed.
     */
    private CompletableFuture<ResolvedProfile> resolveProfileByName(String safeUsername) {
        HttpRequest relayRequest;
        try {
            relayRequest = HttpRequest.newBuilder(byNameUri(safeUsername))
                    .timeout(requestTimeout())
                    .header("User-Agent", USER_AGENT)
                    .header("Accept", "application/json")
                    .GET()
                    .build();
        } catch (IllegalArgumentException exception) {
            return resolveMojangProfileByName(safeUsername);
        }

        return httpClient.sendAsync(relayRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .handle((response, throwable) -> {
                    // Returning null here instead of throwing is what routes every relay failure
                    // into the fallback lookup below.
                    if (throwable != null || response == null || response.statusCode() < 200 || response.statusCode() >= 300) {
                        return null;
                    }
                    return parseRelayResolvedProfile(response.body());
                })
                .thenCompose(profile -> profile != null
                        ? CompletableFuture.completedFuture(profile)
                        : resolveMojangProfileByName(safeUsername));
    }

    /**
     * The lookup URL comes from the config with the nickname appended. 204, 404, other non-2xx
     * codes and unparseable bodies all give the same resolve-error message.
     */
    private CompletableFuture<ResolvedProfile> resolveMojangProfileByName(String safeUsername) {
        HttpRequest profileRequest;
        try {
            profileRequest = HttpRequest.newBuilder(URI.create(config.mojangProfileLookupUrl() + safeUsername))
                    .timeout(requestTimeout())
                    .header("User-Agent", USER_AGENT)
                    .header("Accept", "application/json")
                    .GET()
                    .build();
        } catch (IllegalArgumentException exception) {
            return CompletableFuture.failedFuture(new CopyCapeException(tr("message.adaptivecapes.nickname_invalid")));
        }

        return httpClient.sendAsync(profileRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApply(profileResponse -> {
                    if (profileResponse.statusCode() == 204 || profileResponse.statusCode() == 404) {
                        throw new CopyCapeException(tr("message.adaptivecapes.nickname_resolve_error"));
                    }
                    if (profileResponse.statusCode() < 200 || profileResponse.statusCode() >= 300) {
                        throw new CopyCapeException(tr("message.adaptivecapes.nickname_resolve_error"));
                    }
                    ResolvedProfile profile = parseResolvedProfile(profileResponse.body());
                    if (profile == null) {
                        throw new CopyCapeException(tr("message.adaptivecapes.nickname_resolve_error"));
                    }
                    return profile;
                });
    }

    /**
     * Expects a dashed UUID under "uuid" and a name under "username"; a name failing the pattern
     * or a bad UUID gives null, and so the fallback lookup.
     */
    private ResolvedProfile parseRelayResolvedProfile(String body) {
        try {
            JsonObject json = AdaptiveCapesGson.INSTANCE.fromJson(body, JsonObject.class);
            if (json == null || !json.has("uuid") || !json.has("username")) {
                return null;
            }
            UUID uuid = validUuid(json.get("uuid").getAsString());
            String name = sanitizeUsername(json.get("username").getAsString());
            return uuid == null || name.isBlank() ? null : new ResolvedProfile(uuid, name);
        } catch (IllegalStateException | JsonParseException ignored) {
            return null;
        }
    }

    /**
     * Expects the compact "id" and "name" fields of the public profile API; any missing or invalid
     * field gives null.
     */
    private ResolvedProfile parseResolvedProfile(String body) {
        try {
            JsonObject json = AdaptiveCapesGson.INSTANCE.fromJson(body, JsonObject.class);
            if (json == null || !json.has("id") || !json.has("name")) {
                return null;
            }
            UUID uuid = parseMojangUuid(json.get("id").getAsString());
            String name = sanitizeUsername(json.get("name").getAsString());
            return uuid == null || name.isBlank() ? null : new ResolvedProfile(uuid, name);
        } catch (IllegalStateException | JsonParseException ignored) {
            return null;
        }
    }

    /**
     * Dashes are removed first, so both compact and dashed input work; example:
     * 0123456789abcdef0123456789abcdef becomes 01234567-89ab-cdef-0123-456789abcdef.
     */
    private static UUID parseMojangUuid(String compactUuid) {
        String value = compactUuid == null ? "" : compactUuid.replace("-", "").trim();
        if (!COMPACT_UUID_PATTERN.matcher(value).matches()) {
            return null;
        }
        return UUID.fromString(value.substring(0, 8)
                + "-" + value.substring(8, 12)
                + "-" + value.substring(12, 16)
                + "-" + value.substring(16, 20)
                + "-" + value.substring(20));
    }

    private static String sanitizeUsername(String username) {
        String value = username == null ? "" : username.trim();
        return USERNAME_PATTERN.matcher(value).matches() ? value : "";
    }

    /**
     * A non-blank custom header gives the file name as is; otherwise the name is built from
     * Content-Type, e.g. image/jpeg gives original.jpg and an unknown type gives original.png.
     */
    private String originalFileName(HttpResponse<byte[]> response) {
        String headerName = response.headers().firstValue("X-AdaptiveCaps-Original-File-Name").orElse("");
        if (!headerName.isBlank()) {
            return headerName;
        }
        String contentType = response.headers().firstValue("Content-Type").orElse("").toLowerCase();
        if (contentType.contains("gif")) {
            return "original.gif";
        }
        if (contentType.contains("jpeg") || contentType.contains("jpg")) {
            return "original.jpg";
        }
        if (contentType.contains("webp")) {
            return "original.webp";
        }
        return "original.png";
    }

    /**
     * Accepts either raw image bytes or a JSON envelope with base64 data. Every rejection returns
     * the empty payload instead of throwing, so callers only check hasBytes.
     */
    private OriginalCapePayload parseOriginalCapePayload(HttpResponse<byte[]> response, int maxBytes) {
        if (response == null || response.body() == null || response.body().length == 0) {
            logger.warn("[ZenveVio Capes] Parser de original: resposta vazia.");
            return OriginalCapePayload.empty();
        }
        byte[] body = response.body();
        String contentType = response.headers().firstValue("Content-Type").orElse("").toLowerCase();
        // A body is treated as JSON if the header says so or its first non-whitespace byte is '{',
        // which covers servers that send JSON without the right Content-Type.
        boolean isJson = contentType.contains("application/json") || startsWithJsonObject(body);
        logger.info("[ZenveVio Capes] Parser de original: status={}, contentType={}, bodyBytes={}, json={}, maxBytes={}.",
                response.statusCode(), contentType, body.length, isJson, maxBytes);
        if (!isJson) {
            String fileName = originalFileName(response);
            if (body.length > maxBytes) {
                logger.warn("[ZenveVio Capes] Parser de original binario rejeitado: bytes={} > maxBytes={}.", body.length, maxBytes);
                return OriginalCapePayload.empty();
            }
            logger.info("[ZenveVio Capes] Parser de original binario OK: bytes={}, fileName={}, formato={}.",
                    body.length, fileName, sanitizeOriginalFormat(fileName));
            return new OriginalCapePayload(body, fileName, sanitizeOriginalFormat(fileName));
        }

        // Base64 grows data by about 4/3, so 1.4 times plus 4 KiB covers the encoded image and the
        // other fields; example: maxBytes=1000000 allows 1404096 body bytes.
        int maxJsonBytes = (int) Math.ceil(maxBytes * 1.4D) + 4 * 1024;
        if (body.length > maxJsonBytes) {
            logger.warn("[ZenveVio Capes] Parser de original JSON rejeitado: bodyBytes={} > maxJsonBytes={}.", body.length, maxJsonBytes);
            return OriginalCapePayload.empty();
        }

        try {
            JsonObject json = AdaptiveCapesGson.INSTANCE.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
            if (json == null || !json.has("ok") || !json.get("ok").getAsBoolean() || !json.has("originalImageBase64")) {
                logger.warn("[ZenveVio Capes] Parser de original JSON rejeitado: campos obrigatorios ausentes ou ok=false.");
                return OriginalCapePayload.empty();
            }
            String base64 = json.get("originalImageBase64").getAsString();
            // Whitespace is stripped because the basic Base64 decoder rejects characters outside
            // its alphabet; invalid input throws IllegalArgumentException, which the catch below
            // handles.
            String normalizedBase64 = base64 == null ? "" : base64.replaceAll("\\s+", "");
            if (normalizedBase64.isBlank() || normalizedBase64.length() > Math.ceil(maxBytes * 1.4D) + 16) {
                logger.warn("[ZenveVio Capes] Parser de original JSON rejeitado: base64Length={} maxBase64Length={}.", normalizedBase64.length(), Math.ceil(maxBytes * 1.4D) + 16);
                return OriginalCapePayload.empty();
            }
            byte[] decoded = Base64.getDecoder().decode(normalizedBase64);
            if (decoded.length == 0 || decoded.length > maxBytes) {
                logger.warn("[ZenveVio Capes] Parser de original JSON rejeitado: decodedBytes={} maxBytes={}.", decoded.length, maxBytes);
                return OriginalCapePayload.empty();
            }
            // A declared originalSize above the limit rejects the payload even when the decoded
            // bytes fit.
            if (json.has("originalSize") && json.get("originalSize").getAsLong() > maxBytes) {
                logger.warn("[ZenveVio Capes] Parser de original JSON rejeitado: originalSize={} maxBytes={}.", json.get("originalSize").getAsLong(), maxBytes);
                return OriginalCapePayload.empty();
            }
            // A missing format defaults to png, and the file name is always built from the cleaned
            // format, e.g. "GIF" gives original.gif.
            String originalFormat = json.has("originalFormat") ? json.get("originalFormat").getAsString() : "png";
            String format = sanitizeOriginalFormat(originalFormat);
            logger.info("[ZenveVio Capes] Parser de original JSON OK: originalFormat={}, decodedBytes={}, fileName={}, formato={}, originalSizeCampo={}.",
                    originalFormat, decoded.length, "original." + format, format,
                    json.has("originalSize") ? json.get("originalSize").getAsLong() : decoded.length);
            return new OriginalCapePayload(decoded, "original." + format, format);
        } catch (IllegalArgumentException | IllegalStateException | JsonParseException exception) {
            logger.warn("[ZenveVio Capes] Parser de original falhou: {}.", concise(exception));
            return OriginalCapePayload.empty();
        }
    }

    /**
     * Skips leading whitespace bytes and decides on the first other byte; an empty or
     * all-whitespace body is not JSON.
     */
    private static boolean startsWithJsonObject(byte[] bytes) {
        for (byte value : bytes) {
            if (!Character.isWhitespace((char) value)) {
                return value == '{';
            }
        }
        return false;
    }

    /**
     * Accepts a bare format or a file name and keeps only the part after the last dot. Examples:
     * "cape.JPEG" gives jpg, "webp" gives webp, "file." keeps the whole string and gives png, and
     * null gives png.
     */
    private static String sanitizeOriginalFormat(String value) {
        String format = value == null ? "" : value.trim().toLowerCase();
        int dot = format.lastIndexOf('.');
        if (dot >= 0 && dot < format.length() - 1) {
            format = format.substring(dot + 1);
        }
        return switch (format) {
            case "gif" -> "gif";
            case "jpg", "jpeg" -> "jpg";
            case "webp" -> "webp";
            default -> "png";
        };
    }

    /**
     * With a client the callback runs on the game thread through execute; without one it runs on
     * the current thread.
     */
    private void safeClientCallback(Minecraft client, Consumer<String> callback, String message) {
        if (callback == null) {
            return;
        }
        if (client == null) {
            callback.accept(message);
            return;
        }
        client.execute(() -> callback.accept(message));
    }

    /**
     * Lowercases the import message and checks for the listed spellings; the result only chooses
     * which log line applyOriginalCopy writes.
     */
    private boolean isInvalidOriginalImportMessage(String message) {
        String normalized = message == null ? "" : message.toLowerCase();
        return normalized.contains("invalida") || normalized.contains("inv\u00e1lida") || normalized.contains("inv\u00e3\u00a1lida");
    }

    /**
     * Malformed UUID text gives null, which never equals a requested or expected UUID in the
     * callers.
     */
    private static UUID validUuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Walks to the deepest cause and uses its message, or its simple class name when the message
     * is blank, for short log lines.
     */
    private static String concise(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        String message = current.getMessage();
        return message == null || message.isBlank() ? current.getClass().getSimpleName() : message;
    }

    /**
     * detected feeds detectedCapePlayers and cacheHit feeds loadedFromCache in handleBulkResponse.
     */
    private record CapeHandleResult(boolean detected, boolean cacheHit) {
    }

    /**
     * Unlike concise, tolerates a null argument and never returns null, so instanceof checks on
     * the result are always safe to write.
     */
    private static Throwable rootCause(Throwable throwable) {
        Throwable current = throwable;
        while (current != null && current.getCause() != null) {
            current = current.getCause();
        }
        return current == null ? new RuntimeException("unknown") : current;
    }

    /**
     * Marker for a 404 on the original route; copy and preview catch it to switch to the render
     * fallback, while other failures end the chain.
     */
    private static final class OriginalNotFoundException extends RuntimeException {
    }

    /**
     * Example: a 400 with {"error":"hash_mismatch"} gives the invalid-hash text; a body with no
     * readable error field gives the generic invalid-request text.
     */
    private String uploadFailureStatus(int statusCode, String body) {
        String error = errorCode(body);
        if (statusCode == 400) {
            return switch (error) {
                case "invalid_uuid", "uuid_mismatch" -> "Upload falhou: UUID invalido";
                case "hash_mismatch", "invalid_hash" -> "Upload falhou: hash invalido";
                case "invalid_png", "invalid_png_signature", "invalid_base64", "missing_capePngBase64" ->
                        "Upload falhou: PNG invalido";
                default -> "Upload falhou: requisicao invalida";
            };
        }
        if (statusCode == 404) return "Upload falhou: rota inexistente";
        if (statusCode == 413) return "Upload falhou: capa muito grande";
        if (statusCode == 429) return "Upload falhou: limite de envio";
        return "Upload falhou: HTTP " + statusCode;
    }

    /**
     * Same mapping idea for downloads: only invalid_uuid has its own text under 400, and unmatched
     * codes give the HTTP code.
     */
    private String downloadFailureStatus(int statusCode, byte[] body) {
        String error = body == null ? "" : errorCode(new String(body, StandardCharsets.UTF_8));
        if (statusCode == 400) {
            return switch (error) {
                case "invalid_uuid" -> "Download falhou: UUID invalido";
                default -> "Download falhou: requisicao invalida";
            };
        }
        if (statusCode == 404) return "Download falhou: rota inexistente";
        if (statusCode == 413) return "Download falhou: resposta muito grande";
        if (statusCode == 429) return "Cloud indisponivel: limite de requisicoes";
        return "Cloud indisponivel: HTTP " + statusCode;
    }

    /**
     * True only for a JSON object whose ok field is true; empty, non-object or non-boolean bodies
     * give false.
     */
    private boolean responseOk(String body) {
        try {
            JsonObject json = AdaptiveCapesGson.INSTANCE.fromJson(body, JsonObject.class);
            return json != null && json.has("ok") && json.get("ok").getAsBoolean();
        } catch (IllegalStateException | JsonParseException ignored) {
            return false;
        }
    }

    /**
     * Returns the error field text, or an empty string when the body is missing, not a JSON object
     * or has no error field, so switches fall to their default branch.
     */
    private String errorCode(String body) {
        try {
            JsonObject json = AdaptiveCapesGson.INSTANCE.fromJson(body, JsonObject.class);
            return json == null || !json.has("error") ? "" : json.get("error").getAsString();
        } catch (IllegalStateException | JsonParseException ignored) {
            return "";
        }
    }

    /**
     * Appends a reason only for timeouts and closed connections found at the deepest cause; other
     * errors keep the bare prefix.
     */
    private static String throwableStatus(String prefix, Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        if (current instanceof HttpTimeoutException || current instanceof HttpConnectTimeoutException) {
            return prefix + ": timeout";
        }
        if (current instanceof ClosedChannelException) {
            return prefix + ": conexao encerrada";
        }
        return prefix;
    }

    /**
     * Only CopyCapeException carries a message meant for the user; any other deepest cause, such
     * as a network error, shows the generic unavailable text.
     */
    private static String copyFailureMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        if (current instanceof CopyCapeException) {
            return current.getMessage();
        }
        return tr("message.adaptivecapes.cloud_unavailable_now");
    }

    /**
     * Clamped at 0 and truncated to whole milliseconds.
     */
    private static long elapsedMillis(long startedAtNanos) {
        return Math.max(0L, Duration.ofNanos(System.nanoTime() - startedAtNanos).toMillis());
    }

    /**
     * Holds a fetched cape for the copy screen: the two builders fill either renderBytes with hash
     * and animation data or originalBytes with its file name, never both.
     */
    public record CopyCapePreview(
            UUID uuid,
            String username,
            String hash,
            byte[] renderBytes,
            byte[] originalBytes,
            String originalFileName,
            boolean animated,
            int frameCount,
            int fps,
            long updatedAt
    ) {
        /**
         * The file extension wins over the flag: original.webp gives WEBP even if animated; with
         * no original name, animated gives GIF and otherwise PNG.
         */
        public String typeLabel() {
            String originalName = originalFileName == null ? "" : originalFileName.toLowerCase();
            if (originalName.endsWith(".gif")) return "GIF";
            if (originalName.endsWith(".webp")) return "WEBP";
            if (originalName.endsWith(".jpg") || originalName.endsWith(".jpeg")) return "JPG";
            return animated ? "GIF" : "PNG";
        }
    }

    private record ResolvedProfile(UUID uuid, String name) {
    }

    /**
     * Exactly one path is filled by copyCapeByPlayerName: an original with bytes and a null
     * render, or an empty original with a render.
     */
    private record CopyApplyPlan(ResolvedProfile profile, OriginalCapePayload originalPayload, RenderFallbackCape renderFallback) {
    }

    private record OriginalCapePayload(byte[] bytes, String fileName, String format) {
        /**
         * A zero-length array rather than null, so hasBytes and length reads never see null.
         */
        private static OriginalCapePayload empty() {
            return new OriginalCapePayload(new byte[0], "", "");
        }

        private boolean hasBytes() {
            return bytes != null && bytes.length > 0;
        }
    }

    /**
     * Keeps both the base64 text and the decoded bytes: the text is handed to the import, the
     * bytes go into previews and logs.
     */
    private record RenderFallbackCape(
            String hash,
            boolean visible,
            String capePngBase64,
            byte[] renderBytes,
            boolean animated,
            int frameCount,
            int fps,
            long updatedAt
    ) {
    }

    /**
     * Its message is already translated and is shown to the user as is by copyFailureMessage.
     */
    private static final class CopyCapeException extends RuntimeException {
        private CopyCapeException(String message) {
            super(message);
        }
    }

    /**
     * Resolves the key against the current language at call time, so the returned string does not
     * follow later language changes.
     */
    private static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    // GameProfile pode expor id()/name() ou getId()/getName(), conforme a versão;
    // os accessores são chamados via reflexão para funcionar com ambos.

    private static UUID profileId(GameProfile profile) {
        // Tries id() first and getId() second; a missing method or a non-UUID result gives null,
        // which collectPlayers skips.
        if (profile == null) return null;
        try {
            Object value = profile.getClass().getMethod("id").invoke(profile);
            return value instanceof UUID uuid ? uuid : null;
        } catch (ReflectiveOperationException ignored) {
            try {
                Object value = profile.getClass().getMethod("getId").invoke(profile);
                return value instanceof UUID uuid ? uuid : null;
            } catch (ReflectiveOperationException ignored2) {
                return null;
            }
        }
    }

    /**
     * Tries name() then getName(); any failure or non-String result gives an empty string, which
     * sanitizeUsername later treats as an invalid name.
     */
    private static String profileName(GameProfile profile) {
        if (profile == null) return "";
        try {
            Object value = profile.getClass().getMethod("name").invoke(profile);
            return value instanceof String s ? s : "";
        } catch (ReflectiveOperationException ignored) {
            try {
                Object value = profile.getClass().getMethod("getName").invoke(profile);
                return value instanceof String s ? s : "";
            } catch (ReflectiveOperationException ignored2) {
                return "";
            }
        }
    }
}
