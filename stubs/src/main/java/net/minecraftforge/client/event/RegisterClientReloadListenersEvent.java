// Stand-in for Forge's RegisterClientReloadListenersEvent: listeners run when client resources (re)load.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.eventbus.api.Event;

public class RegisterClientReloadListenersEvent extends Event {
    private final List<ResourceManagerReloadListener> listeners = new ArrayList<>();

    /**
     * Forge accepts any PreparableReloadListener here; this stub takes only
     * ResourceManagerReloadListener.
     */
    public void registerReloadListener(ResourceManagerReloadListener listener) { listeners.add(listener); }
    public List<ResourceManagerReloadListener> listeners() { return listeners; }
}
