// Stand-in for Minecraft's ArmorTrim: a material and a pattern, kept in a stack's "Trim" tag.
package net.minecraft.world.item.armortrim;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public class ArmorTrim {
    private final Holder<TrimMaterial> material;
    private final Holder<TrimPattern> pattern;

    public ArmorTrim(Holder<TrimMaterial> material, Holder<TrimPattern> pattern) {
        this.material = material;
        this.pattern = pattern;
    }

    /** setTrim: writes the trim onto the stack */
    public static boolean m_266570_(RegistryAccess registries, ItemStack stack, ArmorTrim trim) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("material", trim.material.m_203334_().id().toString());
        tag.m_128359_("pattern", trim.pattern.m_203334_().id().toString());
        stack.m_41784_().m_128365_("Trim", tag);
        return true;
    }
}
