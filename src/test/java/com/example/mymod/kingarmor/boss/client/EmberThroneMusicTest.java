package com.example.mymod.kingarmor.boss.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.kingarmor.boss.EmberThroneSounds;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.networking.EmberArenaStatePacket;
import com.example.mymod.networking.ModMessages;
import host.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

/** The throne's lobby track plays near a king in the throne dimension and fades out once the king is gone. */
class EmberThroneMusicTest {
    @Test
    void theThroneTrackPlaysNearTheKingAndFadesWithoutHim() {
        Host host = Host.boot(line -> {}, false);
        // Whatever arena an earlier world held is left: the throne dimension is the throne again.
        ModMessages.sendToPlayer(EmberArenaStatePacket.gone(), host.player());
        ServerLevel throne = host.server().m_129880_(NewKingArena.DIMENSION);
        host.player().m_8999_(throne, 0.5, 64, 0.5, 0F, 0F);
        NewKingBossEntity king = ModEntityTypes.NEW_KING_BOSS.get().m_20615_(throne);
        king.m_7678_(4, 64, 0, 0F, 0F);
        throne.m_7967_(king);
        host.tick(40);
        assertTrue(lobbyTrackPlaying());
        king.m_146870_();
        host.tick(400);
        assertFalse(lobbyTrackPlaying());
    }

    private static boolean lobbyTrackPlaying() {
        return Minecraft.m_91087_().m_91106_().playing().stream()
                .anyMatch(sound -> sound.m_7904_().equals(EmberThroneSounds.MUSIC_LOBBY.get().m_11660_()));
    }
}
