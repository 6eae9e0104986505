// Stand-in for Minecraft's TridentItem: only what this mod calls.
package net.minecraft.world.item;

public class TridentItem extends net.minecraft.world.item.Item {
    public TridentItem(Properties properties) {
        super(properties);
    }
}
