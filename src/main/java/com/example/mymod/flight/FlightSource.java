package com.example.mymod.flight;

import net.minecraft.server.level.ServerPlayer;

/** Something that lets a player fly, for as long as it holds. */
public interface FlightSource {
    /** Unique id; registering another source with the same id replaces it. */
    String id();

    /** Whether this source allows flight (may-fly) while it is valid. */
    boolean grantsMayfly();

    /** Checked on every reconcile and every player tick; an invalid source is dropped. */
    boolean isStillValid(ServerPlayer player);
}
