// Stand-in for Minecraft's BannerItem: only what this mod calls.
package net.minecraft.world.item;

public class BannerItem extends net.minecraft.world.item.Item {
    public BannerItem(Properties properties) {
        super(properties);
    }
}
