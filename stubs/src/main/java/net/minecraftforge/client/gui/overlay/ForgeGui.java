// Stand-in for Forge's ForgeGui: only what this mod calls.
package net.minecraftforge.client.gui.overlay;

public class ForgeGui {
}
