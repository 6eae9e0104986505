package com.example.mymod.kingarmor.boss;

/** Who may join a throne room: anyone, the invited, or nobody new. The ordinal is sent. */
public enum EmberThroneRoomAccess {
    PUBLIC,
    INVITE_ONLY,
    PRIVATE;

    public EmberThroneRoomAccess next() {
        return values()[(ordinal() + 1) % values().length];
    }
}
