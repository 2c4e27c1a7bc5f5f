/* Shared plumbing for the stand-ins of the project's own servers (cloud API, HTTP relay, AI
   service): binding to 127.0.0.1, reading bodies, answering JSON/bytes and logging each request.
   Not part of any real service. */
package stubhost.servers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

final class Http {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final Pattern SHA256 = Pattern.compile("[0-9a-fA-F]{64}");
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    /** A handler that may answer by throwing {@link Fail}. */
    interface Route {
        void handle(HttpExchange exchange) throws IOException;
    }

    /** Ends a request with a JSON error body {"ok":false,"error":code}. */
    static final class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code) {
            super(code, null, false, false);
            this.status = status;
            this.code = code;
        }
    }

    private Http() {
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port) with the given root handler. */
    static HttpServer start(String name, int port, Route route) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, name + "-http");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", logged(route));
        server.start();
        return server;
    }

    private static HttpHandler logged(Route route) {
        return exchange -> {
            try {
                route.handle(exchange);
            } catch (Fail fail) {
                json(exchange, fail.status, error(fail.code));
            } catch (RuntimeException exception) {
                exception.printStackTrace();
                json(exchange, 500, error("internal_error"));
            } finally {
                exchange.close();
            }
        };
    }

    static JsonObject error(String code) {
        JsonObject object = new JsonObject();
        object.addProperty("ok", false);
        object.addProperty("error", code);
        return object;
    }

    static void json(HttpExchange exchange, int status, JsonElement body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    /** Sends status and body (null = no body, e.g. 204/304) and logs "METHOD path status". */
    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean noBody = body == null || status == 204 || status == 304 || "HEAD".equals(exchange.getRequestMethod());
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
        exchange.sendResponseHeaders(status, noBody ? -1 : body.length);
        if (!noBody) {
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        }
    }

    /** Reads the request body, refusing more than maxBytes with 413. */
    static byte[] body(HttpExchange exchange, long maxBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        long total = 0;
        try (InputStream input = exchange.getRequestBody()) {
            int read;
            while ((read = input.read(buffer)) >= 0) {
                total += read;
                if (total > maxBytes) {
                    throw new Fail(413, "payload_too_large");
                }
                output.write(buffer, 0, read);
            }
        }
        return output.toByteArray();
    }

    /** Parses the body as a JSON object or fails with 400 invalid_json. */
    static JsonObject jsonBody(HttpExchange exchange, long maxBytes) throws IOException {
        return jsonObject(body(exchange, maxBytes));
    }

    static JsonObject jsonObject(byte[] bytes) {
        try {
            JsonElement element = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
            if (!element.isJsonObject()) {
                throw new Fail(400, "invalid_json");
            }
            return element.getAsJsonObject();
        } catch (JsonParseException | IllegalStateException exception) {
            throw new Fail(400, "invalid_json");
        }
    }

    static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        if (element == null || element.isJsonNull()) {
            return "";
        }
        try {
            return element.getAsString();
        } catch (UnsupportedOperationException | IllegalStateException exception) {
            throw new Fail(400, "invalid_" + name);
        }
    }

    static boolean bool(JsonObject object, String name) {
        JsonElement element = object.get(name);
        try {
            return element != null && !element.isJsonNull() && element.getAsBoolean();
        } catch (UnsupportedOperationException | IllegalStateException exception) {
            throw new Fail(400, "invalid_" + name);
        }
    }

    static long number(JsonObject object, String name) {
        JsonElement element = object.get(name);
        try {
            return element == null || element.isJsonNull() ? 0L : element.getAsLong();
        } catch (UnsupportedOperationException | IllegalStateException | NumberFormatException exception) {
            throw new Fail(400, "invalid_" + name);
        }
    }

    static UUID uuid(String value) {
        try {
            UUID uuid = UUID.fromString(value);
            // UUID.fromString accepts short groups such as "1-2-3-4-5"; require the canonical form.
            if (!uuid.toString().equalsIgnoreCase(value)) {
                throw new Fail(400, "invalid_uuid");
            }
            return uuid;
        } catch (IllegalArgumentException exception) {
            throw new Fail(400, "invalid_uuid");
        }
    }

    static byte[] base64(String value) {
        try {
            return java.util.Base64.getDecoder().decode(value.replaceAll("\\s+", ""));
        } catch (IllegalArgumentException exception) {
            throw new Fail(400, "invalid_base64");
        }
    }

    static boolean isPng(byte[] bytes) {
        if (bytes.length < PNG_SIGNATURE.length) {
            return false;
        }
        for (int index = 0; index < PNG_SIGNATURE.length; index++) {
            if (bytes[index] != PNG_SIGNATURE[index]) {
                return false;
            }
        }
        return true;
    }

    static String sha256Hex(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder hex = new StringBuilder(64);
            for (byte value : digest) {
                hex.append(Character.forDigit((value >> 4) & 0xf, 16)).append(Character.forDigit(value & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Decoded query parameters of the request (last value wins). */
    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> parameters = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null || raw.isEmpty()) {
            return parameters;
        }
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            parameters.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return parameters;
    }

    static int port(String[] args) {
        if (args.length < 1) {
            throw new IllegalArgumentException("usage: <port>");
        }
        return Integer.parseInt(args[0].trim());
    }
}
