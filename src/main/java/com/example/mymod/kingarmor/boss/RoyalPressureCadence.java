package com.example.mymod.kingarmor.boss;

/** Keeps the King's great moves coming: one is due once enough time passed since the last. */
public final class RoyalPressureCadence {
    static final long MAJOR_INTERVAL = 400L;

    private long lastMajor = Long.MIN_VALUE;
    private long firstMove = Long.MIN_VALUE;

    public boolean majorDue(long now) {
        long since = lastMajor == Long.MIN_VALUE ? (firstMove == Long.MIN_VALUE ? 0 : now - firstMove) : now - lastMajor;
        return since >= MAJOR_INTERVAL;
    }

    public void completed(RoyalDuelMove move, long now) {
        if (firstMove == Long.MIN_VALUE) firstMove = now;
        if (move.major()) lastMajor = now;
    }
}
