// Stand-in for FML's ModConfig: a spec is loaded from, and saved to, config/<modid>-<type>.toml, as Forge names it.
package net.minecraftforge.fml.config;

import net.minecraftforge.common.ForgeConfigSpec;

public class ModConfig {
    public enum Type { COMMON, CLIENT, SERVER }

    /** The folder the host keeps its configs in. */
    public static java.nio.file.Path folder = java.nio.file.Path.of("run", "config");

    public static void load(Type type, ForgeConfigSpec spec) {
        spec.setFile(folder.resolve("fantasyweapons-" + type.name().toLowerCase() + ".toml"));
    }
}
