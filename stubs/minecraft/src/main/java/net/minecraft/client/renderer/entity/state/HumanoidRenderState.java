/* Stand-in for Minecraft 26.1's net.minecraft.client.renderer.entity.state.HumanoidRenderState: not Mojang code, written from the mod's calls. */
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.item.ItemStack;

public class HumanoidRenderState extends LivingEntityRenderState {
    public ItemStack chestEquipment = ItemStack.EMPTY;
}
