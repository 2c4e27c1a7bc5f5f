/* Stand-in for FML's net.neoforged.fml.common.EventBusSubscriber: not NeoForge's code, written from the mod's calls. A class whose static @SubscribeEvent methods the loader registers on the game's event bus, on the sides listed. */
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    /** The sides on which the class is registered. */
    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

    /** The owning mod's id; empty means the mod whose file holds the class. */
    String modid() default "";
}
