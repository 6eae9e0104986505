// Stand-in for Minecraft's CrossbowItem: only what this mod calls.
package net.minecraft.world.item;

public class CrossbowItem extends net.minecraft.world.item.ProjectileWeaponItem {
    public CrossbowItem(Properties properties) {
        super(properties);
    }
}
