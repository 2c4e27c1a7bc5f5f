/* Stand-in for NeoForge's net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent: not NeoForge's code, written from the mod's calls. Posted on the game's event bus on the client when its player logs in to a world or server and out of it. */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    protected ClientPlayerNetworkEvent() {
    }

    /**
     * No player or connection, unlike NeoForge's.
     */
    public static class LoggingIn extends ClientPlayerNetworkEvent {
        // host
        public LoggingIn() {
        }
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        // host
        public LoggingOut() {
        }
    }
}
