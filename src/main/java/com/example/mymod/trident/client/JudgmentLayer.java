package com.example.mymod.trident.client;

import com.example.mymod.client.ShaderCompat;
import com.example.mymod.trident.JudgmentSpear;
import com.example.mymod.trident.appearance.JudgmentLook;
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
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** The third-person spear and its in-hand pose. */
public final class JudgmentLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    public JudgmentLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    // --- rig registration ----------------------------------------------------------------
    // One arm pose, created once during client setup and reused for every call, whose
    // transform is apply below.
    private static HumanoidModel.ArmPose pose;

    /** Whether this stack is the one drawn as the spear: the held main-hand trident. */
    public static boolean drawsSpear(LivingEntity entity, ItemStack stack) {
        // Compared by identity: only the exact main-hand stack instance is drawn as the spear, not
        // an equal copy.
        return JudgmentPresentation.holds(entity) && stack == entity.m_21205_();
    }

    /** The custom arm pose for a player's main hand, null otherwise. */
    public static HumanoidModel.ArmPose armPose(LivingEntity entity, InteractionHand hand) {
        // Returned even when the spear isn't held; apply then leaves the model untouched.
        return hand == InteractionHand.MAIN_HAND && entity instanceof Player ? pose : null;
    }

    /**
     * The pose solver: sets the rotations of the arm holding the spear, turns the body with
     * the solved twist, and blends a free off hand toward the solved grip.
     */
    private static void apply(HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm) {
        if (!JudgmentPresentation.holds(entity)) {
            return;
        }
        boolean leftHanded = JudgmentPresentation.leftHanded(entity);
        // The arm passed in is compared with the player's handedness, so a left-handed player's
        // left arm is posed.
        if ((arm == HumanoidArm.LEFT) != leftHanded) {
            return; // only the arm on the holding side is posed
        }
        double now = JudgmentPresentation.now(Minecraft.m_91087_().m_91296_());
        JudgmentPresentation.TpFrame frame = JudgmentPresentation.tpFrame(entity, now);
        JudgmentChoreo.Solve s = frame.solve();
        ModelPart main = leftHanded ? model.f_102812_ : model.f_102811_;
        ModelPart off = leftHanded ? model.f_102811_ : model.f_102812_;

        // Body turn, faded out with the choreography's activity and skipped while crouching;
        // the shoulders are moved around the turned body.
        float b = -s.twist() * frame.activity();
        // Below the threshold the body and shoulder fields are left as the model set them;
        // crouching skips the turn entirely.
        if (Math.abs(b) > 1.0e-4f && !entity.m_6047_()) {
            model.f_102810_.f_104204_ = b;
            // Both shoulders stay 5 model units from the body's axis, on opposite sides, turned
            // with the body by b.
            model.f_102811_.f_104202_ = Mth.m_14031_(b) * 5f;
            model.f_102811_.f_104200_ = -Mth.m_14089_(b) * 5f;
            model.f_102812_.f_104202_ = -Mth.m_14031_(b) * 5f;
            model.f_102812_.f_104200_ = Mth.m_14089_(b) * 5f;
        }

        main.f_104203_ = s.rx();
        main.f_104204_ = s.ry();
        main.f_104205_ = s.rz();

        float w = s.offWeight();
        // Only an empty off hand joins in, and only with a weight above 0.001.
        if (w > 0.001f && entity.m_21206_().m_41619_()) {
            // An empty off hand helps on the spear, by the solved weight.
            off.f_104203_ = Mth.m_14179_(w, off.f_104203_, s.lx());
            off.f_104204_ = Mth.m_14179_(w, off.f_104204_, s.ly());
            off.f_104205_ = Mth.m_14179_(w, off.f_104205_, s.lz());
        }
    }

    @Override
    public void m_6494_(PoseStack stack, MultiBufferSource buffers, int light, AbstractClientPlayer player,
            float limbSwing, float limbSwingAmount, float partial, float age, float headYaw, float headPitch) {
        if (!JudgmentPresentation.holds(player) || player.m_20145_()) {
            return;
        }
        // tpFrame also advances the shared presentation state and records this pose as the last
        // third-person pose.
        JudgmentPresentation.TpFrame frame = JudgmentPresentation.tpFrame(player, JudgmentPresentation.now(partial));

        JudgmentChoreo.Solve s = frame.solve();
        // Crouching lowers the pommel and moves it forward (model units).
        float crouch = player.m_6047_() ? 1f : 0f;
        // Works on a copy, so the crouch offset never changes the solve itself; e.g. a pommel at
        // (0, 10, 0) becomes (0, 6.8, 2.4) when crouching.
        Vector3f pommel = new Vector3f(s.pommel()).add(0f, -3.2f * crouch, 2.4f * crouch);
        // Model units to blocks, with every axis flipped into the layer's render space.
        Vec3 base = new Vec3(-pommel.x / 16.0, -pommel.y / 16.0, -pommel.z / 16.0);
        Vec3 axis = new Vec3(-s.shaft().x, -s.shaft().y, -s.shaft().z);
        Vec3 side = new Vec3(-s.flat().x, -s.flat().y, -s.flat().z);

        float length = 2.0f;
        float glow = frame.glow();

        int clip = JudgmentLook.spear(player.m_21205_());
        if (ShaderCompat.deferWorldFx()) {
            // With a shader pack the spear is drawn later through the deferred pass.
            ShaderCompat.defer(stack, (live, out) -> draw(live, out, base, axis, side, length, glow, clip));
        } else {
            draw(stack, buffers, base, axis, side, length, glow, clip);
        }
    }

    /** The eye position comes from inverting the pose matrix, so it is in the matrix's own space. */
    private static void draw(PoseStack stack, MultiBufferSource buffers, Vec3 base, Vec3 axis, Vec3 side,
            float length, float glow, int clip) {
        Matrix4f pose = stack.m_85850_().m_252922_();
        // Copied before inverting, so the stack's own matrix is not changed.
        Vector3f eye = new Matrix4f(pose).invert().transformPosition(new Vector3f());
        JudgmentSpear.draw(buffers, pose, base, axis, side, length, 1f, glow, 1f,
                new Vec3(eye.x, eye.y, eye.z), clip);
    }

    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void clientSetup(FMLClientSetupEvent event) {
            event.enqueueWork(() -> {
                // Creates a single pose even if setup runs again, since every armPose call hands
                // out this one.
                if (pose == null) {
                    pose = HumanoidModel.ArmPose.create("FANTASYWEAPONS_JUDGMENT", true, JudgmentLayer::apply);
                }
            });
        }

        @SubscribeEvent
        public static void addLayers(EntityRenderersEvent.AddLayers event) {
            // One layer per player skin renderer, so each player model variant draws the spear.
            for (String skin : event.getSkins()) {
                if (event.getSkin(skin) instanceof PlayerRenderer renderer) {
                    renderer.m_115326_(new JudgmentLayer(renderer));
                }
            }
        }
    }
}
