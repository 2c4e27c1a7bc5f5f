/* Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException: not Mojang code. Unchecked here, thrown when an input matches no command. */
package com.mojang.brigadier.exceptions;

/**
 * Unlike Brigadier's, which is a checked exception.
 */
public class CommandSyntaxException extends RuntimeException {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
