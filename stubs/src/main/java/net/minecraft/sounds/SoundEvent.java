// Stand-in for Minecraft's SoundEvent: a sound id.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;

    /**
     * Keeps only the id, with no sound range.
     */
    private SoundEvent(ResourceLocation location) { this.location = location; }

    /** createVariableRangeEvent */ public static SoundEvent m_262824_(ResourceLocation id) { return new SoundEvent(id); }
    /** getLocation */ public ResourceLocation m_11660_() { return location; }
    public ResourceLocation getLocation() { return m_11660_(); }

    @Override public String toString() { return location.toString(); }
}
