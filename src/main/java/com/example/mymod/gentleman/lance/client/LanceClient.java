package com.example.mymod.gentleman.lance.client;

import com.example.mymod.gentleman.lance.LancePackets;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

/** What the client knows of the lance: its own lance state, and the latest cue on each entity (game time by entity id). */
public final class LanceClient {

    private static LancePackets.State state = LancePackets.State.IDLE;
    private static final Map<Integer, Long> PARRIED = new ConcurrentHashMap<>();

    private LanceClient() {}

    public static LancePackets.State snapshot() {
        return state;
    }

    public static void accept(LancePackets.State packet) {
        state = packet;
    }

    public static void cue(LancePackets.Cue cue) {
        var level = Minecraft.m_91087_().f_91073_;
        if (level != null && cue.kind() == 1) PARRIED.put(cue.entityId(), level.m_46467_());
    }

    /** Game time of the last parry cue on this entity, or -1. */
    static long parriedAt(int entityId) {
        return PARRIED.getOrDefault(entityId, -1L);
    }
}
