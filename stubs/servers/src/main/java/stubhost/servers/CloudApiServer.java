/* Stand-in for the adaptivecapes cloud API: not the real service; written from the mod's calls
   (CapeCloudSyncService, CapeCloudDto, CapeCloudBulkResponse, CapeLibraryService). Keeps every
   upload in memory and answers from what it keeps. All routes are under /api/v1, as the mod always
   appends /api/v1 to cloudBaseUrl:
     GET  /api/v1/health
     POST /api/v1/capes/{uuid}            store the CapeCloudDto JSON
     GET  /api/v1/capes/{uuid}            the stored record (404 = no cape)
     GET  /api/v1/capes/{uuid}/original   the original asset (JSON or raw bytes by Accept; 404 = none)
     GET  /api/v1/capes/by-name/{name}    {uuid, username, ...} of the last upload under that name
     POST /api/v1/capes/bulk              {"uuids":[...]} -> {"capes":[...]}
     GET  /api/v1/capes/bulk?uuids=a,b    same, the mod's legacy form
     POST /api/v1/library/{uuid}          store the quick-slot backup JSON as sent
     GET  /api/v1/library/{uuid}          return it (404 = none)
   And, outside /api/v1, a stand-in for Mojang's profile lookup (the mod's mojangProfileLookupUrl,
   tried when by-name fails), answering with the offline-mode UUID that stand-in players have:
     GET  /users/profiles/minecraft/{name} {"id":"<uuid without dashes>","name"} (404 = invalid name)
   Given a data directory (second argument of main), it also writes each cape upload and library
   backup there as sent and reads them back on start, so a restarted stand-in keeps what it had. */
package stubhost.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class CloudApiServer {
    private static final String PREFIX = "/api/v1";
    private static final String PROFILE_LOOKUP = "/users/profiles/minecraft/";
    /** Render + original at the mod's default 24 MiB limits, both as base64, with room to spare. */
    private static final long MAX_UPLOAD_BYTES = 96L * 1024 * 1024;
    /** Five quick slots of at most 6 MiB each (CapeLibraryService), as base64. */
    private static final long MAX_LIBRARY_BYTES = 48L * 1024 * 1024;
    private static final long MAX_SMALL_BODY_BYTES = 64L * 1024;
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_]{3,16}");

    /** One player's latest upload, as the mod sent it (the original asset already decoded). */
    private record CapeRecord(UUID uuid, String username, String hash, boolean visible, String capePngBase64,
                              byte[] original, String originalFormat, int originalWidth, int originalHeight,
                              boolean animated, int frameCount, int fps, long updatedAt) {
        JsonObject toJson() {
            // Mirrors CapeCloudDto; originalImageBase64 is left out here (it is served by
            // /original), so a GET stays within the mod's "cape size + 16 KiB" response limit.
            JsonObject json = new JsonObject();
            json.addProperty("uuid", uuid.toString());
            json.addProperty("username", username);
            json.addProperty("hash", hash);
            json.addProperty("visible", visible);
            json.addProperty("capePngBase64", capePngBase64);
            json.addProperty("originalFormat", originalFormat);
            json.addProperty("originalWidth", originalWidth);
            json.addProperty("originalHeight", originalHeight);
            json.addProperty("animated", animated);
            json.addProperty("frameCount", frameCount);
            json.addProperty("fps", fps);
            json.addProperty("updatedAt", updatedAt);
            json.addProperty("hasOriginal", original.length > 0);
            return json;
        }
    }

    private final Map<UUID, CapeRecord> capes = new ConcurrentHashMap<>();
    /** Lower-cased username -> uuid of the last upload made under that name. */
    private final Map<String, UUID> byName = new ConcurrentHashMap<>();
    /** Library backup bodies, stored exactly as posted. */
    private final Map<UUID, byte[]> libraries = new ConcurrentHashMap<>();

    /** Where uploads are kept across restarts; null = in memory only. */
    private final Path dataDir;

    private CloudApiServer(Path dataDir) {
        this.dataDir = dataDir;
    }

    public static HttpServer start(int port) throws IOException {
        return start(port, null);
    }

    /** Starts with what dataDir holds (capes/, library/) and keeps every later upload there too. */
    public static HttpServer start(int port, Path dataDir) throws IOException {
        CloudApiServer api = new CloudApiServer(dataDir);
        if (dataDir != null) {
            for (Path file : api.stored("capes")) {
                api.store(api.record(uuidOf(file), Http.jsonObject(Files.readAllBytes(file))));
            }
            for (Path file : api.stored("library")) {
                api.libraries.put(uuidOf(file), Files.readAllBytes(file));
            }
        }
        return Http.start("cloud-api", port, api::route);
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Http.port(args), args.length > 1 ? Path.of(args[1]) : null);
        System.out.println("Cloud API stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    private void route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith(PROFILE_LOOKUP)) {
            requireMethod(method, "GET");
            profile(exchange, path.substring(PROFILE_LOOKUP.length()));
            return;
        }
        if (!path.startsWith(PREFIX + "/")) {
            throw new Http.Fail(404, "not_found");
        }
        String[] parts = path.substring(PREFIX.length() + 1).split("/", -1);

        if (parts.length == 1 && parts[0].equals("health")) {
            requireMethod(method, "GET");
            health(exchange);
        } else if (parts.length == 2 && parts[0].equals("capes") && parts[1].equals("bulk")) {
            if (method.equals("POST")) {
                bulkPost(exchange);
            } else {
                requireMethod(method, "GET");
                bulkGet(exchange);
            }
        } else if (parts.length == 3 && parts[0].equals("capes") && parts[1].equals("by-name")) {
            requireMethod(method, "GET");
            byName(exchange, parts[2]);
        } else if (parts.length == 3 && parts[0].equals("capes") && parts[2].equals("original")) {
            requireMethod(method, "GET");
            original(exchange, Http.uuid(parts[1]));
        } else if (parts.length == 2 && parts[0].equals("capes")) {
            UUID uuid = Http.uuid(parts[1]);
            if (method.equals("POST")) {
                upload(exchange, uuid);
            } else {
                requireMethod(method, "GET");
                cape(exchange, uuid);
            }
        } else if (parts.length == 2 && parts[0].equals("library")) {
            UUID uuid = Http.uuid(parts[1]);
            if (method.equals("POST")) {
                libraryPost(exchange, uuid);
            } else {
                requireMethod(method, "GET");
                libraryGet(exchange, uuid);
            }
        } else {
            throw new Http.Fail(404, "not_found");
        }
    }

    private static void requireMethod(String method, String expected) {
        if (!method.equals(expected)) {
            throw new Http.Fail(405, "method_not_allowed");
        }
    }

    private void health(HttpExchange exchange) throws IOException {
        // The mod needs a 2xx; it logs the "ok" field.
        JsonObject json = new JsonObject();
        json.addProperty("ok", true);
        json.addProperty("service", "adaptivecapes-cloud-standin");
        json.addProperty("capes", capes.size());
        json.addProperty("libraries", libraries.size());
        json.addProperty("time", System.currentTimeMillis());
        Http.json(exchange, 200, json);
    }

    /** POST /capes/{uuid}: the body is a CapeCloudDto; error codes are those uploadFailureStatus knows. */
    private void upload(HttpExchange exchange, UUID pathUuid) throws IOException {
        byte[] raw = Http.body(exchange, MAX_UPLOAD_BYTES);
        CapeRecord record = record(pathUuid, Http.jsonObject(raw));
        store(record);
        keep("capes", pathUuid, raw);
        JsonObject json = new JsonObject();
        json.addProperty("ok", true);
        json.addProperty("uuid", pathUuid.toString());
        json.addProperty("hash", record.hash());
        json.addProperty("visible", record.visible());
        json.addProperty("originalSize", record.original().length);
        json.addProperty("updatedAt", record.updatedAt());
        Http.json(exchange, 200, json);
    }

    /** Reads an upload body (a CapeCloudDto), failing with the codes uploadFailureStatus knows. */
    private CapeRecord record(UUID pathUuid, JsonObject body) {
        // The mod always sends its uuid in the body (CapeCloudDto); it must name the path's player.
        if (!pathUuid.equals(Http.uuid(Http.string(body, "uuid")))) {
            throw new Http.Fail(400, "uuid_mismatch");
        }
        boolean visible = Http.bool(body, "visible");
        String hash = Http.string(body, "hash").toLowerCase(Locale.ROOT);
        String capePngBase64 = "";
        byte[] original = new byte[0];
        String originalFormat = Http.string(body, "originalFormat");
        if (visible) {
            // A visible cape must carry a PNG whose SHA-256 is the hash the mod sent.
            if (!Http.SHA256.matcher(hash).matches()) {
                throw new Http.Fail(400, "invalid_hash");
            }
            capePngBase64 = Http.string(body, "capePngBase64").replaceAll("\\s+", "");
            if (capePngBase64.isEmpty()) {
                throw new Http.Fail(400, "missing_capePngBase64");
            }
            byte[] png = Http.base64(capePngBase64);
            if (!Http.isPng(png)) {
                throw new Http.Fail(400, "invalid_png_signature");
            }
            if (!Http.sha256Hex(png).equals(hash)) {
                throw new Http.Fail(400, "hash_mismatch");
            }
            String originalBase64 = Http.string(body, "originalImageBase64");
            if (!originalBase64.isBlank()) {
                original = Http.base64(originalBase64);
            }
        }
        // A hidden cape is kept as a record without image bytes, so GETs tell the mod it is hidden.
        long sentUpdatedAt = Http.number(body, "updatedAt");
        return new CapeRecord(
                pathUuid,
                Http.string(body, "username").trim(),
                hash,
                visible,
                capePngBase64,
                original,
                original.length == 0 ? "" : originalFormat,
                (int) Http.number(body, "originalWidth"),
                (int) Http.number(body, "originalHeight"),
                visible && Http.bool(body, "animated"),
                (int) Http.number(body, "frameCount"),
                (int) Http.number(body, "fps"),
                sentUpdatedAt > 0 ? sentUpdatedAt : System.currentTimeMillis());
    }

    private synchronized void store(CapeRecord record) {
        CapeRecord previous = capes.put(record.uuid(), record);
        if (previous != null && !previous.username().isEmpty()) {
            byName.remove(previous.username().toLowerCase(Locale.ROOT), record.uuid());
        }
        if (!record.username().isEmpty()) {
            byName.put(record.username().toLowerCase(Locale.ROOT), record.uuid());
        }
    }

    /** Writes a body as sent to dataDir/kind/uuid.json (nothing without a data directory). */
    private void keep(String kind, UUID uuid, byte[] raw) throws IOException {
        if (dataDir != null) {
            Path file = Files.createDirectories(dataDir.resolve(kind)).resolve(uuid + ".json");
            Files.write(file, raw);
        }
    }

    private List<Path> stored(String kind) throws IOException {
        Path dir = dataDir.resolve(kind);
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(file -> file.getFileName().toString().endsWith(".json")).sorted().toList();
        }
    }

    private static UUID uuidOf(Path file) {
        String name = file.getFileName().toString();
        return Http.uuid(name.substring(0, name.length() - ".json".length()));
    }

    /** GET /capes/{uuid}: the stored record; 404 is the mod's "this player has no cape". */
    private void cape(HttpExchange exchange, UUID uuid) throws IOException {
        CapeRecord record = capes.get(uuid);
        if (record == null) {
            throw new Http.Fail(404, "not_found");
        }
        Http.json(exchange, 200, record.toJson());
    }

    /**
     * GET /capes/{uuid}/original. The mod reads either form: JSON {ok, originalImageBase64,
     * originalFormat, originalSize} (it asks with Accept: application/json when copying by name) or
     * the raw bytes with Content-Type and X-AdaptiveCaps-Original-File-Name (it asks with image
     * types when fetching an animated cape). 404 makes the mod fall back to the render.
     */
    private void original(HttpExchange exchange, UUID uuid) throws IOException {
        CapeRecord record = capes.get(uuid);
        if (record == null || !record.visible() || record.original().length == 0) {
            throw new Http.Fail(404, "original_not_found");
        }
        // The mod sends the format as gif, png, jpg or webp.
        String format = record.originalFormat() == null || record.originalFormat().isBlank()
                ? "png" : record.originalFormat().toLowerCase(Locale.ROOT);
        String accept = exchange.getRequestHeaders().getFirst("Accept");
        if (accept != null && accept.toLowerCase(Locale.ROOT).contains("application/json")) {
            JsonObject json = new JsonObject();
            json.addProperty("ok", true);
            json.addProperty("uuid", uuid.toString());
            json.addProperty("hash", record.hash());
            json.addProperty("originalFormat", format);
            json.addProperty("originalSize", record.original().length);
            json.addProperty("originalWidth", record.originalWidth());
            json.addProperty("originalHeight", record.originalHeight());
            json.addProperty("animated", record.animated());
            json.addProperty("frameCount", record.frameCount());
            json.addProperty("fps", record.fps());
            json.addProperty("originalImageBase64", Base64.getEncoder().encodeToString(record.original()));
            Http.json(exchange, 200, json);
            return;
        }
        exchange.getResponseHeaders().set("X-AdaptiveCaps-Original-File-Name", "original." + format);
        String contentType = switch (format) {
            case "gif" -> "image/gif";
            case "jpg" -> "image/jpeg";
            case "webp" -> "image/webp";
            default -> "image/png";
        };
        Http.send(exchange, 200, contentType, record.original());
    }

    /** GET /capes/by-name/{name}: the mod reads "uuid" and "username". */
    private void byName(HttpExchange exchange, String name) throws IOException {
        if (!USERNAME.matcher(name).matches()) {
            throw new Http.Fail(400, "invalid_username");
        }
        UUID uuid = byName.get(name.toLowerCase(Locale.ROOT));
        CapeRecord record = uuid == null ? null : capes.get(uuid);
        if (record == null) {
            throw new Http.Fail(404, "not_found");
        }
        JsonObject json = new JsonObject();
        json.addProperty("ok", true);
        json.addProperty("uuid", record.uuid().toString());
        json.addProperty("username", record.username());
        json.addProperty("hash", record.hash());
        json.addProperty("visible", record.visible());
        json.addProperty("hasOriginal", record.original().length > 0);
        json.addProperty("updatedAt", record.updatedAt());
        Http.json(exchange, 200, json);
    }

    /** Mojang's answer shape, {"id": uuid without dashes, "name"}, with the offline-mode UUID of the name. */
    private static void profile(HttpExchange exchange, String name) throws IOException {
        if (!USERNAME.matcher(name).matches()) {
            throw new Http.Fail(404, "not_found");
        }
        // Any name matching USERNAME gets an answer here, the offline-mode UUID built from
        // "OfflinePlayer:" plus the name. Mojang's lookup, unlike this stub, answers only names of
        // existing accounts, with that account's own UUID.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        JsonObject json = new JsonObject();
        json.addProperty("id", uuid.toString().replace("-", ""));
        // The name is echoed exactly as it was asked. Mojang's lookup, unlike this stub, returns
        // the account name in its registered capitalisation.
        json.addProperty("name", name);
        Http.json(exchange, 200, json);
    }

    private void bulkPost(HttpExchange exchange) throws IOException {
        JsonObject body = Http.jsonBody(exchange, MAX_SMALL_BODY_BYTES);
        JsonElement uuids = body.get("uuids");
        if (uuids == null || !uuids.isJsonArray()) {
            throw new Http.Fail(400, "missing_uuids");
        }
        List<String> values = new ArrayList<>();
        for (JsonElement element : uuids.getAsJsonArray()) {
            if (element.isJsonPrimitive()) {
                values.add(element.getAsString());
            }
        }
        bulkAnswer(exchange, values);
    }

    private void bulkGet(HttpExchange exchange) throws IOException {
        String uuids = Http.query(exchange).get("uuids");
        if (uuids == null) {
            throw new Http.Fail(400, "missing_uuids");
        }
        bulkAnswer(exchange, uuids.isBlank() ? List.of() : List.of(uuids.split(",")));
    }

    /** {"capes":[...]} holds a record for each asked uuid that has one; the rest are left out. */
    private void bulkAnswer(HttpExchange exchange, List<String> values) throws IOException {
        Set<UUID> asked = new LinkedHashSet<>();
        for (String value : values) {
            try {
                asked.add(UUID.fromString(value.trim()));
            } catch (IllegalArgumentException ignored) {
                // An unreadable id cannot have a cape; it is simply not answered.
            }
        }
        JsonArray list = new JsonArray();
        for (UUID uuid : asked) {
            CapeRecord record = capes.get(uuid);
            if (record != null) {
                list.add(record.toJson());
            }
        }
        JsonObject json = new JsonObject();
        json.add("capes", list);
        Http.json(exchange, 200, json);
    }

    /** POST /library/{uuid}: {uuid, username, updatedAt, slots:[{slot,name,type,fileBase64}]}, kept as sent. */
    private void libraryPost(HttpExchange exchange, UUID uuid) throws IOException {
        byte[] raw = Http.body(exchange, MAX_LIBRARY_BYTES);
        JsonObject body = Http.jsonObject(raw);
        String bodyUuid = Http.string(body, "uuid");
        if (!bodyUuid.isEmpty() && !uuid.equals(Http.uuid(bodyUuid))) {
            throw new Http.Fail(400, "uuid_mismatch");
        }
        JsonElement slots = body.get("slots");
        if (slots == null || !slots.isJsonArray()) {
            throw new Http.Fail(400, "missing_slots");
        }
        libraries.put(uuid, raw);
        keep("library", uuid, raw);
        JsonObject json = new JsonObject();
        json.addProperty("ok", true);
        json.addProperty("uuid", uuid.toString());
        json.addProperty("slots", slots.getAsJsonArray().size());
        Http.json(exchange, 200, json);
    }

    private void libraryGet(HttpExchange exchange, UUID uuid) throws IOException {
        byte[] stored = libraries.get(uuid);
        if (stored == null) {
            throw new Http.Fail(404, "not_found");
        }
        Http.send(exchange, 200, "application/json; charset=utf-8", stored);
    }
}
