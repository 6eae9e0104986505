package com.example.mymod.kingarmor.boss;

import com.example.mymod.MyMod;
import com.example.mymod.codex.CodexDiscoveries;
import com.example.mymod.codex.CodexDiscoverySource;

import java.util.List;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * The spoils of the Ember Throne. Every clear earns ember marks (spent in the reward shop); the
 * first clear also hands over the fallen King's regalia, engraved with the names of the party
 * that won it.
 */
public final class EmberThroneRewardService {
    public static final String MARKS = "fantasyweapons:ember_marks";
    static final int MARKS_PER_CLEAR = 1;
    static final int MARKS_FIRST_CLEAR = 3;

    private EmberThroneRewardService() {}

    public static void grantVictoryRewards(ServerPlayer player, boolean firstClear, List<String> partyNames) {
        int marks = firstClear ? MARKS_FIRST_CLEAR : MARKS_PER_CLEAR;
        player.getPersistentData().m_128405_(MARKS, player.getPersistentData().m_128451_(MARKS) + marks);
        if (firstClear) {
            ListTag party = new ListTag();
            for (String name : partyNames) party.add(StringTag.m_129297_(name));
            for (ItemStack piece : new ItemStack[] {
                    new ItemStack(MyMod.KINGS_CROWN.get()), new ItemStack(MyMod.KINGS_CHESTPLATE.get()),
                    new ItemStack(MyMod.KINGS_LEGGINGS.get()), new ItemStack(MyMod.KINGS_BOOTS.get()) }) {
                piece.m_41784_().m_128365_("fantasyweapons:ember_throne_party", party.m_6426_());
                CodexDiscoveries.record(player, piece, CodexDiscoverySource.GRANTED);
                if (!player.m_150109_().m_36054_(piece)) player.m_36176_(piece, false);
            }
        }
        player.m_213846_(Component.m_237110_("message.fantasyweapons.ember_throne.reward", marks));
    }
}
