/* Stand-in for Minecraft 26.1's net.minecraft.client.gui.screens.PauseScreen: not Mojang code. The game menu's buttons in rows of 24 px (Back to Game resumes, Save and Quit leaves the world; the others only print). */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private static final int ROW = 24;
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(showPauseMenu ? Component.translatable("menu.game") : Component.translatable("menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }

    @Override
    protected void init() {
        if (this.showPauseMenu) {
            createPauseMenu();
        }
    }

    private void createPauseMenu() {
        int left = this.width / 2 - 102;
        int right = this.width / 2 + 4;
        int y = this.height / 4 + 8;
        // The game also grabs the mouse again on Back to Game; this stub only closes the screen.
        addRenderableWidget(Button.builder(Component.translatable("menu.returnToGame"), button -> this.minecraft.setScreen(null))
                .bounds(left, y, 204, 20).build());
        y += ROW;
        addRenderableWidget(Button.builder(Component.translatable("gui.advancements"), button -> notHere("Advancements"))
                .bounds(left, y, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.stats"), button -> notHere("Statistics"))
                .bounds(right, y, 98, 20).build());
        y += ROW;
        addRenderableWidget(Button.builder(Component.translatable("menu.options"), button -> notHere("Options"))
                .bounds(left, y, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.shareToLan"), button -> notHere("Open to LAN"))
                .bounds(right, y, 98, 20).build());
        y += ROW;
        addRenderableWidget(Button.builder(Component.translatable("menu.returnToMenu"), button -> this.minecraft.hostLeave())
                .bounds(left, y, 204, 20).build());
    }

    private static void notHere(String what) {
        System.out.println("[PauseScreen] " + what + ": not part of this stand-in");
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.text(this.font, this.title, (this.width - this.font.width(this.title)) / 2, 40, 0xFFFFFFFF, true);
    }
}
