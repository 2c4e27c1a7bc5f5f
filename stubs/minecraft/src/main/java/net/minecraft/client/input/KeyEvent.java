/* Stand-in for Minecraft 26.1's net.minecraft.client.input.KeyEvent: not Mojang code, written from the mod's calls. key: GLFW key code; modifiers: GLFW bits. */
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
