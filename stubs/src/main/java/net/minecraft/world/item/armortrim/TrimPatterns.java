// Stand-in for Minecraft's TrimPatterns: the vanilla pattern keys this mod names (ids after their fields).
package net.minecraft.world.item.armortrim;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class TrimPatterns {
    public static final ResourceKey<TrimPattern> f_276573_ = key("f_276573_");
    public static final ResourceKey<TrimPattern> f_265866_ = key("f_265866_");
    public static final ResourceKey<TrimPattern> f_266091_ = key("f_266091_");

    private static ResourceKey<TrimPattern> key(String path) { return ResourceKey.m_135785_(Registries.f_266063_, new ResourceLocation(path)); }
}
