// Stand-in for Minecraft's InventoryMenu: result slot 0, the 2x2 grid in 1-4, then the inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        addGrid(4);
        addInventory(inventory);
    }
}
