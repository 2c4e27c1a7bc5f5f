/* Stand-in for Minecraft 26.1's net.minecraft.world.item.Item: not Mojang code, written from the mod's calls. */
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;

public class Item {
    private final Identifier id;

    // host
    public Item(Identifier id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
