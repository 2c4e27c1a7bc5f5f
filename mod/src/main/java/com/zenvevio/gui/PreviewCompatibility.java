/*
 * Holds one fixed set of preview tuning values, which every call to tuning() returns unchanged.
 */
package com.zenvevio.gui;

final class PreviewCompatibility {
    private static final Tuning TUNING = new Tuning(0.94F, 0, 0, 32, 0.92F);

    private PreviewCompatibility() {
    }

    static Tuning tuning() {
        return TUNING;
    }

    record Tuning(float scaleMultiplier, int offsetX, int offsetY, int baseInset, float shadowMultiplier) {
    }
}
