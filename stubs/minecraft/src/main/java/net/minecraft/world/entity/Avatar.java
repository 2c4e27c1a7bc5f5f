/* Stand-in for Minecraft 26.1's net.minecraft.world.entity.Avatar: not Mojang code, written from the mod's calls. */
package net.minecraft.world.entity;

import java.util.UUID;

public abstract class Avatar extends LivingEntity {
    protected Avatar(UUID uuid) {
        super(uuid);
    }
}
