// Stand-in for Minecraft's ModelLayers: only what this mod calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public class ModelLayers {
    /** TRIDENT */ public static final ModelLayerLocation f_171255_ = new ModelLayerLocation(new ResourceLocation("minecraft", "trident"), "main");
}
