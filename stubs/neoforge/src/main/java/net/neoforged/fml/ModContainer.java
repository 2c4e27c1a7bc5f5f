/* Stand-in for FML's net.neoforged.fml.ModContainer: not NeoForge's code, written from the mod's calls. One loaded mod as the loader knows it: its neoforge.mods.toml entry. */
package net.neoforged.fml;

import net.neoforged.neoforgespi.language.IModInfo;

public class ModContainer {
    private final IModInfo modInfo;

    // host: made by the loader for each [[mods]] entry
    public ModContainer(IModInfo modInfo) {
        this.modInfo = modInfo;
    }

    public IModInfo getModInfo() {
        return modInfo;
    }
}
