// Stand-in for Forge's ForgeHooksClient: only what this mod calls.
package net.minecraftforge.client;

public final class ForgeHooksClient {
    private ForgeHooksClient() {}
}
