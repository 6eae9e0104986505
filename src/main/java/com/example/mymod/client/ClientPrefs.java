/*
 * Builds a client config spec with one boolean option in a "sound" section, and reads it through a
 * getter that falls back to true before the config is loaded.
 */
package com.example.mymod.client;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Client-only preferences.
 */
public final class ClientPrefs {

    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.BooleanValue HEAR_OTHERS_COURT_MUSIC;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.push("sound");
        HEAR_OTHERS_COURT_MUSIC = b
                .comment("Hear another player's Court of Honour (駐我華庭) music. "
                        + "Toggle in game with /courtmusic.")
                .define("hearOthersCourtMusic", true);
        // The pop closes the "sound" section before build.
        b.pop();
        SPEC = b.build();
    }

    private ClientPrefs() {}

    public static boolean hearOthersCourtMusic() {
        // Reading a config value before its file is loaded throws IllegalStateException; true then
        // matches the defined default.
        try { return HEAR_OTHERS_COURT_MUSIC.get(); }
        catch (IllegalStateException notLoaded) { return true; }
    }
}
