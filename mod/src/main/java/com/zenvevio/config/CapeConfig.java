/*
 * Holds the mod's settings and round-trips them through a Java properties file in the config
 * directory. load builds an object with every default, then read overwrites each field from the
 * file through small parsers that fall back to that default. save writes the values map, in its
 * fixed order, to a temporary file and moves it over the real one. read and values must list the
 * same keys: a key present in only one of them is written but never read back, or read but never
 * written. The getters and the three setters share these fields with the rest of the mod.
 */
package com.zenvevio.config;

import com.zenvevio.AdaptiveCapes;
import com.zenvevio.network.CapeCloudSyncService;

import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Mod settings, stored as key=value lines in {@code <configDir>/adaptivecapes.properties}. Every
 * key is the name of its accessor. A missing file, key or unreadable value keeps the default, and
 * no range checks happen here: callers clamp the numbers where they need to.
 */
public final class CapeConfig {
    /**
     * Used by load and save and as the base of the .tmp name, so renaming it moves both the file
     * and its temporary sibling.
     */
    private static final String FILE_NAME = "adaptivecapes.properties";

    /** How the local cape reaches other players while cloud sync is off. */
    public enum SyncMode {
        /** Nothing is uploaded or requested; only the local player sees the cape. */
        LOCAL_ONLY,
        /** Through the Minecraft server when it runs the mod, else through the HTTP relay if set. */
        SERVER_RELAY,
        /** Always through the HTTP relay at syncBaseUrl, even on servers that run the mod. */
        HTTP_RELAY
    }

    /** Directory given to load; save() writes there. */
    private Path configDir;

    // Written from the screens on the client thread and read from IO threads.
    private volatile boolean capeVisible = true;
    private volatile boolean otherCapesVisible = true;
    private volatile boolean hasSeenTutorial;

    /**
     * Unlike the three fields above, this and every field below are assigned only by read during
     * load, so they have no setter.
     */
    private boolean syncEnabled = true;
    /**
     * Saved by enum name, for example SERVER_RELAY, and read back case-insensitively through
     * syncMode.
     */
    private SyncMode syncMode = SyncMode.SERVER_RELAY;
    /**
     * Empty means no HTTP relay; hasHttpRelayConfigured tests it with isBlank.
     */
    private String syncBaseUrl = "";

    private boolean cloudSyncEnabled;
    private boolean cloudUploadEnabled = true;
    private boolean cloudDownloadEnabled = true;
    private String cloudBaseUrl = "";
    /**
     * Once save has run, the file holds this URL, so a later change to the CapeCloudSyncService
     * constant no longer reaches that install.
     */
    private String mojangProfileLookupUrl = CapeCloudSyncService.MOJANG_PROFILE_LOOKUP_URL;
    private int cloudPollIntervalSeconds = 30;
    private int cloudRequestTimeoutSeconds = 15;
    /**
     * 25,165,824 bytes is 24 MiB (24 × 1,048,576), the same default as maxImportFileBytes.
     */
    private int cloudMaxCapeSizeBytes = 25_165_824;
    private int cloudCacheDays = 30;
    private int cloudRetryAttempts = 3;
    private boolean cloudCompressionEnabled = true;

    private String aiGenerationBaseUrl = "";
    private int aiRequestTimeoutSeconds = 60;
    /**
     * 10,485,760 bytes is 10 MiB.
     */
    private int aiMaxCapeSizeBytes = 10_485_760;

    private String sponsorCreditUrl = "https://homepage.example/";

    private int capeQualityWidth = 1024;
    private int capeQualityHeight = 2048;
    private int capeRenderTextureSize = 1536;

    private int maxImportFileBytes = 25_165_824;
    private int maxImportWidth = 8192;
    private int maxImportHeight = 8192;
    /**
     * A long because a pixel count can pass the int range; at the defaults it equals 8192 × 8192 =
     * 67,108,864.
     */
    private long maxImportPixels = 67_108_864L;

    private boolean animatedGifEnabled = true;
    /**
     * 16,777,216 bytes is 16 MiB.
     */
    private int animatedGifMaxFileBytes = 16_777_216;
    private int animatedGifMaxFrames = 60;
    private int animatedGifMaxFps = 30;
    /**
     * 33 ms is 1000 / 30 rounded down, about one frame at the default animatedGifMaxFps.
     */
    private long animatedGifMinFrameDelayMillis = 33L;
    /**
     * 4,194,304 pixels is 2048 × 2048.
     */
    private long animatedGifMaxPixels = 4_194_304L;

    private int editorPreviewFps = 30;
    private long editorTextureUpdateDebounceMillis = 100L;
    private long editorSaveDebounceMillis = 1500L;

    private boolean elytraCustomEnabled = true;
    private boolean elytraUseCapeDesign = true;
    /**
     * 1536x768 is 24 times 64x32 on both axes.
     */
    private String elytraGeneratedResolution = "1536x768";
    private boolean elytraSwapWings;
    private boolean elytraMirrorLeftWing;
    private boolean elytraMirrorRightWing;
    /**
     * Stored as free text; read does not check it against the values the accessor names.
     */
    private String elytraImageFit = "contain";
    /**
     * A non-finite value in the file is refused by doubleValue, so this stays 1.0.
     */
    private double elytraZoom = 1.0;
    private boolean elytraCropCenter = true;
    private boolean elytraUseWingMask = true;
    private boolean elytraUseNearestNeighbor = true;
    private boolean elytraPreservePixelArt = true;
    private boolean elytraAvoidBlur = true;
    /**
     * Saved as "0.08" through Float's toString, parsed back as a double and cast, which gives
     * 0.08f again.
     */
    private float elytraThicknessScale = 0.08f;

    /**
     * Private, so load is the only way to get an instance and configDir is always assigned through
     * it.
     */
    private CapeConfig() {
    }

    /**
     * Never throws. An unreadable file gives all defaults; a single bad value gives the default for
     * that key only. The directory is remembered for {@link #save()}.
     */
    public static CapeConfig load(Path configDir) {
        CapeConfig config = new CapeConfig();
        // Set before any reading, so a config that fell back to defaults can still save to this
        // directory.
        config.configDir = configDir;
        try {
            Path file = configDir.resolve(FILE_NAME);
            // A missing file, or a directory with this name, leaves every default; nothing is
            // written until save.
            if (!Files.isRegularFile(file)) {
                return config;
            }
            // Decoding through String replaces invalid UTF-8 instead of failing on it.
            Properties properties = new Properties();
            // Properties.load on a Reader still decodes backslash escapes, so the \n and \\
            // sequences written by escape come back as a newline and a backslash.
            properties.load(new StringReader(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)));
            // read uses each field's current value, the default here, as its fallback, so only
            // keys present in the file change anything.
            config.read(properties);
        } catch (Exception exception) {
            // read() cannot fail, so reaching here means no value was applied yet.
            AdaptiveCapes.LOGGER.warn("[ZenveVio Capes] Nao foi possivel ler {}. Usando valores padrao.", FILE_NAME, exception);
        }
        return config;
    }

    /** Saves to the directory given to load. Never throws; a failure is only logged. */
    public void save() {
        // Setters only change memory; a caller must call this afterwards for a change to survive a
        // restart.
        save(this.configDir);
    }

    /** Never throws; a failure is only logged. The file is replaced through a temporary file. */
    public synchronized void save(Path configDir) {
        try {
            // Creates the directory tree on the first save, so a fresh install can write without
            // it existing.
            Files.createDirectories(configDir);
            Path file = configDir.resolve(FILE_NAME);
            // A fixed sibling name; synchronized keeps two saves from writing this same temporary
            // file at once.
            Path temp = file.resolveSibling(FILE_NAME + ".tmp");
            // try-with-resources flushes and closes the writer before the move, so the file that
            // gets moved is complete.
            try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                writer.write("# Configuracao do ZenveVio Capes\n");
                for (Map.Entry<String, Object> entry : values().entrySet()) {
                    // Keys are plain identifiers and go out unescaped; values go through escape,
                    // so a backslash in a URL is written as two.
                    writer.write(entry.getKey() + "=" + escape(String.valueOf(entry.getValue())) + "\n");
                }
            }
            // Only a fully written temporary file replaces the old one; if writing throws first,
            // the previous file stays as it was.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception exception) {
            AdaptiveCapes.LOGGER.warn("[ZenveVio Capes] Nao foi possivel salvar {}.", FILE_NAME, exception);
        }
    }

    /** Every stored setting in file order; the keys are the accessor names. */
    private Map<String, Object> values() {
        // LinkedHashMap keeps insertion order, so every save lists the keys in exactly this
        // sequence.
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("capeVisible", capeVisible);
        values.put("otherCapesVisible", otherCapesVisible);
        values.put("hasSeenTutorial", hasSeenTutorial);
        values.put("syncEnabled", syncEnabled);
        // String.valueOf on the enum yields its name, the form syncMode parses.
        values.put("syncMode", syncMode);
        values.put("syncBaseUrl", syncBaseUrl);
        values.put("cloudSyncEnabled", cloudSyncEnabled);
        values.put("cloudUploadEnabled", cloudUploadEnabled);
        values.put("cloudDownloadEnabled", cloudDownloadEnabled);
        values.put("cloudBaseUrl", cloudBaseUrl);
        values.put("mojangProfileLookupUrl", mojangProfileLookupUrl);
        values.put("cloudPollIntervalSeconds", cloudPollIntervalSeconds);
        values.put("cloudRequestTimeoutSeconds", cloudRequestTimeoutSeconds);
        values.put("cloudMaxCapeSizeBytes", cloudMaxCapeSizeBytes);
        values.put("cloudCacheDays", cloudCacheDays);
        values.put("cloudRetryAttempts", cloudRetryAttempts);
        values.put("cloudCompressionEnabled", cloudCompressionEnabled);
        values.put("aiGenerationBaseUrl", aiGenerationBaseUrl);
        values.put("aiRequestTimeoutSeconds", aiRequestTimeoutSeconds);
        values.put("aiMaxCapeSizeBytes", aiMaxCapeSizeBytes);
        values.put("sponsorCreditUrl", sponsorCreditUrl);
        values.put("capeQualityWidth", capeQualityWidth);
        values.put("capeQualityHeight", capeQualityHeight);
        values.put("capeRenderTextureSize", capeRenderTextureSize);
        values.put("maxImportFileBytes", maxImportFileBytes);
        values.put("maxImportWidth", maxImportWidth);
        values.put("maxImportHeight", maxImportHeight);
        // Boxed as Long and written as plain digits, which longValue reads back.
        values.put("maxImportPixels", maxImportPixels);
        values.put("animatedGifEnabled", animatedGifEnabled);
        values.put("animatedGifMaxFileBytes", animatedGifMaxFileBytes);
        values.put("animatedGifMaxFrames", animatedGifMaxFrames);
        values.put("animatedGifMaxFps", animatedGifMaxFps);
        values.put("animatedGifMinFrameDelayMillis", animatedGifMinFrameDelayMillis);
        values.put("animatedGifMaxPixels", animatedGifMaxPixels);
        values.put("editorPreviewFps", editorPreviewFps);
        values.put("editorTextureUpdateDebounceMillis", editorTextureUpdateDebounceMillis);
        values.put("editorSaveDebounceMillis", editorSaveDebounceMillis);
        values.put("elytraCustomEnabled", elytraCustomEnabled);
        values.put("elytraUseCapeDesign", elytraUseCapeDesign);
        values.put("elytraGeneratedResolution", elytraGeneratedResolution);
        values.put("elytraSwapWings", elytraSwapWings);
        values.put("elytraMirrorLeftWing", elytraMirrorLeftWing);
        values.put("elytraMirrorRightWing", elytraMirrorRightWing);
        values.put("elytraImageFit", elytraImageFit);
        // Double.toString gives text such as "1.0", which doubleValue parses back unchanged.
        values.put("elytraZoom", elytraZoom);
        values.put("elytraCropCenter", elytraCropCenter);
        values.put("elytraUseWingMask", elytraUseWingMask);
        values.put("elytraUseNearestNeighbor", elytraUseNearestNeighbor);
        values.put("elytraPreservePixelArt", elytraPreservePixelArt);
        values.put("elytraAvoidBlur", elytraAvoidBlur);
        values.put("elytraThicknessScale", elytraThicknessScale);
        return values;
    }

    /**
     * Called only from load on a fresh object, so every fallback below is a default; the order of
     * the assignments does not matter, since no parse depends on another.
     */
    private void read(Properties p) {
        capeVisible = bool(p, "capeVisible", capeVisible);
        otherCapesVisible = bool(p, "otherCapesVisible", otherCapesVisible);
        hasSeenTutorial = bool(p, "hasSeenTutorial", hasSeenTutorial);
        syncEnabled = bool(p, "syncEnabled", syncEnabled);
        syncMode = syncMode(p, "syncMode", syncMode);
        syncBaseUrl = string(p, "syncBaseUrl", syncBaseUrl);
        cloudSyncEnabled = bool(p, "cloudSyncEnabled", cloudSyncEnabled);
        cloudUploadEnabled = bool(p, "cloudUploadEnabled", cloudUploadEnabled);
        cloudDownloadEnabled = bool(p, "cloudDownloadEnabled", cloudDownloadEnabled);
        cloudBaseUrl = string(p, "cloudBaseUrl", cloudBaseUrl);
        mojangProfileLookupUrl = string(p, "mojangProfileLookupUrl", mojangProfileLookupUrl);
        cloudPollIntervalSeconds = integer(p, "cloudPollIntervalSeconds", cloudPollIntervalSeconds);
        cloudRequestTimeoutSeconds = integer(p, "cloudRequestTimeoutSeconds", cloudRequestTimeoutSeconds);
        cloudMaxCapeSizeBytes = integer(p, "cloudMaxCapeSizeBytes", cloudMaxCapeSizeBytes);
        cloudCacheDays = integer(p, "cloudCacheDays", cloudCacheDays);
        cloudRetryAttempts = integer(p, "cloudRetryAttempts", cloudRetryAttempts);
        cloudCompressionEnabled = bool(p, "cloudCompressionEnabled", cloudCompressionEnabled);
        aiGenerationBaseUrl = string(p, "aiGenerationBaseUrl", aiGenerationBaseUrl);
        aiRequestTimeoutSeconds = integer(p, "aiRequestTimeoutSeconds", aiRequestTimeoutSeconds);
        aiMaxCapeSizeBytes = integer(p, "aiMaxCapeSizeBytes", aiMaxCapeSizeBytes);
        sponsorCreditUrl = string(p, "sponsorCreditUrl", sponsorCreditUrl);
        capeQualityWidth = integer(p, "capeQualityWidth", capeQualityWidth);
        capeQualityHeight = integer(p, "capeQualityHeight", capeQualityHeight);
        capeRenderTextureSize = integer(p, "capeRenderTextureSize", capeRenderTextureSize);
        maxImportFileBytes = integer(p, "maxImportFileBytes", maxImportFileBytes);
        maxImportWidth = integer(p, "maxImportWidth", maxImportWidth);
        maxImportHeight = integer(p, "maxImportHeight", maxImportHeight);
        maxImportPixels = longValue(p, "maxImportPixels", maxImportPixels);
        animatedGifEnabled = bool(p, "animatedGifEnabled", animatedGifEnabled);
        animatedGifMaxFileBytes = integer(p, "animatedGifMaxFileBytes", animatedGifMaxFileBytes);
        animatedGifMaxFrames = integer(p, "animatedGifMaxFrames", animatedGifMaxFrames);
        animatedGifMaxFps = integer(p, "animatedGifMaxFps", animatedGifMaxFps);
        animatedGifMinFrameDelayMillis = longValue(p, "animatedGifMinFrameDelayMillis", animatedGifMinFrameDelayMillis);
        animatedGifMaxPixels = longValue(p, "animatedGifMaxPixels", animatedGifMaxPixels);
        editorPreviewFps = integer(p, "editorPreviewFps", editorPreviewFps);
        editorTextureUpdateDebounceMillis = longValue(p, "editorTextureUpdateDebounceMillis", editorTextureUpdateDebounceMillis);
        editorSaveDebounceMillis = longValue(p, "editorSaveDebounceMillis", editorSaveDebounceMillis);
        elytraCustomEnabled = bool(p, "elytraCustomEnabled", elytraCustomEnabled);
        elytraUseCapeDesign = bool(p, "elytraUseCapeDesign", elytraUseCapeDesign);
        elytraGeneratedResolution = string(p, "elytraGeneratedResolution", elytraGeneratedResolution);
        elytraSwapWings = bool(p, "elytraSwapWings", elytraSwapWings);
        elytraMirrorLeftWing = bool(p, "elytraMirrorLeftWing", elytraMirrorLeftWing);
        elytraMirrorRightWing = bool(p, "elytraMirrorRightWing", elytraMirrorRightWing);
        elytraImageFit = string(p, "elytraImageFit", elytraImageFit);
        elytraZoom = doubleValue(p, "elytraZoom", elytraZoom);
        elytraCropCenter = bool(p, "elytraCropCenter", elytraCropCenter);
        elytraUseWingMask = bool(p, "elytraUseWingMask", elytraUseWingMask);
        elytraUseNearestNeighbor = bool(p, "elytraUseNearestNeighbor", elytraUseNearestNeighbor);
        elytraPreservePixelArt = bool(p, "elytraPreservePixelArt", elytraPreservePixelArt);
        elytraAvoidBlur = bool(p, "elytraAvoidBlur", elytraAvoidBlur);
        // Widened to double for parsing and cast back; a value beyond float range becomes infinity
        // after the cast.
        elytraThicknessScale = (float) doubleValue(p, "elytraThicknessScale", elytraThicknessScale);
    }

    // Each parser returns the fallback for a missing key or a value it cannot read.

    private static String string(Properties p, String key, String fallback) {
        // A key present with an empty value returns "" rather than the fallback; trim also drops
        // trailing spaces the file may carry.
        String value = p.getProperty(key);
        return value == null ? fallback : value.trim();
    }

    private static boolean bool(Properties p, String key, boolean fallback) {
        // The empty fallback matches neither word, so a missing key also ends at the fallback.
        String value = string(p, key, "");
        // Case-insensitive: "TRUE" and "False" are read, while "yes", "1" or "on" keep the
        // fallback.
        if (value.equalsIgnoreCase("true")) {
            return true;
        }
        if (value.equalsIgnoreCase("false")) {
            return false;
        }
        return fallback;
    }

    private static int integer(Properties p, String key, int fallback) {
        try {
            // A missing key parses the fallback's own text back; "30s", "" or "3000000000", which
            // overflows int, throw and give the fallback.
            return Integer.parseInt(string(p, key, Integer.toString(fallback)));
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    private static long longValue(Properties p, String key, long fallback) {
        try {
            // Same rules as integer, with the long range as the overflow limit.
            return Long.parseLong(string(p, key, Long.toString(fallback)));
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    private static double doubleValue(Properties p, String key, double fallback) {
        try {
            double value = Double.parseDouble(string(p, key, Double.toString(fallback)));
            // Double.parseDouble accepts "NaN", "Infinity" and "1e400", which becomes infinity;
            // all three are refused here and keep the fallback.
            return Double.isFinite(value) ? value : fallback;
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    private static SyncMode syncMode(Properties p, String key, SyncMode fallback) {
        try {
            // Locale.ROOT makes "http_relay" match HTTP_RELAY under any default locale; under a
            // Turkish locale a plain toUpperCase turns i into a dotted capital and "local_only"
            // would miss LOCAL_ONLY.
            return SyncMode.valueOf(string(p, key, fallback.name()).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return fallback;
        }
    }

    /** Escapes what Properties.load would otherwise read differently: backslashes and line breaks. */
    private static String escape(String value) {
        // Backslashes are doubled first, since doubling them last would also double the
        // backslashes added for line breaks; a value holding a real newline is saved as a
        // backslash followed by n.
        return value.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    public boolean capeVisible() {
        return capeVisible;
    }

    public void setCapeVisible(boolean capeVisible) {
        this.capeVisible = capeVisible;
    }

    /** Hides or shows the capes of other players; the local cape ignores it. */
    public boolean otherCapesVisible() {
        return otherCapesVisible;
    }

    public void setOtherCapesVisible(boolean otherCapesVisible) {
        this.otherCapesVisible = otherCapesVisible;
    }

    /** While false, the tutorial opens in place of the config screen. */
    public boolean hasSeenTutorial() {
        return hasSeenTutorial;
    }

    public void setHasSeenTutorial(boolean hasSeenTutorial) {
        this.hasSeenTutorial = hasSeenTutorial;
    }

    public boolean syncEnabled() {
        return syncEnabled;
    }

    public SyncMode syncMode() {
        return syncMode;
    }

    /** Base URL of the HTTP relay; empty when none is configured. */
    public String syncBaseUrl() {
        return syncBaseUrl;
    }

    public boolean hasHttpRelayConfigured() {
        // isBlank also treats spaces-only text as unset, though read already trims values.
        return !syncBaseUrl.isBlank();
    }

    /** While on, the cloud replaces the server relay and the HTTP relay. */
    public boolean cloudSyncEnabled() {
        return cloudSyncEnabled;
    }

    public boolean cloudUploadEnabled() {
        return cloudUploadEnabled;
    }

    public boolean cloudDownloadEnabled() {
        return cloudDownloadEnabled;
    }

    /** Root or /api/v1 URL of the cloud API; empty when none is configured. */
    public String cloudBaseUrl() {
        return cloudBaseUrl;
    }

    public boolean hasCloudConfigured() {
        return !cloudBaseUrl.isBlank();
    }

    /** Name-to-UUID lookup tried when the cloud's by-name route fails; the name is appended. */
    public String mojangProfileLookupUrl() {
        return mojangProfileLookupUrl;
    }

    public int cloudPollIntervalSeconds() {
        return cloudPollIntervalSeconds;
    }

    public int cloudRequestTimeoutSeconds() {
        return cloudRequestTimeoutSeconds;
    }

    public int cloudMaxCapeSizeBytes() {
        return cloudMaxCapeSizeBytes;
    }

    public int cloudCacheDays() {
        return cloudCacheDays;
    }

    public int cloudRetryAttempts() {
        return cloudRetryAttempts;
    }

    public boolean cloudCompressionEnabled() {
        return cloudCompressionEnabled;
    }

    /** Root or /api/v1 URL of the AI generation API; empty when none is configured. */
    public String aiGenerationBaseUrl() {
        return aiGenerationBaseUrl;
    }

    public boolean hasAiGenerationConfigured() {
        return !aiGenerationBaseUrl.isBlank();
    }

    public int aiRequestTimeoutSeconds() {
        return aiRequestTimeoutSeconds;
    }

    public int aiMaxCapeSizeBytes() {
        return aiMaxCapeSizeBytes;
    }

    public String sponsorCreditUrl() {
        return sponsorCreditUrl;
    }

    /** Width of the art a configured import is resized to. */
    public int capeQualityWidth() {
        return capeQualityWidth;
    }

    public int capeQualityHeight() {
        return capeQualityHeight;
    }

    /** The configured art size as a WIDTHxHEIGHT label; derived, not stored. */
    public String capeQualityResolution() {
        // Built from the two ints on every call, for example "1024x2048" at the defaults.
        return capeQualityWidth + "x" + capeQualityHeight;
    }

    public int capeRenderTextureSize() {
        return capeRenderTextureSize;
    }

    public int maxImportFileBytes() {
        return maxImportFileBytes;
    }

    public int maxImportWidth() {
        return maxImportWidth;
    }

    public int maxImportHeight() {
        return maxImportHeight;
    }

    public long maxImportPixels() {
        return maxImportPixels;
    }

    public boolean animatedGifEnabled() {
        return animatedGifEnabled;
    }

    public int animatedGifMaxFileBytes() {
        return animatedGifMaxFileBytes;
    }

    public int animatedGifMaxFrames() {
        return animatedGifMaxFrames;
    }

    public int animatedGifMaxFps() {
        return animatedGifMaxFps;
    }

    public long animatedGifMinFrameDelayMillis() {
        return animatedGifMinFrameDelayMillis;
    }

    /** Limit for the GIF canvas and each of its frames. */
    public long animatedGifMaxPixels() {
        return animatedGifMaxPixels;
    }

    public int editorPreviewFps() {
        return editorPreviewFps;
    }

    public long editorTextureUpdateDebounceMillis() {
        return editorTextureUpdateDebounceMillis;
    }

    public long editorSaveDebounceMillis() {
        return editorSaveDebounceMillis;
    }

    public boolean elytraCustomEnabled() {
        return elytraCustomEnabled;
    }

    public boolean elytraUseCapeDesign() {
        return elytraUseCapeDesign;
    }

    /** WIDTHxHEIGHT of the generated elytra texture, which sets its scale over 64x32. */
    public String elytraGeneratedResolution() {
        return elytraGeneratedResolution;
    }

    public boolean elytraSwapWings() {
        return elytraSwapWings;
    }

    public boolean elytraMirrorLeftWing() {
        return elytraMirrorLeftWing;
    }

    public boolean elytraMirrorRightWing() {
        return elytraMirrorRightWing;
    }

    /** "contain" or "cover". */
    public String elytraImageFit() {
        return elytraImageFit;
    }

    public double elytraZoom() {
        return elytraZoom;
    }

    public boolean elytraCropCenter() {
        return elytraCropCenter;
    }

    public boolean elytraUseWingMask() {
        return elytraUseWingMask;
    }

    // The elytra generator samples nearest-neighbour when any of these three is on.

    public boolean elytraUseNearestNeighbor() {
        return elytraUseNearestNeighbor;
    }

    public boolean elytraPreservePixelArt() {
        return elytraPreservePixelArt;
    }

    public boolean elytraAvoidBlur() {
        return elytraAvoidBlur;
    }

    /** Thickness of an elytra that carries the generated texture. */
    public float elytraThicknessScale() {
        return elytraThicknessScale;
    }
}
