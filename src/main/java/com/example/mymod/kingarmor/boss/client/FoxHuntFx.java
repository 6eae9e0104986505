package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.networking.FoxHuntPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The fox hunt as the client sees it: each cue from the server (a vanish, a dash, a cut, the
 * leap back, the sheathing, the aim at the marks, the lock and the volley) leaves a short-lived
 * trace drawn in the fox's amber and gold.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class FoxHuntFx {

    public static final float[] CORE = {1.0f, 0.97f, 0.88f};
    public static final float[] GOLD = {1.0f, 0.78f, 0.30f};
    public static final float[] AMBER = {1.0f, 0.52f, 0.14f};
    public static final float[] CREST = {0.98f, 0.30f, 0.10f};

    private FoxHuntFx() {}

    /** A cue being drawn: what, where, when it came and how long it lasts (ticks). */
    private record Trace(FoxHuntPacket.Kind kind, Vec3 from, Vec3 to,
                         List<Vec3> points, double start, double life) {}

    private static final List<Trace> TRACES = new ArrayList<>();

    public static void handle(FoxHuntPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        double now = mc.f_91073_.m_46467_();
        // A dash, leap back or aim lasts its own ticks and then fades for 8; the rest flash for 12.
        double life = switch (packet.kind()) {
            case DASH, BACK, AIM -> Math.max(1, packet.ticks()) + 8.0;
            default -> 12.0;
        };
        TRACES.add(new Trace(packet.kind(), packet.from(), packet.to(),
                List.copyOf(packet.points()), now, life));
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            TRACES.clear();
            return;
        }
        double now = mc.f_91073_.m_46467_() + event.getPartialTick();
        TRACES.removeIf(t -> now - t.start > t.life || now < t.start - 1);
        if (TRACES.isEmpty()) return;
        Camera camera = mc.f_91063_.m_109153_();
        KingFxPainter p = KingFxPainter.begin(event.getPoseStack(), camera.m_90583_());
        try {
            for (Trace t : TRACES) {
                double age = now - t.start;
                float fade = (float) Math.max(0.0, 1.0 - age / t.life);
                draw(p, t, age, fade);
            }
        } finally {
            p.finish();
        }
    }

    private static void draw(KingFxPainter p, Trace t, double age, float fade) {
        Vec3 lift = new Vec3(0, 1.0, 0);
        switch (t.kind) {
            case VANISH -> {
                // A ring of embers where the hunter stood, widening as it fades.
                p.ring(p.glow, t.from, 0.5 + age * 0.12, 0.3, AMBER, 0.6f * fade, 24);
                p.disc(p.soot, t.from.m_82520_(0, 0.02, 0), 1.0, KingFxPainter.DUST, 0.3f * fade, 0f, 16);
            }
            case DASH, BACK -> {
                // The streak runs ahead with the dash, its tail following.
                double head = Math.min(1.0, age / Math.max(1.0, t.life - 8.0));
                Vec3 a = t.from.m_82549_(lift);
                Vec3 b = a.m_165921_(t.to.m_82549_(lift), head);
                p.streak(p.glow, a, b, 0.7, AMBER, 0f, 0.35f * fade);
                p.streak(p.glow, a, b, 0.18, CORE, 0f, 0.8f * fade);
                p.strip(p.soot, t.from, t.to, 0.8, 0.8, KingFxPainter.DUST, 0.2f * fade, 0.2f * fade);
            }
            case CUT -> {
                // A crossed flash at the struck body.
                Vec3 c = t.to.m_82549_(lift);
                double r = 0.6 + age * 0.08;
                p.streak(p.glow, c.m_82520_(-r, r, 0), c.m_82520_(r, -r, 0), 0.14, CREST, fade, fade);
                p.streak(p.glow, c.m_82520_(0, r, -r), c.m_82520_(0, -r, r), 0.08, CORE, fade, fade);
            }
            case SHEATHE -> p.wall(p.glow, t.from, 0.4, 2.0, GOLD, 0.4f * fade, 0f, 16);
            case AIM, LOCK -> {
                // Every mark is ringed, tighter once locked.
                double r = t.kind == FoxHuntPacket.Kind.LOCK ? 0.7 : 1.2 - 0.4 * Math.min(1.0, age / 10.0);
                for (Vec3 mark : t.points) p.ring(p.glow, mark, r, 0.12, CREST, 0.7f * fade, 24);
            }
            case VOLLEY -> {
                // Arrows of light from the bow to each point, arriving over 4 ticks.
                double u = Math.min(1.0, age / 4.0);
                for (Vec3 point : t.points) {
                    Vec3 tip = t.from.m_165921_(point, u);
                    p.streak(p.glow, t.from.m_165921_(point, Math.max(0.0, u - 0.3)), tip, 0.1, GOLD, 0f, fade);
                }
            }
        }
    }
}
