package com.example.mymod.kingarmor.legion.social.client;

import com.example.mymod.networking.LegionSocialVisualPacket;

/** Takes the legion's social cues (greetings, salutes) from the server; the client shows none of them yet. */
public final class ClientLegionSocialState {
    private ClientLegionSocialState() {}

    public static void handle(LegionSocialVisualPacket packet) {
    }
}
