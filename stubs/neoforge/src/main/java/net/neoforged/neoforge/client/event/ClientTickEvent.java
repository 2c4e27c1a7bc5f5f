/* Stand-in for NeoForge's net.neoforged.neoforge.client.event.ClientTickEvent: not NeoForge's code, written from the mod's calls. Posted on the game's event bus around each client tick; Post after it. */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/**
 * NeoForge also has Pre.
 */
public abstract class ClientTickEvent extends Event {
    protected ClientTickEvent() {
    }

    public static class Post extends ClientTickEvent {
        // host
        public Post() {
        }
    }
}
