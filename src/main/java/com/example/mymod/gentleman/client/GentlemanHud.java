package com.example.mymod.gentleman.client;

import com.example.mymod.gentleman.GentlemanStatePacket;

/** The client's view of the Gentleman run, as the server last sent it. */
public final class GentlemanHud {

    private static GentlemanStatePacket state = GentlemanStatePacket.INACTIVE;

    private GentlemanHud() {}

    public static GentlemanStatePacket state() {
        return state;
    }

    public static void accept(GentlemanStatePacket packet) {
        state = packet;
    }
}
