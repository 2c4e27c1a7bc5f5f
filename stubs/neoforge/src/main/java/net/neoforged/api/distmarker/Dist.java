/* Stand-in for NeoForge's net.neoforged.api.distmarker.Dist: not NeoForge's code, written from the mod's calls. The side a run is: a game client or a dedicated server. */
package net.neoforged.api.distmarker;

/**
 * Lacks NeoForge's isClient and isDedicatedServer.
 */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
