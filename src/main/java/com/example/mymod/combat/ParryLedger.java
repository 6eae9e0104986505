package com.example.mymod.combat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/** Keeps the tally of a player's perfect parries in the player's persistent data. */
public final class ParryLedger {
    public static final String COUNT_KEY = "fantasyweapons:perfect_parries";
    public static final String LAST_KEY = "fantasyweapons:last_perfect_parry";

    private ParryLedger() {
    }

    public static void record(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.m_128405_(COUNT_KEY, data.m_128451_(COUNT_KEY) + 1);
        data.m_128356_(LAST_KEY, player.m_284548_().m_46467_());
    }
}
