/* Stand-in for Minecraft 26.1's net.minecraft.client.KeyMapping: not Mojang code, written from the mod's calls. Counts presses; every mapping made is kept in a registry the host can search. */
package net.minecraft.client;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final Category category;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.defaultKey = new InputConstants.Key(type, keyCode);
        this.category = category;
        // Minecraft keys its registry by name, so a repeated name replaces the older mapping; this
        // list keeps both.
        ALL.add(this);
    }

    /** The older form with the category given by its translation key. */
    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this(name, type, keyCode, Category.byName(category));
    }

    /** Takes one recorded press; false when none is left. */
    public synchronized boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getDefaultKey() {
        return defaultKey;
    }

    public Category getCategory() {
        return category;
    }

    // host: one press of the bound key
    public synchronized void click() {
        clickCount++;
    }

    // host: every mapping created so far
    public static List<KeyMapping> all() {
        return List.copyOf(ALL);
    }

    // host: the first mapping whose default key is this GLFW key code, or null
    public static KeyMapping byDefaultKey(int keyCode) {
        for (KeyMapping mapping : ALL) {
            if (mapping.defaultKey.value() == keyCode) {
                return mapping;
            }
        }
        return null;
    }

    public record Category(Identifier id) {
        private static final Map<Identifier, Category> REGISTERED = new ConcurrentHashMap<>();

        /** Registers a category; registering the same id again gives the same category. */
        public static Category register(Identifier id) {
            return REGISTERED.computeIfAbsent(id, Category::new);
        }

        static Category byName(String translationKey) {
            String path = translationKey.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_./-]", "_");
            return register(Identifier.withDefaultNamespace(path));
        }
    }
}
