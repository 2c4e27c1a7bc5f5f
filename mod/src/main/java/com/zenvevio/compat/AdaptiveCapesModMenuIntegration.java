/*
 * Registers with Mod Menu, supplying AdaptiveCapesMod::createConfigScreen as the factory for this
 * mod's configuration screen.
 */
package com.zenvevio.compat;

import com.zenvevio.AdaptiveCapesMod;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public final class AdaptiveCapesModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return AdaptiveCapesMod::createConfigScreen;
    }
}
