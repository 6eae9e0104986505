// Stand-in for Minecraft's Biome: the one biome of a flat world, by its key.
package net.minecraft.world.level.biome;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Biome {
    /** The biome a dimension's data names for its flat generator (data/<ns>/dimension/<path>.json); else the flat preset's plains. */
    public static Holder<Biome> of(ResourceLocation dimension) {
        String id = "minecraft:plains";
        try (InputStream in = Biome.class.getClassLoader().getResourceAsStream("data/" + dimension.m_135827_() + "/dimension/" + dimension.m_135815_() + ".json")) {
            if (in != null) id = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonObject("generator").getAsJsonObject("settings").get("biome").getAsString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Holder.of(ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(id)), new Biome());
    }
}
