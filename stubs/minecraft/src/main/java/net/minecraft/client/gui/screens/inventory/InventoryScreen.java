/* Stand-in for Minecraft 26.1's net.minecraft.client.gui.screens.inventory.InventoryScreen: not Mojang code, written from the mod's calls. Drawing the 3-D entity preview is the renderer's: these only record the request. */
package net.minecraft.client.gui.screens.inventory;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.LivingEntity;

public final class InventoryScreen {
    private InventoryScreen() {
    }

    public static void extractEntityInInventoryFollowsMouse(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int scale,
                                                            float yOffset, float mouseX, float mouseY, LivingEntity entity) {
        graphics.hostRecordEntity("entity " + entity.getName().getString() + " at " + x0 + "," + y0 + "-" + x1 + "," + y1
                + " scale " + scale + " following mouse " + mouseX + "," + mouseY);
    }

    public static void extractEntityInInventory(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, float scale,
                                                Vector3f translation, Quaternionf rotation, Quaternionf cameraOrientation,
                                                LivingEntity entity) {
        // The translation and both rotations are dropped here, though the game poses the entity
        // with them.
        graphics.hostRecordEntity("entity " + entity.getName().getString() + " at " + x0 + "," + y0 + "-" + x1 + "," + y1
                + " scale " + scale);
    }
}
