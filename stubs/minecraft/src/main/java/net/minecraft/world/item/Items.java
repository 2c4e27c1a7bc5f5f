/* Stand-in for Minecraft 26.1's net.minecraft.world.item.Items: not Mojang code, written from the mod's calls (only the items it uses). */
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;

public final class Items {
    public static final Item ELYTRA = new Item(Identifier.withDefaultNamespace("elytra"));

    private Items() {
    }
}
