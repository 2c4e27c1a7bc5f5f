package com.zenvevio.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CapeConfigTest {
    @TempDir
    Path dir;

    @Test
    void savedSettingsLoadBack() {
        CapeConfig config = CapeConfig.load(dir);
        config.setCapeVisible(false);
        config.setOtherCapesVisible(false);
        config.setHasSeenTutorial(true);
        config.save();

        CapeConfig loaded = CapeConfig.load(dir);
        assertFalse(loaded.capeVisible());
        assertFalse(loaded.otherCapesVisible());
        assertTrue(loaded.hasSeenTutorial());
    }

    @Test
    void missingFileGivesDefaults() {
        CapeConfig config = CapeConfig.load(dir.resolve("absent"));
        assertTrue(config.capeVisible());
        assertFalse(config.hasSeenTutorial());
        assertEquals(CapeConfig.SyncMode.SERVER_RELAY, config.syncMode());
        assertEquals(25_165_824, config.maxImportFileBytes());
        assertEquals(0.08f, config.elytraThicknessScale());
    }

    @Test
    void unreadableFileGivesAllDefaults() throws Exception {
        // A malformed \\u escape makes the whole file unreadable, so even the good line is dropped.
        Files.writeString(dir.resolve("adaptivecapes.properties"), "cloudRetryAttempts=7\ncapeVisible=\\uZZZZ\n");
        CapeConfig config = CapeConfig.load(dir);
        assertEquals(3, config.cloudRetryAttempts());
        assertTrue(config.capeVisible());
    }

    @Test
    void badValueFallsBackForItsKeyOnly() throws Exception {
        Files.write(dir.resolve("adaptivecapes.properties"), ("cloudRetryAttempts=7\ncapeVisible=maybe\n"
                + "syncMode=nowhere\ncloudPollIntervalSeconds=abc\nelytraZoom=NaN\n\u0000\u00ff\u00fe=junk\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        CapeConfig config = CapeConfig.load(dir);
        assertEquals(7, config.cloudRetryAttempts());
        assertTrue(config.capeVisible());
        assertEquals(CapeConfig.SyncMode.SERVER_RELAY, config.syncMode());
        assertEquals(30, config.cloudPollIntervalSeconds());
        assertEquals(1.0, config.elytraZoom());
    }
}
