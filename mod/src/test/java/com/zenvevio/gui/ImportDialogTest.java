/*
 * Runs the panel's Import button end to end in a child JVM started from the Fabric launcher class
 * on the test classpath, and reads the child's merged console output. Console commands go in on
 * stdin. A zenity script placed first on PATH answers the four file dialogs in turn: a real PNG, a
 * cancel, a file over the configured size limit, and text saved under a .png name. The test then
 * checks the action-bar message for each case, the chat line naming the new cape texture, and the
 * data folder.
 */
package com.zenvevio.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Import button with its real dialog: LWJGL's tinyfd runs zenity (only when DISPLAY is set), so
 * the game runs in a child JVM whose PATH holds a zenity script that answers each dialog in turn.
 */
class ImportDialogTest {
    @TempDir
    Path dir;

    @Test
    @EnabledOnOs(OS.LINUX)
    void importButtonReportsImportedCancelledOversizeAndNotAnImage() throws Exception {
        Path art = PanelGame.png(dir.resolve("art.png"), 512, 256, 0xFF3366CC);
        // The file is 300000 zero bytes, above the 200000-byte limit set below, so the size check
        // refuses it.
        Path big = Files.write(dir.resolve("big.png"), new byte[300_000]);
        // This file is small enough to pass the size limit, so only the format check can refuse
        // it.
        Path text = Files.writeString(dir.resolve("notes.png"), "this is not an image");
        // There is one answer line per dialog, consumed top down; the CANCEL line makes the script
        // exit with status 1, as a cancelled dialog does.
        Path answers = Files.writeString(dir.resolve("answers"), art + "\nCANCEL\n" + big + "\n" + text + "\n");
        Path bin = Files.createDirectories(dir.resolve("bin"));
        // The script answers the --version probe and exits. Any other call removes the first
        // answer line with sed -i 1d, so the next dialog gets the next line, and it prints the
        // chosen path the way zenity does.
        Files.writeString(bin.resolve("zenity"), "#!/bin/sh\n"
                + "case \"$1\" in --version) echo 3.44.0; exit 0;; esac\n"
                + "a=$(head -n 1 " + answers + "); sed -i 1d " + answers + "\n"
                + "[ \"$a\" = CANCEL ] && exit 1\n"
                + "echo \"$a\"\n");
        // The script must be executable to be run from PATH.
        Files.setPosixFilePermissions(bin.resolve("zenity"), PosixFilePermissions.fromString("rwxr-xr-x"));
        Path gameDir = dir.resolve("game");
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/adaptivecapes.properties"), "hasSeenTutorial=true\nmaxImportFileBytes=200000\n");

        // The child uses the same classpath as the test JVM and headless AWT.
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                "stubhost.fabric.FabricLauncher", "--gameDir", gameDir.toString());
        // bin is put first on PATH so this script is found before any installed zenity.
        builder.environment().put("PATH", bin + ":" + System.getenv("PATH"));
        builder.environment().put("DISPLAY", ":0");
        // Stderr is merged, so one read collects all output and the child cannot stall on a full,
        // unread stderr pipe.
        builder.redirectErrorStream(true);
        Process game = builder.start();
        // Closing stdin after the script marks the end of the commands. Each wait gives an import
        // time to finish before the next dialog.
        try (OutputStream in = game.getOutputStream()) {
            in.write(("join Steve\nkey F9\nclick Import image\nwait 2500\nrender\nclick Import image\n"
                    + "click Import image\nwait 2500\nclick Import image\nwait 2500\nchat\nquit\n").getBytes(StandardCharsets.UTF_8));
        }
        // readAllBytes returns only at end of stream, once the child has closed its output.
        String out = new String(game.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // If the child does not exit within 60 seconds the test fails, with the full output as the
        // message.
        assertTrue(game.waitFor(60, TimeUnit.SECONDS), out);

        assertTrue(out.contains("[action bar] AdaptiveCaps: Image imported: art.png"), out);
        assertTrue(out.contains("Steve: cape=adaptivecapes:dynamic_capes/local/"), out);
        assertTrue(Files.exists(gameDir.resolve("config/adaptivecapes/data/capes")), out);
        assertTrue(out.contains("[action bar] AdaptiveCaps: Import cancelled."), out);
        assertTrue(out.contains("[action bar] AdaptiveCaps: Could not import: the file is too large."), out);
        assertTrue(out.contains("[action bar] AdaptiveCaps: Could not import: unsupported image format."), out);
    }
}
