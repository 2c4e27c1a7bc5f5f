/*
 * Is the JSON body exchanged with the HTTP relay, and its field names match the ones in
 * CapeSyncService's relay instructions. It is either built from a CapeSyncPayload, with the
 * compressed PNG Base64-encoded, or deserialized from JSON, and its string getters map null to
 * empty.
 */
package com.zenvevio.network;

import com.zenvevio.cape.CapeTextureManager;

import java.util.Base64;
import java.util.UUID;

public final class CapeRelayDto {
    private String uuid = "";
    private String hash = "";
    private boolean visible;
    private String compressedPngBase64 = "";

    public CapeRelayDto() {
    }

    public CapeRelayDto(UUID uuid, CapeTextureManager.CapeSyncPayload payload) {
        this.uuid = uuid == null ? "" : uuid.toString();
        this.hash = payload == null ? "" : payload.hash();
        this.visible = payload != null && payload.visible();
        this.compressedPngBase64 = payload == null ? "" : Base64.getEncoder().encodeToString(payload.compressedPng());
    }

    public String uuid() {
        return uuid == null ? "" : uuid;
    }

    public UUID parsedUuid() {
        return UUID.fromString(uuid());
    }

    public String hash() {
        return hash == null ? "" : hash;
    }

    public boolean visible() {
        return visible;
    }

    public String compressedPngBase64() {
        return compressedPngBase64 == null ? "" : compressedPngBase64;
    }

    /**
     * Returns false instead of throwing when the expected UUID is null or the stored text does not
     * parse, so a malformed relay reply is simply rejected.
     */
    public boolean sameUuid(UUID expectedUuid) {
        if (expectedUuid == null) {
            return false;
        }

        try {
            return expectedUuid.equals(parsedUuid());
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }
}
