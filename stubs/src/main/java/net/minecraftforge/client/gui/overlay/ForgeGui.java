// Stand-in for Forge's ForgeGui: the in-game HUD; it draws the registered overlays in order.
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

public class ForgeGui {
    /** The overlays in drawing order, vanilla ones included. */
    public static final List<Entry> ORDER = new ArrayList<>();

    public record Entry(ResourceLocation id, IGuiOverlay overlay) {
    }

    static {
        for (VanillaGuiOverlay v : VanillaGuiOverlay.values()) ORDER.add(new Entry(v.id(), (gui, graphics, partialTick, width, height) -> {}));
    }

    private final Minecraft minecraft;
    /** The space the left (health) and right (food) stacks of bars take up from the bottom this frame. */
    public int leftHeight = 39, rightHeight = 39;

    public ForgeGui(Minecraft minecraft) { this.minecraft = minecraft; }

    /** getGuiTicks: the client level's tick count */ public int m_93079_() { return minecraft.f_91073_ == null ? 0 : (int) minecraft.f_91073_.m_46467_(); }
    /** The survival bars show unless the player is in creative. */
    public boolean shouldDrawSurvivalElements() { return minecraft.f_91074_ != null && !minecraft.f_91074_.m_7500_(); }


    /** Draws every overlay for one frame, with RenderGuiOverlayEvent.Pre (cancel skips it) and Post around each. */
    public void render(GuiGraphics graphics, float partialTick, int width, int height) {
        leftHeight = 39;
        rightHeight = 39;
        for (Entry e : List.copyOf(ORDER)) {
            NamedGuiOverlay named = named(e);
            if (MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(minecraft.m_91268_(), graphics, partialTick, named))) continue;
            e.overlay().render(this, graphics, partialTick, width, height);
            MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(minecraft.m_91268_(), graphics, partialTick, named));
        }
    }

    /** A vanilla layer is always its one named overlay; a mod's is named by its entry. */
    private static NamedGuiOverlay named(Entry e) {
        for (VanillaGuiOverlay v : VanillaGuiOverlay.values()) if (v.id().equals(e.id())) return v.type();
        return new NamedGuiOverlay(e.id(), e.overlay());
    }
}
