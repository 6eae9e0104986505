// Stand-in for Minecraft's LayerDefinition (named here as this mod names it): a mesh and its texture size.
package net.minecraft.client.model.geom;

import net.minecraft.client.model.geom.builders.MeshDefinition;

public class LayerDefinition {
    private final MeshDefinition mesh;
    private final int textureWidth;
    private final int textureHeight;

    private LayerDefinition(MeshDefinition mesh, int textureWidth, int textureHeight) {
        this.mesh = mesh;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
    }

    /** create */ public static LayerDefinition m_171565_(MeshDefinition mesh, int width, int height) { return new LayerDefinition(mesh, width, height); }
    /** bakeRoot */ public ModelPart m_171564_() { return mesh.bake(); }
}
