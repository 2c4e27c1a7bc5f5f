/*
 * Adds a button to the title screen's top-right corner once the screen finishes laying out its
 * widgets; the button opens the mod's configuration screen.
 */
package com.zenvevio.mixin;

import com.zenvevio.AdaptiveCapesMod;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TitleScreen.class)
public abstract class TitleScreenMixin extends Screen {
    private static final int ADAPTIVECAPS_BUTTON_WIDTH = 160;
    private static final int ADAPTIVECAPS_BUTTON_HEIGHT = 20;

    protected TitleScreenMixin(Component title) {
        super(title);
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void adaptivecapes$addTitleButton(CallbackInfo callbackInfo) {
        // Keeps the button's right edge 8 pixels from the screen edge: with a width of 427, the
        // 160-wide button starts at x 259.
        int x = this.width - ADAPTIVECAPS_BUTTON_WIDTH - 8;
        int y = 8;

        // Passes this title screen to openConfigFromScreen as the screen the configuration is
        // opened from.
        this.addRenderableWidget(Button.builder(Component.translatable("button.adaptivecapes.open_config"), button ->
                AdaptiveCapesMod.openConfigFromScreen(this)
        ).bounds(x, y, ADAPTIVECAPS_BUTTON_WIDTH, ADAPTIVECAPS_BUTTON_HEIGHT).build());
    }
}
