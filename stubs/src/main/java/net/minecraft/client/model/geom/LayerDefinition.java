// Stand-in for Minecraft's LayerDefinition, under the package this mod names it by: creating one hands back the builders' layer.
package net.minecraft.client.model.geom;

import net.minecraft.client.model.geom.builders.MeshDefinition;

public final class LayerDefinition {
    private LayerDefinition() {}

    /** create */
    public static net.minecraft.client.model.geom.builders.LayerDefinition m_171565_(MeshDefinition mesh, int width, int height) {
        return net.minecraft.client.model.geom.builders.LayerDefinition.m_171565_(mesh, width, height);
    }
}
