// Stand-in for Minecraft's Util: only what this mod calls.
package net.minecraft;

public final class Util {
    private Util() {}
}
