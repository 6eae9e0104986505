// Stand-in for Minecraft's Overlay: a loading overlay drawn over everything.
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
