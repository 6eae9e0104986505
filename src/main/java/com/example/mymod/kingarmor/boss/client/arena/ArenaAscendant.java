package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.Divine.GodformHaloRenderer;
import com.example.mymod.Divine.GodformWordParticle;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.networking.EmberTournamentPacket;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The ascendant: a tinted figure standing above the arena venue while a series
 * that has one is active, with a halo, rising words, dust motes and a glowing
 * column behind it. It hides for a while whenever a sponsor god is called.
 */

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaAscendant {

    /** Set when the FW_ARENA_ASCENDANT environment variable exists. */
    private static final boolean ALWAYS = System.getenv("FW_ARENA_ASCENDANT") != null;

    /**
     * Last tick's ArenaSeries.active(). Compared with the new value, it lets the reset run once,
     * on the tick a series starts.
     */
    private static boolean wasActive;
    /**
     * Read only when a series starts, so a mid-series change to the state packet is not seen until
     * the next series.
     */
    private static boolean present;
    /**
     * Kept at 1 or more. Values above 3 all get the green tint.
     */
    private static int path = 1;

    /** A render-only puppet for the figure. */
    private static net.minecraft.client.player.RemotePlayer puppet;
    private static net.minecraft.client.multiplayer.ClientLevel madeFor;

    /** The words rising from the figure's shoulders. */
    private static final java.util.List<GodformWordParticle> WORDS = new java.util.ArrayList<>();
    /**
     * Ticks left until the next word. It starts at 0, so a word appears on the first visible tick.
     */
    private static int nextWord;

    /** When the figure was hidden, and until when it stays hidden. */
    private static long hideAt = -1, hideUntil = -1;

    private static final net.minecraft.util.RandomSource RANDOM = net.minecraft.util.RandomSource.m_216327_();

    private ArenaAscendant() {}

    /** Whether the ascendant is shown: this series has one and the series is active. */
    static boolean present() {
        return present && ArenaSeries.active();
    }

    /** The ascendant's path, which picks its tint and halo. */
    static int path() {
        return path;
    }

    /** Where the figure stands, relative to the arena venue. */
    static net.minecraft.world.phys.Vec3 spot() {
        return ArenaVenue.box().m_82520_(0, 6.0, 2.25);
    }

    /** A sponsor god is called: the figure hides for the call's length plus a short return delay. */
    static void godCalled(EmberArenaKinds.Sponsor god) {
        if (!present()) return;
        long now = net.minecraft.Util.m_137550_();
        // The switch covers every Sponsor with no default, so adding a sponsor will not compile
        // until it gets a hide length here.
        long hide = switch (god) { case FATHER -> 8500; case PERFECT -> 10000; case MOTHER -> 10000; case WATCHER -> 13500; };
        // Only the first call while visible sets hideAt and bursts. Calls that overlap just extend
        // hideUntil.
        if (!hidden(now)) { hideAt = now; burst(); }      // vanish in a burst
        // Max keeps a longer hide from being cut short by a later, shorter call. WATCHER at 0 ms
        // gives 15000, then FATHER at 2000 ms gives 12000, so the figure still returns at 15000.
        hideUntil = Math.max(hideUntil, now + hide + 1500); // back after the call
    }

    private static boolean hidden(long now) {
        // -1 in hideAt means not hidden. Both fields go back to -1 together when the figure
        // returns.
        return hideAt >= 0 && now < hideUntil;
    }

    /** The render-only figure, rebuilt whenever the client level changes. */
    private static net.minecraft.client.player.RemotePlayer puppet(net.minecraft.client.Minecraft mc) {
        if (puppet == null || madeFor != mc.f_91073_) {
            madeFor = mc.f_91073_;
            puppet = new net.minecraft.client.player.RemotePlayer(mc.f_91073_,
                    new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "?")) {
                @Override public boolean m_20145_() { return true; }
                @Override public boolean m_20177_(net.minecraft.world.entity.player.Player p) { return false; }
            };
            puppet.m_20234_(-19025); // an id for an entity that is never added to the level
        }
        return puppet;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        boolean active = ArenaSeries.active();
        // Runs only on the rising edge. Words, hide timers and the cast's ascendant state are
        // cleared so nothing carries over from the last series.
        if (active && !wasActive) { // a series just started: read its ascendant and reset
            EmberTournamentPacket s = ArenaSeries.state();
            // No state packet counts as 0, which means no ascendant.
            int way = s == null ? 0 : s.ascendant();
            present = way > 0;
            ArenaCast.ascendantReset();
            path = Math.max(1, way);
            hideUntil = hideAt = -1;
            WORDS.clear();
        }
        // Updated before the visibility checks, so the start edge is caught even while the venue
        // is not shown.
        wasActive = active;
        if (!present() || !ArenaVenue.shown() || mc.f_91073_ == null || mc.m_91104_()) return;
        long now = net.minecraft.Util.m_137550_();
        // Checked before the word timer, so words resume on the same tick the figure reappears.
        if (hideAt >= 0 && now >= hideUntil) { hideUntil = hideAt = -1; burst(); } // reappear in a burst
        // Dead words are dropped before ticking, so only live ones advance.
        WORDS.removeIf(GodformWordParticle::isDead);
        for (GodformWordParticle w : WORDS) w.tick();
        // The countdown only runs while visible, so it is frozen during a hide.
        if (!hidden(now) && --nextWord <= 0) { // a word rising from the shoulders
            WORDS.add(new GodformWordParticle(spot().m_82520_(0, 0.3, 0)));
            nextWord = 5 + RANDOM.m_188503_(10); // every 5–14 ticks
        }
        // Roughly one tick in three.
        if (!hidden(now) && RANDOM.m_188503_(3) == 0) { // a dust mote drifting up around the figure
            net.minecraft.world.phys.Vec3 p = spot().m_82520_((RANDOM.m_188500_() - 0.5) * 1.4, RANDOM.m_188500_() * 1.4 - 0.4, (RANDOM.m_188500_() - 0.3) * 1.2);
            mc.f_91073_.m_7106_(dust(), p.f_82479_, p.f_82480_, p.f_82481_, 0, 0.02, 0);
        }
        // Each tick closes 2% of the gap. Gaze still eases while hidden, so the head has not
        // snapped when the figure returns.
        gaze += (targetGaze() - gaze) * 0.02f; // ease the head toward its target
    }

    private static net.minecraft.core.particles.DustParticleOptions dust() {
        float[] c = tint();
        return new net.minecraft.core.particles.DustParticleOptions(new org.joml.Vector3f(c[0], c[1], c[2]), 0.8f);
    }

    /**
     * A new array on each call. Callers read indices 0 to 2.
     */
    private static float[] tint() {
        return switch (path) {
            case 1 -> new float[]{0.92f, 0.22f, 0.20f}; // red
            case 2 -> new float[]{1.0f, 0.82f, 0.42f};  // gold
            case 3 -> new float[]{0.95f, 0.95f, 1.0f};  // white
            default -> new float[]{0.5f, 0.95f, 0.5f};  // green
        };
    }

    private static void burst() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        var at = spot().m_82520_(0, 0.5, 0);
        // Every third particle, 14 of the 40, uses the fixed particle type. The rest use the
        // tinted dust.
        for (int i = 0; i < 40; i++) {
            double a = RANDOM.m_188500_() * Math.PI * 2, v = 0.05 + RANDOM.m_188500_() * 0.15;
            mc.f_91073_.m_7106_(i % 3 == 0 ? net.minecraft.core.particles.ParticleTypes.f_123810_ : dust(),
                    at.f_82479_, at.f_82480_ + (RANDOM.m_188500_() - 0.5) * 1.6, at.f_82481_,
                    Math.cos(a) * v, (RANDOM.m_188500_() - 0.3) * 0.1, Math.sin(a) * v);
        }
    }

    @SubscribeEvent
    public static void onNameTag(net.minecraftforge.client.event.RenderNameTagEvent e) {
        // The puppet is never added to the level, so only this check keeps its name tag from
        // drawing.
        if (puppet != null && e.getEntity() == puppet) e.setResult(net.minecraftforge.eventbus.api.Event.Result.DENY);
    }

    @SubscribeEvent
    public static void onRenderBody(net.minecraftforge.client.event.RenderLevelStageEvent e) {
        if (e.getStage() != net.minecraftforge.client.event.RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        // No body is drawn while hidden. The halo and column check the same condition separately.
        if (!present() || !ArenaVenue.shown() || mc.f_91073_ == null || hidden(net.minecraft.Util.m_137550_())) return;
        net.minecraft.client.player.RemotePlayer body = puppet(mc);
        var at = feet();
        var cam = e.getCamera().m_90583_();
        float t = e.getPartialTick();
        place(body, at, mc.f_91073_.m_46467_() + t);
        var buffers = com.example.mymod.client.FxBuffers.get();
        // A failure in figure() is swallowed, so the buffer flush below still runs.
        try {
            figure(mc, e.getPoseStack(), buffers, at.m_82546_(cam), mc.f_91073_.m_46467_() + t);
        } catch (RuntimeException ignored) {}
        buffers.m_109911_();
    }

    // ── The figure: its own player model wearing the ascendant textures, with
    //    two faint echoes, a cape, a glow layer and a swirling veil. ──

    private static final net.minecraft.resources.ResourceLocation SKIN = tex("ascendant");
    private static final net.minecraft.resources.ResourceLocation GLOW = tex("ascendant_glow");
    private static final net.minecraft.resources.ResourceLocation CAPE = tex("ascendant_cape");
    private static final net.minecraft.resources.ResourceLocation CAPE_GLOW = tex("ascendant_cape_glow");
    private static final net.minecraft.resources.ResourceLocation VEIL = tex("ascendant_veil");

    private static net.minecraft.resources.ResourceLocation tex(String name) {
        return new net.minecraft.resources.ResourceLocation("fantasyweapons", "textures/entity/arena/" + name + ".png");
    }

    private static net.minecraft.client.model.PlayerModel<net.minecraft.client.player.RemotePlayer> model;

    private static void figure(net.minecraft.client.Minecraft mc,
                               com.mojang.blaze3d.vertex.PoseStack pose,
                               net.minecraft.client.renderer.MultiBufferSource buffers,
                               net.minecraft.world.phys.Vec3 at, float time) {
        // Built lazily on first draw and reused. The pose is rewritten in full each frame, so no
        // state from the last frame matters.
        if (model == null) {
            // a model of its own, built once, so the pose set below touches no other renderer
            model = new net.minecraft.client.model.PlayerModel<>(
                    net.minecraft.client.model.geom.builders.LayerDefinition.m_171565_(
                            net.minecraft.client.model.PlayerModel.m_170825_(
                                    net.minecraft.client.model.geom.builders.CubeDeformation.f_171458_, false), 64, 64).m_171564_(),
                    false);
        }
        var m = model;
        float breath = net.minecraft.util.Mth.m_14031_(time * 0.06f);
        float sway = 0.07f * net.minecraft.util.Mth.m_14031_(time * 0.045f)
                * Math.max(0f, net.minecraft.util.Mth.m_14031_(time * 0.009f)); // the sway comes and goes on a slow envelope
        // The same 12° as the -12° tilt in place(), so the limbs lean with the body.
        float rise = 0.20943952f; // 12° lean
        m.f_102808_.f_104203_ = 0.42f + rise * 0.6f + 0.02f * breath; m.f_102808_.f_104204_ = gaze; m.f_102808_.f_104205_ = 0.14f;
        m.f_102810_.f_104203_ = 0f; m.f_102810_.f_104204_ = 0f; m.f_102810_.f_104205_ = 0f; // body upright
        m.f_102811_.f_104203_ = 0.62f; m.f_102811_.f_104204_ = 0f; m.f_102811_.f_104205_ = 0.20f;
        m.f_102812_.f_104203_ = -0.78f + rise + 0.02f * breath; m.f_102812_.f_104204_ = 0.32f; m.f_102812_.f_104205_ = 0.06f;
        m.f_102813_.f_104203_ = -1.05f + rise + sway; m.f_102813_.f_104204_ = 0.08f; m.f_102813_.f_104205_ = 0.04f;
        m.f_102814_.f_104203_ = -1.38f + rise; m.f_102814_.f_104204_ = -0.34f; m.f_102814_.f_104205_ = 0f;
        m.f_102817_ = false; m.f_102610_ = false;
        // Each set pose is copied onto its paired part. A part posed above needs its copy added
        // here too, or the pair will split apart.
        m.f_102809_.m_104315_(m.f_102808_);
        m.f_103378_.m_104315_(m.f_102810_);
        m.f_103375_.m_104315_(m.f_102811_);
        m.f_103374_.m_104315_(m.f_102812_);
        m.f_103377_.m_104315_(m.f_102813_);
        m.f_103376_.m_104315_(m.f_102814_);
        m.m_8009_(true);
        float[] c = tint();
        int light = 0xF000F0; // full brightness
        int ov = net.minecraft.client.renderer.texture.OverlayTexture.f_118083_;
        float pulse = 0.62f + 0.1f * net.minecraft.util.Mth.m_14031_(time * 0.21f)
                + 0.05f * net.minecraft.util.Mth.m_14031_(time * 0.53f);
        float scale = 1.08f; // slightly larger than a player
        // two faint echoes drifting to either side of the figure
        for (int side = -1; side <= 1; side += 2) {
            pose.m_85836_();
            // Drift stays between 0.03 and 0.11 blocks. The side offset makes the two echoes move
            // out of step.
            float drift = 0.07f + 0.04f * net.minecraft.util.Mth.m_14031_(time * 0.09f + side);
            place(pose, at.m_82520_(side * drift, 0.02 * net.minecraft.util.Mth.m_14031_(time * 0.11f + side), 0), scale);
            float echo = 0.22f; // a faint tinted wash
            m.m_7695_(pose, buffers.m_6299_(net.minecraft.client.renderer.RenderType.m_110488_(SKIN)),
                    light, ov, echo * c[0], echo * c[1], echo * c[2], 1f);
            pose.m_85849_();
        }
        pose.m_85836_();
        place(pose, at, scale);
        // the skin itself, with a wavering alpha
        m.m_7695_(pose, buffers.m_6299_(net.minecraft.client.renderer.RenderType.m_110473_(SKIN)),
                light, ov, 1f, 1f, 1f, pulse);
        // the cape: set at the shoulders, tipped back and gently moving
        pose.m_85836_();
        pose.m_252880_(0f, 0f, 0.125f);
        pose.m_252781_(com.mojang.math.Axis.f_252529_.m_252977_(38f + 2f * net.minecraft.util.Mth.m_14031_(time * 0.05f)));
        pose.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(180f));
        m.m_103411_(pose, buffers.m_6299_(net.minecraft.client.renderer.RenderType.m_110473_(CAPE)), light, ov);
        // the cape's glow layer, tinted by the path and pulsing
        float capeGlow = 0.75f + 0.25f * net.minecraft.util.Mth.m_14031_(time * 0.15f);
        m.m_103411_(pose, glowing(buffers, CAPE_GLOW, c, capeGlow), light, ov);
        pose.m_85849_();
        // The +0.25 floor keeps the glow visible at the low point of capeGlow. Channels may go
        // past 1.
        m.m_7695_(pose, buffers.m_6299_(net.minecraft.client.renderer.RenderType.m_110488_(GLOW)),
                light, ov, c[0] * capeGlow + 0.25f, c[1] * capeGlow + 0.25f, c[2] * capeGlow + 0.25f, 1f);
        // a scrolling veil over the whole body, scaled a touch larger
        pose.m_85836_();
        // Translate, scale, translate back scales the veil about a pivot 0.75 up instead of about
        // the feet.
        pose.m_252880_(0, 0.75f, 0); pose.m_85841_(1.07f, 1.03f, 1.12f); pose.m_252880_(0, -0.75f, 0);
        // The offsets wrap into [0, 1), so large world times do not grow the float values.
        float vu = time * 0.006f % 1f, vv = time * 0.011f % 1f;
        m.m_7695_(pose, buffers.m_6299_(net.minecraft.client.renderer.RenderType.m_110436_(VEIL, vu, vv)),
                light, ov, 0.26f * c[0], 0.26f * c[1], 0.26f * c[2], 1f);
        pose.m_85849_();
        // This pop pairs with the push before the main figure. Every push in this method must be
        // matched, or the caller's pose stack is left unbalanced.
        pose.m_85849_();
    }

    /** Wraps a buffer so that every vertex colour is multiplied by the tint and strength. */
    private static com.mojang.blaze3d.vertex.VertexConsumer glowing(net.minecraft.client.renderer.MultiBufferSource buffers,
                                                                     net.minecraft.resources.ResourceLocation texture,
                                                                     float[] c, float k) {
        com.mojang.blaze3d.vertex.VertexConsumer out = buffers.m_6299_(net.minecraft.client.renderer.RenderType.m_110488_(texture));
        return new com.mojang.blaze3d.vertex.DefaultedVertexConsumer() {
            // Only these calls are forwarded. Anything else falls through to the defaulted base
            // and never reaches out.
            @Override public com.mojang.blaze3d.vertex.VertexConsumer m_5483_(double x, double y, double z) { out.m_5483_(x, y, z); return this; }
            @Override public com.mojang.blaze3d.vertex.VertexConsumer m_6122_(int r, int g, int b, int a) {
                // tint and k are both at most 1 here, so the truncated ints stay within the input
                // range.
                out.m_6122_((int) (r * c[0] * k), (int) (g * c[1] * k), (int) (b * c[2] * k), a); return this;
            }
            @Override public com.mojang.blaze3d.vertex.VertexConsumer m_7421_(float u, float v) { out.m_7421_(u, v); return this; }
            @Override public com.mojang.blaze3d.vertex.VertexConsumer m_7122_(int u, int v) { out.m_7122_(u, v); return this; }
            @Override public com.mojang.blaze3d.vertex.VertexConsumer m_7120_(int u, int v) { out.m_7120_(u, v); return this; }
            @Override public com.mojang.blaze3d.vertex.VertexConsumer m_5601_(float x, float y, float z) { out.m_5601_(x, y, z); return this; }
            @Override public void m_5752_() { out.m_5752_(); }
        };
    }

    private static void place(com.mojang.blaze3d.vertex.PoseStack pose,
                              net.minecraft.world.phys.Vec3 at, float scale) {
        // The lean pivots 0.81 above the feet, which is the spot itself, the same offset feet()
        // removes.
        pose.m_85837_(at.f_82479_, at.f_82480_ + 0.81f, at.f_82481_);
        pose.m_252781_(com.mojang.math.Axis.f_252529_.m_252977_(-12f));
        pose.m_85837_(0, -0.81f, 0);
        pose.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(180f));
        pose.m_85841_(-scale, -scale, scale); // model space is flipped
        // 1.501 rather than 1.5. This matches the placement used for the body.
        pose.m_252880_(0f, -1.501f, 0f); // shift the model so its feet sit at the origin
    }

    /** Where the figure's feet are: the spot lowered by the hip height. */
    private static net.minecraft.world.phys.Vec3 feet() {
        // 0.81 must match the hip offset in place() and the halo offset in onRenderLight.
        return spot().m_82492_(0, 0.81f, 0);
    }

    /** Head yaw: turns toward the average position of the arena's living units,
     *  or sways slowly when there are none. */
    private static float gaze;

    private static float targetGaze() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        com.example.mymod.networking.EmberArenaStatePacket s = EmberArenaClient.state;
        net.minecraft.world.phys.Vec3 sum = net.minecraft.world.phys.Vec3.f_82478_;
        int n = 0;
        // Only units whose entities are loaded on this client and alive count toward the average.
        if (s != null && mc.f_91073_ != null) for (var v : s.units()) {
            net.minecraft.world.entity.Entity e = mc.f_91073_.m_6815_(v.entityId());
            if (e != null && e.m_6084_()) { sum = sum.m_82549_(e.m_20182_()); n++; }
        }
        // With no units, the target sways up to 0.45 rad either way on a slow cycle tied to world
        // time.
        if (n == 0) return 0.45f * net.minecraft.util.Mth.m_14031_(mc.f_91073_ == null ? 0 : mc.f_91073_.m_46467_() * 0.004f);
        net.minecraft.world.phys.Vec3 d = sum.m_82490_(1.0 / n).m_82546_(spot());
        // atan2(-dx, dz) gives 0 when the units are straight along +z from the spot.
        float yaw = (float) Math.atan2(-d.f_82479_, d.f_82481_); // yaw toward the units, clamped to ±1 rad
        return net.minecraft.util.Mth.m_14036_(yaw, -1f, 1f);
    }

    private static void place(net.minecraft.client.player.RemotePlayer g, net.minecraft.world.phys.Vec3 at, float t) {
        float bow = 0f, nod = 25f * net.minecraft.util.Mth.m_14031_(t * 0.013f); // facing straight ahead, with a slow head turn
        g.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        // Old and current positions are set equal, so interpolation between frames does not smear
        // the puppet.
        g.f_19854_ = g.f_19790_ = at.f_82479_; g.f_19855_ = g.f_19791_ = at.f_82480_; g.f_19856_ = g.f_19792_ = at.f_82481_;
        g.m_146922_(bow); g.f_19859_ = bow; g.f_20884_ = bow; g.f_20883_ = bow;
        g.f_20885_ = g.f_20886_ = bow + nod; g.m_146926_(18.0f); g.f_19860_ = 18.0f;
        g.f_19797_ = (int) t;
    }

    /**
     * Lowest priority and the after-weather stage, so this draws after other handlers at that
     * stage.
     */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOWEST)
    public static void onRenderLight(net.minecraftforge.client.event.RenderLevelStageEvent e) {
        if (e.getStage() != net.minecraftforge.client.event.RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        // The puppet is only built in onRenderBody, so the halo cannot appear before the body has
        // been drawn once.
        if (!present() || !ArenaVenue.shown() || mc.f_91073_ == null || puppet == null || hidden(net.minecraft.Util.m_137550_())) return;
        // Must be set before puff, band and vertex run, since they all offset by this shared
        // field.
        camera = mc.f_91063_.m_109153_().m_90583_();
        float t = e.getPartialTick();
        double time = mc.f_91073_.m_46467_() + t;
        var pose = new com.mojang.blaze3d.vertex.PoseStack();
        pose.m_85850_().m_252922_().set(com.example.mymod.client.LevelStageMatrix.forStage(e.getPoseStack()));
        pose.m_85850_().m_252943_().set(e.getPoseStack().m_85850_().m_252943_());
        var buffers = com.example.mymod.client.FxBuffers.get();
        var at = spot();

        // ── The halo behind the figure, tilted with its lean. ──
        pose.m_85836_();
        pose.m_85837_(at.f_82479_ - camera.f_82479_, at.f_82480_ - camera.f_82480_, at.f_82481_ - camera.f_82481_);
        pose.m_252781_(com.mojang.math.Axis.f_252529_.m_252977_(-12f));
        // 0.95 - 0.81 puts the halo centre 0.14 above the spot, measured after the tilt.
        pose.m_85837_(0, 0.95 - 0.81f, 0);
        pose.m_85841_(0.85f, 0.85f, 0.85f);
        try {
            GodformHaloRenderer.renderBehindHalo(pose, buffers, puppet, time, puppet.f_20883_, path);
        } catch (RuntimeException ignored) {}
        pose.m_85849_();

        // ── The words rising from the shoulders, turned to face the camera. ──
        for (GodformWordParticle w : WORDS) {
            // Moves the word up by its per-tick speed times the partial tick, so it does not step
            // once per tick.
            var p = w.position.m_82520_(0, w.speed * t, 0);
            pose.m_85836_();
            pose.m_85837_(p.f_82479_ - camera.f_82479_, p.f_82480_ - camera.f_82480_, p.f_82481_ - camera.f_82481_);
            pose.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(-mc.f_91063_.m_109153_().m_90590_() + 180f));
            var last = pose.m_85850_();
            var vc = buffers.m_6299_(net.minecraft.client.renderer.RenderType.m_110473_(w.texture));
            float a = w.alpha, hs = 1f;
            // Each quad is 1 wide and 2 tall (hs = 1), centred on the word's position.
            vc.m_252986_(last.m_252922_(), -hs / 2, -hs, 0).m_85950_(1, 1, 1, a).m_7421_(0, 1).m_86008_(net.minecraft.client.renderer.texture.OverlayTexture.f_118083_).m_85969_(0xF000F0).m_252939_(last.m_252943_(), 0, 1, 0).m_5752_();
            vc.m_252986_(last.m_252922_(), -hs / 2, hs, 0).m_85950_(1, 1, 1, a).m_7421_(0, 0).m_86008_(net.minecraft.client.renderer.texture.OverlayTexture.f_118083_).m_85969_(0xF000F0).m_252939_(last.m_252943_(), 0, 1, 0).m_5752_();
            vc.m_252986_(last.m_252922_(), hs / 2, hs, 0).m_85950_(1, 1, 1, a).m_7421_(1, 0).m_86008_(net.minecraft.client.renderer.texture.OverlayTexture.f_118083_).m_85969_(0xF000F0).m_252939_(last.m_252943_(), 0, 1, 0).m_5752_();
            vc.m_252986_(last.m_252922_(), hs / 2, -hs, 0).m_85950_(1, 1, 1, a).m_7421_(1, 1).m_86008_(net.minecraft.client.renderer.texture.OverlayTexture.f_118083_).m_85969_(0xF000F0).m_252939_(last.m_252943_(), 0, 1, 0).m_5752_();
            pose.m_85849_();
        }
        // The words are flushed here because the column below writes to ArenaGodFx's separate
        // buffers.
        buffers.m_109911_();

        // ── A glowing column behind the figure: stacked camera-facing puffs
        //    plus horizontal bands climbing it. ──
        var out = ArenaGodFx.BUFFERS.m_6299_(ArenaGodFx.GLOW);
        var m = pose.m_85850_().m_252922_();
        var c = tint();
        for (int i = 0; i < 6; i++) {
            // Six puffs from y = -0.55 up to 1.05, each bobbing ±0.08.
            double y = -0.55 + i * 0.32 + 0.08 * Math.sin(time * 0.07 + i);
            // Puffs above the spot tip 0.2 back per block of height.
            double tipBack = Math.max(0, y) * 0.2;
            puff(out, m, at.m_82520_(0.12 * Math.sin(time * 0.05 + i * 1.7), y,
                    0.12 * Math.cos(time * 0.04 + i) - tipBack), 0.7, c, 0.13f + 0.05f * (float) Math.sin(time * 0.11 + i * 2));
        }
        for (int i = 0; i < 3; i++) { // bands climbing the column
            // Three bands a third of a cycle apart, each climbing from -0.55 to 1.45 and then
            // wrapping.
            double y = ((time * 0.02 + i / 3.0) % 1.0) * 2.0 - 0.55;
            // Alpha follows a half sine: 0 at the bottom, 0.22 at y = 0.45, and 0 again at the
            // top.
            band(out, m, at.m_82520_(0, y, -Math.max(0, y) * 0.2), 0.55, c, 0.22f * (float) Math.sin(Math.PI * (y + 0.55) / 2));
        }
        // Ends the GLOW batch here so the column is drawn before anything else uses that buffer.
        ArenaGodFx.BUFFERS.m_109912_(ArenaGodFx.GLOW);
    }

    private static net.minecraft.world.phys.Vec3 camera = net.minecraft.world.phys.Vec3.f_82478_;

    private static void puff(com.mojang.blaze3d.vertex.VertexConsumer out, org.joml.Matrix4f m,
                             net.minecraft.world.phys.Vec3 c, double r, float[] tint, float a) {
        var toCam = camera.m_82546_(c);
        var right = new net.minecraft.world.phys.Vec3(0, 1, 0).m_82537_(toCam);
        // The cross product vanishes when the camera is straight above or below, so a fixed axis
        // is used instead.
        if (right.m_82556_() < 1e-6) right = new net.minecraft.world.phys.Vec3(1, 0, 0);
        right = right.m_82541_();
        var up = toCam.m_82537_(right).m_82541_();
        for (int i = 0; i < 12; i++) { // a 12-sided disc, opaque at the centre and fading to its rim
            double t0 = Math.PI * 2 * i / 12, t1 = Math.PI * 2 * (i + 1) / 12;
            var e0 = c.m_82549_(right.m_82490_(Math.cos(t0) * r)).m_82549_(up.m_82490_(Math.sin(t0) * r));
            var e1 = c.m_82549_(right.m_82490_(Math.cos(t1) * r)).m_82549_(up.m_82490_(Math.sin(t1) * r));
            // Each wedge goes out as four vertices with the centre repeated, so the batch stays at
            // four vertices per shape.
            vertex(out, m, c, tint, a); vertex(out, m, e0, tint, 0); vertex(out, m, e1, tint, 0);
            vertex(out, m, c, tint, a);
        }
    }

    /** A thin horizontal band across the view, bright in the middle and fading
     *  to both ends, drawn as two quads. */
    private static void band(com.mojang.blaze3d.vertex.VertexConsumer out, org.joml.Matrix4f m,
                             net.minecraft.world.phys.Vec3 c, double half, float[] tint, float a) {
        var toCam = camera.m_82546_(c);
        // Perpendicular to toCam in the horizontal plane, so the band stays level whatever the
        // camera pitch.
        var right = new net.minecraft.world.phys.Vec3(-toCam.f_82481_, 0, toCam.f_82479_); // ⊥ toCam, stays flat
        if (right.m_82556_() < 1e-6) right = new net.minecraft.world.phys.Vec3(1, 0, 0);
        right = right.m_82541_().m_82490_(half);
        var up = new net.minecraft.world.phys.Vec3(0, 0.04, 0); // a sliver of height → a real quad
        // Left half first, then right. Both ends fade to 0 alpha and the middle carries alpha a.
        vertex(out, m, c.m_82546_(right).m_82546_(up), tint, 0);
        vertex(out, m, c.m_82546_(right).m_82549_(up), tint, 0);
        vertex(out, m, c.m_82549_(up), tint, a); vertex(out, m, c.m_82546_(up), tint, a);
        vertex(out, m, c.m_82546_(up), tint, a);  vertex(out, m, c.m_82549_(up), tint, a);
        vertex(out, m, c.m_82549_(right).m_82549_(up), tint, 0);
        vertex(out, m, c.m_82549_(right).m_82546_(up), tint, 0);
    }

    private static void vertex(com.mojang.blaze3d.vertex.VertexConsumer out, org.joml.Matrix4f m,
                               net.minecraft.world.phys.Vec3 p, float[] tint, float a) {
        // Positions are taken relative to the shared camera field. Alpha is clamped to 0 to 1 in
        // case a passed value falls outside that range.
        out.m_252986_(m, (float)(p.f_82479_ - camera.f_82479_), (float)(p.f_82480_ - camera.f_82480_), (float)(p.f_82481_ - camera.f_82481_))
           .m_85950_(tint[0], tint[1], tint[2], net.minecraft.util.Mth.m_14036_(a, 0f, 1f)).m_5752_();
    }
}
