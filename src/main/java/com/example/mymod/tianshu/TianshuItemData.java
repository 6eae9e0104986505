package com.example.mymod.tianshu;

import com.example.mymod.codex.concept.ConceptDeconstructionService;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Intent (意) kept on the Tianshu Edict sword's stack. Capacity grows with the holder's attunement;
 * intent refills by one every REGEN_TICKS while the sword is carried, and the right-hand edict
 * spends it.
 */
public final class TianshuItemData {

    public static final String INTENT = "fantasyweapons:tianshu_intent";
    public static final String CAPACITY = "fantasyweapons:tianshu_capacity";
    public static final int BASE_CAPACITY = 10;
    /** Each active attunement (of six) adds this much capacity. */
    public static final int CAPACITY_PER_ATTUNEMENT = 2;
    public static final int REGEN_TICKS = 20;

    private TianshuItemData() {}

    public static int intent(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(INTENT) ? tag.m_128451_(INTENT) : capacity(stack);
    }

    public static int capacity(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(CAPACITY) ? tag.m_128451_(CAPACITY) : BASE_CAPACITY;
    }

    /** Writes capacity from the holder's attunement, starts a new blade full, and refills intent over time. */
    public static void ensureInitialized(ItemStack stack, Player player) {
        CompoundTag tag = stack.m_41784_();
        int capacity = BASE_CAPACITY + CAPACITY_PER_ATTUNEMENT
                * ConceptDeconstructionService.activeCount(player, TianshuEdictSwordItem.CONCEPT_ENTRY_ID, 6);
        if (tag.m_128451_(CAPACITY) != capacity || !tag.m_128441_(CAPACITY)) tag.m_128405_(CAPACITY, capacity);
        if (!tag.m_128441_(INTENT)) {
            tag.m_128405_(INTENT, capacity);
            return;
        }
        int intent = Math.min(tag.m_128451_(INTENT), capacity);
        if (intent < capacity && player.m_9236_().m_46467_() % REGEN_TICKS == 0) intent++;
        tag.m_128405_(INTENT, intent);
    }

    /** Takes cost intent if the blade holds that much. */
    static boolean spend(ItemStack stack, int cost) {
        int intent = intent(stack);
        if (intent < cost) return false;
        stack.m_41784_().m_128405_(INTENT, intent - cost);
        return true;
    }
}
