/* Stand-in for Minecraft 26.1's net.minecraft.client.renderer.SubmitNodeCollector: not Mojang code. Where render layers hand over what they draw; Recording keeps it for the host. */
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joml.Matrix4f;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.resources.Identifier;

public interface SubmitNodeCollector {
    void submitModel(String model, Identifier texture, PoseStack poseStack, int light);

    // host: remembers each submission with a copy of its pose
    final class Recording implements SubmitNodeCollector {
        private final List<Submission> submissions = new ArrayList<>();

        @Override
        public void submitModel(String model, Identifier texture, PoseStack poseStack, int light) {
            submissions.add(new Submission(model, texture, new Matrix4f(poseStack.last().pose())));
        }

        public List<Submission> submissions() {
            return Collections.unmodifiableList(submissions);
        }
    }

    record Submission(String model, Identifier texture, Matrix4f pose) {
    }
}
