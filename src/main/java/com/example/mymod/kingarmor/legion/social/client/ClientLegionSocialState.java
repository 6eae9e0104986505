package com.example.mymod.kingarmor.legion.social.client;

import com.example.mymod.networking.LegionSocialVisualPacket;

import java.util.ArrayDeque;
import java.util.Deque;

/** The legion's social cues (greetings, salutes) the server sent, newest first, at most 16. */
public final class ClientLegionSocialState {
    static final int KEPT = 16;
    private static final Deque<LegionSocialVisualPacket> RECENT = new ArrayDeque<>();

    private ClientLegionSocialState() {}

    public static void handle(LegionSocialVisualPacket packet) {
        RECENT.addFirst(packet);
        while (RECENT.size() > KEPT) RECENT.removeLast();
    }

    public static Iterable<LegionSocialVisualPacket> recent() {
        return RECENT;
    }
}
