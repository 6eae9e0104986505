// Stand-in for Minecraft's WorldOpenFlows: creating a fresh world is handed to the host, when one listens.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

public class WorldOpenFlows {
    /** What the host does when a world is to be made (nothing, when no host listens). */
    public interface Creator { void create(String name, LevelSettings settings, WorldOptions options); }
    public static Creator creator = (name, settings, options) -> {};

    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) { this.minecraft = minecraft; }

    /** createFreshLevel */
    public void m_233157_(String name, LevelSettings settings, WorldOptions options, Function<RegistryAccess, WorldDimensions> dimensions) {
        creator.create(name, settings, options);
    }
}
