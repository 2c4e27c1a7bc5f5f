/*
 * Adds a button that opens the mod's configuration screen to the pause menu after the menu has
 * laid out its own widgets. The button goes in the row just below the options button, with lower
 * widgets pushed down to make room. Without an options button it goes near the bottom edge, and it
 * is skipped entirely when the screen is too short.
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

    @Inject(method = "init", at = @At("TAIL"))
    private void adaptivecapes$addPauseMenuButton(CallbackInfo callbackInfo) {
        // 102 is half of the 204-pixel button width, so the button is centred horizontally.
        int x = this.width / 2 - 102;
        int y = this.adaptivecapes$findAdaptiveButtonY();
        if (y < 0) {
            return;
        }

        this.addRenderableWidget(Button.builder(Component.translatable("button.adaptivecapes.pause_menu"), button ->
                AdaptiveCapesMod.openConfigFromScreen(this)
        ).bounds(x, y, ADAPTIVECAPS_BUTTON_WIDTH, ADAPTIVECAPS_BUTTON_HEIGHT).build());
    }

    /**
     * Must run before the new button is added, because it measures only the existing widgets. It
     * records the lowest widget bottom and the y of the widget whose label equals the translated
     * options text; if several widgets match, the last one wins.
     */
    private int adaptivecapes$findAdaptiveButtonY() {
        int optionsY = Integer.MIN_VALUE;
        int maxBottom = 0;
        String optionsText = Component.translatable("menu.options").getString();

        for (GuiEventListener child : this.children()) {
            if (!(child instanceof AbstractWidget)) {
                continue;
            }
            AbstractWidget widget = (AbstractWidget) child;
            maxBottom = Math.max(maxBottom, widget.getY() + widget.getHeight());
            if (widget.getMessage().getString().equals(optionsText)) {
                optionsY = widget.getY();
            }
        }

        // There must be room for one more 20-pixel row, the 4-pixel gap and an 8-pixel margin:
        // with a height of 240 and a lowest bottom of 200, 232 fits.
        boolean hasSpace = maxBottom + ADAPTIVECAPS_BUTTON_HEIGHT + ADAPTIVECAPS_ROW_GAP + 8 <= this.height;
        if (!hasSpace) {
            return -1;
        }

        if (optionsY != Integer.MIN_VALUE) {
            // Widgets at or below the new slot move down 24 to open it: with the options button at
            // y 100, the new button goes to 124 and a widget at 124 moves to 148.
            int targetY = optionsY + ADAPTIVECAPS_BUTTON_HEIGHT + ADAPTIVECAPS_ROW_GAP;
            for (GuiEventListener child : this.children()) {
                if (child instanceof AbstractWidget && ((AbstractWidget) child).getY() >= targetY) {
                    AbstractWidget widget = (AbstractWidget) child;
                    widget.setPosition(widget.getX(), widget.getY() + ADAPTIVECAPS_BUTTON_HEIGHT + ADAPTIVECAPS_ROW_GAP);
                }
            }
            return targetY;
        }

        // Without an options button, the button sits 8 pixels above the bottom edge but never
        // above y 8; a height of 240 gives 212.
        return Math.max(8, this.height - ADAPTIVECAPS_BUTTON_HEIGHT - 8);
    }
}
