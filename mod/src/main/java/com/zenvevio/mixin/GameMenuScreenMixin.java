/*
 * Adds a config button to the pause menu once the vanilla layout is built. The injected handler
 * centres a 204-pixel button and asks the Y finder where to put it. The finder scans the existing
 * widgets and gives up when the screen is too short. Otherwise it opens a row below the options
 * button by pushing lower widgets down, or falls back to the bottom edge.
 */
package com.zenvevio.mixin;

import com.zenvevio.AdaptiveCapesMod;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PauseScreen.class)
public abstract class GameMenuScreenMixin extends Screen {
    private static final int ADAPTIVECAPS_BUTTON_WIDTH = 204;
    private static final int ADAPTIVECAPS_BUTTON_HEIGHT = 20;
    private static final int ADAPTIVECAPS_ROW_GAP = 4;

    protected GameMenuScreenMixin(Component title) {
        super(title);
    }

    @Inject(method = "createPauseMenu", at = @At("TAIL"))
    private void adaptivecapes$addPauseMenuButton(CallbackInfo callbackInfo) {
        // Centres the button horizontally: with width 320, x = 160 - 102 = 58.
        int x = width / 2 - ADAPTIVECAPS_BUTTON_WIDTH / 2;
        int y = adaptivecapes$findAdaptiveButtonY();
        // A negative Y means there is no room, so no button is added.
        if (y < 0) {
            return;
        }

        addRenderableWidget(Button.builder(
                        Component.translatable("button.adaptivecapes.pause_menu"),
                        button -> AdaptiveCapesMod.openConfigFromScreen(this)
                )
                .bounds(x, y, ADAPTIVECAPS_BUTTON_WIDTH, ADAPTIVECAPS_BUTTON_HEIGHT)
                .build());
    }

    /**
     * When it finds the options button, this method also moves widgets to open a gap, so calling
     * it twice would shift them twice.
     */
    private int adaptivecapes$findAdaptiveButtonY() {
        int optionsY = Integer.MIN_VALUE;
        int maxBottom = 0;
        // The options button is matched by its translated label, so the match follows the current
        // language.
        String optionsText = Component.translatable("menu.options").getString();
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget widget) {
                maxBottom = Math.max(maxBottom, widget.getY() + widget.getHeight());
                if (widget.getMessage().getString().equals(optionsText)) {
                    optionsY = widget.getY();
                }
            }
        }

        // The lowest widget bottom plus one row and an 8-pixel margin must fit: with widgets
        // ending at 200 and a height of 240, 200 + 20 + 4 + 8 = 232 fits.
        boolean hasSpace = maxBottom + ADAPTIVECAPS_BUTTON_HEIGHT + ADAPTIVECAPS_ROW_GAP + 8 <= height;
        if (!hasSpace) {
            return -1;
        }

        if (optionsY != Integer.MIN_VALUE) {
            // With options at y 100, the new row starts at 124, and every widget at 124 or below
            // moves down 24 pixels.
            int targetY = optionsY + ADAPTIVECAPS_BUTTON_HEIGHT + ADAPTIVECAPS_ROW_GAP;
            for (GuiEventListener child : children()) {
                if (child instanceof AbstractWidget widget && widget.getY() >= targetY) {
                    widget.setPosition(widget.getX(), widget.getY() + ADAPTIVECAPS_BUTTON_HEIGHT + ADAPTIVECAPS_ROW_GAP);
                }
            }
            return targetY;
        }

        // With no options button, the button sits 8 pixels above the bottom edge and never above y
        // 8: a height of 240 gives 212.
        return Math.max(8, height - ADAPTIVECAPS_BUTTON_HEIGHT - 8);
    }
}
