package com.example.mymod.gentleman;

/** One run at the Gentleman: the defense, his response, the duel and the victory. */
public final class GentlemanRun {

    /** Sent by ordinal in GentlemanStatePacket, so reordering changes what clients read. */
    public enum Phase { DEFENSE, RESPONSE, DUEL, VICTORY }

    private GentlemanRun() {}
}
