/*
 * Adds a config button with a tooltip to the top-right corner of the title screen at the end of
 * init; the button opens the config through the mod entry point, passing this screen.
 */
package com.zenvevio.mixin;

import com.zenvevio.AdaptiveCapesMod;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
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

    /**
     * Because it is injected at the tail of init, the button is added again each time the screen
     * rebuilds its widgets.
     */
    @Inject(method = "init", at = @At("TAIL"))
    private void adaptivecapes$addTitleButton(CallbackInfo callbackInfo) {
        // Right-aligned with an 8-pixel margin: a width of 854 gives x = 854 - 160 - 8 = 686.
        int x = width - ADAPTIVECAPS_BUTTON_WIDTH - 8;
        int y = 8;

        addRenderableWidget(Button.builder(
                        Component.translatable("button.adaptivecapes.open_config"),
                        button -> AdaptiveCapesMod.openConfigFromScreen(this)
                )
                .bounds(x, y, ADAPTIVECAPS_BUTTON_WIDTH, ADAPTIVECAPS_BUTTON_HEIGHT)
                .tooltip(Tooltip.create(Component.translatable("tooltip.adaptivecapes.open_config")))
                .build());
    }
}
