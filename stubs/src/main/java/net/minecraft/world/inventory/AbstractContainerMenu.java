// Stand-in for Minecraft's AbstractContainerMenu: a list of slots.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    /** slots */ public final List<Slot> f_38839_ = new ArrayList<>();

    /** getSlot */ public Slot m_38853_(int i) { return f_38839_.get(i); }
    /** broadcastChanges: the stand-in's client shares the server's stacks, so there is nothing to send */
    public void m_38946_() {}

    /** Adds n slots of their own: a crafting grid, with its result slot first. */
    protected void addGrid(int n) {
        NonNullList<ItemStack> own = NonNullList.m_122780_(n + 1, ItemStack.f_41583_);
        for (int i = 0; i <= n; i++) {
            int k = i;
            f_38839_.add(new Slot(() -> own.get(k), s -> own.set(k, s)));
        }
    }

    /** Adds the player's 36 inventory slots. */
    protected void addInventory(Inventory inv) {
        for (int i = 0; i < 36; i++) {
            int k = i;
            f_38839_.add(new Slot(() -> inv.m_8020_(k), s -> inv.m_6836_(k, s)));
        }
    }
}
