/*
 * Keeps a bounded list of client-only motes. Other code adds them through spawn or light and tunes
 * each returned Mote with the chained setters. Each client tick advances every mote's physics and
 * drops the dead ones. The after-particles render stage interpolates each mote between its
 * previous and current position and draws it through one VictoryBrush, as a soft sprite or a
 * streak.
 */
package com.example.mymod.victory.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Small client-side motes of light, ash and embers for the Victory cast. Each mote moves by its
 * velocity every tick (with drag, gravity, an optional pull toward a point and a sideways sway),
 * shrinks from its size to its end size, shifts from its colour to its fade colour and dies after
 * its life. Glowing motes draw as light, the others as matter; a streak stretches a mote along its
 * velocity. At most MAX motes live at once; the oldest give way.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class VictoryMotes {

    private static final int MAX = 2048;
    private static final List<Mote> MOTES = new ArrayList<>();
    /**
     * The level the current motes belong to. It is compared by identity each tick, so a world
     * switch clears the list.
     */
    private static ClientLevel level;

    private VictoryMotes() {}

    public static final class Mote {
        final int kind;
        Vec3 at, velocity, previous;
        final float size, endSize;
        final int color;
        int fade;
        final float alpha;
        final int life;
        final boolean glow;
        int age;
        float drag = 1F, gravity;
        Vec3 target;
        float pull;
        float fadeIn, fadeOut;
        float streak;
        float flicker;
        float swayAmount, swayRate;

        /**
         * life is raised to at least 1, so brightness and the render never divide by zero.
         * previous starts at the spawn point, so the first frame does not interpolate from
         * elsewhere. fade starts equal to color, so a mote without fadeTo keeps its colour.
         */
        Mote(int kind, Vec3 at, Vec3 velocity, float size, float endSize, int color, float alpha, int life, boolean glow) {
            this.kind = kind;
            this.at = at;
            this.previous = at;
            this.velocity = velocity;
            this.size = size;
            this.endSize = endSize;
            this.color = color;
            this.fade = color;
            this.alpha = alpha;
            this.life = Math.max(1, life);
            this.glow = glow;
        }

        public Mote fadeTo(int color) { this.fade = color; return this; }
        public Mote attract(Vec3 target, float pull) { this.target = target; this.pull = pull; return this; }
        public Mote physics(float drag, float gravity) { this.drag = drag; this.gravity = gravity; return this; }
        /** Fractions of the life spent fading in and fading out. */
        public Mote envelope(float fadeIn, float fadeOut) { this.fadeIn = fadeIn; this.fadeOut = fadeOut; return this; }
        /**
         * Streak length is a multiple of the velocity: 2 draws a tail two ticks' travel long
         * behind the mote.
         */
        public Mote streak(float length) { this.streak = length; return this; }
        public Mote flicker(float amount) { this.flicker = amount; return this; }
        /**
         * Sway shifts only the step, not the stored velocity. It circles the mote without building
         * speed, and the streak ignores it.
         */
        public Mote sway(float amount, float rate) { this.swayAmount = amount; this.swayRate = rate; return this; }

        boolean dead() {
            return age >= life;
        }

        /**
         * Order matters. previous is saved before moving, for render interpolation. Pull is added
         * before drag, so drag also damps it. Gravity is added after drag as a per-tick change to
         * the y velocity.
         */
        void tick() {
            previous = at;
            if (target != null) velocity = velocity.m_82549_(target.m_82546_(at).m_82490_(pull));
            velocity = velocity.m_82490_(drag).m_82520_(0, gravity, 0);
            Vec3 step = velocity;
            if (swayAmount != 0F) {
                double phase = age * swayRate;
                step = step.m_82520_(Math.sin(phase) * swayAmount, 0, Math.cos(phase) * swayAmount);
            }
            at = at.m_82549_(step);
            age++;
        }

        float brightness(float partial) {
            float t = Math.min(1F, (age + partial) / life);
            float a = alpha;
            if (fadeIn > 0F) a *= VictoryBrush.clamp01(t / fadeIn);
            // A zero fadeOut still fades over the last 30% of life: with life 20 at age 17, t is
            // 0.85 and alpha is scaled by 0.15 / 0.3 = 0.5. fadeIn works the same way: a fadeIn of
            // 0.25 at age 2 gives 0.1 / 0.25 = 0.4.
            float out = fadeOut > 0F ? fadeOut : 0.3F;
            a *= VictoryBrush.clamp01((1F - t) / out);
            // Flicker dims by up to its amount, seeded by age, kind and x position, so it changes
            // each tick.
            if (flicker > 0F) a *= 1F - flicker * VictoryBrush.hash(age, kind * 31 + (int) (at.f_82479_ * 97));
            return a;
        }
    }

    /** A mote of the given kind; glowing ones add light. */
    public static Mote spawn(int kind, Vec3 at, Vec3 velocity, float size, float endSize, int color, float alpha,
                             int life, boolean glow) {
        Mote mote = new Mote(kind, at, velocity, size, endSize, color, alpha, life, glow);
        // List order is spawn order, so index 0 is the oldest mote.
        if (MOTES.size() >= MAX) MOTES.remove(0);
        MOTES.add(mote);
        return mote;
    }

    /** A glowing mote of light. */
    public static Mote light(Vec3 at, Vec3 velocity, float size, float endSize, int color, float alpha, int life) {
        return spawn(2, at, velocity, size, endSize, color, alpha, life, true);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel world = Minecraft.m_91087_().f_91073_;
        if (world != level) {
            level = world;
            MOTES.clear();
        }
        // Dead motes are dropped before ticking. A mote that reaches its life this tick still
        // renders with t = 1 and zero brightness, so the render skips it.
        MOTES.removeIf(Mote::dead);
        for (Mote mote : MOTES) mote.tick();
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || MOTES.isEmpty()) return;
        float partial = event.getPartialTick();
        VictoryBrush brush = VictoryBrush.begin(event.getPoseStack(), event.getCamera());
        try {
            for (Mote mote : MOTES) {
                float t = Math.min(1F, (mote.age + partial) / mote.life);
                float a = mote.brightness(partial);
                if (a <= 0.004F) continue;
                int color = VictoryBrush.blend(mote.color, mote.fade, t);
                double size = mote.size + (mote.endSize - mote.size) * t;
                // Interpolating by the partial tick between the last two positions gives smooth
                // motion between ticks.
                Vec3 at = mote.previous.m_82549_(mote.at.m_82546_(mote.previous).m_82490_(partial));
                var vc = mote.glow ? brush.glow : brush.matter;
                if (mote.streak > 0F && mote.velocity.m_82556_() > 1.0E-8) {
                    brush.line(vc, at.m_82546_(mote.velocity.m_82490_(mote.streak)), at, size * 0.5, size, color, 0F, color, a);
                } else {
                    brush.sprite(vc, at, size, color, a);
                }
            }
        } finally {
            // finish runs even if a draw throws, flushing what was added to the brush's buffers.
            brush.finish();
        }
    }
}
