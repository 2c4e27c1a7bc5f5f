/*
 * Stand-in host: not Fabric's code. The Fabric run's main class: reads the mixin configs named by
 * every fabric.mod.json, starts the weaving class loader with them and hands over to FabricGame
 * inside it. Arguments: [--gameDir DIR] [--configDir DIR] (default run and run/config).
 */
package stubhost.fabric;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubhost.launch.GameLauncher;
import stubhost.launch.GameSession;

public final class FabricLauncher {
    private FabricLauncher() {
    }

    public static void main(String[] args) throws Exception {
        GameLauncher.run(weavingLoader(), "stubhost.fabric.FabricGame", args);
    }

    /** Starts a Fabric client in this JVM and returns its console (for tests). */
    public static GameSession launch(String... args) throws Exception {
        Class<?> game = Class.forName("stubhost.fabric.FabricGame", true, weavingLoader());
        return (GameSession) game.getMethod("start", String[].class).invoke(null, (Object) args);
    }

    static ClassLoader weavingLoader() throws IOException {
        List<String> mixinConfigs = new ArrayList<>();
        for (URL url : Collections.list(FabricLauncher.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json.has("mixins")) {
                    for (JsonElement element : json.getAsJsonArray("mixins")) {
                        mixinConfigs.add(element.isJsonObject() ? element.getAsJsonObject().get("config").getAsString() : element.getAsString());
                    }
                }
            }
        }
        return GameLauncher.start(entry -> false, mixinConfigs);
    }
}
