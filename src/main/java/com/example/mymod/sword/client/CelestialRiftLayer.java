package com.example.mymod.sword.client;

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
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Vector3f;

/**
 * Places the Celestial Rift in the holder's hand and bends the body to it.
 *
 * The sword is drawn by this player render layer; the arms and torso are posed by a
 * custom arm pose handed out through {@link #EXTENSIONS}.
 */
public final class CelestialRiftLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * The custom arm pose; null until client setup creates it, and getArmPose hands it out as is.
     */
    private static HumanoidModel.ArmPose pose;
    /** Set around the first-person arm pass, which the pose leaves alone. */
    static boolean firstPersonArm;

    public CelestialRiftLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /** Whether this player holds a sword the body should be bent to. */
    static boolean holds(LivingEntity entity) {
        return entity instanceof Player && CelestialRiftPresentation.holds(entity);
    }

    /** Whether this layer draws the given stack in place of the held item. */
    public static boolean drawsSword(LivingEntity entity, ItemStack stack) {
        // Identity check: only the main-hand stack instance counts, not an equal copy.
        return holds(entity) && stack == entity.m_21205_();
    }

    /* ==================== The sword ==================== */

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                        float limbSwing, float limbSwingAmount, float partialTick,
                        float ageInTicks, float netHeadYaw, float headPitch) {
        // Nothing is drawn for a body not holding the sword, or when player.m_20145_() is true.
        if (!holds(player) || player.m_20145_()) {
            return;
        }
        double now = CelestialRiftPresentation.now(partialTick);
        CelestialRiftPresentation.TpFrame frame = CelestialRiftPresentation.tpFrame(player, now);

        // The solver's vectors are flipped into model space.
        Vector3f hand = model(frame.solve().hand());
        Vector3f blade = model(frame.solve().blade());
        Vector3f flat = model(frame.flat());
        // Push and pop bracket the placement so the rig's transforms stay out of later layers.
        pose.m_85836_();
        CelestialRiftSwordRig.place(pose, hand, blade, flat, 0.85f);
        // The sword takes the holder's light.
        CelestialRiftSwordRig.draw(pose, buffers, light, player.m_21205_(), player);
        pose.m_85849_();
    }

    private static Vector3f model(Vector3f vector) {
        return new Vector3f(-vector.x, -vector.y, -vector.z);
    }

    /* ==================== The body ==================== */

    /**
     * Gives the main hand of a player holding this sword the Celestial Rift arm pose.
     * The pose is null until client setup has created it.
     */
    public static final IClientItemExtensions EXTENSIONS = new IClientItemExtensions() {
        @Override
        public HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) {
            // Every player's main hand gets the pose whatever the stack; apply checks holds
            // itself.
            return hand == InteractionHand.MAIN_HAND && entity instanceof Player ? pose : null;
        }
    };

    /**
     * Poses the body: the torso turns by the solved twist, the sword arm takes the solved
     * rotation, and the off arm blends first toward the stance and then toward the solved off-hand
     * rotation.
     */
    private static void apply(HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm) {
        // Runs once per body, for the sword hand only.
        if (firstPersonArm || !holds(entity)) {
            return;
        }
        boolean leftHanded = CelestialRiftPresentation.leftHanded(entity);
        // Left-handed bodies hold the sword in the left arm; the other arm's call returns here.
        if ((arm == HumanoidArm.LEFT) != leftHanded) {
            return;
        }
        float partial = Minecraft.m_91087_().m_91296_();
        double now = CelestialRiftPresentation.now(partial);
        CelestialRiftPresentation.TpFrame frame = CelestialRiftPresentation.tpFrame(entity, now);
        CelestialRiftChoreo.Solve s = frame.solve();
        ModelPart main = leftHanded ? model.f_102812_ : model.f_102811_;
        ModelPart off = leftHanded ? model.f_102811_ : model.f_102812_;

        // Turn the torso by the solved twist and swing both shoulders around with it.
        float body = -s.twist();
        // A near-zero twist leaves the torso and shoulders where the model placed them.
        if (Math.abs(body) > 0.0001f) {
            model.f_102810_.f_104204_ = body;
            // The shoulders stay opposite each other on a circle of radius 5 around the torso,
            // turned with it.
            model.f_102811_.f_104202_ = Mth.m_14031_(body) * 5f;
            model.f_102811_.f_104200_ = -Mth.m_14089_(body) * 5f;
            model.f_102812_.f_104202_ = -Mth.m_14031_(body) * 5f;
            model.f_102812_.f_104200_ = Mth.m_14089_(body) * 5f;
        }

        // The dominant hand holds the sword and takes the solved rotation outright.
        main.f_104203_ = s.rx();
        main.f_104204_ = s.ry();
        main.f_104205_ = s.rz();
        CelestialRiftPresentation.State state = CelestialRiftPresentation.peek(entity.m_19879_());
        float activity = state == null ? 0 : CelestialRiftPresentation.activity(state, now);
        if (activity > 0.001f) {
            // Blend the off arm toward the stance's pitch and spread, mirrored for the
            // left-handed.
            float sign = leftHanded ? -1f : 1f;
            // Degrees to radians; the spread is mirrored for left-handed bodies.
            float pitch = -frame.pose().offPitch() * 0.017453292F;
            float spread = -sign * frame.pose().offSpread() * 0.017453292F;
            // Activity 1 puts the off arm fully into the stance and 0 leaves it as the model had
            // it; its yaw heads to 0.
            off.f_104203_ = Mth.m_14179_(activity, off.f_104203_, pitch);
            off.f_104204_ = Mth.m_14179_(activity, off.f_104204_, 0);
            off.f_104205_ = Mth.m_14179_(activity, off.f_104205_, spread);
        }
        float offWeight = s.offWeight();
        // The solved off-hand rotation blends after the stance, so it wins wherever its weight is
        // high.
        if (offWeight > 0.001f) {
            off.f_104203_ = Mth.m_14179_(offWeight, off.f_104203_, s.lx());
            off.f_104204_ = Mth.m_14179_(offWeight, off.f_104204_, s.ly());
            off.f_104205_ = Mth.m_14179_(offWeight, off.f_104205_, s.lz());
        }
    }

    /**
     * Clears the attack swing of a player holding the sword before it is rendered.
     */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
    public static final class Frame {
        private Frame() {
        }

        @SubscribeEvent
        public static void pre(RenderPlayerEvent.Pre event) {
            if (!holds(event.getEntity())) {
                return;
            }
            event.getEntity().f_20921_ = 0;
            event.getEntity().f_20920_ = 0;
        }

    }

    /* ==================== Wiring ==================== */

    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void clientSetup(FMLClientSetupEvent event) {
            // Created on the main thread; the null check keeps a repeated setup from creating a
            // second pose.
            event.enqueueWork(() -> {
                if (pose == null) {
                    pose = HumanoidModel.ArmPose.create("FANTASYWEAPONS_CELESTIAL_RIFT", false, CelestialRiftLayer::apply);
                }
            });
        }

        @SubscribeEvent
        public static void addLayers(EntityRenderersEvent.AddLayers event) {
            for (String skin : event.getSkins()) {
                if (event.getSkin(skin) instanceof PlayerRenderer renderer) {
                    // Every player skin's renderer gets the layer, so the sword is drawn whichever
                    // player model a body uses.
                    renderer.m_115326_(new CelestialRiftLayer(renderer));
                }
            }
        }

    }
}
