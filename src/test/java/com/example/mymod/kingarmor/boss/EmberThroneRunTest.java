/*
 * Checks the start and the end of an Ember Throne run. START is refused until the player has
 * toggled ready. Once he has, the player is moved into the arena level and reserved as a
 * participant, and exactly one king stands within 16 of slot 0's center. WITHDRAW then sends the
 * player back to the Level.f_46428_ dimension.
 */
package com.example.mymod.kingarmor.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class EmberThroneRunTest {
    @Test
    void aReadyRoomStartsARunWithTheKingOnHisThroneAndAWithdrawnPlayerGoesHome() {
        Host host = Host.boot(line -> {}, false);
        ServerLevel arena = new ServerLevel(host.server(), NewKingArena.DIMENSION, new LevelData(false), new RegistryAccess());
        host.server().addLevel(arena);
        ServerPlayer player = host.player();
        EmberThroneRoomManager.handle(player, EmberThroneRoomAction.CREATE, null);
        // START before TOGGLE_READY leaves the player in the Level.f_46428_ dimension.
        EmberThroneRoomManager.handle(player, EmberThroneRoomAction.START, null);
        assertEquals(Level.f_46428_, player.m_9236_().m_46472_());
        EmberThroneRoomManager.handle(player, EmberThroneRoomAction.TOGGLE_READY, null);
        EmberThroneRoomManager.handle(player, EmberThroneRoomAction.START, null);
        assertEquals(arena, player.m_9236_());
        assertTrue(NewKingEncounterManager.hasReservedParticipant(player.m_20148_()));
        // The king is searched for in a box grown by 16 around slot 0's center.
        List<NewKingBossEntity> kings = arena.m_45976_(NewKingBossEntity.class,
                new AABB(NewKingArena.centerForSlot(0)).m_82400_(16));
        assertEquals(1, kings.size());
        host.tick(20);
        EmberThroneRoomManager.handle(player, EmberThroneRoomAction.WITHDRAW, null);
        assertEquals(Level.f_46428_, player.m_9236_().m_46472_());
    }
}
