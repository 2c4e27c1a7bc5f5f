/*
 * Builds a ResourceLocation from a namespace and a path through one static call shared by the
 * compat classes.
 */
package com.zenvevio.compat;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

public final class MinecraftCompat {
    private MinecraftCompat() {
    }

    public static ResourceLocation identifier(String namespace, String path, Logger logger) {
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }
}
