/*
 * Keeps each player's legacy choice state in the player's persistent data: a flag set once a
 * choice is made, an optional premium flag, and the saved list of item ids offered to that player.
 * offer reuses the saved list while it is still complete and valid, and otherwise rolls a new one
 * and saves it. markChosen drops the saved list, so any later offer call rolls afresh.
 */
package com.example.mymod.LegacyChoice;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class LegacyOffers {
    public static final String CHOSEN_KEY = "mymod:has_chosen_legacy";
    private static final String OFFER_KEY = "mymod:legacy_offer";

    private LegacyOffers() {}

    public static boolean hasChosen(ServerPlayer player) {
        return player.getPersistentData().m_128471_(CHOSEN_KEY);
    }

    public static void markChosen(ServerPlayer player, boolean premium) {
        CompoundTag tag = player.getPersistentData();
        tag.m_128379_(CHOSEN_KEY, true);
        if (premium) tag.m_128379_("mymod:legacy_premium", true);
        tag.m_128473_(OFFER_KEY);
    }

    /**
     * Saved entries are kept only if they parse as ids, are still in LegacyChoices' pool and are
     * not repeats, so stale or duplicate data shrinks the list.
     */
    public static List<ResourceLocation> offer(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        List<ResourceLocation> saved = new ArrayList<>();
        // 8 = string tag type
        for (Tag entry : tag.m_128437_(OFFER_KEY, 8)) {
            ResourceLocation id = ResourceLocation.m_135820_(entry.m_7916_());
            if (id != null && LegacyChoices.inPool(id).isPresent() && !saved.contains(id)) {
                saved.add(id);
            }
        }
        // The saved list is reused only at exactly min(6, pool size) entries; with a pool of 10
        // and one stale id filtered out, 5 remain, so the whole list is rerolled and replaced.
        if (saved.size() == Math.min(6, LegacyChoices.POOL.size())) return saved;

        List<ResourceLocation> rolled = LegacyChoices.rollOffer(player.m_217043_());
        ListTag list = new ListTag();
        rolled.forEach(id -> list.add(StringTag.m_129297_(id.toString())));
        tag.m_128365_(OFFER_KEY, list);
        return rolled;
    }

    /**
     * May roll and store a new offer as a side effect when the saved one is missing or incomplete.
     */
    public static boolean offered(ServerPlayer player, ResourceLocation itemId) {
        return offer(player).contains(itemId);
    }
}
