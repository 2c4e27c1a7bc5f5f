/* Stand-in for FML's net.neoforged.fml.event.lifecycle.FMLClientSetupEvent: not NeoForge's code, written from the mod's calls. Posted on each mod's event bus once, when the client sets the mods up. */
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

/**
 * Extends Event directly, so there is no enqueueWork as in FML.
 */
public class FMLClientSetupEvent extends Event {
}
