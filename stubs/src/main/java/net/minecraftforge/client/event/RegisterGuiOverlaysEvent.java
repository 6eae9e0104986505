// Stand-in for Forge's RegisterGuiOverlaysEvent: collects the mod's HUD overlays in their order.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

public class RegisterGuiOverlaysEvent extends Event {
    private final List<NamedGuiOverlay> below = new ArrayList<>();
    private final List<NamedGuiOverlay> above = new ArrayList<>();
    private final List<NamedGuiOverlay> anchored = new ArrayList<>();

    private static ResourceLocation id(String name) { return new ResourceLocation("fantasyweapons", name); }

    public void registerBelowAll(String id, IGuiOverlay overlay) { below.add(new NamedGuiOverlay(id(id), overlay)); }
    public void registerAboveAll(String id, IGuiOverlay overlay) { above.add(new NamedGuiOverlay(id(id), overlay)); }
    public void registerAbove(ResourceLocation other, String id, IGuiOverlay overlay) { anchored.add(new NamedGuiOverlay(id(id), overlay)); }
    public void registerBelow(ResourceLocation other, String id, IGuiOverlay overlay) { anchored.add(new NamedGuiOverlay(id(id), overlay)); }

    /** The registered overlays, bottom to top. */
    public List<NamedGuiOverlay> overlays() {
        List<NamedGuiOverlay> all = new ArrayList<>(below);
        all.addAll(anchored);
        all.addAll(above);
        return all;
    }
}
