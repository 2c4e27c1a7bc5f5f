/* Stand-in for Minecraft 26.1's net.minecraft.client.renderer.texture.DynamicTexture: not Mojang code, written from the mod's calls. Owns a NativeImage; upload() counts uploads (the GPU is not here). */
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;
    private final String label;
    private int uploads;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label.get();
        this.pixels = pixels;
        upload();
    }

    public void upload() {
        if (pixels == null || pixels.isClosed()) {
            throw new IllegalStateException("Trying to upload disposed texture " + label);
        }
        uploads++;
    }

    public NativeImage getPixels() {
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
        super.close();
    }

    // host
    public String label() {
        return label;
    }

    // host: how many times the image was uploaded (the constructor's upload included)
    public int uploadCount() {
        return uploads;
    }
}
