/* Stand-in for Brigadier's com.mojang.brigadier.builder.ArgumentBuilder: not Mojang code, written from the mod's calls. Only literal nodes exist here. */
package com.mojang.brigadier.builder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mojang.brigadier.Command;

/**
 * Accepts only literal children and throws UnsupportedOperationException for any other builder,
 * and hands back builders as children; Brigadier also takes argument builders and returns built
 * command nodes.
 */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<LiteralArgumentBuilder<S>> arguments = new ArrayList<>();
    private Command<S> command;

    protected abstract T getThis();

    public T then(ArgumentBuilder<S, ?> argument) {
        if (!(argument instanceof LiteralArgumentBuilder<?>)) {
            throw new UnsupportedOperationException("Only literal arguments are supported");
        }
        @SuppressWarnings("unchecked")
        LiteralArgumentBuilder<S> literal = (LiteralArgumentBuilder<S>) argument;
        for (LiteralArgumentBuilder<S> existing : arguments) {
            if (existing.getLiteral().equals(literal.getLiteral())) {
                existing.mergeFrom(literal);
                return getThis();
            }
        }
        arguments.add(literal);
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public Command<S> getCommand() {
        return command;
    }

    public List<LiteralArgumentBuilder<S>> getArguments() {
        return Collections.unmodifiableList(arguments);
    }

    void mergeFrom(ArgumentBuilder<S, ?> other) {
        if (other.command != null) {
            command = other.command;
        }
        for (LiteralArgumentBuilder<S> child : other.arguments) {
            then(child);
        }
    }
}
