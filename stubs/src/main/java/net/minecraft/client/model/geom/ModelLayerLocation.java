// Stand-in for Minecraft's ModelLayerLocation: a model id and a layer name.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public record ModelLayerLocation(ResourceLocation model, String layer) {
    /** getModel */ public ResourceLocation m_171123_() { return model; }
    /** getLayer */ public String m_171124_() { return layer; }
}
