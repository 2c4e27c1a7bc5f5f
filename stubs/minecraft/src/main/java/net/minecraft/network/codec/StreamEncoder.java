/* Stand-in for Minecraft 26.1's net.minecraft.network.codec.StreamEncoder: not Mojang code, written from the mod's calls. */
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
