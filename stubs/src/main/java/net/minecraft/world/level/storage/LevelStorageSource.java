// Stand-in for Minecraft's LevelStorageSource: only what this mod calls.
package net.minecraft.world.level.storage;

public class LevelStorageSource {
}
