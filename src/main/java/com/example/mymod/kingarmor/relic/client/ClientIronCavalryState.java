package com.example.mymod.kingarmor.relic.client;

import com.example.mymod.networking.IronCavalryStatePacket;

/** Takes the local player's iron cavalry state from the server; nothing on the client reads it yet. */
public final class ClientIronCavalryState {
    private ClientIronCavalryState() {}

    public static void update(IronCavalryStatePacket.State state) {
    }
}
