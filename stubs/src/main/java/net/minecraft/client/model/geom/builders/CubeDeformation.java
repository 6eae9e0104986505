// Stand-in for Minecraft's CubeDeformation: how much a model's boxes are grown.
package net.minecraft.client.model.geom.builders;

public record CubeDeformation(float growX, float growY, float growZ) {
    /** NONE */ public static final CubeDeformation f_171458_ = new CubeDeformation(0F, 0F, 0F);
}
