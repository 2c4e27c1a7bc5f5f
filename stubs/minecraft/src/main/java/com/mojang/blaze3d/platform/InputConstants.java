/* Stand-in for Minecraft 26.1's com.mojang.blaze3d.platform.InputConstants: not Mojang code, written from the mod's calls. Key codes are GLFW's. */
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int KEY_ENTER = 257;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_F9 = 298;

    private InputConstants() {
    }

    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE
    }

    /** A bound key: its kind and code. */
    public record Key(Type type, int value) {
        public int getValue() {
            return value;
        }

        public Type getType() {
            return type;
        }
    }
}
