/*
 * Stand-in host: not Fabric's code. A Fabric dedicated server run: loads only the mods' "main"
 * entrypoints, as Fabric Loader does on a server, and serves stand-in clients on 127.0.0.1.
 */
package stubhost.fabric;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import stubhost.net.GameServer;

public final class FabricServerGame {
    private FabricServerGame() {
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(FabricGame.option(args, "--gameDir", "run-server"));
        FabricLoader loader = FabricLoader.init(gameDir, gameDir.resolve("config"));
        FabricGame.bridgeEvents();
        // Only "main" here; Fabric Loader also runs every "server" entrypoint on a dedicated
        // server.
        loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        GameServer server = GameServer.start(Integer.parseInt(args[0]));
        System.out.println("[servidor] escutando em 127.0.0.1:" + server.port() + " (digite stop para parar)");
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null && !line.trim().equals("stop")) {
            // Only "stop" is a server command here.
        }
        if (line == null) {
            // No console (standard input closed): serve until the process is killed.
            Thread.currentThread().join();
        }
        server.stop();
    }
}
