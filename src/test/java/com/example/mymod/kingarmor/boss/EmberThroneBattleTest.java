/*
 * Starts a solo Ember Throne run through the room manager. Once the encounter leaves its INTRO
 * phase, it checks three things: every legion kind has a champion, the king starts a duel move
 * once the player is put near him, and some LegionArtPacket names a champion as its actor. Packets
 * are captured through the static SimpleChannel.clientWatch hook, which the finally block resets
 * so later tests do not feed this list.
 */
package com.example.mymod.kingarmor.boss;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.networking.LegionArtPacket;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelData;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

class EmberThroneBattleTest {
    @Test
    void theKingStrikesAPlayerWhoClosesInAndAChampionsArtCuesThatPlayer() {
        Host host = Host.boot(line -> {}, false);
        ServerLevel arena = new ServerLevel(host.server(), NewKingArena.DIMENSION, new LevelData(false), new RegistryAccess());
        host.server().addLevel(arena);
        ServerPlayer player = host.player();
        List<LegionArtPacket> cues = new ArrayList<>();
        SimpleChannel.clientWatch = message -> { if (message instanceof LegionArtPacket cue) cues.add(cue); };
        try {
            // CREATE, TOGGLE_READY and START go in this order, because the run only starts for a
            // ready player.
            EmberThroneRoomManager.handle(player, EmberThroneRoomAction.CREATE, null);
            EmberThroneRoomManager.handle(player, EmberThroneRoomAction.TOGGLE_READY, null);
            EmberThroneRoomManager.handle(player, EmberThroneRoomAction.START, null);
            NewKingEncounter encounter = NewKingEncounterManager.encounter(player).orElseThrow();
            // Waits up to 300 ticks for the INTRO phase to end, since champions are checked only
            // after it.
            for (int i = 0; i < 300 && encounter.phase() == NewKingEncounterPhase.INTRO; i++) host.tick(1);
            for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) assertNotNull(encounter.champion(kind));
            NewKingBossEntity king = encounter.boss();
            // The player is given the king's coordinates with 3 added to the last one, so he
            // stands close to the king.
            player.m_6021_(king.m_20185_(), king.m_20186_(), king.m_20189_() + 3);
            boolean struck = false;
            boolean championCue = false;
            for (int i = 0; i < 200 && !(struck && championCue); i++) {
                host.tick(1);
                struck |= king.duelMove() != RoyalDuelMove.NONE;
                // The whole cue list is rescanned each tick, looking up each actor id in the arena
                // level.
                championCue = cues.stream().anyMatch(cue -> arena.m_6815_(cue.actorId()) instanceof OldKingdomLegionEntity unit && unit.isChampion());
            }
            assertTrue(struck);
            assertTrue(championCue);
        } finally {
            SimpleChannel.clientWatch = null;
        }
    }
}
