package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.networking.EmberArenaFansPacket;

/**
 * The latest fan standings received from the server, per edition.
 */
public final class ArenaFans {

    private ArenaFans() {}

    private static EmberArenaFansPacket state;

    /**
     * Store the new standings; the venue repaints its hall only when the
     * number of editions changes, not on every repeated packet.
     */
    public static void receive(EmberArenaFansPacket packet) {
        var before = state;
        state = packet;
        // The first packet always triggers a repaint. After that, only a change in edition count
        // does.
        if (before == null || before.editions().size() != packet.editions().size()) {
            ArenaVenue.hallChanged();
        }
    }

    static EmberArenaFansPacket state() {
        return state;
    }

    /** Leave with the series. */
    static void forget() { state = null; }
}
