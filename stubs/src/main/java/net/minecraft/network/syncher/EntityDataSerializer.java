// Stand-in for Minecraft's EntityDataSerializer: the kind of a synced value.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    /** copy */ default T m_7020_(T value) { return value; }
}
