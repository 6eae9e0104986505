// Stand-in for Minecraft's TrimMaterials: the vanilla material keys this mod names (ids after their fields).
package net.minecraft.world.item.armortrim;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class TrimMaterials {
    public static final ResourceKey<TrimMaterial> f_265937_ = key("f_265937_");
    public static final ResourceKey<TrimMaterial> f_265872_ = key("f_265872_");
    public static final ResourceKey<TrimMaterial> f_265870_ = key("f_265870_");

    private static ResourceKey<TrimMaterial> key(String path) { return ResourceKey.m_135785_(Registries.f_266076_, new ResourceLocation(path)); }
}
