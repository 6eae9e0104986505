// Stand-in for Forge's ForgeHooksClient: only what this mod calls.
package net.minecraftforge.client;

public final class ForgeHooksClient {
    private ForgeHooksClient() {}

    /** The far plane of the GUI projection. */
    public static float getGuiFarPlane() { return 11000.0F; }
}
