/* Stand-in for Minecraft 26.1's net.minecraft.ChatFormatting: not Mojang code, written from the mod's calls (only the values it uses). */
package net.minecraft;

public enum ChatFormatting {
    AQUA('b', 0x55FFFF);

    private final char code;
    private final Integer color;

    ChatFormatting(char code, Integer color) {
        this.code = code;
        this.color = color;
    }

    public char getChar() {
        return code;
    }

    public Integer getColor() {
        return color;
    }

    public boolean isColor() {
        return color != null;
    }
}
