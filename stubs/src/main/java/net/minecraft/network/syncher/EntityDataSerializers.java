// Stand-in for Minecraft's EntityDataSerializers: only what this mod calls.
package net.minecraft.network.syncher;

/**
 * Each serializer here only copies values, unlike Minecraft's, which also write and read them on
 * the network.
 */
public final class EntityDataSerializers {
    /** BYTE */ public static final EntityDataSerializer<Byte> f_135027_ = new EntityDataSerializer<>() {};
    /** INT */ public static final EntityDataSerializer<Integer> f_135028_ = new EntityDataSerializer<>() {};
    /** FLOAT */ public static final EntityDataSerializer<Float> f_135029_ = new EntityDataSerializer<>() {};
    /** BOOLEAN */ public static final EntityDataSerializer<Boolean> f_135035_ = new EntityDataSerializer<>() {};
    /** LONG */ public static final EntityDataSerializer<Long> f_244073_ = new EntityDataSerializer<>() {};

    private EntityDataSerializers() {}
    /** COMPOUND_TAG */ public static final EntityDataSerializer<net.minecraft.nbt.CompoundTag> f_135042_ = new EntityDataSerializer<>() {
        @Override public net.minecraft.nbt.CompoundTag m_7020_(net.minecraft.nbt.CompoundTag value) { return value.m_6426_(); }
    };
}
