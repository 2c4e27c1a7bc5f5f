/* Stand-in for the adaptivecapes HTTP relay: not the real service; written from the mod's calls
   (CapeSyncService, CapeRelayDto). Keeps the last cape posted for each player in memory:
     POST /capes/{uuid}                  body {"uuid","hash","visible","compressedPngBase64"}
     GET  /capes/{uuid}[?knownHash=h]    that body; 304 when h is the stored (visible) hash; 404 = none
   The mod joins syncBaseUrl + "/capes/" + uuid, so any path ending in /capes/{uuid} is served. */
package stubhost.servers;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

public final class HttpRelayServer {
    /** The mod refuses relay payloads over 1 MiB after base64 decoding (decodeRelayPayload). */
    private static final int MAX_COMPRESSED_BYTES = 1024 * 1024;
    /** ...and PNGs that inflate past 10 MiB (decodeCompressedCape). */
    private static final long MAX_PNG_BYTES = 10L * 1024 * 1024;
    private static final long MAX_BODY_BYTES = 2L * 1024 * 1024;

    private record RelayCape(UUID uuid, String hash, boolean visible, String compressedPngBase64) {
        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("uuid", uuid.toString());
            json.addProperty("hash", hash);
            json.addProperty("visible", visible);
            json.addProperty("compressedPngBase64", compressedPngBase64);
            return json;
        }
    }

    private final Map<UUID, RelayCape> capes = new ConcurrentHashMap<>();

    private HttpRelayServer() {
    }

    public static HttpServer start(int port) throws IOException {
        HttpRelayServer relay = new HttpRelayServer();
        return Http.start("http-relay", port, relay::route);
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Http.port(args));
        System.out.println("HTTP relay stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    private void route(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        if (parts.length < 3 || !parts[parts.length - 2].equals("capes")) {
            throw new Http.Fail(404, "not_found");
        }
        UUID uuid = Http.uuid(parts[parts.length - 1]);
        switch (exchange.getRequestMethod()) {
            case "POST" -> upload(exchange, uuid);
            case "GET" -> download(exchange, uuid);
            default -> throw new Http.Fail(405, "method_not_allowed");
        }
    }

    private void upload(HttpExchange exchange, UUID uuid) throws IOException {
        JsonObject body = Http.jsonBody(exchange, MAX_BODY_BYTES);
        // The mod always sends its uuid in the body (CapeRelayDto); it must name the path's player.
        if (!uuid.equals(Http.uuid(Http.string(body, "uuid")))) {
            throw new Http.Fail(400, "uuid_mismatch");
        }
        boolean visible = Http.bool(body, "visible");
        String hash = Http.string(body, "hash").toLowerCase(Locale.ROOT);
        String compressed = "";
        if (visible) {
            // The hash covers the PNG inside the gzip (CapeTextureManager.localSyncPayload).
            if (!Http.SHA256.matcher(hash).matches()) {
                throw new Http.Fail(400, "invalid_hash");
            }
            compressed = Http.string(body, "compressedPngBase64").replaceAll("\\s+", "");
            if (compressed.isEmpty()) {
                throw new Http.Fail(400, "missing_compressedPngBase64");
            }
            byte[] gzip = Http.base64(compressed);
            if (gzip.length > MAX_COMPRESSED_BYTES) {
                throw new Http.Fail(413, "payload_too_large");
            }
            byte[] png = gunzip(gzip);
            if (!Http.isPng(png)) {
                throw new Http.Fail(400, "invalid_png_signature");
            }
            if (!Http.sha256Hex(png).equals(hash)) {
                throw new Http.Fail(400, "hash_mismatch");
            }
        }
        // A hidden cape keeps the hash it was sent with (the mod sends its last hash) and no bytes.
        RelayCape cape = new RelayCape(uuid, hash, visible, compressed);
        capes.put(uuid, cape);
        JsonObject json = new JsonObject();
        json.addProperty("ok", true);
        json.addProperty("uuid", uuid.toString());
        json.addProperty("hash", hash);
        json.addProperty("visible", visible);
        Http.json(exchange, 200, json);
    }

    private void download(HttpExchange exchange, UUID uuid) throws IOException {
        RelayCape cape = capes.get(uuid);
        if (cape == null) {
            throw new Http.Fail(404, "not_found");
        }
        String knownHash = Http.query(exchange).getOrDefault("knownHash", "");
        // "Unchanged" only for a visible cape: a hidden one still carries its last hash, and the
        // client must be told it was hidden.
        if (cape.visible() && !knownHash.isBlank() && knownHash.equalsIgnoreCase(cape.hash())) {
            Http.send(exchange, 304, null, null);
            return;
        }
        Http.json(exchange, 200, cape.toJson());
    }

    private static byte[] gunzip(byte[] gzip) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        long total = 0;
        try (GZIPInputStream input = new GZIPInputStream(new ByteArrayInputStream(gzip))) {
            int read;
            while ((read = input.read(buffer)) >= 0) {
                total += read;
                if (total > MAX_PNG_BYTES) {
                    throw new Http.Fail(413, "png_too_large");
                }
                output.write(buffer, 0, read);
            }
        } catch (IOException exception) {
            throw new Http.Fail(400, "invalid_gzip");
        }
        return output.toByteArray();
    }
}
