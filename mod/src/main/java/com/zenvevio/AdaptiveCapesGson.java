package com.zenvevio;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Shared Gson for the HTTP payloads and the JSON files under the config directory. Output stays
 * compact because the same instance writes request bodies.
 */
public final class AdaptiveCapesGson {
    /**
     * HTML escaping is off, so '=' in Base64 padding and '<', '>', '&' or quotes in prompts are
     * written as they are instead of as unicode escapes.
     */
    public static final Gson INSTANCE = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Not instantiable. Gson instances are thread-safe, so every caller shares INSTANCE.
     */
    private AdaptiveCapesGson() {
    }
}
