/*
 * Keeps one shared figure in static state: show and hide set the feet position that onRender reads
 * each frame, while ground and inSight help callers pick a spot. On each render pass it builds a
 * puppet player from the local player's profile, rebuilding it when the level changes. It turns
 * the puppet toward the viewer's eye and draws only its player model with the local skin, tinted
 * dark. The name tag handler hides any tag for that puppet.
 */
package com.example.mymod.Divine.watcherhelmet.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A dim player-model figure wearing the local player's skin, drawn at a chosen
 * spot and always facing the player.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GazeFigure {
    /**
     * Reused across frames; puppetLevel records which level it was built in, so a new level gets a
     * new puppet.
     */
    private static RemotePlayer puppet;
    private static ClientLevel puppetLevel;
    private static Vec3 at;
    private static boolean shown;

    private GazeFigure() {
    }

    static void show(Vec3 feet) {
        at = feet;
        shown = true;
    }

    static void hide() {
        shown = false;
        at = null;
    }

    static boolean shown() {
        // Both checks are needed, so show(null) still counts as hidden.
        return shown && at != null;
    }

    static Vec3 head() {
        // Eye height 1.62 above the feet; the origin is returned when nothing is placed.
        return at == null ? Vec3.f_82478_ : at.m_82520_(0, 1.62, 0);
    }

    /**
     * Nearest spot within 8 blocks up or down with a sturdy floor, two free blocks
     * and no fluid. Nullable -- no floor means no figure.
     */
    static Vec3 ground(ClientLevel level, Vec3 wanted) {
        BlockPos column = BlockPos.m_274446_(wanted);
        // s*dy tries the negative offset before the positive one at each distance, so for dy=1 the
        // candidates are one block each side of the start. At dy=0 both signs give the same block,
        // so the inner loop stops after one try.
        for (int dy = 0; dy <= 8; dy++) {
            for (int s = -1; s <= 1; s += 2) {
                BlockPos feet = column.m_6630_(s * dy);
                if (level.m_8055_(feet.m_7495_()).m_60783_(level, feet.m_7495_(), Direction.UP)
                        && level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                        && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()
                        && level.m_6425_(feet).m_76178_()) {
                    return Vec3.m_82539_(feet);
                }
                if (dy == 0) {
                    break;
                }
            }
        }
        return null;
    }

    /** Whether the player's eyes have a clear line to the figure's head. */
    static boolean inSight(Player player, Vec3 feet) {
        Vec3 eye = player.m_146892_();
        // The ray ends 1.5 above the feet, a little below head().
        Vec3 head = feet.m_82520_(0, 1.5, 0);
        // This clip checks blocks only, so entities never block the line, and fluids are ignored.
        return player.m_9236_().m_45547_(new ClipContext(eye, head,
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player)).m_6662_() == HitResult.Type.MISS;
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // The event fires once per render stage; drawing at only one stage keeps the figure to one
        // draw per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || !shown()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        if (puppet == null || puppetLevel != mc.f_91073_) {
            puppet = new RemotePlayer(mc.f_91073_, mc.f_91074_.m_36316_());
            puppet.m_20234_(-1518);
            puppetLevel = mc.f_91073_;
        }
        // The partial tick smooths the eye position between ticks, so the figure's facing follows
        // without stutter.
        Vec3 eye = mc.f_91074_.m_20299_(event.getPartialTick());
        Vec3 delta = eye.m_82546_(head());
        // Worked example: a viewer one block toward +z gives delta (0,0,1), atan2 gives 90°, and
        // 90 − 90 = 0 yaw. A delta of (0,1,1) gives a pitch of −45.
        float yaw = (float) (Mth.m_14136_(delta.f_82481_, delta.f_82479_) * (180F / (float) Math.PI)) - 90F;
        float pitch = (float) -(Mth.m_14136_(delta.f_82480_,
                Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_)) * (180F / (float) Math.PI));
        puppet.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        // Current and previous positions match, so any interpolation sees no movement.
        puppet.f_19854_ = puppet.f_19790_ = at.f_82479_;
        puppet.f_19855_ = puppet.f_19791_ = at.f_82480_;
        puppet.f_19856_ = puppet.f_19792_ = at.f_82481_;
        puppet.m_146922_(yaw);
        puppet.f_19859_ = yaw;
        // Body, head and previous rotations all equal the yaw, so the model is not twisted between
        // parts.
        puppet.f_20884_ = puppet.f_20883_ = yaw;
        puppet.f_20886_ = puppet.f_20885_ = yaw;
        puppet.m_146926_(pitch);
        puppet.f_19860_ = pitch;
        // Light is sampled at the head block.
        int light = LevelRenderer.m_109541_(mc.f_91073_, BlockPos.m_274446_(head()));
        Vec3 cam = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        EntityRenderer<? super RemotePlayer> renderer = mc.m_91290_().m_114382_(puppet);
        if (!(renderer instanceof PlayerRenderer playerRenderer)) return;
        PlayerModel<AbstractClientPlayer> model = playerRenderer.m_7200_();
        pose.m_85836_();
        // The pose stack is camera-relative, so the figure is placed by its offset from the
        // camera.
        pose.m_85837_(at.f_82479_ - cam.f_82479_, at.f_82480_ - cam.f_82480_, at.f_82481_ - cam.f_82481_);
        pose.m_252781_(Axis.f_252436_.m_252977_(180F - yaw));
        // flip into model space, scale to player size, then put the feet on the ground
        pose.m_85841_(-1.0F, -1.0F, 1.0F);
        pose.m_85841_(0.9375F, 0.9375F, 0.9375F);
        pose.m_252880_(0, -1.501F, 0);
        // The model belongs to the shared player renderer, so pose flags left by other players'
        // draws are cleared first.
        model.f_102610_ = false;
        model.f_102817_ = false;
        model.f_102609_ = false;
        model.f_102608_ = 0;
        model.f_102815_ = HumanoidModel.ArmPose.EMPTY;
        model.f_102816_ = HumanoidModel.ArmPose.EMPTY;
        model.m_8009_(true);
        // Zero limb swing and age keep the figure motionless except for the head pitch.
        model.m_6973_(puppet, 0, 0, 0, 0, pitch);
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110458_(mc.f_91074_.m_108560_()));
        // These colour factors darken the skin while alpha stays at 1.
        model.m_7695_(pose, consumer, light, OverlayTexture.f_118083_, 0.3F, 0.29F, 0.33F, 1);
        pose.m_85849_();
        // Flushes the batch now, so the vertices are drawn with this frame's pose.
        buffers.m_109911_();
    }

    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent event) {
        // the figure shows no name tag
        if (puppet != null && event.getEntity() == puppet) {
            event.setResult(Event.Result.DENY);
        }
    }
}
