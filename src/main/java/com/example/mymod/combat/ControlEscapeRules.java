package com.example.mymod.combat;

import net.minecraft.server.level.ServerPlayer;

/** Which players slip out of the champions' holds. */
public final class ControlEscapeRules {
    private ControlEscapeRules() {
    }

    /** A player who cannot be hurt (creative, spectator, or made invulnerable) cannot be pinned. */
    public static boolean resistsPin(ServerPlayer player) {
        return player.m_150110_().f_35934_ || player.m_5833_();
    }
}
