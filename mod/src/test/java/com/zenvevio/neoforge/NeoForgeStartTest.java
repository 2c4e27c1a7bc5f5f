package com.zenvevio.neoforge;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubhost.launch.GameSession;
import stubhost.neoforge.NeoForgeLauncher;

/** The mod's NeoForge start, run through the NeoForge stand-in with no Fabric class in the run. */
class NeoForgeStartTest {
    @TempDir
    Path gameDir;

    @Test
    void startsWithoutFabricAndF9OpensTheTutorialThenThePanel() throws Exception {
        GameSession session = NeoForgeLauncher.launch("--gameDir", gameDir.toString());
        // The console lives in the run's class loader; the test JVM's Fabric stand-in is kept out of it.
        ClassLoader run = session.getClass().getClassLoader();
        assertThrows(ClassNotFoundException.class, () -> Class.forName("net.fabricmc.loader.api.FabricLoader", false, run));

        assertTrue(session.command("join Steve").contains("entrou no mundo como Steve"));
        // F9 is NeoForgeInit's key mapping, read by its client tick subscriber.
        assertTrue(session.command("key F9").contains("tecla F9 -> TutorialScreen"));
        for (int page = 1; page < 4; page++) {
            session.command("click Next");
        }
        String panel = session.command("click Open panel");
        assertTrue(panel.contains("CapeConfigScreen"), panel);
        session.command("quit");
    }
}
