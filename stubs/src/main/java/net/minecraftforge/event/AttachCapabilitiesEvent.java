// Stand-in for Forge's AttachCapabilitiesEvent: only what this mod calls.
package net.minecraftforge.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.eventbus.api.Event;

public class AttachCapabilitiesEvent<T> extends Event {
    private final T object;
    private final Map<ResourceLocation, ICapabilityProvider> capabilities = new LinkedHashMap<>();

    /**
     * The type is dropped here, while Forge keeps it as a generic event type for filtering
     * listeners.
     */
    public AttachCapabilitiesEvent(Class<T> type, T object) { this.object = object; }

    public T getObject() { return object; }

    public void addCapability(ResourceLocation key, ICapabilityProvider provider) {
        if (capabilities.putIfAbsent(key, provider) != null) throw new IllegalStateException("Duplicate capability key " + key);
    }

    public Map<ResourceLocation, ICapabilityProvider> getCapabilities() { return capabilities; }
}
