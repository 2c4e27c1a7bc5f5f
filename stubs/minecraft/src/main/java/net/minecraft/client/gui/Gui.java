/* Stand-in for Minecraft 26.1's net.minecraft.client.gui.Gui: not Mojang code, written from the mod's calls. Keeps the chat and action-bar lines for the host to read. */
package net.minecraft.client.gui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.network.chat.Component;

public class Gui {
    private final PlayerTabOverlay tabList = new PlayerTabOverlay();
    private final List<String> chatLines = new CopyOnWriteArrayList<>();
    private final List<String> actionBarLines = new CopyOnWriteArrayList<>();

    // host
    public Gui() {
    }

    /**
     * animateColor is ignored; Minecraft uses it to cycle the colour.
     */
    public void setOverlayMessage(Component message, boolean animateColor) {
        actionBarLines.add(message.getString());
    }

    public PlayerTabOverlay getTabList() {
        return tabList;
    }

    // host: adds a line to the chat
    public void addChatMessage(Component message) {
        chatLines.add(message.getString());
    }

    // host
    public List<String> chatLines() {
        return List.copyOf(chatLines);
    }

    // host
    public List<String> actionBarLines() {
        return List.copyOf(actionBarLines);
    }
}
