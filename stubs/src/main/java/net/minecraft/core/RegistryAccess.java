// Stand-in for Minecraft's RegistryAccess: the data registries; damage types come from data/<ns>/damage_type/<path>.json.
package net.minecraft.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/**
 * Builds any registry on first request instead of throwing when it is absent, as Minecraft's
 * registryOrThrow does.
 */
public class RegistryAccess {
    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    /** registryOrThrow */
    @SuppressWarnings("unchecked")
    public <T> Registry<T> m_175515_(ResourceKey<? extends Registry<? extends T>> key) {
        return (Registry<T>) registries.computeIfAbsent(key, k -> new DataRegistry<>(k.m_135782_()));
    }
    public <T> Registry<T> registryOrThrow(ResourceKey<? extends Registry<? extends T>> key) { return m_175515_(key); }

    static final class DataRegistry<T> extends Registry<T> {
        private final ResourceLocation name;

        DataRegistry(ResourceLocation name) { this.name = name; }

        @Override
        @SuppressWarnings("unchecked")
        public Holder<T> m_246971_(ResourceKey<T> key) {
            ResourceLocation id = key.m_135782_();
            T value = getValue(id);
            // Unknown keys never throw here: trim entries are built from the id, and any other
            // registry loads a damage type.
            if (value == null) {
                value = (T) switch (name.m_135815_()) {
                    case "trim_material" -> new net.minecraft.world.item.armortrim.TrimMaterial(id);
                    case "trim_pattern" -> new net.minecraft.world.item.armortrim.TrimPattern(id);
                    default -> loadDamageType(id);
                };
                put(id, value);
            }
            return Holder.of(key, value);
        }
    }

    /** A damage type shipped as data, or a vanilla one by its path. */
    static DamageType loadDamageType(ResourceLocation id) {
        String path = "data/" + id.m_135827_() + "/damage_type/" + id.m_135815_() + ".json";
        try (InputStream in = RegistryAccess.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                if (id.m_135827_().equals("minecraft")) return new DamageType(id.m_135815_(), 0.1F);
                throw new IllegalStateException("Missing damage type " + id);
            }
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            return new DamageType(json.get("message_id").getAsString(), json.get("exhaustion").getAsFloat());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
