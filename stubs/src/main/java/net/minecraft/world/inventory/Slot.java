// Stand-in for Minecraft's Slot: one place in a container.
package net.minecraft.world.inventory;

import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final Supplier<ItemStack> getter;
    private final Consumer<ItemStack> setter;

    public Slot(Supplier<ItemStack> getter, Consumer<ItemStack> setter) { this.getter = getter; this.setter = setter; }

    /** getItem */ public ItemStack m_7993_() { return getter.get(); }
    /** set */ public void m_5852_(ItemStack stack) { setter.accept(stack); }
}
