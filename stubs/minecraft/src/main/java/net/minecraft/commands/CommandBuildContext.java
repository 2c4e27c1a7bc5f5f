/* Stand-in for Minecraft 26.1's net.minecraft.commands.CommandBuildContext: not Mojang code. The registry access handed to command registration; the mod takes it and does not use it, so it holds nothing. */
package net.minecraft.commands;

public interface CommandBuildContext {
}
