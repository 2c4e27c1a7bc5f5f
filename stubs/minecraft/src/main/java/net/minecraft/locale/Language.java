/* Stand-in for Minecraft 26.1's net.minecraft.locale.Language: not Mojang code, written from the mod's calls. Reads every assets/<namespace>/lang/en_us.json on the class path (minecraft first). */
package net.minecraft.locale;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Builds a fixed en_us translation table from every assets/<namespace>/lang/en_us.json that the
 * class loader or the class path exposes. Namespaces are gathered from jar entries and
 * directories. The minecraft namespace is read first and the rest in sorted order, so a key in a
 * later file overwrites an earlier one. getInstance loads the table once, lazily, and reload
 * replaces it. format substitutes %s, %d and %n$s and copies other specifiers as written. The game
 * itself loads languages through its resource manager and the chosen language, not by scanning the
 * class path.
 */
public final class Language {
    private static final Pattern LANG_ENTRY = Pattern.compile("assets/([^/]+)/lang/en_us\\.json");
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private static volatile Language instance;

    private final Map<String, String> entries;

    private Language(Map<String, String> entries) {
        this.entries = Collections.unmodifiableMap(entries);
    }

    public static Language getInstance() {
        Language language = instance;
        if (language == null) {
            synchronized (Language.class) {
                if (instance == null) {
                    instance = new Language(load());
                }
                language = instance;
            }
        }
        return language;
    }

    // host: reads the language files again (for example once the mod's resources are on the class path)
    public static synchronized void reload() {
        instance = new Language(load());
    }

    public String getOrDefault(String key) {
        return entries.getOrDefault(key, key);
    }

    public boolean has(String key) {
        return entries.containsKey(key);
    }

    /** The translation of key with %s / %1$s replaced by args; an unknown key gives the key itself. */
    public String format(String key, Object... args) {
        String pattern = getOrDefault(key);
        Matcher matcher = FORMAT.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        int last = 0;
        while (matcher.find()) {
            out.append(pattern, last, matcher.start());
            last = matcher.end();
            char type = matcher.group(2).charAt(0);
            if (type == '%') {
                out.append('%');
            } else if (type == 's' || type == 'd') {
                int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                if (index >= 0 && index < args.length) {
                    out.append(args[index]);
                }
            } else {
                out.append(matcher.group());
            }
        }
        out.append(pattern.substring(last));
        return out.toString();
    }

    private static Map<String, String> load() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = Language.class.getClassLoader();
        }
        Set<String> namespaces = new TreeSet<>();
        try {
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                collectNamespaces(roots.nextElement(), namespaces);
            }
        } catch (IOException ignored) {
            // Fall back to the class path scan below.
        }
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                collectFromClassPathEntry(Paths.get(entry), namespaces);
            }
        }
        namespaces.remove("minecraft");

        Map<String, String> entries = new HashMap<>();
        readNamespace(loader, "minecraft", entries);
        for (String namespace : namespaces) {
            readNamespace(loader, namespace, entries);
        }
        return entries;
    }

    private static void readNamespace(ClassLoader loader, String namespace, Map<String, String> entries) {
        try {
            Enumeration<URL> files = loader.getResources("assets/" + namespace + "/lang/en_us.json");
            while (files.hasMoreElements()) {
                URLConnection connection = files.nextElement().openConnection();
                connection.setUseCaches(false);
                try (InputStream in = connection.getInputStream();
                     Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                        if (entry.getValue().isJsonPrimitive()) {
                            entries.put(entry.getKey(), entry.getValue().getAsString());
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException exception) {
            System.err.println("[Language] Could not read assets/" + namespace + "/lang/en_us.json: " + exception);
        }
    }

    private static void collectNamespaces(URL assetsRoot, Set<String> namespaces) {
        try {
            if ("file".equals(assetsRoot.getProtocol())) {
                collectFromAssetsDirectory(Paths.get(assetsRoot.toURI()), namespaces);
            } else if ("jar".equals(assetsRoot.getProtocol())) {
                JarURLConnection connection = (JarURLConnection) assetsRoot.openConnection();
                connection.setUseCaches(false);
                try (JarFile jar = connection.getJarFile()) {
                    collectFromJar(jar, namespaces);
                }
            }
        } catch (Exception ignored) {
            // An unreadable root contributes no namespace.
        }
    }

    private static void collectFromClassPathEntry(Path entry, Set<String> namespaces) {
        if (Files.isDirectory(entry)) {
            collectFromAssetsDirectory(entry.resolve("assets"), namespaces);
        } else if (Files.isRegularFile(entry) && entry.toString().endsWith(".jar")) {
            try (JarFile jar = new JarFile(entry.toFile())) {
                collectFromJar(jar, namespaces);
            } catch (IOException ignored) {
                // Not a readable jar.
            }
        }
    }

    private static void collectFromAssetsDirectory(Path assets, Set<String> namespaces) {
        if (!Files.isDirectory(assets)) {
            return;
        }
        try (Stream<Path> children = Files.list(assets)) {
            children.filter(child -> Files.isRegularFile(child.resolve("lang").resolve("en_us.json")))
                    .forEach(child -> namespaces.add(child.getFileName().toString()));
        } catch (IOException ignored) {
            // Unlistable directory.
        }
    }

    private static void collectFromJar(JarFile jar, Set<String> namespaces) {
        Enumeration<JarEntry> jarEntries = jar.entries();
        while (jarEntries.hasMoreElements()) {
            Matcher matcher = LANG_ENTRY.matcher(jarEntries.nextElement().getName());
            if (matcher.matches()) {
                namespaces.add(matcher.group(1));
            }
        }
    }
}
