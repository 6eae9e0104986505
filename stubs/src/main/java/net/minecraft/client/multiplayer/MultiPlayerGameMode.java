// Stand-in for Minecraft's MultiPlayerGameMode: the local player's game mode.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private GameType mode = GameType.SURVIVAL;

    /** getPlayerMode */ public GameType m_105295_() { return mode; }
    /** setLocalMode */ public void m_105279_(GameType mode) { this.mode = mode; }
}
