// Stand-in for Minecraft's WorldOpenFlows: creating a fresh world hands its settings to the host's opener.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

/**
 * Minecraft starts the new world, but createFreshLevel here only passes a Request to the static
 * opener, which does nothing by default.
 */
public class WorldOpenFlows {
    public record Request(String name, LevelSettings settings, WorldOptions options, WorldDimensions dimensions) {
    }

    /** What opens a requested world; the host sets it. */
    public static Consumer<Request> opener = request -> {};

    /** createFreshLevel */
    public void m_233157_(String name, LevelSettings settings, WorldOptions options, Function<RegistryAccess, WorldDimensions> dimensions) {
        RegistryAccess registries = new RegistryAccess();
        registries.m_175515_(Registries.f_256729_).put(WorldPresets.f_226438_.m_135782_(), new WorldPreset("flat"));
        opener.accept(new Request(name, settings, options, dimensions.apply(registries)));
    }
    public void createFreshLevel(String name, LevelSettings settings, WorldOptions options, Function<RegistryAccess, WorldDimensions> dimensions) { m_233157_(name, settings, options, dimensions); }
}
