package com.zenvevio.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import stubhost.fabric.FabricLauncher;
import stubhost.launch.GameSession;

/**
 * The mod's mixins as the weaving class loader of the Fabric run applies them: one game for the
 * class, tutorial already seen, Steve in a singleplayer world. Each test leaves the cape shown.
 * (Not in the mixin package: Mixin refuses any class of it loaded through the weaving loader.)
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MixinHooksTest {
    /**
     * The directory is static because the PER_CLASS lifecycle shares one game and its directory
     * across all tests.
     */
    @TempDir
    static Path gameDir;
    private GameSession game;

    @BeforeAll
    void launchAndJoin() throws Exception {
        // The flag is written before launch so the first command opens the panel rather than the
        // tutorial.
        Files.writeString(Files.createDirectories(gameDir.resolve("config")).resolve("adaptivecapes.properties"),
                "hasSeenTutorial=true\n");
        game = FabricLauncher.launch("--gameDir", gameDir.toString());
        assertTrue(game.command("join Steve").contains("entrou no mundo como Steve"));
    }

    private String run(String command, String expected) {
        String output = game.command(command);
        assertTrue(output.contains(expected), command + " -> " + output);
        return output;
    }

    /** The x,y of the visible widget with this label in a {@code screen} listing. */
    private static int[] position(String screen, String label) {
        // This matches `] <type> "<label>" at x,y` and allows negative coordinates. Quoting keeps
        // the dots in labels such as "Options..." literal.
        Matcher matcher = Pattern.compile("\\] \\w+ \"" + Pattern.quote(label) + "\" at (-?\\d+),(-?\\d+)").matcher(screen);
        assertTrue(matcher.find(), label + " not in " + screen);
        return new int[] {Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))};
    }

    @Test
    void titleScreenHasTheTopRightButtonWithTooltipThatOpensThePanel() {
        game.command("title");
        run("screen", "\"AdaptiveCaps\" at 312,8 160x20 tooltip=\"Open the AdaptiveCaps panel");
        run("click AdaptiveCaps", "-> CapeConfigScreen");
        run("esc", "esc -> TitleScreen");
    }

    @Test
    void pauseMenuHasTheButtonUnderOptionsAndPushesTheRowsBelowDown() {
        game.command("pause");
        String screen = game.command("screen");
        int[] options = position(screen, "Options...");
        // 24 is one button row: the mod's button sits one row under Options.
        assertEquals(options[1] + 24, position(screen, "AdaptiveCaps Capes")[1], screen);
        // Vanilla puts Save and Quit one row under Options; the mod's row now sits between them.
        assertEquals(options[1] + 48, position(screen, "Save and Quit to Title")[1], screen);
        // Open to LAN shares the Options row, so only the rows below it move.
        assertEquals(options[1], position(screen, "Open to LAN")[1], screen);
        run("click AdaptiveCaps Capes", "-> CapeConfigScreen");
        run("esc", "esc -> PauseScreen");
    }

    @Test
    void renderStateCarriesTheLocalCapeAndTheVanillaOneWhenHidden() {
        run("render", "Steve: cape=adaptivecapes:dynamic_capes/");
        run("render", "showCape=true");
        // Hide the own cape with the panel's Show / hide action (the first of the two such labels).
        game.command("command capas");
        run("click Show / hid", "-> CapeConfigScreen");
        game.command("esc");
        // A dash means no texture, so hiding removes the cape and leaves no elytra in its place.
        run("render", "Steve: cape=- elytra=- showCape=false");
        game.command("command capas");
        game.command("click Show / hid");
        game.command("esc");
        run("render", "cape=adaptivecapes:dynamic_capes/");
    }

    @Test
    void elytraTakesTheCapeTextureAndIsThinned() {
        game.command("elytra on");
        String render = game.command("render");
        // The elytra is taken off before the assertions, so a failure still leaves the cape shown
        // for the other tests.
        game.command("elytra off");
        assertTrue(render.contains("cape=- elytra=adaptivecapes:dynamic_elytra/"), render);
        assertTrue(render.contains("showCape=false"), render);
        // 0.08 is the default elytraThicknessScale.
        assertTrue(render.contains("elytraScaleZ=0.08"), render);
    }

    @Test
    void tabListStarsTheLocalPlayer() {
        run("tab", "★ Steve");
    }
}
