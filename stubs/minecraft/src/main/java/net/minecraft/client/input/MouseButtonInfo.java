/* Stand-in for Minecraft 26.1's net.minecraft.client.input.MouseButtonInfo: not Mojang code, written from the mod's calls. button: 0 left, 1 right, 2 middle; modifiers: GLFW bits. */
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
