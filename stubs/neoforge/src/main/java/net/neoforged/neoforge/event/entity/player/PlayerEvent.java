/* Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.PlayerEvent: not NeoForge's code, written from the mod's calls. Posted on the game's event bus about a player; here its logging in to and out of the world. */
package net.neoforged.neoforge.event.entity.player;

import net.neoforged.bus.api.Event;

public abstract class PlayerEvent extends Event {
    protected PlayerEvent() {
    }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        // host
        public PlayerLoggedInEvent() {
        }
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        // host
        public PlayerLoggedOutEvent() {
        }
    }
}
