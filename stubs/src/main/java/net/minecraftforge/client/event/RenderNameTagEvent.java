// Stand-in for Forge's RenderNameTagEvent: fired before an entity's name tag is drawn.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Event;

public class RenderNameTagEvent extends Event {
    private final Entity entity;
    private final PoseStack poseStack;

    public RenderNameTagEvent(Entity entity, PoseStack poseStack) {
        this.entity = entity;
        this.poseStack = poseStack;
    }

    public Entity getEntity() { return entity; }
    public PoseStack getPoseStack() { return poseStack; }
}
