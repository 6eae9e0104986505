/*
 * Tells the dungeon access layer whether a player belongs to the ember throne: in a throne room,
 * reserved for the encounter, visiting the epilogue, or in the arena. The encounter id comes from
 * the encounter manager.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.dungeon.DungeonAccess;

import java.util.UUID;

public final class EmberThroneDungeonAdapter {
    public static final String ID = "fantasyweapons:ember_throne";
    private EmberThroneDungeonAdapter() {}
    public static DungeonAccess.Provider access() {
        return new DungeonAccess.Provider(playerId -> EmberThroneRoomManager.roomIdForPlayer(playerId).isPresent()
                || NewKingEncounterManager.hasReservedParticipant(playerId)
                || EmberThroneEpilogueManager.isVisiting(playerId)
                || EmberArena.isPresent(playerId),
                NewKingEncounterManager::activeEncounterId);
    }
}
