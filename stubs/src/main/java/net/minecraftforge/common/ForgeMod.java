// Stand-in for Forge's ForgeMod: the reach attributes Forge adds.
package net.minecraftforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ForgeMod {
    public static final RegistryObject<Attribute> BLOCK_REACH = attribute("block_reach", "forge.block_reach", 4.5);
    public static final RegistryObject<Attribute> ENTITY_REACH = attribute("entity_reach", "forge.entity_reach", 3.0);

    private ForgeMod() {}

    private static RegistryObject<Attribute> attribute(String name, String description, double base) {
        ResourceLocation id = new ResourceLocation("forge", name);
        // A plain Attribute with no range, unlike Forge's reach attributes, which are ranged and
        // synced to clients.
        if (!ForgeRegistries.ATTRIBUTES.containsKey(id)) ForgeRegistries.ATTRIBUTES.register(id, new Attribute(description, base));
        return RegistryObject.create(id, ForgeRegistries.ATTRIBUTES);
    }
}
