package com.example.mymod.YingJie.ascension.client;

import com.example.mymod.networking.SyncYingJieAscensionPacket;
import com.example.mymod.networking.YingJieAscensionVisualPacket;

/** Takes the local player's Ying Jie ascension and its visuals from the server; nothing on the client reads them yet. */
public final class ClientYingJieAscensionState {
    private ClientYingJieAscensionState() {}

    public static void update(SyncYingJieAscensionPacket packet) {
    }

    public static void addVisual(YingJieAscensionVisualPacket packet) {
    }
}
