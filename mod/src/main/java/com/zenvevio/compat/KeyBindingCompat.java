/*
 * Creates a key mapping bound to F9 under its own category, registers it with Fabric and returns
 * it in an Optional. Any failure, including linkage errors, is logged and yields an empty
 * Optional, so loading goes on without the key.
 */
package com.zenvevio.compat;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Optional;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;

/**
 * Registers the open-config key binding without stopping the mod from loading on failure.
 */
public final class KeyBindingCompat {
    private static final String OPEN_CONFIG_TRANSLATION_KEY = "key.adaptivecapes.open_config";

    private KeyBindingCompat() {
    }

    public static Optional<KeyMapping> registerOpenConfigKeyBinding(Logger logger) {
        try {
            // Category registration sits inside the try, so a failure there also ends in
            // Optional.empty().
            KeyMapping.Category category = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("adaptivecapes", "adaptivecapes"));
            KeyMapping keyBinding = new KeyMapping(OPEN_CONFIG_TRANSLATION_KEY, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F9, category);
            return Optional.of(KeyMappingHelper.registerKeyMapping(keyBinding));
        } catch (Throwable throwable) {
            logger.warn("[ZenveVio Capes] Nao foi possivel registrar a tecla de configuracao. O mod continuara carregando.", throwable);
            return Optional.empty();
        }
    }
}
