/* Stand-in for Minecraft 26.1's net.minecraft.client.input.CharacterEvent: not Mojang code, written from the mod's calls. One typed character. */
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
    public String codepointAsString() {
        return Character.toString(codepoint);
    }
}
