package com.example.mymod.kingarmor.boss;

import com.example.mymod.party.PartyInsignia;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

/**
 * The Ember Throne's insignia on a party plate, from the player's run records: rank 1 for a
 * clear, 2 for a clear under malice, 3 for a solo clear.
 */
public final class EmberThroneInsignia {
    public static final String SOURCE = "ember_throne";

    private EmberThroneInsignia() {}

    /** Empty until the player has cleared the throne once. */
    public static Optional<PartyInsignia> of(ServerPlayer player) {
        int clears = EmberThroneRunRecords.clears(player);
        if (clears <= 0) return Optional.empty();
        int malice = EmberThroneRunRecords.bestMalice(player);
        boolean solo = EmberThroneRunRecords.soloCleared(player);
        int rank = solo ? 3 : malice > 0 ? 2 : 1;
        return Optional.of(new PartyInsignia(SOURCE, rank, clears, malice, solo));
    }
}
