// Stand-in for Minecraft's MeshDefinition: a model's part tree, ready to bake.
package net.minecraft.client.model.geom.builders;

import java.util.function.Supplier;
import net.minecraft.client.model.geom.ModelPart;

public class MeshDefinition {
    private final Supplier<ModelPart> baker;

    public MeshDefinition(Supplier<ModelPart> baker) { this.baker = baker; }

    /** Bakes a fresh part tree. */ public ModelPart bake() { return baker.get(); }
}
