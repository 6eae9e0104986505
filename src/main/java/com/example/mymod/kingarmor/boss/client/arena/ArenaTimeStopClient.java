package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.kingarmor.boss.ArenaKnightEntity;
import com.example.mymod.kingarmor.boss.ArenaTimeStop;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.networking.EmberArenaStatePacket;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

// The client half of the knight's time stop.
//
//   The FROZEN WORLD: while a stop or a hold is live, living bodies and projectiles
//   near it skip their client ticks and are redrawn ({@link #redraw}) at the game time
//   the clock stopped. Players are never frozen.
//
//   The TINT ({@link #renderTint}): a cold wash over the screen that fades in when the
//   stop begins and fades out as the knight's move nears its end.
//
//   The RINGS ({@link #onRender}): an expanding ring around the knight at the stop, and
//   a gold one where he stood when the clock goes back on.
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaTimeStopClient {
    /**
     * Rings go through their own buffer source so they can be flushed alone once the pose is
     * popped, apart from the level's shared buffers.
     */
    private static final RenderType GLOW = Glow.create();
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
            Map.of(GLOW, new BufferBuilder(32768)), new BufferBuilder(256));
    private static final float[] STILL = {0.72F, 0.84F, 1.0F};
    private static final float[] GOLD = {1.0F, 0.84F, 0.5F};
    private static final long WAVE_MS = 1500;
    private static final long BACK_MS = 900;
    private static final float TOUCH = 4.5F;

    // --- The frozen world ------------------------------------------------------------

    // Holds announced by the server: a side (or -1 for everyone), the wall-clock expiry,
    // and the game time the world is shown at while it lasts.
    private record Hold(int side, long untilMs, long frozenTime) {}
    /**
     * Checked in insertion order: the first live hold that matches an entity sets the time it is
     * shown at.
     */
    private static final List<Hold> HOLDS = new ArrayList<>();
    private static int knightId = -1;
    private static Vec3 knightAt = Vec3.f_82478_;
    private static long frozenTime;

    // Feeds the tint and the ring. stoppedMs is wall-clock; -1 = not stopped.
    private static long stoppedMs = -1;
    private static long wentOnMs = -1;
    private static Vec3 wentOnAt = Vec3.f_82478_;
    private static Vec3 camera = Vec3.f_82478_;

    /**
     * Only the knight's own stop counts here; server holds do not.
     */
    public static boolean active() {
        return knightId >= 0;
    }

    // True while the knight's stop runs or a hold covers every side.
    public static boolean fullStop() {
        if (knightId >= 0) return true;
        long now = Util.m_137550_();
        for (Hold h : HOLDS) if (h.side == -1 && now < h.untilMs) return true;
        return false;
    }

    // Records a hold for one side (-1 = all) lasting ms, frozen at the current game time.
    static void hold(int side, long ms) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a level there is no game time to freeze at, so the hold is dropped.
        if (mc.f_91073_ == null) return;
        HOLDS.add(new Hold(side, Util.m_137550_() + ms, mc.f_91073_.m_46467_()));
    }

    // Which army an entity fights for, or -2 when it belongs to none.
    private static int sideOf(Entity e) {
        EmberArenaStatePacket s = EmberArenaClient.state();
        if (s == null) return -2;
        // A plain scan of the unit list, run once per call and once per rider or shooter recursed
        // into.
        for (EmberArenaStatePacket.UnitView v : s.units()) if (v.entityId() == e.m_19879_()) return v.side();
        // A mount takes the side of its riders.
        for (Entity rider : e.m_20197_()) {
            // The first rider with a side wins; riders with none (-2) are passed over.
            int side = sideOf(rider);
            if (side >= 0) return side;
        }
        // A projectile takes the side of its shooter.
        if (e instanceof Projectile p
                && p.m_19749_() != null && p.m_19749_() != e) return sideOf(p.m_19749_());
        return -2;
    }

    // The game-time the entity is held at, or Long.MIN_VALUE when it moves on.
    private static long heldAt(Entity e) {
        // Cheapest exits first: players, then no stop or hold at all, then kinds that are never
        // held.
        if (e instanceof Player) return Long.MIN_VALUE; // players are never frozen
        if (knightId < 0 && HOLDS.isEmpty()) return Long.MIN_VALUE;
        if (!(e instanceof LivingEntity) && !(e instanceof Projectile))
            return Long.MIN_VALUE; // items, XP and the like keep moving
        Minecraft mc = Minecraft.m_91087_();
        // Only the entity the client level holds under this id is frozen; a body from another
        // level or a stale copy keeps moving.
        if (mc.f_91073_ == null || e.m_9236_() != mc.f_91073_
                || mc.f_91073_.m_6815_(e.m_19879_()) != e) return Long.MIN_VALUE;
        // The knight himself keeps moving; everything else within HOLD_RADIUS of where he stands
        // is shown at the stop's game time.
        if (knightId >= 0 && !(e instanceof ArenaKnightEntity)
                && e.m_20238_(knightAt) < HOLD_RADIUS * HOLD_RADIUS)
            return frozenTime;
        // Server holds only reach bodies around the arena's middle.
        if (!HOLDS.isEmpty() && !(e.m_20182_().m_82557_(ArenaVenue.middle()) > HOLD_RADIUS * HOLD_RADIUS)) {
            long now = Util.m_137550_();
            // MIN_VALUE means "not looked up yet"; sideOf's -2 matches no hold's side, so an
            // unaligned body is caught only by an everyone hold.
            int side = Integer.MIN_VALUE; // sideOf is a list scan: ask only when needed
            for (Hold h : HOLDS) {
                if (now >= h.untilMs) continue;
                if (h.side == -1) return h.frozenTime;
                if (side == Integer.MIN_VALUE) side = sideOf(e);
                if (side == h.side) return h.frozenTime;
            }
        }
        return Long.MIN_VALUE;
    }

    private static final double HOLD_RADIUS = 110;

    // Whether the entity is currently held still.
    public static boolean frozen(Entity e) {
        return heldAt(e) != Long.MIN_VALUE;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        long now = Util.m_137550_();
        // Expired holds are pruned every tick, and leaving the arena dimension drops them all.
        HOLDS.removeIf(h -> now >= h.untilMs);
        if (mc.f_91073_ == null || !mc.f_91073_.m_46472_().equals(NewKingArena.DIMENSION)) HOLDS.clear();
        ArenaKnightEntity found = null;
        if (mc.f_91073_ != null && mc.f_91073_.m_46472_().equals(NewKingArena.DIMENSION)) {
            for (Entity e : mc.f_91073_.m_104735_()) {
                // The cast assumes stopping() is true only for an ArenaKnightEntity.
                if (ArenaTimeStop.stopping(e)) { found = (ArenaKnightEntity) e; break; }
            }
        }
        if (found != null) {
            // The position follows the knight each tick, so the blue ring and the hold radius move
            // with him.
            knightAt = found.m_20182_();
            // knightId < 0 means the stop has just begun; frozenTime and the sounds are taken
            // once, not every tick.
            if (knightId < 0) {
                frozenTime = mc.f_91073_.m_46467_();
                stoppedMs = Util.m_137550_();
                // A new stop cancels any gold ring still expanding.
                wentOnMs = -1;
                ArenaBroadcast.play(SoundEvents.f_11700_, 0.5F, 0.9F);
                ArenaBroadcast.play(SoundEvents.f_11699_, 0.5F, 0.7F);
            }
            knightId = found.m_19879_();
        } else if (knightId >= 0) {
            knightId = -1;
            wentOnMs = Util.m_137550_();
            // The last tracked spot, so the gold ring starts where he stood when the stop ended.
            wentOnAt = knightAt;
            ArenaBroadcast.play(SoundEvents.f_11699_, 0.85F, 0.6F);
        }
    }

    // Held bodies skip their client tick entirely; the tick counter and hurt timer are
    // wound back by one so the tick that still advanced them is undone.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity body = event.getEntity();
        if (body.m_9236_().m_5776_() && frozen(body)) {
            body.f_19797_--;
            // Only wound back while positive, so the hurt timer never goes below zero.
            if (body.f_20916_ > 0) body.f_20916_--;
            event.setCanceled(true);
        }
    }

    // Re-renders a held entity with the level clock set back to its frozen game time, so
    // time-driven animation shows the stopped moment. Returns false when the entity is
    // not held (or a redraw is already running), leaving the normal render alone.
    public static boolean redraw(EntityRenderDispatcher dispatcher, Entity entity, double x, double y, double z,
                                 float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        // The dispatcher call below comes back through this hook; the flag makes that inner call
        // draw normally instead of recursing.
        if (drawing) return false;
        long at = heldAt(entity);
        if (at == Long.MIN_VALUE) return false;
        ClientLevel world = Minecraft.m_91087_().f_91073_;
        long real = world.m_46467_();
        drawing = true;
        try {
            world.m_104637_(at);
            // A fixed partial of 1.0 instead of the frame's partial keeps the held pose the same
            // from frame to frame.
            dispatcher.m_114384_(entity, x, y, z, yaw, 1.0F, pose, buffers, light);
        } finally {
            // Restored in finally so a failing render cannot leave the level clock stuck at the
            // frozen time.
            world.m_104637_(real);
            drawing = false;
        }
        return true;
    }

    private static boolean drawing;

    public static void renderTint(ForgeGui gui, GuiGraphics g, float partial, int w, int h) {
        float a = tint(partial);
        // Nothing is drawn once the tint is near invisible.
        if (a <= 0.01F) return;
        g.m_280509_(0, 0, w, h, argb(0x1A2030, 0.3F * a));
        // Darker bands fading in from the top and bottom edges.
        int band = Math.max(8, h / 6);
        for (int i = 0; i < band; i += 2) {
            float k = 1 - (float) i / band;
            int c = argb(0x0A0C14, 0.22F * a * k * k);
            g.m_280509_(0, i, w, i + 2, c);
            g.m_280509_(0, h - i - 2, w, h - i, c);
        }
    }

    // Fades in over 450 ms once the stop begins, and out as the knight's move passes 4.35 s.
    private static float tint(float partial) {
        if (knightId < 0 || stoppedMs < 0) return 0;
        // At 225 ms after the stop this is 0.5.
        float in = Mth.m_14036_((Util.m_137550_() - stoppedMs) / 450.0F, 0, 1);
        Minecraft mc = Minecraft.m_91087_();
        float out = 1;
        if (mc.f_91073_ != null && mc.f_91073_.m_6815_(knightId) instanceof ArenaKnightEntity knight) {
            float s = knight.moveSeconds(partial);
            // Full at 4.35 s, half at 4.55 s, gone by 4.75 s.
            out = 1 - Mth.m_14036_((s - 4.35F) / 0.4F, 0, 1);
        }
        return in * out;
    }

    private static int argb(int rgb, float alpha) {
        // The clamped alpha fills the top byte; rgb is masked to 24 bits so stray high bits cannot
        // change the alpha.
        return Mth.m_14045_((int) (alpha * 255), 0, 255) << 24 | rgb & 0xFFFFFF;
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        long now = Util.m_137550_();
        // The blue wave ends early if the stop itself ends; the gold wave runs on its own clock.
        boolean stopWave = stoppedMs >= 0 && now - stoppedMs < WAVE_MS && knightId >= 0;
        boolean backWave = wentOnMs >= 0 && now - wentOnMs < BACK_MS;

        if (!stopWave && !backWave) return;
        Minecraft mc = Minecraft.m_91087_();
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        camera = cam;
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // Offsetting by the camera lets the rings be given in world coordinates.
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        try {
            Matrix4f m = LevelStageMatrix.forStage(pose);
            VertexConsumer out = BUFFERS.m_6299_(GLOW);
            if (stopWave) wave(out, m, knightAt, (now - stoppedMs) / (float) WAVE_MS, STILL);
            if (backWave) wave(out, m, wentOnAt, (now - wentOnMs) / (float) BACK_MS, GOLD);
        } finally {
            pose.m_85849_();
        }
        BUFFERS.m_109912_(GLOW);
    }

    private static void wave(VertexConsumer out, Matrix4f m, Vec3 at, float t, float[] c) {
        float u = 1 - (1 - t) * (1 - t); // fast-out, slow-in — a push that rolls
        // The radius grows from 2 to 79 blocks; at t = 0.5, u = 0.75 and the radius is about
        // 59.75.
        double r0 = 2 + 77 * u;
        // At t = 0.5 the rings are at a quarter of full alpha.
        float alpha = (1 - t) * (1 - t);
        double y = at.f_82480_ + 0.1;
        ring(out, m, at.f_82479_, y, at.f_82481_, r0 - 1.2, r0, c, 0.6F * alpha);
        ring(out, m, at.f_82479_, y, at.f_82481_, r0 * 0.8 - 0.3, r0 * 0.8, c, 0.35F * alpha);
        // A dome of fainter, shrinking rings stacked above the ground ring.
        for (int i = 1; i <= 6; i++) {
            double h = i / 6.0;
            // A half-height dome: at i = 6, h = 1, so both radius and alpha reach 0.
            double rr = r0 * Math.sqrt(1 - h * h);
            ring(out, m, at.f_82479_, at.f_82480_ + r0 * h * 0.5, at.f_82481_, rr - 0.25, rr, c,
                    0.25F * alpha * (float) (1 - h));
        }
    }

    private static void ring(VertexConsumer out, Matrix4f m, double cx, double cy, double cz, double inner, double outer, float[] c, float alpha) {
        // 64 quads per ring, four vertices each.
        int segs = 64;
        float a = Mth.m_14036_(alpha, 0, 1);
        for (int i = 0; i < segs; i++) {
            double a0 = Math.PI * 2 * i / segs;
            double a1 = Math.PI * 2 * (i + 1) / segs;
            // Transparent at the inner edge, full alpha at the outer edge.
            out.m_252986_(m, (float) (cx + Math.cos(a0) * inner), (float) cy, (float) (cz + Math.sin(a0) * inner))
                    .m_85950_(c[0], c[1], c[2], 0).m_5752_();
            out.m_252986_(m, (float) (cx + Math.cos(a0) * outer), (float) cy, (float) (cz + Math.sin(a0) * outer))
                    .m_85950_(c[0], c[1], c[2], a).m_5752_();
            out.m_252986_(m, (float) (cx + Math.cos(a1) * outer), (float) cy, (float) (cz + Math.sin(a1) * outer))
                    .m_85950_(c[0], c[1], c[2], a).m_5752_();
            out.m_252986_(m, (float) (cx + Math.cos(a1) * inner), (float) cy, (float) (cz + Math.sin(a1) * inner))
                    .m_85950_(c[0], c[1], c[2], 0).m_5752_();
        }
    }

    // The render type the rings are drawn with.
    private static final class Glow extends RenderType {
        private Glow(String name, VertexFormat format, VertexFormat.Mode mode, int buffer,
                     boolean affectsCrumbling, boolean sortOnUpload, Runnable setState, Runnable clearState) {
            super(name, format, mode, buffer, affectsCrumbling, sortOnUpload, setState, clearState);
        }
        static RenderType create() {
            // The 32768 buffer size matches the BufferBuilder given to GLOW in BUFFERS.
            return RenderType.m_173215_("arena_time_stop", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS,
                    32768, false, true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110136_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }

    private ArenaTimeStopClient() {}
}
