/* Stand-in for NeoForge SPI's net.neoforged.neoforgespi.language.IModInfo: not NeoForge's code, written from the mod's calls. A mod's entry in neoforge.mods.toml. */
package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    String getModId();

    ArtifactVersion getVersion();
}
