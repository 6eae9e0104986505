// Stand-in for Minecraft's GameType: only what this mod calls.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    /** isCreative */ public boolean m_46408_() { return this == CREATIVE; }
}
