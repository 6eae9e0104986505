// Stand-in for Minecraft's DiggerItem: only what this mod calls.
package net.minecraft.world.item;

public class DiggerItem extends net.minecraft.world.item.TieredItem {
    public DiggerItem(Properties properties) {
        super(properties);
    }
}
