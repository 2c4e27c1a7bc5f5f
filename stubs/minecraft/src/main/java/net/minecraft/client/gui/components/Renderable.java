/* Stand-in for Minecraft 26.1's net.minecraft.client.gui.components.Renderable: not Mojang code, written from the mod's calls. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface Renderable {
    void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);
}
