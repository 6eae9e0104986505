// Stand-in for Forge's RenderHighlightEvent: the outline drawn on what the crosshair is on; cancelling hides it.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Unlike Forge's event, this stub holds no LevelRenderer and has no Entity kind, so only block
 * highlights can be posted.
 */
@Cancelable
public abstract class RenderHighlightEvent extends Event {
    private final HitResult target;
    private final Camera camera;
    private final PoseStack poseStack;
    private final MultiBufferSource buffers;
    private final float partialTick;

    protected RenderHighlightEvent(HitResult target, Camera camera, PoseStack poseStack, MultiBufferSource buffers, float partialTick) {
        this.target = target; this.camera = camera; this.poseStack = poseStack; this.buffers = buffers; this.partialTick = partialTick;
    }

    public HitResult getTarget() { return target; }
    public Camera getCamera() { return camera; }
    public PoseStack getPoseStack() { return poseStack; }
    public MultiBufferSource getMultiBufferSource() { return buffers; }
    public float getPartialTick() { return partialTick; }

    @Cancelable
    public static class Block extends RenderHighlightEvent {
        public Block(BlockHitResult target, Camera camera, PoseStack poseStack, MultiBufferSource buffers, float partialTick) {
            super(target, camera, poseStack, buffers, partialTick);
        }

        @Override public BlockHitResult getTarget() { return (BlockHitResult) super.getTarget(); }
    }
}
