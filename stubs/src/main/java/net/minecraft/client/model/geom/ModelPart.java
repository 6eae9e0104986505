// Stand-in for Minecraft's ModelPart: a pose (offset and rotation); drawing is a no-op.
package net.minecraft.client.model.geom;

public final class ModelPart {
    /** x, y, z */ public float f_104200_, f_104201_, f_104202_;
    /** xRot, yRot, zRot */ public float f_104203_, f_104204_, f_104205_;
    /** visible */ public boolean f_104207_ = true;
}
