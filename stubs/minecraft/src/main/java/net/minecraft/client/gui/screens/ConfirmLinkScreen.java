/* Stand-in for Minecraft 26.1's net.minecraft.client.gui.screens.ConfirmLinkScreen: not Mojang code, written from the mod's calls. Opening a browser is the OS's: the link is only recorded and printed. */
package net.minecraft.client.gui.screens;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ConfirmLinkScreen {
    private static final List<String> OPENED = new CopyOnWriteArrayList<>();

    private ConfirmLinkScreen() {
    }

    public static void confirmLinkNow(Screen lastScreen, URI uri) {
        // Only records the link, while vanilla shows a confirm screen and opens the link on
        // confirm.
        OPENED.add(uri.toString());
        System.out.println("[ConfirmLinkScreen] open link: " + uri);
    }

    // host: every link the game was asked to open
    public static List<String> openedLinks() {
        return List.copyOf(OPENED);
    }
}
