package com.example.mymod.kingarmor.boss;

import java.util.UUID;

/**
 * A unit fighting for the New King's side of an encounter (or for one side of an Ember Arena
 * bout). The encounter id ties it to the NewKingEncounter that owns it.
 */
public interface BossFactionEntity {
    UUID getEncounterId();

    void setEncounterId(UUID encounterId);
}
