// Stand-in for Minecraft's EntityDataSerializer: how one kind of synced entity value is copied.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    /** copy: values here are immutable, so the value itself */
    default T m_7020_(T value) { return value; }
}
