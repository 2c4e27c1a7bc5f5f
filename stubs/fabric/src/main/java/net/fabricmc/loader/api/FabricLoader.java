/*
 * Stand-in for Fabric Loader's FabricLoader: not Fabric's code. Reads every fabric.mod.json on the
 * class path, keeps each mod's id, version and entrypoints, and answers the game and config
 * folders of the run.
 */
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
    private static FabricLoader instance;

    private final Path gameDir;
    private final Path configDir;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final Map<String, List<String>> entrypoints = new LinkedHashMap<>();

    private FabricLoader(Path gameDir, Path configDir) {
        this.gameDir = gameDir;
        this.configDir = configDir;
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    readMod(JsonParser.parseReader(reader).getAsJsonObject());
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private void readMod(JsonObject json) {
        String id = json.get("id").getAsString();
        // A missing version becomes "0" here, while Fabric Loader rejects a fabric.mod.json
        // without one.
        String version = json.has("version") ? json.get("version").getAsString() : "0";
        mods.put(id, new ModContainer(id, version));
        if (json.has("entrypoints")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("entrypoints").entrySet()) {
                for (JsonElement element : entry.getValue().getAsJsonArray()) {
                    // In the object form only "value" is read; any "adapter" key is ignored.
                    String value = element.isJsonObject() ? element.getAsJsonObject().get("value").getAsString() : element.getAsString();
                    entrypoints.computeIfAbsent(entry.getKey(), key -> new ArrayList<>()).add(value);
                }
            }
        }
    }

    /** Host: sets up the loader of this run (called once by the launcher). */
    public static FabricLoader init(Path gameDir, Path configDir) {
        instance = new FabricLoader(gameDir, configDir);
        return instance;
    }

    /**
     * Gives null until init runs, unlike Fabric Loader, whose instance exists before any mod code
     * runs.
     */
    public static FabricLoader getInstance() {
        return instance;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return configDir;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    /** Host: builds every entrypoint of the given kind, in the order the mods declare them. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (String className : entrypoints.getOrDefault(key, List.of())) {
            try {
                Class<?> entryClass = Class.forName(className, true, FabricLoader.class.getClassLoader());
                // Each entry is built only through its no-argument constructor; Fabric Loader's
                // "Class::member" references are not resolved, and a failure comes as
                // IllegalStateException, not EntrypointException.
                result.add(type.cast(entryClass.getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Entrypoint " + key + " invalido: " + className, exception);
            }
        }
        return result;
    }
}
