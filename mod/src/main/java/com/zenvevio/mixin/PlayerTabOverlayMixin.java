/*
 * Prefixes an aqua star to the tab-list name of each player whose profile UUID the cape texture
 * manager reports as using the mod. The profile id is read reflectively, so either an id() or a
 * getId() accessor works.
 */
package com.zenvevio.mixin;

import com.zenvevio.AdaptiveCapesMod;
import com.zenvevio.cape.CapeTextureManager;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerTabOverlay.class)
public abstract class PlayerTabOverlayMixin {
    @Inject(method = "getNameForDisplay", at = @At("RETURN"), cancellable = true)
    private void adaptivecapes$markModUsers(PlayerInfo playerInfo, CallbackInfoReturnable<Component> cir) {
        CapeTextureManager textureManager = AdaptiveCapesMod.capeTextureManager();
        // If there is no texture manager yet, or no player entry, the displayed name is left
        // unchanged.
        if (textureManager == null || playerInfo == null) {
            return;
        }

        UUID uuid = profileId(playerInfo.getProfile());
        if (uuid == null || !textureManager.usesMod(uuid)) {
            return;
        }

        MutableComponent star = Component.literal("★ ").withStyle(ChatFormatting.AQUA);
        // Wraps the original result in a new empty component so that the star comes first and the
        // name keeps its own styling.
        cir.setReturnValue(Component.empty().append(star).append(cir.getReturnValue()));
    }

    private static UUID profileId(GameProfile profile) {
        if (profile == null) {
            return null;
        }
        // Tries id first, then getId, and the first call that returns a UUID wins. If neither
        // method exists or neither returns a UUID, the result is null.
        for (String methodName : new String[]{"id", "getId"}) {
            try {
                Object value = profile.getClass().getMethod(methodName).invoke(profile);
                if (value instanceof UUID) {
                    return (UUID) value;
                }
            } catch (ReflectiveOperationException ignored) {
                // Compatibilidade entre versoes do authlib/Minecraft.
            }
        }
        return null;
    }
}
