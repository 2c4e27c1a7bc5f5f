/* Stand-in for Minecraft 26.1's net.minecraft.network.RegistryFriendlyByteBuf: not Mojang code, written from the mod's calls. No registries here: the plain buffer. */
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    // host
    public RegistryFriendlyByteBuf() {
        super();
    }

    // host
    public RegistryFriendlyByteBuf(byte[] bytes) {
        super(bytes);
    }
}
