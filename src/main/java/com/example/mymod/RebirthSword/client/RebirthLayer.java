package com.example.mymod.RebirthSword.client;

import com.example.mymod.MyMod;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Vector3f;

/** Draws the sheath and sword on the player model and poses the arms through a custom arm pose. */
public final class RebirthLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private static HumanoidModel.ArmPose pose;
    /**
     * While true, apply leaves both arms to vanilla.
     */
    static boolean firstPersonArm;

    public RebirthLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    static boolean holds(LivingEntity entity) {
        return entity instanceof Player && RebirthPresentation.holds(entity);
    }

    /** True for the holder's own main-hand stack, which this layer draws itself. */
    public static boolean drawsSword(LivingEntity entity, ItemStack stack) {
        // Reference comparison: only the exact main-hand stack instance matches, not an equal
        // copy.
        return holds(entity) && stack == entity.m_21205_();
    }

    @Override
    public void m_6494_(PoseStack ps, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float age,
                       float headYaw, float headPitch) {
        if (!holds(player) || player.m_20145_()) return;
        double now = RebirthPresentation.now(partialTick);
        RebirthPresentation.TpFrame frame = RebirthPresentation.tpFrame(player, now);
        RebirthChoreo.Solve solve = frame.solve();
        // Crouch is all or nothing, 0 or 1.
        float crouch = player.m_6047_() ? 1f : 0f;

        // The crouch offset is added before model() negates all three axes, so it is given in the
        // choreography's coordinates.
        Vector3f mouth = model(crouched(solve.mouth(), crouch));
        Vector3f axis = model(solve.axis());
        Vector3f sheathFlat = model(RebirthChoreo.restingFlat(solve.axis(), 180f));

        // Each piece has its own push and pop, so the sheath's transform does not carry into the
        // sword's.
        ps.m_85836_();
        RebirthRig.place(ps, mouth, axis, sheathFlat, 0.62f);
        RebirthRig.drawSheath(ps, buffers, light);
        ps.m_85849_();

        float tied = 1f - solve.handWeight();
        // The grip follows the crouch only by 1 - handWeight; with handWeight 0.25 it drops 3.2 ×
        // 0.75 = 2.4 and moves 2.4 × 0.75 = 1.8.
        Vector3f grip = model(crouched(solve.grip(), crouch * tied));

        ps.m_85836_();
        RebirthRig.place(ps, grip, model(solve.blade()), model(frame.flat()), 0.62f);
        RebirthRig.drawSword(ps, buffers, light, frame.glow());
        ps.m_85849_();
    }

    private static Vector3f crouched(Vector3f v, float amount) {
        // Lowers the anchor and moves it forward while crouching.
        if (amount <= 0f) return v;
        // A full crouch gives y - 3.2 and z + 2.4.
        return new Vector3f(v.x, v.y - 3.2f * amount, v.z + 2.4f * amount);
    }

    /** Into the parent model's coordinates: all three axes negated. */
    private static Vector3f model(Vector3f v) { return new Vector3f(-v.x, -v.y, -v.z); }

    /** The custom arm pose for a player's main hand; null otherwise. */
    public static HumanoidModel.ArmPose armPose(LivingEntity entity, InteractionHand hand) {
        // Given to every player's main hand, holder or not; apply filters by holder and arm. Null
        // until client setup has created the pose.
        return hand == InteractionHand.MAIN_HAND && entity instanceof Player ? pose : null;
    }

    private static void apply(HumanoidModel<?> m, LivingEntity entity, HumanoidArm arm) {
        // Only the holder's sword arm, and not while the first-person arm is drawn.
        if (!firstPersonArm && holds(entity) && (arm == HumanoidArm.LEFT) == RebirthPresentation.leftHanded(entity)) {
            // apply runs per arm; this block runs only for the arm matching the holder's
            // handedness.
            double now = RebirthPresentation.now(Minecraft.m_91087_().m_91296_());
            RebirthPresentation.TpFrame frame = RebirthPresentation.tpFrame(entity, now);
            RebirthChoreo.Solve s = frame.solve();
            RebirthPresentation.State ref = RebirthPresentation.peek(entity.m_19879_());
            // With no presentation state the gate is 0, which skips both the twist and the
            // off-hand blend.
            float gate = ref == null ? 0f : RebirthPresentation.activity(ref, now);

            // Turn the body toward the cut and carry the shoulders with it; not while crouching.
            float twist = -s.twist() * gate;
            // Below the threshold the body and shoulders keep vanilla's values. Otherwise the two
            // arms are moved to opposite points on a circle of radius 5 at angle twist.
            if (Math.abs(twist) > 0.0001f && !entity.m_6047_()) {
                m.f_102810_.f_104204_ = twist;
                m.f_102811_.f_104202_ = Mth.m_14031_(twist) * 5f;
                m.f_102811_.f_104200_ = -Mth.m_14089_(twist) * 5f;
                m.f_102812_.f_104202_ = -Mth.m_14031_(twist) * 5f;
                m.f_102812_.f_104200_ = Mth.m_14089_(twist) * 5f;
            }

            // Blend the holding arm toward the solved pose.
            ModelPart drawn = arm == HumanoidArm.LEFT ? m.f_102812_ : m.f_102811_;
            ModelPart off = arm == HumanoidArm.LEFT ? m.f_102811_ : m.f_102812_;
            // Blends by handWeight, 1 taking the solved angles fully; near 0, vanilla's angles are
            // left untouched.
            if (s.handWeight() > 0.001f) {
                drawn.f_104203_ = Mth.m_14179_(s.handWeight(), drawn.f_104203_, s.rx());
                drawn.f_104204_ = Mth.m_14179_(s.handWeight(), drawn.f_104204_, s.ry());
                drawn.f_104205_ = Mth.m_14179_(s.handWeight(), drawn.f_104205_, s.rz());
            }

            // Ease an empty off hand into its pose while the blade is active (angles in degrees).
            if (gate > 0.001f && entity.m_21206_().m_41619_()) {
                // Mirrors the spread for a left-handed sword arm. 0.017453292 is π/180, so an
                // offSpread of 30 gives about 0.524 radians.
                float side = arm == HumanoidArm.LEFT ? -1f : 1f;
                off.f_104203_ = Mth.m_14179_(gate, off.f_104203_, -frame.pose().offPitch() * 0.017453292f);
                off.f_104204_ = Mth.m_14179_(gate, off.f_104204_, 0f);
                off.f_104205_ = Mth.m_14179_(gate, off.f_104205_, -side * frame.pose().offSpread() * 0.017453292f);
            }
            return;
        }
    }

    /** Runs before each player render. */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
    public static final class Frame {
        private Frame() {}

        @SubscribeEvent
        public static void pre(RenderPlayerEvent.Pre event) {
            if (!holds(event.getEntity())) return;

            // Clear vanilla's attack swing progress so only this layer's pose shows.
            event.getEntity().f_20921_ = 0f;
            event.getEntity().f_20920_ = 0f;
        }
    }

    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void clientSetup(FMLClientSetupEvent event) {
            event.enqueueWork(() -> {
                // The guard keeps the pose from being created twice; enqueueWork defers this to
                // the main thread instead of running it during parallel setup.
                if (pose == null) {
                    pose = HumanoidModel.ArmPose.create("FANTASYWEAPONS_REBIRTH", false, RebirthLayer::apply);
                }
                // Gives the mirror shield the "blocking" item property while it is in use.
                ItemProperties.register(MyMod.MIRROR_SHIELD.get(),
                        new ResourceLocation("blocking"),
                        (stack, world, entity, seed) -> entity != null
                                && entity.m_6117_() && entity.m_21211_() == stack ? 1f : 0f);
            });
        }

        @SubscribeEvent
        public static void addLayers(EntityRenderersEvent.AddLayers event) {
            // Add the layer to every player skin renderer.
            for (var skin : event.getSkins()) {
                var r = event.getSkin(skin);
                // Only PlayerRenderer instances get a layer, each its own instance.
                if (r instanceof PlayerRenderer pr) pr.m_115326_(new RebirthLayer(pr));
            }
        }
    }

}
