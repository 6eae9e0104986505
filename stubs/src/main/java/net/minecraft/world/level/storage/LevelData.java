// Stand-in for Minecraft's LevelData: whether the world is hardcore.
package net.minecraft.world.level.storage;

public class LevelData {
    private final boolean hardcore;

    public LevelData(boolean hardcore) { this.hardcore = hardcore; }

    /** isHardcore */ public boolean m_5466_() { return hardcore; }
    // a new world starts on normal; hardcore worlds are always hard
    private net.minecraft.world.Difficulty difficulty = net.minecraft.world.Difficulty.NORMAL;
    /** getDifficulty */ public net.minecraft.world.Difficulty m_5472_() { return hardcore ? net.minecraft.world.Difficulty.HARD : difficulty; }
    public void setDifficulty(net.minecraft.world.Difficulty difficulty) { this.difficulty = difficulty; }
}
