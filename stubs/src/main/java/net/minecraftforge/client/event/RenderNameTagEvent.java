// Stand-in for Forge's RenderNameTagEvent: fired before an entity's name tag is drawn; DENY hides it, ALLOW forces it.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Event;

public class RenderNameTagEvent extends Event {
    private final Entity entity;
    private Component content;
    private final PoseStack poseStack;
    private final MultiBufferSource buffers;
    private final int light;
    private final float partialTick;

    public RenderNameTagEvent(Entity entity, Component content, PoseStack poseStack, MultiBufferSource buffers, int light, float partialTick) {
        this.entity = entity;
        this.content = content;
        this.poseStack = poseStack;
        this.buffers = buffers;
        this.light = light;
        this.partialTick = partialTick;
    }

    public Entity getEntity() { return entity; }
    public Component getContent() { return content; }
    public void setContent(Component content) { this.content = content; }
    public PoseStack getPoseStack() { return poseStack; }
    public MultiBufferSource getMultiBufferSource() { return buffers; }
    public int getPackedLight() { return light; }
    public float getPartialTick() { return partialTick; }
}
