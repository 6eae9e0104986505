// Stand-in for Minecraft's Registries: the registry keys this mod names.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/**
 * Declares only six registry keys, one also under the name WORLD_PRESET, where Minecraft's
 * Registries declares a key for every registry.
 */
public class Registries {
    /** DIMENSION */ public static final ResourceKey<Registry<net.minecraft.world.level.Level>> f_256858_ = ResourceKey.m_135788_(new ResourceLocation("dimension"));
    /** BIOME */ public static final ResourceKey<Registry<net.minecraft.world.level.biome.Biome>> f_256952_ = ResourceKey.m_135788_(new ResourceLocation("worldgen/biome"));
    /** WORLD_PRESET */ public static final ResourceKey<Registry<net.minecraft.world.level.levelgen.presets.WorldPreset>> f_256729_ = ResourceKey.m_135788_(new ResourceLocation("worldgen/world_preset"));
    public static final ResourceKey<Registry<net.minecraft.world.level.levelgen.presets.WorldPreset>> WORLD_PRESET = f_256729_;
    /** TRIM_MATERIAL */ public static final ResourceKey<Registry<net.minecraft.world.item.armortrim.TrimMaterial>> f_266076_ = ResourceKey.m_135788_(new ResourceLocation("trim_material"));
    /** TRIM_PATTERN */ public static final ResourceKey<Registry<net.minecraft.world.item.armortrim.TrimPattern>> f_266063_ = ResourceKey.m_135788_(new ResourceLocation("trim_pattern"));
    public static final ResourceKey<Registry<DamageType>> f_268580_ = ResourceKey.m_135788_(new ResourceLocation("damage_type"));
}
