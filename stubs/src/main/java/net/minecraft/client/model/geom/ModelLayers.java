// Stand-in for Minecraft's ModelLayers: the vanilla layers this mod names.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public final class ModelLayers {
    private ModelLayers() {}

    private static ModelLayerLocation layer(String model, String layer) { return new ModelLayerLocation(new ResourceLocation(model), layer); }

    /** PLAYER */ public static final ModelLayerLocation f_171162_ = layer("player", "main");
    /** PLAYER_INNER_ARMOR */ public static final ModelLayerLocation f_171164_ = layer("player", "inner_armor");
    /** PLAYER_OUTER_ARMOR */ public static final ModelLayerLocation f_171165_ = layer("player", "outer_armor");
    /** TRIDENT */ public static final ModelLayerLocation f_171255_ = layer("trident", "main");
}
