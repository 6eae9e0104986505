package com.example.mymod.kingarmor.boss;

/** Where a throne room stands: gathering its party, fighting, or done. The ordinal is sent. */
public enum EmberThroneRoomState {
    PREPARING,
    IN_BATTLE,
    FINISHED;

    /** Only a room still gathering takes new members. */
    public boolean acceptsMembers() {
        return this == PREPARING;
    }
}
