/* Stand-in for Minecraft 26.1's net.minecraft.client.gui.components.PlayerTabOverlay: not Mojang code, written from the mod's calls. */
package net.minecraft.client.gui.components;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

public class PlayerTabOverlay {
    // host
    public PlayerTabOverlay() {
    }

    /** The name shown for one tab-list entry: the player's name. */
    public Component getNameForDisplay(PlayerInfo info) {
        // Always the bare profile name; vanilla uses the entry's tab-list display name or team
        // formatting first.
        return Component.literal(info.getProfile().name());
    }
}
