/* Stand-in for Minecraft 26.1's net.minecraft.network.codec.StreamDecoder: not Mojang code, written from the mod's calls. */
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
