// Stand-in for Minecraft's BowItem: only what this mod calls.
package net.minecraft.world.item;

public class BowItem extends net.minecraft.world.item.ProjectileWeaponItem {
    public BowItem(Properties properties) {
        super(properties);
    }
}
