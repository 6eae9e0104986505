// Stand-in for Minecraft's CraftingMenu: result slot 0, the 3x3 grid in 1-9, then the inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class CraftingMenu extends AbstractContainerMenu {
    public CraftingMenu(Inventory inventory) {
        addGrid(9);
        addInventory(inventory);
    }
}
