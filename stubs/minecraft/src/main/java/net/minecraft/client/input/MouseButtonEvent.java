/* Stand-in for Minecraft 26.1's net.minecraft.client.input.MouseButtonEvent: not Mojang code, written from the mod's calls. x/y in GUI-scaled pixels. */
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() {
        return buttonInfo.button();
    }

    public int modifiers() {
        return buttonInfo.modifiers();
    }
}
