package com.zenvevio.cape;

import java.util.UUID;

/**
 * Added to AvatarRenderState by PlayerEntityRenderStateMixin, so the render state can carry the
 * UUID of the player whose cape it draws.
 */
public interface AdaptiveCapeRenderState {
    /** Null until a UUID was set for this state. */
    UUID zenvevio$getCapeUuid();

    /**
     * The zenvevio$ prefix keeps the added accessors from clashing with names on the vanilla
     * render state.
     */
    void zenvevio$setCapeUuid(UUID uuid);
}
