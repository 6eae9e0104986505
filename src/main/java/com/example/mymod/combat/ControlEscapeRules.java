package com.example.mymod.combat;

import net.minecraft.server.level.ServerPlayer;

/** Which players slip out of the champions' holds. */
public final class ControlEscapeRules {
    private ControlEscapeRules() {
    }

    /**
     * A player who cannot be hurt (creative, spectator, or made invulnerable) or who is raising a
     * shield cannot be pinned, as a guarding champion cannot be caught.
     */
    public static boolean resistsPin(ServerPlayer player) {
        return player.m_150110_().f_35934_ || player.m_5833_() || player.m_21254_();
    }
}
