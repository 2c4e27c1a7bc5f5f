/* Stand-in for Minecraft 26.1's net.minecraft.client.renderer.entity.player.AvatarRenderer: not Mojang code. Fills a player's render state from the player (skin, cape, chest item, name). */
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EquipmentSlot;

public class AvatarRenderer {
    // host
    public AvatarRenderer() {
    }

    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    public void extractRenderState(Avatar avatar, AvatarRenderState state, float partialTick) {
        state.boundingBoxWidth = 0.6F;
        state.boundingBoxHeight = 1.8F;
        state.scale = 1.0F;
        state.nameTag = avatar.getName();
        state.chestEquipment = avatar.getItemBySlot(EquipmentSlot.CHEST);
        if (avatar instanceof AbstractClientPlayer player) {
            state.skin = player.getSkin();
        }
        // Ignores the player's cape setting, while vanilla also requires the cape model part to be
        // shown.
        state.showCape = state.skin != null && state.skin.cape() != null;
    }
}
