package com.example.mymod.YingJie.ascension.client;

import com.example.mymod.networking.SyncYingJieAscensionPacket;
import com.example.mymod.networking.YingJieAscensionVisualPacket;

import java.util.ArrayList;
import java.util.List;

/** The client's copy of the local player's Ying Jie ascension, and the ascension visuals waiting to play. */
public final class ClientYingJieAscensionState {

    private static SyncYingJieAscensionPacket state;
    private static final List<YingJieAscensionVisualPacket> VISUALS = new ArrayList<>();

    private ClientYingJieAscensionState() {}

    public static void update(SyncYingJieAscensionPacket packet) {
        state = packet;
    }

    public static void addVisual(YingJieAscensionVisualPacket packet) {
        VISUALS.add(packet);
    }
}
