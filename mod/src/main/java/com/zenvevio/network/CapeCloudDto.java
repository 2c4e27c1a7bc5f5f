/*
 * Carries one player's cape to and from the cloud service. It is either built from a
 * CapeCloudPayload for sending, with the image bytes Base64-encoded, or filled in from JSON
 * through the no-argument constructor. The string getters turn null fields into empty strings, so
 * callers need no null checks on them.
 */
package com.zenvevio.network;

import com.zenvevio.cape.CapeTextureManager;

import java.util.Base64;
import java.util.UUID;

public final class CapeCloudDto {
    private String uuid = "";
    private String username = "";
    private String hash = "";
    private boolean visible;
    private String capePngBase64 = "";
    private String originalImageBase64 = "";
    private String originalFormat = "";
    private int originalWidth;
    private int originalHeight;
    private boolean animated;
    private int frameCount;
    private int fps;
    private long updatedAt;

    public CapeCloudDto() {
    }

    /**
     * A null payload gives empty strings, zeros, false flags and an updatedAt of the current time,
     * and only the UUID is filled in; a null uuid becomes the empty string.
     */
    public CapeCloudDto(UUID uuid, CapeTextureManager.CapeCloudPayload payload) {
        this.uuid = uuid == null ? "" : uuid.toString();
        this.username = payload == null ? "" : payload.username();
        this.hash = payload == null ? "" : payload.hash();
        this.visible = payload != null && payload.visible();
        this.capePngBase64 = payload == null ? "" : Base64.getEncoder().encodeToString(payload.capePng());
        // The original image is optional: empty original bytes store an empty string, while
        // capePng is encoded whenever a payload is given.
        this.originalImageBase64 = payload == null || payload.originalBytes().length == 0 ? "" : Base64.getEncoder().encodeToString(payload.originalBytes());
        this.originalFormat = payload == null ? "" : payload.originalFormat();
        this.originalWidth = payload == null ? 0 : payload.originalWidth();
        this.originalHeight = payload == null ? 0 : payload.originalHeight();
        this.animated = payload != null && payload.animated();
        this.frameCount = payload == null ? 0 : payload.frameCount();
        this.fps = payload == null ? 0 : payload.animationFps();
        this.updatedAt = payload == null ? System.currentTimeMillis() : payload.updatedAt();
    }

    public String uuid() {
        return uuid == null ? "" : uuid;
    }

    /**
     * Throws IllegalArgumentException when the stored text is not a valid UUID, including when it
     * is blank.
     */
    public UUID parsedUuid() {
        return UUID.fromString(uuid());
    }

    public String username() {
        return username == null ? "" : username;
    }

    public String hash() {
        return hash == null ? "" : hash;
    }

    public boolean visible() {
        return visible;
    }

    public String capePngBase64() {
        return capePngBase64 == null ? "" : capePngBase64;
    }

    public String originalImageBase64() {
        return originalImageBase64 == null ? "" : originalImageBase64;
    }

    public String originalFormat() {
        return originalFormat == null ? "" : originalFormat;
    }

    public int originalWidth() {
        return originalWidth;
    }

    public int originalHeight() {
        return originalHeight;
    }

    public boolean animated() {
        return animated;
    }

    public int frameCount() {
        return frameCount;
    }

    public int fps() {
        return fps;
    }

    public long updatedAt() {
        return updatedAt;
    }
}
