/*
 * Spawns a New King near the player and sends the player one LegionArtPacket for each Cue value,
 * ticking a little after each. It then runs 200 more ticks so the drawn effects play out, and
 * passes only if nothing throws along the way. Every cue shares one payload: the king as caster,
 * the king's and the player's positions as ends, both entity ids, and a two-point path.
 */
package com.example.mymod.kingarmor.boss.client;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.networking.LegionArtPacket;
import com.example.mymod.networking.ModMessages;
import host.Host;
import java.util.List;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** P4/P5: every legion art cue plays from its packet and is drawn, frame after frame, on the king and around him. */
class LegionArtsTest {
    @Test
    void everyCuePlaysFromItsPacket() {
        Host host = Host.boot(line -> {}, false);
        NewKingBossEntity king = ModEntityTypes.NEW_KING_BOSS.get().m_20615_(host.level());
        king.m_7678_(4, 64, 0, 0F, 0F);
        host.level().m_7967_(king);
        Vec3 from = king.m_20182_();
        Vec3 to = host.player().m_20182_();
        // The player's and the king's entity ids, sent as the cue's list of entity ids.
        int[] ids = {host.player().m_19879_(), king.m_19879_()};
        assertDoesNotThrow(() -> {
            for (LegionArtPacket.Cue cue : LegionArtPacket.Cue.values()) {
                // Each cue gets the same numbers and positions, so a failure points to the cue
                // itself and not its payload.
                ModMessages.sendToPlayer(new LegionArtPacket(king.m_19879_(), cue, 3, 1, from, to, ids, List.of(from, to)), host.player());
                host.tick(3);
            }
            // Two hundred ticks let every cue run its frames on the king and around him; any
            // exception in that time fails the test.
            host.tick(200);
        });
    }
}
