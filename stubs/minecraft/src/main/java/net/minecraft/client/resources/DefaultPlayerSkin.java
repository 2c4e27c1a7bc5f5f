/* Stand-in for Minecraft 26.1's net.minecraft.client.resources.DefaultPlayerSkin: not Mojang code. The skin every player starts with here (Steve, no cape, no elytra). */
package net.minecraft.client.resources;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public final class DefaultPlayerSkin {
    private static final PlayerSkin DEFAULT = new PlayerSkin(
            new ClientAsset.ResourceTexture(
                    Identifier.withDefaultNamespace("entity/player/wide/steve"),
                    Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png")),
            null,
            null,
            PlayerModelType.WIDE,
            true);

    private DefaultPlayerSkin() {
    }

    public static PlayerSkin getDefaultSkin() {
        return DEFAULT;
    }
}
