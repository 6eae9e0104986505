// Stand-in for Forge's RegisterGuiOverlaysEvent: places a mod's overlays among the vanilla ones.
package net.minecraftforge.client.event;

import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

public class RegisterGuiOverlaysEvent extends Event {
    private final String modId;
    private final List<ForgeGui.Entry> order;

    public RegisterGuiOverlaysEvent(String modId, List<ForgeGui.Entry> order) {
        this.modId = modId;
        this.order = order;
    }

    /**
     * An id registered twice is simply added again here, whereas Forge rejects an overlay id that
     * is already registered.
     */
    public void registerAbove(ResourceLocation other, String id, IGuiOverlay overlay) {
        int at = indexOf(other);
        order.add(at < 0 ? order.size() : at + 1, new ForgeGui.Entry(new ResourceLocation(modId, id), overlay));
    }

    public void registerBelow(ResourceLocation other, String id, IGuiOverlay overlay) {
        int at = indexOf(other);
        order.add(at < 0 ? 0 : at, new ForgeGui.Entry(new ResourceLocation(modId, id), overlay));
    }

    public void registerAboveAll(String id, IGuiOverlay overlay) {
        order.add(new ForgeGui.Entry(new ResourceLocation(modId, id), overlay));
    }

    private int indexOf(ResourceLocation id) {
        for (int i = 0; i < order.size(); i++) if (order.get(i).id().equals(id)) return i;
        return -1;
    }

    public void registerBelowAll(String id, IGuiOverlay overlay) {
        order.add(0, new ForgeGui.Entry(new ResourceLocation(modId, id), overlay));
    }
}
