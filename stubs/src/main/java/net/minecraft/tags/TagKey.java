// Stand-in for Minecraft's TagKey: its members are read from data/<ns>/tags/<kind>/<path>.json.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public final class TagKey<T> {
    private final String kind;
    private final ResourceLocation location;
    private Set<ResourceLocation> members;

    TagKey(String kind, ResourceLocation location) { this.kind = kind; this.location = location; }
    /** A vanilla tag: its members come with the game, not from this mod's data. */
    TagKey(String kind, ResourceLocation location, Set<ResourceLocation> members) { this(kind, location); this.members = members; }


    /** The stand-in's own lookup behind ItemStack.is and its kin; the game's TagKey has no such member, so the mod asks ItemStack.is. */
    public synchronized boolean contains(ResourceLocation id) {
        if (members == null) members = load();
        return id != null && members.contains(id);
    }

    private Set<ResourceLocation> load() {
        Set<ResourceLocation> out = new HashSet<>();
        String path = "data/" + location.m_135827_() + "/tags/" + kind + "/" + location.m_135815_() + ".json";
        try (InputStream in = TagKey.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return out;
            for (JsonElement e : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("values")) {
                out.add(new ResourceLocation(e.getAsString()));
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }
}
