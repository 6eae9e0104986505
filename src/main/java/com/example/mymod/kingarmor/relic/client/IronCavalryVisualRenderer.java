package com.example.mymod.kingarmor.relic.client;

import com.example.mymod.networking.IronCavalryVisualPacket;

/** Takes the iron cavalry visual cues from the server; the riders draw none of them yet. */
public final class IronCavalryVisualRenderer {
    private IronCavalryVisualRenderer() {}

    public static void handle(IronCavalryVisualPacket packet) {
    }
}
