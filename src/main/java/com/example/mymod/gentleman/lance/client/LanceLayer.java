package com.example.mymod.gentleman.lance.client;

import com.example.mymod.gentleman.lance.ChangeEverythingItem;
import com.example.mymod.gentleman.lance.LanceAction;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Draws the lance on players holding it, and banks or seats the player model
 * while a performance asks for it.
 */
public final class LanceLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /** True while a lance holder is being rendered. Read by
     *  {@link LanceItemRenderer} so the held item is not drawn a second time. */
    static boolean drawing;

    public LanceLayer(
            RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /**
     * Only the main-hand item counts, which matches the arm pose used for the main hand alone.
     */
    static boolean holds(AbstractClientPlayer player) {
        return player.m_21205_().m_41720_() instanceof ChangeEverythingItem;
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light,
                        AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                        float partial, float age, float headYaw, float headPitch) {
        if (!holds(player)) return;
        if (player.m_20145_()) return;

        double now = LancePresentation.now(partial);
        LanceChoreo.Pose choreo = LancePresentation.tpPose(player, now);
        LanceChoreo.Solve solve = LanceChoreo.solve(choreo, LancePresentation.leftHanded(player));

        // Body yaw in degrees, less the spin and the solved twist (radians to degrees).
        float bodyYaw = Mth.m_14189_(partial, player.f_20884_, player.f_20883_)
                - choreo.spin() - solve.twist() * 57.295776F;

        Vector3f pole = toWorld(solve.pole(), bodyYaw);
        Vector3f side = toWorld(solve.side(), bodyYaw);

        // The player's movement over the last tick.
        Vec3 motion = new Vec3(player.m_20185_() - player.f_19854_, player.m_20186_() - player.f_19855_,
                player.m_20189_() - player.f_19856_);

        // cloth returns pitch at index 0 and yaw at index 1.
        float[] cloth = LancePresentation.cloth(player.m_19879_(), pole, side, motion, now);
        float pitch = cloth[0];
        float yaw = cloth[1];

        // The push and the pop below keep the rig's placement off the player's pose.
        pose.m_85836_();
        LanceRig.place(pose, solve.butt(), solve.basis(), 16F);
        LanceRig.draw(pose, buffers, light, pitch, yaw, 0.55F);
        pose.m_85849_();
    }

    /** Turns a body-local vector into world axes for the given yaw in degrees. */
    static Vector3f toWorld(Vector3f local, float yawDeg) {
        // 0.017453292 is π/180. At yaw 0 the forward axis is (0, 0, 1) and the right axis is (-1,
        // 0, 0), so local (1, 0, 0) becomes world (-1, 0, 0).
        float rad = yawDeg * 0.017453292F;
        float fx = -Mth.m_14031_(rad);
        float fz = Mth.m_14089_(rad);
        float rx = -Mth.m_14089_(rad);
        float rz = -Mth.m_14031_(rad);
        return new Vector3f(rx * local.x + fx * local.z, local.y, rz * local.x + fz * local.z);
    }

    /** Add the layer to every player renderer. */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() { }

        @SubscribeEvent
        public static void addLayers(EntityRenderersEvent.AddLayers event) {
            // Every skin's renderer gets its own layer instance.
            for (String skin : event.getSkins()) {
                if (event.getSkin(skin) instanceof PlayerRenderer playerRenderer) {
                    playerRenderer.m_115326_(new LanceLayer(playerRenderer));
                }
            }
        }
    }

    /** Per-frame hooks around rendering a player. */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
    public static final class Frame {
        private Frame() { }

        /** The bank applied this frame, for the name tag and {@link #post} to undo. */
        private static float applied;

        /** The shift applied this frame, for {@link #post} to undo. */
        private static double shiftX;
        private static double shiftY;
        private static double shiftZ;

        @SubscribeEvent
        public static void pre(RenderPlayerEvent.Pre event) {
            // This state is cleared before every player so that post never undoes another player's
            // bank or shift.
            applied = 0F;
            shiftX = shiftY = shiftZ = 0D;

            if (event.getEntity() instanceof AbstractClientPlayer other) {
                // The dais shift runs before the holds check, so a performer is moved even when
                // not holding the lance.
                onDais(other, event);
            }

            if (!(event.getEntity() instanceof AbstractClientPlayer player)
                    || !holds(player)) return;

            // drawing is set only for holders, but post clears it after every player.
            drawing = true;

            LanceChoreo.Pose pose = LancePresentation.tpPose(
                    player, LancePresentation.now(event.getPartialTick()));
            // The bank is skipped when the spin is 0.01 degrees or less. Left-handed players bank
            // the other way.
            if (Math.abs(pose.spin()) > 0.01F) {
                float swing = LancePresentation.leftHanded(player) ? -1F : 1F;
                applied = swing * pose.spin();
                event.getPoseStack().m_252781_(Axis.f_252436_.m_252977_(applied));
            }
        }

        /** Undo the bank before the name tag is drawn, so the tag stays upright. */
        @SubscribeEvent
        public static void nameTag(RenderNameTagEvent event) {
            if (applied == 0F || !(event.getEntity() instanceof AbstractClientPlayer)) return;
            event.getPoseStack().m_252781_(Axis.f_252436_.m_252977_(-applied));
            // Zeroing stops post from undoing the bank a second time.
            applied = 0F;
        }

        @SubscribeEvent
        public static void post(RenderPlayerEvent.Post event) {
            drawing = false;
            if (applied != 0F) {
                // The bank, applied last in pre, is undone first. The shift is undone after it,
                // which reverses the order and restores the pose exactly.
                event.getPoseStack().m_252781_(Axis.f_252436_.m_252977_(-applied));
            }
            applied = 0F;
            if (shiftX != 0D || shiftY != 0D || shiftZ != 0D) {
                event.getPoseStack().m_85837_(-shiftX, -shiftY, -shiftZ);
            }
            shiftX = shiftY = shiftZ = 0D;
        }

        /**
         * Moves another player's model onto the dais point while they stand,
         * wave or perform the finale in court.
         */
        private static void onDais(AbstractClientPlayer player, RenderPlayerEvent.Pre event) {
            // The local player is not shifted.
            if (player == Minecraft.m_91087_().f_91074_) return;

            LancePresentation.Performance perf =
                    LancePresentation.performance(player.m_19879_());
            if (perf == null) return;

            if (perf.action != LanceAction.COURT_STAND
                    && perf.action != LanceAction.COURT_WAVE
                    && perf.action != LanceAction.COURT_FINALE) return;

            // Where the body is drawn this frame.
            double shownX = Mth.m_14139_(event.getPartialTick(), player.f_19854_, player.m_20185_());
            double shownY = Mth.m_14139_(event.getPartialTick(), player.f_19855_, player.m_20186_());
            double shownZ = Mth.m_14139_(event.getPartialTick(), player.f_19856_, player.m_20189_());

            double dx = perf.point.f_82479_ - shownX;
            // The target is 2.02 blocks above the stored point.
            double dy = perf.point.f_82480_ + 2D + 0.02D - shownY;
            double dz = perf.point.f_82481_ - shownZ;
            // Too far away: leave the body where it is.
            if (dx * dx + dy * dy + dz * dz > 36D) return;
            // Already there: nothing to shift.
            if (dx * dx + dy * dy + dz * dz < 1.0E-4D) return;

            shiftX = dx;
            shiftY = dy;
            shiftZ = dz;
            event.getPoseStack().m_85837_(dx, dy, dz);
        }
    }
}
