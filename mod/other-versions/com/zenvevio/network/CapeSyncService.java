/*
 * Synchronises player capes with an HTTP relay, so players can share cape images through that
 * relay. `upload` POSTs a JSON body built from a cape payload to `<syncBaseUrl>/capes/<uuid>`.
 * `requestCape` GETs the same path and passes the reply to `handleDownloadResponse`, which checks
 * it and hands the image to `CapeTextureManager`. Both calls return at once when the relay is not
 * configured, and their HTTP requests run asynchronously on the shared `HttpClient`. Upload
 * results are kept in two volatile fields that callbacks write and the getters read.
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

import net.minecraft.class_310;

import org.slf4j.Logger;

public final class CapeSyncService {
	/**
	 * Connecting may take at most two seconds; each whole request is limited separately to four
	 * seconds.
	 */
	private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(2L);
	private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(4L);
	private static final String USER_AGENT = AdaptiveCapes.USER_AGENT;

	private final Logger logger;
	private final CapeConfig config;
	private final CapeTextureManager capeTextureManager;
	private final HttpClient httpClient;
	/**
	 * Async completion callbacks write this field while other threads read it, hence volatile;
	 * `lastUploadAtMillis` stays 0 until the first 2xx upload.
	 */
	private volatile String lastUploadStatus = "Nunca enviado";
	private volatile long lastUploadAtMillis;

	public CapeSyncService(Logger logger, CapeConfig config, CapeTextureManager capeTextureManager) {
		this.logger = logger;
		this.config = config;
		this.capeTextureManager = capeTextureManager;
		// The client is forced to HTTP/1.1, and with `NORMAL` it follows redirects except from
		// HTTPS to HTTP.
		this.httpClient = HttpClient.newBuilder()
			.connectTimeout(CONNECT_TIMEOUT)
			.version(HttpClient.Version.HTTP_1_1)
			.followRedirects(HttpClient.Redirect.NORMAL)
			.build();
	}

	public boolean configured() {
		return config.hasHttpRelayConfigured();
	}

	public String lastUploadStatus() {
		return lastUploadStatus;
	}

	public long lastUploadAtMillis() {
		return lastUploadAtMillis;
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

	public void upload(UUID uuid, CapeTextureManager.CapeSyncPayload payload) {
		// Missing input or no relay makes the upload a silent no-op, and the status is left
		// untouched.
		if (uuid == null || payload == null || !configured()) {
			return;
		}

		HttpRequest request;
		try {
			request = HttpRequest.newBuilder(capeUri(uuid))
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
			// `capeUri` builds the address with `URI.create`, which throws
			// `IllegalArgumentException` for a malformed base URL, so a bad setting ends up here.
			lastUploadStatus = "falha: URL invalida";
			logger.warn("[ZenveVio Capes] Relay HTTP invalido.", exception);
			return;
		}

		// The response body is discarded, since only the status code decides the outcome;
		// `response` is null whenever `throwable` is set.
		httpClient.sendAsync(request, HttpResponse.BodyHandlers.discarding())
			.whenComplete((response, throwable) -> {
				if (throwable != null) {
					lastUploadStatus = "falha: " + concise(throwable);
					logger.warn("[ZenveVio Capes] Falha ao enviar capa via HTTP relay.", throwable);
				} else if (response.statusCode() >= 200 && response.statusCode() < 300) {
					lastUploadAtMillis = System.currentTimeMillis();
					lastUploadStatus = "sucesso";
				} else {
					lastUploadStatus = "falha: HTTP " + response.statusCode();
					logger.warn(
						"[ZenveVio Capes] Relay HTTP recusou upload da capa: status {}.",
						response.statusCode()
					);
				}
			});
	}

	public void requestCape(UUID uuid, class_310 client) {
		if (uuid == null || !configured()) {
			return;
		}

		// The cached hash is sent to the relay, so the relay can answer 204 or 304 when the cape
		// has not changed.
		String knownHash = capeTextureManager.remoteHash(uuid);
		HttpRequest request;
		try {
			// For example, base `r/` and hash `ab c` give `r/capes/<uuid>?knownHash=ab+c`, because
			// `URLEncoder` turns a space into `+`.
			URI uri = knownHash.isBlank()
				? capeUri(uuid)
				: URI.create(capeUri(uuid)
				+ "?knownHash="
				+ URLEncoder.encode(knownHash, StandardCharsets.UTF_8));
			request = HttpRequest.newBuilder(uri)
				.timeout(REQUEST_TIMEOUT)
				.header("User-Agent", USER_AGENT)
				.header("Accept", "application/json")
				.GET()
				.build();
		} catch (IllegalArgumentException exception) {
			logger.warn("[ZenveVio Capes] Relay HTTP invalido.", exception);
			return;
		}

		httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
			.thenAccept(response -> handleDownloadResponse(uuid, response, client))
			.exceptionally(throwable -> {
				logger.debug(
					"[ZenveVio Capes] Falha ao buscar capa via HTTP relay para {}: {}.",
					uuid,
					concise(throwable)
				);
				return null;
			});
	}

	private void handleDownloadResponse(UUID uuid, HttpResponse<String> response, class_310 client) {
		// 204, 304 and 404 are treated as "nothing new or no cape" and are skipped before the
		// general 2xx check.
		if (response.statusCode() == 204 || response.statusCode() == 304 || response.statusCode() == 404) {
			return;
		}
		if (response.statusCode() < 200 || response.statusCode() >= 300) {
			logger.debug("[ZenveVio Capes] Relay HTTP retornou status {} para {}.", response.statusCode(), uuid);
			return;
		}

		CapeRelayDto dto;
		try {
			dto = AdaptiveCapesGson.INSTANCE.fromJson(response.body(), CapeRelayDto.class);
		} catch (JsonParseException exception) {
			logger.warn("[ZenveVio Capes] Relay HTTP retornou JSON invalido para {}.", uuid, exception);
			return;
		}

		// Rejects a body that belongs to a different player, so one player's cape cannot be
		// registered under another UUID.
		if (dto == null || !dto.sameUuid(uuid)) {
			logger.warn("[ZenveVio Capes] Relay HTTP retornou UUID invalido para {}.", uuid);
			return;
		}

		if (!dto.visible()) {
			// A hidden cape is still registered, with an empty byte array, so the manager records
			// its visibility and hash.
			capeTextureManager.registerSyncedCape(uuid, false, dto.hash(), new byte[0], client);
			return;
		}

		if (dto.hash().isBlank()) {
			logger.debug("[ZenveVio Capes] Relay HTTP retornou capa sem hash para {}.", uuid);
			return;
		}

		// If this hash is already loaded as a texture, nothing more is done.
		if (dto.hash().equals(capeTextureManager.remoteHash(uuid))
			&& capeTextureManager.hasRemoteTexture(uuid)) {
			return;
		}

		// A cached image with this hash avoids decoding the payload; if `loadCachedCape` fails,
		// the code falls through and decodes.
		if (capeTextureManager.hasCachedCape(uuid, dto.hash())
			&& capeTextureManager.loadCachedCape(uuid, dto.hash(), client)) {
			return;
		}

		try {
			capeTextureManager.registerSyncedCape(
				uuid,
				true,
				dto.hash(),
				CapeTextureManager.decodeRelayPayload(dto.compressedPngBase64()),
				client
			);
		} catch (IllegalArgumentException | IOException exception) {
			// A malformed payload is only logged, and any existing cape state stays as it is.
			logger.warn("[ZenveVio Capes] Relay HTTP retornou payload invalido para {}.", uuid, exception);
		}
	}

	private URI capeUri(UUID uuid) {
		// Every trailing slash is removed, so `x//` becomes `x` and the path becomes
		// `x/capes/<uuid>`.
		String baseUrl = config.syncBaseUrl().trim();
		while (baseUrl.endsWith("/")) {
			baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
		}
		return URI.create(baseUrl + "/capes/" + uuid);
	}

	/**
	 * Walks to the deepest cause; e.g. a wrapped `ConnectException` with no message yields
	 * `ConnectException`.
	 */
	private static String concise(Throwable throwable) {
		Throwable current = throwable;
		while (current.getCause() != null) {
			current = current.getCause();
		}
		String message = current.getMessage();
		return message == null || message.isBlank()
			? current.getClass().getSimpleName()
			: message;
	}
}
