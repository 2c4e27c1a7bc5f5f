/* Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent: not NeoForge's code, written from the mod's calls. Posted on each mod's event bus when the game builds its key mappings; a mod adds its own. */
package net.neoforged.neoforge.client.event;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> keyMappings;

    // host: the game's list of key mappings, which registered mappings join
    public RegisterKeyMappingsEvent(List<KeyMapping> keyMappings) {
        this.keyMappings = keyMappings;
    }

    public void register(KeyMapping keyMapping) {
        keyMappings.add(keyMapping);
    }
}
