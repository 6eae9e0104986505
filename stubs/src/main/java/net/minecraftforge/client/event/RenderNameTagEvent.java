// Stand-in for Forge's RenderNameTagEvent: an entity's name tag about to be drawn; handlers may change its text.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityEvent;

public class RenderNameTagEvent extends EntityEvent {
    /**
     * Only the current text is kept, unlike Forge's event, which also keeps the original text and
     * the entity renderer.
     */
    private Component content;
    private final PoseStack poseStack;
    private final MultiBufferSource multiBufferSource;
    private final int packedLight;
    private final float partialTick;

    public RenderNameTagEvent(Entity entity, Component content, PoseStack poseStack, MultiBufferSource multiBufferSource,
                              int packedLight, float partialTick) {
        super(entity);
        this.content = content;
        this.poseStack = poseStack;
        this.multiBufferSource = multiBufferSource;
        this.packedLight = packedLight;
        this.partialTick = partialTick;
    }

    public Component getContent() { return content; }
    public void setContent(Component content) { this.content = content; }
    public PoseStack getPoseStack() { return poseStack; }
    public MultiBufferSource getMultiBufferSource() { return multiBufferSource; }
    public int getPackedLight() { return packedLight; }
    public float getPartialTick() { return partialTick; }
}
