package com.example.mymod.kingarmor.relic.client;

import com.example.mymod.networking.IronCavalryStatePacket;

/** The local player's iron cavalry state as the server last sent it, for the HUD and the riders. */
public final class ClientIronCavalryState {
    private static IronCavalryStatePacket.State current;

    private ClientIronCavalryState() {}

    public static void update(IronCavalryStatePacket.State state) {
        current = state;
    }

    /** The last state, or null before any arrived. */
    public static IronCavalryStatePacket.State current() {
        return current;
    }
}
