/* Stand-in for Minecraft 26.1's net.minecraft.network.chat.MutableComponent: not Mojang code, written from the mod's calls. Literal or translatable text plus appended siblings and a style. */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

/**
 * getString resolves a key through Language on each call, turning Component arguments into their
 * strings, then appends each sibling's string. Chat formats are only collected in a list, where
 * the game keeps a Style object instead.
 */
public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private final List<ChatFormatting> formatting = new ArrayList<>();

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        formatting.addAll(Arrays.asList(formats));
        return this;
    }

    // host
    public List<ChatFormatting> formatting() {
        return Collections.unmodifiableList(formatting);
    }

    // host
    public List<Component> getSiblings() {
        return Collections.unmodifiableList(siblings);
    }

    @Override
    public String getString() {
        StringBuilder text = new StringBuilder();
        if (key != null) {
            Object[] resolved = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                resolved[i] = args[i] instanceof Component component ? component.getString() : args[i];
            }
            text.append(Language.getInstance().format(key, resolved));
        } else {
            text.append(literal);
        }
        for (Component sibling : siblings) {
            text.append(sibling.getString());
        }
        return text.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
