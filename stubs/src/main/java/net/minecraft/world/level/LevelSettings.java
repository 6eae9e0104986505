// Stand-in for Minecraft's LevelSettings: only what this mod calls.
package net.minecraft.world.level;

public record LevelSettings(String levelName, net.minecraft.world.level.GameType gameType, boolean hardcore, net.minecraft.world.Difficulty difficulty, boolean allowCommands, net.minecraft.world.level.GameRules gameRules, net.minecraft.world.level.WorldDataConfiguration dataConfiguration) {
}
