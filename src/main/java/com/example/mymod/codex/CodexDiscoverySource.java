package com.example.mymod.codex;

/**
 * How an entry first came into the player's hands.
 */
public enum CodexDiscoverySource {
    /** Picked up from the ground. */
    PICKUP,
    /** Crafted or forged. */
    CRAFTED,
    /** Found in a chest or dropped by a foe. */
    LOOT,
    /** Granted: a legacy, a reward or a gift. */
    GRANTED
}
