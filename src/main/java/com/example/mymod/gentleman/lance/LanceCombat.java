package com.example.mymod.gentleman.lance;

import net.minecraft.server.level.ServerPlayer;

/** Combat rules of the lance. While its bearer holds court, the court shields them. */
public final class LanceCombat {

    private LanceCombat() {}

    /** True while the player holds an open Court of Honor. */
    public static boolean courtShielding(ServerPlayer player) {
        return CourtOfHonor.inCourt(player.m_20148_());
    }
}
