/* Stand-in for Minecraft 26.1's com.mojang.blaze3d.platform.Window: not Mojang code, written from the mod's calls. A 960x540 window at GUI scale 2 unless the host resizes it. */
package com.mojang.blaze3d.platform;

public class Window {
    private int width;
    private int height;
    private int guiScale;

    // host
    public Window(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    // host: the user resizes the window (or changes the GUI scale)
    public void hostResize(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        // Rounds down; the game rounds up, so 961 / 2 gives 481 there.
        return width / guiScale;
    }

    public int getGuiScaledHeight() {
        return height / guiScale;
    }
}
