/*
 * Moves a player's cape between this client and an HTTP relay as CapeRelayDto JSON, taking upload
 * payloads from CapeTextureManager and handing downloaded capes back to it. requestCape sends the
 * hash already registered for the player. handleDownloadResponse avoids repeat work by checking
 * the loaded texture, then the disk cache, before it decodes a payload. Uploads and fetches both
 * build their URI through capeUri from the configured base URL.
 */
package com.zenvevio.network;

import com.zenvevio.AdaptiveCapes;
import com.zenvevio.AdaptiveCapesGson;
import com.zenvevio.cape.CapeTextureManager;
import com.zenvevio.config.CapeConfig;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;

/**
 * Client for the plain HTTP relay: POST /capes/{uuid} to upload and GET /capes/{uuid} to fetch.
 * Every request is async, and results are reported through the status fields and the logs; a
 * failed upload marks the local cape to be sent again.
 */
public final class CapeSyncService {
    /**
     * Both limits are short: 2 seconds to connect and 4 seconds for a request to get its response,
     * after which the async call completes with an error.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(2);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(4);
    private static final String USER_AGENT = AdaptiveCapes.userAgent();

    private final Logger logger;
    private final CapeConfig config;
    private final CapeTextureManager capeTextureManager;
    private final HttpClient httpClient;
    /**
     * Volatile because async completion callbacks write these while other threads read them;
     * lastUploadAtMillis stays 0 until the first 2xx upload.
     */
    private volatile String lastUploadStatus = "Nunca enviado";
    private volatile long lastUploadAtMillis;

    public CapeSyncService(
            Logger logger,
            CapeConfig config,
            CapeTextureManager capeTextureManager
    ) {
        this.logger = logger;
        this.config = config;
        this.capeTextureManager = capeTextureManager;
        // Uses HTTP/1.1 only, and Redirect.NORMAL follows redirects except those from HTTPS to
        // HTTP.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .version(HttpClient.Version.HTTP_1_1)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    public boolean configured() {
        return this.config.hasHttpRelayConfigured();
    }

    public String lastUploadStatus() {
        return this.lastUploadStatus;
    }

    public long lastUploadAtMillis() {
        return this.lastUploadAtMillis;
    }

    public String relayInstructions() {
        return """
                ZenveVio Capes HTTP Relay
                Configure adaptivecapes.properties:
                syncEnabled=true
                syncMode=HTTP_RELAY
                syncBaseUrl=<endereco-do-seu-relay>

                Rotas obrigatorias:
                POST /capes/{uuid}
                GET /capes/{uuid}

                JSON:
                {"uuid":"...","hash":"...","visible":true,"compressedPngBase64":"..."}
                """;
    }

    /**
     * Returns without touching the status when the uuid or payload is null or the relay is not
     * configured.
     */
    public void upload(UUID uuid, CapeTextureManager.CapeSyncPayload payload) {
        if (uuid == null || payload == null || !this.configured()) {
            return;
        }

        HttpRequest request;

        try {
            request = HttpRequest.newBuilder(this.capeUri(uuid))
                    .timeout(REQUEST_TIMEOUT)
                    .header("User-Agent", USER_AGENT)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json; charset=utf-8")
                    .POST(HttpRequest.BodyPublishers.ofString(
                            AdaptiveCapesGson.INSTANCE.toJson(new CapeRelayDto(uuid, payload)),
                            StandardCharsets.UTF_8
                    ))
                    .build();
        } catch (IllegalArgumentException exception) {
            // URI.create rejects a malformed base URL with IllegalArgumentException; unlike
            // network and HTTP failures, this path does not request another upload.
            this.lastUploadStatus = "falha: URL invalida";
            this.logger.warn("[ZenveVio Capes] Relay HTTP invalido.", exception);
            return;
        }

        // Only the status code is read, so the response body is discarded.
        this.httpClient.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                .whenComplete((response, throwable) -> {
                    if (throwable != null) {
                        this.lastUploadStatus = "falha: " + concise(throwable);
                        this.logger.warn("[ZenveVio Capes] Falha ao enviar capa via HTTP relay.", throwable);
                        this.capeTextureManager.requestLocalUpload();
                        return;
                    }

                    // Only a 2xx status counts as success, and only success updates the timestamp.
                    if (response.statusCode() >= 200 && response.statusCode() < 300) {
                        this.lastUploadAtMillis = System.currentTimeMillis();
                        this.lastUploadStatus = "sucesso";
                    } else {
                        this.lastUploadStatus = "falha: HTTP " + response.statusCode();
                        this.capeTextureManager.requestLocalUpload();
                        this.logger.warn(
                                "[ZenveVio Capes] Relay HTTP recusou upload da capa: status {}.",
                                response.statusCode()
                        );
                    }
                });
    }

    public void requestCape(UUID uuid, Minecraft client) {
        if (uuid == null || !this.configured()) {
            return;
        }

        // A known hash is sent URL-encoded in a knownHash query parameter, so hash a+b becomes
        // ?knownHash=a%2Bb; a blank hash leaves the query off.
        String knownHash = this.capeTextureManager.remoteHash(uuid);
        HttpRequest request;

        try {
            URI uri = knownHash.isBlank()
                    ? this.capeUri(uuid)
                    : URI.create(this.capeUri(uuid) + "?knownHash=" + URLEncoder.encode(knownHash, StandardCharsets.UTF_8));
            request = HttpRequest.newBuilder(uri)
                    .timeout(REQUEST_TIMEOUT)
                    .header("User-Agent", USER_AGENT)
                    .header("Accept", "application/json")
                    .GET()
                    .build();
        } catch (IllegalArgumentException exception) {
            this.logger.warn("[ZenveVio Capes] Relay HTTP invalido.", exception);
            return;
        }

        // exceptionally is chained after thenAccept, so it also catches exceptions thrown inside
        // handleDownloadResponse; every failure is logged at debug level and no retry is made.
        this.httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenAccept(response -> handleDownloadResponse(uuid, response, client))
                .exceptionally(throwable -> {
                    this.logger.debug(
                            "[ZenveVio Capes] Falha ao buscar capa via HTTP relay para {}: {}.",
                            uuid,
                            concise(throwable)
                    );
                    return null;
                });
    }

    private void handleDownloadResponse(UUID uuid, HttpResponse<String> response, Minecraft client) {
        // 204, 304 and 404 are treated as no update and return with no log, while other non-2xx
        // codes are logged at debug level.
        if (response.statusCode() == 204 || response.statusCode() == 304 || response.statusCode() == 404) {
            return;
        }

        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            this.logger.debug(
                    "[ZenveVio Capes] Relay HTTP retornou status {} para {}.",
                    response.statusCode(),
                    uuid
            );
            return;
        }

        CapeRelayDto dto;

        try {
            dto = AdaptiveCapesGson.INSTANCE.fromJson(response.body(), CapeRelayDto.class);
        } catch (JsonParseException exception) {
            this.logger.warn("[ZenveVio Capes] Relay HTTP retornou JSON invalido para {}.", uuid, exception);
            return;
        }

        // Gson returns null for an empty body, so a null dto is handled like a reply for the wrong
        // player.
        if (dto == null || !dto.sameUuid(uuid)) {
            this.logger.warn("[ZenveVio Capes] Relay HTTP retornou UUID invalido para {}.", uuid);
            return;
        }

        // A hidden cape is registered with an empty byte array before the hash check, so hiding
        // works even when the relay sends no hash.
        if (!dto.visible()) {
            this.capeTextureManager.registerSyncedCape(uuid, false, dto.hash(), new byte[0], client);
            return;
        }

        if (dto.hash().isBlank()) {
            this.logger.debug("[ZenveVio Capes] Relay HTTP retornou capa sem hash para {}.", uuid);
            return;
        }

        // Nothing changes when the hash matches the registered one and its texture is still
        // loaded; a matching hash with no texture falls through and loads the cape again.
        if (dto.hash().equals(this.capeTextureManager.remoteHash(uuid)) && this.capeTextureManager.hasRemoteTexture(uuid)) {
            return;
        }

        // On a disk cache hit for this hash, the cached cape is loaded instead of decoding the
        // Base64 payload; if that load fails, the code falls through to decoding.
        if (this.capeTextureManager.hasCachedCape(uuid, dto.hash()) && this.capeTextureManager.loadCachedCape(uuid, dto.hash(), client)) {
            return;
        }

        try {
            this.capeTextureManager.registerSyncedCape(
                    uuid,
                    true,
                    dto.hash(),
                    CapeTextureManager.decodeRelayPayload(dto.compressedPngBase64()),
                    client
            );
        } catch (IllegalArgumentException | IOException exception) {
            // Decoding runs before registration, so a failed decode is logged and nothing is
            // registered.
            this.logger.warn(
                    "[ZenveVio Capes] Relay HTTP retornou payload invalido para {}.",
                    uuid,
                    exception
            );
        }
    }

    /**
     * Trims the configured base URL and strips every trailing slash, so a base ending in // still
     * yields base/capes/<uuid> with one separator; bad syntax makes URI.create throw
     * IllegalArgumentException, which both callers catch.
     */
    private URI capeUri(UUID uuid) {
        String baseUrl = this.config.syncBaseUrl().trim();
        while (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        return URI.create(baseUrl + "/capes/" + uuid);
    }

    /**
     * Walks to the root cause and returns its message, or its simple class name when the message
     * is null or blank; a wrapper around a ConnectException with no message gives
     * ConnectException.
     */
    private static String concise(Throwable throwable) {
        Throwable current = throwable;

        while (current.getCause() != null) {
            current = current.getCause();
        }

        String message = current.getMessage();
        return message == null || message.isBlank() ? current.getClass().getSimpleName() : message;
    }
}
