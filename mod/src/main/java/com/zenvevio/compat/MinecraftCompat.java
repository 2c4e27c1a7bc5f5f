/*
 * Wraps Identifier.fromNamespaceAndPath so callers build resource identifiers through one helper.
 * An invalid namespace or path surfaces as the library's own exception.
 */
package com.zenvevio.compat;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;

/**
 * Small helpers for Minecraft API surfaces.
 */
public final class MinecraftCompat {
    private MinecraftCompat() {
    }

    public static Identifier identifier(String namespace, String path, Logger logger) {
        return Identifier.fromNamespaceAndPath(namespace, path);
    }
}
