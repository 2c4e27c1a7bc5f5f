/* Stand-in for Minecraft 26.1's net.minecraft.client.renderer.texture.AbstractTexture: not Mojang code, written from the mod's calls. */
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    private boolean closed;

    @Override
    public void close() {
        // Only flags it closed, while vanilla frees the GPU texture.
        closed = true;
    }

    // host
    public boolean isClosed() {
        return closed;
    }
}
