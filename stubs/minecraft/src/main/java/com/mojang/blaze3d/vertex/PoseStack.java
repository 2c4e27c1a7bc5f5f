/* Stand-in for Minecraft 26.1's com.mojang.blaze3d.vertex.PoseStack: not Mojang code, written from the mod's calls. Keeps a stack of 4x4 matrices and remembers the last scale applied. */
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();
    private Vector3f lastScale;

    public PoseStack() {
        poses.push(new Pose(new Matrix4f()));
    }

    public void pushPose() {
        poses.push(new Pose(new Matrix4f(last().pose())));
    }

    public void popPose() {
        if (poses.size() <= 1) {
            throw new IllegalStateException("Pose stack underflow");
        }
        poses.pop();
    }

    public void translate(float x, float y, float z) {
        last().pose().translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        last().pose().scale(x, y, z);
        lastScale = new Vector3f(x, y, z);
    }

    public Pose last() {
        return poses.peek();
    }

    // host: the factors of the last scale() call, or null when none was applied
    public Vector3f lastScale() {
        return lastScale == null ? null : new Vector3f(lastScale);
    }

    /**
     * Unlike Minecraft's, this Pose keeps no normal matrix.
     */
    public record Pose(Matrix4f pose) {
    }
}
