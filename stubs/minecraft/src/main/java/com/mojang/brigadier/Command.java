/* Stand-in for Brigadier's com.mojang.brigadier.Command (as Minecraft 26.1 ships it): not Mojang code, written from the mod's calls. */
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

@FunctionalInterface
public interface Command<S> {
    int SINGLE_SUCCESS = 1;

    /**
     * Declares no CommandSyntaxException, unlike Brigadier.
     */
    int run(CommandContext<S> context);
}
