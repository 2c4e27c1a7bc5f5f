/*
 * Stand-in host: not NeoForge's code. Reads the few keys of a META-INF/neoforge.mods.toml that the
 * stand-in loader needs: each [[mods]] table's modId and version, and each [[mixins]] table's
 * config. A small reader of plain TOML lines (tables, arrays of tables, key = value with basic,
 * literal or multi-line strings, comments), not a full TOML parser.
 */
package stubhost.neoforge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ModsToml {
    static final String PATH = "META-INF/neoforge.mods.toml";

    /** One [[mods]] entry. */
    record ModEntry(String modId, String version) {
    }

    final List<ModEntry> mods = new ArrayList<>();
    final List<String> mixinConfigs = new ArrayList<>();

    static ModsToml read(URL url) throws IOException {
        ModsToml toml = new ModsToml();
        List<Map<String, String>> modTables = new ArrayList<>();
        String table = "";
        Map<String, String> current = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.strip();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }
                if (trimmed.startsWith("[")) {
                    boolean arrayTable = trimmed.startsWith("[[");
                    table = trimmed.substring(arrayTable ? 2 : 1, trimmed.indexOf(']')).strip();
                    current = null;
                    if (arrayTable && table.equals("mods")) {
                        current = new LinkedHashMap<>();
                        modTables.add(current);
                    } else if (arrayTable && table.equals("mixins")) {
                        current = new LinkedHashMap<>();
                    }
                    continue;
                }
                int equals = trimmed.indexOf('=');
                if (equals < 0) {
                    throw new IOException(url + ": not a TOML line: " + line);
                }
                String key = unquote(trimmed.substring(0, equals).strip());
                String value = value(trimmed.substring(equals + 1).strip(), reader);
                if (current != null) {
                    current.put(key, value);
                    if (table.equals("mixins") && key.equals("config")) {
                        toml.mixinConfigs.add(value);
                    }
                }
            }
        }
        for (Map<String, String> mod : modTables) {
            // Only a missing modId is rejected here. FML also checks each id against its pattern
            // of lowercase letters, digits and underscores.
            String modId = mod.get("modId");
            if (modId == null) {
                throw new IOException(url + ": a [[mods]] table has no modId");
            }
            // The version is kept as written, so a ${file.jarVersion} placeholder stays literal
            // here, while FML replaces it with the jar's Implementation-Version.
            toml.mods.add(new ModEntry(modId, mod.getOrDefault("version", "1")));
        }
        return toml;
    }

    /** The value after '=': a string (multi-line ones read on to their end), or the bare text without a trailing comment. */
    private static String value(String text, BufferedReader reader) throws IOException {
        for (String delimiter : new String[] {"\"\"\"", "'''"}) {
            if (text.startsWith(delimiter)) {
                StringBuilder value = new StringBuilder(text.substring(3));
                while (value.indexOf(delimiter) < 0) {
                    String next = reader.readLine();
                    if (next == null) {
                        throw new IOException("unterminated multi-line string");
                    }
                    value.append('\n').append(next);
                }
                return value.substring(0, value.indexOf(delimiter)).strip();
            }
        }
        if (text.startsWith("\"") || text.startsWith("'")) {
            int end = text.indexOf(text.charAt(0), 1);
            return end < 0 ? text.substring(1) : text.substring(1, end);
        }
        int comment = text.indexOf('#');
        return (comment < 0 ? text : text.substring(0, comment)).strip();
    }

    private static String unquote(String key) {
        return key.length() >= 2 && (key.startsWith("\"") || key.startsWith("'")) ? key.substring(1, key.length() - 1) : key;
    }
}
