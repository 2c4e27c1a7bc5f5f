/* Stand-in for Minecraft 26.1's net.minecraft.world.entity.EquipmentSlot: not Mojang code, written from the mod's calls (only the slots it uses). */
package net.minecraft.world.entity;

public enum EquipmentSlot {
    CHEST
}
