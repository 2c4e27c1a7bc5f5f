/*
 * Runs one GIF frame's work, logging and swallowing any Throwable so that a failing frame is
 * skipped.
 */
package com.zenvevio.compat;

import org.slf4j.Logger;

public final class SafeGifRenderer {
    private SafeGifRenderer() {
    }

    public static void runFrame(Logger logger, Runnable runnable) {
        try {
            runnable.run();
        } catch (Throwable throwable) {
            logger.warn("[ZenveVio Capes] GIF frame skipped.", throwable);
        }
    }
}
