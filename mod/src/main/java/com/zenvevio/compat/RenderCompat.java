/*
 * Central switches and failure logging for the cape and elytra renderers. Both switches return
 * true, so they never turn rendering off.
 */
package com.zenvevio.compat;

import org.slf4j.Logger;

public final class RenderCompat {
    private RenderCompat() {
    }

    public static boolean capeRenderingEnabled() {
        return true;
    }

    public static boolean elytraRenderingEnabled() {
        return true;
    }

    /**
     * Only logs; no state changes. A null logger is ignored.
     */
    public static void logCapeRenderFailure(Logger logger, Throwable throwable) {
        if (logger != null) {
            logger.warn("[ZenveVio Capes] Falha no render da capa. Renderer mantido ativo com fallback vanilla.", throwable);
        }
    }

    /**
     * Elytra counterpart of the cape logger, with its own message; a null logger is skipped.
     */
    public static void logElytraRenderFailure(Logger logger, Throwable throwable) {
        if (logger != null) {
            logger.warn("[ZenveVio Capes] Falha no render da Elytra. Renderer mantido ativo com fallback vanilla.", throwable);
        }
    }
}
