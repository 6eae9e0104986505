package com.example.mymod.trident;

import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.trident.appearance.JudgmentLook;
import com.example.mymod.trident.client.look.LandingFx;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client-side impact of a Judgmentfall: the strike flash, the light column and the ground ring.
 *
 * <p>The default look ({@link JudgmentLook#HAOTIAN}) is drawn here; every other family hands its
 * landing to {@link LandingFx}, which draws the family's own show.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ThunderTridentImpactRenderer {

    /** Client ticks an impact is drawn for. */
    private static final int LIFE = 40;
    private static final List<Impact> IMPACTS = new ArrayList<>();

    private static final Vec3 X = new Vec3(1, 0, 0);
    private static final Vec3 Z = new Vec3(0, 0, 1);
    private static final int GOLD = 0xF2BE74;
    private static final int HOT = 0xFFF0C8;
    private static final int WHITE = 0xFFFFFF;

    /** The age is held in a one-element array so the tick handler can bump it in place. */
    private record Impact(Vec3 at, Vec3 dir, int[] age) {
    }

    private ThunderTridentImpactRenderer() {
    }

    /** An impact in the default look. */
    public static void start(Vec3 at, Vec3 dir) {
        start(at, dir, JudgmentLook.HAOTIAN);
    }

    public static void start(Vec3 at, Vec3 dir, int family) {
        // A direction with near-zero length falls back to straight down.
        Vec3 d = dir.m_82556_() < 1.0E-8 ? new Vec3(0, -1, 0) : dir.m_82541_();
        int f = JudgmentLook.clamp(family);
        LandingFx.start(at, d, f);
        if (f == JudgmentLook.HAOTIAN) {
            IMPACTS.add(new Impact(at, d, new int[1]));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        for (Impact impact : IMPACTS) {
            impact.age[0]++;
        }
        IMPACTS.removeIf(impact -> impact.age[0] > LIFE);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        IMPACTS.clear();
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        // With a shader pipeline active the impact is drawn in the late world pass instead.
        if (ShaderCompat.deferWorldFx()) {
            return;
        }
        render(event.getPoseStack(), event.getCamera(), event.getPartialTick());
    }

    @SubscribeEvent
    public static void onLateWorld(ShaderCompat.LateWorld event) {
        render(event.levelPose(), event.camera(), event.partialTick());
    }

    private static void render(PoseStack pose, Camera camera, float partial) {
        if (IMPACTS.isEmpty() || Minecraft.m_91087_().f_91073_ == null) {
            return;
        }
        Vec3 eye = camera.m_90583_();
        // The stage matrix carries the camera rotation; the camera position is applied here.
        Matrix4f m = LevelStageMatrix.forStage(pose)
                .translate((float) -eye.f_82479_, (float) -eye.f_82480_, (float) -eye.f_82481_);
        Vec3 left = new Vec3(camera.m_252775_());
        Vec3 up = new Vec3(camera.m_253028_());
        MultiBufferSource.BufferSource buffers = FxBuffers.get();
        VertexConsumer add = buffers.m_6299_(JudgmentSpear.GLOW);
        for (Impact impact : IMPACTS) {
            draw(add, m, eye, left, up, impact, impact.age[0] + partial);
        }
        buffers.m_109912_(JudgmentSpear.GLOW);
    }

    private static void draw(VertexConsumer add, Matrix4f m, Vec3 eye, Vec3 left, Vec3 up, Impact impact, float t) {
        Vec3 c = impact.at.m_82520_(0, 0.5, 0);
        // The flash is 1 at the strike and falls off fast; the rest fades over the whole life.
        float flash = (float) Math.exp(-t / 3.0);
        float life = 1.0F - Math.min(1.0F, t / LIFE);
        JudgmentSpear.soft(add, m, c, left, up, 28.0F, GOLD, 0.6F * flash);
        JudgmentSpear.soft(add, m, c, left, up, 9.0F, WHITE, 0.95F * flash);
        JudgmentSpear.star(add, m, c, left, up, 24.0F * flash, flash);
        // The light column stands against the fall: it rises back along the strike direction.
        Vec3 back = c.m_82546_(impact.dir.m_82490_(110.0));
        JudgmentSpear.taper(add, m, c, back, 5.0F * (0.3F + flash), 0.4F, GOLD, 0.8F * life, 0.0F, eye);
        JudgmentSpear.taper(add, m, c, back, 1.0F, 0.15F, HOT, 0.9F * life * (0.3F + flash), 0.0F, eye);
        // Two rings run out along the ground, the pale one behind the gold.
        float out = 1.0F - (float) Math.exp(-t / 5.0);
        Vec3 ground = impact.at.m_82520_(0, 0.2, 0);
        JudgmentSpear.ring(add, m, ground, X, Z, 4.0F + 40.0F * out, 1.0F + 3.0F * out, GOLD, 0.85F * (1.0F - out));
        JudgmentSpear.ring(add, m, ground, X, Z, 2.0F + 26.0F * out, 0.6F, HOT, 0.7F * (1.0F - out));
    }
}
