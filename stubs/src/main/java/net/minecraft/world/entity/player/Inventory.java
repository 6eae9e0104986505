// Stand-in for Minecraft's Inventory: 36 slots with a selected hotbar slot, 4 armour slots and the offhand.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    /** items */ public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    /** armor */ public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    /** offhand */ public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    /** selected */ public int f_35977_;
    /** The same slot under its Mojang name, as the previews set it; the stand-in reads f_35977_. */
    public int selected;

    public Inventory(Player player) { }

    /** getSelected */ public ItemStack m_36056_() { return f_35974_.get(f_35977_); }
    /** setChanged: the host's client mirrors the inventory each tick, so nothing is queued */ public void m_6596_() {}
    /** getContainerSize */ public int m_6643_() { return f_35974_.size() + f_35975_.size() + f_35976_.size(); }
    /** getItem */
    public ItemStack m_8020_(int i) {
        if (i < 36) return f_35974_.get(i);
        if (i < 40) return f_35975_.get(i - 36);
        return f_35976_.get(0);
    }
    /** setItem */
    public void m_6836_(int i, ItemStack s) {
        if (i < 36) f_35974_.set(i, s);
        else if (i < 40) f_35975_.set(i - 36, s);
        else f_35976_.set(0, s);
    }
    public void setItem(int i, ItemStack s) { m_6836_(i, s); }

    /** add: merges into matching stacks, then the first empty slot; false when something is left over */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        for (int i = 0; i < 36 && !stack.m_41619_(); i++) {
            ItemStack have = f_35974_.get(i);
            if (!have.m_41619_() && ItemStack.m_150942_(have, stack) && have.m_41613_() < have.m_41741_()) {
                int move = Math.min(stack.m_41613_(), have.m_41741_() - have.m_41613_());
                have.m_41769_(move);
                stack.m_41774_(move);
            }
        }
        for (int i = 0; i < 36 && !stack.m_41619_(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                // No slot holds more than the item's max stack size.
                ItemStack put = stack.m_41777_();
                put.m_41764_(Math.min(stack.m_41613_(), stack.m_41741_()));
                f_35974_.set(i, put);
                stack.m_41774_(put.m_41613_());
            }
        }
        return stack.m_41619_();
    }
    /** Puts a stack back into the inventory; false when it doesn't all fit. */
    public boolean m_150079_(ItemStack stack) { return m_36054_(stack); }

    ItemStack bySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> m_36056_();
            case OFFHAND -> f_35976_.get(0);
            default -> f_35975_.get(slot.ordinal() - 2);
        };
    }
    void setBySlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> f_35974_.set(f_35977_, stack);
            case OFFHAND -> f_35976_.set(0, stack);
            default -> f_35975_.set(slot.ordinal() - 2, stack);
        }
    }
}
