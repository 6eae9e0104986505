package com.example.mymod.kingarmor.relic.client;

import com.example.mymod.networking.IronCavalryVisualPacket;

import java.util.ArrayDeque;
import java.util.Deque;

/** Keeps the latest iron cavalry visual cues for the riders' drawing, newest first, at most 16. */
public final class IronCavalryVisualRenderer {
    static final int KEPT = 16;
    private static final Deque<IronCavalryVisualPacket> RECENT = new ArrayDeque<>();

    private IronCavalryVisualRenderer() {}

    public static void handle(IronCavalryVisualPacket packet) {
        RECENT.addFirst(packet);
        while (RECENT.size() > KEPT) RECENT.removeLast();
    }

    public static Iterable<IronCavalryVisualPacket> recent() {
        return RECENT;
    }
}
