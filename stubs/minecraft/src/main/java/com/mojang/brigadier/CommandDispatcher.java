/* Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: not Mojang code, written from the mod's calls. Walks literal nodes word by word. */
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    /** Adds a root literal; one registered again under the same name is merged into the first. */
    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        root.then(command);
        for (LiteralArgumentBuilder<S> child : root.getArguments()) {
            if (child.getLiteral().equals(command.getLiteral())) {
                return child;
            }
        }
        return command;
    }

    /** Runs the command the space-separated words name; throws when no registered command matches. */
    public int execute(String input, S source) {
        String trimmed = input == null ? "" : input.trim();
        // Brigadier's dispatcher does not strip a leading slash; this stub does.
        if (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        ArgumentBuilder<S, ?> node = root;
        for (String word : trimmed.split("\\s+")) {
            ArgumentBuilder<S, ?> next = null;
            for (LiteralArgumentBuilder<S> child : node.getArguments()) {
                if (child.getLiteral().equals(word)) {
                    next = child;
                    break;
                }
            }
            if (next == null) {
                throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            }
            node = next;
        }
        if (node == root || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, trimmed));
    }

    // host: the registered root literals
    public List<String> rootLiterals() {
        List<String> names = new ArrayList<>();
        for (LiteralArgumentBuilder<S> child : root.getArguments()) {
            names.add(child.getLiteral());
        }
        return names;
    }
}
