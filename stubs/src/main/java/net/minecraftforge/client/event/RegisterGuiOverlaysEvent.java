// Stand-in for Forge's RegisterGuiOverlaysEvent: overlays by id, in the order they are drawn.
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

public class RegisterGuiOverlaysEvent extends Event {
    /** Every overlay registered, keyed by its id, drawn in this order. */
    public static final Map<ResourceLocation, IGuiOverlay> OVERLAYS = new LinkedHashMap<>();

    /** registerBelow: the overlay is drawn before the given one (the mod's own id is the namespace) */
    public void registerBelow(ResourceLocation other, String id, IGuiOverlay overlay) {
        OVERLAYS.put(new ResourceLocation("fantasyweapons", id), overlay);
    }

    /** registerAbove: the overlay is drawn after the given one (the mod's own id is the namespace) */
    public void registerAbove(ResourceLocation other, String id, IGuiOverlay overlay) {
        OVERLAYS.put(new ResourceLocation("fantasyweapons", id), overlay);
    }
}
