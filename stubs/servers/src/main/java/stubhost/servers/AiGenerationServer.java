/* Stand-in for the adaptivecapes AI cape generation service: not the real service (no model is
   involved); written from the mod's calls (CapeLibraryService.generateAiCape/handleAiResponse).
     POST /api/v1/ai/generate-cape
       body   {"uuid","username","prompt","style","mainColor","quality"}
       answer {"ok":true,"capePngBase64":"<PNG>","promptUsed":"...", ...}; blank prompt -> 400
   The PNG is drawn here from the request: background from mainColor, pattern from style, size and
   amount of detail from quality, and the layout seeded by a hash of the prompt. */
package stubhost.servers;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import javax.imageio.ImageIO;

public final class AiGenerationServer {
    private static final String PATH = "/api/v1/ai/generate-cape";
    private static final long MAX_BODY_BYTES = 64L * 1024;
    private static final int MAX_PROMPT_CHARS = 1000;

    /** The colours the mod's screen offers (CapeConfigScreen.AI_COLORS) and a few more. */
    private static final Map<String, Color> COLORS = Map.ofEntries(
            Map.entry("purple", new Color(0x7B2FBE)),
            Map.entry("blue", new Color(0x2D5BD8)),
            Map.entry("red", new Color(0xC62828)),
            Map.entry("green", new Color(0x2E9D3A)),
            Map.entry("black", new Color(0x1A1A1A)),
            Map.entry("white", new Color(0xEDEDED)),
            Map.entry("yellow", new Color(0xE8C31E)),
            Map.entry("orange", new Color(0xE8761E)),
            Map.entry("pink", new Color(0xE85FA8)),
            Map.entry("cyan", new Color(0x22B8CF)),
            Map.entry("gold", new Color(0xD4A017)),
            Map.entry("gray", new Color(0x808080)),
            Map.entry("grey", new Color(0x808080)));

    private AiGenerationServer() {
    }

    public static HttpServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        return Http.start("ai-generation", port, AiGenerationServer::route);
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Http.port(args));
        System.out.println("AI generation stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    private static void route(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals(PATH)) {
            throw new Http.Fail(404, "not_found");
        }
        if (!exchange.getRequestMethod().equals("POST")) {
            throw new Http.Fail(405, "method_not_allowed");
        }
        JsonObject body = Http.jsonBody(exchange, MAX_BODY_BYTES);
        String prompt = Http.string(body, "prompt").trim();
        if (prompt.isEmpty()) {
            throw new Http.Fail(400, "missing_prompt");
        }
        if (prompt.length() > MAX_PROMPT_CHARS) {
            throw new Http.Fail(400, "prompt_too_long");
        }
        String style = option(Http.string(body, "style"), "anime");
        String colorName = option(Http.string(body, "mainColor"), "purple");
        String quality = option(Http.string(body, "quality"), "standard");

        int scale = switch (quality) {
            case "draft" -> 1;
            case "high" -> 4;
            default -> 2;
        };
        long seed = seed(prompt);
        BufferedImage image = draw(64 * scale, 32 * scale, scale, style, color(colorName), seed, quality);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "PNG", png);

        JsonObject json = new JsonObject();
        json.addProperty("ok", true);
        json.addProperty("capePngBase64", Base64.getEncoder().encodeToString(png.toByteArray()));
        json.addProperty("promptUsed", prompt + " [style=" + style + ", color=" + colorName + ", quality=" + quality + "]");
        json.addProperty("style", style);
        json.addProperty("mainColor", colorName);
        json.addProperty("quality", quality);
        json.addProperty("width", image.getWidth());
        json.addProperty("height", image.getHeight());
        json.addProperty("seed", Long.toHexString(seed));
        Http.json(exchange, 200, json);
    }

    /** Same reading as the mod's sanitizeOption: lower case, only [a-z0-9_-]. */
    private static String option(String value, String fallback) {
        String safe = value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
        return safe.isEmpty() ? fallback : safe;
    }

    /** A named colour, a 6-digit hex value ("#" is stripped by the mod), or a hue from the name. */
    private static Color color(String name) {
        Color named = COLORS.get(name);
        if (named != null) {
            return named;
        }
        if (name.matches("[0-9a-f]{6}")) {
            return new Color(Integer.parseInt(name, 16));
        }
        float hue = (name.hashCode() & 0xffff) / 65536f;
        return Color.getHSBColor(hue, 0.65f, 0.8f);
    }

    private static long seed(String prompt) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(prompt.getBytes(StandardCharsets.UTF_8));
            return ByteBuffer.wrap(digest).getLong();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static BufferedImage draw(int width, int height, int scale, String style, Color base, long seed, String quality) {
        Random random = new Random(seed);
        int detail = switch (quality) {
            case "draft" -> 4;
            case "high" -> 24;
            default -> 12;
        };
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            boolean smooth = !style.equals("pixel_art");
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    smooth ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
            // Background: the requested colour, shaded top to bottom.
            g.setPaint(new GradientPaint(0, 0, shade(base, 1.25f), 0, height, shade(base, 0.55f)));
            g.fillRect(0, 0, width, height);
            switch (style) {
                case "pixel_art" -> pixels(g, random, width, height, scale, base, detail);
                case "cyber" -> cyber(g, random, width, height, scale, base, detail);
                case "fantasy" -> fantasy(g, random, width, height, scale, base, detail);
                case "anime" -> anime(g, random, width, height, scale, base, detail);
                default -> stripes(g, random, width, height, scale, base, detail);
            }
            // A frame around the cape's back face (texture area x 1..11, y 1..17 at 64x32).
            g.setColor(shade(base, 0.35f));
            g.setStroke(new BasicStroke(scale));
            g.drawRect(scale / 2 + scale, scale / 2 + scale, 10 * scale - scale, 16 * scale - scale);
        } finally {
            g.dispose();
        }
        return image;
    }

    /** Blocks of the base colour in seeded shades; higher quality gives finer blocks. */
    private static void pixels(Graphics2D g, Random random, int width, int height, int scale, Color base, int detail) {
        int cell = Math.max(1, (scale * 32) / (detail * 2));
        for (int y = 0; y < height; y += cell) {
            for (int x = 0; x < width; x += cell) {
                g.setColor(shade(base, 0.6f + random.nextFloat() * 0.8f));
                g.fillRect(x, y, cell, cell);
            }
        }
        // A mirrored seeded sprite on the back face, like an identicon.
        int sprite = Math.max(1, scale);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 3; x++) {
                if (random.nextBoolean()) {
                    g.setColor(shade(complement(base), 1.0f));
                    g.fillRect((2 + x) * sprite + sprite, (4 + y) * sprite + sprite, sprite, sprite);
                    g.fillRect((8 - x) * sprite + sprite, (4 + y) * sprite + sprite, sprite, sprite);
                }
            }
        }
    }

    /** Dark panel with a neon grid and seeded circuit traces. */
    private static void cyber(Graphics2D g, Random random, int width, int height, int scale, Color base, int detail) {
        g.setColor(new Color(0, 0, 0, 150));
        g.fillRect(0, 0, width, height);
        Color neon = shade(base, 1.6f);
        g.setColor(new Color(neon.getRed(), neon.getGreen(), neon.getBlue(), 90));
        int step = Math.max(2, (4 * scale * 12) / detail);
        for (int x = 0; x < width; x += step) {
            g.drawLine(x, 0, x, height);
        }
        for (int y = 0; y < height; y += step) {
            g.drawLine(0, y, width, y);
        }
        g.setColor(neon);
        g.setStroke(new BasicStroke(Math.max(1, scale / 2f)));
        for (int trace = 0; trace < detail; trace++) {
            int x = random.nextInt(width);
            int y = random.nextInt(height);
            for (int segment = 0; segment < 4; segment++) {
                int length = (2 + random.nextInt(8)) * scale;
                int nx = random.nextBoolean() ? x + (random.nextBoolean() ? length : -length) : x;
                int ny = nx == x ? y + (random.nextBoolean() ? length : -length) : y;
                g.drawLine(x, y, nx, ny);
                x = nx;
                y = ny;
            }
            g.fillRect(x - scale / 2, y - scale / 2, Math.max(1, scale), Math.max(1, scale));
        }
    }

    /** Diagonal bands and a seeded diamond emblem with runes around it. */
    private static void fantasy(Graphics2D g, Random random, int width, int height, int scale, Color base, int detail) {
        g.setStroke(new BasicStroke(Math.max(1, scale)));
        for (int band = -height; band < width; band += Math.max(3, (width * 2) / detail)) {
            g.setColor(new Color(255, 255, 255, 25 + random.nextInt(40)));
            g.drawLine(band, height, band + height, 0);
        }
        int cx = 6 * scale;
        int cy = 9 * scale;
        int r = (3 + random.nextInt(3)) * scale;
        Polygon diamond = new Polygon(new int[]{cx, cx + r, cx, cx - r}, new int[]{cy - r, cy, cy + r, cy}, 4);
        g.setColor(new Color(0xE8C31E));
        g.fillPolygon(diamond);
        g.setColor(shade(base, 0.4f));
        g.drawPolygon(diamond);
        for (int rune = 0; rune < detail; rune++) {
            double angle = random.nextDouble() * Math.PI * 2;
            int distance = r + (2 + random.nextInt(4)) * scale;
            int x = cx + (int) (Math.cos(angle) * distance);
            int y = cy + (int) (Math.sin(angle) * distance);
            g.setColor(new Color(255, 240, 200, 180));
            g.drawLine(x, y, x + random.nextInt(3) * scale - scale, y + scale);
        }
    }

    /** Soft glow, a moon and seeded sparkles. */
    private static void anime(Graphics2D g, Random random, int width, int height, int scale, Color base, int detail) {
        int moon = (3 + random.nextInt(3)) * scale;
        int mx = (2 + random.nextInt(5)) * scale;
        int my = (3 + random.nextInt(8)) * scale;
        g.setColor(new Color(255, 255, 255, 60));
        g.fillOval(mx - moon, my - moon, moon * 4, moon * 4);
        g.setColor(new Color(255, 245, 230));
        g.fillOval(mx, my, moon * 2, moon * 2);
        g.setColor(shade(base, 1.1f));
        g.fillOval(mx + moon / 2, my - moon / 4, moon * 2, moon * 2);
        for (int star = 0; star < detail * 2; star++) {
            int x = random.nextInt(width);
            int y = random.nextInt(height);
            int arm = Math.max(1, scale * (1 + random.nextInt(2)) / 2);
            g.setColor(new Color(255, 255, 255, 150 + random.nextInt(105)));
            g.drawLine(x - arm, y, x + arm, y);
            g.drawLine(x, y - arm, x, y + arm);
        }
    }

    /** Seeded vertical stripes in shades of the base colour (any other style name). */
    private static void stripes(Graphics2D g, Random random, int width, int height, int scale, Color base, int detail) {
        int x = 0;
        while (x < width) {
            int stripe = Math.max(1, (1 + random.nextInt(4)) * scale * 12 / detail);
            g.setColor(shade(base, 0.6f + random.nextFloat() * 0.8f));
            g.fillRect(x, 0, stripe, height);
            x += stripe;
        }
    }

    private static Color shade(Color color, float factor) {
        return new Color(
                Math.min(255, Math.round(color.getRed() * factor + (factor > 1 ? 20 * (factor - 1) : 0))),
                Math.min(255, Math.round(color.getGreen() * factor + (factor > 1 ? 20 * (factor - 1) : 0))),
                Math.min(255, Math.round(color.getBlue() * factor + (factor > 1 ? 20 * (factor - 1) : 0))));
    }

    private static Color complement(Color color) {
        return new Color(255 - color.getRed(), 255 - color.getGreen(), 255 - color.getBlue());
    }
}
