/* Stand-in for Minecraft 26.1's net.minecraft.client.gui.Font: not Mojang code, written from the mod's calls. Every character is 6 px wide, lines are 9 px high. */
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    // host
    public Font() {
    }

    public int width(String text) {
        // Unlike Minecraft, this counts § formatting codes as characters.
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        return text == null ? 0 : width(text.getString());
    }
}
