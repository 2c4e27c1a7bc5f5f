/*
 * Gives each avatar render state a cape-owner UUID through the AdaptiveCapeRenderState interface,
 * kept in a unique mixin field that reads null until the setter is called.
 */
package com.zenvevio.mixin;

import com.zenvevio.cape.AdaptiveCapeRenderState;

import java.util.UUID;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(AvatarRenderState.class)
public abstract class PlayerEntityRenderStateMixin implements AdaptiveCapeRenderState {
    @Unique
    private UUID zenvevio$capeUuid;

    @Override
    public UUID zenvevio$getCapeUuid() {
        return zenvevio$capeUuid;
    }

    @Override
    public void zenvevio$setCapeUuid(UUID uuid) {
        this.zenvevio$capeUuid = uuid;
    }
}
