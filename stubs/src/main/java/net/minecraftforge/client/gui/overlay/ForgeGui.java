// Stand-in for Forge's ForgeGui: the in-game HUD; it draws the registered overlays in order.
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class ForgeGui {
    /** The overlays in drawing order, vanilla ones included. */
    public static final List<Entry> ORDER = new ArrayList<>();

    public record Entry(ResourceLocation id, IGuiOverlay overlay) {
    }

    static {
        for (VanillaGuiOverlay v : VanillaGuiOverlay.values()) ORDER.add(new Entry(v.id(), (gui, graphics, partialTick, width, height) -> {}));
    }

    private final Minecraft minecraft;

    public ForgeGui(Minecraft minecraft) { this.minecraft = minecraft; }


    /** Draws every overlay for one frame. */
    public void render(GuiGraphics graphics, float partialTick, int width, int height) {
        for (Entry e : List.copyOf(ORDER)) e.overlay().render(this, graphics, partialTick, width, height);
    }
}
