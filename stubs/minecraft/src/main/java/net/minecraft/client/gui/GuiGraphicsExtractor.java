/* Stand-in for Minecraft 26.1's net.minecraft.client.gui.GuiGraphicsExtractor: not Mojang code, written from the mod's calls. Draws nothing; records the text drawn in a frame (at its on-screen position), the tooltips and the entity previews, for the host to read. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class GuiGraphicsExtractor {
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<DrawnText> drawnText = new ArrayList<>();
    private final List<String> tooltips = new ArrayList<>();
    private final List<String> entityPreviews = new ArrayList<>();

    // host
    public GuiGraphicsExtractor() {
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {
    }

    public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        drawnText.add(new DrawnText(text.getString(), Math.round(at.x), Math.round(at.y), color));
    }

    /**
     * x and y are ignored; Minecraft places the tooltip there.
     */
    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        tooltips.add(text.getString());
    }

    public void entity(EntityRenderState state, float scale, Vector3f translation, Quaternionf rotation, Quaternionf cameraRotation,
                       int x0, int y0, int x1, int y1) {
        hostRecordEntity("entity " + state.getClass().getSimpleName() + " at " + x0 + "," + y0 + "-" + x1 + "," + y1 + " scale " + scale);
    }

    // host: the text drawn this frame, in drawing order
    public List<DrawnText> drawnText() {
        return Collections.unmodifiableList(drawnText);
    }

    // host: tooltips requested this frame
    public List<String> tooltips() {
        return Collections.unmodifiableList(tooltips);
    }

    // host: the 3-D entity previews requested this frame
    public List<String> entityPreviews() {
        return Collections.unmodifiableList(entityPreviews);
    }

    // host
    public void hostRecordEntity(String description) {
        entityPreviews.add(description);
    }

    /** One string drawn, with its on-screen GUI position and ARGB colour. */
    public record DrawnText(String text, int x, int y, int color) {
    }
}
