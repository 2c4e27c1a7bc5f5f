/* Stand-in for Fabric API's world.WorldRenderEvents: not Fabric's code. END_MAIN fires after each frame's world render. */
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.fabricmc.fabric.api.event.Event;

public final class WorldRenderEvents {
    public static final Event<EndMain> END_MAIN = Event.create(listeners -> context -> listeners.forEach(l -> l.endMain(context)));

    private WorldRenderEvents() {
    }

    /** What a listener gets about the frame; the stand-in renders nothing, so it carries nothing. */
    public interface WorldRenderContext {
    }

    @FunctionalInterface
    public interface EndMain {
        void endMain(WorldRenderContext context);
    }
}
