package com.zenvevio.neoforge;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubhost.launch.GameSession;
import stubhost.net.GameServer;
import stubhost.neoforge.NeoForgeLauncher;
import stubhost.servers.CloudApiServer;

/** The mod's NeoForge start, run through the NeoForge stand-in with no Fabric class in the run. */
class NeoForgeStartTest {
    @TempDir
    Path gameDir;

    @Test
    void startsWithoutFabricJoinsARemoteServerAndF9OpensTheTutorialThenThePanel() throws Exception {
        // Port 0 takes any free port; the one picked is read back from the server's address.
        HttpServer cloud = CloudApiServer.start(0);
        GameServer server = GameServer.start(0);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Standard output is captured because the cloud server's request lines, checked at the
        // end, are printed there.
        System.setOut(new PrintStream(log, true, StandardCharsets.UTF_8));
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/adaptivecapes.properties"),
                "cloudSyncEnabled=true\ncloudBaseUrl=http://127.0.0.1:" + cloud.getAddress().getPort() + "\n");
        try {
            run(server.port());
        } finally {
            // Output is restored first, so a failed stop cannot keep hiding the console.
            System.setOut(console);
            cloud.stop(0);
            server.stop();
        }
        // The client's login on a remote server starts the cloud session: the quick slots are asked for.
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("GET /api/v1/library/"), log::toString);
    }

    private void run(int port) throws Exception {
        GameSession session = NeoForgeLauncher.launch("--gameDir", gameDir.toString());
        // The console lives in the run's class loader; the test JVM's Fabric stand-in is kept out of it.
        ClassLoader run = session.getClass().getClassLoader();
        // false only looks the class up, without initialising it; the lookup must fail in the
        // run's loader.
        assertThrows(ClassNotFoundException.class, () -> Class.forName("net.fabricmc.loader.api.FabricLoader", false, run));

        assertTrue(session.command("connect 127.0.0.1:" + port + " Steve").contains("conectado"));
        // F9 is NeoForgeInit's key mapping, read by its client tick subscriber.
        assertTrue(session.command("key F9").contains("tecla F9 -> TutorialScreen"));
        // Three Next clicks bring the tutorial to the page that offers Open panel.
        for (int page = 1; page < 4; page++) {
            session.command("click Next");
        }
        String panel = session.command("click Open panel");
        assertTrue(panel.contains("CapeConfigScreen"), panel);
        // The wait gives the cloud session time to send its request before the game quits.
        session.command("wait 1000");
        session.command("quit");
    }
}
