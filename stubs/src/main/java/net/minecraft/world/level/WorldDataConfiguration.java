// Stand-in for Minecraft's WorldDataConfiguration: only what this mod calls.
package net.minecraft.world.level;

public class WorldDataConfiguration {
    /** DEFAULT */ public static final WorldDataConfiguration f_244649_ = new WorldDataConfiguration();
    public static final WorldDataConfiguration DEFAULT = f_244649_;


    private WorldDataConfiguration() {}
}
