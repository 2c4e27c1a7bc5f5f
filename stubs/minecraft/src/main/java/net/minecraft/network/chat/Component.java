/* Stand-in for Minecraft 26.1's net.minecraft.network.chat.Component: not Mojang code, written from the mod's calls. */
package net.minecraft.network.chat;

public interface Component {
    /** The plain text, translations resolved through the current language. */
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args == null ? new Object[0] : args.clone());
    }

    static MutableComponent empty() {
        return literal("");
    }
}
