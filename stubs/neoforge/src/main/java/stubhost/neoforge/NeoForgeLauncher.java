/*
 * Stand-in host: not NeoForge's code. The NeoForge run's main class: reads the mixin configs named
 * by every META-INF/neoforge.mods.toml, starts the weaving class loader with them over the class
 * path less the Fabric stand-in (a NeoForge install has no Fabric class) and hands over to
 * NeoForgeGame inside it. Arguments: [--gameDir DIR] [--configDir DIR] (default run and
 * <gameDir>/config).
 */
package stubhost.neoforge;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubhost.launch.GameLauncher;
import stubhost.launch.GameSession;

public final class NeoForgeLauncher {
    private NeoForgeLauncher() {
    }

    public static void main(String[] args) throws Exception {
        GameLauncher.run(weavingLoader(), "stubhost.neoforge.NeoForgeGame", args);
    }

    /** Starts a NeoForge client in this JVM and returns its console (for tests). */
    public static GameSession launch(String... args) throws Exception {
        Class<?> game = Class.forName("stubhost.neoforge.NeoForgeGame", true, weavingLoader());
        return (GameSession) game.getMethod("start", String[].class).invoke(null, (Object) args);
    }

    static ClassLoader weavingLoader() throws IOException {
        List<String> mixinConfigs = new ArrayList<>();
        for (URL url : Collections.list(NeoForgeLauncher.class.getClassLoader().getResources(ModsToml.PATH))) {
            mixinConfigs.addAll(ModsToml.read(url).mixinConfigs);
        }
        return GameLauncher.start(NeoForgeLauncher::isFabric, mixinConfigs);
    }

    /** The Fabric stand-in's class path entry: its jar (stub-fabric-*.jar) or its build folder. */
    static boolean isFabric(String classPathEntry) {
        String path = classPathEntry.replace('\\', '/');
        return path.contains("stub-fabric") || path.contains("stubs/fabric");
    }
}
