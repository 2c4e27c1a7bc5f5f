/* Stand-in for Minecraft 26.1's net.minecraft.client.gui.components.Tooltip: not Mojang code, written from the mod's calls. */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public final class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message);
    }

    // host
    public Component message() {
        return message;
    }
}
