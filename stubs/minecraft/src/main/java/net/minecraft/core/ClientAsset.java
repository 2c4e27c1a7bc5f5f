/* Stand-in for Minecraft 26.1's net.minecraft.core.ClientAsset: not Mojang code, written from the mod's calls. */
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {
    Identifier id();

    interface Texture extends ClientAsset {
        Identifier texturePath();
    }

    record ResourceTexture(Identifier id, Identifier texturePath) implements Texture {
    }
}
