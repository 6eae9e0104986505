// Stand-in for Minecraft's SavedData: only what this mod calls (kept in memory; worlds are not saved).
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
    /** save */ public abstract CompoundTag m_7176_(CompoundTag tag);
    /** setDirty */ public void m_77762_() { }
}
