/* Stand-in for FML's net.neoforged.fml.common.Mod: not NeoForge's code, written from the mod's calls. Marks a mod's main class; the loader builds it with (IEventBus modBus, ModContainer). */
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    /** The mod id, as in the [[mods]] table of neoforge.mods.toml. */
    String value();
}
