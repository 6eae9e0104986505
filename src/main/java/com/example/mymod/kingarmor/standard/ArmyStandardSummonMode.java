package com.example.mymod.kingarmor.standard;

/** What raising the army standard does: call the legion to the king, or send it away. */
public enum ArmyStandardSummonMode {
    RALLY,
    DISMISS
}
