/* Stand-in for Minecraft 26.1's net.minecraft.client.renderer.texture.TextureManager: not Mojang code, written from the mod's calls. Keeps the registered textures by id. */
package net.minecraft.client.renderer.texture;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> byPath = Collections.synchronizedMap(new LinkedHashMap<>());

    // host
    public TextureManager() {
    }

    /** Registers a texture under an id; one registered before under that id is closed. */
    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture previous = byPath.put(id, texture);
        if (previous != null && previous != texture) {
            previous.close();
        }
    }

    public void release(Identifier id) {
        AbstractTexture removed = byPath.remove(id);
        if (removed != null) {
            removed.close();
        }
    }

    // host: the texture registered under id, or null
    public AbstractTexture getTexture(Identifier id) {
        return byPath.get(id);
    }

    // host: a copy of what is registered
    public Map<Identifier, AbstractTexture> textures() {
        synchronized (byPath) {
            return Map.copyOf(byPath);
        }
    }
}
