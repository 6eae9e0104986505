// Stand-in for LWJGL's GL11: there is no GL device, so the calls do nothing.
package org.lwjgl.opengl;

public final class GL11 {
    private GL11() {}

    public static void glEnable(int cap) {}
    public static void glDisable(int cap) {}
}
