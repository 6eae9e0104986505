// Stand-in for Minecraft's WorldPresets: only what this mod calls.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class WorldPresets {
    /** FLAT */ public static final ResourceKey<WorldPreset> f_226438_ = ResourceKey.m_135785_(Registries.f_256729_, new ResourceLocation("flat"));
    public static final ResourceKey<WorldPreset> FLAT = f_226438_;

    private WorldPresets() {}
}
