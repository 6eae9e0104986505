// Stand-in for Minecraft's ProjectileWeaponItem: only what this mod calls.
package net.minecraft.world.item;

public abstract class ProjectileWeaponItem extends net.minecraft.world.item.Item {
    public ProjectileWeaponItem(Properties properties) {
        super(properties);
    }
}
