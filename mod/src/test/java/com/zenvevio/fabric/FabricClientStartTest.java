package com.zenvevio.fabric;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import stubhost.fabric.FabricLauncher;
import stubhost.launch.GameSession;

/**
 * The Fabric client start, run through the Fabric stand-in: one game for the class (it is static),
 * starting with no config, so the tutorial is not yet seen, and Steve in a world with no screen
 * open (out of a world, closing a screen shows the title screen); the methods run in order on it.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FabricClientStartTest {
    /**
     * The directory is static because the PER_CLASS lifecycle shares one game and its directory
     * across the ordered methods.
     */
    @TempDir
    static Path gameDir;
    private GameSession game;

    @BeforeAll
    void launch() throws Exception {
        // No config file is written first, so the tutorial has not been seen and the first command
        // opens it.
        game = FabricLauncher.launch("--gameDir", gameDir.toString());
        assertOutput("join Steve", "entrou no mundo como Steve");
    }

    private void assertOutput(String command, String expected) {
        String output = game.command(command);
        assertTrue(output.contains(expected), command + " -> " + output);
    }

    @Test
    @Order(1)
    void commandsOpenTheTutorialUntilSeenThenThePanelWithoutStacking() {
        assertOutput("command capas", "comando executado: /capas");
        assertOutput("screen", "tela: TutorialScreen");
        // Three clicks of Next go from page 1 to the last page, which offers Open panel.
        for (int page = 1; page < 4; page++) {
            game.command("click Next");
        }
        assertOutput("click Open panel", "-> CapeConfigScreen");
        // Inside a world, closing the panel leaves no screen open.
        assertOutput("esc", "esc -> (nenhuma tela)");

        assertOutput("command adaptivecapes painel", "comando executado");
        assertOutput("screen", "tela: CapeConfigScreen");
        // The command is repeated while the panel is open. It must not stack a second panel.
        game.command("command capas");
        assertOutput("screen", "tela: CapeConfigScreen");
        // A second panel stacked on the first would be its parent's child: Escape would land on the first one.
        assertOutput("esc", "esc -> (nenhuma tela)");
    }

    @Test
    @Order(2)
    void f9AndModMenuOpenThePanel() {
        assertOutput("key F9", "tecla F9 -> CapeConfigScreen");
        assertOutput("esc", "esc -> (nenhuma tela)");
        assertOutput("modmenu", "tela aberta: CapeConfigScreen");
        game.command("esc");
    }

    @Test
    @Order(3)
    void finishedTutorialIsSavedWhenTheGameQuits() throws Exception {
        // Quitting ends the shared game, so this test runs last. The settings file is written on
        // quit.
        assertOutput("quit", "jogo encerrado");
        String properties = Files.readString(gameDir.resolve("config/adaptivecapes.properties"));
        // Only an exact line counts, so a longer value starting with true would fail.
        assertTrue(properties.lines().anyMatch("hasSeenTutorial=true"::equals), properties);
    }
}
