// Stand-in for Minecraft's EntityDataSerializers: only what this mod calls.
package net.minecraft.network.syncher;

import net.minecraft.nbt.CompoundTag;

public class EntityDataSerializers {
    /** BYTE */ public static final EntityDataSerializer<Byte> f_135027_ = new EntityDataSerializer<>(v -> v);
    /** INT */ public static final EntityDataSerializer<Integer> f_135028_ = new EntityDataSerializer<>(v -> v);
    /** FLOAT */ public static final EntityDataSerializer<Float> f_135029_ = new EntityDataSerializer<>(v -> v);
    /** BOOLEAN */ public static final EntityDataSerializer<Boolean> f_135035_ = new EntityDataSerializer<>(v -> v);
    /** COMPOUND_TAG */ public static final EntityDataSerializer<CompoundTag> f_135042_ = new EntityDataSerializer<>(CompoundTag::m_6426_);
}
