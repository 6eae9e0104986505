// Stand-in for Minecraft's EntityTypeTags: entity type tags read from data/<ns>/tags/entity_types.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

public class EntityTypeTags {
    public static TagKey<EntityType<?>> create(ResourceLocation id) { return new TagKey<>("entity_types", id); }
}
