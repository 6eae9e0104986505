// Stand-in for Minecraft's LevelRenderer: nothing is drawn; a mixin targets it.
package net.minecraft.client.renderer;

public class LevelRenderer {}
