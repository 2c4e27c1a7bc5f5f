/* Stand-in for Minecraft 26.1's net.minecraft.client.player.LocalPlayer: not Mojang code, written from the mod's calls. Messages go to the client's Gui, where the host reads them. */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    private final Minecraft minecraft;

    // host
    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
        this.minecraft = minecraft;
    }

    public void sendSystemMessage(Component message) {
        displayClientMessage(message, false);
    }

    /** overlay = the action bar; otherwise the chat. */
    public void displayClientMessage(Component message, boolean overlay) {
        if (overlay) {
            minecraft.gui.setOverlayMessage(message, false);
        } else {
            minecraft.gui.addChatMessage(message);
        }
    }
}
