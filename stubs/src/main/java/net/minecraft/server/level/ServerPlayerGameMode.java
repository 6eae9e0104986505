// Stand-in for Minecraft's ServerPlayerGameMode: only what this mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    private GameType gameType = GameType.SURVIVAL;

    /** getGameModeForPlayer */ public GameType m_9290_() { return gameType; }
    void set(GameType type) { gameType = type; }
}
