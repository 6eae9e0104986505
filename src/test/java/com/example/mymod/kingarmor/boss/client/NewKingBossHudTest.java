package com.example.mymod.kingarmor.boss.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import host.Host;
import org.junit.jupiter.api.Test;

/** The boss HUD draws each frame while a New King is in sight, and docks the run timer under its ally column. */
class NewKingBossHudTest {
    @Test
    void theHudDrawsWhileAKingIsInSight() {
        Host host = Host.boot(line -> {}, false);
        // Past half a second of the game's clock, a column drawn in an earlier world no longer docks the timer.
        host.tick(12);
        assertEquals(-1, NewKingBossHud.timerTop());
        NewKingBossEntity king = ModEntityTypes.NEW_KING_BOSS.get().m_20615_(host.level());
        king.m_7678_(4, 64, 0, 0F, 0F);
        host.level().m_7967_(king);
        host.tick(40);
        assertNotEquals(-1, NewKingBossHud.timerTop());
    }
}
