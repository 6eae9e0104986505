// Stand-in for Minecraft's I18n: only what this mod calls.
package net.minecraft.client.resources.language;

public final class I18n {
    private I18n() {}
}
