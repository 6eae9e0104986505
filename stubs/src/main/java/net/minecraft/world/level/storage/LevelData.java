// Stand-in for Minecraft's LevelData: whether the world is hardcore.
package net.minecraft.world.level.storage;

public class LevelData {
    private final boolean hardcore;

    public LevelData(boolean hardcore) { this.hardcore = hardcore; }

    /** isHardcore */ public boolean m_5466_() { return hardcore; }
}
