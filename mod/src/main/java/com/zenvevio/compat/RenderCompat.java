package com.zenvevio.compat;

import org.slf4j.Logger;

public final class RenderCompat {
    private RenderCompat() {
    }

    /**
     * Both flags always return true, so callers never skip rendering because of them.
     */
    public static boolean capeRenderingEnabled() {
        return true;
    }

    public static boolean elytraRenderingEnabled() {
        return true;
    }

    /**
     * Despite the name, this only logs and changes no state. A null logger is ignored.
     */
    public static void disableCapeRendering(Logger logger, Throwable throwable) {
        if (logger != null) {
            logger.warn("[ZenveVio Capes] Falha no render da capa. Renderer mantido ativo com fallback vanilla.", throwable);
        }
    }

    public static void disableElytraRendering(Logger logger, Throwable throwable) {
        if (logger != null) {
            logger.warn("[ZenveVio Capes] Falha no render da Elytra. Renderer mantido ativo com fallback vanilla.", throwable);
        }
    }
}
