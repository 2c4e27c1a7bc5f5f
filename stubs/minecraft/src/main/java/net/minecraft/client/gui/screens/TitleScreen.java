/* Stand-in for Minecraft 26.1's net.minecraft.client.gui.screens.TitleScreen: not Mojang code. The title menu's buttons (Singleplayer joins a world here; the others only print). */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.translatable("narrator.screen.title"));
    }

    @Override
    protected void init() {
        int left = this.width / 2 - 100;
        int top = this.height / 4 + 48;
        addRenderableWidget(Button.builder(Component.translatable("menu.singleplayer"),
                button -> this.minecraft.hostJoin(this.minecraft.hostPlayerName()))
                .bounds(left, top, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.multiplayer"),
                button -> System.out.println("[TitleScreen] Multiplayer: use the console's connect command"))
                .bounds(left, top + 24, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.options"),
                button -> System.out.println("[TitleScreen] Options: not part of this stand-in"))
                .bounds(left, top + 72 + 12, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.quit"),
                button -> this.minecraft.hostStop())
                .bounds(left + 102, top + 72 + 12, 98, 20).build());
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The game draws the logo image, a splash text and a panorama background here; this stub
        // writes a plain line of text instead.
        Component logo = Component.literal("MINECRAFT");
        graphics.text(this.font, logo, (this.width - this.font.width(logo)) / 2, 30, 0xFFFFFFFF, true);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
